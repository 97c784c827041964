/*
 * Shows a bot's profile page by reusing the chat profile screen. The inherited header is swapped
 * for a BotProfileCard, and the details list is rebuilt as header, divider, FAQ row and divider.
 * setData resolves a BotChat from ChatManager by chatId, from a Bot object stored under "bot", or
 * from both. setChat then builds a fresh ChatModel and refreshes the avatar, the mute hint and the
 * header card. On a non-animated appear the page logs a view event and fetches bot details; the
 * reply is merged into the Bot and fed back through setChat on the main thread. The FAQ row
 * fetches FAQ data and pushes a BotFaqPage when entries come back.
 */
package com.ixnenex.octochat.views.chat.bot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.config.ThemeHelper;
import app.faq.FaqView2;
import app.image.ImageLoader;
import app.listener.JsonObjectListener;

import analytics.EventTracker;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.model.Bot;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.ImageMessageView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.SettingsDimens;
import com.ixnenex.octochat.views.settings.TermsPrivacyView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;
import com.ixnenex.utils.MediaBitmapUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotInfoPage extends ChatProfileView
{
    protected SettingsTextRowView faqButton;
    protected SettingsTextRowView termsButton;
    protected SettingsTextRowView privacyButton;

    /**
     * Passed as the data source of the options popup opened from navigation button 2.
     */
    protected JSONArray optionsArray;

    public BotInfoPage(Context context) {
        super(context);
    }
    /**
     * Attached to the avatar only when the bot has a picture; it opens the full-size image view.
     */
    private void onAvatarClick(View view) {
        showProfileImage(true);
    }

    @Override
    protected void initProfileHeader()
    {
        // The inherited header is replaced by the bot card, and setChat updates the header only
        // while it is this type.
        profileHeader =  new BotProfileCard(getContext());
    }

    @Override
    protected void showContactLayout()
    {
        // Left empty so the base class's contact layout step does nothing on this page.
        return;
    }


    @Override
    protected void applyGroupMode()
    {
        // Left empty so the base class's group mode step does nothing on this page.
        return;
    }

    @Override
    protected void showProfileImage(boolean animated)
    {
        // Needs a model holding a chat; otherwise the tap does nothing.
        if (chatModel != null && chatModel.mChat != null) {
            profileImageView = new ImageMessageView(getContext());
            profileImageView.chatModel = this.chatModel;
            String imageUrl = MediaBitmapUtils.buildPictureUrl(chatModel.getBot());
            // A null or empty URL falls back to the themed "chat_gpt" icon instead of loading an
            // image.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                profileImageView.setImageUrl(imageUrl);
            } else {
                profileImageView.setImageResource(ThemeHelper.getThemedIcon("chat_gpt"));
            }
            // The image view is pushed as the next navigation item, animated.
            setNavigationViewItemState(profileImageView, true);
        }
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        // This styling follows super.initContext, which must already have created contentLayout
        // and profileImage.
        contentLayout.setBackgroundColor(getColor("notification_settings_title_bg"));
        // FIT_XY stretches the picture to fill the full-width square box set in applyLayoutParams,
        // ignoring its own aspect ratio.
        profileImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    protected void setupClickListeners()
    {
        // The inherited listeners stay in place, and the bot rows get their own handlers below.
        super.setupClickListeners();
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The loader stays up until the FAQ reply is handled. handleFaqResponse hides it
                // before any check, so a failed or empty reply clears it as well.
                LoaderPopupView.getInstance().showOnMainThread(null);
                ServiceManager.getInstance().analyticsManager.getFaqs(new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject faqResponse) {
                        // Handling is posted to the main thread because it hides the loader and
                        // pushes a view.
                        postToMainThread(()->handleFaqResponse(faqResponse));
                    }

                    private void handleFaqResponse(JSONObject faqResponse) {
                        LoaderPopupView.getInstance().hide();
                        // optInt returns 0 when "status" is absent, so a reply without a status
                        // counts as success. Any other value, for example 1, ends here with
                        // nothing opened.
                        if (faqResponse == null || faqResponse.optInt("status") != 0) {
                            return;
                        }

                        JSONObject response = faqResponse.optJSONObject("data");
                        // The entries sit under data.faq; a missing or empty array stops here, so
                        // no empty FAQ page is opened.
                        JSONArray faq = response.optJSONArray("faq");
                        if (faq == null || faq.length() <= 0) {
                            return;
                        }

                        // The FAQ page receives the raw array and is pushed with animation on top
                        // of this page.
                        FaqView2 faqView = new BotFaqPage(getContext());
                        faqView.setQuestionsList(faq);

                        ChatActionController.getInstance().pushView(faqView, true);

                        JSONObject footer = response.optJSONObject("footer");
                        if (footer != null) {
                            String text = footer.optString("text");
                            String highlighted = footer.optString("highlighted");
                            String href = footer.optString("href");
                        }

                    }
                });

            }
        });
        // The terms row and the privacy row both open the same TermsPrivacyView and log the same
        // event name.
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TermsPrivacyView v = new TermsPrivacyView(context);
                setNavigationViewItemState(v, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_HELP_TERMS_AND_PRIVACY_POLICY");
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TermsPrivacyView v = new TermsPrivacyView(context);
                setNavigationViewItemState(v, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_HELP_TERMS_AND_PRIVACY_POLICY");
            }
        });

    }

    @Override
    protected void initRows(Context context)
    {
        // super.initRows runs first so that profileHeader, firstDividerView and secondDivider
        // exist before the container is rebuilt.
        super.initRows(context);
        faqButton = new SettingsTextRowView(context);
        faqButton.setText(localize("chatgpt_faqs"));

        termsButton = new SettingsTextRowView(context);
        termsButton.setText(localize("terms_of_service"));
        privacyButton = new SettingsTextRowView(context);
        privacyButton.setText(localize("privacy_policy"));

        // The inherited rows are cleared, and the container is refilled in this order: header,
        // first divider, FAQ row, second divider.
        detailsContainer.removeAllViews();
        detailsContainer.addView(profileHeader);
        detailsContainer.addView(firstDividerView);
        detailsContainer.addView(faqButton);
        detailsContainer.addView(secondDivider);

    }


    @Override
    protected void applyLayoutParams()
    {
        super.applyLayoutParams();
        // Every bot row is full width and as tall as SettingsDimens.rowHeight converted to pixels.
        int dp8 = dpToPx(SettingsDimens.rowHeight);
        // The image is MATCH_PARENT wide and this value tall, so it shows as a square when its
        // parent spans the screen.
        int squareSize = getScreenWidth(true);
        LinearLayout.LayoutParams fullWidthLinearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp8);
        faqButton.setLayoutParams(fullWidthLinearLayoutParams);
        termsButton.setLayoutParams(fullWidthLinearLayoutParams);
        privacyButton.setLayoutParams(fullWidthLinearLayoutParams);

        FrameLayout.LayoutParams profileImageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                squareSize
                );

        profileImage.setLayoutParams(profileImageParams);

        // The details container starts 24dp above the image's bottom edge, so the header overlaps
        // it. For example, a 1080px width at density 3 gives a top margin of 1080 - 72 = 1008px.
        int profileHeaderTopMargin = squareSize - dpToPx(24);
        FrameLayout.LayoutParams profileHeaderParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        profileHeaderParams.topMargin = profileHeaderTopMargin;
        detailsContainer.setLayoutParams(profileHeaderParams);

    }

    @Override
    public void setData(JSONObject chatData) {
        // The raw data is stored even without a "bot" key; in that case nothing else changes.
        data = chatData;

        if (chatData != null && chatData.has("bot")) {
            String chatId = chatData.optString("chatId");
            // A missing chat, or one that is not a BotChat, is skipped.
            AChat chat = ChatManager.getInstance().getChat(chatId);

            if (chat != null && chat instanceof BotChat) {
                BotChat botChat = (BotChat) chat;
                setChat(botChat);
            }

            // When both sources exist, this second setChat call replaces the model built from the
            // ChatManager chat, so the Bot object in the data takes precedence.
            Object botObj = chatData.opt("bot");
            if (botObj instanceof Bot) {
                Bot bot = (Bot) botObj;
                BotChat botChat = new BotChat(bot);
                setChat(botChat);
            }
        }
    }

    @Override
    public void onNavBarClick(int buttonId, JSONObject buttonData)
    {
        // Button id 2 opens the options popup, and every other id falls through to the base
        // handling.
        if (buttonId == 2) {
            MessageOptionsView popupMessageOptionsView = new MessageOptionsView(getContext());
            popupMessageOptionsView.setDataSource(optionsArray);
            popupMessageOptionsView.listener = new MessageOptionsView.OptionSelectedListener() {
                @Override
                public void onOptionSelected(String id, JSONObject option) {
                    // Both a null id and a real selection close the popup.
                    if (id == null) {
                        dismissPopupIfShown();
                        return;
                    }
                    dismissPopupIfShown();

                }
            };
            // The popup is kept in the inherited popupView field before it is shown as an
            // attachment overlay.
            popupView = new PopupFactory.PopupBuilder(getContext());
            popupView.setContentView(popupMessageOptionsView);
            PopupOverlay.getInstance().showAttachment(popupView.build());
        }else{
            super.onNavBarClick(buttonId,buttonData);
        }
    }
    protected void setChat(BotChat botChat)
    {
        // A null chat, or a chat without a bot, leaves the current model and view untouched.
        if (botChat == null) {
            return;
        }
        if (botChat.getBot() == null) {
            return;
        }
        // Each call replaces chatModel with a new model wrapping this chat.
        chatModel = new ChatModel();
        chatModel.mChat = botChat;
        Bot bot = botChat.getBot();
        String imageUrl = null;
        // The themed "chat_gpt" icon is the placeholder while a bot picture loads, and the image
        // itself when the bot has no picture.
        int resId = ThemeHelper.getThemedIcon("chat_gpt");
        String picture = bot.getPicture();
        if (picture != null && !picture.isEmpty()) {
            imageUrl = MediaBitmapUtils.buildPictureUrl(bot);
            ImageLoader.loadWithPlaceholderOverride(imageUrl,resId,profileImage);
            profileImage.setOnClickListener(this::onAvatarClick);
        }else {
            profileImage.setImageResource(resId);
            // The listener is cleared so a click handler set for an earlier bot with a picture
            // does not stay attached.
            profileImage.setOnClickListener(null);
        }
        boolean isMuteEnabled = chatModel.isChatMuted();
        // The mute state becomes the string key "yes" or "no", which ThemeHelper resolves to the
        // text of the mute row hint.
        String isMuted = isMuteEnabled ? "yes" : "no";
        muteRow.setHint(ThemeHelper.getString(isMuted));
        if (profileHeader instanceof BotProfileCard) {
            BotProfileCard botProfileCard = (BotProfileCard) profileHeader;
            botProfileCard.setChat(chatModel.mChat);

        }
        return;
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // The transparent style is reapplied on a theme change only once the page has appeared and
        // the navigation view exists.
        if(mNavigationView != null && appeared){
            mNavigationView.applyTransparentStyle();
        }
    }

    @Override
    public void viewWillAppear(Boolean animated)
    {
        super.viewWillAppear(animated);
        // The bars are reset before the navigation bar and shadow background are applied, so no
        // state from a previous page remains.
        mNavigationView.hideAllBars();
        mNavigationView.showNavigationBar();
        mNavigationView.applyShadowBackground();
        // Only a non-animated appear logs and refreshes from the server. An animated appear just
        // redraws from the current model.
        if (!animated)
        {
            // The view is tracked only when chatModel has been set.
            if (chatModel != null) {
                EventTracker.trackHomepageView("Bot_info_page", chatModel.getTitle());
                // The second argument is true exactly when getBotConsumable() returns 0.
                ServiceManager.getInstance().analyticsManager.getBotDetails(chatModel.getId(), chatModel.getBotConsumable() == 0, new JsonObjectListener() {

                    @Override
                    public void onJsonObject(JSONObject response) {postToMainThread(() -> handleBotResponse(response));}

                    private void handleBotResponse(JSONObject response) {
                        if(response == null || response.optInt("status") != 0) {
                            return;
                        }
                        JSONObject botData = response.optJSONObject("data");
                        // An existing Bot is updated in place; otherwise a new one is built from
                        // the reply's data.
                        Bot bot = chatModel.getBot();
                        if(bot == null){
                            bot = new Bot(botData);
                        }else{
                            bot.updateBotObject(botData);
                        }
                        // The analytics manager receives the merged data by bot id, then the model
                        // is updated and the view is redrawn through setChat.
                        ServiceManager.getInstance().analyticsManager.updateBot(bot.getId(), botData);
                        chatModel.updateBotInfo(bot);
                        setChat((BotChat) chatModel.mChat);
                    }
                });
            }
        }else if (chatModel != null) {
            setChat((BotChat) chatModel.mChat);
        }
    }

}
