/*
 * Shows daily reward limit progress as a rounded horizontal bar, above a row holding a help icon,
 * a localized limit label and a counter. setProgressValues fills the bar from zero and, over the
 * same duration, counts the counter up from zero, rebuilding the counter text on every frame.
 * Tapping the help icon requests the balance asynchronously; when the reply carries a dailyLimit
 * object with title and lists, a helper dialog opens through ChatActionController. initContext
 * builds the views that setProgressValues and onThemeChanged later use, and onThemeChanged
 * rebuilds the bar's background and progress drawables from the current theme colors.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.config.ThemeHelper;
import app.util.CommonUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardProgressView extends BaseView {

    ProgressBar progressBar;
    IconButton helpIcon;
    LinearLayout labelRow;
    LabelView limitLabel;
    LabelView valueLabel;

    private GradientDrawable trackDrawable = new GradientDrawable(), thumbDrawable = new GradientDrawable();

    LinearLayout contentLayout;
    FrameLayout progressContainer;
    private int progressValue =0; // initial value
    public RewardProgressView(@NonNull Context context) {
        super(context);
    }

    /**
     * Drives a ProgressBar through the Animation framework rather than ValueAnimator,
     * interpolating between two values each frame.
     */
    public class ProgressAnimation extends  Animation {

        private ProgressBar bar;
        private float fromValue;
        private float toValue;

        public ProgressAnimation(ProgressBar bar, float fromValue, float toValue){
            this.bar = bar;
            this.fromValue = fromValue;
            this.toValue = toValue;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t){
            super.applyTransformation(interpolatedTime, t);
            // Linear blend between the two values, truncated toward zero by the int cast. For
            // example, from 0 to 50 at interpolatedTime 0.5 gives 25.
            float value = fromValue + (toValue - fromValue) * interpolatedTime;
            bar.setProgress((int) value);
        }
    }

    private void animateProgress(int progress, int duration){

        // The animation always starts from 0, whatever the bar showed before.
        ProgressAnimation anim = new ProgressAnimation(progressBar, 0, progress);
        anim.setDuration(duration);
        progressBar.startAnimation(anim);

    }

    /**
     * Static, so the async callback holds no reference to the view. Input that is null, empty,
     * missing dailyLimit, or whose dailyLimit lacks title or lists is ignored with no dialog.
     */
    private static void openDailyLimit(JSONObject dailyLimitData){
        if(dailyLimitData != null && dailyLimitData.length()> 0 &&
                dailyLimitData.has("dailyLimit")){
            JSONObject rewardsData = dailyLimitData.optJSONObject("dailyLimit");
            if(rewardsData != null && rewardsData.has("title")
                    && rewardsData.has("lists")){
                String title = rewardsData.optString("title");
                JSONArray lists = rewardsData.optJSONArray("lists");
                // The lists array is handed through as is, with true as the third argument.
                ChatActionController.getInstance().showHelperDialog(title, lists, true);
            }
        }

    }


    /**
     * The tapped view argument is not used; any tap starts the same balance request.
     */
    private void onHelpTapped(BaseView baseView){
        observeDailyLimit();
    }

    protected void observeDailyLimit(){
        // Protected so a subclass can substitute a different source. The dialog appears only once
        // getBalanceAsync delivers its result to openDailyLimit.
        ServiceManager.getInstance().backupManager.getBalanceAsync(RewardProgressView::openDailyLimit);
    }

    /**
     * Starts the bar and counter animations with the same duration so both finish together;
     * max_progress is used for the bar's maximum and for the text after the slash.
     */
    public void setProgressValues(int progress, int max_progress, int duration){
        animateProgress(progress, duration);
        // The animation's frames land on later draws, so this max is already in place when the
        // animated setProgress calls arrive.
        progressBar.setMax(max_progress);
        // Builds "progress/max coins" with both numbers formatted. For example, progress 1200 and
        // max 5000 give the two formatted numbers joined by a slash, then a space and the
        // localized word.
        String initialText = CommonUtils.formatDecimalString(String.valueOf(progress)) + "/" + CommonUtils.formatDecimalString(String.valueOf(max_progress))+ " " + localize("coins");
        animateCounter(initialText, progress, duration);
    }

    public void animateCounter(String text, int value, int duration) {

        // Everything from the slash onward stays fixed while the part before it is replaced by the
        // counting number.
        int index = text.indexOf('/');

        // Counts from 0 up to the raw progress value, so the counter ends on the same number the
        // bar reaches.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0,value);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(animation -> {

            updateCounterText(text, index, animation);
        });

        valueAnimator.start();
    }

    private void updateCounterText(String text, int index, ValueAnimator animation) {

        // The counting number is shown via String.valueOf, without the decimal formatting used in
        // the initial text.
        Integer animatedValue = (Integer) animation.getAnimatedValue();
        String newText = String.valueOf(animatedValue);

        SpannableString spannableString = new SpannableString(newText + text.substring(index));

        // The dimmed span begins at the slash's position in the original text and runs to the end
        // of the rebuilt string. Gravity is reapplied on each frame.
        spannableString.setSpan(new ForegroundColorSpan(getColor("text_color", 0.3f)), index, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        valueLabel.getLabel().setText(spannableString);
        valueLabel.setTextGravity(Gravity.CENTER);
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected void initContext(Context context) {
        // Builds a vertical stack: the bar first, then a FrameLayout in which the label row sits
        // at the start and the value label at the end, overlaid on the same line.
        super.initContext(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        int originColor = getColor("reward_progress_bar"); // Track color
        Drawable solidColorDrawable = new ColorDrawable(originColor);
        Drawable[] drawables = {solidColorDrawable};
        // The solid track sits in the background, under the progress drawable.
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        progressBar.setBackground(layerDrawable);

        int progressColor = getColor("thumb_on"); // Progress color
        Drawable solidProgressDrawable = new ColorDrawable(progressColor);
        // The ProgressBar sets the clip level from progress relative to max, so only that fraction
        // of the color shows, growing from the start edge.
        ClipDrawable progressDrawable = new ClipDrawable(solidProgressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        Drawable[] progressDrawables = {progressDrawable};
        LayerDrawable progressLayerDrawable = new LayerDrawable(progressDrawables);
        progressBar.setProgressDrawable(progressLayerDrawable);


        progressBar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // A corner radius of half the height turns the bar into a pill; for example, an 8
                // dp bar gets 4 dp ends.
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view.getHeight() / 2);
            }
        });
        // Without clipping to the outline, the square-cornered color drawables would draw past the
        // rounded ends.
        progressBar.setClipToOutline(true);
        contentLayout.addView(progressBar);

        progressContainer = new FrameLayout(context);
        contentLayout.addView(progressContainer);

        labelRow = new LinearLayout(context);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        progressContainer.addView(labelRow);

        helpIcon = new IconButton(context);
        int questionIcon = ThemeHelper.getThemedIcon("question_circle");
        helpIcon.setImageDrawable(questionIcon);
        helpIcon.setFilterColor(getColor("text_color"));
        // A method reference to the instance handler; the handler itself discards the view it
        // receives.
        helpIcon.setOnTapListener(this::onHelpTapped);
        labelRow.addView(helpIcon);

        limitLabel = new LabelView(context);
        applyFont(limitLabel.getLabel(),5,CommonUtils.scaleToWindow(context, 14, 375), getColor("rewards_text_color"));
        setLineHeight(limitLabel.getLabel(), dpToPx(22));
        limitLabel.setTextGravity(Gravity.CENTER);
        limitLabel.setText(localize("daily_token_limit"));
        labelRow.addView(limitLabel);

        valueLabel = new LabelView(context);
        applyFont(valueLabel.getLabel(),5,CommonUtils.scaleToWindow(context, 14, 375), getColor("rewards_text_color"));
        setLineHeight(valueLabel.getLabel(), dpToPx(20));
        valueLabel.setTextGravity(Gravity.CENTER);
        // The value label stays empty until animateCounter writes its first frame.
        progressContainer.addView(valueLabel);

        setViewCornerRadius(dpToPx(12),getColor("reward_limit_bg"), Color.WHITE);

        // Must follow the view creation above, because it sets params on every child created here.
        applyLayoutParams();
    }

    private void applyLayoutParams() {

        int iconSize = dpToPx(25);
        int height = dpToPx(8);
        int barMargin = dpToPx(10);
        int top_margin = dpToPx(70);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.setMargins(dpToPx(12), top_margin, dpToPx(12), dpToPx(16));
        contentLayout.setLayoutParams(contentParams);

        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        progressParams.bottomMargin = barMargin;
        progressBar.setLayoutParams(progressParams);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                iconSize, iconSize);
        iconParams.setMarginEnd(dpToPx(8));
        iconParams.gravity = Gravity.CENTER;
        helpIcon.setLayoutParams(iconParams);

        LinearLayout.LayoutParams labelRowParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelRowParams.setMarginEnd(dpToPx(8));
        limitLabel.setLayoutParams(labelRowParams);

        FrameLayout.LayoutParams labelRowParams2 =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The row fills the width but is aligned to the start and centered vertically, leaving the
        // end side to the value label.
        labelRowParams2.gravity = Gravity.CENTER | Gravity.START;
        labelRow.setLayoutParams(labelRowParams2);

        FrameLayout.LayoutParams progressLabelParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Shares the container with the label row and is pinned to the end, so the two overlap
        // only if the texts are long enough to meet.
        progressLabelParams.gravity = Gravity.CENTER | Gravity.END;
        valueLabel.setLayoutParams(progressLabelParams);
    }

    @Override
    public void onThemeChanged(String theme_id) {
        super.onThemeChanged(theme_id);

        // Update theme-based colors
        trackDrawable.setColor(getColor("thumb_on"));
        thumbDrawable.setColor(getColor("white"));

        // Apply colors to progress drawable
        ClipDrawable progressDrawable = new ClipDrawable(trackDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        int edge = dpToPx(8);
        InsetDrawable newThumbDrawable = new InsetDrawable(thumbDrawable, 5, edge, 5, edge);

        // Combine layers
        Drawable[] progressLayers = {newThumbDrawable, progressDrawable};
        LayerDrawable newProgressDrawable = new LayerDrawable(progressLayers);
        progressBar.setProgressDrawable(newProgressDrawable);

        // After a theme change, the background track is white instead of the reward_progress_bar
        // color set in initContext.
        int originColor = getColor("white"); // Track color
        Drawable solidColorDrawable = new ColorDrawable(originColor);
        Drawable[] drawables = {solidColorDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        progressBar.setBackground(layerDrawable);

        // Rebuilds the clipped progress fill with the current thumb_on color; as the last
        // setProgressDrawable call here, this is the drawable the bar keeps.
        int progressColor = getColor("thumb_on"); // Progress color
        Drawable solidProgressDrawable = new ColorDrawable(progressColor);
        ClipDrawable progressDrawable1 = new ClipDrawable(solidProgressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        Drawable[] progressDrawables = {progressDrawable1};
        LayerDrawable progressLayerDrawable = new LayerDrawable(progressDrawables);
        progressBar.setProgressDrawable(progressLayerDrawable);
    }
}
