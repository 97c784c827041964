/*
 * Shows a contact screen that either displays an existing contact card or offers a form plus save
 * button to add the contact to the device. setData posts loadContact to the main thread, which
 * derives a JID from the JSON, picks which views to attach and sets newContact. It then requests
 * the profile, whose VcardCallback stores the card in vcard and fills the attached view on the
 * main thread. Tapping save adds the contact through ChatActionController and, on success, swaps
 * the form for the card using that stored vcard. viewWillAppear sets the title from newContact.
 */
package app.contact2;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MessageHelper;
import app.listener.VcardListener;

import org.json.JSONObject;

// Chat Contact: contact management view with existing/new contact forms
public class ContactView extends NavBarMenuView {
    /**
     * Drives the title in viewWillAppear; it is set to true only when contacts permission exists
     * and no device contact matches the number.
     */
    private boolean newContact;
    ContactCardView existingView;
    ContactInfoView contactForm;
    private ThemedButton saveButton;

    /**
     * Written by VcardCallback when the profile arrives; if a save completes before that,
     * showSavedContact hands null to the card.
     */
    Vcard vcard;

    public ContactView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        contactForm = new ContactInfoView(context);
        existingView = new ContactCardView(context);

        saveButton = new ThemedButton(context);
        saveButton.setText(localize("save_to_contacts"));
        saveButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                ChatActionController chatController = ChatActionController.getInstance();
                // The first argument is null. The name and number come from what the user typed in
                // the form, and onSaveResult receives whether the contact was added.
                chatController.addContactWithPermission(
                        null,
                        contactForm.getContactName(),
                        contactForm.getContactNumber(),
                        this::onSaveResult);
            }

            private void onSaveResult(boolean didAdd) {
                // A failed add does nothing, so the form and button stay up for another try.
                if (didAdd) {
                    postToMainThread(this::showSavedContact);
                }
            }

            private void showSavedContact() {
                // removeAllViews and addView resolve to the enclosing ContactView. They replace
                // the form and save button with the card, which is fed the view's data and the
                // stored vcard.
                removeAllViews();

                existingView.setData(getData());
                existingView.setVcard(vcard);

                if (mNavigationView != null) {
                    mNavigationView.setTitleWithFlag(
                            localize("contact_details"), true);
                }
                addView(existingView);

                // Hides the shared loader popup once the saved contact is shown.
                LoaderPopupView.getInstance().hide();
            }
        });
        saveButton.getLabel().setGravity(Gravity.CENTER);

        layoutViews();
    }

    private void layoutViews() {
        // Both child views start 56dp below the top.
        int topMargin = dpToPx(56);
        int btnH = dpToPx(50);
        int margin = dpToPx(15);

        FrameLayout.LayoutParams formParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        formParams.topMargin = topMargin;
        contactForm.setLayoutParams(formParams);

        FrameLayout.LayoutParams existingParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        existingParams.topMargin = topMargin;
        existingView.setLayoutParams(existingParams);

        // The button spans the full width on phones, while on tablets it is fixed at 320dp and
        // centered. It keeps 15dp margins at the bottom and sides either way.
        int btnW = FrameLayout.LayoutParams.MATCH_PARENT;
        int gravity = Gravity.BOTTOM;
        if (isTablet()) {
            btnW = dpToPx(320);
            gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }

        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(btnW, btnH);
        btnParams.gravity = gravity;
        btnParams.bottomMargin = margin;
        btnParams.leftMargin = margin;
        btnParams.rightMargin = margin;
        saveButton.setLayoutParams(btnParams);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        // Forwards the theme to every child, including whichever of them is not currently
        // attached.
        if (contactForm != null) {
            contactForm.onThemeChanged(theme);
        }
        if (existingView != null) {
            existingView.onThemeChanged(theme);
        }
        if (saveButton != null) {
            saveButton.onThemeChanged(theme);
        }
    }

    // Override setData from BaseView/NavBarMenuView
    @Override
    public void setData(JSONObject jsonObject) {
        super.setData(jsonObject);
        // Loading is posted to the main thread because it removes and adds views.
        postToMainThread(() -> loadContact(jsonObject));
    }

    private void loadContact(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) return;
        // Without a mobileNumber the view stays as it was and newContact keeps its value.
        if (!jsonObject.has("mobileNumber")) return;

        String mobile = jsonObject.optString("mobileNumber");
        String phoneNumber = MessageHelper.stripDomain(jsonObject.optString("uID"));
        String domainName = Core.INSTANCE.getXmppDomainName();
        // The JID defaults to the mobile number at the XMPP domain, and a non-empty uID with its
        // domain stripped overrides it. For example, mobile 555 with an empty uID gives 555@ plus
        // the domain.
        String jid = mobile + "@" + domainName;
        jsonObject.optString("nickName");
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            jid = phoneNumber + "@" + domainName;
        }

        ChatContactManager contactManager = ChatContactManager.getInstance();
        // The user's own contact shows the stored user_info with no profile request. If that JSON
        // does not parse, the current views and newContact are left unchanged.
        if (contactManager.isCurrentUserId(jid)) {
            AppPreferences appPreferences = AppPreferences.instance;
            String userInfoStr = appPreferences.getJsonString("user_info");
            JSONObject userInfo = JsonUtils.parseJsonObject(userInfoStr);
            if (userInfo != null) {
                newContact = false;
                removeAllViews();
                existingView.setSelfUserInfo(userInfo);
                addView(existingView);
            }
        } else {
            removeAllViews();
            String existingContactId = null;
            PermissionsManager permissionsManager = PermissionsManager.getInstance();

            // Without contacts permission the device contacts are not searched, so the card is
            // shown from the JSON data.
            if (!permissionsManager.hasContactsPermission()) {
                newContact = false;
                existingView.setData(jsonObject);
                addView(existingView);
            } else {
                // With permission, a number missing from the device contacts shows the editable
                // form and save button, while a match shows the card.
                existingContactId = ChatActionController.findContactIdByNumber(getContext(), mobile, null);

                if (existingContactId == null) {
                    newContact = true;
                    contactForm.setData(jsonObject);
                    addView(contactForm);
                    addView(saveButton);
                } else {
                    newContact = false;
                    existingView.setData(jsonObject);
                    addView(existingView);
                }
            }

            // Uses the backend ChatContactManager, a different class from the one used for the
            // self check. The found contact id travels with the callback to choose which view gets
            // the card.
            com.ixnenex.octochat.backend.managers.ChatContactManager vcardManager = com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance();
            vcardManager.requestProfile(jid, new VcardCallback(this, existingContactId));
        }
    }

    /**
     * Holds its ContactView explicitly and moves each result onto the main thread before touching
     * any view.
     */
    class VcardCallback implements VcardListener {
        final ContactView outer;
        final String existingContactId;

        VcardCallback(ContactView outer, String existingContactId) {
            this.outer = outer;
            this.existingContactId = existingContactId;
        }

        @Override
        public void onVcard(Vcard vcard) {
            outer.postToMainThread(
                    () -> applyVcard(vcard, existingContactId));
        }

        private void applyVcard(Vcard card, String contactId) {
            outer.vcard = card;
            PermissionsManager permissionsManager =
                    PermissionsManager.getInstance();
            boolean hasPermission =
                    permissionsManager.hasContactsPermission();

            // Permission is checked again when the card arrives; without it, both views get the
            // card.
            if (!hasPermission) {
                if (outer.existingView != null) {
                    outer.existingView.setVcard(card);
                }
                if (outer.contactForm != null) {
                    outer.contactForm.setVcard(card);
                }
                return;
            }

            // With permission, a null id routes the card to the form and any other id routes it to
            // the existing card.
            if (contactId == null) {
                outer.contactForm.setVcard(card);
            } else {
                outer.existingView.setVcard(card);
            }
        }
    }

    // Override viewWillAppear from BaseView/NavBarMenuView
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();

        // Until the posted loadContact has run, newContact is still false, so the title reads as
        // an existing contact.
        if (newContact) {
            mNavigationView.setTitleWithFlag(localize("add_to_contacts"), true);
        } else {
            mNavigationView.setTitleWithFlag(localize("existing_contact"), true);
        }
    }
}
