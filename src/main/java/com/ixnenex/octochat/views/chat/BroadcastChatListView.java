/*
 * Shows broadcast chats in a vertical RecyclerView, with an empty-state illustration and a bottom
 * button that starts a new broadcast. setBroadcastDataSource copies the given chats into the
 * adapter and collects participant user ids that have no usable phone number. It sends those ids
 * to fetchMsisdnFromUid and shows a loader instead of the list until the request answers. The
 * adapter's selectionMode flag is read by the cells, the recycler view's tap handling, the swipe
 * callback and the nav-bar handler. In selection mode, taps move chats from chats into
 * selectedChats, and nav-bar id 15 deletes them as a batch that deletedCount and failedCount track
 * to completion. Outside selection mode a tap opens the chat, and a swipe toward the start slides
 * the cell's content aside to reveal a delete button; tapping it goes through showDeleteDialog to
 * DeleteChatConfirmListener.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.PermissionCallback;
import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.ClickableRecyclerView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import app.touch.GestureTouchListener;
import app.touch.RecyclerTouchListener;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.chat.send.ChatController;
import app.call2.ContactApi;
import app.callback.CompletionCallback;
import app.json.JsonUtils;
import analytics.EventTracker;
import app.events2.NotificationHub;
import app.contacts3.DatabaseHub;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The BroadcastChatListView provides the list of broadcast chat and the option to add and delete the broadcast.
 * It extends the {@link NavBarMenuView}.
 *
 *
 */
public class BroadcastChatListView extends NavBarMenuView implements ChatEventManager.ChatEventListener
{

    /**
     * Log tag used by the debug lines in onChatInformationChangeReceived.
     */
    private static final String TAG = BroadcastChatListView.class.getSimpleName();

    /**
     * Empty-state panel that reuses ContactsPermissionView's container, illustration, labels and
     * button, with sizes of its own.
     */
    public class BroadcastEmptyView extends ContactsPermissionView
    {
        public BroadcastEmptyView(@NonNull Context context)
        {
            super(context);
        }

        @Override
        protected void layoutViews()
        {
            // The illustration is 247 by 170 dp, and the description is held to 260 dp so that its
            // centred text wraps.
            int iconWidth = dpToPx(247);
            int iconHeight = dpToPx(170);
            int containerWidth = dpToPx(260);
            int buttonHeight = dpToPx(50);
            int buttonTopMargin = dpToPx(16);
            int titleTopMargin = dpToPx(32);
            int descriptionTopMargin = dpToPx(8);

            // The container wraps its content and sits in the centre of the frame, and its
            // children are centred horizontally inside it.
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            container.setLayoutParams(containerParams);
            container.setGravity(Gravity.CENTER_HORIZONTAL);

             LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth,iconHeight);

            illustration.setLayoutParams(iconParams);

             LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = titleTopMargin;
            titleLabel.setLayoutParams(titleParams);

             LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(containerWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            descriptionParams.topMargin = descriptionTopMargin;
            descriptionLabel.setLayoutParams(descriptionParams);
            descriptionLabel.setGravity(Gravity.CENTER);


             // The button gets height 0, so it takes no vertical space; initContext also hides it.
             LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(iconWidth, 0);

            button.setLayoutParams(buttonParams);
        }

        @Override
        public void onThemeChanged(String theme)
        {
            super.onThemeChanged(theme);
        }
    }

    /**
     * Recycler view that handles taps on the broadcast cells.
     */
    public class SwipeChatRecyclerView extends ClickableRecyclerView
    {

        /**
         * Constructor invokes super class constructor.
         */
        public SwipeChatRecyclerView(Context context)
        {
            super(context);
        }

        /**
         * Hit-tests the touch against the rows and reads the content container's x position in the
         * window to tell a resting row from one swiped open. At x 0 the row is at rest, so the tap
         * either selects the chat or opens it. At minus dpToPx(75), or plus dpToPx(75) in RTL, the
         * row is open, and the tap counts only if it lands on the delete button. Any other x, such
         * as a row still animating, is ignored.
         */
        @Override
        public void onClickEvent(MotionEvent event)
        {
            super.onClickEvent(event);
            View childView = findChildViewUnder(event.getX(), event.getY());
            // Stays -1 when the tapped chat is not in chats; the selection branch returns early in
            // that case.
            int position = -1;

            if (childView != null)
            {
                // The cast holds because the adapter creates only BroadcastChatCellView rows.
                BroadcastChatCellView cellView = (BroadcastChatCellView) childView;
                AChat chat = cellView.getChat();
                position = chats.indexOf(chat);
                int[] location = new int[2];
                cellView.contentContainer.getLocationInWindow(location);

                int screenWidth = getScreenWidth(isPortrait());
                int x = Math.abs(location[0]);
                // Accepts exactly the rest position and the fully open positions. For example, if
                // dpToPx(75) is 225, a row swiped open in LTR reports -225.
                if (location[0] == -dpToPx(75) || location[0] == 0 || (location[0] == dpToPx(75) && isRtlLayout()))
                {
                    float touchPosition = event.getX();
                    FrameLayout delete = cellView.deleteButton;
                    if (location[0] == 0)
                    {
                        if (adapter.selectionMode)
                        {
                            if (position == -1)
                            {
                                return;
                            }

                            if (selectedChats == null)
                            {
                                selectedChats = new ArrayList<>();
                            }
                            // Moves the chat from the visible list into the selection. chats is
                            // the same list object as adapter.items, so notifyItemRemoved matches
                            // the removal.
                            selectedChats.add(chat);

                            chats.remove(position);

                            adapter.notifyItemRemoved(position);
                        } else
                        {
                            openChat(chat);
                        }

                    } else if (delete != null)
                    {
                        // Horizontal bounds of the delete button within the cell, compared with
                        // the touch's x.
                        float x1 = delete.getX();
                        float x2 = x1 + delete.getWidth();

                        if (touchPosition >= x1 && touchPosition <= x2)
                        {
                            showDeleteDialog(chat, position);
                        }
                    }
                }
            }

        }
    }

    /**
     * Component that represents a broadcast chat as a cell in a recycler view.
     */
    public class BroadcastChatCellView extends TwoLineCell
    {
        /**
         * Chat that this cell represents.
         */
        private AChat chat;

        /**
         * Shown only in selection mode; tapping it moves this row's chat into the selection.
         */
        protected IconButton selectButton;

        /**
         * Infobutton.
         */
        protected IconButton infoButton;

        /**
         * Deletebutton.
         */
        protected IconButton deleteButton;

        /**
         * Container frame layout
         */
        protected FrameLayout contentContainer;


        /**
         * Tinted with the delete colour in applyColors; updateLayout gives it a corner radius of
         * half the circle size.
         */
        private GradientDrawable deleteBackground;

        public BroadcastChatCellView(@NonNull Context context)
        {
            super(context);
        }

        /**
         * Moves the chat into selectedChats only if it is still in adapter.items, then removes the
         * same index from chats (the same list object) and animates it out. A chat that was
         * already moved gives index -1 and returns, so repeated taps add no duplicates.
         */
        private void addToSelection(AChat chat)
        {


            if (selectedChats == null)
            {
                selectedChats = new ArrayList<>();
            }

            // With null items nothing is selected, although selectedChats has already been
            // created.
            if (adapter.items != null)
            {
                int idx = adapter.items.indexOf(chat);
                if (idx == -1)
                {
                    return;
                }

                selectedChats.add(chat);

                chats.remove(idx);

                adapter.notifyItemRemoved(idx);
            }
        }

        /**
         * The title is bold 16 in the navigation_title colour and the subtitle is normal 16 in
         * grey; it is rerun on theme changes.
         */
        private void applyTextStyles()
        {
            if (firstText != null)
            {
                applyFont(firstText, Typeface.BOLD, 16,
                        getColor("navigation_title"));
            }
            if (secondText != null)
            {
                applyFont(secondText, Typeface.NORMAL, 16,
                        getColor("grey_color"));
            }
        }

        /**
         * Reloads the themed icons and colours for the buttons and the content background, so that
         * onThemeChanged can call it again.
         */
        private void applyColors()
        {
            int deleteTint = getColor("delete_button");

            if (infoButton != null)
            {
                infoButton.setIconResource(ThemeHelper.getThemedIcon("info_orange"), 0);
            }

            if (deleteButton != null)
            {
                deleteButton.setIconResource(ThemeHelper.getThemedIcon("delete_white"), 0);
                deleteButton.setLabelText(localize("delete_small"), 13, Color.WHITE, 10, 0);

                deleteButton.setBackgroundColor(deleteTint);
            }

            if (deleteBackground != null)
            {
                deleteBackground.setColor(deleteTint);
            }

            if (selectButton != null)
            {
                selectButton.setIconResource(ThemeHelper.getThemedIcon("red_remove"), 0);
            }

            if (contentContainer != null)
            {
                contentContainer.setBackgroundColor(getColor("bottom_sheet_bg"));
            }

        }


        /**
         * Creates its own buttons before super.initContext, and then rebuilds the child tree.
         * removeAllViews comes first because textContainer and separator must be detached before
         * they are re-added, since a view can have only one parent. deleteButton is added before
         * contentContainer so that the content covers it until a swipe moves the container.
         */
        @Override
        protected void initContext(Context context)
        {

            contentContainer = new FrameLayout(context);

            selectButton = new IconButton(context);
            deleteBackground = new GradientDrawable();

            selectButton.setOnTapListener(new IconButton.OnTapListener()
            {
                @Override
                public void onTap(BaseView view)
                {

                    addToSelection(getChat());
                }
            });

            deleteButton = new IconButton(context);
            infoButton = new IconButton(context);
            // Wraps the chat in a ChatModel, reports the update, and dispatches VIEW_PROFILE_INFO
            // with the chat id and last-seen flag; the contact is added only for PERSON chats.
            infoButton.setOnTapListener(new IconButton.OnTapListener()
            {
                @Override
                public void onTap(BaseView view)
                {
                    ChatModel model = new ChatModel();
                    model.mChat = chat;
                    FireEventsManager.getInstance().onChatUpdated(model.mChat);
                    JSONObject params = new JSONObject();
                    JsonUtils.putString(params, "chatId", model.getId());
                    JsonUtils.putObject(params, "mIsLastSeenAuthorized", model.isLastSeenAuthorized());
                    if (model.getChatType() == ChatModel.ChatType.PERSON)
                    {
                        JsonUtils.putObject(params, "contact", model.getContact());
                    }
                    NotificationHub.dispatch("VIEW_PROFILE_INFO", params);
                }
            });
            // Colours are applied before the super call, and text styles after it; secondText is
            // used without a check right below, so it must exist by then.
            applyColors();

            super.initContext(context);
            applyTextStyles();
            // The subtitle is a comma-joined list of participant names, so it is held to one line
            // ending in an ellipsis.
            secondText.setMaxLines(1);
            secondText.setSingleLine(true);
            secondText.setEllipsize(TextUtils.TruncateAt.END);

            removeAllViews();
            addView(deleteButton);
            addView(contentContainer);
            contentContainer.addView(selectButton);
            contentContainer.addView(textContainer);
            contentContainer.addView(infoButton);
            contentContainer.addView(separator);

            // Single taps on the content either add the chat to the selection or open it,
            // depending on the adapter's selectionMode.
            contentContainer.setOnTouchListener(new GestureTouchListener(getContext())
            {
                @Override
                public void onSingleTap(MotionEvent e)
                {
                    super.onSingleTap(e);
                    AChat chat = getChat();
                    if (adapter != null && adapter.selectionMode)
                    {
                        addToSelection(chat);
                    } else
                    {
                        openChat(chat);
                    }
                }
            });

            // disable sound that is being played when clicking on selectable area
            contentContainer.setSoundEffectsEnabled(false);
        }

        /**
         * Select and info buttons are squares of 3 × 10 dp = 30 dp. With the select button shown,
         * the text starts 16×2+30 = 62 dp in, otherwise 16 dp, and a visible info button reserves
         * 62 dp at the end. The separator lines up with the text start. The delete button is 75 dp
         * wide, the same distance SwipeChatCallback slides the content.
         */
        @Override
        protected void updateLayout()
        {
            super.updateLayout();
            int gapPx = dpToPx(16);
            int gapPx2 = dpToPx(10);
            int buttonSize = dpToPx(24);
            int itemHeight = gapPx2 * 3;
            int circleSize = dpToPx(22);
            int deleteWidth = dpToPx(75);

            FrameLayout.LayoutParams selectParams = new FrameLayout.LayoutParams(itemHeight, itemHeight);
            selectParams.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
            selectParams.setMarginStart(gapPx);

            selectButton.setLayoutParams(selectParams);
            selectButton.setIconSize(circleSize, circleSize, Gravity.CENTER);
            selectButton.setLabelLayout(circleSize);

            deleteBackground.setCornerRadius(circleSize / 2);

            FrameLayout.LayoutParams containerParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentContainer.setLayoutParams(containerParams);

            FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(itemHeight, itemHeight);
            infoParams.gravity = Gravity.END;
            // The info button is pinned to the end, and only its top margin of 33 dp places it
            // vertically within the 75 dp row.
            infoParams.topMargin = dpToPx(33);
            infoParams.setMarginEnd(gapPx);
            infoButton.setLayoutParams(infoParams);
            infoButton.setIconSize(buttonSize, buttonSize, Gravity.CENTER);


            // textContainer sits inside contentContainer, a FrameLayout, so its params are
            // FrameLayout ones.
            FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) textContainer.getLayoutParams();

            int textMargin;

            // Reads the select button's state, which bind sets just before it calls updateLayout.
            if (!selectButton.isHidden()) {
                textMargin = gapPx*2 + itemHeight;
            } else {
                textMargin = (gapPx);
            }

            if (infoButton.getVisibility() == VISIBLE) {
                textParams.setMarginEnd(itemHeight + gapPx*2);
            } else {
                textParams.setMarginEnd(0);
            }

            textParams.setMarginStart(textMargin);

            textContainer.setLayoutParams(textParams);

            LinearLayout.LayoutParams secondTextParams = (LinearLayout.LayoutParams) secondText.getLayoutParams();
            secondTextParams.topMargin = dpToPx(4);
            secondText.setLayoutParams(secondTextParams);


            FrameLayout.LayoutParams separatorParams = (FrameLayout.LayoutParams) separator.getLayoutParams();
            separatorParams.setMarginStart(textMargin);
            separator.setLayoutParams(separatorParams);


            FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(deleteWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            deleteParams.gravity = Gravity.END;

            deleteButton.setLayoutParams(deleteParams);
            deleteButton.setIconSize(dpToPx(24), dpToPx(24), Gravity.CENTER);
            deleteButton.layoutIconWithLabel(dpToPx(75), dpToPx(19), dpToPx(24));


        }

        /**
         * Binds the cell to a chat and shows either the select or the info button.
         *
         * @param chatItem chat shown by this cell
         * @param isSelectMode whether the list is in selection mode
         */
        public void bind(final AChat chatItem, final boolean isSelectMode)
        {
            this.chat = chatItem;

            if (isSelectMode)
            {
                selectButton.show();
                infoButton.setVisibility(GONE);
            } else
            {
                selectButton.hide();
                infoButton.setVisibility(VISIBLE);
            }

            if (chatItem instanceof BroadcastChat)
            {
                String chatTitle = chatItem.getTitle();
                // A null title leaves whatever text the reused cell already showed.
                if (chatTitle != null)
                {
                    firstText.setText(chatTitle);
                }

                final List<Contact> participants = ((BroadcastChat) chatItem).getParticipants();

                // Names are tried in this order: the localized "you" for the current user, then
                // the display name. If that is empty or only echoes the id or number, the
                // directory name for the participant's number is used, or else for a number looked
                // up through Core and then the vCard repository. Failing all of those, the
                // contact's name, its phone number, the participant's number, or "N/A" is used.
                if(participants != null && participants.size() >0) {
                    int participantCount = participants.size();
                    String userName ="";
                    for (int i = 0; i < participantCount; i++){
                        final Contact participant = participants.get(i);
                        if(participant != null) {
                            String number = participant.getPhoneNumber();
                            String id = participant.getId();
                            String userId = MessageHelper.stripDomain(id);
                            String name = null;
                            if (ContactDirectory.getInstance().isCurrentUserId(id)) {
                                name = localize("you");
                            } else {
                                name = ContactDisplay.getDisplayName(participant);
                                if (StringHelper.isNullOrEmptyString(name) || name.equals(id) || name.equals(number)) {

                                    if (number != null && !number.isEmpty() && !ChatContactManager.getInstance().isSameNumber(id, number)  ) {
                                        name = ContactDirectory.getInstance().getDisplayName(number,id);
                                    }else  {
                                        String MSISDN = Core.INSTANCE.getPhoneNumberWithUsername(userId);
                                        if (MSISDN == null ||MSISDN.isEmpty() || ChatContactManager.getInstance().isSameNumber(id, MSISDN)) {
                                            MSISDN = DatabaseHub.vcardRepository.getMobileNumberForJid(id);
                                        }
                                        if (MSISDN != null && !MSISDN.isEmpty() && !ChatContactManager.getInstance().isSameNumber(id, MSISDN)  ) {
                                            name = ContactDirectory.getInstance().getDisplayName(MSISDN, id);
                                        } else  {
                                            name= "";
                                        }

                                    }
                                }
                            }
                            if (name == null || name.isEmpty()) {
                                if(participant.getId() != null && ContactDirectory.getInstance().getContactById(participant.getId()) != null ) {
                                    Contact contact = ContactDirectory.getInstance().getContactById(participant.getId());
                                    name = contact.getName();
                                    String phoneNumber = contact.getPhoneNumber();
                                    if(name == null || name.isEmpty()){
                                        if(phoneNumber != null && !phoneNumber.isEmpty()) {
                                            name = phoneNumber;
                                        } else {
                                            name = "N/A";
                                        }
                                    }
                                } else if( participant.getPhoneNumber() != null && !participant.getPhoneNumber().isEmpty())
                                {
                                    name = participant.getPhoneNumber();
                                }else {
                                    name = "N/A";
                                }
                            }
                            // ", " follows every name except the last, so "Ann" and "Bob" give
                            // "Ann, Bob".
                            if(i == participantCount-1){
                                userName = userName.concat(name);
                            }else{
                                userName = userName.concat(name + ", ");
                            }
                        }
                        // Set on every pass, so the last pass leaves the full list; with no
                        // participants the subtitle is not touched.
                        secondText.setText(userName);
                    }
                }

                updateLayout();




            }
        }

        @Override
        public void onThemeChanged(String theme)
        {
            super.onThemeChanged(theme);

            applyColors();
            applyTextStyles();

        }

        /**
         * Every row spans the full width and is 75 dp tall, which leaves room for the 75 dp delete
         * button.
         */
        @Override
        protected void applyRowLayout()
        {
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dpToPx(75));

            setLayoutParams(params);
        }

        public AChat getChat()
        {
            return chat;
        }
    }

    /**
     * items is the same list object the outer view calls chats; selectionMode is passed to each
     * cell when it is bound.
     */
    public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder>
    {

        List<AChat> items;
        public boolean selectionMode;

        public class ChatViewHolder extends RecyclerView.ViewHolder
        {
            protected BroadcastChatCellView cell;

            public ChatViewHolder(View v)
            {
                super(v);
                cell = (BroadcastChatCellView) v;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ChatViewHolder holder, int position)
        {
            // Guards against a position beyond the current list.
            if (items != null && position < items.size())
            {
                holder.cell.bind(items.get(position), selectionMode);
            }
        }

        @Override
        public int getItemCount()
        {
            if (items == null)
            {
                return 0;
            }
            return items.size();
        }

        @Override
        @NonNull
        public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new ChatViewHolder(new BroadcastChatCellView(parent.getContext()));
        }
    }

    /**
     * The listener is given the chat and its index so that, on a successful delete,
     * DeleteChatRequestCallback can remove that index.
     */
    protected void showDeleteDialog(AChat toDelete, final int index)
    {
        String title = localize("delete_chat");
        String delete = localize("delete");
        String cancel = localize("cancel");
        String message = localize("delete_chat_confirmation");
        PopupFactory.PopupItem attachment = PopupFactory.create(getContext()).setMessages(
                title,
                message,
                delete,
                cancel).setListener(new DeleteChatConfirmListener(BroadcastChatListView.this, toDelete, index));
        PopupOverlay.getInstance().showAttachment(attachment);
    }

    /**
     * The list starts 16+56 = 72 dp from the top and stops 50+32 = 82 dp from the bottom. That
     * leaves room for the 50 dp create button, which sits 16 dp above the bottom with 24 dp side
     * margins.
     */
    protected void layoutListViews()
    {
        int bottomMarginPx = dpToPx(16);
        int labelHeightPx = dpToPx(50);
        int labelSide = dpToPx(24); // space from the left and right
        FrameLayout.LayoutParams emptyViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        emptyViewParams.gravity = Gravity.CENTER;
        emptyView.setLayoutParams(emptyViewParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, labelHeightPx);
        params.gravity = Gravity.BOTTOM;
        params.bottomMargin = bottomMarginPx;
        params.setMarginStart(labelSide);
        params.setMarginEnd(labelSide);
        createListButton.setLayoutParams(params);

        int topMarginPx = dpToPx(56);
        FrameLayout.LayoutParams contactsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contactsParams.topMargin = bottomMarginPx + topMarginPx;
        contactsParams.bottomMargin = labelHeightPx + bottomMarginPx * 2;

        recyclerView.setLayoutParams(contactsParams);
    }

    /**
     * Returns quietly for a null chat or id. Otherwise it attaches the recent messages from the
     * repository to the chat before handing it to a new BroadCastChatView, pushes that view, and
     * tracks the title and id.
     */
    protected void openChat(AChat chat)
    {
        if (chat == null)
        {
            return;
        }
        String chatId = chat.getId();

        if(chatId == null) {
            return;
        }
        List<Message> list = DatabaseHub.messageRepository.getRecentMessages(chat.getId());
        BroadCastChatView chatView = new BroadCastChatView(getContext());
        chat.setDataBaseMessages(list);

        chatView.setChat(chat);
        setNavigationViewItemState(chatView, true);

        EventTracker.getInstance().trackEventWithParams("CLICK_CHATS_OPEN_BROADCAST",
                new String[]{chat.getTitle(), chat.getId()});
    }

    /**
     * Of the views below, createListButton is hidden during selection mode and while a row is
     * swiped open.
     */
    protected BroadcastEmptyView emptyView;
    protected PrimaryButton createListButton;
    protected SwipeChatRecyclerView recyclerView;
    private boolean swiping;

    public BroadcastChatListView(@NonNull Context context)
    {
        super(context);

    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        // The empty view's own button is hidden; the create button below takes its place.
        emptyView = new BroadcastEmptyView(context);
        emptyView.button.hide();
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("broadcast_illustration"));
        String desc = localize("broadcast_msg_desc");

        String currentMSIDN = Core.INSTANCE.getCurrentMSIDN();
        String formattedNumber = CommonUtils.formatPhoneNumber(currentMSIDN);

        // $userNumber becomes the formatted own number, with a left-to-right mark in RTL layouts
        // so that the digits keep their order.
        desc = desc.replace("$userNumber", isRtlLayout() ? CommonUtils.addLtrMark(formattedNumber) : formattedNumber);
        emptyView.setTitleDescription(localize("one_message_to_many"), desc);

        emptyView.setTitleTopMargin(dpToPx(85));
        addView(emptyView);

        createListButton = new PrimaryButton(context);
        createListButton.setText(localize("create_new_list"));
        // Needs contacts permission, asking for it if it is missing. When permission is held or
        // granted, it reloads the list and then starts a new broadcast; when refused, nothing
        // happens.
        createListButton.setOnTapListener(new LabeledButton.ButtonTapListener()
        {
            @Override
            public void onTap(BaseView button)
            {
                if (PermissionsManager.getInstance().hasContactsPermission())
                {
                    toggleEditMode();
                    ChatActionController.getInstance().startNewBroadcast();
                } else
                {
                    PermissionsManager.getInstance().requestContacts(new PermissionCallback()
                    {
                        @Override
                        public void onResult(boolean granted)
                        {
                            if (granted)
                            {
                                toggleEditMode();
                                ChatActionController.getInstance().startNewBroadcast();
                            }

                        }
                    });
                }

            }

        });

        addView(createListButton);


        recyclerView = new SwipeChatRecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        setupAdapter();

        // Attaches swipe handling that slides only the content container, revealing the delete
        // button.
        SwipeChatCallback callback = new SwipeChatCallback();
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);


        itemClickListener = new RecyclerTouchListener.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                BroadcastChatCellView cellView = (BroadcastChatCellView) view;
                AChat chat = cellView.getChat();


                if (adapter.selectionMode)
                {

                    if (selectedChats == null)
                    {
                        selectedChats = new ArrayList<>();
                    }

                    selectedChats.add(chat);

                    chats.remove(position);

                    adapter.notifyItemRemoved(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position)
            {

            }
        };

        addView(recyclerView);

        // Registers for chat events, so onChatInformationChangeReceived can refresh a row.
        ChatActionController.getInstance().addChatEventListener(this);

        // Runs last because it sets params on the empty view, the button and the list, which all
        // exist by now.
        layoutListViews();


    }

    /**
     * Hides the loader and the empty view and shows the list and button, without checking whether
     * the list has rows.
     */
    protected void showList()
    {
        LoaderPopupView.getInstance().hide();
        emptyView.hide();
        recyclerView.setVisibility(VISIBLE);
        createListButton.show();
    }

    /**
     * Posted form of showList for use from network callbacks.
     */
    protected void postShowList()
    {
        postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                showList();
            }
        });
    }

    private void showLoadingState()
    {
        emptyView.hide();
        recyclerView.setVisibility(GONE);
        LoaderPopupView.getInstance().showOnMainThread(null);
        createListButton.hide();
    }

    /**
     * Posted form of showLoadingState, also called from viewWillAppear while a lookup is pending.
     */
    protected void postShowLoadingState()
    {
        postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                showLoadingState();
            }
        });
    }

    /**
     * Allows swipes toward START only, with no drag or reordering. Only contentContainer is moved,
     * scaled so that a swipe across the full cell width moves it 75 dp. For example, with a 1080
     * px cell and 225 px for 75 dp, dX -540 draws the content at -112.5.
     */
    public class SwipeChatCallback extends ItemTouchHelper.Callback
    {
        private int swipedPosition = -1;

        @Override
        public boolean isItemViewSwipeEnabled()
        {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled()
        {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
        {
            return makeMovementFlags(0, ItemTouchHelper.START);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            return false;
        }

        /**
         * Resets the content container's translation when the interaction on a row ends.
         */
        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
        {
            if (viewHolder != null)
            {
                BroadcastChatCellView cellView =
                        (BroadcastChatCellView) viewHolder.itemView;

                // Clear the swipe state for this item
                getDefaultUIUtil().clearView(cellView.contentContainer);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            if (viewHolder != null)
            {
                BroadcastChatCellView cellView =
                        (BroadcastChatCellView) viewHolder.itemView;

                // In selection mode nothing is drawn here, so rows stay in place.
                if (adapter.selectionMode)
                {
                    return;
                }

                int swipeWidth = dpToPx(75);
                float offsetX = dX * swipeWidth / cellView.getWidth();

                getDefaultUIUtil().onDraw(c, recyclerView, cellView.contentContainer,
                        offsetX, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            if (adapter.selectionMode)
            {
                return;
            }

            if (viewHolder != null)
            {
                BroadcastChatCellView cellView =
                        (BroadcastChatCellView) viewHolder.itemView;

                int swipeWidth = dpToPx(75);
                // direction is 1 for any non-zero dX and 2 only when dX is 0, where the product is
                // 0 anyway, so the offset is always dX times 75 dp over the cell width.
                int direction = 0;

                if (dX < 0)
                {
                    direction = 1;
                } else if (dX > 0)
                {
                    direction = 1;
                } else
                {
                    direction = 2;
                }

                float offsetX = (direction * dX * swipeWidth / cellView.getWidth());
                getDefaultUIUtil().onDraw(c, recyclerView, cellView.contentContainer,
                        offsetX, dY, actionState, isCurrentlyActive);

                float xPos = cellView.contentContainer.getX();

                // Once the content is back within 10 dp of rest, the create button hidden by
                // onSwiped is shown again.
                if (xPos > -dpToPx(10))
                {
                    createListButton.show();
                }
            }
        }

        /**
         * Remembers the row last taken by a swipe. When another row is taken, notifyItemChanged
         * rebinds the earlier one, so its revealed delete button is redrawn. A null viewHolder,
         * which comes on release, is ignored.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
        {
            if (viewHolder != null)
            {
                BroadcastChatCellView cellView =
                        (BroadcastChatCellView) viewHolder.itemView;

                AChat chat = cellView.getChat();
                getDefaultUIUtil().onSelected(cellView);

                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                {
                    swiping = false;
                }

                int currentPosition = viewHolder.getAdapterPosition();

                if (swipedPosition != -1 && currentPosition != swipedPosition)
                {
                    BroadcastChatCellView swiped = (BroadcastChatCellView) recyclerView.getChildAt(swipedPosition);
                    adapter.notifyItemChanged(swipedPosition);
                    swipedPosition = currentPosition; // Update swipedPosition
                }

                if (swipedPosition == -1)
                {
                    swipedPosition = currentPosition;
                }
            }


        }

        /**
         * Hides the create button while a row is open and sets an empty tap listener on the delete
         * button; the delete dialog is opened from SwipeChatRecyclerView.onClickEvent.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            if (viewHolder != null)
            {
                BroadcastChatCellView cellView =
                        (BroadcastChatCellView) viewHolder.itemView;

                createListButton.hide();


                cellView.deleteButton.setOnTapListener(new IconButton.OnTapListener()
                {
                    @Override
                    public void onTap(BaseView button)
                    {
                    }
                });

            }
        }
    }

    /**
     * A new adapter starts with null items and a count of 0.
     */
    protected void setupAdapter()
    {
        adapter = new ChatListAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * chats is always the same object as adapter.items. allChats is the last data source, so
     * refreshChats can rebuild the list after rows were moved into the selection.
     */
    List<AChat> chats;
    List<AChat> allChats;
    ChatListAdapter adapter;
    /**
     * Filled by selection taps. Successful batch deletes remove their chat from it; failed ones
     * stay.
     */
    private List<AChat> selectedChats;
    private RecyclerTouchListener.ItemClickListener itemClickListener;
    /**
     * deletedCount, failedCount and batchSize are reset at the start of each batch delete and
     * compared in isBatchDone.
     */
    private int deletedCount;
    private int failedCount;
    private int batchSize;


    /**
     * Rebuilds the visible list as a copy of allChats and flips selectionMode. Its only caller
     * follows a batch delete made in selection mode, so the flip leaves selection mode. When
     * nothing is left, it shows the empty view and hides the edit button.
     */
    private void refreshChats()
    {
        if (allChats != null)
        {
            adapter.items = new ArrayList<>(allChats);
        } else
        {
            adapter.items = new ArrayList<>();
        }

        chats = adapter.items;

        adapter.selectionMode = !adapter.selectionMode;

        if (mNavigationView != null)
        {
            mNavigationView.setEditMode(!adapter.selectionMode);
        }

        adapter.notifyDataSetChanged();

        if (adapter.items == null || adapter.items.size() == 0)
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.show();
            if (mNavigationView != null)
            {
                mNavigationView.hideEditButton();
            }

        }

    }


    /**
     * Flips selectionMode and the nav edit state, then reloads from ChatManager;
     * setBroadcastDataSource then sets selectionMode to false whatever it was.
     */
    private void toggleEditMode()
    {

        adapter.selectionMode = !adapter.selectionMode;

        mNavigationView.setEditMode(!adapter.selectionMode);

        List<AChat> broadcastChats = ChatManager.getInstance().getFrequentChats();

        setBroadcastDataSource(broadcastChats);
    }

    /**
     * Non-null while the number lookup is running. It is cancelled when a new source is set or the
     * view disappears.
     */
    private Call broadcastCall;


    /**
     * Queues a participant's stripped id when, after falling back to Core's stored number, there
     * is still no number, or the number only matches the id. Empty ids and the text "null" are
     * never queued. For example, a participant with no number and no stored number is queued,
     * while one whose stored number differs from the id is skipped.
     */
    public void setBroadcastDataSource(List<AChat> appChatList)
    {
        JSONArray jSon = new JSONArray();
        if (appChatList != null && appChatList.size() > 0)
        {
            int chatCount = appChatList.size();

            for (int i = 0; i < chatCount; i++)
            {
                AChat chat = appChatList.get(i);

                if (chat instanceof BroadcastChat)
                {

                    List<Contact> participants = ((BroadcastChat) chat).getParticipants();

                    if (participants == null || participants.size() <= 0)
                    {
                        continue;
                    }
                    int userCount = participants.size();
                    for (int j = 0; j < userCount; j++)
                    {

                        final Contact participant = participants.get(j);

                        if (participant == null)
                        {
                            continue;
                        }
                        String id = participant.getId();
                        String userID = MessageHelper.stripDomain(id);
                        String number = participant.getPhoneNumber();

                        if (number == null || number.isEmpty() || ChatContactManager.getInstance().isSameNumber(id, number)) {
                            number = Core.INSTANCE.getPhoneNumberWithUsername(userID);
                        }

                        if (userID == null || userID.isEmpty() || userID.equalsIgnoreCase("null") ||
                                (number != null && !number.isEmpty() &&
                                        !ChatContactManager.getInstance().isSameNumber(id, number))) {
                            continue;
                        }
                        jSon.put(userID);
                    }
                }
            }

        }

        // allChats keeps the caller's list object, so removeDeletedChats edits that list; the
        // adapter gets a copy, and a null source leaves items null and the count 0.
        allChats = appChatList;
        adapter.items = appChatList;

        if (appChatList != null)
        {
            adapter.items = new ArrayList<>(appChatList);
        }

        chats = adapter.items;

        adapter.selectionMode = false;

        adapter.notifyDataSetChanged();

        // Only when ids need a lookup: the loader replaces the list, and any earlier request is
        // cancelled first.
        if (jSon.length() > 0)
        {
            postShowLoadingState();
            if (broadcastCall != null)
            {
                broadcastCall.cancel();
                broadcastCall = null;
            }

            // Both outcomes clear broadcastCall and post to the main thread before touching views.
            broadcastCall = ContactApi.getInstance().fetchMsisdnFromUid(jSon, new CompletionCallback()
            {
                @Override
                public void onError(int errorCode)
                {
                    broadcastCall = null;
                    postToMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showRetrieveError();
                        }
                    });
                }

                @Override
                public void onSuccess()
                {
                    broadcastCall = null;

                    postToMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showRetrieveSuccess();
                        }
                    });
                }

                // Shows the list and rebinds all rows, which runs the name lookup in bind again.
                private void showRetrieveSuccess()
                {

                    postShowList();
                    adapter.notifyDataSetChanged();

                }

                // On failure the list is still shown with the names it already has, followed by an
                // alert.
                private void showRetrieveError()
                {
                    showList();
                    setNavigationFlag(true);

                    App.instance.showAlertPopup(localize("unable_to_retrieve_your_broadcasts"));
                }
            });
        } else
        {
            // With nothing to look up, the list or the empty view is chosen by whether chats has
            // rows.
            if (chats != null && chats.size() > 0)
            {
                emptyView.hide();
                recyclerView.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyView.show();
                recyclerView.setVisibility(View.GONE);
            }
        }
    }




    @Override
    public void onNavBarClick(int id, JSONObject params)
    {
        super.onNavBarClick(id, params);
        switch (id)
        {
            case 15:
                {


                // For id 15, with chats selected, each chat is deleted by its own request. When
                // deleted plus failed reaches the batch size, the loader is hidden and the deleted
                // chats are removed. For example, with three selected, two successes and one
                // failure, the third callback to arrive ends the batch. With nothing selected, or
                // outside selection mode, it only flips selectionMode and the nav edit state.
                boolean isSelectionMode = adapter.selectionMode;

                if (isSelectionMode)
                {
                    if (selectedChats != null && selectedChats.size() > 0)
                    {
                        LoaderPopupView.getInstance().showOnMainThread(null);
                        deletedCount = 0;
                        failedCount = 0;
                        batchSize = selectedChats.size();

                        List<AChat> deleteChatList = new ArrayList<>();
                        List<AChat> failedChatList = new ArrayList<>();

                        for (final AChat chat : selectedChats)
                        {
                            CompletionCallback completionCallback = new CompletionCallback()
                            {

                                private void showDeleteFailure(List<AChat> deletedChats)
                                {
                                    createListButton.show();
                                    LoaderPopupView.getInstance().hide();
                                    removeDeletedChats(deletedChats);
                                    App.instance.showAlertPopup(localize("failed_to_delete_all_broadcasts"));
                                }

                                @Override
                                public void onError(int errorCode)
                                {
                                    failedCount++;
                                    failedChatList.add(chat);

                                    if (isBatchDone())
                                    {
                                        postToMainThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                showDeleteFailure(deleteChatList);
                                            }
                                        });
                                    }
                                }


                                @Override
                                public void onSuccess()
                                {
                                    // Successes shrink selectedChats; failures stay in it.
                                    selectedChats.remove(chat);
                                    deleteChatList.add(chat);
                                    deletedCount++;

                                    if (isBatchDone())
                                    {
                                        postToMainThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                showDeleteSuccess(deleteChatList);
                                            }
                                        });

                                    }
                                }

                                private void showDeleteSuccess(List<AChat> deleteChatList)
                                {
                                    createListButton.show();
                                    LoaderPopupView.getInstance().hide();
                                    removeDeletedChats(deleteChatList);
                                }

                            };
                            ChatController.getInstance().deleteBroadcastSimple(chat.getId(), completionCallback);
                        }
                    } else
                    {
                        adapter.selectionMode = !adapter.selectionMode;
                        mNavigationView.setEditMode(!adapter.selectionMode);
                        adapter.notifyDataSetChanged();
                    }

                } else
                {
                    adapter.selectionMode = !isSelectionMode;
                    mNavigationView.setEditMode(!adapter.selectionMode);
                    adapter.notifyDataSetChanged();

                }

                // In the delete branch selectionMode is still true here, so the button stays
                // hidden until a callback ends the batch.
                if (adapter.selectionMode)
                {
                    createListButton.hide();
                } else
                {

                    createListButton.show();
                }
            }
            break;

            default:
                // Nothing
        }
    }

    /**
     * Done when every chat of the current batch is accounted for. deletedCount and failedCount are
     * reset when a batch starts.
     */
    private boolean isBatchDone()
    {
        int totalProcessed = deletedCount + failedCount;
        return totalProcessed >= batchSize;
    }

    /**
     * Removes each chat from allChats and collects the part of its id before "@" for analytics, so
     * every chat must have a non-null id. It then posts refreshChats, which rebuilds the list and
     * leaves selection mode. If allChats is null, nothing is removed or collected, but the refresh
     * is still posted.
     */
    private void removeDeletedChats(List<AChat> deleteChat)
    {
        if (deleteChat != null && deleteChat.size() > 0)
        {
            List<String> deletedIds = new ArrayList<>();
            for (AChat chat : deleteChat)
            {
                if (allChats != null)
                {
                    allChats.remove(chat);
                    String[] idParts = chat.getId().split("@");
                    deletedIds.add(idParts[0]);
                }
            }
            EventTracker.getInstance().trackEventWithParams("CLICK_CHATS_DELETE_BROADCAST", deletedIds.toArray(new String[deletedIds.size()]));
           postToMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshChats();
                }
            });
        }
    }

    /**
     * The edit button appears only when the list has rows; a lookup still in flight brings the
     * loader back.
     */
    @Override
    public void viewWillAppear(Boolean restored)
    {
        super.viewWillAppear(restored);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();

        if(chats!= null && chats.size() > 0) {
            mNavigationView.showEditButton();
            mNavigationView.setEditMode(!adapter.selectionMode);
        }
        mNavigationView.setTitleWithFlag(localize("broadcast_lists"), true);
        if (broadcastCall != null)
        {
            postShowLoadingState();
        }
    }

    /**
     * Cancelling and clearing broadcastCall means its callbacks stop being tracked, and
     * viewWillAppear will not show the loader for it.
     */
    @Override
    public void viewWillDisappear(Boolean destroyed)
    {
        super.viewWillDisappear(destroyed);
        if (broadcastCall != null)
        {
            broadcastCall.cancel();
            broadcastCall = null;
        }

    }

    /**
     * Re-themes the child views and rebinds the rows; when the adapter has no items yet, a fresh
     * adapter is installed instead.
     */
    @Override
    public void onThemeChanged(String theme)
    {
        super.onThemeChanged(theme);

        if (emptyView != null)
        {
            emptyView.onThemeChanged(theme);
            emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("broadcast_illustration"));
        }
        if (createListButton != null)
        {
            createListButton.onThemeChanged(theme);
            applyFont(createListButton.getLabel(), Typeface.BOLD, 16, Color.WHITE);
        }

        if (mNavigationView != null)
        {
            mNavigationView.showBackButton();

        }

        if (adapter != null && adapter.items != null)
        {
            adapter.notifyDataSetChanged();
        } else
        {
            setupAdapter();
        }

    }


    /**
     * Creation, admin and membership events are ignored by this list.
     */
    @Override
    public void onChatCreationReceived(AChat chat)
    {

    }

    @Override
    public void onChatAdminChanged(String chatId, Contact newAdmin)
    {

    }

    @Override
    public void onChatUserRemoved(String chatId, Contact removedUser)
    {

    }

    @Override
    public void onChatUserAdded(String chatId, Contact newParticipant)
    {

    }

    @Override
public void onChatInformationChangeReceived(final String chatID, final String chatTitle, String chatImgUrl, String chatDescription, String number, boolean isVip)
        {
            final List<AChat> chats = adapter.items;

        AChat chat = ChatManager.getInstance().getChat(chatID);
        ChatModel model = new ChatModel();
        model.mChat = chat;
        if (chatTitle != null)
            model.setTitle(chatTitle);
        String imgURL  = null;
        if (chatImgUrl != null && !chatImgUrl.endsWith("null") && !chatImgUrl.equals("") && chatImgUrl.contains("https://")) {
            imgURL  = chatImgUrl.substring(chatImgUrl.lastIndexOf("https://"));
        }
        if (imgURL  != null && !imgURL.isEmpty() && !imgURL.endsWith("null"))
        {
            model.setPictureUrl(imgURL );
        }
        model.setDescription(chatDescription);

        if (model.getChatType() == ChatModel.ChatType.PERSON)
        {
            model.setPresentationSentence(chatDescription);
            model.setChatName(chatTitle);
            model.setChatContactImage(chatImgUrl);
            Contact contact = model.getContact();
            contact.setIsVip(isVip);

            final String userID = MessageHelper.stripDomain(chatID);
            String storedPhoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(userID);
            // The number is saved when none is stored, or when a non-null number differs
            // case-insensitively; with none stored and a null number, updateMSIDN is still called
            // with null.
            if (storedPhoneNumber == null ||
                    (!storedPhoneNumber.equalsIgnoreCase(number) && number != null))
            {
                if (number != null) {
                    contact.setPhoneNumber(number);
                }
                Core.INSTANCE.updateMSIDN(number, userID);
            }
        }

        // indexOf finds the row through the chat's equals, and the row is rebound only if it is
        // still in range.
        if (chats != null && chat != null)
        {
            int index = chats.indexOf(chat);

            if (index != -1 && index < chats.size())
            {
                adapter.notifyItemChanged(index);
            }
        }
        Logger2.debug(TAG, "onChatInformationChangeReceived chatID = " + chatID);
        Logger2.debug(TAG, "onChatInformationChangeReceived chatTitle = " + chatTitle);
        Logger2.debug(TAG, "onChatInformationChangeReceived chatImgUrl = " + chatImgUrl);
        Logger2.debug(TAG, "onChatInformationChangeReceived chatDescription = " + chatDescription);
    }

}
