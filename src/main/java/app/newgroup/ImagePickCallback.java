/*
 * Receives the single image picked in the group-icon gallery. It sets the owning view as the
 * navigation item again, copies the image to a local file named by getNameAfterSlash, deletes that
 * copy's Uri from the media store, loads it into the photo icon and stores it as photoUri for
 * createGroup. A selection of several images does nothing.
 */
package app.newgroup;

import android.net.Uri;

import app.image.ImageLoader;

import com.ixnenex.octochat.views.common.GalleryView;

import com.ixnenex.utils.MediaFileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

class ImagePickCallback implements GalleryView.SelectionCallback {

    final GroupCreateView owner;

     ImagePickCallback(GroupCreateView parent) {
        owner = parent;
    }

    @Override
    public void onImageSelected(JSONObject data) {
        owner.setNavigationViewItem(owner, true);
        Uri uri = (Uri) data.opt("image");
        uri = Uri.parse( MediaFileHelper
                .copyToLocalWithName(
                        uri,
                        "image",
                        MediaFileHelper.getNameAfterSlash(uri.toString())));

        owner.deleteFromMediaStore(owner.getContext(), uri.toString());
        ImageLoader.loadWithEmptySignature(uri.toString(), owner.infoPanel.photoView.getIcon());
        owner.photoUri =uri;
    }

    @Override
    public void onImagesSelected(JSONArray data) {
    }
}
