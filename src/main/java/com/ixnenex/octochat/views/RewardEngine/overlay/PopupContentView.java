/*
 * Builds the body of a reward tooltip: a vertical column with a title row holding a close button,
 * a wrapped description, and a navigation row with previous and next buttons around a page
 * indicator. initContext creates the child views once and then calls layoutContent, which sizes
 * them from containerWidth; setContainerWidth runs that layout again. Arrow side, arrow position
 * and pointer offset are kept in fields, and updateBubble combines them into a new Bubble drawable
 * that becomes the column's background. setPointerXPosition only stores its value, so it must come
 * before setArrowSide or setArrowPosition to take effect. Close, next and previous taps go to the
 * delegate when one is set; close falls back to closeListener.
 */
package com.ixnenex.octochat.views.RewardEngine.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.vip.PageIndicatorView;

import org.json.JSONObject;

import app.listener.CloseListener;
import app.config.ThemeHelper;

public class PopupContentView extends BaseView {
    /**
     * Column that holds every row; its width is containerWidth and its background is the Bubble
     * built in updateBubble.
     */
    protected LinearLayout contentLayout;

    protected LabelView titleLabel;

    protected IconButton closeButton;

    protected LabelView descriptionLabel;

    protected FrameLayout navRow;

    protected IconButton nextButton;
    protected IconButton prevButton;

    protected PageIndicatorView pageIndicator;

    /**
     * Frame in which the title label and the close button overlap.
     */
    FrameLayout titleRow;

    /**
     * Called by onCloseClicked only when no delegate is set, and not null-checked there, so one of
     * the two must be assigned before close is tapped.
     */
    public CloseListener closeListener;
    private final int pageLimit = 15;

    /**
     * Stored exactly as given, with no range check against itemCount.
     */
    private int selectedIndex = 0;
    /**
     * Sets the indicator width at 30 px per page, and navRow is shown only when this is above 1.
     */
    private int itemCount = 1;
    /**
     * Used directly as the pixel width of contentLayout's layout params; the overlay's setMaxWidth
     * passes an already dp-converted value.
     */
    private int containerWidth = 239;
    private Bubble.ArrowSide arrowSide = Bubble.ArrowSide.TOP;
    private Bubble.ArrowPosition arrowPosition = Bubble.ArrowPosition.CENTER;
    /**
     * Horizontal arrow offset passed to Bubble.setArrowOffset; it is read only when updateBubble
     * runs.
     */
    private float pointerX = 0f;
    private PopupContentDelegate delegate;

    public PopupContentView(@NonNull Context context) {
        super(context);
    }

    /**
     * Width is itemCount times 30 raw pixels, while height is 13 dp. For example, 4 pages give a
     * 120 px strip centered in navRow.
     */
    private void updateIndicatorLayout() {
        pageIndicator.measure(0, 0);
        int indicatorWidth = itemCount * 30;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(indicatorWidth, dpToPx(13));
        lp.gravity = Gravity.CENTER;

        pageIndicator.setLayoutParams(lp);
    }

    /**
     * The delegate takes precedence, so closeListener never runs while a delegate is set.
     */
    private void onCloseClicked(BaseView view) {
        if (delegate != null) {
            delegate.onClose();
        } else {
            closeListener.onClose();
        }
    }

    /**
     * Without a delegate, next and previous taps do nothing; this view never changes the page by
     * itself.
     */
    private void onNextClicked(BaseView view) {
        if (delegate != null) {
            delegate.onNext();
        }
    }

    private void onPrevClicked(BaseView view) {
        if (delegate != null) {
            delegate.onPrevious();
        }
    }

    /**
     * All margins derive from 16 dp: 16 at the sides, 8 on top and 32 at the bottom, in place of
     * the 16 dp bottom margin from layoutContent. A later layoutContent call, for example through
     * setContainerWidth, restores the original margins.
     */
    public void updateDescriptionMargins() {
        int padding = dpToPx(20 - 4);
        LinearLayout.LayoutParams dLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dLayout.setMargins(padding, padding / 2, padding, padding * 2);
        descriptionLabel.setLayoutParams(dLayout);
    }

    @Override
    protected void initContext(Context context) {
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);

        titleRow = new FrameLayout(context);
        contentLayout.addView(titleRow);

        titleLabel = new LabelView(context);
        titleLabel.getLabel().setSingleLine(false);
        applyFont(titleLabel.getLabel(), 5, 16, getColor("rewards_tooltip_title"));
        setLineHeight(titleLabel.getLabel(), 24);
        // aligns the text within the label
        titleLabel.setTextGravity(Gravity.START);

        // Default text, shown until setData or setTitle replaces it.
        titleLabel.setText("Rewards");
        titleRow.addView(titleLabel);

        closeButton = new IconButton(context);
        closeButton.setIconResource(ThemeHelper.getThemedIcon("reward_close_btn"), 0);
        closeButton.setOnTapListener(this::onCloseClicked);
        titleRow.addView(closeButton);

        descriptionLabel = new LabelView(context);
        descriptionLabel.getLabel().setSingleLine(false);
        applyFont(descriptionLabel.getLabel(), 0, 14, getColor("rewards_tooltip_desc"));
        setLineHeight(descriptionLabel.getLabel(), 20);
        descriptionLabel.getLabel().setLetterSpacing(0.014f);
        // aligns the text within the label
        descriptionLabel.setTextGravity(Gravity.START);

        descriptionLabel.setText("Earn coins by using the app and \nredeem exciting rewards!");
        contentLayout.addView(descriptionLabel);

        navRow = new FrameLayout(context);
        // Hidden until setItemCount receives more than one item.
        navRow.setVisibility(GONE);
        contentLayout.addView(navRow);

        nextButton = new IconButton(context);
        nextButton.getIcon().setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setIconResource(ThemeHelper.getThemedIcon("reward_next_enabled"), 0);
        nextButton.setOnTapListener(this::onNextClicked);
        navRow.addView(nextButton);

        prevButton = new IconButton(context);
        prevButton.getIcon().setScaleType(ImageView.ScaleType.FIT_XY);
        // Both buttons load the forward icon; setScaleX(-1) below mirrors the previous button so
        // it points the other way.
        prevButton.setIconResource(ThemeHelper.getThemedIcon("reward_next_enabled"), 0);
        prevButton.setOnTapListener(this::onPrevClicked);
        prevButton.setScaleX(-1);
        navRow.addView(prevButton);

        pageIndicator = new PageIndicatorView(context, 0);
        pageIndicator.setColors(getColor("unselected_dot_indicator_color"), getColor("gochat_blue"));
        pageIndicator.setIndicatorSize(15);

        // In RTL the indicator is mirrored so its page order runs right to left.
        if (isRtlLayout()) {
            pageIndicator.setScaleX(-1f);
        }

        navRow.addView(pageIndicator);

        // hide nav row by default
        navRow.setVisibility(View.GONE);

        setWillNotDraw(false);

        // Must run after every child exists, because it assigns layout params to each of them.
        layoutContent();
    }


    /**
     * Enabled state is shown only by the icon; taps still reach the delegate either way.
     */
    public void setNextEnabled(boolean enabled) {
        if (enabled) {
            nextButton.setIconResource(ThemeHelper.getThemedIcon("reward_next_enabled"), 0);
        } else {
            nextButton.setIconResource(ThemeHelper.getThemedIcon("reward_next_disabled"), 0);
        }
    }

    /**
     * Uses the same icons as next; the button's mirroring makes them point backward.
     */
    public void setPreviousEnabled(boolean enabled) {
        if (enabled) {
            prevButton.setIconResource(ThemeHelper.getThemedIcon("reward_next_enabled"), 0);
        } else {
            prevButton.setIconResource(ThemeHelper.getThemedIcon("reward_next_disabled"), 0);
        }
    }

    /**
     * Every size is in dp except containerWidth, which is used as pixels.
     */
    protected void layoutContent() {
        int padding = dpToPx(16);

        int closeSize = dpToPx(24);
        int closeMargin = dpToPx(20);

        int buttonSize = dpToPx(44);

        int w = containerWidth;

        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tLp.gravity = Gravity.CENTER_HORIZONTAL;
        // The title row starts 20 dp from the top, which matches the close button's margin value.
        tLp.setMargins(padding, closeMargin, padding, 0);
        titleRow.setLayoutParams(tLp);

        // end margin keeps long titles clear of the close button
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        tlp.setMarginEnd(closeSize);

        titleLabel.setLayoutParams(tlp);
        titleLabel.setTextColor(getColor("text_color"));

        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(closeSize, closeSize);
        // The close button is pinned top-end inside titleRow, on top of the label area that tlp's
        // end margin leaves free.
        clp.gravity = Gravity.TOP | Gravity.END;

        closeButton.setLayoutParams(clp);

        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Sides 16 dp, top 8 dp, bottom 16 dp.
        dLp.setMargins(padding, padding / 2, padding, padding);
        descriptionLabel.setLayoutParams(dLp);

        // navigation row
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The 32 dp bottom margin leaves room under the buttons at the bubble's bottom edge.
        nlp.setMargins(padding, 0, padding, padding * 2);

        // setup the indicator layout
        updateIndicatorLayout();
        navRow.setLayoutParams(nlp);

        FrameLayout.LayoutParams nbLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        nbLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

        nextButton.setIconSize(buttonSize, buttonSize, Gravity.CENTER);
        nextButton.setLayoutParams(nbLayout);

        FrameLayout.LayoutParams pbLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        pbLayout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        prevButton.setIconSize(buttonSize, buttonSize, Gravity.CENTER);
        prevButton.setLayoutParams(pbLayout);

        // content
        FrameLayout.LayoutParams clayout = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
        // The column is centered at the top of this view and gets the width w.
        clayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        contentLayout.setLayoutParams(clayout);
    }

    /**
     * In RTL, START and END are swapped before storage; CENTER is kept. For example, passing START
     * in RTL stores END.
     */
    public void setArrowPosition(Bubble.ArrowPosition position) {
        this.arrowPosition = position;

        if (isRtlLayout()) {
            if (position == Bubble.ArrowPosition.START) {
                arrowPosition = Bubble.ArrowPosition.END;
            } else if (position == Bubble.ArrowPosition.END) {
                arrowPosition = Bubble.ArrowPosition.START;
            }
        }

        updateBubble();
    }

    /**
     * Rebuilds the bubble immediately with the current position and pointerX.
     */
    public void setArrowSide(Bubble.ArrowSide arrowSide) {
        this.arrowSide = arrowSide;

        updateBubble();
    }

    /**
     * Forces a full relayout, so it also resets any description margins set by
     * updateDescriptionMargins.
     */
    public void setContainerWidth(int w) {
        containerWidth = w;
        layoutContent();
    }

    /**
     * Builds a new drawable on every call; the START passed to the constructor is replaced right
     * away by setArrowPosition.
     */
    private void updateBubble() {
        int radius = dpToPx(12);

        Bubble bubble = new Bubble(Bubble.ArrowPosition.START, getColor("popup_background"));
        bubble.setCornerRadius(radius);
        bubble.setArrowSide(arrowSide);
        bubble.setArrowPosition(arrowPosition);
        bubble.setArrowOffset(pointerX);

        contentLayout.setBackground(bubble);
    }

    /**
     * Title and description are taken from nested objects keyed by language, with Arabic chosen in
     * RTL layouts and English otherwise. A missing language key leaves the label with optString's
     * default value.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data == null) return;

        if (data.has("category")) {
            data.optString("category");
        }

        if (data.has("id")) {
            data.optInt("id");
        }

        if (data.has("rank")) {
            data.optInt("rank");
        }

        if (data.has("title")) {
            JSONObject title = data.optJSONObject("title");

            if (title != null) {
                String tText = "";

                if (isRtlLayout()) {
                    tText = title.optString("ar");
                } else {
                    tText = title.optString("en");
                }

                titleLabel.setText(tText);
            }
        }

        if (data.has("description")) {
            JSONObject descData = data.optJSONObject("description");

            if (descData != null) {
                String descAr = descData.optString("ar");
                String descEn = descData.optString("en");

                if (isRtlLayout()) {
                    descriptionLabel.setText(descAr);
                } else {
                    descriptionLabel.setText(descEn);
                }
            }
        }

        // The close icon is re-applied on every setData call, including calls with data that has
        // no title or description.
        closeButton.setImageDrawable(ThemeHelper.getThemedIcon("reward_close_btn"));
    }

    /**
     * The indicator is resized before its page count is set. For example, 3 gives a 90 px strip
     * with three pages and shows navRow, while 1 or 0 hides navRow.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;

        updateIndicatorLayout();

        pageIndicator.setPagesCount(this.itemCount);

        if (this.itemCount > 1) {
            navRow.setVisibility(View.VISIBLE);
        } else {
            navRow.setVisibility(View.GONE);
        }
    }

    /**
     * Passed straight to the indicator without bounds checking.
     */
    public void setSelectedDataIndex(int selectedDataIndex) {
        this.selectedIndex = selectedDataIndex;
        pageIndicator.setCurrentPage(selectedDataIndex);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getSelectedDataIndex() {
        return selectedIndex;
    }

    public void setDelegate(PopupContentDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Only stored; the bubble uses it the next time setArrowSide or setArrowPosition runs.
     */
    public void setPointerXPosition(float pointerX) {
        this.pointerX = pointerX;
    }

    /**
     * Overrides any text that setData applied.
     */
    public void setPopupDescription(String desc) {
        descriptionLabel.setText(desc);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Once set, it receives all three taps and takes the place of closeListener for close.
     */
    public interface PopupContentDelegate {
        void onNext();

        void onPrevious();

        void onClose();
    }
}
