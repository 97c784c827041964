/*
 * Takes a JSON messages response, moves its handling to the main thread and rebuilds the channel
 * chat view's message list from it. The data's prev entries, then current, then next entries are
 * joined into one array and handed to the view. The view's date-grouped messages are then
 * flattened into a list without duplicates, the view is cleared and refilled, and the view can
 * highlight or scroll to the requested message. Along the way the handler reads and writes view
 * state: messagesRequest, lastSeenTime, messages, messagesByDate2 and messagesById.
 */
package com.ixnenex.octochat.views.chat.channels;

import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.views.chat.ChatView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.listener.JsonObjectListener;

class ResponseHandler implements JsonObjectListener {
    final ChannelChatView channelChatView;
    final String messageId;
    final boolean highlight;
    final boolean scroll;
    private void applyResponse(JSONObject response,String messageId,boolean highlight,boolean scroll)  {
        // The pending request is cleared and the overlay hidden before any checks, so this happens
        // even for a null response or one without "data".
        channelChatView.messagesRequest = null;
        channelChatView.hideLoadingOverlay();
        if (response != null) {
            JSONObject jdata = response.optJSONObject("data");
            if (jdata != null) {
                if (jdata.has("total")) {
                    // Only overwritten when the key is present; without "total" the previous value
                    // stays.
                    channelChatView.lastSeenTime = jdata.optInt("total");
                }

                JSONArray prev = jdata.optJSONArray("prev");
                JSONObject current = jdata.optJSONObject("current");
                JSONArray next = jdata.optJSONArray("next");
                // Order is prev, current, next; for example 2 prev and 1 next give 4 entries with
                // current at index 2.
                JSONArray all = new JSONArray();
                if (prev != null && prev.length() > 0) {
                    int size = prev.length();

                    for(int i = 0; i < size; ++i) {
                        all.put(prev.optJSONObject(i));
                    }
                }

                all.put(current);
                if (next != null && next.length() > 0) {
                    int size = next.length();

                    for(int i = 0; i < size; ++i) {
                        all.put(next.optJSONObject(i));
                    }
                }

                if (all.length() > 0) {
                    channelChatView.handleRemoteMessages(all);
                    // Rebuilt from the view's date grouping in its key order; contains() uses
                    // equals, so a message seen under an earlier date is not added again.
                    channelChatView.messages = new ArrayList();
                    if (channelChatView.messagesByDate2 != null && channelChatView.messagesByDate2.size() > 0) {
                        Iterator dateIterator = channelChatView.messagesByDate2.keySet().iterator();

                        while(dateIterator.hasNext()) {
                            Date date = (Date)dateIterator.next();
                            List<Message> mlist = (List)channelChatView.messagesByDate2.get(date);
                            if (mlist != null && mlist.size() > 0) {
                                Iterator messageIterator = mlist.iterator();

                                while(messageIterator.hasNext()) {
                                    Message m = (Message)messageIterator.next();
                                    if (!channelChatView.messages.contains(m)) {
                                        channelChatView.messages.add(m);
                                    }
                                }
                            }
                        }
                    }

                    int mid;
                    // Clearing first means the view shows exactly the rebuilt list rather than
                    // appending to what it already had.
                    channelChatView.clearMessages();
                    channelChatView.addMessagesToEnd(channelChatView.messages, true);
                    // Highlight and scroll only happen when the id is in messagesById; highlight
                    // takes precedence, and scroll is used only when highlight is false.
                    if (channelChatView.messagesById != null && channelChatView.messagesById.containsKey(messageId)) {
                        Message m = channelChatView.messagesById.get(messageId);
                        if (highlight) {
                            mid = channelChatView.messagesAdapter.getMessagePositionById(messageId);
                            // The bounds check skips a position the adapter could not find (below
                            // 0) or one past its current count.
                            if (mid >= 0 && mid < channelChatView.messagesAdapter.getItemCount()) {
                                // HIGHLIGHTED_TEXT gets a placeholder value when null or empty
                                // before the view scrolls to the message.
                                if (ChatView.HIGHLIGHTED_TEXT == null || ChatView.HIGHLIGHTED_TEXT.isEmpty()) {
                                    ChatView.HIGHLIGHTED_TEXT = "blabla";
                                }

                                channelChatView.scrollToMessage(mid, m);
                            }
                        } else if (scroll) {
                            mid = channelChatView.messagesAdapter.getMessagePositionById(messageId);
                            if (mid >= 0 && mid < channelChatView.messagesAdapter.getItemCount()) {
                                channelChatView.scrollToPositionWithOffset2(mid, 0);
                            }
                        }
                    }

                    // The load-more check is re-enabled 100 ms after the redraw and scroll,
                    // through ReadyRunnable.
                    channelChatView.postDelayed(new ReadyRunnable(this),100);

                }
            }
        }

    }
    ResponseHandler(ChannelChatView view,String messageId,boolean highlight,boolean scroll){
        this.channelChatView = view;
        this.messageId = messageId;
        this.highlight = highlight;
        this.scroll = scroll;
    }
    @Override
    public void onJsonObject(JSONObject response) {
        // applyResponse touches views, so it runs on the main thread; the arguments come from the
        // values captured at construction.
        channelChatView.postToMainThread(() -> applyResponse(response,messageId,highlight,scroll));
    }
}
