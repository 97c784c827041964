/*
 * Base for chat cell views: it holds two message references and offers helpers that classify the
 * bound com.ixnenex.model.Message and a lenient id parser. The classification helpers read only
 * the message field, so a subclass must set it before calling them, and while it is null they
 * return false.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.Message;

import org.json.JSONObject;

import app.json.JsonUtils;

public class ChatCellBase extends BaseView implements Core.UploadProgressListener {
    protected Message chatMessage;
    protected com.ixnenex.model.Message message;

    /**
     * Returns -1 for null, empty or any text that neither JsonUtils check accepts. The double test
     * runs first, so text it accepts is parsed as a double and truncated toward zero (for example
     * "12.7" gives 12). Text taken as a long is narrowed to int by a cast.
     */
    public int parseNumericId(String id) {
        int intId = -1;
        if(id == null || id.isEmpty()) return -1;

        if(JsonUtils.isDouble(id)) {
            double contactId = Double.parseDouble(id);
            intId = (int) contactId;
        } else if(JsonUtils.isLong(id)) {
            long doubleId = Long.parseLong(id);
            intId = (int) doubleId;
        }
        return intId;
    }

    /**
     * True when the chat type is "channel" in any letter case. Otherwise it is true when the
     * body's channel_detail object has a non-empty channel_id or, failing that, a non-empty
     * channelId. optString yields an empty string for a missing key.
     */
    public boolean isChannelChat() {
        if (message == null) return false;
        String chatType = message.getChatType();
        if (chatType != null && chatType.equalsIgnoreCase("channel")) {
            return true;
        }
        JSONObject body = message.getBodyObject();
        if (body == null) return false;
        JSONObject channelDetail = body.optJSONObject("channel_detail");
        if (channelDetail == null) return false;
        String channelId = channelDetail.optString("channel_id");
        if (!channelId.isEmpty()) return true;
        channelId = channelDetail.optString("channelId");
        return !channelId.isEmpty();
    }

    /**
     * False for outgoing messages; otherwise true only when the chat user is not the current user
     * id.
     */
    public boolean isNonContactSender() {
        if (message == null) return false;
        if (message.getIsSender()) return false;
        return !ChatContactManager.getInstance().isCurrentUserId(message.getChatUser());
    }

    public ChatCellBase(@NonNull Context context) {
        super(context);
    }
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
    }

    @Override
    public void onUploadStarted(String messageId) {

    }

    @Override
    public void onUploadProgress(String messageId, long bytesUploaded, long totalBytes) {

    }
}
