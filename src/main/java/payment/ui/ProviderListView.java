/*
 * Lists payment providers from a JSON array. When a provider with a non-empty providerId is
 * tapped, it asks PaymentViewsRouter to load that provider's details, passing the sourceView set
 * by setSourceView. setDataSource replaces the adapter's items and recomputes the list layout,
 * which wraps short lists instead of filling the view. A theme change reapplies the background
 * colours and rebuilds the adapter over the same items.
 */
package payment.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cells.PaymentServiceCell2;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.payment_services.ServiceHeaderView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderListView extends ServiceHeaderView {

    protected ProviderAdapter adapter;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until setSourceView is called; it is passed to the router exactly as stored.
     */
    protected PaymentViewsRouter.SourceView sourceView;

    protected class ProviderAdapter extends RecyclerView.Adapter<ProviderAdapter.ProviderViewHolder> {
        public JSONArray items;

        public class ProviderViewHolder extends RecyclerView.ViewHolder {
            protected ProviderCell cell;

            public ProviderViewHolder(View itemView) {
                super(itemView);
                cell = (ProviderCell)itemView;
            }
        }

        @Override
        public void onBindViewHolder(ProviderViewHolder holder, int position) {
            // Same binding as the field list: a non-object entry binds null, and only the last row
            // hides its separator.
            JSONObject data = items.optJSONObject(position);
            holder.cell.setData(data);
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
        public ProviderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row is a ProviderCell, which the holder's cast depends on.
            return new ProviderViewHolder(new ProviderCell(getContext()));
        }
    }

    public class ProviderCell extends PaymentServiceCell2 {

        public ProviderCell(@NonNull Context context) {
            super(context);
        }


        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            // A 52dp (46 + 6) background holds a 32dp icon.
            serviceView.setBackgroundSize(dpToPx(46 + 6));
            serviceView.setIconSize(dpToPx(32));

        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            if (data == null) return;

            String icon = data.optString("icon");
            serviceView.setIcon(icon);
            // Called after super.setData, so the row shows a single line: the provider name set
            // below.
            removeSecondText();

            String providerId = data.optString("providerId");

            setTitle(data.optString("providerName"));
        }

        @Override
        protected void applyRowLayout() {
            // Fixed 60dp rows.
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(60)));
        }

        @Override
        protected void updateLayout() {
            super.updateLayout();
        }
    }

    // Rebuilds the adapter with the same items so the cells pick up the current theme.
    private void refreshAdapter() {
        if (adapter == null || adapter.items == null) return;
        JSONArray items = adapter.items;
        createAdapter();
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    public ProviderListView(@NonNull Context context) {
        super(context);
    }

    public void setSourceView(PaymentViewsRouter.SourceView sourceView) {
        this.sourceView = sourceView;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // The list is created after super.initContext; updateHeaderLayout is then called
        // explicitly at the end, once both recyclerView and adapter exist.
        recyclerView = new RecyclerView(context);
        createAdapter();

        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView,
                new RecyclerTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        if (view instanceof BaseView) {
                            JSONObject provider = ((BaseView) view).getData();
                            if (provider == null) return;
                            String providerId = provider.optString("providerId");
                            // optString gives an empty string for a missing key, so providers
                            // without an id cannot be opened.
                            if (providerId.isEmpty()) return;
                            // Uses the context passed to initContext, captured by this listener.
                            PaymentViewsRouter.getInstance().loadProviderDetails(context, provider, sourceView);
                        }

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));
        addView(recyclerView);

        applyColors();
        updateHeaderLayout();
    }

    @Override
    protected void updateHeaderLayout() {
        super.updateHeaderLayout();
        // Short lists wrap their content instead of filling the view.
        int listHeight = FrameLayout.LayoutParams.MATCH_PARENT;
        // For example, 4 items wrap their content, 5 items fill the parent, and null items fill
        // the parent.
        if (adapter.items != null && adapter.items.length() <= 4) {
            listHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, listHeight);
        // Places the list 80dp below the header's height.
        listParams.topMargin = dpToPx(80) + getHeaderHeight();
        recyclerView.setLayoutParams(listParams);
    }

    /**
     * The list and the root view use different theme colour keys.
     */
    protected void applyColors() {
        recyclerView.setBackgroundColor(getColor("app_bg"));
        setBackgroundColor(getColor("background_color"));
    }

    protected void createAdapter() {
        adapter = new ProviderAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyColors();
        refreshAdapter();
    }

    public void setDataSource(JSONArray dataSource) {
        // The array is held by reference, not copied. The layout is updated after the items are
        // set, so the four-or-fewer rule sees the new count.
        adapter.items = dataSource;
        adapter.notifyDataSetChanged();
        updateHeaderLayout();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        // Each time the view appears, the navigation bar is reset to a localized title with a back
        // button.
        mNavigationView.hideAllBars();
        mNavigationView.setTitleWithFlag(localize("select_charity"), true);
        mNavigationView.showBackButton();
    }

}
