package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;

import app.callback.CompletionCallback;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.contacts2.ContactSync;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.call2.MediaTransfer;
import app.service.message.ServiceMessages;
import app.touch.RecyclerTouchListener;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.TextRow;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.settings.components.AddToBlockedListScreen;
import com.ixnenex.octochat.views.vip.VipBadgeView;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageHelper;
import app.util.StringUtils2;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Settings screen listing blocked contacts in a scrolling column: the list, an add button, a
 * divider and a hint row. Tapping a row dispatches TOGGLE_BLOCK_CONTACT; the add button opens a
 * picker whose selection is blocked one by one.
 */
public class BlockedContactsView extends NavBarMenuView {

    // Data
    public List<Contact> blockedContacts;
    public BlockedContactsAdapter adapter;

    // Views
    protected NestedScrollView scrollView;
    protected LinearLayout contentLayout;
    protected RecyclerView blockedList;
    protected LinearLayoutManager layoutManager;
    protected LabeledButton addButton;
    protected View divider;
    protected TextRow hintView;

    public BlockedContactsView(@NonNull Context context) {
        super(context);
    }

    /**
     * The picker's selection listener is bound to blockContacts, so whatever the picker returns
     * goes through the null and empty checks there.
     */
    private void showContactPicker() {
        ContactsView contactsView = new AddToBlockedListScreen(this.getContext());
        contactsView.selectionListener = this::blockContacts;
        this.setNavigationViewItemState(contactsView, true);
    }

    /**
     * The contact is marked blocked locally and UPDATE_BLOCK_STATE is dispatched right after the
     * block action is posted, without waiting for any reply.
     */
    private void blockContact(Contact contact) {
        String chatId = contact.getId();
        App.instance.logMissedCallEvent("Block_Contact");
        EventTracker.getInstance().trackEventWithChatType("BLOCK_CONTACT", contact.getPhoneNumber(), null, null);
        BusSingleton.INSTANCE.postAction(ServiceMessages.blockContact(chatId));
        contact.setIsBlocked(true);
        NotificationHub.dispatch("UPDATE_BLOCK_STATE", contact);
    }

    /**
     * The list is raw-typed and each element is cast to Contact; an element of another type throws
     * ClassCastException. A null or empty list does nothing, and null entries are skipped.
     */
    private void blockContacts(List selectedContacts) {
        if (selectedContacts != null && selectedContacts.size() > 0) {
            int contactsCount = selectedContacts.size();
            for(int i = 0; i < contactsCount; ++i) {
                Contact contact = (Contact) selectedContacts.get(i);
                if (contact != null) {
                    blockContact(contact);
                }
            }
        }
    }

    /**
     * Only BLOCKED_CONTACTS_UPDATED is handled; every other event is ignored.
     */
    private void handleNotification(final String event) {
        switch (event) {
            case "BLOCKED_CONTACTS_UPDATED":
                loadBlockedContacts();
                break;
        }
    }

    private void refreshBlockedList() {
        setBlockedList(blockedContacts);
    }

    /**
     * A new adapter is built each time so that rows created later pick up current theme colors;
     * the list only receives it once it exists.
     */
    private void refreshAdapter() {
        this.adapter = new BlockedContactsAdapter();
        if (this.blockedList != null) {
            this.blockedList.setAdapter(this.adapter);
        }
    }

    /**
     * Each view is null-checked because this also runs from onThemeChanged, which may be called
     * before initContext has built the views.
     */
    private void setColors() {
        if (this.hintView != null) {
            this.hintView.applyLabelFont(Typeface.NORMAL, 12, this.getColor("about_color"));
            this.hintView.setText(ThemeHelper.getString("blocked_contacts_hint"));
        }
        if (this.divider != null) {
            this.divider.setBackgroundColor(this.getColor("gochat_separator"));
        }
        if (this.addButton != null) {
            this.addButton.setLabelFont(Typeface.BOLD, 16, this.getColor("third_btn_link"));
            this.addButton.setBackgroundColor(this.getColor("app_bg"));
        }
        if (this.blockedList != null) {
            this.blockedList.setBackgroundColor(this.getColor("app_bg"));
        }
        if (this.scrollView != null) {
            this.scrollView.setBackgroundColor(this.getColor("background_color"));
        }

        this.setBackgroundColor(this.getColor("background_color"));
    }

    @Override
    protected void initContext(Context context) {
        // The views are added in a fixed order: list, add button, divider, hint. The list sits
        // above the button, and the hint ends up at the bottom.
        super.initContext(context);
        this.scrollView = new NestedScrollView(context);
        this.addView(this.scrollView);
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(this.contentLayout);
        this.blockedList = new RecyclerView(context);
        this.layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        this.blockedList.setLayoutManager(this.layoutManager);
        this.refreshAdapter();
        this.contentLayout.addView(this.blockedList);
        // The clicked view is cast to ContactCell2, which holds because the adapter only ever
        // creates that cell type.
        this.blockedList.addOnItemTouchListener(new RecyclerTouchListener(this.context, this.blockedList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                NotificationHub.dispatch("TOGGLE_BLOCK_CONTACT",  ((BlockedContactsView.ContactCell2)view).getContact());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        this.addButton = new LabeledButton(context);
        this.addButton.setText(ThemeHelper.getString("add_new"));
        addButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                BlockedContactsView.this.showContactPicker();
            }
        });
        this.contentLayout.addView(this.addButton);
        this.divider = new View(this.context);
        this.contentLayout.addView(this.divider);
        this.hintView = new TextRow(context);
        this.hintView.getLabel().setSingleLine(false);
        this.hintView.getLabel().setMaxLines(3);
        this.contentLayout.addView(this.hintView);
        // Colors and layout params are applied only after every view exists; applyLayoutParams
        // does not null-check its fields.
        this.setColors();
        this.applyLayoutParams();
    }

    /**
     * The list reference is stored right away, but the adapter is only notified later on the main
     * thread through refreshBlockedList.
     */
    public void loadBlockedContacts() {
        this.blockedContacts = ChatManager.getInstance().getBlockedContacts();
        this.postToMainThread(this::refreshBlockedList);
    }

    @Override
    public void onNotification(String event, Object sender) {
        super.onNotification(event, sender);
        // Notifications may arrive off the main thread, so handling is posted there before
        // touching views.
        this.postToMainThread(() -> {
            this.handleNotification(event);
        });
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // The adapter is replaced rather than notified, so every row is rebuilt with the new
        // theme.
        this.refreshAdapter();
        this.setColors();
    }

    protected void applyLayoutParams() {
        // The scroll view starts 80dp down so it sits below the navigation bar area.
        int navigationHeight = this.dpToPx(80);
        int marginDP = this.dpToPx(16);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, navigationHeight, 0, 0);
        this.scrollView.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.contentLayout.setLayoutParams(contentParams);
        LinearLayout.LayoutParams blockedListParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.blockedList.setLayoutParams(blockedListParams);
        LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dpToPx(48));
        this.addButton.setLayoutParams(addButtonParams);
        // 8388627 is Gravity.START | CENTER_VERTICAL, so the label is vertically centered and
        // inset by 16dp from the start edge.
        this.addButton.setLabelStartMargin(8388627, marginDP);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.getSeparatorHeight());
        this.divider.setLayoutParams(dividerParams);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = marginDP;
        hintParams.setMarginStart(marginDP);
        hintParams.setMarginEnd(marginDP);
        this.hintView.setLayoutParams(hintParams);
        this.hintView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    /**
     * A null or empty list hides the RecyclerView instead of showing an empty list. The adapter is
     * notified only when there are items, and its item count reads blockedContacts, so the field
     * must be set first.
     */
    public void setBlockedList(List<Contact> blockedList) {
        this.blockedContacts = blockedList;
        if (blockedList != null && blockedList.size() > 0) {
            this.blockedList.setVisibility(View.VISIBLE);
            this.adapter.notifyDataSetChanged();
        } else {
            this.blockedList.setVisibility(View.GONE);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        this.mNavigationView.hideAllBars();
        this.mNavigationView.showBackButton();
        this.mNavigationView.setTitleWithFlag(this.localize("blocked"), true);
        // The BLOCKED_CONTACTS_UPDATED listener is only registered after a successful refresh, so
        // nothing reloads the list on error. Each appearance registers it again.
        ContactSync.getInstance().refreshBlockedContacts(new CompletionCallback() {
            private void notifyUpdated() {
                NotificationHub.addListener("BLOCKED_CONTACTS_UPDATED", BlockedContactsView.this);
            }

            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onSuccess() {
                BlockedContactsView.this.postToMainThread(this::notifyUpdated);
            }
        });
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // The listener is removed only on a non-animated disappear; an animated one leaves it
        // registered.
        if (!animated) {
            NotificationHub.removeListener(this);
        }
    }

    public class ContactCell2 extends TwoLineCell {
        protected Contact contact;
        protected LinearLayout labelsLayout;
        protected TextView presenceText;
        protected VipBadgeView vipBadge;
        protected LinearLayout rowLayout;

        public ContactCell2(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            // This must be set before super.initContext, which builds the icon views using it.
            this.smallIconMode = true;
            super.initContext(context);
            this.iconHolder.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));

            this.labelsLayout = new LinearLayout(context);
            this.labelsLayout.setOrientation(LinearLayout.VERTICAL);
            this.labelsLayout.setGravity(Gravity.START);
            this.addView(this.labelsLayout);

            // Create horizontal layout for name and badge
            this.rowLayout = new LinearLayout(context);
            this.rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Inserted at index 0 so the name row always comes before presenceText, which is
            // appended later.
            this.labelsLayout.addView(this.rowLayout, 0);

            // Move firstText (name) into the row layout
            this.removeViewFromParent(this.firstText);
            this.rowLayout.addView(this.firstText);

            this.vipBadge = new VipBadgeView(context);
            this.rowLayout.addView(this.vipBadge);
            this.vipBadge.hide();

            this.presenceText = new TextView(context);
            this.presenceText.setMaxLines(1);
            this.presenceText.setEllipsize(TextUtils.TruncateAt.END);
            this.applyFont(this.presenceText, Typeface.NORMAL, 12, this.getColor("navigation_title"));

            // RTL support
            if (this.isRtlLayout()) {
                this.firstText.setTextDirection(android.view.View.TEXT_DIRECTION_ANY_RTL);
                this.presenceText.setTextDirection(android.view.View.TEXT_DIRECTION_ANY_RTL);
            }

            this.labelsLayout.addView(this.presenceText);
        }

        @Override
        protected void updateLayout() {
            super.updateLayout();
            int padding = this.dpToPx(15);
            int iconSize = this.dpToPx(52);
            int contentStart = iconSize + padding;
            // Example: on a 360dp-wide screen, text gets 360 - 30 - 52 = 278dp, minus 42dp when
            // the badge shows, leaving 236dp for the name.
            int availableForText = this.getScreenWidth() - (2 * padding) - iconSize;
            Point badgeSize = new Point(0, 0);

            if (this.vipBadge != null && !this.vipBadge.isHidden()) {
                badgeSize = new Point(this.dpToPx(42), this.dpToPx(18));
            }

            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // 16 is Gravity.CENTER_VERTICAL.
            contentParams.gravity = Gravity.CENTER_VERTICAL;
            contentParams.setMarginStart(contentStart);

            if (this.labelsLayout != null) {
                this.labelsLayout.setLayoutParams(contentParams);
            }

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            rowParams.setMarginEnd(padding);

            if (this.rowLayout != null) {
                this.rowLayout.setLayoutParams(rowParams);
            }

            // Only cap the name's width when the text is too long to fit beside the badge
            this.firstText.measure(0, 0);
            int firstTextNaturalWidth = this.firstText.getMeasuredWidth();
            int firstTextWidth;
            if (firstTextNaturalWidth > availableForText - badgeSize.x) {
                // Text too long: cap width so firstText + badge both fit
                firstTextWidth = availableForText - badgeSize.x;
            } else {
                // Text fits: wrap it
                firstTextWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
            }
            LinearLayout.LayoutParams txtParams =
                    new LinearLayout.LayoutParams(firstTextWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.firstText.setLayoutParams(txtParams);
            this.firstText.setGravity(Gravity.START);

            // Badge: fixed size, zero while hidden
            LinearLayout.LayoutParams badgeParams =
                    new LinearLayout.LayoutParams(badgeSize.x, badgeSize.y);
            badgeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

            if (this.vipBadge != null) {
                this.vipBadge.setLayoutParams(badgeParams);
            }

            LinearLayout.LayoutParams presenceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (this.presenceText != null) {
                this.presenceText.setLayoutParams(presenceParams);
            }
        }

        public void setContact(Contact contact) {
            if (contact != null) {
                this.contact = contact;
                // If the contact has blocked the user, the avatar and presence are suppressed, as
                // if no picture or sentence were set.
                boolean signalBlocked = ChatContactManager.getInstance().isBlockedMe(contact.getId());
                String pictureUrl = MediaTransfer.buildUrl(contact.getPictureUrl());
                int defaultIcon = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
                // The literal "null" is checked because the built URL can contain that text when
                // the source value was missing.
                if (pictureUrl == null || pictureUrl.equals("null") || pictureUrl.isEmpty() || signalBlocked) {
                    this.iconHolder.setImageResource(defaultIcon);
                } else {
                    ImageLoader.loadWithPlaceholderOverride(pictureUrl, defaultIcon, this.iconHolder);
                }
                // Name fallback chain: display name, then the manager's contact name, then the
                // directory by id. If the result is still empty or just the stripped id, the
                // phone-based directory name is used, and finally displayName from the contact
                // JSON. The directory and JSON results are written back onto the contact.
                String name = ContactDisplay.getDisplayName(contact);
                if (StringUtils2.isNullOrEmptyString(name)) {
                    Contact contactFromManager = ContactManager.INSTANCE.getContactFromId(contact.getId());
                    if (contactFromManager != null && !StringUtils2.isNullOrEmptyString(contactFromManager.getName())) {
                        name = contactFromManager.getName();
                    } else if (contact.getId() != null) {
                        String nameById = ContactDirectory.getInstance().getDisplayNameById(contact.getId());
                        if (nameById != null && !nameById.isEmpty()) {
                            name = nameById;
                        }
                        if (StringUtils.isNullOrEmpty(name) || name.equals(MessageHelper.stripDomain(contact.getId()))) {
                            name = ContactDirectory.getInstance().getDisplayName(contact.getPhoneNumber(), contact.getId());
                            this.contact.setName(name);
                        }
                    }
                }
                if (StringUtils.isNullOrEmpty(name)) {
                    JSONObject contactJson = ContactDirectory.getInstance().getContactJson(contact.getId());
                    if (contactJson != null && contactJson.has("displayName")) {
                        name = contactJson.optString("displayName");
                        this.contact.setName(name);
                    }
                }
                this.firstText.setText(name);
                String sentence = contact.getPresentationSentence();
                if (sentence == null || sentence.isEmpty() || signalBlocked) {
                    this.presenceText.setText("");
                    this.presenceText.setVisibility(View.GONE);
                } else {
                    this.presenceText.setText(sentence);
                    this.presenceText.setVisibility(View.VISIBLE);
                }
                // Hiding first resets a recycled cell so a badge from a previous VIP contact does
                // not carry over.
                this.vipBadge.hide();
                if (contact.isVip()) {
                    this.vipBadge.show();
                }
                // Layout is recomputed after the badge state and text change, because both the
                // name cap and the badge size depend on them.
                this.updateLayout();
            }
        }

        public Contact getContact() {
            return this.contact;
        }

        @Override
        public void setData(JSONObject data) {
            this.data = data;
        }
    }

    public class BlockedContactsAdapter extends RecyclerView.Adapter<BlockedContactsAdapter.ContactViewHolder> {
        protected BlockedContactsAdapter() {
        }

        @Override
        public void onBindViewHolder(@NonNull BlockedContactsAdapter.ContactViewHolder holder, int position) {
            holder.cell.setContact(BlockedContactsView.this.blockedContacts.get(position));
        }

        @Override
        @NonNull
        public BlockedContactsAdapter.ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ContactViewHolder(BlockedContactsView.this.new ContactCell2(BlockedContactsView.this.getContext()));
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return BlockedContactsView.this.blockedContacts != null && BlockedContactsView.this.blockedContacts.size() != 0 ? BlockedContactsView.this.blockedContacts.size() : 0;
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            protected ContactCell2 cell;

            public ContactViewHolder(View itemView) {
                super(itemView);
                this.cell = (ContactCell2) itemView;
            }
        }
    }
}
