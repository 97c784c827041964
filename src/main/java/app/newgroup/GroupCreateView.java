/*
 * Screen for creating a group chat: an info panel with photo, name and description fields sits
 * above a scrolling list of the chosen participants. The caller supplies participants and
 * administrators through setParticipants. Nav-bar item 15 runs createGroup, which validates the
 * input, builds a GroupChat and sends it through ChatManager.requestChatUpdate. On success the
 * returned id is applied and GroupManager.fetchGroup gets a GroupCreateCallback, which calls
 * sendGroupCreatedMessage to list the chat, add a creation message and open it. The group photo
 * comes from a camera notification or from ImagePickCallback, and the creating flag blocks repeat
 * requests while one is pending.
 */
package app.newgroup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.sample.model.GroupCreationMessage;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.IconComponent;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentMenu;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.octochat.views.vip.VipBadgeView;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import app.call2.GroupManager;

import app.event.TextItem;

import app.json.DateUtils2;
import app.json.JsonUtils;

import app.events2.NotificationHub;

import app.config.ThemeHelper;

import app.image.ImageLoader;

import app.contacts.ContactDisplay;

import com.ixnenex.utils.StringHelper;

public class GroupCreateView extends NavBarMenuView {
    //region Member Fields
    protected GroupInfoPanel infoPanel;
    protected FrameLayout contentFrame;
    protected TextView participantsLabel;
    protected ScrollView scrollView;
    protected LinearLayout scrollContent;
    protected RecyclerView contactList;
    /**
     * Same list object as contactAdapter.contacts after setParticipants, so the blocked-contact
     * removals in createGroup change both the rows shown and the list sent with the group.
     */
    protected List<Contact> participants;
    protected List<Contact> administrators;
    protected ContactAdapter contactAdapter;
    /**
     * True from the moment the request is sent. It is cleared by a request failure, the loader
     * timeout or an error in GroupCreateCallback. While it is true, createGroup returns at once.
     */
    protected boolean creating;
    protected AttachmentMenu attachmentMenu;
    /**
     * Keeps the popup built by the photo tap so that onIconOptionSelected can remove that same
     * popup.
     */
    protected PopupFactory.PopupBuilder popup;

    /**
     * Set by onReceivePhoto or ImagePickCallback. createGroup uses it as the picture URL, and
     * openChat later removes it from the media store.
     */
    protected Uri photoUri;
    /**
     * Created on the first successful request and reused for later fetches.
     */
    private GroupManager createRequest;
    //endregion

    private void showCreateTimeout() {
        // Runs as the loader's timeout action passed in createGroup. Clearing creating lets the
        // user try again.
        LoaderPopupView.getInstance().hide();

        String timeoutMessage = getLoaderTimeoutMessage(localize("creating_group"));
        App.instance.showAlertPopup(timeoutMessage);
        creating = false;
    }

    public GroupCreateView(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds the tree: the scroll view and info panel are direct children, and the content frame
     * with the label and list lives inside the scroll content. setColors and layoutViews run last
     * because both read the views created here.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // The 15dp value is only used below as the list's elevation.
        int cornerRadius = dpToPx(15);

        //region Setup Scroll
        scrollView = new ScrollView(context);
        addView(scrollView);
        scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollContent);
        //endregion

        infoPanel = new GroupInfoPanel(context);
        addView(infoPanel);

        contentFrame = new FrameLayout(context);
        scrollContent.addView(contentFrame);


        participantsLabel = new TextView(context);
        contentFrame.addView(participantsLabel);


        contactList = new RecyclerView(context);
        contactList.setElevation(cornerRadius);
        // The list has no scrolling of its own; it moves with the outer ScrollView.
        contactList.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        contactList.setLayoutManager(manager);
        contentFrame.addView(contactList);
        contactAdapter = new ContactAdapter();
        contactList.setAdapter(contactAdapter);

       attachmentMenu = new AttachmentMenu(context);
        // Menu choices are routed to onIconOptionSelected, which also closes the popup.
        attachmentMenu.listener = (iconContains, iconDesc) -> onIconOptionSelected(iconContains, iconDesc);

        // Each tap builds a fresh popup. The shared attachment menu is detached from any earlier
        // parent first, because a view can only have one parent.
        infoPanel.photoView.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView icon) {
                NotificationHub.notifyEvent("CLOSE_KEYBOARD");// close keyboard if open
                popup = PopupFactory.createPopup(getContext());
                attachmentMenu.removeFromParent();
                popup.addContent(attachmentMenu);
                PopupOverlay.getInstance().showAttachment(popup.getPopupView());
            }
        });
        // Camera results reach onNotification, which passes them to onReceivePhoto on the main
        // thread.
        NotificationHub.addListener("RECEIVE_PHOTO_FROM_CAMERA", this);

        setColors();
        layoutViews();
    }

    /**
     * Recomputes all layout params from the current state. It runs at creation, on configuration
     * change and when the description is shown or hidden.
     */
    protected void layoutViews() {
        final int padding = dpToPx(10);

        final int padding5 = dpToPx(5);
        final int padding24 = dpToPx(24);

        final int paddingWidth = dpToPx(320);

        // paddingHeight is the info panel height: 137dp with the description visible, 101dp when
        // it is missing or not visible.
        int paddingHeight = dpToPx(137);

        if (infoPanel.descriptionField == null || infoPanel.descriptionField.getVisibility() != VISIBLE) {
            paddingHeight = dpToPx(101);
        }

        int listHeight = isTablet() ? (isPortrait() ? getScreenHeight(isPortrait()) / 3 : getScreenHeight(isPortrait()) / 2) : 0;
        int labelHeight = dpToPx(30);

        //content
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Places the participants block below the panel, which starts 56dp down and is
        // paddingHeight tall, with a 24dp gap. With the description visible that gives 137+24+56 =
        // 217dp.
        contentParams.topMargin = paddingHeight + padding24 + dpToPx(56);
        contentFrame.setLayoutParams(contentParams);

        //label
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, labelHeight);
        labelParams.topMargin = dpToPx(1);
        participantsLabel.setLayoutParams(labelParams);
        participantsLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        participantsLabel.setPaddingRelative(padding, 0, padding, 0);

        //list
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The list starts just under the 30dp label and its 1dp offset, at 31dp.
        listParams.topMargin = labelHeight + dpToPx(1);
        contactList.setLayoutParams(listParams);



        //info panel
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, paddingHeight);
        // The 56dp offset matches the one added to the content margin, so the panel and the
        // participants block never overlap.
        infoParams.topMargin = dpToPx(56);
        infoParams.gravity = Gravity.START;
        infoPanel.setLayoutParams(infoParams);
    }

    /**
     * Passing true hides the description, because setDescriptionVisible treats true as GONE. The
     * outer layout is redone because paddingHeight depends on that visibility.
     */
    public void setNameEditorHidden(boolean hide) {
        infoPanel.setDescriptionVisible(hide);
        layoutViews();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutViews();
    }

    @Override
    public void onNavBarClick(int identifier, JSONObject data) {
        super.onNavBarClick(identifier, data);
        // Only identifier 15 starts creation; all other items are handled by the superclass alone.
        if (identifier == 15) {
            startNewGroup();
        }
    }

    @Override
    public void onNotification(String id, Object data) {
        super.onNotification(id, data);
        // Every notification is forwarded and onReceivePhoto filters by id. Posting to the main
        // thread lets the handler touch views.
        postToMainThread(() -> onReceivePhoto(id, data));
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        if (infoPanel != null) {
            infoPanel.onThemeChanged(themeName);
        }
        NavigationView navigationView = mNavigationView;
        if (navigationView != null) {
            navigationView.showBackButton();
        }
        setColors();
    }

    /**
     * Closes the attachment popup, then acts on the choice. Option 0 asks the camera for a
     * group-icon photo with video ignored. Option 2 pushes a gallery that crops fixed-size group
     * icons and reports to ImagePickCallback. Any other option shows the not-supported notice.
     */
    private void onIconOptionSelected(int iconIdentifier, BaseView icon) {
        PopupOverlay.getInstance().removePopup(popup);
        if(iconIdentifier == 0 ){
            JSONObject data = new JSONObject();
            JsonUtils.putObject(data, "ignoreVideo", true);
            JsonUtils.putObject(data, "isFromProfileSettings", true);
            JsonUtils.putString(data, "purpose", "group_icon");
            NotificationHub.dispatch("OPEN_CAMERA", data);

        } else if (iconIdentifier == 2) {
            PhotosGalleryView galleryView = new PhotosGalleryView(getContext());
            galleryView.useFixedSize = true;
            galleryView.cropFor = ImageCropView.CropFor.GROUP_ICON;
            galleryView.callback = new ImagePickCallback(this);
            // The gallery is shown through the navigation stack, and ImagePickCallback later sets
            // this view as the navigation item again.
            setNavigationViewItemState(galleryView, true);
        } else {
            NotificationHub.notifyEvent("NOT_SUPPORTED_IN_THIS_VERSION");
        }
    }

    private void onReceivePhoto(String id, Object data) {
        // Acts only on RECEIVE_PHOTO_FROM_CAMERA with a JSONObject payload, and returns early for
        // video results.
        if (id.equals("RECEIVE_PHOTO_FROM_CAMERA")&& data instanceof JSONObject) {
            if (((JSONObject) data).optBoolean("isVideo"))
               return;
                // The "data" path becomes photoUri, or null when it is absent, and is loaded into
                // the panel's photo icon either way.
                String path = (String) ((JSONObject)data).opt("data");
                if (path != null)
                    photoUri = Uri.parse(path);
                else photoUri = null;
                ImageLoader.loadWithEmptySignature(path, infoPanel.photoView.getIcon());
        }
    }

    private void setColors() {

        // The null checks let this run from onThemeChanged even when these views do not exist yet.
        if (participantsLabel != null) {
            applyFont(participantsLabel, Typeface.NORMAL, 12, getColor("about_color"));
            participantsLabel.setBackground(getBorders(getColor("background_color"),
                    getColor("new_grp_line_sep"),
                    0,
                    dpToPx(1),
                    0,
                    dpToPx(1) ));
        }

        if (contactList != null) {
            contactList.setBackgroundColor(getColor("app_bg"));
        }

        setBackgroundColor(getColor("edit_profile_bg"));

    }

    /**
     * Stores both lists and gives the adapter the same participants list, not a copy. It then
     * fills $number in the localized label with the participant count. If participants is null,
     * the label text is left unchanged.
     */
    public void setParticipants(List<Contact> participants,  List<Contact> administrators) {
        this.participants = participants;
        this.administrators = administrators;
        contactAdapter.contacts = participants;
        String labelTxt = localize("participants_nbre");
        if (this.participants != null) {
            labelTxt = labelTxt.replace("$number", CommonUtils.formatInt(this.participants.size()));
            participantsLabel.setText(labelTxt);
        }
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Steps run in order: close the keyboard, check internet, skip if a request is pending, drop
     * participants who blocked the user, check the XMPP connection, validate the name, build the
     * GroupChat, check the lists, then send. Every failed check returns before creating is set.
     */
    protected void createGroup() {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        if (!ChatActionController.getInstance().ensureInternetConnection())
            return;

        if (creating) {
            return;
        }

        //check if blocked contact
        List<Contact> deleteUsers = participants;
        for (int i = 0; i < deleteUsers.size(); i++) {
            Contact blockedContact = deleteUsers.get(i);
            if (blockedContact != null && ChatContactManager.getInstance().isBlockedMe(blockedContact.getId())) {
                if (participants != null) {
                    participants.remove(i);
                    contactAdapter.notifyItemRemoved(i);
                    i--;
                }

                String text = ThemeHelper.getString("cannot_add_user_to_group");
                text = text.replace("$user", blockedContact.getName());
                ChatActionController.getInstance().showToast(text);
            }
        }

      if (!XMPPClient.INSTANCE.isXMPPConnected()) {
            String message = localize("cannot_create_group");
            App.instance.showAlertPopup(message);
            return;
        }

        // Validate name
        if (infoPanel.nameField == null ||
                infoPanel.nameField.getText() == null ||
                infoPanel.nameField.getText().length() <= 3) {

            // One to three characters shows the number-required message. An empty or missing name
            // shows name-required instead.
            if(infoPanel != null &&  infoPanel.nameField != null
                    && infoPanel.nameField.getText().length() < 4 &&
                    infoPanel.nameField.getText().length() > 0){
                String message = localize("group_name_number_required");
                App.instance.showAlertPopup(message);
            } else {
            String body = localize("group_name_required");
            App.instance.showAlertPopup(body);
            }
            return;
        } else {

            String name = infoPanel.nameField.getText().toString();
            // A name that ChatManager recognises as an official channel is refused.
            if (ChatManager.getInstance().isOfficialChannel(name)) {
                String body = localize("group_name_exist");
                App.instance.showAlertPopup(body);
                return;
            }
        }

        // get description
        Editable description = infoPanel.descriptionField.getText();
        String otherGroup = description != null ? description.toString() : "";

        // One Date supplies both the Date field and its "yyyy-MM-dd HH:mm:ss" string. It is also
        // passed to GroupCreateCallback, so the recent-chat entry gets the same timestamp.
        Date creationdate = new Date();
        GroupChat groupChat = new GroupChat();
        groupChat.setTitle(infoPanel.nameField.getText().toString());
        groupChat.setDescription(otherGroup);

        groupChat.setCreationDate(creationdate);

        String formattedDate = DateUtils2.formatDateLocalized(creationdate, "yyyy-MM-dd HH:mm:ss");
        groupChat.setChatCreationDate(formattedDate);
        groupChat.setCreator(Core.INSTANCE.getUsername());

        if (photoUri != null)
            groupChat.setPictureUrl(photoUri.toString());

        // Both lists need at least one entry. A selection whose participants were all removed by
        // the blocked-contact loop stops here.
        if (participants == null ||
                administrators == null ||
                participants.size() <= 0 ||
                administrators.size() <= 0) {
            String body = localize("unable_to_create_group");
            App.instance.showAlertPopup(body);
            return;
        } else {
            groupChat.setParticipants(participants);
            groupChat.setAdministrators(administrators);
        }

        // The loader is shown with showCreateTimeout as its timeout action. creating is set before
        // the asynchronous call, so repeat taps return early.
        LoaderPopupView.getInstance().showOnMainThread(this::showCreateTimeout);
        creating = true;

        // On success the result is expected to be a TextItem whose text is the new group id. The
        // chat is cached and given that id. If the listed copy is a GroupChat, it gets the current
        // lists and creation date. Then fetchGroup runs with a GroupCreateCallback. Any other
        // result type ends the handling here.
        ChatManager.getInstance().requestChatUpdate(groupChat, (success, filteClientChatUpdate, error) -> {
                    if (success) {
                        if (createRequest == null)
                            createRequest = new GroupManager();

                        ChatManager.getInstance().cacheGroupChat(groupChat);

                        if (filteClientChatUpdate instanceof TextItem) {
                            String id = ((TextItem) filteClientChatUpdate).getText();
                            groupChat.setId(id);
                            AChat inListChat = ChatManager.getInstance().getChat(groupChat.getId());

                            if (inListChat instanceof GroupChat) {
                                ((GroupChat)inListChat).setParticipants(this.participants);
                                ((GroupChat)inListChat).setAdministrators(this.administrators);
                                inListChat.setChatCreationDate(formattedDate);
                            }


                            createRequest.fetchGroup(id, new GroupCreateCallback(this, id, creationdate, groupChat));
                        }
                    } else {
                        LoaderPopupView.getInstance().hide();
                        if (error != null) {
                            // Error code 13 shows cannot_create_group and other codes show
                            // unable_to_create_group. With a null error no message appears, but
                            // the loader is hidden and creating is cleared.
                            if (error.getCode() == 13) {
                                String body = localize("cannot_create_group");
                                App.instance.showAlertPopup(body);
                            } else {
                                String body = localize("unable_to_create_group");
                                App.instance.showAlertPopup(body);
                            }
                        }
                        creating = false;
                    }
                }
        );

    }

    /**
     * Called by GroupCreateCallback on both outcomes. A null chat does nothing. Otherwise the chat
     * is listed and a GroupCreationMessage is added from the own contact, with a fresh message id
     * and the current time. The chat opens 300ms later.
     */
    final void sendGroupCreatedMessage(AChat chat) {
        if (chat == null)
            return;

        ChatManager.getInstance().addChatToList(chat);
        GroupCreationMessage message = new GroupCreationMessage();
        message.setOwner(com.ixnenex.octochat.model.ChatContactManager.getInstance().getOwnContact());
        message.setDate(new Date());
        message.setId(Core.INSTANCE.getMessageId());
        chat.addMessage(message);
        ChatModel chatModel = new ChatModel();
        chatModel.mChat = chat;
        postDelayed(() -> openChat(chat), 300);
    }

    /**
     * Opens the chat, deletes the picked photo from the media store by its Uri string, and hides
     * the loader shown by createGroup.
     */
    private void openChat(AChat groupChat) {
        NotificationHub.notifyEvent("OPEN_CHAT_BASE");
        ChatActionController.getInstance().openChat(groupChat);
        if(photoUri != null)
        deleteFromMediaStore(getContext(), photoUri.toString());
        LoaderPopupView.getInstance().hide();
    }

    /**
     * Each time the screen appears, the nav bar is reset to back and edit buttons with edit mode
     * off and the new-group title. Focus then moves to the name field and the keyboard is
     * requested.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        NavigationView navigationView = mNavigationView;

        navigationView.hideAllBars();
        navigationView.showBackButton();
        navigationView.showEditButton();
        navigationView.setEditMode(false);
        navigationView.setTitleWithFlag(localize("new_group"), true);

        infoPanel.nameField.requestFocus();
        NotificationHub.notifyEvent("SHOW_KEYBOARD");
    }

    /**
     * The analytics event is logged even when createGroup returned early.
     */
    protected void startNewGroup() {
        createGroup();
        App.instance.logAnalyticsEvent("Start_New_Group");
    }

    //region Inner Classes
    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
        /**
         * Shared with GroupCreateView.participants after setParticipants. A null list gives zero
         * rows.
         */
        public List<Contact> contacts;

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public ContactCell cell;
            public ContactViewHolder(View p_view) {
                super(p_view);
                cell = (ContactCell)p_view;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
            // Each row is a ContactCell made in onCreateViewHolder and rebound to the contact at
            // its position.
            holder.cell.setContact(contacts.get(position));
        }

        @Override
        public int getItemCount() {
            if (contacts != null)
                return contacts.size();
            return 0;
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup p_parent, int p_viewType) {
            return new ContactViewHolder(new ContactCell(getContext()));
        }
    }

    /**
     * Single-line contact row: the second text line is removed, and the title and VIP badge sit
     * side by side in a horizontal row.
     */
    public class ContactCell extends TwoLineCell {

        protected Contact contact;
        protected LinearLayout contentRow;
        protected VipBadgeView vipBadge;


        public ContactCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            // secondText is taken out, and firstText is moved from the text container into the new
            // row so the badge can follow it.
            textContainer.removeView(secondText);
            contentRow = new LinearLayout(context);
            contentRow.setOrientation(LinearLayout.HORIZONTAL);
            textContainer.addView(contentRow);

            removeViewFromParent(firstText);
            contentRow.addView(firstText);
            vipBadge = new VipBadgeView(context);
            contentRow.addView(vipBadge);
            vipBadge.hide();

            //Setup Title View
            firstText.setMaxLines(1);
            firstText.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(firstText, Typeface.NORMAL, 14, getColor("navigation_title"));
            setLineHeight(firstText, 20);
        }

        /**
         * Caps the title width so the title and a visible badge fit. maxTextWidth is the screen
         * width minus the 28dp icon and 16dp margin. A title wider than maxTextWidth minus the
         * badge width gets exactly that width; a shorter one wraps its content. On a 360dp screen
         * with the badge shown, the cap is 360-28-16-42 = 274dp.
         */
        @Override
        protected void updateLayout() {
            int iconsize = dpToPx(28);
            int margin = dpToPx(16);

            int marginStart = dpToPx(12);
            int screenWidth = getScreenWidth();
            int maxTextWidth = screenWidth - iconsize - margin;

            // Stays zero when the badge is hidden, so the badge takes no space and the title gets
            // the full width.
            Point objSize = new Point(0, 0);
            if(vipBadge != null && !vipBadge.isHidden())
                objSize = new Point(dpToPx(42),dpToPx(18));

            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconsize, iconsize);
            iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            iconParams.setMarginStart(margin);
            iconHolder.setLayoutParams(iconParams);

            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            textParams.setMarginStart(iconsize + margin + marginStart);
            textContainer.setLayoutParams(textParams);

            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) firstText.getLayoutParams();
            titleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            titleParams.setMarginEnd(iconsize * 2 + margin);
            firstText.setLayoutParams(titleParams);
            firstText.setGravity(Gravity.START  | Gravity.CENTER_VERTICAL);

            // Measuring with unspecified constraints gives the title's natural single-line width,
            // which is compared with the cap below.
            firstText.measure(0,0);
            int width = firstText.getMeasuredWidth();

            LinearLayout.LayoutParams contentparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (contentRow != null)
                contentRow.setLayoutParams(contentparams);

            LinearLayout.LayoutParams titleparams =
                    new LinearLayout.LayoutParams(width > (maxTextWidth - objSize.x) ? maxTextWidth - objSize.x : ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            titleparams.gravity = Gravity.START;
            firstText.setLayoutParams(titleparams);
            firstText.setGravity(Gravity.START);

            LinearLayout.LayoutParams vipparams =
                    new LinearLayout.LayoutParams(objSize.x, objSize.y);
            vipparams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

            // The badge is sized 42x18dp, or 0x0 when hidden, using the size chosen above.
            if (vipBadge != null)
                vipBadge.setLayoutParams(vipparams);

            FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            separatorParams.gravity = Gravity.BOTTOM;
            separatorParams.setMarginStart(iconsize + margin + marginStart);
            separator.setLayoutParams(separatorParams);

            applyRowLayout();
        }

        @Override
        public void onThemeChanged(String themeName) {
            super.onThemeChanged(themeName);

            if (firstText != null)
                firstText.setTextColor(getColor("navigation_title"));
        }

        /**
         * Shows the name from ContactDisplay. When that name is empty, resolveDisplayName is
         * called with the phone number, or with the normalized id if the contact has no number.
         * The row text is still set from ContactDisplay's value.
         */
        public void setContact(Contact contact) {
            this.contact = contact;
            String pN = contact.getPhoneNumber();
            if (pN == null || pN.isEmpty()) {
                pN = CommonUtils.normalizeContact(contact.getId());
            }
            String displayName = ContactDisplay.getDisplayName(contact);

            if (StringHelper.isNullOrEmptyString(displayName))
                com.ixnenex.octochat.model.ChatContactManager.getInstance().resolveDisplayName(pN, contact.getId(), contact.getName());

            firstText.setText(displayName);
            String imgUrl = contact.getPictureUrl();
            int drawableResId = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);

            // The picture URL is used only if it is non-null, non-empty and not the literal
            // "null". Otherwise the person-type chat icon is shown.
            if (imgUrl != null && !imgUrl.equals("null") && !imgUrl.isEmpty()) {
                ImageLoader.loadWithPlaceholderOverride(imgUrl, drawableResId, iconHolder);
            } else {
                iconHolder.setImageResource(drawableResId);
            }

            // The badge is reset before it is shown for VIPs, so a recycled cell does not keep the
            // previous contact's badge.
            vipBadge.hide();
            if (contact.isVip())
                vipBadge.show();

            // Runs after the badge state is set, because the title cap depends on whether the
            // badge is shown.
            updateLayout();
        }

        @Override
        protected void applyRowLayout() {
            int height = dpToPx(52);
            setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
        }

        public Contact getContact() {
            return contact;
        }
    }

    /**
     * Header panel holding the photo button, a name field limited to 25 characters, a description
     * field limited to 512, and a helper label.
     */
    public class GroupInfoPanel extends BaseView {

        public IconComponent photoView;
        public GroupNameField nameField;
        public GroupNameField descriptionField;
        public TextView helperLabel;
        private GradientDrawable background;

        public GroupInfoPanel(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);


            photoView = new IconComponent(context);
            photoView.setIconResource(ThemeHelper.getThemedIcon("gochat_camera_round"), 0);
            addView(photoView);


            nameField = new GroupNameField(context);
            // This drawable is replaced two steps on, so applyColors gives both fields the later
            // one.
            background = new GradientDrawable();
            nameField.setHint(localize("enter_group_name"));
            nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
            nameField.setMaxCount(25);
            addView(nameField);

            descriptionField = new GroupNameField(context);
            background = new GradientDrawable();
            descriptionField.setHint(localize("enter_group_description"));
            // Replaces the field's default 25-character filter so the description can hold 512
            // characters. setMaxCount keeps the counter in line with that limit.
            descriptionField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
            descriptionField.setMaxCount(512);
            addView(descriptionField);

            helperLabel = new TextView(context);
            helperLabel.setText(localize("provide_group_name_icon"));
            addView(helperLabel);

            applyColors();
            layoutFields();
        }

        /**
         * true sets the description to GONE and false shows it. The fields are then repositioned.
         */
        public void setDescriptionVisible(boolean visible) {
            if (visible) {
                descriptionField.setVisibility(GONE);
            } else {
                descriptionField.setVisibility(VISIBLE);
            }
            layoutFields();
        }

        private void applyColors () {
            int textColor = getColor("about_color");

            if (background != null) {
                background.setColor(getColor("bottom_sheet_bg"));
                background.setStroke(dpToPx(1), getColor("gochat_separator"));
                background.setCornerRadius(dpToPx(8));
            }

            if (nameField != null) {
                nameField.setHintTextColor(textColor);
                nameField.setBackground(background);
            }

            if (descriptionField != null) {
                descriptionField.setHintTextColor(textColor);
                descriptionField.setBackground(background);
            }

            if (helperLabel != null) {
                applyFont(helperLabel, Typeface.NORMAL, 10, textColor);
            }

            setBackgroundColor(getColor("app_bg"));
        }

        /**
         * Positions everything from a 40dp photo and 32dp fields with 16dp padding. The name field
         * sits 16+4 = 20dp down, centred on the photo. It starts at 40+16+12 = 68dp, or at 16dp
         * when the photo is hidden. The description starts 16+40+4 = 60dp down.
         */
        public void layoutFields() {
            int imageSize = dpToPx(40);
            int fieldHeight = dpToPx(32);
            int spacing16 = dpToPx(16);
            int spacing5 = dpToPx(5);
            int spacing12 = dpToPx(12);
            int padding = spacing16;

            int margin =(imageSize - fieldHeight) / 2;

            int nameTopMargin = padding + margin;

            int fieldStart = imageSize + padding + spacing12;
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, fieldHeight);
            nameParams.gravity = Gravity.START;
            nameParams.setMarginStart(fieldStart );
            nameParams.setMarginEnd(padding);
            nameParams.topMargin = nameTopMargin;


            if (photoView.isHidden())
                nameParams.setMarginStart(padding);

            nameField.setLayoutParams(nameParams);

            FrameLayout.LayoutParams descriptionParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, fieldHeight);
            descriptionParams.gravity = Gravity.START;
            descriptionParams.setMarginStart(fieldStart );
            descriptionParams.setMarginEnd(padding);
            int topMargin = padding + imageSize + dpToPx(4);
            descriptionParams.topMargin = topMargin;

            if (photoView.isHidden())
                descriptionParams.setMarginStart(padding);

            descriptionField.setLayoutParams(descriptionParams);

            FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(imageSize, imageSize);
            photoParams.gravity = Gravity.START;
            photoParams.setMarginStart(padding );
            photoParams.topMargin = padding;
            photoView.setLayoutParams(photoParams);
            photoView.setIconSize(imageSize, imageSize, Gravity.CENTER);

            FrameLayout.LayoutParams helperParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            helperParams.gravity = Gravity.START;
            helperParams.setMarginStart(padding);
            helperParams.setMarginEnd(padding);
            // Helper label top: 60+4+32+16 = 112dp with the description visible, 2*16+40 = 72dp
            // with only the photo shown, and otherwise 2*16+32 = 64dp.
            if(descriptionField != null && descriptionField.getVisibility() == VISIBLE) {
                topMargin = topMargin + dpToPx(4) + fieldHeight + padding;
                helperParams.topMargin = topMargin;
            }
            else if(photoView != null && !photoView.isHidden()){
                topMargin = 2 * padding + imageSize;
                helperParams.topMargin = topMargin;
            } else {
                topMargin = 2 * padding + fieldHeight;
                helperParams.topMargin = topMargin;
            }
            helperLabel.setLayoutParams(helperParams);
            helperLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        @Override
        public void onThemeChanged(String themeName) {
            super.onThemeChanged(themeName);
            if (nameField != null) {
                nameField.onThemeChanged(themeName);
            }

            if (descriptionField != null) {
                descriptionField.onThemeChanged(themeName);
            }
            applyColors();
        }
    }

    /**
     * Single-line text input with a trailing remaining-characters counter. The text watcher
     * refreshes the counter on each change, using the limit set through setMaxCount.
     */
    public class GroupNameField extends BaseView implements TextView.OnEditorActionListener, TextWatcher {

        protected EditText editText;
        protected TextView counterLabel;
        private int maxCount;

        public GroupNameField(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            editText = new EditText(context);
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setHint(localize("enter_group_name"));
            editText.setHintTextColor(getColor("about_color"));
            editText.setSingleLine(true);
            editText.setBackground(null);
            // Default limit. The panel replaces it through setFilters.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(25)});
            editText.addTextChangedListener(this);
            setLineHeight(editText, dpToPx(22));
            addView(editText);

            counterLabel = new TextView(context);
            // Placeholder text that layoutViews measures to reserve the counter's width.
            // updateCounter replaces it once setMaxCount gives a limit.
            counterLabel.setText("120 left");
            counterLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            addView(counterLabel);

            setColors();
            layoutViews();
        }

        protected void layoutViews() {

            counterLabel.measure(0, 0);
            int labelWidth = counterLabel.getMeasuredWidth();
            int labelMargin = dpToPx(8);
            int labelEndMargin = dpToPx(4);

            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textParams.setMarginStart(labelMargin);
            // The input ends before the counter, at the counter's measured width plus 4dp.
            textParams.setMarginEnd(labelWidth + labelEndMargin);
            textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            editText.setLayoutParams(textParams);
            editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            editText.setPaddingRelative(0, dpToPx(5), 0, dpToPx(5));

            FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            counterParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            counterParams.setMarginEnd(labelEndMargin);
            counterLabel.setLayoutParams(counterParams);

            setLineHeight(counterLabel, dpToPx(22));

            setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        public void setHint(String hint) {
            editText.setHint(hint);
        }

        public void setHintTextColor(int color) {
            editText.setHintTextColor(color);
        }

        public Editable getText() {
            return editText.getText();
        }

        /**
         * Does nothing until setMaxCount sets a non-zero limit. Otherwise it fills $count with the
         * limit minus the current length, so 7 characters out of 25 gives 18.
         */
        public void updateCounter() {
            if (maxCount == 0) {
                return;
            }

            Editable text = getText();
            int length = 0;
            if (text != null) {
                length = text.length();
            }

            int remaining = maxCount - length;
            String counterTxt = localize("characters_left");
            counterTxt = counterTxt.replace("$count", CommonUtils.formatInt(remaining));
            counterLabel.setText(counterTxt);
        }

        private void setColors() {
            if (counterLabel != null) {
                applyFontWithSPSizeUnit(counterLabel, Typeface.NORMAL, 16, getColor("about_color"));
            }

            if (editText != null) {
                applyFontWithSPSizeUnit(editText, Typeface.NORMAL, 16, getColor("settings_title"));
            }
        }

            @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false leaves editor actions to default handling.
            return false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the counter again on every edit before refreshing its text.
            counterLabel.setVisibility(VISIBLE);
            updateCounter();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void onThemeChanged(String themeName) {
            super.onThemeChanged(themeName);
            setColors();
        }

        /**
         * Also refreshes the counter at once, so the placeholder text is replaced as soon as a
         * limit exists.
         */
        public void setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            updateCounter();
        }

        public void setFilters(InputFilter[] filters) {
            editText.setFilters(filters);
        }
    }

    //endregion

}
