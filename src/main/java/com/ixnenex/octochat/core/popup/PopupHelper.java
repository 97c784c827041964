/*
 * Shows a confirm dialog built from JSON parameters through ChatActionController. When
 * "canDismiss" is false, it first shows the overlay's pending container and locks background
 * dismissal. Both buttons unlock and remove the pending container, and confirm also opens
 * "actionLink" when one is given.
 */
package com.ixnenex.octochat.core.popup;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.utils.StringHelper;

import org.json.JSONObject;

import app.config.ThemeHelper;

public class PopupHelper
{
    private static PopupHelper instance;

    public static PopupHelper getInstance()
    {
        if (instance == null) { instance = new PopupHelper(); }
        return instance;
    }

    public void showAlert(final JSONObject parameters)
    {
        if (parameters == null) { return; }

        final String title = parameters.optString("title");
        final String description = parameters.optString("message");
        final String actionLink = parameters.optString("actionLink");
        final String actionTitle = parameters.optString("actionTitle");
        final String skipTitle = parameters.optString("cancelTitle");
        final boolean canDismiss = parameters.optBoolean("canDismiss");

        // optString gives "" for a missing key, so an absent title falls back to the themed "ok"
        // text.
        final String confirmText = (!StringHelper.isNullOrEmptyString(actionTitle)) ? actionTitle : ThemeHelper.getString("ok");
        final String cancelText = (!skipTitle.isEmpty()) ? skipTitle : ThemeHelper.getString("cancel");

        if (!canDismiss)
        {
            PopupOverlay.getInstance().showPendingAttachment();
            PopupOverlay.getInstance().setDismissLocked(true);
        }

        // A "cancelTitle" whose text is "null", as optString gives for a JSON null, passes null as
        // the cancel text, while a missing key uses the themed "cancel".
        ChatActionController.getInstance().showPopupDialog(title, description, confirmText, (skipTitle.equals("null") ? null : cancelText),
        new PopupFactory.PopupListener2()
        {
            @Override
            public void onConfirm(PopupFactory.PopupItem item)
            {
                // Unlocking comes before the pending container is removed, so background taps
                // dismiss popups normally again afterwards.
                PopupOverlay.getInstance().setDismissLocked(false);
                PopupOverlay.getInstance().removePendingPopup();
                if (!StringHelper.isNullOrEmptyString(actionLink))
                {
                    ChatActionController.getInstance().openExternalLink(actionLink, false);
                }
            }

            @Override
            public void onCancel(PopupFactory.PopupItem item)
            {
                PopupOverlay.getInstance().setDismissLocked(false);
                PopupOverlay.getInstance().removePendingPopup();
            }
        });
    }
}
