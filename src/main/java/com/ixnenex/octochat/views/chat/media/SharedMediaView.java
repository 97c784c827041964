/*
 * Hosts a chat's shared-content screen: three tab pages (media, links, documents) under an
 * AttachmentTabBar, whose combined selections drive starring, deleting and forwarding. initContext
 * builds and lays out the children; setChat must then supply the chat and load its starred ids
 * into the static selectedMessageIds before viewWillAppear sets the title and shows the selected
 * tab. Each page's delegate reruns updateSelectionToolbar to show or hide the nav bar's forward,
 * delete and star buttons. Actions re-read the selected ids from the message repository;
 * forwarding passes through a contact picker and, for a lone image or video, through ImageEditView
 * and ShareDetailsCallback.
 */
package com.ixnenex.octochat.views.chat.media;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.chat.send.ChatController;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.sort.MessageSorter;
import app.util.CommonUtils;

import analytics.EventTracker;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.model.StarredMessage;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.chat.components.AttachmentTabBar;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.contacts.ContactSearchView;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedMediaView extends NavBarMenuView implements AttachmentTabBar.TabSelectionListener {

    /**
     * Ids of the current chat's starred messages, rebuilt by setChat and edited by
     * starSelectedMessages; being static it is shared by every instance, and it is null until the
     * first setChat, which must run before updateSelectionToolbar or starSelectedMessages meets a
     * selection.
     */
    public static List<String> selectedMessageIds;

    public interface SelectionChangeListener {
        void onSelectionChanged(boolean hasSelection);
    }

    /**
     * Told true after a star action through updateAfterSelectionChange and false after a delete
     * through finishSelection.
     */
    public SelectionChangeListener selectionListener;
    protected AttachmentTabBar tabBar;
    protected MediaGalleryView mediaPage;
    protected LinksView linksPage;
    protected ChatDocumentsView docsPage;
    /**
     * Created hidden in initContext; layoutViews reserves an extra 56dp row for it above the pages
     * only while it is visible.
     */
    protected ContactSearchView mediaView;
    protected ChatModel chat;
    protected String title;
    protected JSONArray tabBarData;
    /**
     * Index of the shown tab: 0 media, 1 links, 2 documents, matching the ids getTabBarData
     * assigns.
     */
    protected int selectedTab;
    /**
     * Messages loaded from the repository for the latest star, delete or share action; each of
     * those actions overwrites it.
     */
    protected List<Message> selectedMessages;
    /**
     * Phone number for one-to-one chats and "N/A" for others, set in setChat and passed only to
     * analytics events.
     */
    protected String chatPhone;
    public final String placeholderUrl = "http://www.cartoonbucket.com/wp-content/uploads/2015/07/Pluto-With-Mickey-Mouse.jpg";
    /**
     * Builder of the delete-options popup from showDeleteMenu; dismissActionPopup removes it from
     * PopupOverlay.
     */
    private PopupFactory.PopupBuilder actionPopup;

    public SharedMediaView(@NonNull Context context) {
        super(context);
    }

    /**
     * Recomputes the nav bar from the union of selected ids on all three pages. The uploading
     * check looks only at the media page's selected messages, where a getIsUploading value of 8
     * hides forward and places the delete-icon settings button at 0 and star at 48dp. Otherwise
     * forward, delete and star sit at 8dp, 48dp and 88dp (padding 8 plus 0, 1 and 2 times 40).
     * Star is marked selected when any selected id is absent from selectedMessageIds, and the
     * title shows the localized count, such as 3 for three items.
     */
    private void updateSelectionToolbar() {
        List selections = new ArrayList();
        selections.addAll(mediaPage.getSelectedMedia());
        selections.addAll(linksPage.getSelectedLinks());
        selections.addAll(docsPage.getSelectedDocs());

        List<Message> selectedMedia = mediaPage.getSelectedMessages();
        boolean hasUploading = false;
        for (int i = 0, size = selectedMedia.size(); i < size; i++) {
            Message message = selectedMedia.get(i);
            if (message != null && message.getIsUploading() == 8) {
                hasUploading = true;
            }
        }

        int itemSize = selections.size();
        boolean shouldAllowStarring = false;
        for (int i = 0; i < itemSize; i++) {
            Object selected = selections.get(i);
            if (!selectedMessageIds.contains(selected)) {
                shouldAllowStarring = true;
                break;
            }
        }

        // With nothing selected the action buttons are hidden and the chat title comes back.
        if (itemSize == 0) {
            mNavigationView.hideForwardButton();
            mNavigationView.hideSettingsButton();
            mNavigationView.hideStarButton();
            mNavigationView.setTitleWithFlag(title, true);
        } else {
            if (hasUploading) {
                mNavigationView.hideForwardButton();
                mNavigationView.showSettingsButtonAt(0, ThemeHelper.getThemedIcon("delete_icon"));
                mNavigationView.showStarButtonAt(dpToPx(48));
            } else {
                int padding = dpToPx(8);
                int spacing = dpToPx(40);
                mNavigationView.showForwardButtonAt(padding);
                mNavigationView.showSettingsButtonAt(spacing + padding, ThemeHelper.getThemedIcon("delete_icon"));
                mNavigationView.showStarButtonAt(spacing * 2 + padding);
            }
            mNavigationView.setStarSelected(shouldAllowStarring);
            mNavigationView.setTitleWithFlag(localize("selected_items_count").replace("$count", CommonUtils.formatInt(itemSize)), true);
        }
    }

    private void applyColors() {
        if (tabBar != null) {
            tabBar.setBackgroundColor(getColor("app_bg"));
        }
        setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    /**
     * Toggles favourites for the selection as one group: if every loaded message is already a
     * favourite, all are unstarred and their ids removed from selectedMessageIds; otherwise all
     * are starred and missing ids added. For example, two selected messages with one already
     * starred leave shouldFavorite false, so both become favourites. A null entry counts as not
     * favourite. Nothing happens when no page has a selection.
     */
    private void starSelectedMessages() {
        List<String> selectedIds = new ArrayList<>();
        selectedIds.addAll(mediaPage.getSelectedMedia());
        selectedIds.addAll(linksPage.getSelectedLinks());
        selectedIds.addAll(docsPage.getSelectedDocs());

        if (selectedIds.size() > 0) {
            selectedMessages = DatabaseHub.messageRepository.getMessagesByIds(selectedIds);
            // The ids are already in selectedIds and the messages loaded, so clearing the page
            // selections here loses nothing the loops below need.
            clearSelections();

            // Stays true only while every message is already a favourite
            boolean shouldFavorite = true;
            for (Message item : selectedMessages) {
                if (shouldFavorite && item != null && item.getFavourite()) {
                    shouldFavorite = true;
                } else {
                    shouldFavorite = false;
                }
            }
            boolean shouldSelect = !shouldFavorite;
            for (Message message : selectedMessages) {
                if (shouldSelect && !selectedMessageIds.contains(message.getMid())) {
                    selectedMessageIds.add(message.getMid());
                } else if (!shouldSelect) {
                    selectedMessageIds.remove(message.getMid());
                }
                ChatMessageManager.getInstance().setMessageFavourite(message, shouldSelect);
            }
            updateAfterSelectionChange();
        }
    }

    /**
     * Once the pages are cleared, updateSelectionToolbar sees zero items, hiding the action
     * buttons and restoring the title.
     */
    private void clearSelections() {
        mediaPage.clearSelection();
        linksPage.clearSelection();
        docsPage.clearSelection();
        updateSelectionToolbar();
    }

    /**
     * Removal from PopupOverlay happens only in the animation-end callback set here; a popup never
     * built or already detached is left alone.
     */
    private void dismissActionPopup() {
        if (actionPopup != null && actionPopup.getParent() != null) {
            actionPopup.setAnimationListener(new PopupFactory.PopupAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    PopupOverlay.getInstance().removePopup(actionPopup);
                }
            });
        }
    }

    /**
     * Runs on ChatActionController.executor from deleteForEveryone, after the repository rows are
     * already marked deleted. Ids with no stored message are skipped; each found message is first
     * reported to the open chat view, if any, then sent through ChatController with a
     * DeleteMessageCallback.
     */
    private void deleteMessages(JSONArray messages) {
        if (messages.length() > 0) {
            for (int i = 0, length = messages.length(); i < length; i++) {
                String messageId = messages.optString(i);
                Message localMessage = ChatActionController.getInstance().getDbMessage(messageId);
                if (localMessage != null) {
                    if (ChatContactManager.getInstance().chatView != null) {
                        ChatContactManager.getInstance().chatView.notifyDBMessageDeleted(localMessage);
                    }

                    ChatController.getInstance().sendMessage(localMessage, new DeleteMessageCallback(this));
                }
            }
        }
    }

    /**
     * Called by the contact picker with the picked contacts. A lone image or video goes into
     * ImageEditView with one ChatModel per contact and is sent later by ShareDetailsCallback;
     * anything else is sent to the contacts at once and the share logged. setNavigationFlag(false)
     * runs first on both paths.
     */
    private void forwardMessages(List messages, List ids, List contacts) {
        setNavigationFlag(false);

        if (messages.size() == 1 && ("image".equals(((Message) messages.get(0)).getMsgType()) || "video".equals(((Message) messages.get(0)).getMsgType()))) {
            List<ChatModel> chats = new ArrayList<>();
            for (int i = 0; i < contacts.size(); i++) {
                AItem contact = (Contact) contacts.get(i);
                ChatModel chatModel = new ChatModel();
                AChat chatItem = ChatManager.getInstance().getChat(contact.getId());
                // With no existing chat, one is built from the stored contact; if that contact is
                // also missing, the model keeps a null mChat but is still added.
                if (chatItem == null) {
                    Contact contactInfo = ChatContactManager.getInstance().getContactById(contact.getId());
                    if (contactInfo != null) {
                        chatItem = new Chat();
                        chatItem.setId(contactInfo.getId());
                        ((Chat) chatItem).setContact(contactInfo);
                    }
                }
                chatModel.mChat = chatItem;
                chats.add(chatModel);
            }

            ImageEditView editView = ChatActionController.getInstance().createChatViewForList(getContext(), chats);
            Message message = (Message) messages.get(0);

            // The outer check already limited the type to image or video, so anything not an image
            // here is treated as video.
            if (message != null && "image".equals(message.getMsgType())) {
                editView.setImageUri(Uri.parse(message.getLocalPath()));
            } else {
                editView.setVideoUri(Uri.parse(((Message) messages.get(0)).getLocalPath()));
            }

            editView.sendCallback = new ShareDetailsCallback(this, message, messages, contacts, ids);
            setNavigationViewItemState(editView, true);
            return;
        }

        // The same record, send and log steps ShareDetailsCallback.send performs after editing,
        // without the edit changes.
        FireEventsManager.getInstance().onMessagesLoaded(chat.mChat, messages);

        ChatActionController.getInstance().sendMessages(messages, contacts);

        if (ids != null) {
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SHARE_MESSAGE",
                    chatPhone, (String[]) ids.toArray(new String[0]), chat.getChatRealType());
        }
    }

    /**
     * Stacks children from the nav bar's top N: tab bar at 56dp+N, 48dp tall; search view at
     * 104dp+N, 56dp tall; pages below. With the search view hidden the pages start at 56+48+N =
     * 104dp+N, over its slot; visible, at 2*56+48+N = 160dp+N. The three pages share one
     * LayoutParams instance. Needs initContext to have created every child.
     */
    protected void layoutViews() {
        int navBarSpacing = 0;
        int spacing = dpToPx(56);
        int pageCount = mediaView.isHidden() ? 1 : 2;
        if (mNavigationView != null) {
            navBarSpacing = mNavigationView.getNavBarTop();
        }
        int tabHeight = dpToPx(48);

        FrameLayout.LayoutParams tabLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tabHeight);
        tabLayoutParams.topMargin = spacing + navBarSpacing;
        tabLayoutParams.gravity = Gravity.TOP;
        tabBar.setLayoutParams(tabLayoutParams);

        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, spacing);
        contentLayoutParams.topMargin = spacing + tabHeight + navBarSpacing;
        mediaView.setLayoutParams(contentLayoutParams);

        FrameLayout.LayoutParams pageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pageLayoutParams.topMargin = spacing * pageCount + tabHeight + navBarSpacing;
        mediaPage.setLayoutParams(pageLayoutParams);
        docsPage.setLayoutParams(pageLayoutParams);
        linksPage.setLayoutParams(pageLayoutParams);
    }

    /**
     * Used after starring: link and document selections are cleared, the media grid is refreshed
     * if it still reports a selection, and the listener is told true even when nothing remains
     * selected.
     */
    protected void updateAfterSelectionChange() {
        if (linksPage.getSelectedLinks().size() > 0) linksPage.clearSelection();

        if (docsPage.getSelectedDocs().size() > 0) docsPage.clearSelection();

        if (mediaPage.getSelectedMedia().size() > 0) mediaPage.refreshItems();

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(true);
        }
        updateSelectionToolbar();
    }

    /**
     * Used after a delete: each page drops its selected entries while the selections are still
     * set, then clearSelections empties them and resets the toolbar.
     */
    protected void finishSelection() {
        linksPage.removeSelectedLinks();
        docsPage.deleteSelected();
        mediaPage.removeSelections();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(false);
        }
        clearSelections();
    }

    /**
     * Nothing to reset before a navigation view is attached; the title is restored only once
     * viewWillAppear has set it.
     */
    protected void resetNavigation() {
        if (mNavigationView == null) return;

        mNavigationView.hideForwardButton();
        mNavigationView.hideSettingsButton();
        mNavigationView.hideStarButton();
        if (title != null) {
            mNavigationView.setTitleWithFlag(title, true);
        }
    }

    /**
     * The lambda captures messages and shareIds so the contacts chosen later reach forwardMessages
     * with them.
     */
    protected void openForwardPicker(List<Message> messages, List<String> shareIds) {
        ChatView2 contactsView = new ChatView2(getContext());
        contactsView.setTitle(localize("forward_to"));
        contactsView.setContactsSource(true);
        contactsView.selectionListener = contacts -> forwardMessages(messages, shareIds, contacts);
        setNavigationViewItemState(contactsView, true);
    }

    /**
     * Tab ids come from getTabBarData; an id outside 0 to 2 is still stored in selectedTab but
     * shows nothing. The view argument is not used, so onThemeChanged passes null.
     */
    @Override
    public void onItemSelected(BaseView view, JSONObject tab) {
        selectedTab = tab.optInt("id");
        switch (selectedTab) {
            case 0:
                showMediaTab(true);
                break;
            case 1:
                showLinksTab();
                break;
            case 2:
                showDocumentsTab();
                break;
        }
    }

    /**
     * Each tab switch hides every page, clears the nav buttons, lends this view's navigation view
     * to the page if it has none, and rewires the page's delegate so its changes refresh the
     * toolbar.
     */
    protected void showDocumentsTab() {
        hideAllPages();
        resetNavigation();
        if (docsPage.mNavigationView == null) {
            docsPage.mNavigationView = mNavigationView;
        }
        docsPage.show();
        docsPage.setDelegate(() -> onDocsChanged());
        docsPage.viewWillAppear(false);
    }

    protected void showLinksTab() {
        hideAllPages();
        resetNavigation();
        if (linksPage.mNavigationView == null) {
            linksPage.mNavigationView = mNavigationView;
        }
        linksPage.show();
        linksPage.setDelegate(() -> onLinksChanged());
        linksPage.viewWillAppear(false);
    }

    /**
     * Unlike the other tabs, the media tab drops its selection on every show and passes
     * shouldAnimate through.
     */
    protected void showMediaTab(Boolean shouldAnimate) {
        hideAllPages();
        resetNavigation();
        if (mediaPage.mNavigationView == null) {
            mediaPage.mNavigationView = mNavigationView;
        }
        mediaPage.show();
        mediaPage.clearSelection();
        mediaPage.setDelegate(() -> onMediaChanged());
        mediaPage.viewWillAppear(shouldAnimate);
    }

    /**
     * layoutViews and applyColors come last because they use the children created above; the tab
     * data is built here, so selectedTab at this point decides which tab starts marked.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        selectedMessages = new ArrayList<>();
        mediaView = new ContactSearchView(context);
        addView(mediaView);
        mediaView.hide();

        tabBar = new AttachmentTabBar(context);
        tabBar.setCellType(AttachmentTabBar.TabBarCellType.MEDIA_TEXT);
        tabBar.setDataArray(getTabBarData());
        tabBar.show();
        tabBar.selectionListener = this;
        tabBar.setElevation(dpToPx(8));
        addView(tabBar);

        docsPage = new ChatDocumentsView(context);
        addView(docsPage);

        linksPage = new LinksView(context);
        addView(linksPage);

        mediaPage = new MediaGalleryView(context);
        addView(mediaPage);

        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        layoutViews();
        applyColors();
    }

    /**
     * Builds the tab array once and caches it: later calls, including those from onThemeChanged,
     * return the same array, so titles and isselected flags keep the values of the first build.
     * With selectedTab 0 the result is three objects with ids 0, 1, 2, only the first marked
     * selected, each at font size 14 and family 1.
     */
    protected JSONArray getTabBarData() {
        String[] tabNames = new String[]{localize("media_tab"), localize("links_tab"), localize("documents_tab")};
        if (tabBarData != null) {
            return tabBarData;
        }

        tabBarData = new JSONArray();
        for (int i = 0; i < tabNames.length; i++) {
            JSONObject tabData = new JSONObject();
            if (i == selectedTab) {
                JsonUtils.putObject(tabData, "isselected", true);
            } else {
                JsonUtils.putObject(tabData, "isselected", false);
            }
            JsonUtils.putString(tabData, "title", tabNames[i]);
            JsonUtils.putInt(tabData, "id", i);

            JsonUtils.putInt(tabData, "fontSize", 14);
            JsonUtils.putInt(tabData, "fontFamily", 1);
            tabBarData.put(tabData);
        }
        return tabBarData;
    }

    /**
     * With the search bar hidden, back goes to setNavigationFlag(true); otherwise it only clears
     * the selections. The event is consumed either way.
     */
    @Override
    public boolean onBackPressed() {
        if (mNavigationView != null && mNavigationView.navBar.searchBar.isHidden()) {
            setNavigationFlag(true);
        } else {
            clearSelections();
        }
        return true;
    }

    /**
     * Index 0 is handled as back and returns without reaching super; 13 opens the delete menu, 16
     * shares and 18 stars the selection, and those and all other indexes then go to super.
     */
    @Override
    public void onNavBarClick(int index, JSONObject data) {
        switch (index) {
            case 0:
                onBackPressed();
                return;
            case 13:
                showDeleteMenu();
                break;
            case 16:
                shareSelected();
                break;
            case 18:
                starSelectedMessages();
                break;
        }
        super.onNavBarClick(index, data);
    }

    /**
     * Only while appeared: reapplies the cached tab data, reselects the current tab (which for
     * media also clears its selection), forwards the theme to each page, restores the back button
     * and recolors.
     */
    @Override
    public void onThemeChanged(String name) {
        super.onThemeChanged(name);
        if (appeared) {
            if (tabBar != null) {
                tabBar.setDataArray(getTabBarData());
            }

            if (tabBarData != null) {
                onItemSelected(null, tabBarData.optJSONObject(selectedTab));
            }

            if (mediaPage != null) {
                mediaPage.onThemeChanged(name);
            }

            if (linksPage != null) {
                linksPage.onThemeChanged(name);
            }

            if (docsPage != null) {
                docsPage.onThemeChanged(name);
            }

            if (mNavigationView != null) {
                mNavigationView.showBackButton();
            }

            applyColors();
        }
    }

    /**
     * Null or empty ids are dropped; the rest go into the log string, a list for the link and file
     * stores and a JSON array for messages, with ids from all three pages treated alike.
     * Repository, link and file rows are marked deleted on the calling thread and the event logged
     * before deleteMessages sends the deletions on the executor.
     */
    protected void deleteForEveryone(List<String> selections) {
        String chatId = chat.getId();
        JSONArray messageIds = new JSONArray();
        List<String> fileIds = new ArrayList<>();
        String logIds = "";

        for (int i = 0; i < selections.size(); i++) {
            String messageId = selections.get(i);
            if (messageId != null && !messageId.isEmpty()) {
                logIds = CommonUtils.appendWithAmpersand(logIds, messageId);
                fileIds.add(messageId);
                messageIds.put(messageId);
            }
        }

        DatabaseHub.messageRepository.markMessagesDeleted(messageIds);
        DatabaseHub.linkManager.markLinksDeleted(fileIds);
        DatabaseHub.filesDatabaseManager.markFilesDeleted(fileIds);
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_ALL",
                chatPhone, new String[]{logIds, chatId}, chat.getChatRealType());

        ChatActionController.executor.execute(() -> deleteMessages(messageIds));
    }

    /**
     * Loads the selected messages, then builds a two- or three-option popup. It returns without a
     * popup when there is no chat or none of the ids load. Delete for everyone is offered only
     * when the scan below keeps its flag and the chat is not a broadcast.
     */
    public void showDeleteMenu() {
        App.instance.logMissedCallEvent("Delete_Message");
        List allMessages = new ArrayList();
        List linkIds = linksPage.getSelectedLinks();
        List docIds = docsPage.getSelectedDocs();
        allMessages.addAll(mediaPage.getSelectedMedia());
        allMessages.addAll(linkIds);
        allMessages.addAll(docIds);

        selectedMessages = DatabaseHub.messageRepository.getMessagesByIds(allMessages);

        if (chat == null || selectedMessages == null || selectedMessages.size() == 0) {
            return;
        }

        // Any message not sent by the current user, or not recent per isRecentMessage, turns the
        // flag off and ends the scan.
        boolean shouldShowDeleteForEveryone = true;
        Date now = new Date();
        for (int i = 0; i < selectedMessages.size(); i++) {
            Message message = selectedMessages.get(i);
            if (!message.getIsSender()) {
                shouldShowDeleteForEveryone = false;
                break;
            }
            shouldShowDeleteForEveryone = ChatMessageManager.getInstance().isRecentMessage(now, message);
            if (!shouldShowDeleteForEveryone || message.isMarkDeleted()) {
                break;
            }
        }

        if (chat != null && chat.isBroadcast()) {
            shouldShowDeleteForEveryone = false;
        }

        MessageOptionsView menuView = new MessageOptionsView(getContext());
        JSONArray menuData = new JSONArray();
        String[] menuActions = {"delete_for_everyone", "delete_for_me", "cancel_small",};
        if (!shouldShowDeleteForEveryone) {
            menuActions = new String[]{"delete_for_me", "cancel_small",};
        }

        int optionCount = menuActions.length;
        int separatorColor = getColor("separator_top");
        for (int i = 0; i < optionCount; i++) {
            JSONObject optionData = new JSONObject();
            String action = menuActions[i];
            JsonUtils.putString(optionData, "key", action);
            JsonUtils.putString(optionData, "title", localize(action));
            JsonUtils.putInt(optionData, "separator_color", separatorColor);
            // Both delete options take the delete_button color; cancel is blue, without a
            // separator and in font family 1.
            if (action.equalsIgnoreCase("delete_for_everyone") || action.equalsIgnoreCase("delete_for_me")) {
                JsonUtils.putInt(optionData, "color", getColor("delete_button"));
            } else if (action.equalsIgnoreCase("cancel_small")) {
                JsonUtils.putInt(optionData, "color", getColor("gochat_blue"));
                JsonUtils.putInt(optionData, "separator_color", 0);
                JsonUtils.putInt(optionData, "fontFamily", 1);
            }
            menuData.put(optionData);
        }

        menuView.listener = new MessageOptionsView.OptionSelectedListener() {
            @Override
            public void onOptionSelected(String key, JSONObject data) {
                switch (key) {
                    // All three pages' ids go in as allMessages, with the link and document ids
                    // also passed on their own; the chat model is refreshed before finishSelection
                    // removes the entries from the pages.
                    case "delete_for_me":
                        dismissActionPopup();
                        deleteForMe(allMessages, linkIds, docIds);
                        ChatMessageManager.getInstance().refreshChatModel(chat);
                        finishSelection();
                        break;
                    case "delete_for_everyone":
                        dismissActionPopup();
                        deleteForEveryone(allMessages);
                        finishSelection();
                        break;
                    case "cancel_small":
                        dismissActionPopup();
                        break;
                }
            }
        };

        menuView.setDataSource(menuData);
        actionPopup = new PopupFactory.PopupBuilder(getContext());
        actionPopup.setContentView(menuView);
        PopupOverlay.getInstance().showAttachment(actionPopup.build());
    }

    /**
     * Must precede the other actions: hands the chat to every page, stores the phone used in
     * analytics, and replaces the static selectedMessageIds with the mids of this chat's starred
     * messages. Person chats have getContact called on them, so such a chat needs a contact.
     */
    public void setChat(ChatModel chat) {
        this.chat = chat;

        mediaPage.setChat(chat);
        docsPage.setChat(this.chat);
        linksPage.setChat(this.chat);
        if (this.chat.getChatType() == ChatModel.ChatType.PERSON) {
            chatPhone = this.chat.getContact().getPhoneNumber();
        } else {
            chatPhone = "N/A";
        }

        selectedMessageIds = new ArrayList<>();
        List<StarredMessage> starred = DatabaseHub.favoritesDatabaseManager.getStarredMessagesByChatUser(this.chat.getId());
        List<String> messageIds = new ArrayList<>();

        for (int i = 0; i < starred.size(); i++) {
            messageIds.add(starred.get(i).getMid());
        }

        selectedMessageIds = messageIds;
    }

    /**
     * Deletes for this user only. For each id it flags the chat's last stored message as deleted
     * when the mids match and queues deleteChatMessage through postToMainThread; then
     * MessageHelper deletes the stored messages, the link and file stores mark their own id lists,
     * the open chat view relists its messages and the event is logged with the ids joined by
     * appendWithAmpersand. Returns at once without a chat.
     */
    protected void deleteForMe(List<String> mediaIds, List<String> linkIds, List<String> docIds) {
        if (chat == null) {
            return;
        }

        Message lastMessage = chat.getLastDbMessage();
        App.instance.logMissedCallEvent("Delete_Message");
        String chatId = chat.getId();
        String deletedIds = "";
        int selectedCount = mediaIds.size();

        for (int i = 0; i < selectedCount; i++) {
            String messageId = mediaIds.get(i);
            if (lastMessage != null && lastMessage.getMid() != null && lastMessage.getMid().equals(messageId)) {
                lastMessage.setIsDeleted(true);
            }

            deletedIds = CommonUtils.appendWithAmpersand(deletedIds, messageId);
            postToMainThread(() -> deleteChatMessage(messageId));
        }

        MessageHelper.deleteMessages(mediaIds);
        DatabaseHub.linkManager.markLinksMarkDeleted(linkIds);
        DatabaseHub.filesDatabaseManager.markFilesMarkDeleted(docIds);

        if (ChatContactManager.getInstance().chatView != null) {
            ChatContactManager.getInstance().chatView.listAllChatMessages();
        }

        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_DELETE_MESSAGE_FOR_USER",
                chatPhone, new String[]{deletedIds, chatId}, chat.getChatRealType());
    }

    /**
     * Media messages are kept for forwarding only when isDownloadNeeded holds, they are stickers,
     * or they are pictures whose local file ImageLoader accepts as a GIF; other messages are kept
     * when the clone is not null. Every selected mid still goes into the '&'-joined string, so
     * mids m1 and m2 give shareIds ["m1&m2", chatId], chatId being empty when the chat has no id.
     * The kept list is sorted by message time before the picker opens.
     */
    protected void shareSelected() {
        List<String> messageIds = new ArrayList<>();
        messageIds.addAll(mediaPage.getSelectedMedia());
        messageIds.addAll(linksPage.getSelectedLinks());
        messageIds.addAll(docsPage.getSelectedDocs());

        selectedMessages = DatabaseHub.messageRepository.getMessagesByIds(messageIds);
        List<Message> shareMessages = new ArrayList<>();
        List<String> shareIds = new ArrayList<>();
        String chatId = "";
        String messageIdsString = "";

        if (chat != null && chat.mChat != null && chat.mChat.getId() != null) {
            chatId = chat.mChat.getId();
        }

        if (selectedMessages != null && selectedMessages.size() != 0) {
            for (int i = 0; i < selectedMessages.size(); i++) {
                ChatModel.MessageType messageType = chat.getMessageType(selectedMessages.get(i));
                Message cloneMessage = selectedMessages.get(i).cloneMessage();
                if (MessageBodyHelper.isMediaMessage(cloneMessage)) {
                    boolean isGif = false;
                    if (messageType == ChatModel.MessageType.PICTURE && cloneMessage.getLocalPath() != null) {
                        isGif = ImageLoader.isGifAccessible(cloneMessage.getLocalPath());
                    }

                    if (MessageBodyHelper.isDownloadNeeded(cloneMessage) || messageType == ChatModel.MessageType.STICKER || isGif) {
                        shareMessages.add(cloneMessage);
                    }
                } else {
                    if (cloneMessage != null) {
                        shareMessages.add(cloneMessage);
                    }
                }
                String messageId = selectedMessages.get(i).getMid();
                if (messageIdsString.isEmpty()) {
                    messageIdsString = messageId;
                } else {
                    messageIdsString = messageIdsString.concat("&" + messageId);
                }
            }
            shareIds.add(messageIdsString);
            shareIds.add(chatId);
            new MessageSorter().sortByMsgTime(shareMessages);
            openForwardPicker(shareMessages, shareIds);
        }
    }

    protected void hideAllPages() {
        mediaPage.hide();
        linksPage.hide();
        docsPage.hide();
    }

    /**
     * shouldAnimate false sets up the screen: the title is the group or broadcast title, or the
     * contact name otherwise, falling back to the localized media string when empty or when there
     * is no chat; pages get the title, the tab for selectedTab is shown (any value but 0 or 1
     * means documents) and layout reruns. shouldAnimate true restores the nav bar for selection
     * mode with forward at 0 and reruns the toolbar update. Both paths need a navigation view.
     */
    @Override
    public void viewWillAppear(Boolean shouldAnimate) {
        super.viewWillAppear(shouldAnimate);

        if (!shouldAnimate) {
            mNavigationView.hideAllBars();
            mNavigationView.navBar.setElevation(0);
            mNavigationView.showBackButton();
            title = "";
            if (chat == null || chat.mChat == null) {
                title = localize("media");
            } else {
                if (chat.isBroadcast() || chat.isGroup()) {
                    title = chat.getTitle();
                } else {
                    title = ChatActionController.getInstance().getContactName(getContext(), CommonUtils.normalizeContact(chat.getId()));
                }

                if (title == null || title.isEmpty()) {
                    title = localize("media");
                }
            }
            mediaPage.chatTitle = title;
            docsPage.chatTitle = title;
            linksPage.chatTitle = title;
            mNavigationView.setTitleWithFlag(title, true);
            mNavigationView.setTitleFont(0, 16);
            if (selectedTab == 0) {
                showMediaTab(false);
            } else if (selectedTab == 1) {
                showLinksTab();
            } else {
                showDocumentsTab();
            }
            layoutViews();
        } else {
            mNavigationView.hideAllBars();
            mNavigationView.showBackButton();
            mNavigationView.navBar.setElevation(0);
            mNavigationView.hideInfoView();
            mNavigationView.showForwardButtonAt(0);
            updateSelectionToolbar();
        }
    }

    @Override
    public void viewWillDisappear(Boolean shouldAnimate) {
        super.viewWillDisappear(shouldAnimate);

        // Puts the forward button back at a 40dp end margin for other views; this screen set it to 0.
        mNavigationView.showForwardButtonAt(dpToPx(40));
        mNavigationView.alignTitleStart(false);
    }

    /**
     * The three page delegates all reduce to refreshing the toolbar from the current selections.
     */
    private void onLinksChanged() {
        updateSelectionToolbar();
    }

    private void onMediaChanged() {
        updateSelectionToolbar();
    }

    /**
     * Needs chat set; deleteForMe returns earlier when it is null. The result goes to a
     * ChatDeleteCallback.
     */
    private void deleteChatMessage(String messageId) {
        ChatManager.getInstance().deleteMessage(chat.mChat, messageId, new ChatDeleteCallback(this));
    }

    private void onDocsChanged() {
        updateSelectionToolbar();
    }
}
