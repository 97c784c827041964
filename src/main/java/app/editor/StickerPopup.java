/*
 * Wraps a StickerGridView in a PopupWindow that fills the width and is only as tall as its
 * content, filled with the user's available sticker packs. A chosen sticker's bitmap goes to the
 * caller's callback and then closes the popup. show pins it to the bottom of the main activity's
 * window, or to the grid when no activity is available.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.backend.managers.ServiceManager;

public class StickerPopup extends PopupWindow {

    protected StickerGridView grid;
    protected Context context;

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public StickerPopup(Context context, BitmapCallback cb) {
        super(context);

        setOutsideTouchable(true);
        this.context = context;

        // forwards the chosen sticker and closes the popup
        BitmapCallback dismissingCallback = new BitmapCallback() {

            @Override
            public void onBitmapReady(Bitmap bitmap) {
                cb.onBitmapReady(bitmap);
                dismiss();
            }
        };

        grid = new StickerGridView(context, dismissingCallback);
        // The grid gets the same callback through both its constructor and its delegate setter.
        grid.setDelegate(dismissingCallback);

        grid.setStickers(ServiceManager.getInstance().userManager.getAvailablePacks(false));
        setContentView(grid);

        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        grid.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setSize(int width,int height) {
        this.setWidth(width);
        this.setHeight(height);
    }

    public void show() {
        MainActivity activity = ChatActionController.getInstance().getActivity();
        this.showAtLocation(activity != null ? activity.getWindow().getDecorView() : grid, Gravity.BOTTOM, 0, 0);
    }
}
