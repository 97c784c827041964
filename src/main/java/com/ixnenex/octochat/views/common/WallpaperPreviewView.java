/*
 * Presents a full-screen preview of a candidate wallpaper with a bottom bar holding Cancel and Set
 * buttons. setData chooses the source by key, in order: "path" loads a remote image from the
 * wallpapers URL, "name" fills the preview with that color, and "image" shows a gallery uri after
 * copying it to a local file. Set calls notifySelected straight away, except for a "path"
 * wallpaper whose downloaded file does not exist yet. In that case it dims the screen, requests
 * the download, and notifies only when progress for this wallpaper's id reaches 100.
 * notifySelected returns to the WallpaperSettings screen and passes the selection to whichever
 * listeners are set.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.DownloadManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.settings.WallpaperSettings;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.JsonUtils;

import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MediaFileHelper;

import java.io.File;

import org.json.JSONObject;

public class WallpaperPreviewView extends NavBarMenuView {

    /**
     * Both listeners can be set; notifySelected calls each non-null one, the gallery one with the
     * whole data object and the color one with its "name" value.
     */
    public GalleryView.SelectionCallback galleryListener;
    public ColorGridView.ColorSelectionListener colorListener;
    protected ImageView previewImage;
    protected GradientDrawable cornerBackground;
    protected FrameLayout buttonBar;
    protected LabeledButton cancelButton;
    protected LabeledButton wallpaperButton;

    public WallpaperPreviewView(@NonNull Context context) {
        super(context);
    }

    /**
     * Navigation happens first, then the callbacks; colorListener gets 0 from optInt when data has
     * no "name", as for a remote or gallery wallpaper.
     */
    private void notifySelected(){
        ChatActionController.getInstance().showScreen(ChatActionController.getInstance().getNavigation().findViewByClass(WallpaperSettings.class), true);
        if (galleryListener != null){
            galleryListener.onImageSelected(data);
        }
        if (colorListener != null){
            colorListener.onItemSelected(data.optInt("name"));
        }
    }

    /**
     * Called at setup and from onThemeChanged so the bar background and both labels follow the
     * theme; the null checks let it run before any of these views exist.
     */
    private void setColors(){
        int orangeColor = getColor("gochat_orange");
        if (cornerBackground != null){
            cornerBackground.setColor(getColor("app_bg"));
        }

        if (cancelButton != null){
            cancelButton.setLabelFont(6,17,orangeColor);
        }

        if (wallpaperButton != null){
            wallpaperButton.setLabelFont(6,17,orangeColor);
        }
    }

    /**
     * The first argument is compared with the current data's "id", ignoring case, so reports for
     * other downloads are ignored; below 100 nothing changes and the dimmer stays. Example: id
     * "w7" and a report of ("w7", 100) dismisses the dimmer and notifies.
     */
    private void onDownloadProgress(String id,int progress){
        if (data != null && data.optString("id").equalsIgnoreCase(id)){
            if (progress >= 100){
                dismissPopup();
                notifySelected();
            }
        }
    }
    /**
     * Shows the dimmer before requesting; both callbacks are posted to the main thread before they
     * touch the dimmer or listeners. A failure only removes the dimmer, so no selection is
     * reported.
     */
    private void downloadWallpaper(JSONObject object){
        showPopup();
        ServiceManager.getInstance().presenceManager.requestDownload(object, new DownloadManager.DownloadListener() {
            @Override
            public void onFailed(String message) {
                postToMainThread(this::refresh);
            }

            @Override
            public void onProgress(String file, int progress) {
                postToMainThread(()-> progress(file,progress));
            }

            private void refresh(){
                dismissPopup();
            }

            private void progress(String file,int progress){
                onDownloadProgress(file,progress);
            }
        });
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        previewImage =  new ImageView(context);
        addView(previewImage);

        buttonBar =  new FrameLayout(context);
        buttonBar.setElevation(dpToPx(5));
        addView(buttonBar);

        // Both gradient colors are equal, so the fill is solid; setColors later replaces it with
        // the theme's app_bg color.
        cornerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{Color.WHITE,Color.WHITE});
        cornerBackground.setShape(GradientDrawable.RECTANGLE);
        int cornerRad = dpToPx(17);
        // Radii come as x,y pairs per corner, starting top-left and going clockwise, so only the
        // two top corners are rounded by 17dp.
        cornerBackground.setCornerRadii(new float[]{cornerRad,cornerRad,cornerRad,cornerRad,0f,0f,0f,0f});
        buttonBar.setBackground(cornerBackground);
        // Clipping to the outline keeps the buttons inside the rounded top edge.
        buttonBar.setClipToOutline(true);

        cancelButton = new LabeledButton(context);
        cancelButton.setText(ThemeHelper.getString("cancel_small"));
        buttonBar.addView(cancelButton);

        wallpaperButton = new LabeledButton(context);
        wallpaperButton.setText(ThemeHelper.getString("set_as_wallpaper"));
        buttonBar.addView(wallpaperButton);

        cancelButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView button) {
                setNavigationFlag(true);
            }
        });

        wallpaperButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView button) {
                // Taps do nothing until setData has supplied an object.
                if (data != null){
                    if (data.has("path")){
                        // A remote wallpaper is used at once if its file was already downloaded;
                        // otherwise the download's progress callback triggers the selection later.
                        File file = ServiceManager.getInstance().presenceManager.getDownloadFile(data.optString("path"));
                        if (file.exists()){
                            notifySelected();
                        }else {
                            downloadWallpaper(data);
                        }
                    }else {
                        notifySelected();
                    }

                }
            }
        });

        setColors();
        layoutViews();

    }

    protected void layoutViews() {
        int internalSmallMargin = dpToPx(5);
        int buttonBarHeight = dpToPx(56);
        int buttonHeight = dpToPx(60);
        //previewImage
        FrameLayout.LayoutParams previewParams =  new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        previewImage.setLayoutParams(previewParams);
        //button bar
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,buttonHeight);
        // The 60dp bar is pinned to the bottom over the full-size preview, which was added first
        // and so is drawn beneath it.
        barParams.gravity = Gravity.BOTTOM;
        buttonBar.setLayoutParams(barParams);
        //button bar Cancel
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,buttonHeight);
        cancelParams.setMarginStart(internalSmallMargin * 2);
        cancelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        cancelButton.setLayoutParams(cancelParams);
        cancelButton.setLabelStartMargin(16,internalSmallMargin * 2);
        //button bar Wallpaper
        FrameLayout.LayoutParams wallParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,buttonHeight);
        wallParams.setMarginEnd(internalSmallMargin * 2);
        wallParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        wallpaperButton.setLayoutParams(wallParams);
        wallpaperButton.setLabelEndMargin(16,internalSmallMargin * 2);

        setBackgroundColor(this.getColor("white"));
    }

    @Override
    public void setData(JSONObject jsonObject) {
        // A null object returns before super.setData, so data keeps the previous object.
        if (jsonObject == null){
            return;
        }
        super.setData(jsonObject);
        if (jsonObject.has("path")){
            //remote wallpaper
            String path = ApiUrls.getWallpapersUrl() + jsonObject.optString("path");
            Uri wallpaper = Uri.parse(path);
            // Clears any color left by an earlier color-picker preview so it does not show behind
            // the loaded image.
            previewImage.setBackgroundResource(0);
            previewImage.setBackgroundColor(0);
            ImageLoader.loadUriDefault(wallpaper,previewImage);
        }else if (jsonObject.has("name")){
            //from color picker
            previewImage.setImageDrawable(null);
            // The "name" value is used directly as a color int; the drawable was cleared first so
            // an earlier remote or gallery image does not cover it.
            previewImage.setBackgroundColor(jsonObject.optInt("name"));
        }else if (jsonObject.has("image")){
            //from image gallery
            Uri wallpaper = (Uri) jsonObject.opt("image");
            // The gallery value is cast to Uri, so "image" must hold a Uri object, not a string.
            String path = MediaFileHelper.copyToLocalWithName(wallpaper,"wallpaper",MediaFileHelper.getNameAfterSlash(wallpaper.toString()));

            // When a local copy was made, the MediaStore entry for the given uri (the crop result
            // that ImageCropView inserted) is deleted and the copy's file uri is used from here on.
            // With a null path the given uri is kept.
            if (path != null){
                File newFile = new File(path);
                deleteFromMediaStore(getContext(),wallpaper.toString());
                wallpaper = Uri.fromFile(newFile);
            }


            ImageLoader.loadWithEmptySignature(wallpaper.toString(),previewImage);
            // Writes the uri actually shown, the local copy when one was made, back into data so
            // the gallery listener receives it.
            JsonUtils.putObject(data,"image",wallpaper);
        }
    }

    @Override
    public void viewWillAppear(Boolean isBack) {
        super.viewWillAppear(isBack);

        // The preview hides every navigation bar, keeping only a back button and the localized
        // title.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(this.localize("wallpaper_preview"), true);
    }

    @Override
    public void onThemeChanged(String theme) {
        setColors();
    }


    /**
     * Removes the shared overlay dimmer that showPopup put up for a download.
     */
    protected void dismissPopup(){
        PopupOverlay.getInstance().removeDimmer();
    }

    protected void showPopup(){
        PopupOverlay.getInstance().showDimmer();
    }
}
