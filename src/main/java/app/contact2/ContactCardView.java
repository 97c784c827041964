/*
 * Renders one contact as a card: a full-width avatar on top, then a row with the name and
 * formatted phone number on the left and chat, video and audio call buttons on the right.
 * initContext builds the view tree, lays it out and applies theme icons and fonts, and
 * onThemeChanged reapplies only that styling. Callers fill the card through setData with contact
 * JSON, through setSelfUserInfo for the signed-in user, or through setVcard. setVcard reads the
 * nickName and mobileNumber that setData stored, so it should follow setData. Each button works
 * out a jid from the vcard or from the data's uID, then dispatches a NotificationHub event or
 * opens a chat, and ignores taps on the user's own jid.
 */
package app.contact2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.events2.NotificationHub;
import app.call2.MediaTransfer;
import app.image.ImageLoader;
import app.util.StringUtils2;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

import app.config.ThemeHelper;
import app.json.JsonUtils;

public class ContactCardView extends BaseView {

    /**
     * Filled by setData from JSON, while setSelfUserInfo only replaces mobileNumber when the new
     * value is non-empty. setVcard reads both fields to decide what the name and phone lines show.
     */
    private String nickName , mobileNumber;
    /**
     * Last value passed to setVcard. When it is non-null, the tap handlers take the jid from it in
     * preference to the data JSON.
     */
    private Vcard vcard;
    /**
     * Row placed under the avatar that holds the text column and the three buttons, so the buttons
     * line up vertically centred with the name and number.
     */
    private FrameLayout contentLayout ;
    private LinearLayout textLayout ;

    private ImageView avatarView;

    private TextView nameView, phoneView;

    private IconButton chatButton, videoCallButton ;
    private IconButton audioCallButton;


    public ContactCardView(@NonNull Context context) {
        super(context);
    }

    private void layoutViews(){
        // Every size is in dp and converted to pixels: the avatar is 300 tall, the buttons are 44
        // square with 25-square icons, the outer margin is 15 and the gap under the avatar is 10.
        int avatarHeight = dpToPx(300);
        int margin = dpToPx(15);
        int avatarSize = dpToPx(44);
        int margin2 = dpToPx(10);
        int imageSize = dpToPx(25);

        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, avatarHeight  );
        avatarView.setLayoutParams(avatarParams);

        // content
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Without this margin the row would start at the top edge and sit over the avatar, since
        // both use FrameLayout params in the same parent.
        contentParams.topMargin = avatarHeight + margin2 ;
        contentLayout.setLayoutParams(contentParams );

        // text
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL ;
        textParams.setMarginStart(margin);
        textLayout.setLayoutParams(textParams);
        // text : name
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        nameView.setLayoutParams(nameParams);
        // text : phone
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        phoneView.setLayoutParams(phoneParams);

        // audio call button
        FrameLayout.LayoutParams audioCallButtonParams = new FrameLayout.LayoutParams(avatarSize, avatarSize  );
        // The buttons stack from the end edge towards the start, and the audio button is the
        // outermost, 15dp in.
        audioCallButtonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL ;
        audioCallButtonParams.setMarginEnd(margin);
        audioCallButton.setLayoutParams(audioCallButtonParams  );
        audioCallButton.setIconSize(imageSize, imageSize, Gravity.CENTER );

        // video button
        FrameLayout.LayoutParams videoCallButtonParams = new FrameLayout.LayoutParams(avatarSize, avatarSize  );
        videoCallButtonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL ;
        // The video button sits one button and two margins in, 15 + 44 + 15 = 74dp, which leaves a
        // 15dp gap after the audio button.
        videoCallButtonParams.setMarginEnd(margin + avatarSize + margin);
        videoCallButton.setLayoutParams(videoCallButtonParams );
        videoCallButton.setIconSize(imageSize, imageSize, Gravity.CENTER );

        // chat button
        FrameLayout.LayoutParams chatButtonParams = new FrameLayout.LayoutParams(avatarSize, avatarSize  );
        chatButtonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL ;
        // The chat button sits two buttons and three margins in, 15 + 44 + 15 + 44 + 15 = 133dp
        // from the end edge.
        chatButtonParams.setMarginEnd(margin + avatarSize + margin + avatarSize + margin);
        chatButton.setLayoutParams(chatButtonParams);
        chatButton.setIconSize(imageSize, imageSize, Gravity.CENTER );

    }

    /**
     * Applies the theme-dependent icons, fonts and colors, and runs again on every theme change.
     * Each null check skips a view that has not been created yet.
     */
    private void refreshStyles() {

        if( chatButton != null )
        chatButton.setIconResource(ThemeHelper.getThemedIcon("chat_contact"), 0);

        if( videoCallButton != null )
        videoCallButton.setIconResource(ThemeHelper.getThemedIcon("video_call"), 0);

        if( audioCallButton != null )
        audioCallButton.setIconResource(ThemeHelper.getThemedIcon("voice_call"), 0);
        
        if( phoneView!= null )
        applyFont(phoneView, 0, 16, Color.GRAY);

       if( nameView != null )
        applyFont( nameView, 2, 18, getColor("text_color"));

       if( avatarView != null)
       avatarView.setBackgroundColor(ThemeHelper.getColorId("app_bg"));

    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Creation order is also drawing order, so the avatar is added first and the content row
        // is drawn above it.
        avatarView = new ImageView(context);
        addView(avatarView);

        contentLayout = new FrameLayout(context);
        addView(contentLayout);


        textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(textLayout);

        nameView = new TextView(context);
        textLayout.addView(nameView);

        // Forced left-to-right so names and numbers keep their character order under right-to-left
        // locales; the phone line below does the same.
        nameView.setTextDirection(View.TEXT_DIRECTION_LTR);

        phoneView = new TextView(context);
        textLayout.addView(phoneView);

        phoneView.setTextDirection(View.TEXT_DIRECTION_LTR);

        audioCallButton = new IconButton(context);
        contentLayout.addView(audioCallButton);
        audioCallButton.setOnTapListener(new IconButton.OnTapListener() {

            @Override
            public void onTap(BaseView view) {
                // The target jid is the vcard's jid if a vcard is set, and otherwise the uID from
                // the inherited data JSON converted by usernameToJid. If neither exists the jid
                // stays null and the tap does nothing.
                String jid = null;

                if(vcard != null){
                    jid = vcard.getJid();
                }else if( data != null ){
                    jid = Core.INSTANCE.usernameToJid(data.optString("uID"));
                }


                if(jid != null) {
                    // No call is dispatched to the signed-in user's own jid. The contact passed
                    // with the event is looked up from the jid through ContactManager.
                    if( !ChatContactManager.getInstance().isCurrentUserId(jid))
                    NotificationHub.dispatch("OUTGOING_AUDIO_CALL", ContactManager.INSTANCE.getContactFromId(jid));
                }
            }
        });


        videoCallButton = new IconButton(context);
        contentLayout.addView(videoCallButton);
        videoCallButton.setOnTapListener(new IconButton.OnTapListener() {

            @Override
            public void onTap(BaseView view) {

                String jid = null;

                if(vcard != null){
                    jid = vcard.getJid();
                }else if( data != null ){
                    jid = Core.INSTANCE.usernameToJid(data.optString("uID"));
                }


                // Uses the same jid rule and self check as the audio button, but dispatches
                // VIDEO_CALL.
                if(jid != null){
                    if( !ChatContactManager.getInstance().isCurrentUserId(jid))
                        NotificationHub.dispatch(
                        "VIDEO_CALL", ContactManager.INSTANCE.getContactFromId(jid));
                }
            }
        });


        chatButton = new IconButton(context);
        contentLayout.addView(chatButton);
        chatButton.setOnTapListener(new IconButton.OnTapListener() {

            @Override
            public void onTap(BaseView view) {

                String jid = null;

                if(vcard != null){
                    jid = vcard.getJid();
                }else if( data != null ){
                    jid = Core.INSTANCE.usernameToJid(data.optString("uID"));
                }

                if(jid != null) {

                    if( !ChatContactManager.getInstance().isCurrentUserId(jid))
                    {
                        Contact contact = ContactManager.INSTANCE.getContactFromId(jid);
                        // OPEN_CHAT_VIEW is dispatched only from this callback, once
                        // getOrCreateChat hands back an existing or newly created chat for the
                        // contact.
                        ChatManager.getInstance().getOrCreateChat(contact, new ChatManager.ChatCallback() {
                            @Override
                            public void onChat(AChat chat) {
                                NotificationHub.dispatch("OPEN_CHAT_VIEW", chat);
                            }
                        });
                    }
                }
            }
        });

        // Layout and styling touch every child created above, so they run last.
        layoutViews();
        refreshStyles();

    }

    @Override
    public void onThemeChanged(String appearanceMode) {
        super.onThemeChanged(appearanceMode);
        // Only styling is refreshed; layout and the displayed name, number and image stay as they
        // are.
        refreshStyles();
    }

    private void loadAvatar(){
        // Shows the theme's contact placeholder; setVcard and setSelfUserInfo load a real image
        // through ImageLoader instead.
        avatarView.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));

    }

    @Override
    public void setData(JSONObject data){
        super.setData(data);

        if( data != null ){

            // image
            postToMainThread(this::loadAvatar);

            // text
            mobileNumber = data.optString("mobileNumber");
            // optString returns an empty string for a missing key, so after this both fields are
            // non-null and the null checks in setVcard pass.
            nickName = data.optString("nickName");

            phoneView.setText(StringUtils2.formatPhoneNumber(mobileNumber));
            // An empty nickName falls back to the formatted number, so JSON with a mobileNumber
            // and an empty nickName shows the number on both lines.
            if (!StringUtils.isNullOrEmpty(nickName)) {
                nameView.setText(nickName);
            } else {
                nameView.setText(StringUtils2.formatPhoneNumber(mobileNumber));
            }

        }
    }

    /**
     * Shows the signed-in user's card: the localized "you" label in place of a name, the number if
     * present, and the avatar from the URL built from the image field. The three buttons are
     * hidden even when data is null.
     */
    public void setSelfUserInfo(JSONObject data) {

        if( data != null ) {
            String nickName = data.optString("nickName");
            String mobileNumber = data.optString("mobileNumber");
            String image = MediaTransfer.buildUrl(data.optString("image"));

            // header name
            nameView.setText(localize("you"));

            // mobile number
            if (mobileNumber != null && !mobileNumber.isEmpty()) {
                // Only a non-empty number replaces the stored field, so an earlier number survives
                // a missing one.
                this.mobileNumber = mobileNumber;
                String formatted = StringUtils2.formatPhoneNumber(mobileNumber);
                phoneView.setText(formatted);
            }
            ImageLoader.loadWithPlaceholderOverride(image, ThemeHelper.getThemedIcon("contact_profile"), avatarView);
        }

        // update buttons
        audioCallButton.hide();
        chatButton.hide();
        videoCallButton.hide();
    }

    /**
     * Updates the card from a vcard, reusing the mobileNumber and nickName that setData stored. A
     * null vcard only refreshes the number and name and returns, leaving the avatar and buttons as
     * they were. A non-null vcard also loads the avatar, picks the best name and hides the buttons
     * when the vcard is the user's own.
     */
    public void setVcard(Vcard vcard){
        this.vcard = vcard;

        if(vcard == null) {
            // update number

            if(this.mobileNumber != null){
               String formatted = StringUtils2.formatPhoneNumber(this.mobileNumber);
               phoneView.setText(formatted);
            }

            if(nickName != null) {
                if (this.mobileNumber != null) {

                    // With a number known, the name comes from ChatContactManager's display name,
                    // looked up by the number and the jid derived from it.
                    String contactJid = Core.INSTANCE.getUsernameWithPhoneNumber(mobileNumber);
                    String displayName = ChatContactManager.getInstance().getDisplayName(mobileNumber, contactJid);

                    if (displayName != null && !displayName.isEmpty()) {
                        // A display name that, once phone symbols are stripped, equals the raw
                        // number is not shown, so the name line keeps its previous text instead of
                        // repeating the number.
                        if(!mobileNumber.equals(StringUtils2.stripPhoneSymbols(displayName))) {
                            nameView.setText(displayName);
                        }
                    }
                } else {
                    // Without a stored number the nickName is shown as it is.
                    nameView.setText(nickName);
                }
            }
            // With no vcard there is no image or jid to use, so the avatar and buttons are left
            // untouched.
            return;
        }

        String name = vcard.getNickName();
        String image = vcard.getImage();

        // fix avatar of current user
        if( this.mobileNumber != null && ChatContactManager.getInstance().
                isCurrentUserId(vcard.getJid()) ){

            // For the signed-in user, a non-empty image saved in preferences under user_info
            // replaces the vcard's image.
            String jsonUserInfo = AppPreferences.instance.getJsonString("user_info");
            JSONObject jo = JsonUtils.parseJsonObject(jsonUserInfo);
            if( jo != null ) {
                if( !jo.optString("image").isEmpty()){
                    image = jo.optString("image");
                }
            }

        }

        // update avatar
        ImageLoader.loadWithPlaceholderOverride(MediaTransfer.buildUrl(image), ThemeHelper.getThemedIcon("contact_profile"), avatarView);

        // Name priority: first the contact name found for the stored number, then the nickName
        // from setData, and last the vcard's own nickname.
        String contactName = ChatActionController.getInstance().getContactName( getContext(), this.mobileNumber);
        if( contactName != null && !contactName.isEmpty() ){
            name = contactName ;
        } else if( nickName != null && !nickName.isEmpty()) {
           name = nickName ;
        }

        // update name
        if( name != null && !name.isEmpty() && !StringUtils2.isPhoneLike(StringUtils2.stripPhoneSymbols(name))){
            nameView.setText(name);
        }else if( nickName != null && !nickName.isEmpty() ){
            // Reached when the chosen name is empty or still looks like a phone number after
            // stripping symbols. If nickName is empty too, the name line keeps its previous text.
            nameView.setText(nickName);
        }

        // update number
        if(this.mobileNumber != null){
            String formatted = StringUtils2.formatPhoneNumber(this.mobileNumber);
            phoneView.setText(formatted);
        }

        // update buttons
        if( ChatContactManager.getInstance().
                isCurrentUserId(this.vcard.getJid()) ){
            // Nothing in this class shows the buttons again, so a card once given the user's own
            // vcard stays without buttons.
            audioCallButton.hide();
            chatButton.hide();
            videoCallButton.hide();
        }


    }

}
