/*
 * Shows a provider's input fields as a tappable list below a logo and title, and opens a payment
 * form for the field that is tapped. setData reads "provider" and the inputFields and
 * paymentValues arrays of the nested "data" object, and gives inputFields to the FieldsAdapter. On
 * a tap, both arrays are packed into a response object, and a PaymentRequest is built from the
 * provider's strings and the linked account number. Both are then passed to PaymentViewsRouter. A
 * theme change rebuilds the adapter over the same items.
 */
package payment.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.json.JsonUtils;
import app.payment.PaymentRequest;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.ProviderServicesView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderDetailsView extends ProviderServicesView {

    /**
     * Replaced by a new instance each time createAdapter runs, so do not hold on to an older
     * reference.
     */
    protected FieldsAdapter adapter;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * provider, inputFields and paymentValues are set only by setData and are read again on every
     * tap.
     */
    protected JSONObject provider;
    protected JSONArray inputFields;
    protected JSONArray paymentValues;

    public ProviderDetailsView(@NonNull Context context) {
        super(context);
    }

    // Rebuilds the adapter with the same items so the cells pick up the current theme.
    private void refreshAdapter() {
        // Nothing to rebuild before setData has supplied items.
        if (adapter == null || adapter.items == null) return;
        JSONArray items = adapter.items;
        createAdapter();
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    private void createAdapter() {
        adapter = new FieldsAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initContext(Context context) {
        // Built before super.initContext, because updateHeaderLayout and setData use recyclerView
        // and adapter without null checks.
        recyclerView = new RecyclerView(context);
        createAdapter();

        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        super.initContext(context);

        // Takes out the inherited buttons, saved accounts and beneficiaries, so only the field
        // list is added to contentLayout.
        topUpButton.removeFromParent();
        payBillButton.removeFromParent();
        contentLayout.removeView(savedAccountsContainer);
        beneficiariesView.removeFromParent();

        contentLayout.addView(recyclerView);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView,
                new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // A tap on a view that is not a BaseView, or one whose getData is null, does
                // nothing.
                if (view instanceof BaseView) {
                    JSONObject data = ((BaseView) view).getData();
                    if (data == null) return;

                    // Produces {"response": {"inputFields": [...], "paymentValues": [...]}} from
                    // the arrays kept by setData.
                    JSONObject responseObj = new JSONObject();
                    JSONObject response = new JSONObject();
                    JsonUtils.putObject(response, "inputFields", inputFields);
                    JsonUtils.putObject(response, "paymentValues", paymentValues);
                    JsonUtils.putJsonObject(responseObj, "response", response);

                    String fieldLabel = data.optString("fieldLabel");

                    // Empty-string defaults let the request still be built when setData supplied
                    // no provider.
                    String spUsername = "";
                    String providerName = "";
                    String serviceId = "";
                    String commandId = "";
                    String commandActionId = "";
                    String providerType = "";

                    if (provider != null) {
                        spUsername = provider.optString("spUsername");
                        providerName = provider.optString("providerName");
                        serviceId = provider.optString("serviceId");
                        commandId = provider.optString("commandId");
                        commandActionId = provider.optString("commandActionId");
                        providerType = provider.optString("providerType");
                    }

                    // Writes into the same data object that is passed to openPaymentForm below.
                    JsonUtils.putObject(data, "isDonation", true);
                    String fromAccountNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
                    PaymentRequest request = new PaymentRequest(
                            fromAccountNumber,
                            serviceId,
                            spUsername,
                            providerName,
                            serviceId, providerName, commandId, commandActionId
                    );
                    // The tapped field's label goes with the request as its product detail.
                    request.setProductDetailExtra(fieldLabel);
                    request.setProviderType(providerType);

                    PaymentViewsRouter.getInstance().openPaymentForm(getContext(), provider, spUsername, data, responseObj, null,
                            request, sourceView);
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    @Override
    protected void updateHeaderLayout() {
        // Logo height and gap: with margin 18dp, topMargin starts at 80 + 18 + 120 = 218dp, each
        // converted separately by dpToPx.
        int iconSize = dpToPx(Math.round(120));
        int margin = dpToPx(18);

        int top = dpToPx(49);
        super.updateHeaderLayout();

        int topMargin = dpToPx(80) + margin + iconSize;

        // Zero specs are MeasureSpec.UNSPECIFIED, so getMeasuredHeight gives the title's natural
        // height, e.g. at density 1 a 24px title puts the list at 218 + 30 + 24 = 272px.
        titleView.measure(0, 0);

        // The list starts below the logo and the measured title.
        topMargin += dpToPx(30) + titleView.getMeasuredHeight();

        // The list fills the parent and is pushed down only by its top margin.
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        listParams.topMargin = topMargin;
        recyclerView.setLayoutParams(listParams);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // Runs after the superclass has handled the theme, so the new cells are built with the new
        // colours.
        refreshAdapter();
    }

    @Override
    public void setData(JSONObject data) {
        // Stored even when null; in that case provider, the field arrays and the list keep their
        // earlier values.
        this.data = data;

        if (data != null) {
            provider = data.optJSONObject("provider");
            JSONObject detailsObj = data.optJSONObject("data");
            // Without a "data" object, inputFields, paymentValues and the adapter's items are left
            // as they were.
            if (detailsObj != null) {
                inputFields = detailsObj.optJSONArray("inputFields");
                paymentValues = detailsObj.optJSONArray("paymentValues");
                adapter.items = inputFields;
                adapter.notifyDataSetChanged();
            }
            // Without a provider, the logo, title and navigation title are not updated.
            if (provider == null) return;

            String icon = provider.optString("icon");
            logoView.setIcon(icon);
            String providerId = provider.optString("providerId");

            String providerName = provider.optString("providerName");
            titleView.setText(providerName);

            this.providerName = providerName;
            setNavigationTitle(providerName);
        }
    }

    /**
     * List row that shows only the field label: no second text, no icon, 48dp tall, with the text
     * and separator indented 16dp.
     */
    public class FieldCell extends TwoLineCell {

        public FieldCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            removeSecondText();
            removeView(iconHolder);
            setBackgroundColor(getColor("app_bg"));
        }

        @Override
        protected void updateLayout() {
            super.updateLayout();
            // 8 * 2 = 16dp, applied to both the text and the separator.
            int extraMargin = dpToPx(8 * 2);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            params.setMarginStart(extraMargin);
            textContainer.setLayoutParams(params);

            // The separator spans the width along the bottom edge, starting at the same indent as
            // the text.
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            params.gravity = Gravity.BOTTOM;
            params.setMarginStart(extraMargin);
            separator.setLayoutParams(params);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            if (data == null) return;
            // Only fieldLabel is shown as the row title.
            String title = data.optString("fieldLabel");
            String title_ar = data.optString("fieldLabel_ar");
            String labelId = data.optString("labelId");
            setTitle(title);
        }

        @Override
        protected void applyRowLayout() {
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(48)));
        }
    }

    /**
     * items is set directly by the owning view; getItemCount treats null as an empty list.
     */
    protected class FieldsAdapter extends RecyclerView.Adapter<FieldsAdapter.FieldViewHolder> {
        public JSONArray items;

        public class FieldViewHolder extends RecyclerView.ViewHolder {
            protected FieldCell cell;

            public FieldViewHolder(View itemView) {
                super(itemView);
                cell = (FieldCell)itemView;
            }
        }

        @Override
        public void onBindViewHolder(FieldViewHolder holder, int position) {
            // optJSONObject gives null for an entry that is not an object; the cell's setData then
            // returns early.
            JSONObject data = items.optJSONObject(position);
            holder.cell.setData(data);
            // Only the last row hides its separator, e.g. with 3 items position 2 hides it and
            // positions 0 and 1 show it; the explicit show is needed because cells are recycled.
            if (position == items.length() - 1)
                holder.cell.hideSeparator();
            else
                holder.cell.showSeparator();
        }

        @Override
        public int getItemCount() {
            if (items == null) return 0;
            return items.length();
        }

        @NonNull
        @Override
        public FieldViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row is a FieldCell, which the holder's cast relies on; parent and viewType are
            // not used.
            return new FieldViewHolder(new FieldCell(getContext()));
        }
    }
}
