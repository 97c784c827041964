package com.ixnenex.octochat.views.chat;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * Pager adapter with RecyclerView-style holder callbacks.
 */
public abstract class ViewHolderPagerAdapter<VH extends ViewHolderPagerAdapter.ViewHolder> extends HolderPagerAdapter<VH> {

    public interface ItemClickListener {
        void onBannerClick(int position);
    }

    public abstract static class ViewHolder extends HolderPagerAdapter.PageHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    /**
     * Called for each page shown when the data changes.
     */
    protected abstract void onAttachedViewHolder(ViewHolder holder);

    @NonNull
    @Override
    public VH createViewHolder(@NonNull ViewGroup container, int viewType) {
        return onCreateViewHolder(container, viewType);
    }

    @Override
    public void bindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position);
    }

    @Override
    protected void refreshHolder(PageHolder holder) {
        onAttachedViewHolder((ViewHolder) holder);
    }
}
