package com.ixnenex.octochat.views.settings;

import android.content.Context;

import androidx.annotation.NonNull;

import app.service.message.ServiceMessage;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.domain.interactor.communication.Service;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

/**
 * Chat history settings: archive, clear or delete every chat at once. Each option asks for
 * confirmation and then posts its chat action on the bus; ChatManager refreshes the chat list when
 * the reply comes back.
 */
public class ChatHistoryView extends SettingsDimens {

    protected static String[] historyOptions = {"archive_all_chats", "clear_all_chats", "delete_all_chats"};

    public ChatHistoryView(@NonNull Context context) {
        super(context);
    }

    @Override
    public String[] getOptionsArray() {
        return historyOptions;
    }

    @Override
    public String getTitle() {
        return localize("chat_history");
    }

    @Override
    public void onOptionSelected(String option) {
        switch (option) {
            case "archive_all_chats":
                confirm(option, "archiveAllChats");
                break;
            case "clear_all_chats":
                confirm(option, "clearAllChatsMessages");
                break;
            case "delete_all_chats":
                confirm(option, "deleteAllChats");
                break;
        }
    }

    private void confirm(String option, final String action) {
        PopupOverlay.getInstance().showAttachment(PopupFactory.newBuilder(context)
                .setMessages(localize(option), localize(option + "_question"), localize("yes"), localize("cancel"))
                .setSpacing(dpToPx(40))
                .setHighlightColor(getColor("delete_button"))
                .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onPositive(PopupFactory.PopupItem item) {
                        ServiceMessage message = new ServiceMessage(Service.SERVICE_CHAT);
                        message.action = action;
                        BusSingleton.INSTANCE.postAction(message);
                    }

                    @Override
                    public void onNegative(PopupFactory.PopupItem item) {

                    }
                }).build());
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (mNavigationView != null) mNavigationView.showBackButton();
    }
}
