/*
 * Builds a scrolling screen with one text field and one button, placed below a 56dp top margin.
 * initContext creates the views and then calls setupLayout, which needs them to exist, to size
 * them. Tapping the button copies non-empty input into the static AppPreferences.failureCode,
 * calls retryFailedOperation on the shared AppPreferences instance and sets the navigation flag.
 * Each time the screen appears, viewWillAppear sets its title and focuses the field.
 */
package testscreen;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.TextInputView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.AppPreferences;

public class TestScreenView extends NavBarMenuView {

    protected NestedScrollView scrollView;
    protected LinearLayout contentLayout;
    protected TextInputView inputField;
    protected ThemedButton submitButton;

    public TestScreenView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new NestedScrollView(context);
        // setupLayout gives this child FrameLayout params, so the parent is expected to lay it out
        // as a FrameLayout.
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // NestedScrollView accepts only one direct child, so every widget goes into this vertical
        // layout instead.
        scrollView.addView(contentLayout);

        inputField = new TextInputView(context);
        inputField.setPlaceHolder("Put 0 for a write exception or 1 for a read exception");
        applyFont(inputField.getEditText(), 11, 12, getColor("navigation_title"));
        contentLayout.addView(inputField);

        submitButton = new ThemedButton(context);
        submitButton.setText(localize("test"));
        submitButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                String code = inputField.getText();
                // Null or empty input makes the tap do nothing: no value is stored and nothing is
                // retried.
                if (code != null && !code.isEmpty()) {
                    // The code is stored before retryFailedOperation runs, so that call can see
                    // the new value.
                    AppPreferences.failureCode = code;
                    AppPreferences.instance.retryFailedOperation();
                    setNavigationFlag(true);
                }
            }
        });
        contentLayout.addView(submitButton);

        // This must follow the view creation above, since setupLayout dereferences all four view
        // fields.
        setupLayout();
    }

    protected void setupLayout() {

        FrameLayout.LayoutParams navbarParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Leaves the top 56dp of this view outside the scroll area.
        navbarParams.topMargin = dpToPx(56);
        scrollView.setLayoutParams(navbarParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // NestedScrollView is a FrameLayout, so its child takes FrameLayout params; WRAP_CONTENT
        // height lets the content grow past the viewport and scroll.
        contentLayout.setLayoutParams(contentParams);

        // The field and the button share the same 50dp height and 16dp top, start and end margins,
        // which stacks them 16dp apart.
        int fieldHeight = dpToPx(50);
        int fieldMargin = dpToPx(16);

        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                fieldHeight
        );
        p1.topMargin = fieldMargin;
        p1.setMarginStart(fieldMargin);
        p1.setMarginEnd(fieldMargin);
        inputField.setLayoutParams(p1);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                fieldHeight
        );
        p2.setMarginStart(fieldMargin);
        p2.setMarginEnd(fieldMargin);
        p2.topMargin = fieldMargin;
        submitButton.setLayoutParams(p2);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        mNavigationView.setTitle(localize("qa_test"));
        // Focus is requested every time the screen appears, not just the first time.
        inputField.requestFocus();
    }
}
