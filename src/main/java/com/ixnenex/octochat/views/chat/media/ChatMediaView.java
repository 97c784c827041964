/*
 * Shows a chat's media messages (images, videos and audio) full screen, one message per swipeable
 * page, with a top bar that names the sender and the time. Pages come from one of two sources. For
 * ordinary chats, setChat opens a database media cursor. For channels, a message list is handed in
 * through setDataSource. MediaPagerAdapter turns either source into Message objects, and
 * ChatMediaPart shows whichever of its three child views fits the message type. Page changes stop
 * playback and refresh the top bar, and the options popup and the forward button act on the
 * current page. The cursor is closed and reopened around deletes and forwards, and closed when the
 * view goes away uncovered.
 */
package com.ixnenex.octochat.views.chat.media;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import audio.AudioPlayer;

import app.listener.MessageActionListener;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.dao.MessageDao;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.MediaMessageView;
import com.ixnenex.octochat.views.chat.CaptionedImageView;
import com.ixnenex.octochat.views.chat.ChatVideoView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.chat.ViewHolderPagerAdapter;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.StringHelper;

import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.util.CommonUtils;



import app.image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.call2.MediaTransfer;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Media viewer that pages through the media messages of a chat,
 * showing one ChatMediaPart per page.
 */
public class ChatMediaView extends NavBarMenuView {
    /**
     * Pager that holds one ChatMediaPart per message. It is created in initContext, so every other
     * method needs initContext to have run first.
     */
    protected ViewPager viewPager;
    /**
     * Current adapter. onThemeChanged swaps in a new instance, so code reads this field each time
     * instead of keeping its own reference.
     */
    protected MediaPagerAdapter adapter;
    /**
     * Media rows for a non-channel chat. It stays null for channels, and whenever it is non-null
     * the adapter reads from it instead of its message list.
     */
    protected Cursor cursor;
    /**
     * Most recently shown options popup, kept so that picking an option can dismiss it.
     */
    private PopupFactory.Popup optionsPopup;
    private ChatModel chatModel;
    /**
     * Page to open on. setChat sets it, and each page change overwrites it with the selected page.
     */
    private int position;

    /**
     * Forwards the current page's message to the contacts picked in the forward picker. It does
     * nothing when the current index is outside the item count.
     */
    private void forwardCurrentMessage(List list) {
        int currentItem = viewPager.getCurrentItem();
        ChatModel chatModel = this.chatModel;
        MediaPagerAdapter adapter;
        int count;
        // Channels count through the adapter, while other chats count cursor rows. With no cursor
        // the count is 0, so nothing is forwarded.
        if (chatModel != null && chatModel.isChannel() && (adapter = this.adapter) != null) {
            count = adapter.getItemCount();
        } else {
            Cursor cursor = this.cursor;
            count = cursor != null ? cursor.getCount() : 0;
        }
        if (currentItem >= 0 && count > currentItem) {
            // The message is read before the cursor is closed below. getMessage reads from the
            // cursor, but the returned Message is a separate object that stays usable afterwards.
            Message message = this.adapter.getMessage(currentItem);
            Cursor cursor = this.cursor;
            if (cursor != null) {
                cursor.close();
                // A fresh media cursor replaces the closed one, so the pager keeps showing current
                // rows.
                this.cursor = DatabaseHub.messageRepository.getMediaCursor(chatModel.getId());
                this.adapter.notifyDataSetChanged();
            }
            ChatActionController.getInstance().shareMessageTo(message, list);
        }
    }

    /**
     * Carries out one option picked from the popup. A null option, a missing chat model or a
     * missing message is ignored.
     */
    private void handleOption(String option, Message message) {
        if (option == null) {
            return;
        }
        if (chatModel != null && message != null) {
            switch (option) {
                case "save_to_gallery":
                    // Only channel messages are saved from here. Their media is first made local,
                    // and the path it gets is then added to the gallery.
                    if (message.getChatType().equals("channel")) {
                        ChatMessageManager.getInstance().ensureMediaLocal(message, true, new MessageActionListener() {
                            @Override
                            public void onMessageChanged(Message message, boolean completed) {
                                String localPath = message.getLocalPath();
                                PermissionsManager.getInstance().addImageToGallery(localPath, ChatMediaView.this.chatModel.getId(), false);
                                ChatActionController.getInstance().showToast(ChatMediaView.this.localize("media_saved_to_gallery"));
                            }

                            @Override
                            public void onEmpty() {
                                App.instance.showErrorToast(ChatMediaView.this.localize("failed_to_download_media"));
                            }
                        });
                    }
                    break;
                case "set_as_profile_photo":
                    // Uses the message's local path as the new profile image.
                    ChatMessageManager.getInstance().changeProfileImage(MessageBodyHelper.getLocalPath(message));
                    break;
                case "delete":
                    {
                        // The media cursor is closed before the delete starts and a fresh one is
                        // loaded after it, so the closed cursor is not read again.
                        Cursor cursor = this.cursor;
                        if (cursor != null) {
                            cursor.close();
                        }
                        ChatMessageManager.getInstance().deleteMessage(chatModel.mChat, message, null);
                        if (cursor != null) {
                            this.cursor = DatabaseHub.messageRepository.getMediaCursor(chatModel.getId());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                case "show_in_chat":
                case "show_in_channel":
                    // Both option names open the chat and scroll it to this message's id.
                    ChatMessageManager.getInstance().openChatAndScroll(chatModel, message.getMid());
                    break;
                case "all_media":
                    ChatMessageManager.getInstance().openMediaView(chatModel);
                    break;
                case "share":
                    // As with saving, sharing from here happens only for channel messages. The
                    // media is fetched first, then shareMessage builds the intent.
                    if (message.getChatType().equals("channel")) {
                        ChatMessageManager.getInstance().ensureMediaLocal(message, true, new MessageActionListener() {
                            @Override
                            public void onEmpty() {
                                App.instance.showErrorToast(ChatMediaView.this.localize("download_video_failed"));
                            }

                            @Override
                            public void onMessageChanged(Message message, boolean completed) {
                                ChatMediaView.this.shareMessage(message);
                            }
                        });
                    }
                    break;
                case "view_in_gallery":
                    ChatMessageManager.getInstance().openFile(MessageBodyHelper.getLocalPath(message));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a new adapter and attaches it to the pager, which drops any pages the pager already
     * built.
     */
    private void setupAdapter() {
        MediaPagerAdapter mediaAdapter = adapter = new MediaPagerAdapter();
        viewPager.setAdapter(mediaAdapter);
    }

    /**
     * Refreshes the top bar for one message: a date, plus either the channel title, "you" for the
     * user's own messages, or the sender's name.
     */
    private void updateNavigationTitle(Message message) {
        if (message == null) {
            return;
        }
        String msgTime = message.getMsgTime();
        String date;
        // message times are stored in microseconds
        if (CommonUtils.isNumeric(msgTime) && this.chatModel != null) {
            // Dividing by 1000 gives milliseconds for Date. For example, 1700000000000000 becomes
            // 1700000000000.
            Date messageDate = new Date(Long.parseLong(msgTime) / 1000L);
            ChatModel chatModel = this.chatModel;
            if (chatModel != null) {
                date = chatModel.getDate(messageDate);
            } else {
                date = "";
            }
        } else {
            date = "";
        }
        String groupChatSender = message.getGroupChatSender();
        boolean isSender = message.getIsSender();
        ChatModel chatModel = this.chatModel;
        boolean verified = false;
        boolean isChannel = chatModel != null && chatModel.isChannel();
        NavigationView navigationView = this.mNavigationView;
        if (navigationView != null) {
            // Channels always hide the forward button and show the channel title with its verified
            // flag. The title is skipped when it is empty.
            if (isChannel) {
                navigationView.hideForwardButton();
                String title = this.chatModel.getTitle();
                AChat chat = this.chatModel.mChat;
                if (chat instanceof ChannelChat) {
                    verified = ((ChannelChat) chat).isVerified();
                }
                if (title != null && !title.isEmpty()) {
                    this.mNavigationView.setNavBarItemsFlag(title, date, verified);
                }
            } else if (isSender) {
                navigationView.setNavBarItems(localize("you"), date);
            } else {
                ChatModel currentChat = this.chatModel;
                if (currentChat != null) {
                    String senderName = currentChat.getSenderName();
                    // If the chat has no sender name, or the name is only the chat id, a display
                    // name is looked up instead. That lookup uses the normalized group sender when
                    // there is one, and otherwise the chat's sender number.
                    if (StringHelper.isNullOrEmptyString(senderName) || senderName.equals(this.chatModel.getId())) {
                        String senderNumber = this.chatModel.getSenderNumber();
                        String number = groupChatSender != null && !groupChatSender.isEmpty() ? CommonUtils.normalizeContact(groupChatSender)
                                : senderNumber;
                        senderName = ChatContactManager.getInstance().getDisplayName(number, groupChatSender);
                    }
                    this.mNavigationView.setNavBarItems(senderName, date);
                }
            }
        }
        if (!isChannel) {
            // For non-channel chats, an upload status of exactly 8 hides the forward button and
            // every other value shows it.
            if (message.getIsUploading() == 8) {
                this.mNavigationView.hideForwardButton();
            } else {
                this.mNavigationView.showForwardButton();
            }
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        viewPager = new ViewPager(context);
        setupAdapter();
        // On each swipe, running playback is stopped before the new page's details are shown.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                NotificationHub.notifyEvent("STOP_PLAYER");
                AudioPlayer.getInstance().stop();
                ChatMediaView.this.position = page;
                MediaPagerAdapter adapter;
                int count;
                if (ChatMediaView.this.chatModel != null && ChatMediaView.this.chatModel.isChannel() && (adapter = ChatMediaView.this.adapter) != null) {
                    count = adapter.getItemCount();
                } else {
                    Cursor cursor = ChatMediaView.this.cursor;
                    count = cursor != null ? cursor.getCount() : 0;
                }
                // The title is updated only when the page index is inside the current item count.
                if (page >= 0 && page < count) {
                    Message message = ChatMediaView.this.adapter.getMessage(page);
                    ChatMediaView.this.updateNavigationTitle(message);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) {}
        });
        // The pager is added before the background and layout parameters are applied to it.
        addView(viewPager);
        applyBackground();
        layoutPager();
    }

    @Override
    protected void showPopupMenu() {
        int currentItem = viewPager.getCurrentItem();
        // Needs a data source and an in-range current page. Otherwise no popup is shown.
        if (currentItem >= 0 && (cursor != null || this.adapter.messages != null) && this.adapter.getItemCount() > currentItem) {
            MessageOptionsView optionsView = new MessageOptionsView(getContext());
            Message message = this.adapter.getMessage(currentItem);
            String msgType = message.getMsgType();
            // GIF detection runs only for image messages, and every other type passes false.
            boolean isGif = msgType != null && msgType.equalsIgnoreCase("image") ? ImageLoader.isGif(message.getLocalPath()) : false;
            JSONArray options = ChatMessageManager.getInstance().buildMenuOptions(message.getMsgType(), isGif, chatModel.isChannel());
            // Drops the first option returned whenever the list holds more than one entry. A list
            // with a single entry is shown unchanged.
            if (options != null && options.length() > 1) {
                options.remove(0);
            }
            optionsView.setDataSource(options);
            optionsView.listener = new MessageOptionsView.OptionSelectedListener() {
                @Override
                public void onOptionSelected(String option, JSONObject object) {
                    if (ChatMediaView.this.optionsPopup != null) {
                        ChatMediaView.this.optionsPopup.dismiss(new PopupFactory.AnimationListener() {
                            @Override
                            public void onAnimationEnd() {
                                PopupOverlay.getInstance().removePopup(ChatMediaView.this.optionsPopup);
                            }
                        });
                    }
                    // The option runs straight away, without waiting for the popup's dismiss
                    // animation to finish.
                    ChatMediaView.this.handleOption(option, message);
                }
            };
            (optionsPopup = new PopupFactory.Popup(getContext())).setContentView(optionsView);
            PopupOverlay.getInstance().showPopup(optionsPopup.build());
        }
    }

    /**
     * The pager fills the view, shifted down by a 56dp top margin that is converted to pixels.
     */
    protected void layoutPager() {
        int dpToPx = dpToPx(56);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx;
        viewPager.setLayoutParams(params);
    }

    @Override
    public void onNavBarClick(int id, JSONObject object) {
        super.onNavBarClick(id, object);
        // Nav bar item 16 opens a contact picker. The contacts picked there are passed to
        // forwardCurrentMessage.
        if (id == 16) {
            ChatView2 contactPicker = new ChatView2(getContext());
            contactPicker.setTitle(localize("forward_to"));
            contactPicker.setContactsSource(true);
            contactPicker.selectionListener = list -> forwardCurrentMessage(list);
            setNavigationViewItemState(contactPicker, true);
        }
    }

    /**
     * Rebuilds the adapter so the pages are made again under the new theme. The old message list
     * and cache move across, so cursor rows keep the same Message objects.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        MediaPagerAdapter oldAdapter = adapter;
        setupAdapter();
        adapter.messages = oldAdapter.messages;
        adapter.messageCache = oldAdapter.messageCache;
        adapter.notifyDataSetChanged();
        applyBackground();
    }

    /**
     * Must run after initContext, because it needs the adapter. Non-channel chats load their media
     * cursor here, while channels wait for setDataSource. The position is only stored here; the
     * pager moves to it later.
     */
    public void setChat(ChatModel chatModel, int position) {
        this.chatModel = chatModel;
        if (chatModel != null && !chatModel.isChannel()) {
            cursor = DatabaseHub.messageRepository.getMediaCursor(this.chatModel.getId());
            adapter.notifyDataSetChanged();
        }
        this.position = position;
    }

    /**
     * Shares the message through the system share chooser. Missing local paths fall back to the
     * remote file URL, and videos prefer a cached copy when one exists.
     */
    public void shareMessage(Message message) {
        if (message == null) {
            return;
        }
        String path = MessageBodyHelper.getLocalPath(message);
        if (path.isEmpty()) {
            path = MessageBodyHelper.getFileUrl(message);
        }
        if ("video".equals(message.getMsgType())) {
            String cachedPath = MediaFileHelper.getCachedVideoPath(path);
            if (!StringHelper.isNullOrEmptyString(cachedPath)) {
                path = cachedPath;
            }
        }
        String mimeType = MediaTransfer.getMimeType(path);
        if (path != null) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            File file = new File(path);
            // If a file exists at the path, a file Uri is used. Otherwise the path is parsed as a
            // Uri, which covers remote URLs.
            intent.putExtra("android.intent.extra.STREAM", file.exists() ? Uri.fromFile(file) : Uri.parse(path));
            // An empty or unknown MIME type falls back to image/jpeg.
            intent.setType(mimeType == null || mimeType.isEmpty() ? "image/jpeg" : mimeType);
            if ("image".equals(message.getMsgType()) || "video".equals(message.getMsgType())) {
                String caption = MessageBodyHelper.getCaption(message);
                if (!StringHelper.isNullOrEmptyString(caption)) {
                    intent.putExtra("caption", caption);
                }
            }
            getContext().startActivity(Intent.createChooser(intent, localize("send")));
        }
    }

    /**
     * Gives the adapter the message list used when there is no cursor, such as for channels. It
     * then jumps to the stored position when that position is inside the list.
     */
    public void setDataSource(List<Message> messages) {
        MediaPagerAdapter adapter = this.adapter;
        adapter.messages = messages;
        adapter.notifyDataSetChanged();
        int position = this.position;
        // Position 0 is skipped because the pager already starts on the first page.
        if (position > 0 && position < this.adapter.getItemCount()) {
            viewPager.setCurrentItem(this.position);
        }
    }

    @Override
    public void viewWillAppear(Boolean isReturning) {
        super.viewWillAppear(isReturning);
        mNavigationView.showBackButton();
        mNavigationView.setTitle("");
        mNavigationView.hideInfoView();
        mNavigationView.showExtraButton();
        mNavigationView.setTitleColor(-1);
        mNavigationView.hideSearchButton();
        ChatModel chatModel = this.chatModel;
        if (chatModel != null && !chatModel.isChannel()) {
            mNavigationView.showForwardButton();
        }
        mNavigationView.setNavigationBarBackgroundColor(getColor("player_overlay"));
        // Only a fresh appearance, not a return, moves to the stored page and refreshes the title.
        // Returning keeps whatever page the user left on.
        if (!isReturning) {
            int position = this.position;
            if (position >= 0 && position < adapter.getItemCount()) {
                viewPager.setCurrentItem(this.position);
            }
            int currentItem = viewPager.getCurrentItem();
            int count = 0;
            ChatModel currentChat = this.chatModel;
            if (currentChat != null && currentChat.isChannel()) {
                count = adapter.getItemCount();
            } else {
                Cursor cursor = this.cursor;
                if (cursor != null) {
                    count = cursor.getCount();
                }
            }
            if (currentItem >= 0 && count > currentItem) {
                updateNavigationTitle(adapter.getMessage(currentItem));
            }
        }
    }

    @Override
    public void viewWillDisappear(Boolean isCovered) {
        super.viewWillDisappear(isCovered);
        // The cursor is closed only when isCovered is false. While covered, it stays open for when
        // the view comes back.
        if (cursor != null && !isCovered) {
            cursor.close();
        }
        AudioPlayer.getInstance().stop();
        NotificationHub.dispatch("STOP_PLAYER", !isCovered);
    }

    public ChatMediaView(@NonNull Context context) {
        super(context);
    }

    private void applyBackground() {
        setBackgroundColor(getColor("text_color"));
    }

    /**
     * Pager adapter over the cursor or, when there is no cursor, the message list. Every view type
     * is shown by the same ChatMediaPart.
     */
    public class MediaPagerAdapter extends ViewHolderPagerAdapter<MediaPagerAdapter.MediaViewHolder> {
        /**
         * Message objects built from cursor rows, keyed by message id, so that going back to a row
         * reuses its object.
         */
        public HashMap<String, Message> messageCache;
        /**
         * Messages shown when there is no cursor. Cursor reads also append each newly built
         * message here.
         */
        public List<Message> messages;

        @Override
        public int getItemCount() {
            Cursor cursor = ChatMediaView.this.cursor;
            if (cursor != null) {
                return cursor.getCount();
            }
            List<Message> messages = this.messages;
            if (messages != null) {
                return messages.size();
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            Message message = getMessage(position);
            if (message != null && message.getMsgType() != null) {
                String msgType = message.getMsgType();
                switch (msgType) {
                    case "audio":
                        return 2;
                    case "image":
                        return 0;
                    case "video":
                        return 1;
                    default:
                        break;
                }
            }
            return super.getItemViewType(position);
        }

        public Message getMessage(int position) {
            if (ChatMediaView.this.cursor != null) {
                return getMessageFromCursor(position);
            }
            List<Message> messages = this.messages;
            if (messages != null) {
                // No range check happens here, so callers check the index against getItemCount
                // first.
                return messages.get(position);
            }
            return null;
        }

        /**
         * Moves the cursor to the row and copies its columns into a Message. It returns null when
         * there is no cursor.
         */
        public Message getMessageFromCursor(int position) {
            Cursor cursor = ChatMediaView.this.cursor;
            if (cursor == null) {
                return null;
            }
            cursor.moveToPosition(position);
            int localPathIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.LocalPath.columnName);
            int thumbImageIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.ThumbImage.columnName);
            int captionIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.Caption.columnName);
            int msgBodyIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.MsgBody.columnName);
            int chatUserIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.ChatUser.columnName);
            int groupChatSenderIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.GroupChatSender.columnName);
            int isSenderIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.IsSender.columnName);
            int msgTimeIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.MsgTime.columnName);
            int midIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.Mid.columnName);
            int msgTypeIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.MsgType.columnName);
            int isUploadingIndex = ChatMediaView.this.cursor.getColumnIndex(MessageDao.Properties.IsUploading.columnName);
            String localPath = ChatMediaView.this.cursor.getString(localPathIndex);
            ChatMediaView.this.cursor.getString(thumbImageIndex);
            String caption = ChatMediaView.this.cursor.getString(captionIndex);
            String msgBody = ChatMediaView.this.cursor.getString(msgBodyIndex);
            String chatUser = ChatMediaView.this.cursor.getString(chatUserIndex);
            String groupChatSender = ChatMediaView.this.cursor.getString(groupChatSenderIndex);
            int isSender = ChatMediaView.this.cursor.getInt(isSenderIndex);
            String msgTime = ChatMediaView.this.cursor.getString(msgTimeIndex);
            String mid = ChatMediaView.this.cursor.getString(midIndex);
            String msgType = ChatMediaView.this.cursor.getString(msgTypeIndex);
            int isUploading = ChatMediaView.this.cursor.getInt(isUploadingIndex);
            HashMap<String, Message> cache = messageCache;
            Message message;
            // The first read of an id creates a Message, caching it and appending it to messages.
            // Later reads reuse that object.
            if (cache != null && cache.containsKey(mid)) {
                message = messageCache.get(mid);
            } else {
                message = new Message();
                if (messageCache == null) {
                    messageCache = new HashMap<>();
                }
                if (messages == null) {
                    messages = new ArrayList<>();
                }
                messageCache.put(mid, message);
                messages.add(message);
            }
            // The fields are rewritten on every read, even for cached messages, so the object
            // always matches the row just read.
            message.setLocalPath(localPath);
            message.setCaption(caption);
            // The database stores the sender flag as an integer, and only 1 counts as true.
            message.setIsSender(isSender == 1);
            message.setChatUser(chatUser);
            message.setMid(mid);
            message.setMsgType(msgType);
            message.setGroupChatSender(groupChatSender);
            message.setMsgTime(msgTime);
            message.setMsgBody(msgBody);
            message.setIsUploading(isUploading);
            return message;
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            // One ChatMediaPart serves every view type. setMessage picks which of its children to
            // show.
            ChatMediaPart mediaPart = new ChatMediaPart(ChatMediaView.this.getContext());
            return new MediaViewHolder(mediaPart);
        }

        @Override
        protected void onAttachedViewHolder(ViewHolderPagerAdapter.ViewHolder holder) {}

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            holder.mediaPart.setMessage(getMessage(position));
        }

        /**
         * Holds the page view cast to ChatMediaPart, so binding can reach it directly.
         */
        public class MediaViewHolder extends ViewHolderPagerAdapter.ViewHolder {
            ChatMediaPart mediaPart;

            public MediaViewHolder(View view) {
                super(view);
                mediaPart = (ChatMediaPart) view;
            }
        }
    }

    /**
     * Single page that holds an image view, a video view and an audio view. It shows at most one
     * of them, based on the message type.
     */
    public class ChatMediaPart extends BaseView {
        protected CaptionedImageView imageView;
        protected ChatVideoView videoView;
        protected MediaMessageView audioView;

        public ChatMediaPart(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            addView(imageView = new CaptionedImageView(context));
            (videoView = new ChatVideoView(context)).hideControls();
            addView(videoView);
            videoView.setVisibility(View.INVISIBLE);
            (audioView = new MediaMessageView(context)).hideCloseButton();
            addView(audioView);
            layoutChildren();
            setBackgroundColor(getColor("black"));
        }

        public void layoutChildren() {
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(imageParams);
            FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            videoView.setLayoutParams(videoParams);
            FrameLayout.LayoutParams audioParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The audio view leaves a 100dp gap at the bottom of the page. The image and video
            // views fill the page.
            audioParams.bottomMargin = dpToPx(100);
            audioView.setLayoutParams(audioParams);
        }

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            imageView.onThemeChanged(theme);
            videoView.onThemeChanged(theme);
            audioView.onThemeChanged(theme);
        }

        /**
         * Resets the page and shows one message. Any exception stops binding at that point, and
         * the page keeps the visibility state it had reached.
         */
        public void setMessage(Message message) {
            if (message == null) {
                return;
            }
            try {
                // Video is paused and every child is hidden first, so a reused page never shows
                // the previous message's media.
                videoView.pausePlayback();
                videoView.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                audioView.setVisibility(View.INVISIBLE);
                Bitmap bitmap = null;
                String thumbnail = message.getThumbImage();
                String localPath = MessageBodyHelper.getLocalPath(message);
                // Channel messages with no local file fall back to the remote file URL.
                if (localPath.isEmpty() && ChatMediaView.this.chatModel.isChannel()) {
                    localPath = MessageBodyHelper.getFileUrl(message);
                }
                // For non-channel chats, a video that isVideoFileCorrupted reports as bad makes
                // the method return early. All three children stay hidden.
                if (!ChatMediaView.this.chatModel.isChannel() && isVideoFileCorrupted(localPath) && message.getMsgType().equals("video")) {
                    return;
                }
                String caption = MessageBodyHelper.getCaption(message);
                String date = "";
                String msgTime = message.getMsgTime();
                if (CommonUtils.isNumeric(msgTime) && ChatMediaView.this.chatModel != null) {
                    Date messageDate = new Date(Long.parseLong(msgTime) / 1000L);
                    if (ChatMediaView.this.chatModel != null) {
                        date = ChatMediaView.this.chatModel.getDate(messageDate);
                    }
                }
                message.getChatUser();
                String groupChatSender = message.getGroupChatSender();
                String msgType = message.getMsgType();
                boolean isSender = message.getIsSender();
                // A non-empty thumbnail is decoded into a bitmap. Images use it as the placeholder
                // while the full file loads.
                if (thumbnail != null && !thumbnail.isEmpty()) {
                    // try standard Base64 first, then the URL-safe alphabet
                    byte[] bytes = decodeBase64(thumbnail, 0);
                    if (bytes == null) {
                        bytes = decodeBase64(thumbnail, 8);
                    }
                    if (bytes != null) {
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                }
                if (msgType != null) {
                    switch (msgType) {
                        case "image":
                            imageView.setVisibility(View.VISIBLE);
                            if (ImageLoader.isGif(localPath)) {
                                ImageLoader.loadGif(localPath, imageView.getImage());
                            } else {
                                ImageLoader.loadWithBitmapPlaceholder(localPath, bitmap, imageView.getImage());
                            }
                            imageView.setCaption(caption);
                            break;
                        case "video":
                            videoView.setVisibility(View.VISIBLE);
                            String hasVideo;
                            // Non-channel videos are checked with MediaMetadataRetriever, and
                            // anything other than "yes" for has-video shows the broken image.
                            // Channel videos skip the check and are treated as having video.
                            if (!ChatMediaView.this.chatModel.isChannel()) {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(getContext(), Uri.parse(localPath));
                                hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                            } else {
                                hasVideo = "yes";
                            }
                            if (hasVideo != null && hasVideo.equals("yes")) {
                                videoView.setVideoUri(Uri.parse(localPath));
                            } else {
                                videoView.showBrokenImage();
                            }
                            videoView.showCaption(caption);
                            break;
                        case "audio":
                            audioView.setVisibility(View.VISIBLE);
                            audioView.setAudioMessage(message, localPath);
                            break;
                        default:
                            break;
                    }
                }
                NavigationView navigationView = this.mNavigationView;
                if (navigationView != null) {
                    // The page's own nav bar shows "you" for the user's own messages. Otherwise it
                    // shows the display name found from the group sender or the chat's sender
                    // number.
                    if (isSender) {
                        navigationView.setNavBarItems(localize("you"), date);
                    } else if (ChatMediaView.this.chatModel != null) {
                        String senderNumber = ChatMediaView.this.chatModel.getSenderNumber();
                        String number = groupChatSender != null && !groupChatSender.isEmpty() ? CommonUtils.normalizeContact(groupChatSender)
                                : senderNumber;
                        this.mNavigationView.setNavBarItems(ChatContactManager.getInstance().getDisplayName(number, groupChatSender), date);
                    }
                }
            } catch (Exception ignored) {}
        }

        /**
         * Returns null instead of throwing when the text is not valid for these flags, so the
         * caller can try another alphabet.
         */
        private byte[] decodeBase64(String value, int flags) {
            try {
                return Base64.decode(value, flags);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
