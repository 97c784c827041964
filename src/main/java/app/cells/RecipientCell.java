/*
 * A 60dp row with edit and delete buttons, each 60dp wide and aligned to the end. Above them is a
 * full-size container holding the icon, the two text lines and the separator. Because the
 * container is added last, fills the cell and gets the app background, it draws over both buttons.
 * initContext lets TwoLineCell build its views, clears them with removeAllViews and reattaches
 * them inside the container. The icon goes in through addIconToContainer, which subclasses
 * override. setData fills the icon and texts from a JSON object and ends with updateLayout.
 */
package app.cells;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.payments.BillServicesView;
import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.components.IconButton;

import org.json.JSONObject;

public class RecipientCell extends TwoLineCell
{
    public FrameLayout container;

    @Override
    protected void applyRowLayout()
    {
        // Every row gets the full parent width and a fixed 60dp height.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60)));
    }

    /**
     * Runs inside initContext after the container exists; overrides may only use fields they
     * create before calling super.initContext.
     */
    protected void addIconToContainer()
    {
        container.addView(iconHolder);
    }


    public IconButton editButton;
    public IconButton deleteButton;

    public RecipientCell(@NonNull Context context)
    {
        super(context);
    }

    @Override
    protected void initContext(Context context)
    {
        // The mode and the container are set up before super.initContext so the inherited setup
        // and the icon hook find them ready.
        smallIconMode = true;
        container = new FrameLayout(context);

        editButton = new IconButton(context);

        editButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView btn) {
                Logger2.error("cell_debug", "onEdit Click");
            }
        });

        deleteButton = new IconButton(context);

        deleteButton.setOnTapListener((btn) -> {
            onDeleteTap(btn);
        });


        // Both buttons exist here; applyButtonStyles null-checks them because onThemeChanged can
        // also reach it.
        applyButtonStyles();

        super.initContext(context);
        firstText.setSingleLine(true);
        firstText.setMaxLines(1);
        firstText.setEllipsize(TextUtils.TruncateAt.END);

        // Drops whatever the parent attached directly; the inherited views are added back below,
        // inside the container.
        removeAllViews();
        // Asks ancestor ViewGroups not to intercept this cell's touch events.
        requestDisallowInterceptTouchEvent(true);

        addView(editButton);
        addView(deleteButton);
        addView(container);

        // The icon is added before the text and separator, so those draw above it within the
        // container.
        addIconToContainer();

        container.addView(textContainer);
        container.addView(separator);

        container.setSoundEffectsEnabled(false);

    }

    @Override
    protected void updateLayout()
    {
        super.updateLayout();

        int iconSize = dpToPx(24);
        int entryButtonWidth = dpToPx(60);

        // Container: fill parent
        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        );
        container.setLayoutParams(containerLp);

        // Edit button sits to the start side of the delete button
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                entryButtonWidth, LayoutParams.MATCH_PARENT
        );
        btnLp.gravity = Gravity.END;
        // Pushed in from the end by one button width, so edit sits just before delete and the pair
        // covers the last 120dp.
        btnLp.setMarginEnd(entryButtonWidth);
        editButton.setLayoutParams(btnLp);
        editButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        editButton.layoutIconWithLabel(entryButtonWidth, dpToPx(19), iconSize);

        // Delete button
        FrameLayout.LayoutParams deleteLp = new FrameLayout.LayoutParams(
                entryButtonWidth, LayoutParams.MATCH_PARENT
        );
        deleteLp.gravity = Gravity.END;
        deleteButton.setLayoutParams(deleteLp);
        deleteButton.setIconSize(iconSize, iconSize, Gravity.CENTER);
        deleteButton.layoutIconWithLabel(entryButtonWidth, dpToPx(19), iconSize);

        // text
        LinearLayout.LayoutParams secondLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        // A second line that is not VISIBLE gets zero height; the check runs only when
        // updateLayout does, which setData triggers at its end.
        if (secondText.getVisibility() != View.VISIBLE)
            secondLp.height = 0;
        secondText.setLayoutParams(secondLp);
        secondText.setGravity(Gravity.START);
    }

    public void setEditHidden(boolean hide){

        if (hide)
            editButton.hide();
        else
            editButton.show();
    }

    private static void onDeleteTap(BaseView btn) {
    }

    @Override
    public void onThemeChanged(String theme)
    {
        super.onThemeChanged(theme);

        // Refresh dynamic visuals
        applyButtonStyles();
    }


    /**
     * Re-runs on every theme change to refresh icons, labels and colors; each null check covers
     * calls made before the views exist.
     */
    private void applyButtonStyles()
    {

        if (deleteButton != null) {
            deleteButton.setIconResource(ThemeHelper.getThemedIcon("delete_white"), 0);
            deleteButton.setLabelText(localize("delete_small"), 13, Color.WHITE, 10, 0);
            deleteButton.setBackgroundColor(getColor("shortcut_bg_selected"));
        }

        if (editButton != null) {
            editButton.setIconResource(ThemeHelper.getThemedIcon("edit_icon"), 0);
            editButton.getIcon().setColorFilter(Color.WHITE);

            editButton.setLabelText(localize("edit"), 13, Color.WHITE, 10, 0);
            editButton.setBackgroundColor(getColor("gochat_blue"));
        }

        if (container != null) {
            container.setBackgroundColor(getColor("app_bg"));
        }
    }


    /**
     * A null argument returns at once, leaving the previous data and texts in place.
     */
    @Override
    public void setData(JSONObject data){

        if(data==null)
            return;

        this.data=data;

        //icon
        String spUserName=data.optString("spUsername");
        // A logo mapped from spUsername wins. Otherwise an Integer "icon" picks a themed thumbnail
        // and a String is handed to ImageLoader; any other type leaves the icon unchanged.
        String logoRes = BillServicesView.logoResourceByService.get(spUserName);
        if (logoRes!=null && !logoRes.isEmpty())
            iconHolder.setImageResource(ThemeHelper.getThemedIcon(logoRes));
        else if (data.has("icon")){

            if(data.opt("icon") instanceof Integer){
                iconHolder.setImageResource(ThemeHelper.getThumbnailLogo(data.optInt("icon")));

            }else if(data.opt("icon") instanceof String){
                ImageLoader.loadWithEmptySignature(data.optString("icon"), iconHolder);
            }
        }


        //check if "nickName" field exists
        if (data.has("nickName")){
            firstText.setText(data.optString("nickName"));
        }
        //check if "mobileNumber" field exists
        if (data.has("mobileNumber")){
            secondText.setText(data.optString("mobileNumber"));
        }

        // Missing names become "", so a record with neither gives a single space.
        final String receiverInfo = data.optString("receiverFirstName") + " " + data.optString("receiverLastName");
        firstText.setText(receiverInfo);

        String accountInfo = data.optString("accountNumber");
        String accountID =data.optString("receiverID");
        String accountPhone =data.optString("receiverPhone");

        String delivOpt = data.optString("deliveryOption");

        // accountNumber takes precedence over receiverPhone. When both are empty, secondText keeps
        // its earlier text and accountID becomes "".
        if (accountInfo != null && !accountInfo.isEmpty()) {
            accountID = accountInfo;
            accountPhone = accountID;
            secondText.setText(accountID);
        } else if (accountPhone != null && !accountPhone.isEmpty()) {
            accountID = accountPhone;
            accountInfo = accountID;
            secondText.setText(accountID);
        } else {
            accountID = "";
        }

        // Only the DIRECT_TO_ACCT option (case-insensitive) with a value that passes
        // isValidPhoneNumber is reformatted as a phone number.
        if (!accountID.isEmpty()) {
            if (delivOpt.equalsIgnoreCase("DIRECT_TO_ACCT")) {
                if (CommonUtils.isValidPhoneNumber(accountID)) {
                    accountID = CommonUtils.formatPhoneNumber(accountID);
                    secondText.setText(accountID);
                }
            }
        }


        boolean vip = data.optBoolean("isVip");


        // Re-lays out so the second line's height matches its current visibility.
        updateLayout();

    }

}
