/*
 * Hosts a stickers panel and a GIF results panel that share the same area below a separator,
 * showing one at a time as tabs are selected. initContext creates the views, lays them out, then
 * starts a GiphyLoader whose data updates flow through serviceDataUpdate into the GIF panel. The
 * keyboard height is kept in a static field, so every instance shares it and a panel created later
 * starts with the last value set.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.gifs.GifResultsView;
import app.json.JsonUtils;
import app.loader.DataLoader;
import app.loader.GiphyLoader;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.chat.components.AttachmentTabBar;
import com.ixnenex.octochat.views.chat.components.StickersPanel;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerPanel extends BaseView implements AttachmentTabBar.TabSelectionListener, DataLoader.Listener
{
    private StickersPanel stickersPanel;
    private GifResultsView gifsPanel;
    private JSONArray gifData;
    private GiphyLoader giphyService;
    private View separatorView;
    private AttachmentTabBar tabBar;
    /**
     * Shared by all instances; initContext hands it to each new stickers panel.
     */
    public static int keyboardHeight;

    public StickerPanel(@NonNull Context context)
    {
        super(context);
    }

    public void hideStickersPanel()
    {
        stickersPanel.loadStickers();
    }

    public boolean isGifsReady()
    {
        return gifsPanel.hasGifs();
    }

    public boolean isStickersReady()
    {
        return stickersPanel.hasStickers();
    }

    protected void refreshGifData()
    {
        gifsPanel.setGifs(gifData);
    }

    public void clearStickers()
    {
        stickersPanel.loadDefaultStickers();
    }

    private void layoutViews()
    {
        int tabBarHeight = dpToPx(40);
        int separatorHeight = getSeparatorHeight();
        FrameLayout.LayoutParams tabBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tabBarHeight);
        // When the tab bar is not attached, the separator and panels start at the top, while the
        // tab bar's own params keep 40dp.
        if (tabBar.getParent() == null)
            tabBarHeight = 0;
        tabBarParams.gravity = Gravity.TOP;
        tabBar.setLayoutParams(tabBarParams);
        FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        separatorParams.topMargin = tabBarHeight;
        separatorView.setLayoutParams(separatorParams);
        separatorView.setBackgroundColor(getColor("stickers_separator_bg"));
        FrameLayout.LayoutParams stickerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        stickerParams.gravity = Gravity.BOTTOM;
        // Both panels share one params object and fill the space below the tab bar and separator,
        // so only visibility tells them apart.
        stickerParams.topMargin = tabBarHeight + separatorHeight;
        stickersPanel.setLayoutParams(stickerParams);
        gifsPanel.setLayoutParams(stickerParams);
    }

    @Override
    public void onItemSelected(BaseView selectedView, JSONObject selectedItem)
    {
        // A missing id gives an empty string and matches no case; "emoji" shows stickers like
        // "stickers".
        String id = selectedItem.optString("id");
        switch (id)
        {
           case "stickers":
            {
                showStickers();
                break;
            }
           case "gifs":
            {
                showGifs();
                break;
            }
            case "emoji":
            {
                showStickers();
                break;
            }
        }
    }

    public void setKeyboardHeight(int keyboardHeight)
    {
        // Updates the shared static value as well as the current stickers panel.
        StickerPanel.keyboardHeight = keyboardHeight;
        stickersPanel.setKeyboardHeight(keyboardHeight);
    }

    /**
     * Initializes the view with the provided context.
     *
     * @param context The Android context object.
     */
    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        tabBar = new AttachmentTabBar(context);
        tabBar.setDataArray(getTabBarData());
        tabBar.show();
        tabBar.selectionListener = this;
        separatorView = new View(getContext());
        addView(separatorView);
        stickersPanel = new StickersPanel(context);
        stickersPanel.setKeyboardHeight(keyboardHeight);
        addView(stickersPanel);
        gifsPanel = new GifResultsView(context);
        addView(gifsPanel);
        stickersPanel.setVisibility(VISIBLE);
        gifsPanel.setVisibility(INVISIBLE);
        // Runs after every child exists because it sets layout parameters on each of them.
        layoutViews();
        getGiphyData();
        refreshGifData();
    }

    public void showGifs()
    {
        stickersPanel.setVisibility(INVISIBLE);
        gifsPanel.setVisibility(VISIBLE);
    }

    public void getGiphyData()
    {
        // Any earlier loader is cancelled and dropped so only one loader feeds gifData.
        if (giphyService != null)
        {
            giphyService.cancel();
            giphyService = null;
        }
        giphyService = new GiphyLoader();
        gifsPanel.setGifsLoadingService(giphyService);
        // The listener is attached before reset so serviceDataUpdate can receive the loader's
        // data.
        giphyService.listener = this;
        giphyService.reset();
    }

    protected JSONArray getTabBarData()
    {
        JSONArray tabBarData = new JSONArray();
        JSONObject stickers = new JSONObject();
        JsonUtils.putInt(stickers, "image", ThemeHelper.getThemedIcon("sticker_gray"));
        JsonUtils.putInt(stickers, "image_selected", ThemeHelper.getThemedIcon("sticker_selected"));
        JsonUtils.putString(stickers, "id","stickers");
        // Stickers start selected, matching the stickers panel being visible and the GIF panel
        // invisible in initContext.
        JsonUtils.putObject(stickers, "isselected", true);
        tabBarData.put(stickers);
        JSONObject gifs = new JSONObject();
        JsonUtils.putInt(gifs, "image", ThemeHelper.getThemedIcon("gif_gray"));
        JsonUtils.putInt(gifs, "image_selected", ThemeHelper.getThemedIcon("gif_selected"));
        JsonUtils.putString(gifs, "id","gifs");
        JsonUtils.putObject(gifs, "isselected", false);

        tabBarData.put(gifs);
        return tabBarData;
    }

    public void showStickers()
    {

        stickersPanel.show();
        gifsPanel.setVisibility(INVISIBLE);

    }

    @Override
    public void onThemeChanged(String newTheme)
    {
        super.onThemeChanged(newTheme);
        separatorView.setBackgroundColor(getColor("stickers_separator_bg"));
        stickersPanel.onThemeChanged(newTheme);
        tabBar.onThemeChanged(newTheme);
        gifsPanel.onThemeChanged(newTheme);
    }

    @Override
    public void serviceWillStartLoading()
    {
        ;
    }

    @Override
    public void serviceDidFinishLoading()
    {
        ;
    }

    @Override
    public void serviceDataUpdate()
    {
        // Copies the loader's current data and pushes it into the GIF panel.
        gifData = giphyService.data;
        refreshGifData();
    }

    public void setStickersDelegate(StickerPanel.StickersDelegate stickersDelegate)
    {
        // Sticker picks go straight to the inner stickers panel's listener.
        stickersPanel.selectionListener = stickersDelegate;
    }

    /**
     * Receives the sticker JSON chosen from a StickerPanel.
     */
    public interface StickersDelegate
    {
        void onStickerSelected(StickerPanel stickersView, JSONObject sticker);
    }
}
