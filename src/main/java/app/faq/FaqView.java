/*
 * Builds a help screen: a scrolling vertical column with an FAQ section (a title plus a
 * RecyclerView of question rows) above a support section with two buttons. The column stays hidden
 * until loadFaqs either handles the server response or reaches the loader's timeout. The
 * response's "faq" array is stored in faqs and handed to the adapter, and layoutViews then sizes
 * the FAQ section from it. Theme changes reapply colors and rebuild the adapter around the same
 * items so the rows rebind. A pending request is cancelled when the view disappears.
 */
package app.faq;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.RequestHandle;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqView extends NavBarMenuView {

    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    protected LinearLayout faqLayout;
    protected LabelView faqTitle;
    protected RecyclerView faqRecycler;
    /**
     * Handle of the in-flight help request. It is cleared when a response arrives and cancelled in
     * viewWillDisappear, so non-null means a request is still pending.
     */
    protected RequestHandle faqRequest;
    /**
     * Last "faq" array from the server, or null. layoutViews collapses the FAQ section to zero
     * height while this is null or empty.
     */
    protected JSONArray faqs;
    protected LabelView supportTitle;
    protected LabeledButton ewalletButton;
    protected LabeledButton callButton;

    /**
     * Replaced by createAdapter both at build time and on every theme change.
     */
    protected FaqAdapter faqAdapter;

    /**
     * Builds the whole view tree once. Colors come from applyTheme and sizes from layoutViews,
     * which both run last because they touch every child.
     */
    @Override
    protected void initContext(Context context) {

        super.initContext(context);

        scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);
        // Hidden until loadFaqs handles a response or its loader times out.
        contentLayout.setVisibility(GONE);

        faqLayout = new LinearLayout(context);
        faqLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(faqLayout);

        faqTitle = new LabelView(context);
        faqTitle.setText(localize("faq_single"));
        applyFontWithSPSizeUnit(faqTitle.getLabel(), Typeface.NORMAL, 16, getColor("about_color"));
        // setLineHeight exists only from API 28, so older versions keep the label's default line
        // height.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            faqTitle.getLabel().setLineHeight(spToPx(22));
        faqTitle.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, dpToPx(20));
        faqTitle.getLabel().setLetterSpacing(0.01f);
        faqLayout.addView(faqTitle);

        // The recycler is not attached here; handleFaqResponse adds it to faqLayout only when the
        // response has at least one FAQ.
        faqRecycler = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        faqRecycler.setLayoutManager(layoutManager);
        // Must stay after the recycler is created, because createAdapter sets the adapter on it.
        createAdapter();

        supportTitle = new LabelView(context);
        supportTitle.setText(localize("ewallet_customer_support"));
        applyFontWithSPSizeUnit(supportTitle.getLabel(), Typeface.NORMAL, 16, getColor("about_color"));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            supportTitle.getLabel().setLineHeight(spToPx(22));
        supportTitle.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, dpToPx(20));
        supportTitle.getLabel().setLetterSpacing(0.01f);
        contentLayout.addView(supportTitle);

        ewalletButton = new LabeledButton(context);
        ewalletButton.setText(localize("open_support_in_ewallet_app"));
        applyFont(ewalletButton.getLabel(), Typeface.BOLD, 16, getColor("secondary_button"));
        ewalletButton.setOnTapListener(this::onEwalletTap);
        contentLayout.addView(ewalletButton);
        ewalletButton.getLabel().setLetterSpacing(0.01f);
        // Only this button gets a bottom separator, which divides it from the call button below.
        ewalletButton.addBottomLine(dpToPx(1), dpToPx(16), getColor("separator_bottom"));

        callButton = new LabeledButton(context);
        callButton.setText(localize("call_ewallet_support"));
        callButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                PaymentViewsRouter.getInstance().callSupport(getContext());
            }
        });
        applyFont(callButton.getLabel(), Typeface.BOLD, 16, getColor("secondary_button"));
        contentLayout.addView(callButton);
        callButton.getLabel().setLetterSpacing(0.01f);

        // applyTheme colors faqTitle, supportTitle and both buttons, so it has to run after all
        // four exist.
        applyTheme();
        layoutViews();

    }

    /**
     * Shows the loader popup and requests help content. The content column becomes visible when
     * the response is handled or when the loader times out, whichever comes first.
     */
    protected void loadFaqs() {

        // Show the content anyway if the request takes too long
        LoaderPopupView.DismissCallback dismissCallback = new LoaderPopupView.DismissCallback() {

            @Override
            public void onTimeout() {
                LoaderPopupView.getInstance().hide();
                contentLayout.setVisibility(VISIBLE);
            }

        };
        // After 10000 ms onTimeout hides the loader and reveals the content even if the request is
        // still pending; a late response still fills the list.
        LoaderPopupView.getInstance().showInPopupQueue(dismissCallback, 10000);

        faqRequest = ServiceManager.getInstance().messageManager.getHelp(new JsonObjectListener() {

            @Override
            public void onJsonObject(JSONObject response) {

                // Cleared before posting, so viewWillDisappear does not cancel a request that has
                // already answered.
                faqRequest = null;

                // handleFaqResponse changes views, so it runs on the main thread.
                FaqView.this.postToMainThread(() -> handleFaqResponse(response));

            }

            private void handleFaqResponse(JSONObject response) {

                LoaderPopupView.getInstance().hide();

                if (response != null) {

                    JSONArray faq = response.optJSONArray("faq");
                    // faqs is updated even when the array is null or empty, so layoutViews
                    // collapses the FAQ section in that case.
                    faqs = faq;

                    if (faq != null && faq.length() > 0) {
                        // faqLayout is rebuilt rather than appended to, because adding faqRecycler
                        // a second time on a later load would throw IllegalStateException while it
                        // still has a parent.
                        faqLayout.removeAllViews();
                        faqLayout.addView(faqTitle);
                        faqLayout.addView(faqRecycler);
                        setDataSource(faq);
                    }
                }

                // Shown even for a null response, so the support buttons stay reachable.
                contentLayout.setVisibility(VISIBLE);
                // Rerun so the FAQ section's height reflects the new faqs value.
                layoutViews();

            }

        }, isRtlLayout());

    }

    /**
     * Creates fresh layout params for every child. It runs at build time and after each response,
     * so it must derive everything from current state.
     */
    protected void layoutViews() {

        int mediumMargin = dpToPx(24);
        int normalMargin = dpToPx(16);

        FrameLayout.LayoutParams lpScrollView = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Keeps the scroll view 56dp below the top of this view.
        lpScrollView.setMargins(0, dpToPx(56), 0, 0);
        scrollView.setLayoutParams(lpScrollView);

        FrameLayout.LayoutParams lpContentLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(lpContentLayout);

        LinearLayout.LayoutParams lpFaqLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Example: at build time faqs is null, so the section gets height 0 and is invisible. With
        // three items it wraps its content and gets a 24dp top margin.
        if (faqs == null || faqs.length() == 0) {
            lpFaqLayout.height = 0;
        } else {
            lpFaqLayout.topMargin = mediumMargin;
        }
        faqLayout.setLayoutParams(lpFaqLayout);

        LinearLayout.LayoutParams lpFaqTitle = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(54));
        // If the title has been detached from faqLayout, it collapses to zero height instead of
        // 54dp.
        if (faqTitle.getParent() == null)
            lpFaqTitle.height = 0;
        faqTitle.setLayoutParams(lpFaqTitle);

        LinearLayout.LayoutParams lpSupportTitle = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(54));
        lpSupportTitle.topMargin = mediumMargin;
        supportTitle.setLayoutParams(lpSupportTitle);

        // Each support button is 48dp tall, twice the 24dp margin.
        LinearLayout.LayoutParams lpEwalletButton = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mediumMargin * 2);
        ewalletButton.setLayoutParams(lpEwalletButton);
        ewalletButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, normalMargin);

        LinearLayout.LayoutParams lpCallButton = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mediumMargin * 2);
        lpCallButton.bottomMargin = mediumMargin;
        callButton.setLayoutParams(lpCallButton);
        callButton.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, normalMargin);

    }

    private void onEwalletTap(BaseView view) {
        openEwallet();
    }

    /**
     * Uses the same package name for the installed check, the launch and the store listing
     * fallback.
     */
    protected void openEwallet() {
        if (ChatActionController.getInstance().isPackageInstalled("com.etisalat.ewallet"))
            ChatActionController.getInstance().launchExternalApp("com.etisalat.ewallet");
        else
            ChatActionController.getInstance().openStoreListing("com.etisalat.ewallet");
    }

    // Recreates the adapter so the rows are rebound with the current theme
    private void refreshAdapter() {

        // With nothing loaded there is nothing to rebind, and the recycler keeps its current
        // adapter.
        if (faqAdapter != null && faqAdapter.items != null) {

            // Saved before createAdapter replaces faqAdapter; otherwise the loaded items would be
            // lost.
            JSONArray items = faqAdapter.items;

            createAdapter();
            faqAdapter.items = items;

            faqAdapter.notifyDataSetChanged();

        }

    }

    private void createAdapter() {
        faqAdapter = new FaqAdapter();
        faqRecycler.setAdapter(faqAdapter);
    }

    /**
     * A null array is ignored, so the previously shown items stay.
     */
    private void setDataSource(JSONArray faqArray) {

        if (faqArray != null) {

            faqAdapter.items = faqArray;
            faqAdapter.notifyDataSetChanged();

        }

    }

    /**
     * applyTheme runs before refreshAdapter; the new rows read "app_bg" when they bind.
     */
    @Override
    public void onThemeChanged(String themeString) {
        super.onThemeChanged(themeString);
        applyTheme();
        refreshAdapter();
    }

    /**
     * The view itself gets "background_color", while titles, buttons and rows get "app_bg", so the
     * two colors can differ.
     */
    private void applyTheme() {

        int bgColor = getColor("app_bg");
        int secBtnColor = getColor("secondary_button");

        faqTitle.setBackgroundColor(bgColor);
        callButton.setBackgroundColor(bgColor);
        ewalletButton.setBackgroundColor(bgColor);
        supportTitle.setBackgroundColor(bgColor);
        ewalletButton.getLabel().setTextColor(secBtnColor);
        callButton.getLabel().setTextColor(secBtnColor);

        setBackgroundColor(getColor("background_color"));

    }

    /**
     * Sets up the navigation bar each time. FAQs are loaded only on appearances after the first;
     * nothing here loads them on the first appearance.
     */
    @Override
    public void viewWillAppear(Boolean firstAppear) {

        super.viewWillAppear(firstAppear);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("payments_help"), true);

        if (!firstAppear)
            loadFaqs();

    }

    /**
     * Cancelling keeps a late response from updating a hidden view. Nulling the handle keeps a
     * repeated disappear from cancelling twice.
     */
    @Override
    public void viewWillDisappear(Boolean animated) {

        super.viewWillDisappear(animated);

        if (faqRequest != null) {
            faqRequest.cancel();
            faqRequest = null;
        }

    }

    public FaqView(@NonNull Context context) {
        super(context);
    }

    /**
     * Holds the FAQ array and binds one 48dp SettingsTextRowView per entry.
     */
    protected class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

        JSONArray items;

        @Override
        public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {

            JSONObject item = items.optJSONObject(position);

            // Items whose "title" is empty get no data, title, color or click listener here.
            if (!item.optString("title").isEmpty()) {

                String title = item.optString("title").trim();
                // The stored item is read back through getData in the click handler, so each row
                // opens its own entry.
                holder.cell.setData(item);
                holder.cell.setTitle(title);
                holder.cell.setBackgroundColor(getColor("app_bg"));

                holder.cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof BaseView) {
                            JSONObject appData = ((BaseView) v).getData();
                            // A tap pushes a FaqView2 that holds the tapped row's JSON object.
                            FaqView2 faqView = new FaqView2(getContext());
                            faqView.setData(appData);
                            setNavigationViewItemState(faqView, true);
                        }
                    }
                });

                // Example: with five items only position 4 hides its separator, so the list ends
                // without a trailing line.
                if (position == items.length() - 1)
                    holder.cell.hideSeparator();
            }
        }

        @NonNull
        @Override
        public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            SettingsTextRowView cell = new SettingsTextRowView(getContext());
            int cellHeight = dpToPx(48);
            cell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight));

            return new FaqViewHolder(cell);
        }

        @Override
        public int getItemCount() {
            // No rows until setDataSource supplies an array.
            if (items == null)
                return 0;
            return items.length();
        }

        public class FaqViewHolder extends RecyclerView.ViewHolder {

            protected SettingsTextRowView cell;

            public FaqViewHolder(@NonNull View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder only creates SettingsTextRowView
                // cells.
                cell = (SettingsTextRowView) itemView;
            }

        }

    }

}
