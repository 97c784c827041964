package com.ixnenex.octochat.views.chat;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Pager adapter over item holders: subclasses create and bind one holder per page and are told
 * when a page is released.
 */
public abstract class PagerBaseAdapter extends HolderPagerAdapter<PagerBaseAdapter.ItemHolder> {

    /**
     * The screen hosting the pager, told of its navigation bar taps.
     */
    public interface NavBarListener {
        void onNavBarClick(int menuItemId, JSONObject itemData);
    }

    public NavBarListener host;

    public static class ItemHolder extends HolderPagerAdapter.PageHolder {
        public final View view;

        public ItemHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    public abstract int getItemType(int index);

    public abstract ItemHolder createItem(ViewGroup parent, int viewType);

    public abstract void bindItem(ItemHolder holder, int position);

    protected abstract void releaseItem(ItemHolder holder);

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @NonNull
    @Override
    public ItemHolder createViewHolder(@NonNull ViewGroup container, int viewType) {
        return createItem(container, viewType);
    }

    @Override
    public void bindViewHolder(@NonNull ItemHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    protected void refreshHolder(PageHolder holder) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (object instanceof ItemHolder) {
            releaseItem((ItemHolder) object);
        }
    }
}
