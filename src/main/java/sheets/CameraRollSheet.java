package sheets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;

import app.config.ThemeHelper;

/**
 * Bottom sheet for a chat's save-to-camera-roll choice: default (0), yes (1) or no (2), each
 * reported with its localized label; cancel reports -1 and a null label.
 */
public class CameraRollSheet extends BaseView {

    protected static final String[] choices = {"default", "yes", "no"};

    protected LinearLayout optionsContainer;
    protected LabelView titleLabel;

    public ChoiceListener listener;

    public interface ChoiceListener {
        void onChoice(int position, String value);
    }

    public CameraRollSheet(@NonNull Context context) { super(context); }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        optionsContainer.setBackground(PopupFactory.PopupBuilder.createBackground(getColor("bottom_sheet_bg")));
        addView(optionsContainer);

        int marginStart = dpToPx(30);
        int optionHeight = dpToPx(60);

        FrameLayout header = new FrameLayout(context);
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, optionHeight));
        header.setBackground(PopupFactory.PopupBuilder.createBackground(getColor("selector_bg")));
        optionsContainer.addView(header);

        titleLabel = new LabelView(context);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.setMarginStart(marginStart);
        titleLabel.setLayoutParams(titleParams);
        titleLabel.setText(ThemeHelper.getString("save_to_camera_roll"));
        applyFont(titleLabel.getLabel(), Typeface.NORMAL, 14, getColor("about_color"));
        titleLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        header.addView(titleLabel);

        for (int i = 0; i < choices.length; i++) {
            final int position = i;
            final String value = ThemeHelper.getString(choices[i]);
            addOption(value, Typeface.NORMAL, getColor("settings_title"), marginStart, optionHeight, (v) -> {
                if (listener != null) listener.onChoice(position, value);
            });
        }

        View separator = new View(context);
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        sepParams.setMarginStart(marginStart);
        sepParams.setMarginEnd(marginStart);
        separator.setLayoutParams(sepParams);
        separator.setBackgroundColor(getColor("attachment_sep_bg"));
        optionsContainer.addView(separator);

        addOption(ThemeHelper.getString("cancel_small"), Typeface.BOLD, getColor("gochat_blue"), marginStart, optionHeight, (v) -> {
            if (listener != null) listener.onChoice(-1, null);
        });

        setClickable(true);
    }

    private void addOption(String text, int style, int color, int marginStart, int height, LabeledButton.ButtonTapListener tapListener) {
        LabeledButton option = new LabeledButton(getContext());
        option.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        option.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, marginStart);
        option.setText(text);
        optionsContainer.addView(option);
        option.setLabelFont(style, 16, color);
        option.setOnTapListener(tapListener);
    }
}
