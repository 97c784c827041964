/*
 * Displays a vertical list of beneficiaries, held as a JSONArray in the adapter, with an optional
 * header label above it. Callers fill it through setData, setBeneficiariesList or
 * setBeneficiariesLimited. Taps on rows, and on the edit and delete buttons revealed by swiping,
 * are reported to a BeneficiaryActionListener delegate. An ItemTouchHelper callback moves only
 * each cell's inner container, scaled so a full swipe opens swipeWidthFactor buttons of 60dp. The
 * click handler reads that same translation to decide whether a tap hits an action button.
 */
package app.beneficiaries;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cells.PaymentServiceCell;
import app.cells.RecipientCell;
import app.json.JsonUtils;
import app.util.Logger2;

import com.ixnenex.octochat.core.ClickableRecyclerView;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeneficiariesView extends BaseView {

    protected LabelView headerLabel;

    protected BeneficiariesRecyclerView recyclerView;

    protected BeneficiaryActionListener delegate;

    protected BeneficiariesAdapter adapter;
    /**
     * False by default, so the draw callbacks draw no offset and rows do not visibly slide until a
     * caller sets it.
     */
    public boolean swipeEnabled;
    /**
     * Passed to every cell through setEditHidden on bind, so true hides the edit action.
     */
    public boolean selectable;
    /**
     * Number of 60dp button widths a full swipe reveals. Both the draw callbacks and the click hit
     * test multiply by it.
     */
    public int swipeWidthFactor;

    public void setScrollingEnabled(boolean enabled) {
        recyclerView.setNestedScrollingEnabled(enabled);
    }

    private void setupAdapter() {
        adapter = new BeneficiariesAdapter();
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The adapter is rebound so cells pick up new colours, or it is created if it is still null.
     */
    private void setColors() {
        if (headerLabel != null) {
            applyFontWithSPSizeUnit(headerLabel.getLabel(), 0, 12, getColor("about_color"));
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            setupAdapter();
        }

        if (recyclerView != null) {
            recyclerView.setBackgroundColor(getColor("app_bg"));
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Must be set before any swipe is drawn or any row is tapped, since both paths scale by
        // it.
        swipeWidthFactor = 2;

        headerLabel = new LabelView(context);
        headerLabel.setText("ACME");
        addView(headerLabel);
        // The header starts hidden, so updateLayout puts the list at the top until setData
        // supplies a title.
        headerLabel.hide();

        recyclerView = new BeneficiariesRecyclerView(context);

        setupAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        addView(recyclerView);

        BeneficiarySwipeCallback swipeCallback = new BeneficiarySwipeCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        setColors();
        updateLayout();
    }

    /**
     * Returns the adapter's own array rather than a copy, so changes to it appear after the next
     * rebind.
     */
    public JSONArray getBeneficiariesList() {
        return adapter.items;
    }

    public void setBeneficiariesList(JSONArray items) {
        setBeneficiariesLimited(items, -1);
    }

    public void setSelectable(boolean selectable) {
        if (this.selectable != selectable) {
            this.selectable = selectable;
            adapter.notifyDataSetChanged();
        }
    }

    public void setDelegate(BeneficiariesView.BeneficiaryActionListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Places the list below the header. When the header is visible, it is measured unconstrained
     * and the list's top margin becomes its height plus 7dp; otherwise the margin is 0. setData
     * calls this again because showing the title changes that margin.
     */
    protected void updateLayout() {

        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.gravity = Gravity.START;
        headerLabel.setLayoutParams(headerParams);
        headerLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, dpToPx(16));

        int currentTop = 0;
        if (!headerLabel.isHidden()) {
            headerLabel.measure(0, 0);
            int height = headerLabel.getMeasuredHeight();
            currentTop = height + dpToPx(7);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START;
        params.topMargin = currentTop;
        recyclerView.setLayoutParams(params);
    }

    /**
     * Rebuilds the list without every item whose id matches the given beneficiary's id. The id is
     * read from itemIdKey, or from receiverID when the key is null or empty. Nothing changes when
     * the list is empty, the beneficiary is null or its id is empty. Items with an empty id are
     * always kept, and null entries are dropped. For example, removing receiverID 7 from ids [7,
     * 3, 7] leaves [3].
     */
    public void removeBeneficiary(JSONObject beneficiary, String itemIdKey) {

        if (adapter.items == null || adapter.items.length() == 0) {
            return;
        }

        if (beneficiary == null) {
            return;
        }

        String purchasableId;
        if (itemIdKey != null && !itemIdKey.isEmpty())
            purchasableId = beneficiary.optString(itemIdKey);
        else
            purchasableId = beneficiary.optString("receiverID");

        if (purchasableId.isEmpty()) {
            return;
        }

        JSONArray newItems = new JSONArray();
        int length = adapter.items.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = adapter.items.optJSONObject(i);
            if (item != null) {
                String itemId = null;
                if (itemIdKey != null && !itemIdKey.isEmpty())
                    itemId = item.optString(itemIdKey);
                else
                    itemId = item.optString("receiverID");

                if (itemId.isEmpty() || !itemId.equals(purchasableId)) {
                    newItems.put(item);
                }
            }
        }

        adapter.items = newItems;
        adapter.notifyDataSetChanged();
    }


    /**
     * A positive limit copies only the first limit entries into a new array, capped at the array
     * length: 10 items with limit 3 keep items 0 to 2, and 2 items with limit 5 keep both. With a
     * zero or negative limit, or a null array, the given array itself is stored; a null array
     * shows zero rows.
     */
    public void setBeneficiariesLimited(JSONArray items, int limit) {
        JSONArray limitedItems;
        if (limit > 0 && items != null) {
            limitedItems = new JSONArray();
            int count = items.length();
            if (count < limit) {
                limit = count;
            }
            for (int i = 0; i < limit; i++) {
                JSONObject item = items.optJSONObject(i);
                limitedItems.put(item);
            }
        } else {
            limitedItems = items;
        }

        adapter.items = limitedItems;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        setColors();
    }

    /**
     * Only keys that are present change state: a title shows the header, and a list replaces the
     * items. data must not be null, because has is called on it directly.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data.has("title")) {
            headerLabel.setText(data.optString("title"));
            headerLabel.show();
        }

        if (data.has("list")) {
            setBeneficiariesList(data.optJSONArray("list"));
        }
        updateLayout();
    }

    public BeneficiariesView(@NonNull Context context) {
        super(context);
    }

    public class BeneficiariesRecyclerView extends ClickableRecyclerView {

        public BeneficiariesRecyclerView(Context context) {
            super(context);
        }

        /**
         * Hit-tests taps against the action buttons of a swiped-open row. A row counts as open
         * when its container translation is within 20 pixels of minus swipeWidth, or of plus
         * swipeWidth in a right-to-left layout; with factor 2 that is about minus 120dp. A tap
         * inside the edit button's x range goes to onLeftAction and stops. Otherwise, a tap inside
         * the delete button's range goes to onRightAction. Every child is cast to RecipientCell.
         */
        @Override
        public void onClickEvent(MotionEvent motionEvent) {
            super.onClickEvent(motionEvent);

            View itemViewUnder = findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (itemViewUnder != null) {
                RecipientCell cell = (RecipientCell) itemViewUnder;
                int[] location = new int[2];
                location[0] = Math.round(cell.container.getTranslationX());
                int swipeWidth = dpToPx(60) * swipeWidthFactor;
                boolean swipedForward = isInRange(location[0], -swipeWidth - 20, -swipeWidth + 20);
                boolean swipedReverse = isInRange(location[0], swipeWidth - 20, swipeWidth + 20);
                // Action buttons only react while the row is swiped open
                if (location[0] != 0 && (swipedForward || (swipedReverse && isRtlLayout()))) {
                    float x = motionEvent.getX();
                    FrameLayout editButton = cell.editButton;
                    if (editButton != null) {
                        float editBtnRight = editButton.getX();
                        float editBtnWidth = editButton.getWidth();
                        if (x >= editBtnRight && x <= editBtnRight + editBtnWidth) {
                            if (delegate != null) {
                                delegate.onLeftAction(cell.getData());
                            }
                            return;
                        }
                    }

                    FrameLayout deleteButton = cell.deleteButton;
                    if (deleteButton != null) {
                        float deleteBtnRight = deleteButton.getX();
                        float deleteBtnWidth = deleteButton.getWidth();
                        if (x >= deleteBtnRight && x <= deleteBtnRight + deleteBtnWidth) {
                            if (delegate != null) {
                                delegate.onRightAction(cell.getData());
                            }
                        }
                    }
                }
            }
        }

        private boolean isInRange(int value, int min, int max) {
            return value >= min && value <= max;
        }
    }

    protected class BeneficiariesAdapter extends RecyclerView.Adapter<BeneficiariesAdapter.BeneficiaryViewHolder> {
        public JSONArray items;

        public class BeneficiaryViewHolder extends RecyclerView.ViewHolder {
            protected RecipientCell view;

            public BeneficiaryViewHolder(View itemView) {
                super(itemView);
                view = (RecipientCell) itemView;
            }
        }

        @NonNull
        @Override
        public BeneficiaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {

            // The int argument is the view type from getItemViewType, so type 1 builds a
            // PaymentServiceCell and any other value a plain RecipientCell.
            RecipientCell view = position == 1 ? new PaymentServiceCell(getContext()) : new RecipientCell(getContext());
            return new BeneficiaryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BeneficiaryViewHolder holder, int position) {
            JSONObject beneficiary = items.optJSONObject(position);

            // Writes the row index into the item's JSON before binding, so data handed to the
            // delegate carries its position. This changes the stored items themselves.
            JsonUtils.putInt(beneficiary, "cellPosition", position);
            holder.view.setData(beneficiary);
            holder.view.setEditHidden(selectable);

            // The last row hides its separator.
            if (position == items.length() - 1) {
                holder.view.hideSeparator();
            } else {
                holder.view.showSeparator();
            }

            // A new listener is set on each bind, so a click reports whatever data is bound to
            // this holder at that moment.
            holder.view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger2.error("aha_swipe", "oncellclick");
                    if (delegate != null) {
                        delegate.onItemClick(holder.view.getData());
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // A null list or an out-of-range position falls back to the default type. A non-empty
            // billproviderusername marks type 1.
            if (items == null || position >= items.length()) {
                return super.getItemViewType(position);
            }
            JSONObject jsonObject = items.optJSONObject(position);
            if (jsonObject != null && !jsonObject.optString("billproviderusername").isEmpty()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            if (items == null)
                return 0;

            return items.length();
        }
    }

    /**
     * Allows only swipes toward the start edge and no dragging. The drawn offset is rescaled and
     * applied to the cell's container rather than to the whole row, which uncovers the action
     * buttons behind it.
     */
    public class BeneficiarySwipeCallback extends ItemTouchHelper.Callback {

        private int swipedPosition = -1;
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(0, ItemTouchHelper.START);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        /**
         * Reports the outer view's position field, which only setPosition changes, to
         * swipeListener when one is set.
         */
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            if (viewHolder != null) {
                final RecipientCell viewItem = (RecipientCell) viewHolder.itemView;
                viewItem.deleteButton.setOnTapListener(new IconButton.OnTapListener() {
                    @Override
                    public void onTap(BaseView btn) {

                    }
                });
            }
            if (swipeListener != null) {
                swipeListener.onItemSwiped(position);
            }
        }
        @Override
        public void onSelectedChanged(@NonNull RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder != null) {
                final RecipientCell viewItem = (RecipientCell) viewHolder.itemView;
                getDefaultUIUtil().onSelected(viewItem);
                switch (actionState) {
                    case ItemTouchHelper.ACTION_STATE_IDLE:
                        Logger2.error("jdoe", "state = idle");
                        break;
                    case ItemTouchHelper.ACTION_STATE_SWIPE:
                        Logger2.error("jdoe", "state = swipe");
                        break;
                    case ItemTouchHelper.ANIMATION_TYPE_SWIPE_SUCCESS:
                        Logger2.error("jdoe", "state = success");
                        break;
                    case ItemTouchHelper.ANIMATION_TYPE_SWIPE_CANCEL:
                        Logger2.error("jdoe", "state = cancel");
                        break;
                }
                // Remembers the last selected row. When a different row is selected, the previous
                // one is rebound: selecting row 2 and then row 5 rebinds row 2 and stores 5.
                int currentPosition = viewHolder.getAdapterPosition();
                if (swipedPosition != -1 && currentPosition != swipedPosition) {
                    adapter.notifyItemChanged(swipedPosition);
                    swipedPosition = currentPosition;
                }
                if (swipedPosition == -1) {
                    swipedPosition = currentPosition;
                }
            }
        }
        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            if (viewHolder != null) {
                final RecipientCell viewItem = (RecipientCell) viewHolder.itemView;
                getDefaultUIUtil().clearView(viewItem.container);

            }
        }
        /**
         * Maps a full-width drag to swipeWidthFactor times 60dp. On a 1080px row where 60dp is
         * 180px and the factor is 2, a drag of -540px becomes -540 × 2 × 180 / 1080 = -180px.
         */
        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (viewHolder != null) {
                final RecipientCell viewItem = (RecipientCell) viewHolder.itemView;
                if (!swipeEnabled) {
                    return;
                }

                int rightViewWidth = dpToPx(60);
                dX = dX * swipeWidthFactor * rightViewWidth / viewItem.getWidth();
                getDefaultUIUtil().onDraw(c, recyclerView, viewItem.container, dX, dY, actionState, isCurrentlyActive);
            }
        }
        /**
         * Applies the same scaled translation in the overlay pass, and returns before touching the
         * holder when swiping is disabled.
         */
        @Override
        public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @Nullable RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (!swipeEnabled) {
                return;
            }
            if (viewHolder != null) {
                final RecipientCell viewItem = (RecipientCell) viewHolder.itemView;
                int rightViewWidth = dpToPx(60);
                dX = dX * swipeWidthFactor * rightViewWidth / viewItem.getWidth();
                getDefaultUIUtil().onDraw(c, recyclerView, viewItem.container, dX, dY, actionState, isCurrentlyActive );

            }
        }


    }

    /**
     * The left action is the edit button and the right action is the delete button, as
     * onClickEvent decides.
     */
    public interface BeneficiaryActionListener {

        void onItemClick(JSONObject beneficiary);
        void onLeftAction(JSONObject beneficiary);
        void onRightAction(JSONObject beneficiary);
    }

    /**
     * Null until set; onSwiped calls it only when it is non-null.
     */
    protected SwipeListener swipeListener;
    public int position;

    public void setPosition(int position) {
        this.position = position;
    }

    public interface SwipeListener {
        void onItemSwiped(int position);
    }
}
