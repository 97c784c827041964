/*
 * Swaps the parent button's icon for an AvatarView. The createIconView hook builds the AvatarView,
 * and getIcon returns it once it exists, falling back to the parent's icon while it is still null.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import avatar.AvatarView;

public class IconComponent extends IconButton {

    protected AvatarView iconView;

    @Override
    public ImageView getIcon () {
        if( iconView != null )
            return iconView;

        return super.getIcon();
    }


    public IconComponent (@NonNull Context context) {
        super(context);
    }


    @Override
    protected void createIconView () {
        iconView = new AvatarView(getContext());
    }
}
