/*
 * Maps a chatcontent element's message_type, broadcast_id and broadcast_msgid attributes onto a
 * ChatContentElement, reading only its start tag.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.extensions.ChatContentElement;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChatContentProvider extends ExtensionElementProvider<ChatContentElement> {

    @Override
    public ChatContentElement parse(XmlPullParser parser, int initialDepth) {
        try {

            // Other element names yield null, as does any exception once it is logged.
            if (!"chatcontent".equals(parser.getName())) return null;

            ChatContentElement chatContent = new ChatContentElement();
            chatContent.setMessageType(parser.getAttributeValue(null, "message_type"));
            chatContent.setBroadcastId(parser.getAttributeValue(null, "broadcast_id"));
            chatContent.setBroadcastMsgId(parser.getAttributeValue(null, "broadcast_msgid"));

            return chatContent;

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }

        return null;
    }
}
