/*
 * Routes the Smiles loyalty flows. It checks whether the current number has a Smiles account,
 * activates or auto-enrolls it when needed, and then shows an intro tutorial or a campaign; it
 * also handles payment results, voucher screens, sharing and earned-points notifications. One
 * router instance holds request handles that keep each kind of account, member-details or
 * enrollment call from running twice at once. Network callbacks hop to the main thread before
 * touching views. The usual chain is checkSmilesStatus, then checkSmilesUser or autoEnroll, then
 * fetchMemberDetails, then proceedToSmilesIntro.
 */
package com.ixnenex.octochat.views.smiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixnenex.core.Core;
import com.ixnenex.model.TabsNotification;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.installation.EWalletPromotionView;
import com.ixnenex.octochat.views.smiles.main_view_sections.ErrorSectionView;
import com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.SmilesPaymentView;
import com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.VoucherDetailView2;
import com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.AccountScreenView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;

import app.campaign.CampaignManager;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import app.smiles.SmilesResponseModel;
import app.config.ThemeHelper;
import app.json.DateUtils2;
import app.json.JsonUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmilesViewsRouter {

    private static final String TAG = SmilesViewsRouter.class.getSimpleName();
    private static SmilesViewsRouter instance;
    /**
     * Handle of the in-flight activateAccounts call. A new check cancels and replaces it rather
     * than skipping.
     */
    protected RequestHandle accountRequest;
    /**
     * Intro view currently on screen. While it is non-null, proceedToSmilesIntro shows no second
     * intro, and both intro buttons clear it again.
     */
    protected SmilesTutorialView smilesIntroView;
    protected RequestHandle pendingTutorial;
    /**
     * Shared by the getMemberDetails and checkEnrollment calls, so a pending status check also
     * blocks fetchMemberDetails until its handler clears the field.
     */
    protected RequestHandle memberDetailsRequest;
    protected RequestHandle enrollRequest;

    /**
     * Creates the router lazily on first use. After resetInstance the next call builds a fresh
     * router with no request handles or intro view set.
     */
    public static SmilesViewsRouter getInstance() {
        if (instance == null) {
            instance = new SmilesViewsRouter();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public void onPaymentCompleted(Context context, JSONObject purchaseData, JSONObject paymentResponse) {

        // The payment response may arrive off the UI thread, and handlePaymentResult hides the
        // loader and pushes views, so it is posted to the main thread.
        ChatActionController.getInstance().runOnMainThread(() -> handlePaymentResult(paymentResponse, context, purchaseData));
    }

    protected void checkSmilesUser() {

        // Any earlier activation request is cancelled so that only the latest response continues
        // the flow.
        if (accountRequest != null) {
            accountRequest.cancel();
            accountRequest = null;
        }
        String msisdn = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        accountRequest = ServiceManager.getInstance().dataManager.activateAccounts(msisdn, new JsonObjectListener() {

            private void __handleAccountCheck(JSONObject response, String msisdn) {


                SmilesResponseModel responseModel = new SmilesResponseModel();
                responseModel.response = response;
                // Only a response without an error moves on to fetching member details; an error
                // response ends the chain silently.
                if (!responseModel.isResponseError()) {

                    fetchMemberDetails(msisdn, false);
                }
            }

            @Override
            public void onJsonObject(JSONObject result) {
                // The handle is cleared on the callback thread before the main-thread hop, so a
                // new check can start as soon as the response lands.
                accountRequest = null;
                ChatActionController.getInstance().runOnMainThread(() -> __handleAccountCheck(result, msisdn));
            }
        });

    }

    protected void fetchMemberDetails(String msisdn, boolean viaEnrollment) {

        // Only one member-details request runs at a time; further calls are dropped until the
        // handler at the end of the chain clears the handle.
        if (memberDetailsRequest != null) {
            return;
        }
        memberDetailsRequest = ServiceManager.getInstance().dataManager.getMemberDetails(msisdn, new JsonObjectListener() {
            private void __handleMemberDetails(JSONObject response, boolean viaEnrollment) {

                SmilesResponseModel respModel = new SmilesResponseModel();
                respModel.response = response;

                if (response != null) {
                    Logger.debug(TAG, "member_details:" + response.toString());
                } else {
                    Logger.debug(TAG, "member_details:null");
                }

                if (!respModel.isResponseError()) {
                    Logger.debug(TAG, "model has no error");
                    if (respModel.isMemberSuccess()) {

                        Logger.debug(TAG, "model isSmilesUser");
                        String status = respModel.getAccountStatus();
                        // Accepts both the full and the short status spelling in any case. For
                        // example, "ACT" matches "act", while "suspended" only logs.
                        if (status != null && (status.equalsIgnoreCase("active") || status.equalsIgnoreCase("act"))) {
                            Logger.debug(TAG, "model status is active");
                            if (respModel.getActiveAccount() != null) {
                                Logger.debug(TAG, "memberInfo is not null");
                                // The whole response, not only the active account, is passed on
                                // and later stored as the user's Smiles details.
                                proceedToSmilesIntro(response, viaEnrollment);
                            } else {
                                Logger.debug(TAG, "memberInfo is  null");
                            }
                        } else {
                            Logger.debug(TAG, "status is:" + status);
                        }
                    } else {
                        Logger.debug(TAG, "model not SmilesUser");
                    }

                } else {

                    Logger.debug(TAG, "model has error");
                }

                // Cleared only after all branches have run, so a fetch requested from inside the
                // handler would still be skipped.
                memberDetailsRequest = null;
            }

            @Override
            public void onJsonObject(JSONObject result) {
                ChatActionController.getInstance().runOnMainThread(() -> __handleMemberDetails(result, viaEnrollment));
            }

        });
    }

    protected void autoEnroll() {

        // Enrollment is not repeated while an earlier enroll call is outstanding.
        if (enrollRequest != null) {
            return;
        }

        String msisdn = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        enrollRequest = ServiceManager.getInstance().dataManager.enrollMember(msisdn, new JsonObjectListener() {
            private void __handleAutoEnroll(JSONObject response, String msisdn) {

                // Cleared first, so the handle is free again whatever the response contains.
                enrollRequest = null;
                SmilesResponseModel respModel = new SmilesResponseModel();
                respModel.response = response;
                if (!respModel.isResponseError()) {

                    JSONObject status = respModel.getApiStatus();
                    if (status != null) {
                        int statusCode = status.optInt("statusCode");
                        JSONArray errorCodes = status.optJSONArray("errors");
                        // A statusCode of 0 in the API status marks success. A missing field also
                        // reads as 0 through optInt.
                        if (statusCode == 0) {
                            JSONObject result = respModel.getResult();
                            Logger.debug(TAG, "autoEnrolled successfully!");
                            // Passing true makes the intro show the enrollment headline instead of
                            // the synced-account one.
                            fetchMemberDetails(msisdn, true);
                        }
                    }
                }
            }

            @Override
            public void onJsonObject(JSONObject result) {
                ChatActionController.getInstance().runOnMainThread(() -> __handleAutoEnroll(result, msisdn));
            }

        });
    }

    private void handlePaymentResult(JSONObject paymentResponse, Context context, JSONObject purchaseData) {

        SmilesResponseModel respModel = new SmilesResponseModel();
        respModel.response = paymentResponse;
        // The purchase part is extracted up front because the success path hands it on to the
        // voucher screen after the member refresh.
        JSONObject purchaseResponse = respModel.getPurchaseResponse();

        if (respModel.isOverallSuccess()) {

            // After a successful payment, member details are reloaded so the stored account
            // reflects the new balance. The loader stays visible until PaymentResultCallback
            // handles the reply.
            ServiceManager.getInstance().dataManager
                    .getMemberDetails(ChatContactManager.getInstance().getCurrentMsisdnNormalized(), new PaymentResultCallback(this,context,purchaseData,purchaseResponse));

        } else {
            LoaderPopupView.getInstance().hide();
            String title = ThemeHelper.getString("payment_unsuccessful");
            // The error text is looked up under the smiles/payment key and serves both the info
            // message and the popup.
            String msg = respModel.getResponseErrorMessage("smiles/payment");

            // A ceased-purchase error is shown as a plain info message; any other failure gets the
            // titled error popup.
            if (respModel.hasCeasedPurchaseError()) {

                ChatActionController.getInstance().showInfoMessage(msg);
            } else {
                showSmilesPopup(context, title, msg);
            }

        }
    }

    public void showPopupMessage(Context context, String msg) {

        showSmilesPopup(context, null, msg);
    }

    public void showSmilesPopup(Context context, String title, String msg) {

        // A null title falls back to the payment-unsuccessful string, which is how
        // showPopupMessage gets its heading.
        if (title == null) {
            title = ThemeHelper.getString("payment_unsuccessful");
        }
        ErrorSectionView errorView = new ErrorSectionView(context);
        errorView.showError(title, msg);
        ChatActionController.getInstance().pushView(errorView, true);
    }


    /**
     * Does nothing when no navigation exists or it holds no ChatBaseView. Otherwise the chat view
     * becomes the active navigation item before it switches to Discover and reloads its feed.
     */
    protected void updateChatView(boolean shouldOpenDiscover) {

        NavigationView navigation = ChatActionController.getInstance().getNavigation();
        if (navigation == null) return;

        BaseView baseView = navigation.findViewByClass(ChatBaseView.class);
        if (baseView instanceof ChatBaseView) {

            navigation.setNavigationViewItem(baseView, false);
            ChatBaseView chatView = (ChatBaseView) baseView;
            chatView.switchToDiscover(shouldOpenDiscover, null);
            chatView.reloadDiscoverFeed();

        }
    }

    public void showVoucherDetails(Context context, JSONObject purchaseData, JSONObject selectedVoucher, String redemptionMode) {

        AccountScreenView voucherPurchaseView = new AccountScreenView(context);
        voucherPurchaseView.showVoucher(purchaseData, selectedVoucher, redemptionMode);
        ChatActionController.getInstance().pushView(voucherPurchaseView, true);
    }

    public void showEarnedPointsNotification(JSONObject data) {

        if (data != null) {
            // Both keys are required. messageId becomes the notification id and earned_points its
            // displayed value.
            if (data.has("messageId") && data.has("earned_points")) {

                TabsNotification tabsNotification = new TabsNotification();

                tabsNotification.setId(data.optString("messageId"));
                tabsNotification.setMenu("discover");
                tabsNotification.setCategory("smiles");
                tabsNotification.setContentIdentifier("earned_points");
                // Stored as new and unopened, under the smiles category of the Discover menu, with
                // the current time as its creation date.
                tabsNotification.setIsNew(1);
                tabsNotification.setIsOpened(0);
                tabsNotification.setCreatedAt(DateUtils2.nowIso8601());
                tabsNotification.setContentValue(data.optString("earned_points"));

                boolean bIsSaved = DatabaseHub.tabsNotificationManager.addNotificationIfAbsent(tabsNotification);

                // The system notification is raised only when the database reports the entry was
                // saved, so a notification that is not stored raises no second alert.
                if (bIsSaved) {
                    ETNotificationManager.INSTANCE.showDiscoverNotification(App.instance.getApplicationContext(), data);
                }
            }
        }
    }

    public void shareVoucher(JSONObject data) {

        if (data != null && data.has("offerId")) {

            String cid = data.optString("offerId");
            String base_url = ApiUrls.getAppBaseUrl();
            if (Core.mIsStaging) {

            }

            // One trailing slash is dropped so the joined paths have a single separator. For
            // example, base "B/" becomes "B", and offer id 42 gives "B/deeplink/smiles/42".
            if (base_url.endsWith("/")) {
                base_url = base_url.substring(0, base_url.length() - 1);
            }
            final String offerURL = base_url + "/deeplink/smiles/" + cid;
            final String shortenUrl = base_url + "/shorten";
            final JSONObject jsonParams = new JSONObject();
            JsonUtils.putString(jsonParams, "url", offerURL);
            JsonUtils.putString(jsonParams, "secret", "YOUR_SHORTEN_SERVICE_SECRET");

            String deeplinkHost = ApiUrls.getDeeplinkUrl();
            try {
                // Only the authority part of the deeplink address is kept for the share extras. If
                // parsing fails, the unparsed string is left in place.
                URI uri = new URI(deeplinkHost);
                deeplinkHost = uri.getAuthority();
            } catch (URISyntaxException e) {
                DebugLog.logError(e);
            }

            SmilesResponseModel smilesRespModel = new SmilesResponseModel();
            // The title is read under the localized form of the merchantName key and is used both
            // in the share text and as the bold content extra.
            String title = data.optString(smilesRespModel.localizeKey("merchantName"));
            final String custom_url_path = base_url;
            final String linkHost = deeplinkHost;
            HttpClient.post(shortenUrl, jsonParams, new RequestHandle.ResponseListener() {

                @Override
                public void onResponse(String response) {

                    JSONObject jsonObj = null;
                    if (response != null && !response.isEmpty()) {
                        jsonObj = JsonUtils.parseJsonObject(response);
                    }
                    // The shortener reply must be JSON with a non-empty path. An empty body,
                    // unparsable text or a missing path ends the share without any message.
                    if (jsonObj != null && !jsonObj.optString("path").isEmpty()) {

                        // The short link is the trimmed base joined to the returned path, for
                        // example "B" plus path "x1" gives "B/x1".
                        String customUrl = custom_url_path + "/" + jsonObj.optString("path");
                        String strVouContent = ThemeHelper.getString("share_voucher_text");
                        // Fills the $offerTitle and $offerLink placeholders of the voucher text.
                        // The invitation's $link becomes a line break followed by the app link,
                        // and the two texts are joined by a blank line.
                        strVouContent = strVouContent.replace("$offerTitle", title).replace("$offerLink", customUrl);
                        String invitation = ThemeHelper.getString("invitation_message");
                        invitation = invitation.replace("$link", System.lineSeparator() + ThemeHelper.gochatLinkUrl);
                        String shareContent = String.format("%s\n\n%s", strVouContent, invitation);

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
                        intent.putExtra("isGochatNews", true);
                        intent.putExtra("boldContent", title);
                        // The link extras are added only when a host was found, since the
                        // authority can be null or empty.
                        if ((linkHost != null) && (!linkHost.isEmpty())) {

                            intent.putExtra(ThemeHelper.linkAddressKey, linkHost);
                            intent.putExtra(ThemeHelper.linkTitleKey, ThemeHelper.getString("gochat"));
                        }
                        intent.setType("text/plain");
                        Activity runningActivity = ChatActionController.getInstance().getActivity();
                        // With no running activity the chooser is not opened and the share is
                        // dropped.
                        if (runningActivity != null) {
                            runningActivity.startActivity(Intent.createChooser(intent, ThemeHelper.getString("share_voucher")));
                        }
                    }
                }


            });
        }
    }


    public void showDiscoverVoucher(Context context, JSONObject voucherData, SourceView sourceView, String discoverAction) {

        VoucherDetailView2 voucherDetailView = new VoucherDetailView2(context);
        voucherDetailView.setDiscoverAction(discoverAction);
        voucherDetailView.setData(voucherData);
        ChatActionController.getInstance().pushView(voucherDetailView, true);
    }

    public void showEWalletPromotion(Context context) {

        ChatBaseView chatView = ChatActionController.getInstance().getChatListView();
        if (chatView != null) {

            EWalletPromotionView promotionView = new SmilesInstallationView(context);
            // The get-started button re-enables navigation and switches the chat view to Discover
            // without opening it.
            promotionView.getStartedButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(BaseView button) {

                    ChatActionController.getInstance().setNavigationEnabled(true);
                    chatView.switchToDiscover(false, null);
                }
            });
            ChatActionController.getInstance().pushView(promotionView, true);
        }
    }

    public void showVoucherList(Context context, JSONObject data, int limit) {

        SmilesPaymentView voucherListView = new SmilesPaymentView(context);
        // The limit is written into the passed data under numberOfItems before the list view reads
        // it.
        JsonUtils.putInt(data, "numberOfItems", limit);
        voucherListView.setData(data);
        ChatActionController.getInstance().pushView(voucherListView, true);
    }

    public void findOfferAndShow(Context context, String offerId, JSONArray dataArray, SourceView sourceView,
                                 SmilesView.CompletionListener completionListener, String discoverAction) {

        // Searches linearly and stops at the first offer whose non-empty offerId equals the
        // requested id. A null or empty array, or no match, reports false to the listener.
        if (dataArray != null && dataArray.length() > 0) {
            int localResponseLength = dataArray.length();
            for (int i = 0; i < localResponseLength; i++) {
                JSONObject offer = dataArray.optJSONObject(i);

                if (offer != null) {
                    String id = offer.optString("offerId");
                    if (!id.isEmpty() && id.equals(offerId)) {
                        showDiscoverVoucher(context, offer, sourceView, discoverAction);
                        if (completionListener != null) {
                            completionListener.onCompleted(true);
                        }
                        return;
                    }
                }
            }
        }

        if (completionListener != null) {
            completionListener.onCompleted(false);
        }

    }

    /**
     * Stores the member info even when no intro is shown. The intro needs a live main activity and
     * no intro already on screen.
     */
    protected void proceedToSmilesIntro(JSONObject memberInfo, boolean viaEnrollment) {

        Logger.debug(TAG, "proceedToSmilesIntro");
        if (memberInfo == null) return;
        Logger.debug(TAG, "proceedToSmilesIntro: memberInfo:" + memberInfo.toString());
        ChatContactManager.getInstance().saveSmilesUserDetails(memberInfo);
        MainActivity activity = App.instance.mainActivity;
        if ((activity != null) && (smilesIntroView == null)) {

            Boolean isSmilesPartner = AppPreferences.instance.getJsonBoolean("is_smiles_partner");
            // Partner users skip the tutorial. Their Discover feed is reloaded and a campaign is
            // tried instead.
            if (isSmilesPartner) {
                ChatBaseView chatBaseView = ChatActionController.getInstance().getChatListView();
                if (chatBaseView != null) {
                    chatBaseView.reloadDiscoverFeed();
                }

                CampaignManager.getInstance().tryShowCampaign();
                return;
            }

            smilesIntroView = new SmilesTutorialView(activity);
            // Accounts reached through auto-enrollment get the earn-with-Smiles headline; already
            // existing accounts get the synced headline.
            if (viaEnrollment) {
                smilesIntroView.setHeadline(ThemeHelper.getString("earn_with_smiles"), ThemeHelper.getString("you_are_now_loyal"));
            } else {
                smilesIntroView.setHeadline(ThemeHelper.getString("smiles_synced"), ThemeHelper.getString("smiles_synced_desc"));
            }

            smilesIntroView.sendAnotherButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(BaseView button) {

                    // Clearing the field lets a later sync show the intro again. This button opens
                    // Discover, while the close button does not and returns to the chats tab.
                    scheduleTutorial(true);
                    smilesIntroView = null;
                }
            });

            smilesIntroView.closeButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(BaseView button) {

                    scheduleTutorial(false);
                    smilesIntroView = null;
                    ChatBaseView chatBaseView = ChatActionController.getInstance().getChatListView();
                    if (chatBaseView != null) {
                        chatBaseView.selectChatsTab();
                    }
                }
            });

            // The menu is hidden before the intro is pushed so the tab bar does not sit over it.
            if (ChatActionController.getInstance().isTabBarVisible()) {
                ChatActionController.getInstance().hideMenu();
            }
            ChatActionController.getInstance().pushView(smilesIntroView, true);

        } else {
            Logger.debug(TAG, "proceedToSmilesIntro: mSmilesTutorialStartView != null");
        }

    }

    /**
     * Reports a pending member-details or enrollment-status call, since both share the same
     * handle.
     */
    public boolean isRequestPending() {
        return memberDetailsRequest != null;
    }

    protected void scheduleTutorial(boolean shouldOpenDiscover) {

        // While a pending-tutorial handle is set, no new tutorial reset is posted.
        if (pendingTutorial != null) {
            return;
        }

        ChatActionController.getInstance().runOnMainThread(() -> resetTutorialState(shouldOpenDiscover));
    }

    private void resetTutorialState(boolean shouldOpenDiscover) {

        // The tutorial-ended flag is reset before the chat view moves to Discover.
        SmilesCore.INSTANCE.setDidEndSmilesTutorialState(false);
        updateChatView(shouldOpenDiscover);
    }

    public void onVoucherRedeemed(JSONObject data) {

        ChatBaseView chatView = ChatActionController.getInstance().getChatListView();
        if (chatView != null) {

            ChatActionController.getInstance().setNavigationEnabled(true);
            // The Discover feed is reloaded with the redeemed marker, and navigation is re-enabled
            // first, only when a chat list view exists.
            chatView.reloadDiscoverFeed("redeemed");
        }

    }

    public void checkSmilesStatus() {

        String currentMSIDN = Core.INSTANCE.getCurrentMSIDN();
        // The check runs only for users with no stored Smiles account and a non-empty current
        // number.
        if (!ChatContactManager.getInstance().hasSmilesAccount() && (currentMSIDN != null) && !currentMSIDN.isEmpty()) {

            String msisdn = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
            if (isRequestPending()) {
                return;
            }

            // This call reuses memberDetailsRequest, so checkSmilesStatus and fetchMemberDetails
            // never run at the same time.
            memberDetailsRequest = ServiceManager.getInstance().dataManager.checkEnrollment(msisdn, new JsonObjectListener() {

                private void __handleSmilesStatus(JSONObject response) {
                    // Cleared at the start, because the branches below may call
                    // fetchMemberDetails, which would return early while the handle is set.
                    memberDetailsRequest = null;
                    SmilesResponseModel responseModel = new SmilesResponseModel();
                    responseModel.response = response;
                    if (!responseModel.isResponseError()) {

                        Logger.debug(TAG, "model has error!");

                        if (responseModel.isMemberSuccess()) {
                            Logger.debug(TAG, "model isSmilesUser!");
                            String status = responseModel.getAccountStatus();
                            JSONObject memberInfo = responseModel.getActiveAccount();

                            // The active account's own accountStatus overrides the top-level
                            // status. A missing field yields an empty string, which then falls
                            // through to the campaign branch.
                            if (memberInfo != null) {
                                status = memberInfo.optString("accountStatus");
                            }
                            if ((status != null) && (status.equalsIgnoreCase("active") || status.equalsIgnoreCase("act"))) {

                                Logger.debug(TAG, "model isActiveUser!");
                                memberInfo = responseModel.getActiveAccount();
                                if (memberInfo != null) {
                                    Logger.debug(TAG, "memberInfo not null!");
                                    proceedToSmilesIntro(responseModel.response, false);
                                }

                            } else {
                                // Suspended accounts go through activation first, which on success
                                // leads back to fetchMemberDetails.
                                if ((status != null) && status.equalsIgnoreCase("suspended")) {

                                    checkSmilesUser();
                                    Logger.debug(TAG, "suspended user!");

                                } else {

                                    // For any other status, the forced campaign check is set
                                    // before a campaign is tried.
                                    AppPreferences.instance.putBoolean("campaign_force_check", true);
                                    CampaignManager.getInstance().tryShowCampaign();
                                }
                            }
                        } else {
                            // A response that reports no Smiles member triggers auto-enrollment.
                            Logger.debug(TAG, "calling enrollUser after not SmilesUser if!");
                            autoEnroll();
                        }
                    } else {

                        Logger.debug(TAG, "errorCodes!");
                        JSONArray errorCodes = responseModel.getErrors();
                        // Only the first error entry is examined. An empty or missing error list
                        // ends the flow with no campaign.
                        if (errorCodes != null && errorCodes.length() > 0) {
                            Logger.debug(TAG, "errorCodes length is > 0!");
                            JSONObject errorData = errorCodes.optJSONObject(0);

                            if (errorData != null) {

                                String errCode = errorData.optString("code");

                                // Error code 4502 also leads to auto-enrollment; any other code
                                // falls back to the forced campaign check.
                                if (errCode.equalsIgnoreCase("4502")) {
                                    Logger.debug(TAG, "calling enrollUser after 4502 code!");
                                    autoEnroll();
                                } else {
                                    AppPreferences.instance.putBoolean("campaign_force_check", true);
                                    CampaignManager.getInstance().tryShowCampaign();
                                }
                            }
                        }
                    }
                }



                @Override
                public void onJsonObject(JSONObject result) {
                    ChatActionController.getInstance().runOnMainThread(() -> __handleSmilesStatus(result));
                }


            });
        }
    }


    /**
     * Identifies the screen a voucher request came from.
     */
    public enum SourceView {DISCOVER, SMILES_MAIN_VOUCHER_VIEW};

}
