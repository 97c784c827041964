/*
 * Base RecyclerView view holder: subclasses wrap an item view and fill it from one DATA item in
 * onBind.
 */
package ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BindableViewHolder<DATA> extends RecyclerView.ViewHolder {
    public BindableViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(DATA item);
}
