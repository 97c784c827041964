/*
 * Builds a 56dp bar for acting on selected messages, with a back button, a centred title and a
 * right-aligned container of action buttons. layoutButtons turns the hide/show state of each
 * action button into a slot index and places each button at slot times 40dp inside the container.
 * The show, hide and star-visibility helpers do not re-run layoutButtons, so callers call it after
 * changing visibility, while setShareAfterForward does call it. onTap routes each button to one
 * MessageActionListener callback. In initContext every button is created before applyTheme and
 * layoutButtons run, because both dereference them.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import app.config.ThemeHelper;

public class MessageActionBar extends BaseView implements IconButton.OnTapListener, View.OnClickListener {

    /**
     * Taps map one-to-one onto these callbacks. The forward button calls shareMessage, the share
     * button calls shareExternally, and backToChat fires after the bar hides itself.
     */
    public interface MessageActionListener {

        void backToChat();
        void replyToMessage();
        void copyMessage();
        void infoMessage();
        void deleteMessage();
        void moreOptions();
        void starMessage();
        void download();
        void shareExternally();
        void shareMessage();
    }

    /**
     * May be null, in which case taps do nothing beyond the back button hiding the bar.
     */
    public MessageActionListener listener;
    public TextView titleView;
    public IconButton navBackButton;

    public IconButton
            replyButton,
            moreButton,
            starButton,
            copyButton,
            downloadButton;

    public IconButton
            infoButton,
            deleteButton,
            shareButton,
            forwardButton;


    private FrameLayout actionsContainer; //the right-sided group of buttons

    /**
     * When true, the share button takes the slot after forward; when false, it takes the slot
     * before forward.
     */
    private boolean shareAfterForward = false;

    public MessageActionBar(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context){
        super.initContext(context);
        shareAfterForward = false;

        setElevation(dpToPx(15));
        setClickable(true);

        navBackButton = new IconButton(context);

        navBackButton.setIconResource(ThemeHelper.getThemedIcon("navbar_back"),0);
        navBackButton.setOnTapListener(this);

        addView(navBackButton);

        titleView = new TextView(context);
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);

        addView(titleView);

        /**
         * Right-hand button container
         */
        actionsContainer = new FrameLayout(context);
        addView(actionsContainer);


        //message selection action bar
        forwardButton = new IconButton(context);
        forwardButton.setIconResource(ThemeHelper.getThemedIcon("forward"),0);
        forwardButton.setOnTapListener(this);
        actionsContainer.addView(forwardButton);

        shareButton = new IconButton(context);
        shareButton.setIconResource(ThemeHelper.getThemedIcon("share_message"),0);
        shareButton.setOnTapListener(this);
        actionsContainer.addView(shareButton);
        // Share starts hidden, so the first layout puts forward in slot 5 and download in slot 6.
        shareButton.hide();


        infoButton = new IconButton(context);
        infoButton.setIconResource(ThemeHelper.getThemedIcon("info"),0);
        infoButton.setOnTapListener(this);
        actionsContainer.addView(infoButton);

        deleteButton = new IconButton(context);
        deleteButton.setIconResource(ThemeHelper.getThemedIcon("delete"),0);
        deleteButton.setOnTapListener(this);
        actionsContainer.addView(deleteButton);

        copyButton = new IconButton(context);
        copyButton.setIconResource(ThemeHelper.getThemedIcon("copy"),0);
        copyButton.setOnTapListener(this);
        actionsContainer.addView(copyButton);

        starButton = new IconButton(context);
        starButton.setIconResource(ThemeHelper.getThemedIcon("star_orange"),0);
        starButton.setOnTapListener(this);
        actionsContainer.addView(starButton);

        downloadButton = new IconButton(context);
        downloadButton.setIconResource(ThemeHelper.getThemedIcon("download_icon"),0);
        downloadButton.setOnTapListener(this);
        actionsContainer.addView(downloadButton);

        //reply button
        replyButton = new IconButton(context);
        replyButton.setIconResource(ThemeHelper.getThemedIcon("reply"),0);
        replyButton.setOnTapListener(this);
        actionsContainer.addView(replyButton);

        //more
        moreButton = new IconButton(context);
        moreButton.setIconResource(ThemeHelper.getThemedIcon("extra"),0);
        moreButton.setOnTapListener(this);
        actionsContainer.addView(moreButton);

        applyTheme();


        layoutButtons();

    }

    /**
     * Leaves the back button and the title visible. The slots are not recomputed here.
     */
    public void hideActions(){
        infoButton.hide();
        forwardButton.hide();
        copyButton.hide();
        deleteButton.hide();
        replyButton.hide();
        starButton.hide();
        moreButton.hide();
        shareButton.hide();
        downloadButton.hide();
    }

    /**
     * Starts from fixed slots and then decrements them for each hidden button. With
     * shareAfterForward false and only share hidden, the slots come out as info 0, reply 1, copy
     * 2, star 3, delete 4, forward 5, download 6 and more 7. Each slot becomes a start margin of
     * slot × 40dp.
     */
    public void layoutButtons() {


        /**
         * Based on the number of visible buttons, position them
         */

        //slot indices, counted from the start of the actions container
        int fwdBtn = 5;
        int downloadBtn = 6;
        int shareBtn;

        // This branch and the next fix which of share and forward is first, using slots 5 and 6 in
        // either order.
        if (shareAfterForward){

            shareBtn = 6;
        } else {

            shareBtn = 5;
            fwdBtn = 6;
        }

        int moreBtn = 7;
        int starBtn = 3;
        int copyBtn = 2;
        int replyBtn = 1;
        int deleteBtn;


        if (infoButton.isHidden()){
            //info owns the first slot, so everything moves one slot back
            fwdBtn--;
            shareBtn--;
            deleteBtn = 3;
            starBtn = 2;
            copyBtn = 1;
            replyBtn = 0;
        }
        else {
            // With info shown, delete, download and more each sit one slot later than in the
            // hidden-info branch.
            downloadBtn = 7;
            deleteBtn = 4;
            moreBtn = 8;
        }


        //each hidden button pulls the buttons after it one slot back
        if (replyButton.isHidden()) {
            copyBtn--;
            starBtn--;
            deleteBtn--;
            fwdBtn--;
            shareBtn--;
            moreBtn--;
            downloadBtn--;
        }

        if (copyButton.isHidden()) {
            starBtn--;
            deleteBtn--;
            fwdBtn--;
            shareBtn--;
            moreBtn--;
            downloadBtn--;
        }

        if (starButton.isHidden()) {
            deleteBtn--;
            fwdBtn--;
            shareBtn--;
            moreBtn--;
            downloadBtn--;
        }

        if (deleteButton.isHidden()) {
            fwdBtn--;
            shareBtn--;
            moreBtn--;
            downloadBtn--;
        }

        // Only the later of share and forward moves back when the earlier one is hidden. The
        // earlier one keeps its slot.
        if (shareButton.isHidden()) {
            if (!shareAfterForward) {
                fwdBtn--;
            }
            moreBtn--;
            downloadBtn--;
        }

        if (forwardButton.isHidden()) {
            if (shareAfterForward) {
                fwdBtn--;
            }
            moreBtn--;
            downloadBtn--;
        }

        // Only the more button comes after download, so it alone shifts.
        if (downloadButton.isHidden()) {
            moreBtn--;
        }


        int minSize = dpToPx(40);
        int defaultIcon = dpToPx(24);
        int moreIcon = dpToPx(16);

        {//navigation
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(minSize, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.START;
            navBackButton.setLayoutParams(lp);
            navBackButton.setIconSize(defaultIcon, defaultIcon, Gravity.CENTER);


            FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            titleLp.gravity = Gravity.START;
            titleLp.setMarginStart(minSize);

            // Reserves width from the end for slots 0 through the forward slot. For example,
            // forward at slot 5 gives 6 × 40dp, which is 240dp. At slot 0 no margin is kept.
            if (fwdBtn != 0) {
                titleLp.setMarginEnd(minSize * (fwdBtn + 1));  //leave room up to and including the forward slot
            } else {
                titleLp.setMarginEnd(0);
            }

            titleView.setLayoutParams(titleLp);
            titleView.setGravity(Gravity.CENTER);

            //actions container
            FrameLayout.LayoutParams actionsLeft = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            actionsLeft.gravity = Gravity.END;
            actionsContainer.setLayoutParams(actionsLeft);

        }


        {

            //info always sits in the first slot
            FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(minSize, ViewGroup.LayoutParams.MATCH_PARENT);
            // Info is fixed at slot 0. When it is hidden, reply computes to slot 0 and takes the
            // same position.
            infoLp.setMarginStart(0);
            infoButton.setLayoutParams(infoLp);
            infoButton.setIconSize(defaultIcon, defaultIcon, Gravity.CENTER);


            FrameLayout.LayoutParams replyLp = new FrameLayout.LayoutParams(minSize, ViewGroup.LayoutParams.MATCH_PARENT);
            replyLp.setMarginStart(minSize*replyBtn);
            replyButton.setIconSize(defaultIcon, defaultIcon, Gravity.CENTER);
            replyButton.setLayoutParams(replyLp);


            FrameLayout.LayoutParams copyLp = new FrameLayout.LayoutParams(minSize, ViewGroup.LayoutParams.MATCH_PARENT);
            copyLp.setMarginStart(minSize*copyBtn);
            copyButton.setLayoutParams(copyLp);
            copyButton.setIconSize(defaultIcon, defaultIcon, Gravity.CENTER);


            FrameLayout.LayoutParams starLp = new FrameLayout.LayoutParams(minSize, ViewGroup.LayoutParams.MATCH_PARENT);
            starLp.setMarginStart(minSize*starBtn);
            starButton.setLayoutParams(starLp);
            starButton.setIconSize(defaultIcon, defaultIcon, Gravity.CENTER);


            FrameLayout.LayoutParams deleteLp = new FrameLayout.LayoutParams(minSize, ViewGroup.LayoutParams.MATCH_PARENT);
            deleteLp.setMarginStart(minSize*deleteBtn);
            deleteButton.setIconSize(defaultIcon, defaultIcon, Gravity.CENTER);
            deleteButton.setLayoutParams(deleteLp);



            //share button
            FrameLayout.LayoutParams shareLp = new FrameLayout.LayoutParams(minSize, minSize);
            shareLp.setMarginStart(minSize*shareBtn);
            shareLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            shareButton.setLayoutParams(shareLp);
            shareButton.setIconSize(defaultIcon, defaultIcon, Gravity.CENTER);



            FrameLayout.LayoutParams fwdLp = new FrameLayout.LayoutParams(minSize, minSize);
            fwdLp.setMarginStart(minSize*fwdBtn);
            fwdLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            forwardButton.setLayoutParams(fwdLp);
            forwardButton.setIconSize(defaultIcon, defaultIcon, Gravity.CENTER);


            FrameLayout.LayoutParams dlLp = new FrameLayout.LayoutParams(minSize, minSize);
            dlLp.setMarginStart(minSize*downloadBtn);
            dlLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            downloadButton.setLayoutParams(dlLp);

            downloadButton.setIconSize(defaultIcon, defaultIcon, Gravity.CENTER);


            //more button
            FrameLayout.LayoutParams moreLp = new FrameLayout.LayoutParams(minSize, minSize);
            moreLp.setMarginStart(minSize*moreBtn);
            moreLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            moreButton.setLayoutParams(moreLp);
            // The more icon is drawn at 16dp, against 24dp for the others.
            moreButton.setIconSize(moreIcon, moreIcon, Gravity.CENTER);


        }

        //set own height
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(56)));
    }


    public void setShareAfterForward(boolean shareAfterForward) {
        this.shareAfterForward = shareAfterForward;

        // Repositions at once so the share/forward order takes effect.
        layoutButtons();
    }

    /**
     * These helpers only change visibility. Call layoutButtons afterwards so that the slots close
     * up or open.
     */
    public void showDelete(){
        deleteButton.show();
    }

    public void showReply() {
        replyButton.show();
    }

    public void showForward() {
        forwardButton.show();
    }

    public void showShare() {
        shareButton.show();
    }

    /**
     * Does not recompute slots, so star's slot and the ones after it stay as last laid out.
     */
    public void setStarShown(boolean starShown) {
        if (starShown){
            starButton.show();
        }
        else {
            starButton.hide();
        }
    }

    /**
     * Swaps the star icon between the starred and unstarred images without touching visibility.
     */
    public void setStarred(boolean starred) {

        if (starred == true){
            starButton.setIconResource(ThemeHelper.getThemedIcon("star_orange"),0);

        }
        else {
            starButton.setIconResource(ThemeHelper.getThemedIcon("unfavorite_star"),0);
        }
    }

    /**
     * Styles the title in bold at 16 and tints copy and info with the "gochat_orange" colour key.
     * The other action buttons keep their icon colours.
     */
    void applyTheme(){
        applyFont(titleView, Typeface.BOLD, 16, getColor("navigation_title"));


        setBackgroundColor(getColor("app_bg"));
        if (titleView !=null) {
            titleView.setTextColor(getColor("navigation_title"));
        }

        if (navBackButton !=null) {
            navBackButton.getIcon().setColorFilter(getColor("navigation_title"));
        }

        if (copyButton !=null) {
            copyButton.setFilterColor(getColor("gochat_orange"));

        }

        if (infoButton !=null) {
            infoButton.setFilterColor(getColor("gochat_orange"));

        }

    }

    @Override
    public void onThemeChanged(String theme){
        super.onThemeChanged(theme);
        applyTheme();
    }

    @Override
    public void onTap(BaseView baseView) {

        if (baseView.equals(navBackButton)){
            // The bar hides itself before notifying, so it disappears even when no listener is
            // set.
            setVisibility(View.GONE);
            if (listener !=null){
                listener.backToChat();
            }
        }

        if (baseView.equals(copyButton)){
            if (listener != null){
                listener.copyMessage();
            }
        }

        if (baseView.equals(deleteButton)){
            if (listener != null){
                listener.deleteMessage();
            }
        }

        // Forward reports shareMessage, while the share button below reports shareExternally.
        if (baseView.equals(forwardButton)){
            if (listener != null){
                listener.shareMessage();
            }
        }

        if (baseView.equals(infoButton)){
            if (listener != null){
                listener.infoMessage();
            }
        }

        if (baseView.equals(replyButton)){
            if (listener != null){
                listener.replyToMessage();
            }
        }

        if (baseView.equals(starButton)){
            if (listener != null){
                listener.starMessage();
            }
        }

        if (baseView.equals(moreButton)){
            if (listener != null){
                listener.moreOptions();
            }
        }




        if (baseView.equals(downloadButton)){
            if (listener != null){
                listener.download();
            }
        }


        if (baseView.equals(shareButton)){
            if (listener != null){
                listener.shareExternally();
            }
        }


    }



    /**
     * Makes the title visible again in case it was hidden.
     */
    public  void setTitle(String title){
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }


    @Override
    public void onClick(View v) {

    }

}
