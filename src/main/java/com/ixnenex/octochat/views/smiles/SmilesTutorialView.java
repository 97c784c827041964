/*
 * Turns the gift success screen into the Smiles welcome screen by setting a themed illustration, a
 * localized title and subtitle, and new button labels. The skip button returns to the chat list if
 * that view is in the navigation stack; otherwise it does nothing. The illustration is reloaded on
 * theme change because the resource is chosen per theme. Leaving the screen asks the chat list,
 * when it exists, to reload its discover feed.
 */
package com.ixnenex.octochat.views.smiles;

import android.content.Context;

import app.config.ThemeHelper;
import app.ui.gift.GiftSuccessView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.chat.ChatBaseView;

public class SmilesTutorialView extends GiftSuccessView {
    public SmilesTutorialView(Context context) {
        super(context);
    }

    public void setHeadline(String title, String subtitle) {
        // Overwrites the default title and subtitle that initContext sets on the illustration.
        illustration.setTitleDescription(title, subtitle);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        illustration.setIllustrationResource(ThemeHelper.getThemedIcon("gochat_smiles_illustration_big"));
        illustration.setTitleDescription(localize("earn_with_smiles"), localize("you_are_now_loyal"));

        sendAnotherButton.setText(localize("great_show_me_how"));
        sendAnotherButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
            }
        });

        closeButton.setText(localize("skip"));
        closeButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
                // Looks up an existing chat list view in the navigation stack instead of creating
                // one. If none is found, the tap does nothing.
                BaseView chatList = mNavigationView.findViewByClass(ChatBaseView.class);
                if (chatList != null) {
                    setNavigationViewItem(chatList, true);
                }
            }
        });
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // getThemedIcon resolves a theme-specific resource, so the illustration is set again after
        // the parent handles the theme switch.
        illustration.setIllustrationResource(
                ThemeHelper.getThemedIcon("gochat_smiles_illustration_big"));
    }

    @Override
    public void viewWillAppear(Boolean wasShown) {
        super.viewWillAppear(wasShown);
        mNavigationView.showArchiveButton();
    }

    @Override
    public void viewWillDisappear(Boolean willDisappear) {
        super.viewWillDisappear(willDisappear);
        // Refreshes the chat list's discover feed when this screen goes away; this is skipped if
        // the controller has no chat list view.
        ChatBaseView chatView = ChatActionController.getInstance().getChatListView();
        if (chatView != null) {
            chatView.reloadDiscoverFeed();
        }
    }
}
