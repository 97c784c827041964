/*
 * Finishes a link message once the preview request answers. A non-empty response is parsed into
 * image, description, title and url, which are copied into the MessageDetail, and the detail is
 * serialised into the message body. In every case the loader is then hidden and the message is
 * sent to the contacts on the main thread, so an empty or unparsable preview still sends the
 * message without link details.
 */
package com.ixnenex.octochat.activites;

import app.error.DebugLog;
import app.image.RequestHandle;
import app.util.CommonUtils;

import com.ixnenex.model.Message;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

/**
 * Response listener for link preview fetching.
 * Parses the link preview response and sends messages with populated link details.
 */
class LinkPreviewListener implements RequestHandle.ResponseListener {

    private final ChatActionController controller;
    private final String url;
    private final MessageDetail messageDetail;
    private final Message message;
    private final List contacts;

    LinkPreviewListener(ChatActionController controller, String url, MessageDetail messageDetail,
                       Message message, List contacts) {
        this.controller = controller;
        this.url = url;
        this.messageDetail = messageDetail;
        this.message = message;
        this.contacts = contacts;
    }

    @Override
    public void onResponse(final String response) {
        // A null or empty response skips parsing entirely, and the message keeps the body it
        // already had.
        if (response != null && !response.isEmpty()) {
            HashMap<String, String> map = CommonUtils.parseLinkPreview(response);
            // A null map from parseLinkPreview is treated the same as an empty response.
            if (map != null) {
                String image = map.get("image");
                String description = map.get("description");
                String title = map.get("title");
                String finalUrl = map.get("url");

                // A missing or empty "url" in the preview falls back to the URL that was
                // requested.
                if (finalUrl == null || finalUrl.isEmpty()) {
                    finalUrl = url;
                }
                
                if (finalUrl != null && finalUrl.isEmpty()) {
                    try {
                        finalUrl = new URI(finalUrl).getAuthority();
                    } catch (URISyntaxException e) {
                        DebugLog.logError(e);
                    }
                }
                
                messageDetail.setLinkAddress(finalUrl);
                messageDetail.setLinkTitle(title);
                messageDetail.setLinkImage(image);
                messageDetail.setLinkDescription(description);
                // The original link is always the requested URL, while the link address may be the
                // one returned by the preview.
                messageDetail.setOriginalLink(url);
                message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
            }
        }

        // Hiding the loader and sending are posted to the main thread because they touch the
        // loader popup.
        controller.runOnMainThread(() -> hideAndDeliver(contacts, message));
    }

    private void hideAndDeliver(List contacts, Message message) {
        // The loader is hidden before the send starts, so the sending step runs with the loader
        // already gone.
        com.ixnenex.octochat.views.common.LoaderPopupView.getInstance().hide();
        controller.sendPreparedMessage(contacts, message);
    }
}
