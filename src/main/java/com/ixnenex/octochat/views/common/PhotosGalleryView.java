/*
 * Gallery restricted to photos, with a cursor-backed adapter. It registers for
 * "NOTIFY_GALLERY_VIEW" during setup and, each time it appears, dispatches a
 * "REQUEST_GALLERY_PERMISSION" request tagged "PHOTOS" to obtain its media.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;

import app.events2.NotificationHub;

public class PhotosGalleryView extends GalleryView
{
    @Override public void onThemeChanged(String themeName)
    {
        super.onThemeChanged(themeName);
    }
    
    public void setSingleSelect(boolean singleSelect)
    {
        // The value is stored in the inherited restrictGif field.
        restrictGif = singleSelect;
    }



    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        // Both adapter modes are switched on right after base setup, before any data arrives.
        adapter.setPhotosOnly(true);
        adapter.setUseCursor(true);
        NotificationHub.addListener("NOTIFY_GALLERY_VIEW",  this);
    }

    @Override public void viewWillAppear(Boolean firstTime)
    {
        super.viewWillAppear(firstTime);
        mNavigationView.showBackButton();
        
        // request gallery permission
        NotificationHub.dispatch("REQUEST_GALLERY_PERMISSION", "PHOTOS");
        
        // A "photos" title is shown only in crop mode.
        if (cropMode)
        	mNavigationView.setTitleWithFlag(localize("photos"), true);
    }

    @Override public void viewWillDisappear(Boolean lastTime)
    {
        super.viewWillDisappear(lastTime);
        
        // The listener is removed only when lastTime is false.
        if (!lastTime)
            NotificationHub.removeListener(this);
    }

    public PhotosGalleryView(Context context)
    {
        super(context);
    }
}
