/*
 * Runs a full-screen tutorial overlay that dims everything except a clear circle and shows a
 * title, subtitle and Next button over it. setSteps resets tapCount to 0 and shows the first JSON
 * step. Each Next tap increments tapCount and calls showStep, which applies that step's texts, its
 * optional spotlight position and optional nextViewData. That data can close the discover details
 * or push a voucher detail view and spotlight its summary cell after 400 ms. Once tapCount passes
 * the last step, showStep marks the tutorial as ended, selects the chats tab and removes the
 * overlay from PopupOverlay. highlightArea rebuilds the gradient and moves the text block clear of
 * the circle, and onDraw paints that gradient over the whole view.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.FreeTagView;
import com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.VoucherDetailView2;

import app.config.ThemeHelper;
import app.error.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class TutorialOverlay extends BaseView {
    /**
     * Transparent from the centre to 99% of the radius, then the themed colour. CLAMP carries that
     * edge colour outward, so everything outside the circle is tinted.
     */
    protected RadialGradient spotlightGradient;
    public IconButton closeButton;
    protected LinearLayout textContainer;
    protected TextView titleView;
    protected TextView subtitleView;
    protected ThemedButton nextButton;
    /**
     * Passed only to non-free voucher detail views that showStep pushes.
     */
    private String discoverAction;
    /**
     * Index of the current step in steps. It rises by one on each Next tap and ends the tutorial
     * once it reaches steps.length().
     */
    private int tapCount;
    private JSONArray steps;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        
        closeButton = new IconButton(context);
        closeButton.setIconResource(ThemeHelper.getThemedIcon("gochat_close_icon"), 0);
        closeButton.getIcon().setColorFilter(Color.WHITE);
        addView(closeButton);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        addView(textContainer);

        titleView = new TextView(context);
        titleView.setText(localize("explore_vouchers"));
        applyFont(titleView, 5, 24, Color.WHITE);
        textContainer.addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setText(localize("smiles_vouchers_desc"));
        applyFont(subtitleView, 0, 14, Color.WHITE);
        textContainer.addView(subtitleView);

        nextButton = new ThemedButton(context);
        nextButton.setText(localize("next"));
        nextButton.applyColors(Color.TRANSPARENT, Color.TRANSPARENT, Color.WHITE);
        nextButton.setStroke(Color.WHITE);
        nextButton.setCornerRadius(dpToPx(8));
        applyFontWithSPSizeUnit(nextButton.getLabel(), 1, 14, Color.WHITE);
        nextButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView bView) {
                tapCount++;
                showStep();
            }
        });
        textContainer.addView(nextButton);

        // Until a step gives a position, the clear circle sits at the view's top-left corner with
        // a 100 dp radius.
        spotlightGradient =
                new RadialGradient(
                        0,
                        0,
                        dpToPx(100),
                        new int[]{Color.TRANSPARENT, Color.TRANSPARENT, getColor("gochat_blue_transparent")},
                        new float[]{0f, .99f, 1f},
                        Shader.TileMode.CLAMP);

        // Lets onDraw run for this view, which is where the gradient is painted.
        setWillNotDraw(false);
        // setOnClickListener marks the view clickable even with a null listener, so the overlay
        // takes touches meant for the views beneath it.
        setOnClickListener(null);
        layoutViews();
    }

    protected void layoutViews() {
        int iconSize = dpToPx(52);
        int iconHeight = dpToPx(44);
        int topMargin = dpToPx(32);
        int margin = dpToPx(8);
        int start = dpToPx(16);

        FrameLayout.LayoutParams iconLp =
                new FrameLayout.LayoutParams(iconSize, iconHeight);
        iconLp.topMargin = topMargin;
        iconLp.setMarginStart(dpToPx(16));
        // The 16 dp value is reused as the icon's width and height inside the 52 by 44 dp button.
        closeButton.setIconSize(start, start, Gravity.CENTER);
        closeButton.setLayoutParams(iconLp);

        FrameLayout.LayoutParams tLp =
                new FrameLayout.LayoutParams(dpToPx(248), LayoutParams.WRAP_CONTENT);
        // The text block starts at 56% of the screen height, so a 2000 px screen gives a 1120 px
        // top margin. highlightArea uses the same point as its default.
        tLp.topMargin = (int) (getScreenHeight(true) * .56f);
        tLp.gravity = Gravity.CENTER_HORIZONTAL;
        textContainer.setLayoutParams(tLp);

        LinearLayout.LayoutParams tvLp =
                new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(tvLp);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams t2vLp =
                new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        t2vLp.topMargin = margin;
        subtitleView.setLayoutParams(t2vLp);
        subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams bLp =
                new LinearLayout.LayoutParams(dpToPx(76), dpToPx(30));
        bLp.topMargin = dpToPx(20);
        bLp.gravity = Gravity.CENTER_HORIZONTAL;
        nextButton.setLayoutParams(bLp);
    }

    protected void showStep() {
        // Null steps, a negative index or an index past the end all finish the tutorial.
        // Navigation is disabled only if Next was tapped more than once.
        if (steps == null || tapCount < 0 || tapCount >= steps.length()) {
            SmilesCore.INSTANCE.setDidEndSmilesTutorialState(true);
            if (tapCount > 1) {
                ChatActionController.getInstance().setNavigationEnabled(false);
            }
            ChatBaseView cView = ChatActionController.getInstance().getChatListView();
            if (cView != null) cView.selectChatsTab();
            PopupOverlay.getInstance().removePopup(TutorialOverlay.this);
            return;
        }
        // A step that is not a JSON object is skipped, and the previous texts and spotlight
        // remain.
        JSONObject stepData = steps.optJSONObject(tapCount);
        if (stepData != null) {
            JSONObject position = stepData.optJSONObject("position");
            if (position != null) {
                // optDouble returns NaN for a missing key, so the spotlight moves only when x, y
                // and width are all present. "width" serves as the radius. The second step never
                // moves the spotlight, whatever its data holds.
                double x = position.optDouble("x");
                double y = position.optDouble("y");
                double radius = position.optDouble("width");
                if (!Double.isNaN(x)
                        && !Double.isNaN(y)
                        && !Double.isNaN(radius)
                        && tapCount != 1) {
                    highlightArea((float) x, (float) y, (float) radius);
                }
            }

            String title = stepData.optString("title");
            titleView.setText(title);
            String subTitle = stepData.optString("subtitle");
            subtitleView.setText(subTitle);
            String action = stepData.optString("buttonTitle");
            nextButton.setText(action);

            JSONObject nextViewData = stepData.optJSONObject("nextViewData");
            if (nextViewData != null) {
                String screen = nextViewData.optString("screen");
                // optString gives an empty string for a missing "screen", which matches neither
                // case and does nothing.
                switch (screen) {
                    case "discover":
                        closeDetails(true);
                        break;
                    case "smiles_details":
                        VoucherDetailView2 dView;
                        String type = nextViewData.optString("points");
                        // A "points" value of "Free", in any case, selects FreeTagView, which does
                        // not get the discover action.
                        if (!type.equalsIgnoreCase("Free")) {
                            dView = new VoucherDetailView2(getContext());
                            dView.setDiscoverAction(discoverAction);
                        } else {
                            dView = new FreeTagView(getContext());
                        }
                        dView.setData(nextViewData);
                        dView.scrollToBottom();
                        dView.setOverLayState(true);
                        ChatActionController.getInstance().pushView(dView, true);
                        // Shrinks the clear circle to 1 px at the corner, so the newly pushed view
                        // stays fully tinted until its summary cell is located.
                        highlightArea(0, 0, 1);
                        // After 400 ms the circle is centred on the cell's horizontal middle and
                        // its top edge, in window coordinates. A cell at (0, 900) and 1080 px wide
                        // gives (540, 900), with a 50 dp radius.
                        postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        int[] loc = new int[2];
                                        dView.summaryCell.getLocationInWindow(loc);
                                        int w = dView.summaryCell.getWidth();
                                        int h = dView.summaryCell.getHeight();
                                        int size = dpToPx(50);
                                        float cx = loc[0] + w / 2;
                                        float cy = loc[1];
                                        highlightArea(cx, cy, size);
                                    }
                                },
                                400);
                        break;
                }
            }
        }
    }

    public void closeDetails(boolean killAnimations) {
        if (killAnimations) {
            // Navigation is disabled only when killAnimations is true. The chat list's discover
            // source is cleared in both cases.
            ChatActionController.getInstance().setNavigationEnabled(false);
        }
        ChatBaseView cView = ChatActionController.getInstance().getChatListView();
        if (cView != null) cView.setDiscoverSource(false);
    }

    public void highlightArea(float x, float y, float radius) {
        invalidate();
        // RadialGradient rejects a zero radius, so 0 becomes 1. centerY is the circle's bottom
        // edge and min is its top edge.
        float off = radius == 0 ? 1 : radius;
        float centerY = y + off;
        float min = y - off;
        try {
            textContainer.measure(0, 0);
            int containerHeight = textContainer.getMeasuredHeight() + dpToPx(16);
            int maxHeight = getScreenHeight(true);
            float p = Math.round(getScreenHeight(true) * .56f);
            int nTop = Math.round(p);
            // If the default top falls inside the circle's vertical span, the text moves just
            // below the circle. If it would then reach past the screen height minus the status
            // bar, it is pinned to end there. If the circle starts below the default top but the
            // text would reach it, the text moves above the circle with a 16 dp gap. Example: a
            // 2000 px screen gives p = 1120; a circle at y 1100 with radius 100 spans 1000 to
            // 1200, so nTop becomes 1200.
            if (p < centerY && p > min) {
                nTop = Math.round(centerY);
                if (nTop + containerHeight >= maxHeight - getStatusBarTop())
                    nTop =
                            Math.round(
                                    maxHeight - containerHeight - getStatusBarTop());
            } else if (p < min && p + containerHeight > min)
                nTop = Math.round(min - containerHeight - dpToPx(16));
            // These full-width params replace the 248 dp centred ones set by layoutViews.
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = nTop;
            textContainer.setLayoutParams(lp);
            spotlightGradient =
                    new RadialGradient(
                            x,
                            y,
                            off,
                            new int[]{
                                    Color.TRANSPARENT,
                                    Color.TRANSPARENT,
                                    getColor("gochat_blue_transparent")
                            },
                            new float[]{0f, .99f, 1f},
                            Shader.TileMode.CLAMP);
            setWillNotDraw(false);

        } catch (Exception x2) {
            DebugLog.logError(x2);
            SmilesCore.INSTANCE.setDidEndSmilesTutorialState(true);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (spotlightGradient != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(spotlightGradient);
            // The rectangle covers the whole view. Only the gradient's transparent centre leaves
            // the content below visible.
            c.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    public TutorialOverlay(Context context) {
        super(context);
    }

    public void setDiscoverAction(String action) {
        discoverAction = action;
    }

    /**
     * A null or empty array leaves tapCount as it was and keeps the default texts set in
     * initContext.
     */
    public void setSteps(JSONArray steps) {
        this.steps = steps;
        if (steps != null && steps.length() > 0) {
            tapCount = 0;
            showStep();
        }
    }
}
