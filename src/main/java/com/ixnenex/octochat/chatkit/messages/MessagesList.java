package com.ixnenex.octochat.chatkit.messages;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The messages list: newest message at the bottom, older pages asked for while scrolling up.
 */
public class MessagesList extends RecyclerView {

    private static final int LOAD_MORE_THRESHOLD = 5;

    private MessagesListAdapter<?> messagesAdapter;
    private final LoadMoreScrollListener scrollListener = new LoadMoreScrollListener();

    public MessagesList(Context context) {
        super(context);
        addOnScrollListener(scrollListener);
    }

    public void setAdapter(MessagesListAdapter<?> adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);
        messagesAdapter = adapter;
        scrollListener.reset();
        super.setAdapter(adapter);
    }

    private class LoadMoreScrollListener extends OnScrollListener {
        private int currentPage;
        private int previousTotalItemCount;
        private boolean loading = true;

        void reset() {
            currentPage = 0;
            previousTotalItemCount = 0;
            loading = true;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (messagesAdapter == null || !(getLayoutManager() instanceof LinearLayoutManager)) return;
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            int totalItemCount = layoutManager.getItemCount();
            messagesAdapter.onVisibleItemChanged(lastVisibleItemPosition);

            if (totalItemCount < previousTotalItemCount) {
                currentPage = 0;
                previousTotalItemCount = totalItemCount;
                loading = totalItemCount == 0;
            }
            if (loading && totalItemCount > previousTotalItemCount) {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }
            if (!loading && lastVisibleItemPosition + LOAD_MORE_THRESHOLD > totalItemCount) {
                currentPage++;
                loading = true;
                messagesAdapter.onLoadMore(currentPage);
            }
        }
    }
}
