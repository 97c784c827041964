package com.ixnenex.octochat.chatkit.messages;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import chat.ChatMessage2;
import ui.ImageLoader;

/**
 * Adapter of the messages list. Items run from the newest message at position 0 to the oldest,
 * with a date header after the last (oldest) message of each day, so that a reversed layout shows
 * it above that day's messages.
 */
public class MessagesListAdapter<MESSAGE extends ChatMessage2> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<Wrapper> items = new ArrayList<>();

    private final MessageHolders holders;
    private final String senderId;
    private final ImageLoader imageLoader;
    private final Set<String> selectedIds = new HashSet<>();
    private boolean isSelectionModeEnabled;
    private RecyclerView recyclerView;

    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;
    private VisibleItemChangeListener visibleItemChangeListener;
    private DateFormatter.Formatter dateHeadersFormatter;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this(senderId, new MessageHolders(), imageLoader);
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return holders.getHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Wrapper wrapper = items.get(position);
        if (wrapper.item instanceof ChatMessage2) {
            final MESSAGE message = (MESSAGE) wrapper.item;
            onBindSelection(message, isSelected(message));
            holder.itemView.setOnClickListener(v -> onItemClick(message, holder));
            holder.itemView.setOnLongClickListener(v -> onItemLongClick(message, holder));
        }
        holders.bind(holder, wrapper.item, dateHeadersFormatter);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position).item, senderId);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.recyclerView == recyclerView) this.recyclerView = null;
    }

    /**
     * Adds a new message at the bottom of the list (position 0), with a date header when it starts
     * a new day.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        boolean isNewMessageToday = message.getCreatedAt() != null && !isPreviousSameDate(0, message.getCreatedAt());
        if (isNewMessageToday) {
            items.add(0, new Wrapper(message.getCreatedAt()));
        }
        items.add(0, new Wrapper(message));
        notifyItemRangeInserted(0, isNewMessageToday ? 2 : 1);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Adds older messages after the ones shown. The messages must run from newest to oldest, or
     * from oldest to newest with reverse set.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages.isEmpty()) return;
        if (reverse) Collections.reverse(messages);

        if (!items.isEmpty()) {
            int lastItemPosition = items.size() - 1;
            Object lastItem = items.get(lastItemPosition).item;
            if (lastItem instanceof Date && DateFormatter.isSameDay((Date) lastItem, messages.get(0).getCreatedAt())) {
                items.remove(lastItemPosition);
                notifyItemRemoved(lastItemPosition);
            }
        }

        int oldSize = items.size();
        for (int i = 0; i < messages.size(); i++) {
            MESSAGE message = messages.get(i);
            items.add(new Wrapper(message));
            Date date = message.getCreatedAt();
            boolean lastOfDay = i == messages.size() - 1 || !sameDayOrUnknown(date, messages.get(i + 1).getCreatedAt());
            if (date != null && lastOfDay) {
                items.add(new Wrapper(date));
            }
        }
        notifyItemRangeInserted(oldSize, items.size() - oldSize);
    }

    /**
     * Replaces the shown message that has the same id. Returns false when it is not shown.
     */
    public boolean update(MESSAGE message) {
        int position = getPositionById(message.getId());
        if (position < 0) return false;
        items.set(position, new Wrapper(message));
        notifyItemChanged(position);
        return true;
    }

    public boolean isMessageDisplayed(String messageId) {
        return getPositionById(messageId) >= 0;
    }

    public void delete(MESSAGE message) {
        deleteById(message.getId());
    }

    public void delete(List<MESSAGE> messages) {
        boolean removed = false;
        for (MESSAGE message : messages) {
            int position = getPositionById(message.getId());
            if (position >= 0) {
                items.remove(position);
                notifyItemRemoved(position);
                removed = true;
            }
        }
        if (removed) recountDateHeaders();
    }

    public void deleteById(String id) {
        int position = getPositionById(id);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
            recountDateHeaders();
        }
    }

    public void deleteSelectedMessages() {
        List<MESSAGE> selected = getSelectedMessages();
        delete(selected);
        unselectAllItems();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void scrollToMessageId(String id) {
        int position = getPositionById(id);
        if (position >= 0 && recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    //region selection

    /**
     * A long tap then starts selecting messages; the listener hears each change of the count.
     */
    public void enableSelectionMode(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void disableSelectionMode() {
        this.selectionListener = null;
        unselectAllItems();
    }

    /**
     * The selected messages shown, in list order.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<MESSAGE> getSelectedMessages() {
        ArrayList<MESSAGE> selected = new ArrayList<>();
        for (Wrapper wrapper : items) {
            if (wrapper.item instanceof ChatMessage2 && isSelected((MESSAGE) wrapper.item)) {
                selected.add((MESSAGE) wrapper.item);
            }
        }
        return selected;
    }

    /**
     * Selects these messages by id, also when they are added to the list later.
     */
    public void setSelectedMessages(List<MESSAGE> messages) {
        selectedIds.clear();
        if (messages != null) {
            for (MESSAGE message : messages) {
                if (message.getId() != null) selectedIds.add(message.getId());
            }
        }
        isSelectionModeEnabled = !selectedIds.isEmpty();
        notifyDataSetChanged();
    }

    public void unSelectedMessage(String id, boolean notify) {
        if (id != null && selectedIds.remove(id)) {
            int position = getPositionById(id);
            if (position >= 0) notifyItemChanged(position);
            if (selectedIds.isEmpty()) isSelectionModeEnabled = false;
            if (notify) notifySelectionChanged();
        }
    }

    public void unselectAllItems() {
        selectedIds.clear();
        isSelectionModeEnabled = false;
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    /**
     * Tells the message whether it is selected before its holder binds it.
     */
    protected void onBindSelection(MESSAGE message, boolean selected) {
    }

    private boolean isSelected(MESSAGE message) {
        return message.getId() != null && selectedIds.contains(message.getId());
    }

    private void onItemClick(MESSAGE message, RecyclerView.ViewHolder holder) {
        if (selectionListener != null && isSelectionModeEnabled) {
            String id = message.getId();
            if (id == null) return;
            if (!selectedIds.remove(id)) selectedIds.add(id);
            if (selectedIds.isEmpty()) isSelectionModeEnabled = false;
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) notifyItemChanged(position);
            notifySelectionChanged();
        } else if (onMessageClickListener != null) {
            onMessageClickListener.onMessageClick(message);
        }
    }

    private boolean onItemLongClick(MESSAGE message, RecyclerView.ViewHolder holder) {
        if (selectionListener == null) {
            if (onMessageLongClickListener != null) onMessageLongClickListener.onMessageLongClick(message);
        } else {
            isSelectionModeEnabled = true;
            onItemClick(message, holder);
        }
        return true;
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedIds.size());
        }
    }

    //endregion

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> onMessageLongClickListener) {
        this.onMessageLongClickListener = onMessageLongClickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setVisibleItemChangeListener(VisibleItemChangeListener visibleItemChangeListener) {
        this.visibleItemChangeListener = visibleItemChangeListener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
    }

    void onLoadMore(int page) {
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(page, getMessagingItemsSize());
        }
    }

    void onVisibleItemChanged(int position) {
        if (visibleItemChangeListener != null) {
            visibleItemChangeListener.visibleItemChange(position);
        }
    }

    public int getMessagingItemsSize() {
        int count = 0;
        for (Wrapper wrapper : items) {
            if (wrapper.item instanceof ChatMessage2) count++;
        }
        return count;
    }

    /**
     * The message at the bottom of the list, or null when none is shown.
     */
    @SuppressWarnings("unchecked")
    public MESSAGE getNewestMessageDisplayed() {
        for (Wrapper wrapper : items) {
            if (wrapper.item instanceof ChatMessage2) return (MESSAGE) wrapper.item;
        }
        return null;
    }

    private int getPositionById(String id) {
        if (id == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i).item;
            if (item instanceof ChatMessage2 && id.equals(((ChatMessage2) item).getId())) {
                return i;
            }
        }
        return -1;
    }

    private boolean isPreviousSameDate(int position, Date dateToCompare) {
        if (items.size() <= position) return false;
        Object item = items.get(position).item;
        if (item instanceof ChatMessage2) {
            return sameDayOrUnknown(((ChatMessage2) item).getCreatedAt(), dateToCompare);
        }
        return false;
    }

    private static boolean sameDayOrUnknown(Date date1, Date date2) {
        return date1 == null || date2 == null || DateFormatter.isSameDay(date1, date2);
    }

    /**
     * Drops the date headers left without messages of their day.
     */
    private void recountDateHeaders() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).item instanceof Date && (i == 0 || items.get(i - 1).item instanceof Date)) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * One list item: a message or the date of a date header.
     */
    public static class Wrapper {
        public final Object item;

        Wrapper(Object item) {
            this.item = item;
        }
    }

    public interface OnMessageClickListener<MESSAGE extends ChatMessage2> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends ChatMessage2> {
        void onMessageLongClick(MESSAGE message);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface VisibleItemChangeListener {
        void visibleItemChange(int position);
    }
}
