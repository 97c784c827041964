/*
 * Adapts ViewPager's object-based PagerAdapter contract to a holder pattern: subclasses create and
 * bind PageHolder objects, and each holder is itself the page key. Holders are pooled per view
 * type. destroyItem only detaches a holder, and instantiateItem reuses the first detached holder
 * of that type before creating a new one. Each page's view hierarchy state is stored in
 * savedStates under getItemId; saveState captures it from attached holders, and instantiateItem
 * re-applies it after binding. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged
 * makes the pager re-instantiate its pages, and attached holders also get refreshHolder.
 */
package com.ixnenex.octochat.views.chat;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class HolderPagerAdapter<VH extends HolderPagerAdapter.PageHolder> extends PagerAdapter {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Bundle key under which the whole savedStates array is stored in the adapter's saved state.
     */
    private static final String STATE_KEY = "b6";

    /**
     * One pool per view type. Holders are only ever added, so a pool grows to the largest number
     * of pages of that type attached at the same time.
     */
    private SparseArray<HolderPool> holderPools = new SparseArray<>();

    /**
     * Per-item view state, keyed by getItemId rather than by raw position.
     */
    private SparseArray<Parcelable> savedStates = new SparseArray<>();

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The holder stays in its pool, marked detached, so the next instantiateItem for that view
        // type can reuse it.
        if (object instanceof PageHolder) {
            ((PageHolder) object).detach(container);
        }
    }

    public OnItemClickListener listener;

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int viewType = getItemViewType(position);
        if (holderPools.get(viewType) == null) {
            holderPools.put(viewType, new HolderPool(this));
        }

        PageHolder holder = holderPools.get(viewType).obtainHolder(container, viewType);
        holder.attach(container, position);
        // Binding comes before restoreViewState so that saved view state is applied on top of
        // freshly bound content.
        bindViewHolder((VH) holder, position);
        holder.restoreViewState(savedStates.get(getItemId(position)));

        // The click listener is replaced on every instantiation and captures this position; the
        // adapter's listener field is read at click time, so setting it later still takes effect.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnItemClickListener listener = HolderPagerAdapter.this.listener;
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        return holder;
    }

    /**
     * Detached holders waiting in a pool are skipped; only holders currently in the container are
     * returned.
     */
    private List<PageHolder> getActiveHolders() {
        List<PageHolder> holders = new ArrayList<>();

        int size = holderPools.size();
        for (int i = 0; i < size; i++) {
            for (PageHolder holder : holderPools.get(holderPools.keyAt(i)).holders) {
                if (holder.attached) {
                    holders.add(holder);
                }
            }
        }

        return holders;
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page reports as gone, so ViewPager destroys and re-instantiates all of its pages
        // on each data change instead of keeping any.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (PageHolder holder : getActiveHolders()) {
            refreshHolder(holder);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return object instanceof PageHolder && ((PageHolder) object).itemView == view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void restoreState(Parcelable inState, ClassLoader loader) {
        if (inState instanceof Bundle) {
            Bundle bundle = (Bundle) inState;
            // The class loader is set before reading so that Parcelable classes inside saved view
            // states can be unmarshalled.
            bundle.setClassLoader(loader);
            SparseArray<Parcelable> states = null;
            if (bundle.containsKey(STATE_KEY)) {
                states = bundle.getSparseParcelableArray(STATE_KEY);
            }
            // A missing key falls back to an empty array, so later lookups return null and
            // restoreViewState does nothing.
            if (states == null) {
                states = new SparseArray<>();
            }

            savedStates = states;
        }
        super.restoreState(inState, loader);
    }

    @Override
    public Parcelable saveState() {
        Bundle outState = new Bundle();

        // Only attached holders are captured; a detached page keeps whatever entry an earlier
        // saveState stored for it, or none.
        for (PageHolder holder : getActiveHolders()) {
            savedStates.put(getItemId(holder.position), holder.saveViewState());
        }

        outState.putSparseParcelableArray(STATE_KEY, savedStates);

        return outState;
    }

    public abstract static class PageHolder {
        private static final String STATE_KEY = "b6$d";
        private boolean attached;
        private int position;
        public final View itemView;

        public PageHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView should not be null");
            }
            this.itemView = itemView;
        }

        private void attach(ViewGroup container, int position) {
            attached = true;
            // The stored position lets saveState map this holder back to its item id.
            this.position = position;
            container.addView(itemView);
        }

        private void detach(ViewGroup container) {
            container.removeView(itemView);
            attached = false;
        }

        @SuppressWarnings("unchecked")
        private void restoreViewState(Parcelable inState) {
            if (inState instanceof Bundle) {
                Bundle savedState = (Bundle) inState;
                final SparseArray<Parcelable> states = savedState.containsKey(STATE_KEY)
                        ? savedState.getSparseParcelableArray(STATE_KEY)
                        : null;
                if (states != null) {
                    itemView.restoreHierarchyState(states);
                }
            }
        }

        private Parcelable saveViewState() {
            SparseArray<Parcelable> states = new SparseArray<>();
            itemView.saveHierarchyState(states);
            Bundle outState = new Bundle();
            outState.putSparseParcelableArray(STATE_KEY, states);
            return outState;
        }
    }

    private static class HolderPool {
        private final HolderPagerAdapter adapter;
        private final List<PageHolder> holders;

        HolderPool(HolderPagerAdapter adapter) {
            this.adapter = adapter;
            this.holders = new ArrayList<>();
        }

        PageHolder obtainHolder(ViewGroup container, int viewType) {
            // The first detached holder is returned whatever page it last showed, so
            // bindViewHolder must reset everything a page displays.
            for (int i = 0, n = holders.size(); i < n; i++) {
                PageHolder holder = holders.get(i);

                if (!holder.attached) {
                    return holder;
                }
            }

            PageHolder recycled = adapter.createViewHolder(container, viewType);
            holders.add(recycled);

            return recycled;
        }
    }

    /**
     * By default the id equals the position, so saved state stays with the slot; subclasses can
     * return stable ids so state follows items that move.
     */
    public int getItemId(int position) {
        return position;
    }

    /**
     * By default all pages share view type 0, so a single pool is used.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public abstract int getItemCount();

    /**
     * Refresh the pager holder to get in sync with the current item.
     *
     * @param holder the holder to refresh.
     */
    protected abstract void refreshHolder(PageHolder holder);

    @NonNull
    public abstract VH createViewHolder(@NonNull ViewGroup container, int viewType);

    public abstract void bindViewHolder(@NonNull VH holder, int position);
}
