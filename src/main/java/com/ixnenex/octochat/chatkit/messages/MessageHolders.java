package com.ixnenex.octochat.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.chatkit.commons.models.MessageContentType;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import chat.ChatMessage2;
import ui.BindableViewHolder;

/**
 * Holds which view holder class and layout show each kind of list item: date headers, messages of
 * registered content types and image messages, each incoming or outgoing.
 */
public class MessageHolders {

    static final int VIEW_TYPE_DATE_HEADER = 130;
    static final int VIEW_TYPE_IMAGE_MESSAGE = 132;

    private HolderConfig dateHeaderConfig;
    private HolderConfig incomingImageConfig;
    private HolderConfig outcomingImageConfig;
    private final List<ContentTypeConfig> customContentTypes = new ArrayList<>();

    public MessageHolders setDateHeaderConfig(Class<? extends BindableViewHolder<Date>> holder, @LayoutRes int layout) {
        this.dateHeaderConfig = new HolderConfig(holder, layout);
        return this;
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BindableViewHolder<? extends MessageContentType.Image>> holder, @LayoutRes int layout) {
        this.incomingImageConfig = new HolderConfig(holder, layout);
        return this;
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BindableViewHolder<? extends MessageContentType.Image>> holder, @LayoutRes int layout) {
        this.outcomingImageConfig = new HolderConfig(holder, layout);
        return this;
    }

    /**
     * Messages for which the checker answers true for this type are shown with these holders.
     * Types are checked in the order they were registered.
     */
    public MessageHolders registerContentType(byte type,
                                              Class<? extends BindableViewHolder<? extends ChatMessage2>> incomingHolder, @LayoutRes int incomingLayout,
                                              Class<? extends BindableViewHolder<? extends ChatMessage2>> outcomingHolder, @LayoutRes int outcomingLayout,
                                              ContentChecker contentChecker) {
        customContentTypes.add(new ContentTypeConfig(type, new HolderConfig(incomingHolder, incomingLayout),
                new HolderConfig(outcomingHolder, outcomingLayout), contentChecker));
        return this;
    }

    @SuppressWarnings("unchecked")
    int getViewType(Object item, String senderId) {
        if (item instanceof Date) {
            return VIEW_TYPE_DATE_HEADER;
        }
        ChatMessage2 message = (ChatMessage2) item;
        boolean isOutcoming = senderId != null && message.getUser() != null && senderId.equals(message.getUser().getId());
        for (ContentTypeConfig config : customContentTypes) {
            if (config.checker == null || config.checker.hasContentFor(message, config.type)) {
                return isOutcoming ? -config.type : config.type;
            }
        }
        return isOutcoming ? -VIEW_TYPE_IMAGE_MESSAGE : VIEW_TYPE_IMAGE_MESSAGE;
    }

    RecyclerView.ViewHolder getHolder(ViewGroup parent, int viewType) {
        HolderConfig config;
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            config = dateHeaderConfig;
        } else if (Math.abs(viewType) == VIEW_TYPE_IMAGE_MESSAGE) {
            config = viewType > 0 ? incomingImageConfig : outcomingImageConfig;
        } else {
            config = null;
            for (ContentTypeConfig contentType : customContentTypes) {
                if (Math.abs(contentType.type) == Math.abs(viewType)) {
                    config = viewType > 0 ? contentType.incoming : contentType.outcoming;
                    break;
                }
            }
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        return createHolder(config.holder, view);
    }

    @SuppressWarnings("unchecked")
    void bind(RecyclerView.ViewHolder holder, Object item, DateFormatter.Formatter dateHeadersFormatter) {
        if (holder instanceof DefaultDateHeaderViewHolder) {
            ((DefaultDateHeaderViewHolder) holder).dateHeadersFormatter = dateHeadersFormatter;
        }
        ((BindableViewHolder<Object>) holder).onBind(item);
    }

    private static RecyclerView.ViewHolder createHolder(Class<?> holderClass, View view) {
        try {
            for (Constructor<?> constructor : holderClass.getDeclaredConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 2 && params[0] == View.class && params[1] == Object.class) {
                    constructor.setAccessible(true);
                    return (RecyclerView.ViewHolder) constructor.newInstance(view, null);
                }
            }
            Constructor<?> constructor = holderClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return (RecyclerView.ViewHolder) constructor.newInstance(view);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create holder " + holderClass.getName(), e);
        }
    }

    /**
     * Tells whether a message has content of the given type.
     */
    public interface ContentChecker<MESSAGE extends ChatMessage2> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    /**
     * Holder of an incoming image message; subclasses bind the message to their cell.
     */
    public abstract static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BindableViewHolder<MESSAGE> {

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView);
        }
    }

    /**
     * Holder of an outgoing image message; subclasses bind the message to their cell.
     */
    public abstract static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BindableViewHolder<MESSAGE> {

        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView);
        }
    }

    /**
     * Shows a day's date above its messages, as the adapter's date headers formatter gives it, or
     * as day, month and year when none is set.
     */
    public static class DefaultDateHeaderViewHolder extends BindableViewHolder<Date> {

        protected DateFormatter.Formatter dateHeadersFormatter;

        public DefaultDateHeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(Date date) {
            if (itemView instanceof TextView) {
                String text = dateHeadersFormatter != null ? dateHeadersFormatter.format(date)
                        : DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
                ((TextView) itemView).setText(text);
            }
        }
    }

    private static class HolderConfig {
        final Class<?> holder;
        final int layout;

        HolderConfig(Class<?> holder, int layout) {
            this.holder = holder;
            this.layout = layout;
        }
    }

    private static class ContentTypeConfig {
        final byte type;
        final HolderConfig incoming;
        final HolderConfig outcoming;
        final ContentChecker checker;

        ContentTypeConfig(byte type, HolderConfig incoming, HolderConfig outcoming, ContentChecker checker) {
            this.type = type;
            this.incoming = incoming;
            this.outcoming = outcoming;
            this.checker = checker;
        }
    }
}
