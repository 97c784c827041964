/*
 * Shows the info screen for one sent message: the message bubble over the chat wallpaper with a
 * date header, then a read section and a delivered section that list contacts with the time each
 * one read or received it. showMessage stores the message and chat, sets up the bubble and hands
 * loadStatuses to the chat queue. loadStatuses turns database status rows into contact and date
 * pairs in reads and deliveries, then posts updateStatusDates back to the main thread, which fills
 * both sections through populateStatusList. Chats of type Chat get collapsed sections with a time
 * summary, and other chats get expanded lists. The same load runs again when Core reports a status
 * change for this message or a chat-change notification matches chatModel, while a
 * getMessageStatusDetail core response replaces both lists directly.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.MsgStatus;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.ETDateHeader;
import com.ixnenex.octochat.core.cells.chat.ETOutGoingMessage;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import avatar.AvatarView;
import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.event.CoreResult;
import app.event.StatusDetailItem;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.call2.MediaTransfer;
import app.events2.NotificationHub;
import app.service.message.ServiceEnvelope;
import app.config.ThemeHelper;
import app.util.CommonUtils;
import app.util.Logger2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own Core status observer. It is added in viewWillAppear and removed in
 * viewWillDisappear, so status callbacks only arrive while the screen is showing.
 */
public class MessageStatusView extends NavBarMenuView implements Core.MessageStatusListener {

    private static final String TAG = MessageStatusView.class.getSimpleName();

    /**
     * Holds the array most recently built by populateStatusList. The same instance is handed to
     * one section as its statusItems, and a new array is made on each non-empty call, so the two
     * sections never share one.
     */
    protected JSONArray adapterData;

    /**
     * Each pair is a contact and the moment that contact read the message. loadStatuses assigns
     * these lists on the chat queue thread, handleCoreResponse assigns them on the main thread,
     * and updateStatusDates reads them on the main thread.
     */
    protected List<Pair<Contact, Date>> reads;
    protected List<Pair<Contact, Date>> deliveries;

    /**
     * Full formatted date and time of the read and delivered summaries, kept so onThemeChanged can
     * redo the highlight after colours change.
     */
    private String readDateText;
    private String deliveredDateText;

    /**
     * Only the HH:mm part. It is passed to highlightText together with the matching full date
     * text.
     */
    private String readTimeText;
    private String deliveredTimeText;

    protected ScrollView scrollView;
    protected LinearLayout contentLayout;

    protected ETDateHeader dateHeader;
    protected ETOutGoingMessage messageView;

    protected StatusSection deliveredSection;
    protected StatusSection readSection;

    protected ImageView wallpaperView;
    protected FrameLayout headerContainer;
    protected FrameLayout messageContainer;
    protected TextView statusLabel;
    /**
     * Not assigned anywhere in this class. When it is non-null, handleNotification takes its mChat
     * in place of the chat field.
     */
    protected ChatModel pendingChatModel;

    /**
     * Stays null until showMessage accepts a message, so onMessageStatusChanged ignores every
     * callback before that.
     */
    private Message message;

    private AChat chat;
    /**
     * Set only through setChatModel. When it or its id is null, NOTIFY_CHATS_CHANGED notifications
     * never trigger a reload.
     */
    protected ChatModel chatModel;

    /**
     * A titled block with an icon, summary text, divider and a RecyclerView of contact rows.
     * setExpanded switches it between the collapsed form (icon and summary) and the expanded form
     * (list). Its statusItems field is written from outside by populateStatusList.
     */
    public class StatusSection extends BaseView {

        /**
         * Reads the enclosing section's statusItems at bind and count time, so assigning a new
         * array and calling notifyDataSetChanged is what updates the rows.
         */
        public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {

            @Override
            public void onBindViewHolder(StatusViewHolder statusViewHolder, int i) {
                // This is true only for the last position; for example, with 3 items only i = 2
                // gives 3 - 2 = 1, so only the last row hides its divider.
                if (getItemCount() - i == 1) {
                    statusViewHolder.itemView.setDividerHidden(true);
                    statusViewHolder.itemView.setData(statusItems.optJSONObject(i));
                } else {
                    statusViewHolder.itemView.setData(statusItems.optJSONObject(i));
                }
            }

            @Override
            public StatusViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // Rows are built in code for every view type; the type argument i is not used.
                StatusItemView statusItemView = new StatusItemView(viewGroup.getContext());
                return new StatusViewHolder(statusItemView);
            }

            @Override
            public int getItemCount() {
                // A null array gives zero rows, and populateStatusList sets null when it has no
                // statuses for the section.
                return statusItems == null ? 0 : statusItems.length();
            }

            class StatusViewHolder extends RecyclerView.ViewHolder {

                StatusItemView itemView;

                StatusViewHolder(@NonNull View itemView) {
                    super(itemView);
                    // The cast relies on onCreateViewHolder, which always passes a StatusItemView.
                    this.itemView = (StatusItemView) itemView;
                }
            }

        }


        /**
         * One contact row of fixed 52dp height: avatar at the start, name after it, date and time
         * at the end, and a divider along the bottom.
         */
        public class StatusItemView extends BaseView {

            protected AvatarView avatarView;
            protected TextView nameText;
            protected View divider;
            protected TextView dateText;

            public StatusItemView(@NonNull Context context) {
                super(context);
            }

            @Override
            protected void initContext(Context context) {
                // Every child is created before layoutItem runs, because layoutItem measures
                // dateText and sets layout params on each of them.
                super.initContext(context);
                avatarView = new AvatarView(context);
                // Shows the default person icon until setData loads a picture.
                int idAvatar = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
                avatarView.setImageResource(idAvatar);


                addView(avatarView);

                nameText = new TextView(context);
                // The name is single-line and ellipsized at the end, so a long name is cut short
                // rather than running under the date.
                applyFont(nameText, Typeface.NORMAL, 14, getColor("navigation_title"));
                nameText.setSingleLine();
                nameText.setEllipsize(TextUtils.TruncateAt.END);
                addView(nameText);
                if (isRtlLayout()) {
                    nameText.setTextDirection(TextView.TEXT_DIRECTION_ANY_RTL);
                }

                divider = new View(context);
                divider.setBackgroundColor(getColor("separator_top"));
                addView(divider);

                dateText = new TextView(context);
                dateText.setText("yyyy/mm/dd hh:mm"); //mock
                applyFont(dateText, Typeface.NORMAL, 10, getColor("about_color"));
                addView(dateText);

                layoutItem();
            }

            public void setDividerHidden(boolean hidden) {
                if (hidden) {
                    divider.setVisibility(GONE);
                } else {
                    divider.setVisibility(VISIBLE);
                }
            }

            protected void layoutItem() {
                // Sizes in dp. text_start is 16 + 28 + 16 = 60dp, and the name and divider both
                // use it so the divider lines up under the text and not the avatar.
                int item_height = dpToPx(52);
                int big_marg = dpToPx(16);
                int avatar_size = dpToPx(28);
                int text_start = big_marg + avatar_size + dpToPx(16);
                int lineHeight = dpToPx(22);
                int spaceBetweenLines = dpToPx(5);
                int dividerHeight = dpToPx(1);
                int margTop = dpToPx(10);

                FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatar_size, avatar_size);
                avatarParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                avatarParams.setMarginStart(big_marg);
                avatarView.setLayoutParams(avatarParams);

                // Measures with an unspecified size (0, 0), so the width comes from the text
                // dateText holds at this moment. The real date set later in setData does not
                // change the margin.
                dateText.measure(0,0);
                FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, lineHeight);
                nameParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                nameParams.setMarginStart(text_start);
                // The name's end margin is the measured date width plus 16dp, which keeps the name
                // clear of the date text.
                nameParams.setMarginEnd(dateText.getMeasuredWidth() + dpToPx(16));
                nameText.setLayoutParams(nameParams);
                nameText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                // dateText spans the full width and uses END gravity, so its text sits at the end
                // edge whatever its length.
                FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, lineHeight);
                dateParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                dateParams.setMarginEnd(big_marg);
                dateText.setLayoutParams(dateParams);
                dateText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dividerHeight);
                dividerParams.gravity = Gravity.START | Gravity.BOTTOM;
                dividerParams.setMarginStart(text_start);
                divider.setLayoutParams(dividerParams);

                // The row sets its own params: full width, 52dp tall.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, item_height);
                this.setLayoutParams(params);
            }

            @Override
            public void onThemeChanged(String theme) {
                // Recolours the texts and divider; the avatar image is left as it is.
                super.onThemeChanged(theme);
                nameText.setTextColor(getColor("navigation_title"));
                dateText.setTextColor(getColor("about_color"));
                divider.setBackgroundColor(getColor("separator_top"));
            }

            @Override
            public void setData(JSONObject data) {
                super.setData(data);

                // With null data the method returns after the base call, and the row keeps
                // whatever name, date and avatar it already showed.
                if (data == null) {
                    return;
                }
                nameText.setText(data.optString("name"));
                dateText.setText(data.optString("date"));

                // The time passed here is the HH:mm ending of the date string. Both come from the
                // same Date in populateStatusList, for instance the pattern "dd/MM/yyyy HH:mm"
                // ends in "HH:mm".
                highlightText(dateText, data.optString("time"), data.optString("date"), getColor("navigation_title"));

                // A missing or empty picture falls back to the default icon, which also replaces
                // an avatar left over from a reused row.
                if (data.has("picture") && !StringUtils.isNullOrEmpty(data.optString("picture"))) {
                    String picture = data.optString("picture");
                    // Values that start with "http" (https included) are used as they are.
                    // Anything else is treated as a media path and turned into a URL by
                    // MediaTransfer.buildUrl.
                    if (picture != null && !picture.startsWith("http")) {
                        picture = MediaTransfer.buildUrl(picture);
                    }
                    ImageLoader.loadWithEmptySignature(picture, avatarView);
                } else {
                    avatarView.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
                }
            }
        }

        protected RecyclerView list;
        protected StatusAdapter adapter;
        protected LinearLayoutManager layoutManager;
        /**
         * Row data for the adapter: objects with name, picture, date and time strings. Null means
         * an empty list.
         */
        protected JSONArray statusItems;
        protected TextView titleText;
        protected ImageView iconView;
        protected TextView summaryText;

        /**
         * Remembered so onThemeChanged can restore the title colours that match the current state.
         */
        private boolean expanded;
        private View divider;

        public StatusSection(@NonNull Context context) {
            super(context);
        }

        private void showList() {
            // Expanded state: the list shows, the summary and icon hide, and the title takes
            // header colours.
            list.setVisibility(VISIBLE);
            summaryText.setVisibility(GONE);
            iconView.setVisibility(GONE);
            setTitleColor(true);
        }

        private void showSummary() {
            // Collapsed state: the summary and icon show, the list hides, and the title gets plain
            // colours on a transparent background.
            list.setVisibility(GONE);
            summaryText.setVisibility(VISIBLE);
            iconView.setVisibility(VISIBLE);
            setTitleColor(false);
        }

        /**
         * Each call makes a new adapter. Because the rows live in the statusItems field, the new
         * adapter shows the same rows.
         */
        private void setupAdapter() {
            adapter = new StatusAdapter();
            list.setAdapter(adapter);
        }

        private void setTitleColor(boolean isExpanded) {
            // Expanded titles act as a shaded section header with about_color text. Collapsed
            // titles use navigation_title text with no background.
            if (isExpanded) {
                titleText.setTextColor(getColor("about_color"));
                titleText.setBackgroundColor(getColor("separator_bg"));
            } else {
                titleText.setTextColor(getColor("navigation_title"));
                titleText.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            iconView = new ImageView(context);
            this.addView(iconView);

            titleText = new TextView(context);
            applyFont(titleText, Typeface.NORMAL, 14, getColor("navigation_title"));
            this.addView(titleText);

            summaryText = new TextView(context);
            applyFont(summaryText, Typeface.NORMAL, 10, getColor("about_color"));
            this.addView(summaryText);

            divider = new View(context);
            divider.setBackgroundColor(getColor("separator_top"));
            this.addView(divider);

            list = new RecyclerView(context);
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            // The adapter is attached before the layout manager. The list is also made
            // non-focusable, so it does not take focus inside the outer screen.
            setupAdapter();
            list.setLayoutManager(layoutManager);
            list.stopScroll();
            list.setFocusable(false);
            this.addView(list);
        }

        /**
         * Positions depend on the icon's visibility, so this must run after showList or
         * showSummary; setExpanded keeps that order. With the icon shown, the icon is 22dp, the
         * title starts at 16 + 22 + 16 = 54dp and the list starts at 16 * 2 + 22 + 1 = 55dp.
         */
        public void layoutViews() {
            int iconSize = dpToPx(22);
            int bigMarg = dpToPx(16);
            int itemHeight = dpToPx(22);
            int summaryTop = dpToPx(16);
            int lineHeight = getSeparatorHeight();
            int listTop = summaryTop * 2 + itemHeight + dpToPx(1);
            // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT, so with the icon the title
            // wraps its text.
            int widthIcons = -2;
            int textStart = 0;

            titleText.setPaddingRelative(0, 0, 0, 0);
            // Without an icon the title becomes a full-width section header
            if(iconView.getVisibility() != View.VISIBLE) {
                // Without the icon: size 0, margins 0, a 30dp title and the list at 30 + 1 = 31dp.
                // The 16dp start now comes from the title's padding.
                iconSize = 0;
                summaryTop = 0;
                textStart = bigMarg;
                titleText.setPaddingRelative(textStart, 0, 0, 0);

                bigMarg = 0;
                itemHeight = dpToPx(30);
                widthIcons = ViewGroup.LayoutParams.MATCH_PARENT;
                listTop = itemHeight + dpToPx(1);
            }
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            iconParams.gravity = Gravity.START;
            iconParams.topMargin = summaryTop;
            iconParams.setMarginStart(bigMarg);
            iconView.setLayoutParams(iconParams);

            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(widthIcons, itemHeight);
            titleParams.gravity = Gravity.START;
            // Recomputed for both cases, 54dp with the icon and 0 without, so the 16 assigned
            // above only feeds the padding.
            textStart = bigMarg + iconSize + bigMarg;
            titleParams.setMarginStart(textStart);
            titleParams.topMargin = summaryTop;
            titleText.setLayoutParams(titleParams);
            titleText.setGravity(Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams summaryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, itemHeight);
            summaryParams.gravity = Gravity.END;
            summaryParams.setMarginEnd(bigMarg);
            summaryParams.topMargin = summaryTop;
            summaryText.setLayoutParams(summaryParams);
            summaryText.setGravity(Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, lineHeight);
            // Puts the divider directly above the list. With the icon it starts at 55dp minus the
            // separator height.
            lineParams.topMargin = listTop - lineHeight;
            lineParams.setMarginStart(textStart);
            divider.setLayoutParams(lineParams);

            FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            listParams.topMargin = listTop;
            list.setLayoutParams(listParams);
        }

        public void setExpanded(boolean status) {
            // The flag is stored first so a later theme change colours the title for this state.
            expanded = status;
            if (status) {
                showList();
            } else {
                showSummary();
            }
            layoutViews();
        }

        public void setIcon(int idIcon) {
            iconView.setImageResource(idIcon);
        }

        public void setTitle(String title) {
            titleText.setText(title);
        }

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            if (titleText != null) {
                // Every child is null-checked before use.
                setTitleColor(expanded);
            }
            if (summaryText != null) {
                summaryText.setTextColor(getColor("about_color"));
            }
            if (divider != null) {
                divider.setBackgroundColor(getColor("separator_top"));
            }
            // A new adapter is made so rows are rebuilt with the new theme colours. The rows in
            // statusItems are reused.
            setupAdapter();
            adapter.notifyDataSetChanged();
            setBackgroundColor(getColor("app_bg"));
        }
    }

    public MessageStatusView(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds the tree ScrollView > vertical contentLayout > header, status label, read section,
     * delivered section. In the header the wallpaper is added first so it draws behind the
     * message, and the date header is added last so it draws on top.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new ScrollView(context);
        this.addView(scrollView);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        messageContainer = new FrameLayout(context);
        messageView = new ETOutGoingMessage(context);

        headerContainer = new FrameLayout(context);
        wallpaperView = new ImageView(context);
        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerContainer.addView(wallpaperView);
        headerContainer.addView(messageContainer);
        messageContainer.addView(messageView);

        contentLayout.addView(headerContainer);
        dateHeader = new ETDateHeader(context);
        headerContainer.addView(dateHeader);

        statusLabel = new TextView(context);
        // The label is upper-cased from the localized "status" string.
        statusLabel.setText(localize("status").toUpperCase());
        applyFont(statusLabel, Typeface.NORMAL, 12, getColor("about_color"));
        contentLayout.addView(statusLabel);

        // Read is added before delivered, so read appears above delivered on screen.
        readSection = new StatusSection(context);
        readSection.setIcon(ThemeHelper.getThemedIcon("read_status"));
        readSection.setBackgroundColor(getColor("app_bg"));
        contentLayout.addView(readSection);

        deliveredSection = new StatusSection(context);
        deliveredSection.setIcon(ThemeHelper.getThemedIcon("delivered_status"));
        deliveredSection.setBackgroundColor(getColor("app_bg"));
        contentLayout.addView(deliveredSection);

        // The bubble is put in info mode here already, and showMessage sets it again after
        // setupMessage.
        messageView.setInfoMode(true);
        headerContainer.setBackgroundColor(getColor("default_wp_bg"));
        setBackgroundColor(getColor("edit_profile_bg"));

        // Runs last because it sets params on every view created above.
        layoutViews();
    }

    /**
     * Reads the stored wallpaper type and value and passes them to applyWallpaper(String, String).
     */
    private void applyWallpaper() {
        AppPreferences prefs = AppPreferences.instance;
        String wallpaperType = prefs.getJsonString("wallpaper_type");
        String wallpaperValue = prefs.getJsonString("wallpaper_value");
        applyWallpaper(wallpaperType, wallpaperValue);
    }

    @Override
    public void onMessageStatusChanged(String chatId, String messageId, String status, String updateTime) {
        if (message != null) {
            String msgId = message.getId();
            if (msgId != null && msgId.equals(messageId)) {
                postToMainThread(() -> refreshMessage());
            }
        }
    }

    /**
     * Reached through the HANDLE_CORE_RESPONSE notification. Only "getMessageStatusDetail" with a
     * StatusDetailItem event is handled; it replaces both lists and refills the sections directly,
     * so the individual summaries and section visibility stay as they were.
     */
    public void handleCoreResponse(ServiceEnvelope resp) {
        String action = resp.request.action;
        CoreResult event = resp.event;
        switch (action) {
            case "getMessageStatusDetail":
                if (event instanceof StatusDetailItem) {
                    StatusDetailItem statusDetail = (StatusDetailItem) resp.event;
                    deliveries = statusDetail.getDetail().getDeliveries();
                    reads = statusDetail.getDetail().getReads();
                    populateStatusList(deliveries, true);
                    populateStatusList(reads, false);
                }
                break;
        }
    }

    /**
     * Reloads with the stored message and chat, which showMessage set earlier.
     */
    private void refreshMessage() {
        showMessage(message, chat);
    }

    /**
     * Returns null when the id or time is null or when neither contact manager knows the id, and
     * callers skip null results. ContactManager is asked first and ChatContactManager second.
     */
    private Pair<Contact, Date> parseStatusPair(String jID, String time) {
        if (jID != null && time != null) {
            // The stored time is in microseconds (DateHelper.normalizeTimestamp), so dividing by
            // 1000 gives the milliseconds Date takes. For "1700000000000000" the Date gets
            // 1700000000000 ms. A time that is not a plain integer throws NumberFormatException
            // here, on the chat queue thread.
            long timeSeconds = Long.parseLong(time) / 1000;
            Contact contact = ContactManager.INSTANCE.getContactFromId(jID);
            if (contact == null) {
                contact = ChatContactManager.getInstance().getContactById(jID);
            }
            if (contact != null) {
                return new Pair<>(contact, new Date(timeSeconds));
            } else {
                Logger2.error(TAG, "contact is Null for jID=" + jID);
            }
        }
        return null;
    }

    private void updateStatusDates(boolean isIndividual, Date seen, Date delivered) {
        // When both lists exist and at least one has entries, only an empty deliveries list hides
        // the delivered section. When both are null or empty, both sections are shown. For
        // example, 2 reads and 0 deliveries hides delivered and leaves read as it is.
        if (reads != null && deliveries != null && (reads.size() != 0 || deliveries.size() != 0)) {
            if (deliveries.size() == 0) {
                deliveredSection.hide();
            }
        } else {
            readSection.show();
            deliveredSection.show();
        }
        // Both section lists are rebuilt from the current fields on every call.
        populateStatusList(deliveries, true);
        populateStatusList(reads, false);

        // Summaries are written only for chats of type Chat. Other chats show the expanded lists
        // instead.
        if (isIndividual) {
            // These use the same patterns as populateStatusList: the date pattern gets the "ar"
            // locale and year-first order in right-to-left layouts, and the time is always HH:mm.
            SimpleDateFormat defaultDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("en"));
            SimpleDateFormat defaultDateFormat1 = new SimpleDateFormat("HH:mm", Locale.forLanguageTag("en"));
            if (isRtlLayout()) {
                defaultDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.forLanguageTag("ar"));
                defaultDateFormat1 = new SimpleDateFormat("HH:mm", Locale.forLanguageTag("ar"));
            }
            // A null date leaves the earlier summary text and the stored strings as they were.
            if (seen != null) {
                readDateText = defaultDateFormat.format(seen);
                readTimeText = defaultDateFormat1.format(seen);
                highlightText(readSection.summaryText, readTimeText, readDateText, getColor("navigation_title"));
            }
            if (delivered != null) {
                deliveredDateText = defaultDateFormat.format(delivered);
                deliveredTimeText = defaultDateFormat1.format(delivered);
                highlightText(deliveredSection.summaryText, deliveredTimeText, deliveredDateText, getColor("navigation_title"));
            }
        }
    }


    /**
     * Runs on QueueRegistry.chatQueue, so the database queries stay off the main thread. Its
     * results reach the views only through the postToMainThread call at the end.
     */
    private void loadStatuses(Message message, AChat chat) {
        Date deliverDate = null;
        Date readDate = null;
        List<MsgStatus> seenStatuses, deliveredStatuses;
        int length, i;

        String messageId = message.getId();
        boolean isGroup = chat instanceof GroupChat;
        boolean isIndividual = chat instanceof Chat;

        // Broadcast chats read statuses with getReceivedStatuses and getSeenStatuses; every other
        // chat reads them by message.
        if (chat instanceof BroadcastChat) {
            deliveredStatuses = DatabaseHub.messageStatusManager.getReceivedStatuses(messageId);
            seenStatuses = DatabaseHub.messageStatusManager.getSeenStatuses(messageId);
        } else {
            deliveredStatuses = DatabaseHub.messageStatusManager.getReceivedByMessage(messageId);
            seenStatuses = DatabaseHub.messageStatusManager.getSeenByMessage(messageId);
        }
        reads = new ArrayList<>();
        deliveries = new ArrayList<>();
        MsgStatus status;
        // Used as a set: each reader's contact id is stored as both key and value so deliveries
        // can check membership with has().
        JSONObject contactIdsRead = new JSONObject();

        if (seenStatuses != null && seenStatuses.size() > 0) {
            length = seenStatuses.size();
            // The lists are reset on every load. With no rows, reads and deliveries stay empty.
            reads = new ArrayList<>();
            for (i = 0; i < length; i++) {
                status = seenStatuses.get(i);
                Pair<Contact, Date> pair = parseStatusPair(status.getJid(), status.getSeenTime());
                if(pair != null) {
                    // Overwritten on each parsed row, so readDate ends as the date of the last row
                    // in list order, which is what the read summary shows.
                    readDate = pair.second;
                    Contact contact = pair.first;
                    if(contact != null) {
                        String contactID = contact.getId();
                        // Ids that are empty or the literal text "null" are not added to the read
                        // set, but the pair is still listed as a read.
                        if(contactID != null && !contactID.isEmpty() && !contactID.equalsIgnoreCase("null")) {
                            JsonUtils.putString(contactIdsRead, contactID, contactID);
                        }
                    }
                    reads.add(pair);
                }
            }
        }

        if (deliveredStatuses != null && deliveredStatuses.size() > 0) {
            length = deliveredStatuses.size();
            deliveries = new ArrayList<>();
            for (i = 0; i < length; i++) {
                status = deliveredStatuses.get(i);
                Pair<Contact, Date> pair = parseStatusPair(status.getJid(), status.getReceivedTime());
                if(pair != null) {
                    Contact contact = pair.first;
                    if(contact != null) {
                        // Set before the group filter, so a row left out of deliveries can still
                        // supply the delivered summary date.
                        deliverDate = pair.second;
                        // In groups, members who already read the message are not listed as delivered
                        if(isGroup) {
                            String contactID = contact.getId();
                            if(!contactIdsRead.has(contactID)) {
                                deliveries.add(pair);
                            }
                        } else {
                            deliveries.add(pair);
                        }
                    }
                }
            }
        }

        // Final copies the lambda can capture, since readDate and deliverDate are reassigned in
        // the loops.
        Date finalReadDate = readDate;
        Date finalDeliverDate = deliverDate;
        postToMainThread(() -> updateStatusDates(isIndividual, finalReadDate, finalDeliverDate));
    }

    /**
     * Always runs on the main thread, because onNotification posts it there.
     */
    private void handleNotification(String message, Object info) {
        switch (message) {
            case "NOTIFY_CHATS_CHANGED":
                if (info instanceof JSONObject) {
                    Logger2.debug(TAG, "inside updateChatCheck=" + info.toString());
                    JSONObject details = (JSONObject) info;

                    if (details.has("chat") && details.has("messageId")) {
                        // The "chat" entry is cast to AChat, and only its id is compared, ignoring
                        // case, with chatModel's id. The messageId entry only has to be present.
                        String chatId = ((AChat) details.opt("chat")).getId();
                        if (chatModel != null && chatModel.getId() != null) {
                            if (chatModel.getId().equalsIgnoreCase(chatId)) {
                                // Reloads using pendingChatModel's chat when it is set, otherwise
                                // the stored chat field.
                                showMessage(this.message, pendingChatModel != null ? pendingChatModel.mChat : chat);
                            }
                        }
                    }
                }
                break;
            case "HANDLE_CORE_RESPONSE":
                handleCoreResponse((ServiceEnvelope) info);
                break;
        }
    }

    @Override
    public void onNotification(String message, Object info) {
        // Every notification is posted to the main thread, and handleNotification ignores any name
        // it does not handle.
        super.onNotification(message, info);

        postToMainThread(() -> handleNotification(message, info));
    }

    /**
     * Chats of type Chat: the label shows, the titles are localized "read_by" and "delivered_at",
     * and both sections collapse to summaries. Others: the label is INVISIBLE, the titles are
     * upper-cased, and both sections expand to lists.
     */
    private void setupLayout(boolean isIndividual) {
        if(isIndividual) {
            statusLabel.setVisibility(VISIBLE);
            readSection.setTitle(localize("read_by"));
            deliveredSection.setTitle(localize("delivered_at"));

            // setExpanded also runs each section's layoutViews, so the icon-based sizes follow the
            // chosen state.
            deliveredSection.setExpanded(false);
            readSection.setExpanded(false);
        } else {
            statusLabel.setVisibility(View.INVISIBLE);
            readSection.setTitle(localize("read_by_txt").toUpperCase());
            deliveredSection.setTitle(localize("delivered_to").toUpperCase());

            deliveredSection.setExpanded(true);
            readSection.setExpanded(true);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }

        // Wallpaper is reapplied from the stored preferences.
        applyWallpaper();

        if (statusLabel != null) {
            statusLabel.setTextColor(getColor("about_color"));
        }
        if (deliveredSection != null) {
            deliveredSection.onThemeChanged(theme);
            // Each section's own theme change resets its summary colour, so the stored time is
            // highlighted again afterwards, but only when a summary was produced.
            if (deliveredTimeText != null && !deliveredTimeText.isEmpty()) {
                highlightText(deliveredSection.summaryText, deliveredTimeText, deliveredDateText, getColor("navigation_title"));
            }
        }
        if (readSection != null) {
            readSection.onThemeChanged(theme);
            if (readTimeText != null && !readTimeText.isEmpty()) {
                highlightText(readSection.summaryText, readTimeText, readDateText, getColor("navigation_title"));
            }
        }
        dateHeader.onThemeChanged(theme);
        messageView.onThemeChanged(theme);
        setBackgroundColor(getColor("edit_profile_bg"));
    }

    /**
     * Sizes are in dp. The screen sits 56dp below the nav bar. The message container starts at 16
     * + 30 + 15 = 61dp and the date header at 24dp. The wallpaper is the measured bubble height
     * plus 42dp plus 30dp tall.
     */
    public void layoutViews() {
        int nav_bar_height = dpToPx(56);
        int section_title_h = dpToPx(30);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, nav_bar_height, 0, 0);
        this.setLayoutParams(params);

        //ScrollView
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollParams);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerContainer.setLayoutParams(containerParams);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int margTop = dpToPx(16)+ section_title_h;
        params.topMargin = margTop + dpToPx(15);
        // scrollParams is the object already given to scrollView, so this 11dp bottom margin still
        // takes effect at the next layout.
        scrollParams.bottomMargin = dpToPx(11);

        messageContainer.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(24);
        dateHeader.setLayoutParams(params);
        dateHeader.layoutHeaderCompact();

        //Message view
        FrameLayout.LayoutParams messagesParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        messagesParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        messageView.setLayoutParams(messagesParams);
        // Measured with unspecified sizes to get the bubble's natural height. showMessage calls
        // this after setupMessage, so the height reflects the current message.
        messageView.measure(0, 0);
        int totalHeight = messageView.getMeasuredHeight() + dpToPx(26+ 16) + section_title_h;
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, totalHeight);
        wallpaperView.setLayoutParams(params);

        // The delivered section gets a 24dp top gap when the label is hidden and none when it is
        // visible, since the label then provides the 30dp spacing.
        int delivered_stat_margin_top = 24;

        if (statusLabel.getVisibility() == View.VISIBLE) {
            delivered_stat_margin_top = 0;
        }

        //Delivered label and list
        delivered_stat_margin_top = dpToPx(delivered_stat_margin_top);
        LinearLayout.LayoutParams deliveredParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        deliveredParams.topMargin = delivered_stat_margin_top;
        deliveredSection.setLayoutParams(deliveredParams);

        //Read label and list
        LinearLayout.LayoutParams readParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        readSection.setLayoutParams(readParams);

        // The label is 30dp tall only when visible and 0 otherwise, so the INVISIBLE state used
        // for non-individual chats takes no space.
        section_title_h = 0;
        if (statusLabel.getVisibility() == VISIBLE) {
            section_title_h = dpToPx(30);
        }
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, section_title_h);
        statusLabel.setLayoutParams(labelParams);
        statusLabel.setGravity(Gravity.CENTER_VERTICAL);
        statusLabel.setPaddingRelative(dpToPx(16), 0, 0, 0);
    }

    public void populateStatusList(List<Pair<Contact, Date>> statuses, boolean isDelivered) {
        // An empty or null list clears the matching section and returns.
        if (statuses == null || statuses.size() == 0) {
            if (isDelivered) {
                deliveredSection.statusItems = null;
                deliveredSection.adapter.notifyDataSetChanged();
            } else {
                readSection.statusItems = null;
                readSection.adapter.notifyDataSetChanged();
            }
            return;
        }

        // A new array per call, so a section keeps its own rows when the other section is filled
        // later.
        adapterData = new JSONArray();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("en"));
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm", Locale.forLanguageTag("en"));
        if (isRtlLayout()) {
            dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.forLanguageTag("ar"));
            dateFormat1 = new SimpleDateFormat("HH:mm", Locale.forLanguageTag("ar"));
        }

        int size = statuses.size();
        for (int i = 0; i < size; i++) {
            JSONObject item = new JSONObject();
            // Date and time come from the same Date, so the time is always the ending of the date
            // text.
            String date = dateFormat.format(statuses.get(i).second);
            String time = dateFormat1.format(statuses.get(i).second);
            Contact contact = statuses.get(i).first;
            String name = null;
            String picURL = null;

            // Contacts without an id produce a row with a null name and picture but still carry
            // the date and time.
            if(contact != null && contact.getId() != null) {

                name = ContactDisplay.getDisplayName(contact);
                // Name fallbacks: the display name; if it is empty or equals the phone number, the
                // locally stored phone name; if that is still empty, ChatContactManager's name for
                // the normalized id.
                if (StringHelper.isNullOrEmptyString(name) || name.equals(contact.getPhoneNumberValue())) {
                    name = DatabaseHub.goChatContactRepository.getLocalPhoneName(contact.getPhoneNumberValue());
                }
                if (StringHelper.isNullOrEmptyString(name)) {
                    name = ChatContactManager.getInstance().getDisplayName(CommonUtils.normalizeContact(contact.getId()), contact.getId());
                }
                picURL = contact.getPictureUrl();
            }

            JsonUtils.putString(item, "name", name);
            JsonUtils.putString(item, "picture", picURL);
            JsonUtils.putString(item, "date", date);
            JsonUtils.putString(item, "time", time);
            adapterData.put(item);

            // The section is assigned and notified on every pass. It always gets the same growing
            // array, so after the loop it holds every row.
            if (isDelivered) {
                deliveredSection.statusItems = adapterData;
                deliveredSection.adapter.notifyDataSetChanged();
            } else {
                readSection.statusItems = adapterData;
                readSection.adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * A null message or one without an id returns with nothing changed. The message and chat are
     * stored before the background load starts, so status callbacks can match and refreshes can
     * reuse them.
     */
    public void showMessage(Message message, AChat chat) {
        if (message == null || message.getId() == null) {
            return;
        }

        this.message = message;
        this.chat = chat;
        applyWallpaper();
        // The load runs while the rest of this method sets up the bubble on the main thread. Its
        // summary and lists arrive later through the posted updateStatusDates.
        QueueRegistry.chatQueue.execute(() -> {
            loadStatuses(message, chat);
        });
        dateHeader.setDate(message.getCreatedAt());

        messageView.setupMessage(message);
        messageView.setInfoMode(true);
        messageView.setActionsEnabled(false);
        // setupLayout must run before layoutViews, because layoutViews reads the label's
        // visibility and the sections' expanded state.
        boolean isIndividual = chat instanceof Chat;
        setupLayout(isIndividual);
        layoutViews();
    }

    /**
     * The first argument is the wallpaper type. A null or empty type or value gives a white
     * background with the default chat image. A type not handled below leaves the view unchanged.
     */
    protected void applyWallpaper(String theme, String wpValue) {
        if (theme == null || theme.isEmpty() || wpValue == null || wpValue.isEmpty()) {
            wallpaperView.setBackgroundColor(getColor("white"));
            wallpaperView.setImageResource(ThemeHelper.getThemedIcon("background_chat"));
            return;
        }
        switch (theme) {
            case "default":
                wallpaperView.setBackgroundColor(Color.TRANSPARENT);
                wallpaperView.setImageResource(ThemeHelper.getThemedIcon("background_chat"));
                break;
            case "no_wallpaper":
                wallpaperView.setBackgroundColor(Color.WHITE);
                wallpaperView.setImageResource(Resources.ID_NULL);
                break;
            case "solid_color":
                // The value is parsed as a decimal integer colour; a value that is not an integer
                // throws NumberFormatException.
                int color = Integer.parseInt(wpValue);

                // The image is cleared with Resources.ID_NULL and the old background drawable
                // removed before the plain colour is set.
                wallpaperView.setImageResource(Resources.ID_NULL);
                wallpaperView.setBackground(null);
                wallpaperView.setBackgroundColor(color);
                break;
            case "gallery":
                // The value is taken as a URI string and loaded into the view by ImageLoader.
                Uri imgUri = Uri.parse(wpValue);
                wallpaperView.setBackgroundColor(Color.TRANSPARENT);
                ImageLoader.loadUriDefault(imgUri, wallpaperView);
                break;
        }
    }

    @Override
    public void viewWillAppear(Boolean animate) {
        super.viewWillAppear(animate);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("message_info"), true);

        messageView.setBackgroundColor(Color.TRANSPARENT);
        Core.INSTANCE.addMessageStatusObserver(this);
    }

    @Override
    public void viewWillDisappear(Boolean animate) {
        super.viewWillDisappear(animate);
        if (!animate) {
            NotificationHub.removeListener(this);
        }
        Core.INSTANCE.removeMessageStatusObserver(this);
    }

    /**
     * Stores the model whose id handleNotification compares against chat-change notifications.
     */
    public void setChatModel(ChatModel cm) {
        this.chatModel = cm;
    }
}
