/*
 * Sets the channel chat view's canCheckLoadMore flag back to true once posted after a messages
 * response has been applied.
 */
package com.ixnenex.octochat.views.chat.channels;

class ReadyRunnable implements Runnable{
    final ResponseHandler responseHandler;
    ReadyRunnable(ResponseHandler handler){
        responseHandler = handler;
    }

    @Override
    public void run() {
        responseHandler.channelChatView.canCheckLoadMore = true;
    }
}
