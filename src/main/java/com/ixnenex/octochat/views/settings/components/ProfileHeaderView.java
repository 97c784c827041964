/*
 * Shows a profile summary row: a 50dp avatar on the left, name and status lines beside it, and an
 * edit icon on the right. initContext fills in placeholder text and the default person icon.
 * setData later replaces these from a Profile, preferring a locally stored image path over the
 * profile's own image. A theme change reloads the themed edit icon and default avatar.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import avatar.AvatarView;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.util.CommonUtils;
import app.util.PrefsStore;

import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatModel;

public class ProfileHeaderView extends BaseView {
    private AvatarView avatarView;
    private LabelView nameLabel;
    private LabelView statusLabel;
    private ImageView editIcon;

    public ProfileHeaderView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        avatarView = new AvatarView(context);
        nameLabel = new LabelView(context);
        statusLabel = new LabelView(context);
        editIcon = new ImageView(context);

        // Configure name label
        nameLabel.setTextColor(Color.parseColor("#000000"));
        nameLabel.setText("Profile Name");
        nameLabel.setTextGravity(Gravity.LEFT);

        // Configure status label
        statusLabel.setTextColor(Color.parseColor("#A1A1A1")); // Secondary text color
        statusLabel.setText(localize("hey_there"));
        statusLabel.setTextGravity(Gravity.LEFT);

        // Configure edit icon
        editIcon.setImageResource(ThemeHelper.getThemedIcon("edit_profile"));

        avatarView.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));

        setBackgroundColor(Color.WHITE);

        // Add views
        addView(avatarView);
        addView(nameLabel);
        addView(statusLabel);

        addView(editIcon);

        layoutViews();
    }

    /**
     * Places children by fixed margins in the frame. The text starts at 83dp, past the avatar at
     * 16 + 50 = 66dp. The 61dp right margin keeps the text clear of the 22dp edit icon inset 15dp
     * from the right. The status line starts at 18 + 25 = 43dp from the top.
     */
    protected void layoutViews() {
        // Layout avatar - 50dp square, 16dp from the left
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
            dpToPx(50),
            dpToPx(50)
        );
        avatarParams.gravity = Gravity.CENTER_VERTICAL;
        avatarParams.setMargins(dpToPx(16), 0, 0, 0);
        avatarView.setLayoutParams(avatarParams);

        // Layout name label - 83dp from the left, 18dp from the top
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dpToPx(22)
        );
        nameParams.setMargins(dpToPx(83), dpToPx(18), dpToPx(61), 0);
        nameLabel.setLayoutParams(nameParams);

        // Layout status label - 25dp below the top of the name
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dpToPx(22)
        );
        statusParams.setMargins(dpToPx(83), dpToPx(18 + 25), dpToPx(61), 0);
        statusLabel.setLayoutParams(statusParams);


        // Layout edit icon - 15dp from the right, 40dp from the top
        FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(
                dpToPx(22),
                dpToPx(22)
        );
        editParams.gravity = Gravity.RIGHT;
        editParams.setMargins(0, dpToPx(40), dpToPx(15), 0);
        editIcon.setLayoutParams(editParams);

    }

    /**
     * A null profile leaves whatever is currently shown.
     */
    public void setData(Profile profile) {
        if (profile == null) {
            return;
        }

        // Set profile name
        String userName = profile.getName();
        // Falls back to the nickname when there is no name, and to an empty string when both are
        // null.
        if (userName == null)
            userName = profile.getNickName();
        nameLabel.setText(userName != null ? userName : "");

        // Set status
        String status = profile.getStatus();
        // Null, the literal "null", an empty string and a single space all count as no status and
        // show the localized default; other whitespace, such as two spaces, is shown as is.
        status = status != null && !status.equals("null") && !status.equals("")
            && !status.equals(" ") ? status : localize("hey_there");
        statusLabel.setText(status);

        // Set avatar image
        String imagePath = PrefsStore.getString("profileImage");
        // The stored path is kept only if it is non-empty, does not end in "null", and either
        // contains "https" or names a file that exists in storage; otherwise the profile's image
        // is used.
        if(imagePath == null || imagePath.isEmpty() || imagePath.endsWith("null") || (!imagePath.contains("https") && !CommonUtils
                .fileExistsInStorage(imagePath))) {
            imagePath = profile.getImage();
        }
        // The default person icon resource, used as placeholder and fallback.
        int defaultIcon = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
        // A usable path loads through ImageLoader with the default icon as placeholder; otherwise
        // the default icon is set directly.
        if (imagePath != null && !imagePath.equals("") && !imagePath.equals("null")) {
            ImageLoader.loadWithPlaceholderOverride(imagePath, defaultIcon, avatarView);
        } else {
            // Use the default person icon
            avatarView.setImageResource(defaultIcon);
        }
    }


    /**
     * Resetting the avatar to the default icon replaces any loaded photo, so setData has to run
     * again to show the profile image.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        // Update edit icon for theme
        editIcon.setImageResource(ThemeHelper.getThemedIcon("edit_profile"));

        // Update avatar default for theme
        avatarView.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
    }
}
