package com.ixnenex.octochat.chatkit.commons.models;

import androidx.annotation.Nullable;

import chat.ChatMessage2;

/**
 * A message whose content is shown by a holder registered for its content type.
 */
public interface MessageContentType extends ChatMessage2 {

    interface Image extends ChatMessage2 {

        @Nullable
        String getImageUrl();
    }
}
