package app.ui.sheets;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.views.common.MessageOptionsView;

import org.json.JSONArray;

/**
 * Options list shown in a popup, with an optional title line above the rows.
 */
public class PopupSheet extends MessageOptionsView {

    protected TextView titleView;

    public PopupSheet(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        applyFont(titleView, 1, 14, getColor("about_color"));
        titleView.setVisibility(GONE);
        addView(titleView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
        layoutTitle();
    }

    @Override
    public void setDataSource(JSONArray dataSource) {
        super.setDataSource(dataSource);
        layoutTitle();
    }

    /**
     * The rows start below the title while it shows.
     */
    private void layoutTitle() {
        int titleHeight = dpToPx(48);
        int margin = marginLeft == 0 ? dpToPx(24) : marginLeft;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
        params.setMarginStart(margin);
        params.setMarginEnd(margin);
        titleView.setLayoutParams(params);

        ViewGroup.LayoutParams listParams = recyclerView.getLayoutParams();
        if (titleView.getVisibility() == VISIBLE && listParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) listParams).topMargin = titleHeight;
            recyclerView.setLayoutParams(listParams);
        }
    }
}
