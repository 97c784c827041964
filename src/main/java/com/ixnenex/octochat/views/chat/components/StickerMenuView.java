/*
 * Builds a popup menu for one sticker: a rounded, themed panel with the sticker drawn in a circle
 * and the pack name beneath it, then two configurable option rows and a cancel row divided by thin
 * separators, all stacked in one vertical container. Each setData overload looks the sticker up
 * through the user manager by path, keeps the matching sticker and package JSON, and chooses both
 * the labels and the string keys firstAction and secondAction. The tap handlers dismiss the top
 * popup first and then act on those keys, so setData must have found a sticker for a tap to do
 * more than close the menu. The Message overload offers favorites and the pack view; the JSON
 * overload offers sharing through the share delegate and favorites.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ShapedIconView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.StickerPanel;
import com.ixnenex.octochat.views.discover.stickers.StickerPackView;

import org.json.JSONObject;

import app.json.JsonUtils;
import app.util.PrefsStore;
import app.config.ThemeHelper;

public class StickerMenuView extends BaseView {
    protected ShapedIconView stickerImage;
    protected LabelView aboutText;
    protected LabeledButton firstOption;
    protected LabeledButton secondOption;
    protected LabeledButton cancelOption;
    protected LinearLayout optionContainer;
    protected FrameLayout imageContainer;
    View separatorOne;
    View separatorTwo;
    View separatorThree;

    /**
     * Taken from the "sticker" and "package" members of the lookup result; both stay null until a
     * setData call finds the sticker, and while stickerData is null both tap handlers only close
     * the popup.
     */
    protected JSONObject stickerData, packageData;
    /**
     * String keys the tap handlers compare against; setData assigns them together with the labels
     * they go with.
     */
    protected String firstAction;
    protected String secondAction;

    /**
     * Receives the sticker when the first option holds the "share_this_sticker" key; while it is
     * null, that tap only closes the menu.
     */
    StickerPanel.StickersDelegate shareDelegate;

    /**
     * Dismisses before checking stickerData so the menu closes on every tap. For sharing it passes
     * this.data, not the looked-up stickerData, and no cell.
     */
    private void handleFirstAction(BaseView view) {
        PopupOverlay.getInstance().dismissTopPopup();
        if (stickerData == null) return;

        if (firstAction.equals("add_to_favorites")) {
            ServiceManager.getInstance().userManager.addFavorite(stickerData);
        } else if (firstAction.equals("share_this_sticker")) {
            if (shareDelegate != null) {
                shareDelegate.onStickerSelected(null, this.data);
            }
        }
    }

    /**
     * Same order as the first handler. "view_sticker_pack" builds a StickerPackView from
     * packageData and hands it to setNavigationViewItemState with true; only stickerData is
     * checked, so packageData may be null here.
     */
    private void handleSecondAction(BaseView view) {
        PopupOverlay.getInstance().dismissTopPopup();

        if (stickerData == null) return;

        if (secondAction.equals("add_to_favorites")) {
            ServiceManager.getInstance().userManager.addFavorite(stickerData);
        } else if (secondAction.equals("view_sticker_pack")) {
            StickerPackView p = new StickerPackView(getContext());
            p.setPackageData(packageData);
            setNavigationViewItemState(p, true);
        }
    }


    public StickerMenuView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);
        // Full width, as tall as its content, centered when the parent is a FrameLayout.
        FrameLayout.LayoutParams lpThis = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpThis.gravity = Gravity.CENTER;
        setLayoutParams(lpThis);
        // Order matters: the container must exist before the image section and options add into
        // it, and adding the image section first puts it above the option rows.
        buildOptionContainer();
        buildImageSection();
        buildOptions();
        // Clickable so touches on blank parts of the menu are consumed here instead of reaching
        // the views beneath.
        setClickable(true);
    }

    protected void buildOptions() {
        // Rows are 52dp tall with labels inset 20dp from the start; the same 20dp insets the lower
        // two separators on both sides.
        int padSize = dpToPx(20);
        int btnHeight = dpToPx(52);
        int sepHeight = getSeparatorHeight();

        // Rows stack as: full-width separator, first option, inset separator, second option, inset
        // separator, cancel.
        separatorOne = new View(getContext());
        LinearLayout.LayoutParams lpSep1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sepHeight);
        separatorOne.setLayoutParams(lpSep1);
        separatorOne.setBackgroundColor(getColor("attachment_sep_bg"));
        optionContainer.addView(separatorOne);

        firstOption = new LabeledButton(getContext());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
        firstOption.setLayoutParams(lp1);
        firstOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, padSize);
        firstOption.setLabelFont(Typeface.NORMAL, 16, getColor("navigation_title"));
        // Default label only; setData relabels both options for the sticker it shows.
        String addFav = ThemeHelper.getString("add_to_favorites");
        firstOption.setText(addFav);
        optionContainer.addView(firstOption);

        separatorTwo = new View(getContext());
        LinearLayout.LayoutParams lpSep2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sepHeight);
        lpSep2.setMarginStart(padSize);
        lpSep2.setMarginEnd(padSize);
        separatorTwo.setLayoutParams(lpSep2);
        separatorTwo.setBackgroundColor(getColor("attachment_sep_bg"));
        optionContainer.addView(separatorTwo);

        secondOption = new LabeledButton(getContext());
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
        secondOption.setLayoutParams(lp2);
        secondOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, padSize);
        secondOption.setText(ThemeHelper.getString("view_sticker_pack"));
        secondOption.setLabelFont(Typeface.NORMAL, 16, getColor("navigation_title"));
        optionContainer.addView(secondOption);

        separatorThree = new View(getContext());
        LinearLayout.LayoutParams lpSep3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sepHeight);
        lpSep3.setMarginStart(padSize);
        lpSep3.setMarginEnd(padSize);
        separatorThree.setLayoutParams(lpSep3);
        separatorThree.setBackgroundColor(getColor("attachment_sep_bg"));
        optionContainer.addView(separatorThree);

        cancelOption = new LabeledButton(getContext());
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
        cancelOption.setLayoutParams(lp3);
        cancelOption.setLabelStartMargin(Gravity.START | Gravity.CENTER_VERTICAL, padSize);
        cancelOption.setText(ThemeHelper.getString("cancel_small"));
        // Bold with the accent color, unlike the other two rows; onThemeChanged reapplies the same
        // color keys.
        cancelOption.setLabelFont(Typeface.BOLD, 16, getColor("gochat_blue"));
        optionContainer.addView(cancelOption);

        // Wired after every button exists; cancel only closes the top popup, while the other two
        // dispatch on the action keys.
        firstOption.setOnTapListener(this::handleFirstAction);
        secondOption.setOnTapListener(this::handleSecondAction);
        cancelOption.setOnTapListener(StickerMenuView::dismissPopup);
    }

    protected void buildOptionContainer() {
        optionContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        optionContainer.setLayoutParams(lp1);
        optionContainer.setOrientation(LinearLayout.VERTICAL);
        addView(optionContainer);
    }

    protected void buildImageSection() {
        // Worked sizes: a 160dp circle 24dp from the top, then the 20dp label placed at 24 + 160 +
        // 24 = 208dp, so the wrapping container ends near 228dp.
        int imageDiam = dpToPx(160);
        int imgMargin = dpToPx(24);
        int labelHeight = dpToPx(16);
        int containerHeight = dpToPx(250);

        imageContainer = new FrameLayout(getContext());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imageContainer.setLayoutParams(lp1);
        // The same background factory call that onThemeChanged repeats when the theme changes.
        imageContainer.setBackground(PopupFactory.PopupBuilder.createBackground(getColor("stickers_long_press_bg")));
        optionContainer.addView(imageContainer);

        stickerImage = new ShapedIconView(getContext());
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                imageDiam, imageDiam
        );
        lp2.topMargin = imgMargin;
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        stickerImage.setLayoutParams(lp2);
        // The second size passed is 160 - 24 = 136dp in pixels.
        stickerImage.setBorderedCircle(imageDiam, imageDiam - imgMargin, -1, -1, 0);
        imageContainer.addView(stickerImage);

        aboutText = new LabelView(getContext());
        // INVISIBLE still reserves the label's 20dp, so the panel height does not depend on
        // whether the label shows.
        aboutText.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(20));
        lp3.topMargin = imgMargin + imageDiam + imgMargin;
        lp3.bottomMargin = 0;
        aboutText.setLayoutParams(lp3);
        aboutText.applyLabelFont(Typeface.NORMAL, 14, getColor("about_color"));
        aboutText.setTextGravity(Gravity.CENTER);

        imageContainer.addView(aboutText);
    }

    @Override
    public void onThemeChanged(String theme) {
        // Colors were applied as fixed values at build time, so each themed color is looked up
        // again with the same keys buildOptions and buildImageSection used, and the panel
        // background is rebuilt.
        super.onThemeChanged(theme);

        stickerImage.onThemeChanged(theme);
        aboutText.onThemeChanged(theme);

        firstOption.onThemeChanged(theme);
        secondOption.onThemeChanged(theme);
        cancelOption.onThemeChanged(theme);

        imageContainer.setBackground(PopupFactory.PopupBuilder.createBackground(getColor("stickers_long_press_bg")));

        int sepColor = getColor("attachment_sep_bg");
        separatorOne.setBackgroundColor(sepColor);
        separatorTwo.setBackgroundColor(sepColor);
        separatorThree.setBackgroundColor(sepColor);

        int textColor = getColor("navigation_title");
        firstOption.setTextColor(textColor);
        secondOption.setTextColor(textColor);
        aboutText.setTextColor(getColor("about_color"));
        cancelOption.setTextColor(getColor("gochat_blue"));
    }

    public void setData(Message message) {
        // Continues only with an original database message for which
        // MessageBodyHelper.isDownloadNeeded returns true; otherwise the menu keeps its previous
        // image, labels and keys.
        if (message == null) return;

        if (message.getOriginalDbMessage() != null) {
            com.ixnenex.model.Message msgData = message.getOriginalDbMessage();

            if (!MessageBodyHelper.isDownloadNeeded(msgData)
            ) return;

            stickerImage.setImageResource(MessageBodyHelper.getFileUrl(msgData));
            // The lookup uses the file name; with no match nothing below runs, so labels and
            // action keys stay as they were.
            JSONObject packData = ServiceManager.getInstance().userManager.findStickerByPath(MessageBodyHelper.getFileName(msgData));
            if (packData != null) {
                stickerData = packData.optJSONObject("sticker");
                packageData = packData.optJSONObject("package");
                // Ownership defaults to true; only a package with a positive "price" is checked
                // with hasPackage against its "product_id". Example: price 0 keeps the first
                // option, while price 5 with a product not held hides it.
                boolean isOwn = true;
                if (packageData != null && packageData.optInt("price") > 0) {
                    String packId = packageData.optString("product_id");
                    isOwn = ServiceManager.getInstance().chatListManager.hasPackage(packId);
                }

                // The label follows the current favorite state; the key assigned below is
                // "add_to_favorites" either way.
                if (ServiceManager.getInstance().userManager.isFavorite(stickerData)) {
                    String removeFav = ThemeHelper.getString("remove_from_favorites");
                    this.firstOption.setText(removeFav);
                } else {
                    String addFav = ThemeHelper.getString("add_to_favorites");
                    this.firstOption.setText(addFav);
                }

                if (!isOwn) {
                    firstOption.hide();
                } else {
                    firstOption.show();
                }
                this.firstAction = "add_to_favorites";

                aboutText.setText(packageData.optString("name"));

                // A second, separate ownership test: a boolean in PrefsStore keyed by the package
                // "id", unrelated to the purchase check above.
                boolean isVIPPackage, isOwnPack;
                String packId = packageData.optString("id");
                isOwnPack = PrefsStore.getBoolean(packId);
                isVIPPackage = packageData != null && "VIP".equals(packageData.optString("type"));

                // VIP packages always offer the pack view and can only hide the first option
                // further: it stays visible only if it was shown above, the user is VIP and the
                // pack is stored as owned.
                if (isVIPPackage) {
                    secondOption.setText(localize("view_sticker_pack"));
                    secondAction = "view_sticker_pack";
                    if (!Core.INSTANCE.isVIPUser() ||
                            !isOwnPack) {
                        firstOption.hide();
                    }
                } else {
                    // Both branches use the "view_sticker_pack" key, so either label opens the
                    // pack view; only the wording differs between owned and not owned.
                    if (isOwnPack) {
                        secondAction = "view_sticker_pack";
                        secondOption.setText(ThemeHelper.getString("view_sticker_pack"));
                    } else {
                        secondAction = "view_sticker_pack";
                        secondOption.setText(ThemeHelper.getString("get_sticker_pack"));
                    }
                }
            }
        }
    }

    /**
     * Fills the menu from a tray sticker's JSON: the image comes from "url" and the lookup uses
     * "name". The first option always shares, and the second shows remove or add by favorite state
     * while its key stays "add_to_favorites". With no lookup match, the image changes but labels
     * and keys keep their earlier values.
     */
    @Override
    public void setData(JSONObject loadData) {
        if (loadData == null) return;
        super.setData(loadData);

        stickerImage.setImageResource(loadData.optString("url"));
        JSONObject packData = ServiceManager.getInstance().userManager.findStickerByPath(loadData.optString("name"));
        if (packData != null) {
            stickerData = packData.optJSONObject("sticker");
            packageData = packData.optJSONObject("package");

            // Writes the package id onto the looked-up sticker object under "packageId" when the
            // package has one.
            if (packageData != null) {
                if (packageData.has("id"))
                    JsonUtils.putString(stickerData, "packageId", packageData.optString("id"));
            }

            firstOption.setText(ThemeHelper.getString("share_this_sticker"));
            firstAction = "share_this_sticker";
            if (ServiceManager.getInstance().userManager.isFavorite(stickerData)) {
                secondOption.setText(ThemeHelper.getString("remove_from_favorites"));
            } else {
                secondOption.setText(ThemeHelper.getString("add_to_favorites"));
            }
            secondAction = "add_to_favorites";

            aboutText.setText(packageData.optString("name"));
        }
    }


    /**
     * Static so it fits the tap listener as a method reference; the tapped view is ignored.
     */
    private static void dismissPopup(BaseView view) {
        PopupOverlay.getInstance().dismissTopPopup();
    }

    public void setShareDelegate(StickerPanel.StickersDelegate shareDelegate) {
        this.shareDelegate = shareDelegate;
    }
}
