/*
 * A payments screen from which the user sends money to, or requests money from, one contact.
 * setChatModel or setContact fixes the recipient and the message author; the input bar's send
 * button then runs submitPayment, which checks the amount and branches on actionType. Sending goes
 * proceedSend, then the linked-wallet lookup, checkSendWallet, showPinVerification, the transfer
 * or invite call, finishTransfer, sendTransfer and completePayment. Requesting goes through the
 * payment-block check, checkWalletRegistration, checkRecipientWallet, checkWalletStatus and
 * sendRequestMoney. The steps share actionType, pendingRequest and the global loader popup, which
 * one step shows and a later step hides, and each network callback posts back to the main thread
 * before it touches views.
 */
package app.payments;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cells.AmountInputCell;
import app.cells.EWalletBannerCell;
import app.cells.MessageInputCell;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.ewallet.DataValidator;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.listener.JsonObjectListener;
import app.listener.OutcomeListener;
import app.util.CommonUtils;
import app.util.Logger2;

import analytics.EventTracker;
import app.events2.NotificationHub;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.PaymentModel;
import com.ixnenex.model.Message;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.PaymentUtils;
import com.ixnenex.utils.StringHelper;

import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view is built in initContext. Every async step stores its service handle in pendingRequest,
 * and each flow ends by sending a chat message to author and opening the chat with the recipient.
 */
public class PaymentsView
        extends NavBarMenuView {
    /**
     * Built by buildAuthor from chatModel. It is the receiver passed to sendMessageToAuthorDefault
     * and to the PIN view, and completePayment does nothing while it is null.
     */
    private Author author;
    protected ChatModel chatModel;
    /**
     * Read only in viewWillAppear. When it is set and the navigation is not replacing views, the
     * host is told that it closed.
     */
    protected boolean returnToWallet;
    private final String emojiRegex = "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])";
    /**
     * The earlier message this screen pays, set by setupPayView. When present, its id becomes the
     * replyTo of each built payment message, and the nav title reads "pay" instead of "payments".
     */
    private Message pendingMessage;
    private int backgroundColor;
    protected PrimaryButton sendButton;
    protected PrimaryButton requestButton;
    protected LinearLayout buttonRow;
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    protected EWalletBannerCell walletBanner;
    protected TwoLineCell titleCell;
    protected AmountInputCell amountInput;
    protected LinearLayout feeRow;
    protected LabelView feeLabel;
    protected MessageInputCell inputBar;
    protected Contact recipientContact;
    protected String recipientName;
    /**
     * Selects the branch in submitPayment, proceedSend and the wallet checks, and which button is
     * styled as selected. initContext sets it to SEND, and the tap handlers change it.
     */
    protected VerifyEWalletPinView.ActionType actionType;
    /**
     * Created lazily in viewWillAppear. It is handed to the e-wallet installation flow so that, on
     * return, the banner and layout can be refreshed.
     */
    public EWalletPinActionTextListener walletCallback;
    /**
     * The handle of the most recent service call. Most callbacks reset it to null when their
     * response arrives, and each new call overwrites it.
     */
    protected RequestHandle pendingRequest;
    private int orangeColor;
    private int greyColor;
    private int titleColor;

    public PaymentsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Returns null when the amount field does not parse as a double, and callers treat null as "do
     * nothing". The message is always built as a money request (REQUEST_MONEY, REQUESTED); the
     * send paths later deserialize its body and rewrite the payment type and status.
     */
    private Message buildPaymentMessage() {
        String amountField = this.amountInput.getText();
        if (!JsonUtils.isDouble(amountField)) {
            return null;
        }
        // Rounds to two decimals. For example "3.456" becomes "3.46" and parses back to 3.46.
        // Locale.ENGLISH keeps a dot as the decimal separator, so Double.parseDouble can read the
        // string back; a comma locale would make it throw.
        String formattedAmount = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amountField));
        MessageDetail messageDetail = new MessageDetail();
        final Message myMessage = new Message();

        myMessage.setMid(Core.INSTANCE.getMessageId());
        myMessage.setIsSender(true);
        myMessage.setMsgType("payment_message");
        messageDetail.setMessageType("payment_message");
        myMessage.setGroupChatSender(com.ixnenex.octochat.model.ChatContactManager.getInstance().getOwnContact().getId());
        // Date.getTime is in milliseconds, so multiplying by 1000 stores the send time in
        // microseconds, as a string.
        myMessage.setMsgTime(String.valueOf(new Date().getTime() * 1000L));
        myMessage.setStatus("N");

        // Without a chatModel the chat type and chat user stay unset on the message.
        if (this.chatModel != null) {
            myMessage.setChatType(this.chatModel.getTrueChatType());
            myMessage.setChatUser(this.chatModel.getId());
        }
        if (this.pendingMessage != null) {
            myMessage.setReplyTo(this.pendingMessage.getMid());
            messageDetail.setReplyTo(this.pendingMessage.getMid());
        }

        String textMessage = this.inputBar.messageInput.getInputField().getText().toString();
        // Whitespace-only text is not attached, but text that has content is stored untrimmed.
        if ((textMessage != null) && (textMessage.trim().length() > 0)) {
            myMessage.setMsgText(textMessage);
            messageDetail.setMessage(textMessage);
        }

        PaymentModel paymentDetails = new PaymentModel();
        paymentDetails.setPaymentAmount(Double.parseDouble(formattedAmount));
        paymentDetails.setPaymentType("REQUEST_MONEY");
        paymentDetails.setPaymentStatus("REQUESTED");
        messageDetail.setPaymentDetails(paymentDetails);
        // The body is the Gson JSON of messageDetail. completePayment, sendTransfer and
        // showPinVerification all parse this body back into a MessageDetail, change fields and
        // serialize it again, so the body must stay Gson-readable.
        myMessage.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
        myMessage.setPaymentStatus("REQUESTED");

        return myMessage;
    }

    /**
     * Handles only NETWORK_CHANGE and ignores every other name. For that name, value must be a
     * Boolean, or the cast throws.
     */
    private void handleNotification(String name, Object value) {
        switch (name) {
            case "NETWORK_CHANGE":
                // Only a false value cancels the loading state and calls the onNetworkConnected
                // hook; true is ignored.
                if (!((Boolean) value).booleanValue()) {
                    cancelLoading();
                    onNetworkConnected();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing without a chatModel or a contact. The keyboard is closed both before the
     * asynchronous chat lookup and again inside its callback, just before the chat opens.
     */
    private void openChatWindow() {
        if (this.chatModel == null) {
            return;
        }
        final Contact contact = this.chatModel.getContact();
        if (contact == null) {
            return;
        }
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        ChatManager.getInstance().getOrCreateChat(contact, new ChatManager.ChatCallback() {
            @Override
            public void onChat(AChat chat) {
                NotificationHub.notifyEvent("CLOSE_KEYBOARD");
                ChatActionController.getInstance().openChat(chat);
            }
        });
    }

    /**
     * Validation runs in a fixed order: recipient present, message text, amount parses, amount
     * within range. Each failure shows a toast and stops. Only after all checks pass does the code
     * branch into the denial popup, the direct send, or the payment-block check.
     */
    private void submitPayment() {
        if (this.recipientContact == null) {
            return;
        }
        String inputText = this.inputBar.messageInput.getInputText();
        // The special-character rule on the message text is skipped for REQUEST, so request notes
        // may contain characters that sends reject.
        if ((inputText != null) && (!inputText.isEmpty()) && (CommonUtils.hasSpecialCharacters(inputText)) && (this.actionType != VerifyEWalletPinView.ActionType.REQUEST)) {
            ChatActionController.getInstance().showToast(localize("special_chars_not_allowed"));
            return;
        }
        int limit;
        // The upper bound is 5000 for PAY_BILLS and 10000 for every other action type. The lower
        // bound is always 1.0, and AmountErrorMsg describes that range.
        if (this.actionType == VerifyEWalletPinView.ActionType.PAY_BILLS) {
            limit = 5000;
        } else {
            limit = 10000;
        }
        String AmountErrorMsg = DataValidator.getInstance().formatAmountRange(1.0D, limit);
        String amountField = this.amountInput.getText();
        if (!JsonUtils.isDouble(amountField)) {
            ChatActionController.getInstance().showToast(localize("please_enter_a_valid_number"));
            return;
        }
        String formattedAmount = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amountField));
        // The range test runs on the rounded value. Input "0.004" becomes "0.00" and fails the 1.0
        // minimum; input "10000.01" passes here but fails the next check for SEND.
        if ((formattedAmount == null) || (formattedAmount.length() == 0) || (Double.parseDouble(formattedAmount) < 1.0D)) {
            ChatActionController.getInstance().showToast(AmountErrorMsg);
            return;
        }
        if (Double.parseDouble(formattedAmount) > limit) {
            ChatActionController.getInstance().showToast(AmountErrorMsg);
            return;
        }
        // The recipient number is the contact's mobile number. When it is empty, or isSameNumber
        // says it matches the contact id, it is replaced by the number Core derives from the id.
        String contactId = this.recipientContact.getId();
        String phoneNumber = this.recipientContact.getMobileNumber();
        if ((phoneNumber == null) || (phoneNumber.isEmpty())) {
            phoneNumber = this.recipientContact.getMobileNumber();
        }
        if ((phoneNumber == null) || (phoneNumber.isEmpty()) || (ChatContactManager.getInstance().isSameNumber(contactId, phoneNumber))) {
            phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(contactId);
        }
        final String recipient = phoneNumber;
        Core localCore = Core.INSTANCE;
        String CurrentMSIDN = localCore.getCurrentMSIDN();

        // A one-element array with the resolved recipient number, the input to the payment-block
        // check.
        JSONArray msisdns = new JSONArray();
        msisdns.put(recipient);
        // A REQUEST from a user with no e-wallet whose own number fails isUAENumber ends here. The
        // popup shows only OK, and both listener methods are empty, so nothing else follows.
        if ((!com.ixnenex.octochat.model.ChatContactManager.getInstance().hasEwallet()) && (!localCore.isUAENumber(CurrentMSIDN)) && (actionType == VerifyEWalletPinView.ActionType.REQUEST)) {
            showPopup(localize("transaction_denied"), localize("you_are_not_linked"), true, localize("okay").toUpperCase(), new PopupFactory.PopupListener2() {
                public void onNegative(PopupFactory.PopupItem item) {
                }

                public void onPositive(PopupFactory.PopupItem item) {
                }
            });

        } else if (this.actionType == VerifyEWalletPinView.ActionType.SEND) {
            proceedSend();
        } else {
            // Every other action type, including REQUEST, first checks whether payment to the
            // recipient is blocked. The loader shown here stays up when the check passes and
            // proceedSend continues.
            LoaderPopupView.getInstance().showOnMainThread(null);
            // The recipient number doubles as the field name looked up in the response's
            // "response" object.
            final String key = phoneNumber;
            this.pendingRequest = ServiceManager.getInstance().messageManager.checkPaymentBlock(CurrentMSIDN, msisdns, new JsonObjectListener() {
                public void onJsonObject(final JSONObject linksJson) {
                    PaymentsView.this.pendingRequest = null;
                    PaymentsView.this.postToMainThread(new Runnable() {
                        public void run() {
                            // A null response counts as a network failure only when
                            // checkNetworkForAction reports one. Otherwise it falls through to the
                            // internal-error toast at the end.
                            if (linksJson == null && !DataValidator.getInstance().checkNetworkForAction(PaymentsView.this.actionType)) {
                                LoaderPopupView.getInstance().hide();
                                return;
                            }
                            // An errorCode of -4 shows the non-user toast instead of continuing.
                            if (linksJson != null && linksJson.has("errorCode") && linksJson.optInt("errorCode") == -4) {
                                LoaderPopupView.getInstance().hide();
                                ChatActionController.getInstance().showToast(PaymentsView.this.localize("from_non_gochat_user"));
                                return;
                            }
                            if (linksJson != null && !linksJson.has("error")) {
                                JSONObject responseJson = linksJson.optJSONObject("response");
                                if (responseJson != null) {
                                    // A true value under the recipient's number means payment is
                                    // blocked. The toast wording depends on whether this was a
                                    // request or a send.
                                    if (responseJson.optBoolean(key)) {
                                        LoaderPopupView.getInstance().hide();
                                        if (PaymentsView.this.actionType == VerifyEWalletPinView.ActionType.REQUEST) {
                                            ChatActionController.getInstance().showToast(PaymentsView.this.localize("cannot_request_money"));
                                            return;
                                        }
                                        ChatActionController.getInstance().showToast(PaymentsView.this.localize("cannot_send_money"));
                                        return;
                                    }
                                    // Not blocked, so the flow continues with the loader still
                                    // visible.
                                    PaymentsView.this.proceedSend();
                                    return;
                                }
                                // A response without an "error" key but also without a "response"
                                // object is reported as a server error, as is any response that
                                // carries "error".
                                LoaderPopupView.getInstance().hide();
                                ChatActionController.getInstance().showToast(PaymentsView.this.localize("internal_server_error"));
                                return;
                            }
                            LoaderPopupView.getInstance().hide();
                            ChatActionController.getInstance().showToast(PaymentsView.this.localize("internal_server_error"));
                        }
                    });
                }

            });
            return;
        }
    }

    /**
     * Re-reads and re-checks the amount because this also runs as a callback after the block
     * check. An empty field or the literal "0" returns silently.
     */
    private void proceedSend() {
        String amountField = this.amountInput.getText();
        if ((amountField.isEmpty()) || (amountField.equalsIgnoreCase("0")) || (!JsonUtils.isDouble(amountField))) {
            return;
        }
        if (JsonUtils.isDouble(amountField)) {
            amountField = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amountField));
        }
        final double amountCount = Double.parseDouble(amountField);
        // Requests do not need the recipient's wallet lookup here; they go to the requester's own
        // registration check instead.
        if (this.actionType == VerifyEWalletPinView.ActionType.REQUEST) {
            checkWalletRegistration();
            return;
        }
        if (this.actionType != VerifyEWalletPinView.ActionType.SEND) {
            return;
        }
        // A visible banner means the user's own e-wallet is not linked, so the installation flow
        // opens instead of a transfer.
        if (!this.walletBanner.isHidden()) {
            LoaderPopupView.getInstance().hide();
            ChatActionController.getInstance().showEwalletInstallation(this.walletCallback);
            return;
        }
        if (this.recipientContact == null) {
            return;
        }
        // The number fallback differs from submitPayment: it tries the mobile number, then the
        // phone number, then the number derived from the contact id.
        String contactId = this.recipientContact.getId();
        String phoneNumber = this.recipientContact.getMobileNumber();
        if ((phoneNumber == null) || (phoneNumber.isEmpty())) {
            phoneNumber = this.recipientContact.getPhoneNumber();
        }
        if ((phoneNumber == null) || (phoneNumber.isEmpty())) {
            phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(contactId);
        }
        if ((phoneNumber != null) && (!phoneNumber.isEmpty())) {
            // The normalized contact number is what checkSendWallet verifies when the recipient
            // has no linked wallet, or when the linked wallet check does not return -103 or -105.
            final String contactNumber = CommonUtils.normalizeContact(phoneNumber);
            final String inputText = this.inputBar.messageInput.getInputText();
            // The loader may already be visible from the block check, so it is shown only when
            // hidden.
            if (LoaderPopupView.getInstance().isHidden()) {
                LoaderPopupView.getInstance().showOnMainThread(null);
            }
            // The linked-wallet lookup uses the real id derived from the contact id, not the phone
            // number.
            final String realID = MessageHelper.getRealId(contactId);
            this.pendingRequest = ServiceManager.getInstance().messageManager.getLinkedWallet(realID, new JsonObjectListener() {
                public void onJsonObject(final JSONObject profileJson) {
                    PaymentsView.this.pendingRequest = null;
                    PaymentsView.this.postToMainThread(new Runnable() {
                        public void run() {
                            if (profileJson == null && !DataValidator.getInstance().checkNetworkForAction(PaymentsView.this.actionType)) {
                                LoaderPopupView.getInstance().hide();
                                return;
                            }
                            // When the response is null but the network check passes, the callback
                            // hides the loader and returns.
                            if (profileJson == null) {
                                LoaderPopupView.getInstance().hide();
                                return;
                            }
                            if ((profileJson.has("errorCode")) && (profileJson.optInt("errorCode") == -4)) {
                                LoaderPopupView.getInstance().hide();
                                ChatActionController.getInstance().showToast(ThemeHelper.getString("not_gochat_user"));
                                return;
                            }
                            // Without a linkedUser object the recipient's own number is checked
                            // directly.
                            JSONObject linkedUser = profileJson.optJSONObject("linkedUser");
                            if (linkedUser == null) {
                                PaymentsView.this.checkSendWallet(contactNumber, realID, inputText, amountCount);
                                return;
                            }
                            // The "/MSISDN" suffix is stripped before verification, so
                            // "12345/MSISDN" becomes "12345".
                            final String walletNumber = linkedUser.optString("walletNumber").replace("/MSISDN", "");
                            PaymentsView.this.pendingRequest = ServiceManager.getInstance().messageManager.verifyNumber(walletNumber, "CheckWalletRegStatus", false, new JsonObjectListener() {
                                @Override
                                public void onJsonObject(final JSONObject walletResponse) {
                                    PaymentsView.this.pendingRequest = null;
                                    PaymentsView.this.postToMainThread(new Runnable() {
                                        public void run() {
                                            if (walletResponse == null && !DataValidator.getInstance().checkNetworkForAction(PaymentsView.this.actionType)) {
                                                LoaderPopupView.getInstance().hide();
                                                return;
                                            }
                                            // Result -103 opens PIN entry for a direct transfer to
                                            // the linked wallet number, and -105 shows the
                                            // suspended toast. Any other result falls back to
                                            // checking the contact's own number, with the loader
                                            // still visible.
                                            DataValidator.getInstance().parseWalletRegistration(walletResponse, new DataValidator.WalletCheckListener() {
                                                public void onResult(int result) {
                                                    if (result == -103) {
                                                        LoaderPopupView.getInstance().hide();
                                                        PaymentsView.this.showPinVerification(true, walletNumber, realID, inputText, amountCount);
                                                        return;
                                                    }
                                                    if (result == -105) {
                                                        LoaderPopupView.getInstance().hide();
                                                        ChatActionController.getInstance().showToast(ThemeHelper.getString("suspended_number_error_msg"));
                                                        return;
                                                    }
                                                    PaymentsView.this.checkSendWallet(contactNumber, realID, inputText, amountCount);
                                                    return;

                                                }
                                            });
                                        }

                                    });
                                }
                            });
                        }

                    });
                }
            });
            return;
        }
        // Reached only when no source yielded a number. Nothing is shown to the user, and the
        // loader is not hidden here.
        Logger2.error("PaymentsView", "contactNumber is null!");
        Logger2.error("PaymentsView", "contactID =" + contactId);
    }

    /**
     * Protected and called once from initContext, after the scroll content exists and before the
     * amount cell is added. An override therefore decides where, or whether, the title cell is
     * attached.
     */
    protected void addTitleCell() {
        this.contentLayout.addView(this.titleCell);
    }

    /**
     * Request path, first stage. If the user already has a linked account number, the check goes
     * straight to the recipient. Otherwise the user's own number is verified, and a non-registered
     * user may still continue after a confirmation.
     */
    private void checkWalletRegistration() {
        String ewalletNumber = com.ixnenex.octochat.model.ChatContactManager.getInstance().getLinkedAccountNumber();
        if ((ewalletNumber != null) && (!ewalletNumber.isEmpty())) {
            checkRecipientWallet();
        } else {
            if (LoaderPopupView.getInstance().isHidden()) {
                LoaderPopupView.getInstance().showOnMainThread(null);
            }
            String msisdn = Core.INSTANCE.getCurrentMSIDN();
            this.pendingRequest = ServiceManager.getInstance().messageManager.verifyNumber(msisdn, "CheckWalletRegStatus", false, new JsonObjectListener() {
                @Override
                public void onJsonObject(final JSONObject resp) {
                    // This callback does not clear pendingRequest and does not hide the loader
                    // here. The loader stays up until checkWalletStatus hides it or the user
                    // cancels the confirmation.
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Result -103 passes directly to the recipient check. Every other
                            // result asks the user to confirm before continuing.
                            DataValidator.getInstance().parseWalletRegistration(resp, new DataValidator.WalletCheckListener() {
                                public void onResult(int result) {
                                    if (result == -103) {
                                        PaymentsView.this.checkRecipientWallet();
                                        return;
                                    }
                                    // Cancel hides the loader and ends the flow, while Continue
                                    // keeps the loader and moves on to the recipient check.
                                    ChatActionController.getInstance().showConfirm(localize("request_money_to_unlinked_user_popup_title"), localize("request_money_to_unlinked_user_popup_message"), localize("continue").toUpperCase(), new PopupFactory.PopupListener2() {
                                        public void onNegative(PopupFactory.PopupItem item) {
                                            LoaderPopupView.getInstance().hide();
                                        }

                                        public void onPositive(PopupFactory.PopupItem item) {
                                            PaymentsView.this.checkRecipientWallet();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Request path, final check. When the recipient's wallet number is registered the request is
     * sent at once; otherwise the user is warned by name and may still send it.
     */
    private void checkWalletStatus(String walletNumber, final String displayName) {
        // On a failed network check this returns before showing the loader, so a loader already
        // shown by an earlier step is left as it is.
        if (!DataValidator.getInstance().checkNetworkForAction(this.actionType)) {
            return;
        }
        if (LoaderPopupView.getInstance().isHidden()) {
            LoaderPopupView.getInstance().showOnMainThread(null);
        }
        this.pendingRequest = ServiceManager.getInstance().messageManager.verifyNumber(walletNumber, "CheckWalletRegStatus", false, new JsonObjectListener() {
            @Override
            public void onJsonObject(final JSONObject resp) {
                PaymentsView.this.pendingRequest = null;
                PaymentsView.this.postToMainThread(new Runnable() {
                    public void run() {
                        // The loader is hidden before the result is parsed, because every outcome
                        // below ends either in a popup or in sending the message.
                        LoaderPopupView.getInstance().hide();
                        if (resp == null && !DataValidator.getInstance().checkNetworkForAction(PaymentsView.this.actionType)) {
                            return;
                        }
                        DataValidator.getInstance().parseWalletRegistration(resp, new DataValidator.WalletCheckListener() {
                            public void onResult(int result) {
                                if (result == -103) {
                                    PaymentsView.this.sendRequestMoney();
                                    return;
                                }
                                // displayName replaces the $user placeholder in the title. Cancel
                                // does nothing, and Continue sends the request anyway.
                                PaymentsView.this.showConfirmPopup(localize("user_not_have_ewallet_acc").replace("$user", displayName), localize("request_receiver_not_linked"), new PopupFactory.PopupListener2() {
                                    public void onNegative(PopupFactory.PopupItem item) {
                                    }

                                    public void onPositive(PopupFactory.PopupItem item) {
                                        PaymentsView.this.sendRequestMoney();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Send path check for one number. This does not show the loader itself and relies on the
     * caller's, and its callback does not clear pendingRequest.
     */
    protected void checkSendWallet(final String walletNumber, final String referenceID, final String message, final double amountCount) {
        this.pendingRequest = ServiceManager.getInstance().messageManager.verifyNumber(walletNumber, "CheckWalletRegStatus", false, new JsonObjectListener() {
            @Override
            public void onJsonObject(final JSONObject walletJson) {
                PaymentsView.this.postToMainThread(new Runnable() {

                    public void run() {
                        if (walletJson == null && !DataValidator.getInstance().checkNetworkForAction(PaymentsView.this.actionType)) {
                            LoaderPopupView.getInstance().hide();
                            return;
                        }
                        DataValidator.getInstance().parseWalletRegistration(walletJson, new DataValidator.WalletCheckListener() {
                            public void onResult(int result) {
                                // The loader is hidden for every parse result, including ones that
                                // have no branch below and so end silently.
                                LoaderPopupView.getInstance().hide();
                                if (result == -103) {
                                    PaymentsView.this.showPinVerification(true, walletNumber, referenceID, message, amountCount);
                                    return;
                                }
                                // For result -102 the outcome depends on the number. When
                                // isUAENumber is false the transfer is denied with an OK-only
                                // popup; when it is true the user may confirm and go on to an
                                // invite, with isSend false.
                                if (result == -102) {
                                    if (!Core.INSTANCE.isUAENumber(walletNumber)) {
                                        PaymentsView.this.showPopup(localize("transaction_denied"), localize("recipient_not_linked_to_ewallet"), true, localize("okay").toUpperCase(), new PopupFactory.PopupListener2() {
                                            public void onNegative(PopupFactory.PopupItem item) {
                                            }

                                            public void onPositive(PopupFactory.PopupItem item) {
                                            }
                                        });
                                        return;
                                    }
                                    PaymentsView.this.showConfirmPopup(localize("user_not_have_ewallet_acc").replace("$user", recipientName), localize("user_not_have_ewallet_acc_msg"), new PopupFactory.PopupListener2() {
                                        public void onNegative(PopupFactory.PopupItem item) {
                                        }

                                        public void onPositive(PopupFactory.PopupItem item) {
                                            PaymentsView.this.showPinVerification(false, walletNumber, referenceID, message, amountCount);
                                        }
                                    });
                                    return;
                                }
                                // Result -105 only shows the suspended toast.
                                if (result == -105) {
                                    ChatActionController.getInstance().showToast(ThemeHelper.getString("suspended_number_error_msg"));
                                }
                            }
                        });
                    }

                });
            }
        });
    }

    /**
     * Request path, recipient stage. It resolves the number and display name, looks up the
     * recipient's linked wallet, then hands one number to checkWalletStatus.
     */
    final void checkRecipientWallet() {
        if (this.recipientContact == null) {
            return;
        }
        String contactId = this.recipientContact.getId();
        String phoneNumber = this.recipientContact.getMobileNumber();
        if ((phoneNumber == null) || (phoneNumber.isEmpty())) {
            phoneNumber = this.recipientContact.getMobileNumber();
        }
        // Uses the same number fallback as submitPayment, and gives up silently when nothing is
        // found.
        if ((phoneNumber == null) || (phoneNumber.isEmpty()) || (ChatContactManager.getInstance().isSameNumber(contactId, phoneNumber))) {
            phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(contactId);
        }
        if ((phoneNumber == null) || (phoneNumber.isEmpty())) {
            return;
        }
        // When ContactDisplay yields no name, the name is looked up from the number and contact
        // id. The result is only used in the not-linked warning.
        String displayName = ContactDisplay.getDisplayName(this.recipientContact);
        String resolvedName = displayName;
        if (StringHelper.isNullOrEmptyString(displayName)) {
            resolvedName = com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayName(phoneNumber, contactId);
        }
        // The profile lookup key is the real id derived from the contact id, or the phone number
        // when the contact id is empty.
        String profileId = phoneNumber;
        if (!StringUtils.isNullOrEmpty(contactId)) {
            profileId = MessageHelper.getRealId(contactId);
        }
        final String number = phoneNumber;
        final String name = resolvedName;
        this.pendingRequest = ServiceManager.getInstance().messageManager.getLinkedWallet(profileId, new JsonObjectListener() {

            public void onJsonObject(final JSONObject profileJson) {
                PaymentsView.this.pendingRequest = null;
                PaymentsView.this.postToMainThread(new Runnable() {
                    public void run() {
                        // An errorCode of -4 stops the flow with a toast.
                        if (profileJson != null) {
                            if ((profileJson.has("errorCode")) && (profileJson.optInt("errorCode") == -4)) {
                                LoaderPopupView.getInstance().hide();
                                ChatActionController.getInstance().showToast(ThemeHelper.getString("from_non_gochat_user"));
                                return;
                            }
                            JSONObject linkedUser = profileJson.optJSONObject("linkedUser");
                            if (linkedUser != null) {
                                String walletNumber = linkedUser.optString("walletNumber");
                                // Only a linked wallet number ending in "/MSISDN" is used, with
                                // that suffix removed.
                                if ((!StringUtils.isNullOrEmpty(walletNumber)) && (walletNumber.endsWith("/MSISDN"))) {
                                    PaymentsView.this.checkWalletStatus(walletNumber.replace("/MSISDN", ""), name);
                                    return;
                                }
                            }
                        }
                        // A null response, a missing linkedUser, or a wallet number without the
                        // suffix all fall back to the contact's own number.
                        PaymentsView.this.checkWalletStatus(number, name);
                    }
                });
            }
        });
    }

    /**
     * Called by the amount text watcher after every edit. An empty field hides the fee row and
     * shows zeros; otherwise total is amount plus VAT. For example, amount 100 with a VAT of 2
     * gives total 102. The $value placeholder is always filled with "0".
     */
    protected void updateTotals() {
        double total;
        double vat;
        if (this.amountInput.getText().isEmpty()) {
            this.feeRow.setVisibility(View.INVISIBLE);
            total = 0.0;
            vat = 0.0;
        } else {
            this.feeRow.setVisibility(View.VISIBLE);
            double amount = this.amountInput.getAmount();
            vat = PaymentUtils.getVatAmount();
            total = amount + vat;
        }
        String totalText = ServiceManager.getInstance().messageManager.formatAmount(total);
        String vatText = ServiceManager.getInstance().messageManager.formatAmount(vat);
        this.feeLabel.setText(localize("payment_vat_description").replace("$vat", vatText).replace("$value", String.valueOf(0))
                .replace("$total", totalText));
        // Scrolls to the bottom so the fee text stays in view as it changes.
        this.scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Positions are stacked from the top in this order: nav bar (56dp), button row (50dp, or 0
     * when not visible), optional wallet banner (44dp), then the scroll view, which stops 104dp
     * above the bottom. The input bar sits at the bottom. Call it again whenever button row,
     * banner or amount visibility changes.
     */
    protected void layoutViews() {
        int buttonRowHeight = dpToPx(50);
        int buttonHeight = dpToPx(28);
        int spacing = dpToPx(24);
        int buttonBottomMargin = spacing / 2;
        int titleTopMargin = dpToPx(40);
        int amountHeight = dpToPx(63);
        int bannerHeight = dpToPx(44);
        int margin = dpToPx(16);
        int navBarHeight = dpToPx(56);
        // setupPayView makes the row INVISIBLE, and this check turns that into zero height, so the
        // content moves up.
        if (this.buttonRow.getVisibility() != View.VISIBLE) {
            buttonRowHeight = 0;
        }
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonRowHeight);
        rowParams.topMargin = navBarHeight;
        this.buttonRow.setLayoutParams(rowParams);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(0, buttonHeight);
        sendParams.weight = 0.5F;
        sendParams.gravity = Gravity.START | Gravity.BOTTOM;
        sendParams.setMarginStart(margin);
        sendParams.setMarginEnd(margin);
        sendParams.bottomMargin = buttonBottomMargin;
        this.sendButton.setLayoutParams(sendParams);
        LinearLayout.LayoutParams requestParams = new LinearLayout.LayoutParams(0, buttonHeight);
        requestParams.weight = 0.5F;
        requestParams.gravity = Gravity.START | Gravity.BOTTOM;
        requestParams.setMarginEnd(margin);
        requestParams.bottomMargin = buttonBottomMargin;
        this.requestButton.setLayoutParams(requestParams);
        int top = navBarHeight + buttonRowHeight;
        // With the banner visible and the row shown, the scroll view starts at 56 + 50 + 44 =
        // 150dp, and the title's top margin drops from 40dp to 24dp.
        if (!this.walletBanner.isHidden()) {
            FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight);
            bannerParams.topMargin = top;
            this.walletBanner.setLayoutParams(bannerParams);
            top += bannerHeight;
            titleTopMargin = spacing;
        }
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollParams.topMargin = top;
        scrollParams.bottomMargin = dpToPx(104);
        this.scrollView.setLayoutParams(scrollParams);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.contentLayout.setLayoutParams(contentParams);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.START;
        titleParams.topMargin = titleTopMargin;
        this.titleCell.setLayoutParams(titleParams);
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, amountHeight);
        amountParams.gravity = Gravity.START;
        amountParams.topMargin = spacing;
        // A hidden amount cell collapses to zero height and zero margin.
        if (this.amountInput.isHidden()) {
            amountParams.height = 0;
            amountParams.topMargin = 0;
        }
        this.amountInput.setLayoutParams(amountParams);
        LinearLayout.LayoutParams feeRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        feeRowParams.gravity = Gravity.START;
        feeRowParams.topMargin = margin;
        feeRowParams.bottomMargin = margin;
        this.feeRow.setLayoutParams(feeRowParams);
        LinearLayout.LayoutParams feeLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        feeLabelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        feeLabelParams.setMarginStart(margin);
        this.feeLabel.setLayoutParams(feeLabelParams);
        this.feeLabel.setTextGravity(8388627);
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        inputParams.gravity = Gravity.START | Gravity.BOTTOM;
        this.inputBar.setLayoutParams(inputParams);
    }

    /**
     * Reloads theme colours and styles the buttons as if SEND were selected. onThemeChanged then
     * calls setActionType to restore the styling for the current type.
     */
    void applyTheme() {
        this.orangeColor = getColor("gochat_orange");
        this.backgroundColor = getColor("app_bg");
        this.greyColor = getColor("grey_color");
        this.titleColor = getColor("settings_title");
        this.requestButton.applyBorderedStyle(this.backgroundColor, this.greyColor, this.greyColor);
        this.requestButton.setTextColors(this.greyColor, this.greyColor);
        this.sendButton.applyBorderedStyle(this.orangeColor, this.orangeColor, this.backgroundColor);
        this.sendButton.setTextColors(this.backgroundColor, this.backgroundColor);
        setBackgroundColor(getColor("verify_ewallet_pin_bg"));
        this.buttonRow.setBackgroundColor(this.backgroundColor);
        this.amountInput.onThemeChanged(ThemeHelper.theme);
    }

    /**
     * Called from a service callback thread. It clears the request handle and moves to the main
     * thread before sendTransfer. Note that sendTransfer takes its arguments in a different order
     * from this method.
     */
    public void finishTransfer(final JSONObject responseJ, final double amountCount, final String senderNumber, final String recipientNumber, final String verifyPin, final Message paymentMessage) {
        this.pendingRequest = null;
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                PaymentsView.this.sendTransfer(responseJ, amountCount, recipientNumber, paymentMessage, senderNumber, verifyPin);
            }
        });
    }

    /**
     * Builds the whole view tree (button row, banner, scroll content with title, amount and fee
     * row, input bar), then lays it out, themes it, and subscribes to network changes. layoutViews
     * and applyTheme must run after every view field has been created, because both use them all.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // SEND is the default mode until a button is tapped.
        this.actionType = VerifyEWalletPinView.ActionType.SEND;
        this.buttonRow = new LinearLayout(context);
        this.buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(this.buttonRow);
        this.orangeColor = getColor("gochat_orange");
        this.backgroundColor = getColor("app_bg");
        this.greyColor = getColor("grey_color");
        this.titleColor = getColor("settings_title");
        this.sendButton = new PrimaryButton(context);
        this.sendButton.setText(localize("send_money"));
        applyFontWithSPSizeUnit(this.sendButton.getLabel(), 0, 16, this.titleColor);// Typeface.NORMAL
        this.sendButton.getLabel().setLetterSpacing(0.03f);
        this.sendButton.getLabel().setLineSpacing(spToPx(8), 1.0F);
        this.sendButton.setRadius(dpToPx(10));
        this.buttonRow.addView(this.sendButton);

        this.sendButton.setOnTapListener(tap -> PaymentsView.this.onSendTap(tap));

        this.requestButton = new PrimaryButton(context);
        this.requestButton.setText(localize("request_money"));
        applyFontWithSPSizeUnit(this.requestButton.getLabel(), 0, 16, this.titleColor);
        this.requestButton.getLabel().setLetterSpacing(0.03f);
        this.sendButton.getLabel().setLineSpacing(spToPx(8), 1.0F);
        this.requestButton.setRadius(dpToPx(10));
        this.buttonRow.addView(this.requestButton);
        this.requestButton.setOnTapListener(tap -> PaymentsView.this.onRequestTap(tap));
        this.walletBanner = new EWalletBannerCell(context);
        this.walletBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentsView.this.openWalletPicker();
            }
        });
        addView(this.walletBanner);
        // A user who already has an e-wallet never sees the banner, and the button row gets a 5dp
        // shadow. Otherwise the banner sits under the row and the row stays flat.
        if (com.ixnenex.octochat.model.ChatContactManager.getInstance().hasEwallet()) {
            this.walletBanner.hide();
            this.buttonRow.setElevation(dpToPx(5));
        } else {
            this.buttonRow.setElevation(0.0F);
        }
        this.scrollView = new ScrollView(context);
        addView(this.scrollView);
        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(this.contentLayout);
        this.titleCell = new TwoLineCell(context);
        this.titleCell.hideSeparator();
        this.titleCell.enableSmallIcon();
        applyFontWithSPSizeUnit(this.titleCell.getFirstText(), 0, 16, getColor("navigation_title"));
        applyFontWithSPSizeUnit(this.titleCell.getSecondText(), 0, 12, getColor("grey_color"));
        this.titleCell.getFirstText().setLetterSpacing(0.01f);
        this.titleCell.getSecondText().setLetterSpacing(0.02f);
        // TextView.setLineHeight exists only from API 28 (P), so older devices keep the default
        // line height.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.P) {
            this.titleCell.getFirstText().setLineHeight(spToPx(22));
            this.titleCell.getSecondText().setLineHeight(spToPx(16));
        }

        addTitleCell();

        this.amountInput = new AmountInputCell(context);
        this.contentLayout.addView(this.amountInput);

        // On Done or Next, a valid amount is rewritten to two decimals and focus moves to the
        // message field. The event is consumed in that case only; for an invalid amount a toast is
        // shown and false lets the default action run.
        this.amountInput.getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    String amountText = PaymentsView.this.amountInput.getText();
                    if (JsonUtils.isDouble(amountText)) {
                        amountText = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amountText));
                        PaymentsView.this.amountInput.setText(amountText);
                        PaymentsView.this.inputBar.messageInput.requestFocus();
                        return true;
                    }
                    ChatActionController.getInstance().showToast(PaymentsView.this.localize("please_enter_a_valid_number"));
                }
                return false;
            }
        });
        this.feeRow = new LinearLayout(context);
        this.feeRow.setOrientation(LinearLayout.HORIZONTAL);
        this.contentLayout.addView(this.feeRow);
        this.feeLabel = new LabelView(context);
        this.feeLabel.getLabel().setSingleLine(false);
        this.feeLabel.getLabel().setMaxLines(3);
        this.feeLabel.getLabel().setLetterSpacing(0.02f);
        applyFontWithSPSizeUnit(this.feeLabel.getLabel(), 0, 12, getColor("about_color"));
        if (sdkVersion >= Build.VERSION_CODES.P) {
            this.feeLabel.getLabel().setLineHeight(spToPx(16));
        }
        this.feeRow.addView(this.feeLabel);
        this.feeRow.setVisibility(View.INVISIBLE);

        this.inputBar = new MessageInputCell(context);
        EditText inputField = this.inputBar.messageInput.getInputField();
        if (inputField != null) {
            // The message note is capped at 256 characters and three lines.
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
            inputField.setMaxLines(3);
        }
        addView(this.inputBar);

        // Any change to the amount, including the rewrite from the editor action or setupPayView's
        // prefill, refreshes the VAT and total text.
        this.amountInput.getInputField().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                PaymentsView.this.updateTotals();
                if (editable != null) {
                    editable.toString().length();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });

        this.inputBar.sendButton.setOnTapListener(tap -> PaymentsView.this.onSubmitTap(tap));

        layoutViews();
        applyTheme();
        // onNotification receives this subscription and forwards it to handleNotification on the
        // main thread.
        NotificationHub.addListener("NETWORK_CHANGE", this);
    }

    /**
     * Final step of a successful send or invite. The stored body is re-tagged SEND_MONEY and sent
     * to author; nothing happens without a message or an author.
     */
    public void completePayment(final Message paymentMessage) {
        if ((paymentMessage == null) || (this.author == null)) {
            return;
        }

        final MessageDetail messageDetail = MessageFactory.createGson().fromJson(paymentMessage.getMsgBody(), MessageDetail.class);
        messageDetail.getPaymentDetails().setPaymentType("SEND_MONEY");
        paymentMessage.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

        ChatManager.getInstance().sendMessageToAuthorDefault(paymentMessage, this.author, new OutcomeListener() {
            public void onOutcome(boolean success, CoreResult result, ErrorResponse error) {
                // When the payment answers an earlier request, that request is marked PAYED in the
                // message repository, whatever the send outcome.
                if (!StringUtils.isNullOrEmpty(paymentMessage.getReplyTo())) {
                    MessageRepository repository = DatabaseHub.messageRepository;
                    Message replyToMessage = repository.getActiveMessageById(paymentMessage.getReplyTo());
                    if (replyToMessage != null) {
                        JSONObject replyTo = JsonUtils.parseJsonObject(replyToMessage.getMsgBody());
                        if (replyTo != null) {
                            // The update applies only when the replied-to body holds a
                            // "payment_message" object. Both the JSON field and the message's
                            // payment status are changed before it is saved.
                            JSONObject PaymentMessage = replyTo.optJSONObject("payment_message");
                            if (PaymentMessage != null) {
                                JsonUtils.putString(PaymentMessage, "payment_status", "PAYED");
                                replyToMessage.setMsgBody(replyTo.toString());
                                replyToMessage.setPaymentStatus("PAYED");
                                repository.updateMessage(replyToMessage);
                            }
                        }
                    }
                }
                // Analytics are recorded only on success, but the chat opens in both cases.
                if (success) {
                    EventTracker.getInstance().trackEventWithChatType("Total_Number_Of_Transfer_Money_Messages_Send", messageDetail.getPaymentDetails().getPaidTo(), new String[]{String.valueOf(messageDetail.getPaymentDetails().getPaymentAmount())}, PaymentsView.this.chatModel.getChatRealType());
                }
                PaymentsView.this.openChatWindow();
            }
        });

    }

    /**
     * Empty hook, run from handleNotification when a NETWORK_CHANGE value is false.
     */
    protected void onNetworkConnected() {
    }

    /**
     * Tapping a top button only switches the mode and its styling; nothing is submitted until the
     * input bar's send button.
     */
    private void onRequestTap(BaseView tap) {
        setActionType(VerifyEWalletPinView.ActionType.REQUEST);
    }

    private void onSendTap(BaseView tap) {
        setActionType(VerifyEWalletPinView.ActionType.SEND);
    }

    private void onSubmitTap(BaseView tap) {
        submitPayment();
    }

    @Override
    protected void openSettings() {
    }

    /**
     * Banner tap handler. It opens the same installation flow proceedSend uses and passes
     * walletCallback so the banner can update afterwards.
     */
    protected void openWalletPicker() {
        ChatActionController.getInstance().showEwalletInstallation(this.walletCallback);
    }

    /**
     * Sends the money-request message. It does nothing when the amount no longer parses, and it
     * opens the chat whether or not sending succeeded.
     */
    final void sendRequestMoney() {
        Message message = buildPaymentMessage();
        if (message == null) {
            return;
        }
        // The rounded amount string is only used as the analytics parameter.
        String amountField = this.amountInput.getText();
        if (JsonUtils.isDouble(amountField)) {
            amountField = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amountField));
        }
        final String amountText = amountField;
        ChatManager.getInstance().sendMessageToAuthorDefault(message, this.author, new OutcomeListener() {
            public void onOutcome(boolean success, CoreResult result, ErrorResponse error) {
                if (success) {
                    EventTracker.getInstance().trackEventWithParams("Total_Number_Of_Request_Money_Messages_Send", new String[]{amountText});
                }
                PaymentsView.this.openChatWindow();
            }
        });
    }

    /**
     * Interprets the transfer or invite response. Success stores the transaction id and recipient
     * in the message body and passes it to completePayment; known error codes map to popups or
     * toasts, and other codes show nothing here.
     */
    private void sendTransfer(JSONObject transferResponse, final double amountCount, final String receiverNumber, final Message paymentMessage, final String senderNumber, final String verifyPin) {
        // A null response stops here only when the network check fails; otherwise it goes to
        // processResponseWithError.
        if ((transferResponse == null) && (!DataValidator.getInstance().checkNetworkForAction(this.actionType))) {
            return;
        }
        String title = localize("transfer_failed");
        String message = localize("transfer_failed");
        DataValidator.getInstance().processResponseWithError(transferResponse, title, message, new JsonObjectListener() {
            public void onJsonObject(JSONObject transferJson) {
                if (transferJson != null) {
                    String transactionId = transferJson.optString("financialtransactionid");
                    JSONObject senderBalanceAfter = transferJson.optJSONObject("senderbalanceafter");
                    JSONObject receipt = new JSONObject();
                    JsonUtils.putString(receipt, "paidTo", PaymentsView.this.recipientName);
                    JsonUtils.putString(receipt, "transactionID", transactionId);
                    if (senderBalanceAfter != null) {
                        JsonUtils.putString(receipt, "balanceAfter", senderBalanceAfter.optString("amount"));
                    }
                    JsonUtils.putObject(receipt, "amountPaid", amountCount);
                    JsonUtils.putString(receipt, "receivingNumber", receiverNumber);
                    // The body already carries the status set in showPinVerification; this adds
                    // the payment id and paidTo before the message is sent.
                    MessageDetail messageDetail = MessageFactory.createGson().fromJson(paymentMessage.getMsgBody(), MessageDetail.class);
                    messageDetail.getPaymentDetails().setPaymentId(transactionId);
                    messageDetail.getPaymentDetails().setPaidTo(receiverNumber);
                    paymentMessage.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
                    PaymentsView.this.completePayment(paymentMessage);
                }
            }
        }, new DataValidator.ErrorListener() {
            public void onError(int errorCode, String errorMessage) {
                // Error 100 fetches the sender's balance with the same PIN, so the
                // not-enough-credit popup can show the current amount.
                if (errorCode == 100) {
                    PaymentsView.this.pendingRequest = ServiceManager.getInstance().messageManager.getBalance(senderNumber, verifyPin, new JsonObjectListener() {
                        private void handleBalance(JSONObject balanceJson) {
                            if (balanceJson != null) {
                                JSONObject response = balanceJson.optJSONObject("response");
                                // The balance is read from
                                // response.data.ResponseData.balance.amount. A missing level at
                                // any point shows the message without a balance, and a null reply
                                // shows nothing.
                                if (response == null) {
                                    ChatActionController.getInstance().showNotEnoughCredit("", localize("not_enough_credit_exclude_balance"));
                                    return;
                                }
                                JSONObject data = response.optJSONObject("data");
                                if (data != null) {
                                    JSONObject responseData = data.optJSONObject("ResponseData");
                                    if (responseData != null) {
                                        JSONObject balance = responseData.optJSONObject("balance");
                                        if ((balance != null) && (balance.has("amount"))) {
                                            ChatActionController.getInstance().showNotEnoughCredit(balance.optString("amount"), null);
                                            return;
                                        }
                                        ChatActionController.getInstance().showNotEnoughCredit("", localize("not_enough_credit_exclude_balance"));
                                        return;
                                    }

                                    ChatActionController.getInstance().showNotEnoughCredit("", localize("not_enough_credit_exclude_balance"));
                                    return;
                                }

                                ChatActionController.getInstance().showNotEnoughCredit("", localize("not_enough_credit_exclude_balance"));
                            }
                        }

                        public void onJsonObject(final JSONObject balanceJson) {
                            PaymentsView.this.postToMainThread(new Runnable() {
                                public void run() {
                                    handleBalance(balanceJson);
                                }
                            });
                        }
                    });


                    return;
                } else if (errorCode == 101) {
                    ChatActionController.getInstance().showConfirmMessage(localize("transfer_failed"), localize("unauthorized_device"));
                    return;
                } else if (errorCode == 102) {
                    String message = localize("user_already_invited").replace("$user", recipientName);
                    ChatActionController.getInstance().showConfirmMessage(localize("transfer_failed"), message);
                    return;
                } else if (errorCode == 109) {
                    ChatActionController.getInstance().showToast(localize("transaction_reached_maximum"));
                    return;
                } else if (errorCode == 108) {
                    ChatActionController.getInstance().showToast(localize("payment_reached_maximum"));
                    return;
                } else if (errorCode == 110) {
                    ChatActionController.getInstance().showToast(localize("ceased_number"));
                    return;
                } else if (errorCode == 111) {
                    ChatActionController.getInstance().showToast(localize("your_account_is_suspended_msg"));
                    return;
                }
            }
        });

    }

    /**
     * Stores the type and restyles the buttons so the chosen one is filled. The fee label shows
     * only for SEND. The request-money analytics event fires only when the type actually changed
     * and debug mode is off.
     */
    public void setActionType(VerifyEWalletPinView.ActionType type) {
        boolean changed = false;
        if ((this.actionType != type) && (!ThemeHelper.debugEnabled)) {
            changed = true;
        }
        this.actionType = type;
        // Calling this again with the current type, as onThemeChanged does, restyles without
        // tracking.
        if (type == VerifyEWalletPinView.ActionType.SEND) {
            this.sendButton.applyBorderedStyle(this.orangeColor, this.orangeColor, this.backgroundColor);
            this.requestButton.applyBorderedStyle(this.backgroundColor, this.greyColor, this.greyColor);
            this.feeLabel.show();
            return;
        } else {
            this.sendButton.applyBorderedStyle(this.backgroundColor, this.greyColor, this.greyColor);
            this.requestButton.applyBorderedStyle(this.orangeColor, this.orangeColor, this.backgroundColor);
            this.feeLabel.hide();
            if (changed) {
                EventTracker.getInstance().trackEvent("Click_Chatwindow_walleticon_Requestmoney");
            }
            return;
        }
    }

    /**
     * A null model is ignored. Setting chatModel before setContact keeps setContact from building
     * a placeholder ChatModel.
     */
    public void setChatModel(ChatModel model) {
        if (model == null) {
            return;
        }
        this.chatModel = model;
        Contact contact = model.getContact();
        setContact(contact);
    }

    /**
     * A null contact is ignored. Without a chatModel, one is built around the existing chat for
     * the contact id, or around a new Chat holding the contact, because buildAuthor needs
     * chatModel.mChat.
     */
    public void setContact(Contact contact) {
        if (contact == null) {
            return;
        }
        this.recipientContact = contact;
        if (this.chatModel == null) {
            this.chatModel = new ChatModel();
            AChat mChat = ChatManager.getInstance().getChat(contact.getId());
            if (mChat == null) {
                mChat = new Chat();
                mChat.setId(contact.getId());
                ((Chat) mChat).setContact(contact);
            }
            this.chatModel.mChat = mChat;
        }
        buildAuthor();
        JSONObject contactJson = com.ixnenex.octochat.model.ChatContactManager.getInstance().getContactJson(contact.getId());
        String pictureUrl = contact.getPictureUrl();
        String phoneNumber = contact.getPhoneNumber();
        // Stored contact JSON overrides the picture whenever it has one, but supplies the phone
        // number only when the contact has none.
        if (contactJson != null) {
            if (!contactJson.optString("picture").isEmpty()) {
                pictureUrl = contactJson.optString("picture");
            }
            if (StringUtils.isNullOrEmpty(phoneNumber)) {
                if (!contactJson.optString("phoneNumber").isEmpty()) {
                    phoneNumber = contactJson.optString("phoneNumber");
                }
            }
        }
        this.recipientName = contact.getName();
        // The name falls back in order: contact name, then the name saved for the phone number,
        // then the vcard's server user name. A candidate that equals the number is not used.
        if ((StringUtils.isNullOrEmpty(this.recipientName)) || (ChatContactManager.getInstance().isSameNumber(contact.getId(), this.recipientName))) {
            this.recipientName = ChatActionController.getInstance().getContactName(getContext(), phoneNumber);
        }
        if ((this.recipientName == null) || (this.recipientName.isEmpty()) || (CommonUtils.isPhoneLike(this.recipientName))) {
            Vcard contactVCard = DatabaseHub.vcardRepository.findVcardByJid(contact.getId());
            if (contactVCard != null) {
                String serverUserName = contactVCard.getServerUserName();
                if ((serverUserName != null) && (!serverUserName.isEmpty()) && (!ChatContactManager.getInstance().isSameNumber(contact.getId(), serverUserName))) {
                    this.recipientName = serverUserName;
                }
            }
        }
        // The title cell shows the resolved name and the formatted number; these same values
        // appear in later warnings.
        ImageLoader.loadWithPlaceholderOverride(pictureUrl, ThemeHelper.getThemedIcon("user"), this.titleCell.getIconHolder());
        this.titleCell.setTitle(this.recipientName);
        this.titleCell.setSubtitle(CommonUtils.formatPhoneNumber(phoneNumber));

    }

    /**
     * Switches the screen to paying an existing request: it hides the mode buttons and pre-fills
     * the amount. pendingMessage must not be null.
     */
    public void setupPayView(Message pendingMessage) {
        this.pendingMessage = pendingMessage;
        this.buttonRow.setVisibility(View.INVISIBLE);
        JSONObject paymentDetails = pendingMessage.getPaymentDetails();
        double account = 0.0d;
        if (paymentDetails != null) {
            account = paymentDetails.optDouble("payment_amount");
        }
        // org.json's optDouble gives NaN for a missing amount, which leaves the field empty.
        // Without payment details the field is filled with a formatted 0.
        if (!Double.isNaN(account)) {
            String accountStr = ServiceManager.getInstance().messageManager.formatAmount(account);
            this.amountInput.setText(accountStr);
        }
        layoutViews();
    }

    /**
     * Two-button popup whose OK label is "continue".
     */
    protected void showConfirmPopup(String title, String message, PopupFactory.PopupListener2 listener) {
        showPopup(title, message, false, localize("continue").toUpperCase(), listener);
    }

    /**
     * Opens PIN entry for a transfer (isSend true) or an invite (isSend false). A payment message
     * is built first, and without a valid amount no PIN view appears.
     */
    final void showPinVerification(final boolean isSend, final String receiverNumber, final String referenceID, final String message, final double amountCount) {
        final Message paymentMessage = buildPaymentMessage();
        if (paymentMessage == null) {
            return;
        }
        final VerifyEWalletPinView pinView = new VerifyEWalletPinView(getContext());
        pinView.setActionType(this.actionType);
        pinView.setChatModel(this.chatModel);
        pinView.setReceiver(this.author);
        // Only a SEND action from the PIN view triggers a call, after the host is closed and the
        // network check passes.
        pinView.listener = new EWalletPinActionTextListener() {
            public void handleActionText(final VerifyEWalletPinView.ActionType type, String text) {
                ChatActionController.getInstance().closeHost(PaymentsView.this.getContext());

                if (!DataValidator.getInstance().checkNetworkForAction(type)) {
                    return;
                }
                if (type == VerifyEWalletPinView.ActionType.SEND) {
                    final String verifyPin = pinView.getAuthenticationPIN();
                    final String senderNumber = com.ixnenex.octochat.model.ChatContactManager.getInstance().getLinkedAccountNumber();
                    pinView.showBlockUi();

                    // The transfer marks the message TRANSFERRED and the invite marks it WAITING.
                    // Both set normalized paidTo and paidFrom before finishTransfer, whatever the
                    // response holds.
                    if (isSend) {
                        PaymentsView.this.pendingRequest = ServiceManager.getInstance().messageManager.p2pTransfer(senderNumber, receiverNumber, amountCount, null, message, verifyPin, referenceID, new JsonObjectListener() {
                            public void onJsonObject(final JSONObject resp) {
                                // Only hiding the blocking UI is posted to the main thread. The
                                // body edit runs on the callback thread, and finishTransfer then
                                // moves to the main thread itself.
                                PaymentsView.this.postToMainThread(new Runnable() {
                                    public void run() {
                                        pinView.hideBlockUi();
                                    }
                                });
                                MessageDetail messageDetail = MessageFactory.createGson().fromJson(paymentMessage.getMsgBody(), MessageDetail.class);
                                messageDetail.getPaymentDetails().setPaymentStatus("TRANSFERRED");
                                messageDetail.getPaymentDetails().setPaidTo(CommonUtils.normalizeContact(receiverNumber));
                                messageDetail.getPaymentDetails().setPaidFrom(CommonUtils.normalizeContact(senderNumber));
                                paymentMessage.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
                                PaymentsView.this.finishTransfer(resp, amountCount, senderNumber, receiverNumber, verifyPin, paymentMessage);
                            }
                        });
                    } else {
                        PaymentsView.this.pendingRequest = ServiceManager.getInstance().messageManager.inviteSubscriber(senderNumber, receiverNumber, amountCount, null, message, verifyPin, referenceID, new JsonObjectListener() {
                            public void onJsonObject(final JSONObject resp) {
                                PaymentsView.this.postToMainThread(new Runnable() {
                                    public void run() {
                                        pinView.hideBlockUi();
                                    }
                                });
                                MessageDetail messageDetail = MessageFactory.createGson().fromJson(paymentMessage.getMsgBody(), MessageDetail.class);
                                messageDetail.getPaymentDetails().setPaymentStatus("WAITING");
                                messageDetail.getPaymentDetails().setPaidTo(CommonUtils.normalizeContact(receiverNumber));
                                messageDetail.getPaymentDetails().setPaidFrom(CommonUtils.normalizeContact(senderNumber));
                                paymentMessage.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
                                PaymentsView.this.finishTransfer(resp, amountCount, senderNumber, receiverNumber, verifyPin, paymentMessage);
                            }
                        });
                    }
                    return;
                }
                return;
            }
        };

        pinView.setPaymentMessage(paymentMessage);
        setNavigationViewItemState(pinView, true);
    }

    /**
     * An empty cancel label is how the popup is asked to show only the OK button. The OK label is
     * the first button, the one whose tap the listener hears as onPositive.
     */
    protected void showPopup(String title, String message, boolean hideCancel, String okText, PopupFactory.PopupListener2 listener) {
        String cancel = "";
        if (!hideCancel) {
            cancel = localize("cancel");
        }
        PopupOverlay.getInstance().show(PopupFactory.create(getContext()).setText(title, message, okText, cancel).setTitleStyle(1, 14, getColor("secondary_button")).setMessageStyle(1, 14, getColor("secondary_button")).setTopMargin(dpToPx(40)).setListener(listener).build());
    }

    /**
     * Requires chatModel and its chat to be non-null. The id comes from the chat id, the name from
     * the contact or else the chat id, and the phone number from the normalized chat id.
     */
    protected void buildAuthor() {
        Contact contact = this.chatModel.getContact();
        String id = null;
        String authorName = null;
        this.author = new Author();
        if (contact == null) {
            authorName = this.chatModel.mChat.getId();
        } else {
            authorName = contact.getName();
        }
        id = this.chatModel.mChat.getId();
        String number = null;
        if (id != null) {
            number = CommonUtils.normalizeContact(this.chatModel.mChat.getId());
        }
        this.author.setName(authorName);
        this.author.setId(id);
        if (number != null) {
            this.author.setPhoneNumber(number);
        }
    }

    /**
     * Forwards each notification to the main thread, where handleNotification can touch the loader
     * and views.
     */
    @Override
    public void onNotification(final String name, final Object value) {
        super.onNotification(name, value);
        postToMainThread(new Runnable() {
            public void run() {
                PaymentsView.this.handleNotification(name, value);
            }
        });
    }

    /**
     * Re-applies colours, then re-runs setActionType so a REQUEST selection is not left with
     * applyTheme's SEND styling.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyTheme();
        if (this.mNavigationView != null) {
            this.mNavigationView.showBackButton();
        }
        if (this.actionType != null) {
            setActionType(this.actionType);
        }
        if (this.inputBar != null) {
            this.inputBar.onThemeChanged(theme);
        }

    }

    /**
     * Focuses the amount field first, then sets up the nav bar. The title reads "pay" for an
     * existing request and "payments" otherwise.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        amountInput.requestFocus();
        amountInput.focusInput();
        super.viewWillAppear(animated);
        this.mNavigationView.hideAllBars();
        this.mNavigationView.showBackButton();
        if (this.pendingMessage != null) {
            this.mNavigationView.setTitleWithFlag(localize("pay"), true);
        } else {
            this.mNavigationView.setTitleWithFlag(localize("payments"), true);
            this.mNavigationView.navBar.setElevation(0.0F);
        }

        if (!this.mNavigationView.replacing && this.returnToWallet) {
            ChatActionController.getInstance().notifyHostClosed(getContext());
        }
        // walletCallback is created once, on a non-animated appearance. It returns to this view
        // and, if the banner was visible, hides it when the wallet is now linked, then lays the
        // view out again.
        if ((!animated) && (this.walletCallback == null)) {
            this.walletCallback = new EWalletPinActionTextListener() {
                public void handleActionText(VerifyEWalletPinView.ActionType type, String text) {
                    ChatActionController.getInstance().getNavigation().popToViewQuietly(PaymentsView.this, true);
                    if (!PaymentsView.this.walletBanner.isHidden()) {
                        if (Core.INSTANCE.isEwalletLinked()) {
                            PaymentsView.this.walletBanner.hide();
                            PaymentsView.this.buttonRow.setElevation(PaymentsView.this.dpToPx(5));
                        } else {
                            PaymentsView.this.buttonRow.setElevation(0.0F);
                        }
                        PaymentsView.this.layoutViews();
                    }
                }

            };
        }

        if (com.ixnenex.octochat.model.ChatContactManager.getInstance().hasEwallet()) {
            this.walletBanner.hide();
        }

    }

    /**
     * A non-animated disappearance that is not part of a view replacement closes the host.
     */
    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        if ((!animated) && (this.mNavigationView != null) && (!this.mNavigationView.replacing)) {
            ChatActionController.getInstance().closeHost(getContext());
        }
    }
}
