/*
 * Draws one square tile for a chat message in a media grid. initContext stacks a thumbnail and
 * several badge views in a frame, layoutViews sizes and places them, and setMessage picks which
 * badges show and which image loads for the message's type. The type badges are hidden at the
 * start of each setMessage, so a tile reused for another message drops the last one's icons.
 * setSelection shows selection separately: it tints an overlay and records the flag in the
 * inherited data object. The tile's side comes from getCellSize, so setCellSize only takes effect
 * at the next layoutViews, which setMessage runs at its end.
 */
package com.ixnenex.octochat.core.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.core.Logger2;
import app.image.ImageLoader;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.GifBadgeView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.media.SharedMediaView;
import com.ixnenex.utils.StringHelper;

import java.util.List;

import net.gochat.app.R;

import org.json.JSONObject;

import app.config.ThemeHelper;
import app.json.JsonUtils;

public class MessageCell extends BaseView {
    /**
     * Both are dp values; the 1dp spacing becomes each tile's end and bottom margin, which leaves
     * the gap between grid tiles.
     */
    public static int defaultCellSizeDp=89, spacingDp=1;

    protected Message message;
    /**
     * cellSizeOverride is in pixels and stays 0 until setCellSize is called; accentColor is the
     * background for non-channel, audio and file tiles.
     */
    protected int accentColor, cellSizeOverride;
    protected ImageView thumbnailView, videoIcon, audioIcon, brokenImageIcon, checkIcon, starIcon;
    protected TextView videoLabel, moreLabel;
    protected GifBadgeView loadingView;
    protected View selectionOverlay;

    public MessageCell(@NonNull Context context) {
        super(context);
    }

    public Message getMessage(){
        return message;
    }

    @Override
    protected void initContext(Context context) {
        // Children are added in drawing order, and in a FrameLayout later children paint on top,
        // so selectionOverlay covers the thumbnail and badges while checkIcon, added after it,
        // stays visible above the tint.
        super.initContext(context);
        thumbnailView = new ImageView(context);
        addView(thumbnailView);

        brokenImageIcon = new ImageView(context);
        brokenImageIcon.setImageResource(R.drawable.ic_broken_image_black_24dp);
        brokenImageIcon.setVisibility(INVISIBLE);
        addView(brokenImageIcon);

        videoIcon = new ImageView(context);
        videoIcon.setImageResource(R.drawable.camera_videos_white);
        addView(videoIcon);

        audioIcon = new ImageView(context);
        audioIcon.setImageResource(R.drawable.micro_blue);
        audioIcon.setColorFilter(Color.WHITE);
        addView(audioIcon);

        loadingView = new GifBadgeView(context);
        addView(loadingView);

        videoLabel = new TextView(context);
        applyFont(videoLabel, Typeface.NORMAL, 14, Color.WHITE);
        addView(videoLabel);

        starIcon = new ImageView(context);
        starIcon.setImageResource(ThemeHelper.getThemedIcon("star_orange"));
        addView(starIcon);
        starIcon.setVisibility(INVISIBLE);

        moreLabel = new TextView(context);
        applyFont(moreLabel, Typeface.ITALIC, 16, Color.WHITE);
        moreLabel.setText(localize("more"));
        moreLabel.setBackgroundColor(getColor("app_bg"));
        addView(moreLabel);
        moreLabel.setGravity(Gravity.CENTER);

        selectionOverlay = new View(context);
        addView(selectionOverlay);

        checkIcon = new ImageView(context);
        checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
        addView(checkIcon);
        checkIcon.setVisibility(INVISIBLE);

        // This first layout pass runs while cellSizeOverride is still 0, so it uses the default
        // cell size.
        layoutViews();
        accentColor=getColor("gochat_orange");
    }

    protected void layoutViews(){
        int cellSize = getCellSize();
        // Half of this spacing is used below with integer division, so when 1dp gives 1 pixel the
        // video and loading badges get a margin of 0.
        int cellSpacing = dpToPx(spacingDp);
        int iconSize = dpToPx(25);
        int checkIconSize = dpToPx(24);
        int iconSmallSize = dpToPx(15);
        int videoIconSize = dpToPx(20);
        int brokenImageSize = dpToPx(25);


        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        thumbnailView.setLayoutParams(imageParams);

        FrameLayout.LayoutParams videoIconParams = new FrameLayout.LayoutParams(videoIconSize, videoIconSize);
        videoIconParams.gravity = Gravity.BOTTOM;
        videoIconParams.setMarginStart(cellSpacing/2);
        videoIconParams.bottomMargin = cellSpacing/2;
        videoIcon.setLayoutParams(videoIconParams);

        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(videoIconSize, dpToPx(15));
        loadingParams.gravity = Gravity.BOTTOM;
        loadingParams.setMarginStart(cellSpacing/2);
        loadingParams.bottomMargin = cellSpacing/2;
        loadingView.setLayoutParams(loadingParams);

        FrameLayout.LayoutParams videoTxtParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, iconSize);
        // No gravity is set, so the label sits at the top start, shifted past an icon-sized gap.
        videoTxtParams.setMarginStart(iconSize + 2*cellSpacing);
        videoLabel.setLayoutParams(videoTxtParams);

        FrameLayout.LayoutParams audioIconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        audioIconParams.gravity = Gravity.CENTER;
        audioIcon.setLayoutParams(audioIconParams);

        FrameLayout.LayoutParams imgBrokenIconParams = new FrameLayout.LayoutParams(brokenImageSize, brokenImageSize);
        imgBrokenIconParams.gravity = Gravity.CENTER;
        brokenImageIcon.setLayoutParams(imgBrokenIconParams);

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(checkIconSize, checkIconSize);

        iconParams.gravity = Gravity.BOTTOM | Gravity.END;
        iconParams.bottomMargin = dpToPx(8);
        iconParams.setMarginEnd(dpToPx(8));
        checkIcon.setLayoutParams(iconParams);

        iconParams = new FrameLayout.LayoutParams(iconSmallSize, iconSmallSize);
        iconParams.gravity = Gravity.END | Gravity.TOP;
        iconParams.topMargin = cellSpacing;
        iconParams.setMarginEnd(cellSpacing);
        starIcon.setLayoutParams(iconParams);


        FrameLayout.LayoutParams selectionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        selectionOverlay.setLayoutParams(selectionParams);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(cellSize, cellSize);
        frameParams.setMarginEnd(cellSpacing);
        frameParams.bottomMargin = cellSpacing;
        setLayoutParams(frameParams);
    }


    public void setCellMargin(int margin) {
    }

    protected int getCellSize(){
        // Any positive override wins; 0 or a negative value falls back to defaultCellSizeDp
        // converted to pixels, so setCellSize(0) restores the default.
        if(cellSizeOverride > 0){
            return  cellSizeOverride;
        }
        return dpToPx(defaultCellSizeDp);
    }

    public void setCellSize(int cellSize) {
        // Only stored here; the tile's layout params change at the next layoutViews call, such as
        // the one at the end of setMessage.
        this.cellSizeOverride = cellSize;
    }

    public void setMessage(Message message){
        this.message=message;
        // A fresh ChatModel is used only to classify the message into the cases handled below.
        ChatModel chatModel = new ChatModel();
        ChatModel.MessageType msgType = chatModel.getMessageType(message);
        // Hide each type-specific badge first; each case below turns on only what it needs.
        videoIcon.setVisibility(INVISIBLE);
        videoLabel.setVisibility(INVISIBLE);
        moreLabel.setVisibility(INVISIBLE);
        audioIcon.setVisibility(INVISIBLE);
        brokenImageIcon.setVisibility(INVISIBLE);
        loadingView.setVisibility(INVISIBLE);
        String imgPath = null;
        String msgText;
        int placeHolderRes=0;
        JSONObject msgBody = MessageBodyHelper.parseBody(message);
        // A body that fails to parse (null) counts as not being a channel message; such tiles get
        // the accent background and channel tiles get white, except where a case below overrides
        // it.
        boolean isMessageInChannel = msgBody != null && msgBody.has("channel_message");
        if(isMessageInChannel){
            setBackgroundColor(Color.WHITE);
        }else{
            setBackgroundColor(accentColor);
        }
        switch (msgType){
            case PICTURE:
                placeHolderRes = ThemeHelper.getThemedIcon("gochat_picture_placeholder");
                // Channel messages load from their remote file URL, others from the local copy on
                // the device.
                imgPath = isMessageInChannel?MessageBodyHelper.getFileUrl(message):MessageBodyHelper.getLocalPath(message);
                // The loading badge shows only when ImageLoader reports the path as an accessible
                // GIF.
                if(ImageLoader.isGifAccessible(imgPath)){
                    loadingView.setVisibility(VISIBLE);
                }
                break;
            case VIDEO:
                placeHolderRes=ThemeHelper.getThemedIcon("gochat_video_placeholder");
                imgPath = isMessageInChannel?MessageBodyHelper.getFileUrl(message):MessageBodyHelper.getLocalPath(message);
                if(imgPath != null && Uri.parse(imgPath) != null) {
                    // The file is probed with MediaMetadataRetriever, and only a has-video value
                    // of "yes" keeps the broken-image icon hidden. If probing throws, a message
                    // whose isChannelMessage is true is still treated as playable, while any other
                    // message shows the broken icon.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    String hasVideo = null;
                    try {
                        retriever.setDataSource(getContext(), Uri.parse(imgPath));
                        hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    }catch (Exception e){
                        Logger2.logException(e);
                        if(message.isChannelMessage()){
                        hasVideo="yes";
                        }
                    }finally {
                        // The retriever is released whatever happened, and a failure while
                        // releasing is logged instead of escaping setMessage.
                        try {
                            retriever.release();
                        }catch (Exception e){
                            Logger2.logException(e);
                        }
                    }

                    if(hasVideo != null && hasVideo.equals("yes")){
                    }else{
                        brokenImageIcon.setVisibility(VISIBLE);
                    }
                }
                // The video badge and label show for every video tile, even when no path was found
                // and no probe ran.
                videoIcon.setVisibility(VISIBLE);
                videoLabel.setVisibility(VISIBLE);
                break;
            case TEXT:
                msgText=message.getMsgText();
                // An empty text field falls back to the body's "message" entry; optString gives an
                // empty string when that entry is missing.
                if(StringHelper.isNullOrEmptyString(msgText) && msgBody != null){
                    JSONObject jsonBody = msgBody;
                    msgText = jsonBody.optString("message");
                }
                // The literal text "last_cell" marks the trailing tile, which shows the localized
                // "more" label instead of content.
                if(msgText != null && msgText.equals("last_cell")){
                    moreLabel.setVisibility(VISIBLE);
                }
                break;
            case AUDIO:
                audioIcon.setVisibility(VISIBLE);
                // The drawable is set again because the file case swaps it on this same view, and
                // a reused tile could otherwise keep the file image.
                audioIcon.setImageResource(R.drawable.micro_blue);
                // Audio and file tiles always use the accent background, even when the body marks
                // a channel message.
                setBackgroundColor(accentColor);
                break;
            case FILE:
                audioIcon.setVisibility(VISIBLE);
                audioIcon.setImageResource(R.drawable.file_attachment);
                setBackgroundColor(accentColor);
                break;
        }
        // A null, empty or literal "null" path means no image. Text, audio and file tiles never
        // set a path, so they get placeHolderRes, which stays 0 for them.
        if(imgPath == null || imgPath.isEmpty() || imgPath.equals("null")){
            thumbnailView.setImageResource(placeHolderRes);
        }else{
            ImageLoader.loadWithPlaceholderOverride(imgPath, placeHolderRes, thumbnailView);
        }

        // The star marks messages whose id is in SharedMediaView's static selectedMessageIds list,
        // which all tiles read.
        List<String> imageIDs = SharedMediaView.selectedMessageIds;
        if(imageIDs != null && imageIDs.contains(message.getMid())){
            starIcon.setVisibility(VISIBLE);
        }else{
            starIcon.setVisibility(INVISIBLE);
        }

        // Layout runs again so that a cell size set through setCellSize after construction is
        // applied.
        layoutViews();
    }

    public void setSelection(boolean selected){
        // The inherited data object is created on demand so the isSelected flag can always be
        // stored.
        if(data == null){
            data = new JSONObject();
        }
        JsonUtils.putObject(data, "isSelected", selected);
        if(selected){
            selectionOverlay.setBackgroundColor(getColor("search_container_bg"));
            checkIcon.setVisibility(VISIBLE);
        }else{
            selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
            checkIcon.setVisibility(INVISIBLE);
        }
    }

}
