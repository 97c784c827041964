/*
 * RecyclerView holder that casts its item view to BaseView into content, so any other view type
 * fails with ClassCastException.
 */
package app.ui.cards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public BaseView content;

    public ItemViewHolder(View itemView) {
        super(itemView);
        content = (BaseView) itemView;
    }
}
