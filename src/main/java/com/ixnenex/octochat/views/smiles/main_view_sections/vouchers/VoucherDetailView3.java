/*
 * Builds a full-screen voucher detail page: a fixed header with a centered title and a close
 * button, a scroll area holding a gradient image banner, a how-it-works title and a numbered list
 * of four localized steps, and an ok button pinned below the scroll area. initContext creates and
 * nests every view, then layoutViews assigns layout params computed from dp values, so it has to
 * run last. Subclasses reach the header, title, close button, content layout, scroll view and ok
 * button through protected fields, and clear or replace the content after calling
 * super.initContext. A theme change recolors the header and reloads the steps adapter.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.smiles.components.cells.StoreLocationCell;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class VoucherDetailView3 extends BaseView {
    protected FrameLayout headerContainer;
    protected TextView titleLabel;
    protected LabeledButton closeButton;
    protected View separatorView;
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    private FrameLayout imageContainer;
    private ImageView leftImage;
    private ImageView rightImage;
    private LabelView howItWorksTitle;
    private RecyclerView stepsList;
    private StepsAdapter stepsAdapter;
    protected PrimaryButton okButton;


    /**
     * Private, so a subclass with its own layoutViews does not replace it; this one always runs at
     * the end of this class's initContext.
     */
    private void layoutViews() {
        final int mg = dpToPx(16);
        final int mgLeft = dpToPx(24);
        final int tabOffset = dpToPx(21);
        final int sw = getScreenWidth();

        final int mg2 = mg * 2;
        final int hdrHeight = dpToPx(68);
        final int imgOffset = dpToPx(80);
        final int offset3 = dpToPx(32);
        final int btnHeight = dpToPx(50);
        final int imgHeight = dpToPx(200);

        // The header is 68dp tall, the same value used below as the scroll view's top margin.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(68));
        headerContainer.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Title and close button share a 35dp top margin so both sit on one line near the header's
        // bottom.
        lp.topMargin = dpToPx(35);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        titleLabel.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpToPx(35);
        lp.gravity = Gravity.END;
        lp.setMarginEnd(mg);
        closeButton.setLayoutParams(lp);

        // The separator is pinned to the bottom edge of the header as a thin line.
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        lp.gravity = Gravity.BOTTOM;
        separatorView.setLayoutParams(lp);

        // The scroll view begins under the 68dp header and ends 66dp (50dp button plus 16dp
        // margin) above the bottom, leaving room for the ok button.
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = hdrHeight;
        lp.bottomMargin = btnHeight + mg;
        scrollView.setLayoutParams(lp);

        // The banner is 200dp tall with a 16dp margin on every side.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgHeight);
        llp.setMargins(mg, mg, mg, mg);
        imageContainer.setLayoutParams(llp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        lp.setMarginStart(mg / 2);
        leftImage.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        // The right image sits at the top end with a 160dp (twice 80dp) left margin and an 8dp
        // right margin, while the left image is pinned to the bottom with an 8dp start margin.
        lp.setMargins(imgOffset * 2, 0, mg / 2, 0);
        rightImage.setLayoutParams(lp);

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = mg;
        llp.setMarginStart(mg);
        howItWorksTitle.setLayoutParams(llp);

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Steps are indented 24dp on the left with a 32dp gap below the list.
        llp.setMargins(mgLeft, mg, mg, mg2);
        stepsList.setLayoutParams(llp);

        // The button is 50dp tall and 16dp above the bottom, which together give the 66dp kept
        // free under the scroll view.
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, btnHeight);
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = mg;
        lp.setMarginStart(mgLeft);
        lp.setMarginEnd(mgLeft);
        okButton.setLayoutParams(lp);
    }


    /**
     * Returns four step objects holding only a localized "text"; the step number is added later
     * when each row is bound.
     */
    private JSONArray getStepsData() {
        final JSONArray items = new JSONArray();
        JSONObject item = new JSONObject();
        JsonUtils.putString(item, "text", localize("like_a_discount_tap_get_now"));
        items.put(item);
        item = new JSONObject();
        JsonUtils.putString(item, "text", localize("select_payment_method_step2"));
        items.put(item);
        item = new JSONObject();
        JsonUtils.putString(item, "text", localize("go_MyVoucher_select_coupon"));
        items.put(item);
        item = new JSONObject();
        JsonUtils.putString(item, "text", localize("show_coupon_to_partner"));
        items.put(item);
        return items;
    }


    @Override
    protected void initContext(Context cx) {
        super.initContext(cx);
        headerContainer = new FrameLayout(cx);
        titleLabel = new TextView(cx);
        titleLabel.setText(localize("a_gift_for_you"));
        applyFont(titleLabel, 5, 17, getColor("shortcut_bg_selected")); 
        titleLabel.setText(localize("voucher_detail"));
        
        closeButton = new LabeledButton(cx);
        closeButton.setText(localize("close"));
        closeButton.setLabelFont(0, 17, getColor("gochat_orange"));
        closeButton.getLabel().setLetterSpacing(-.02f);
        separatorView = new View(cx);
        separatorView.setBackgroundColor(getColor("separator_bottom"));
        headerContainer.addView(separatorView);
        scrollView = new ScrollView(cx);
        contentLayout = new LinearLayout(cx);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        imageContainer = new FrameLayout(cx);
        // Left-to-right gradient between two theme colors; the corner radius is given in pixels,
        // not dp.
        final GradientDrawable bkg = new GradientDrawable();
        bkg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        bkg.setColors(new int[]{getColor("smiles_video_blue"), getColor("smiles_video_red")});
        bkg.setCornerRadius(8f);
        imageContainer.setBackground(bkg);

        leftImage = new ImageView(cx);
        leftImage.setClipToOutline(true);
        leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
        leftImage.setImageResource(R.drawable.how_work_left_img);
        rightImage = new ImageView(cx);
        rightImage.setClipToOutline(true);
        rightImage.setScaleType(ImageView.ScaleType.FIT_XY);
        rightImage.setImageResource(R.drawable.how_work_right_img);
        // The separator was added to the header first, so the title and close button are drawn
        // above it.
        headerContainer.addView(titleLabel);
        headerContainer.addView(closeButton);
        addView(headerContainer);
        imageContainer.addView(leftImage);
        imageContainer.addView(rightImage);
        howItWorksTitle = new LabelView(cx);
        howItWorksTitle.applyLabelFont(5, 22, getColor("navigation_title"));
        howItWorksTitle.setText(localize("how_ewallet_work"));
        stepsList = new RecyclerView(cx);
        LinearLayoutManager lm = new LinearLayoutManager(cx, LinearLayoutManager.VERTICAL, false);
        stepsList.setLayoutManager(lm);
        // Must come after stepsList is created and given its layout manager, since it sets the
        // adapter on that list.
        reloadSteps();
        okButton = new PrimaryButton(cx);
        okButton.setText(localize("okay"));
        okButton.setLabelFont(1, 16, getColor("white"));
        okButton.getLabel().setLetterSpacing(.01f);
        contentLayout.addView(imageContainer);
        contentLayout.addView(howItWorksTitle);
        contentLayout.addView(stepsList);
        scrollView.addView(contentLayout);
        addView(scrollView);
        addView(okButton);
        layoutViews();
    }

    /**
     * Builds a new adapter with freshly localized steps each time, so a reload also picks up
     * current strings.
     */
    void reloadSteps() {
        stepsAdapter = new StepsAdapter();
        stepsAdapter.steps = getStepsData();
        stepsList.setAdapter(stepsAdapter);
    }


    @Override
    public void onThemeChanged(final String name) {
        super.onThemeChanged(name);
        titleLabel.setTextColor(getColor("shortcut_bg_selected"));
        separatorView.setBackgroundColor(getColor("separator_bottom"));
        // Only recolors the how-it-works title when it exists and is shown.
        if (howItWorksTitle != null && !howItWorksTitle.isHidden()) {
            howItWorksTitle.setTextColor(getColor("navigation_title"));
        }
        // Skips the reload when a subclass has removed or hidden the steps list.
        if (stepsAdapter != null && stepsList.getVisibility() == View.VISIBLE) {
            reloadSteps();
        }
    }

    @Override
    public void viewWillAppear(final Boolean animate) {
        super.viewWillAppear(animate);
    }

    public VoucherDetailView3(final Context cx) {
        super(cx);
    }

    private class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.StepViewHolder> {
        public JSONArray steps;

        @Override
        public void onBindViewHolder(@NonNull final StepViewHolder holder, final int index) {
            final JSONObject note = steps.optJSONObject(index);
            // steps are numbered starting at 1
            JsonUtils.putInt(note, "number",index + 1);
            holder.cell.setData(note);
        }

        @Override
        public int getItemCount() {
            // Zero rows until reloadSteps assigns the steps array.
            return steps == null ? 0 : steps.length();
        }

        @NonNull
        @Override
        public StepViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int index) {
            // Each step row is a StoreLocationCell, given the note with its text and number.
            return new StepViewHolder(new StoreLocationCell(getContext()));
        }

        public class StepViewHolder extends RecyclerView.ViewHolder {
            public StoreLocationCell cell;
            public StepViewHolder(@NonNull View v) {
                super(v);
                cell = (StoreLocationCell)v;
            }
        }

    }
}
