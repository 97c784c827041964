/*
 * Builds the incoming-call control strip: decline, accept and chat buttons in a bottom-anchored
 * row, each paired with a looping swipe animation above it and a hint label near the bottom.
 * initContext creates the children with only the accept animation and the accept hint visible, and
 * it starts an endless up, shake and down bounce on the accept button. layoutControls must run
 * after initContext, because it sizes the buttons from the measured height of the accept hint and
 * places the animations and hints relative to the icon size. The owner uses the show and hide
 * helpers to switch which button's swipe guidance is visible.
 */
package com.ixnenex.octochat.views.callx;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

import net.gochat.app.R;

import app.config.ThemeHelper;

public class IncomingCallControlsView extends BaseView {
    protected CallButton    acceptButton;
    /**
     * Bottom-anchored container for the three buttons; the animations and hints are added to this
     * view directly, not to this container.
     */
    FrameLayout buttonsLayout;
    LottieAnimationView acceptSwipeAnimation;
    protected LabelView       acceptHint;
    protected CallButton    declineButton;
    LottieAnimationView declineSwipeAnimation;
    protected LabelView       declineHint;
    protected CallButton    chatButton;
    LottieAnimationView replyAnimation;
    protected LabelView       replyHint;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        {
            buttonsLayout = new FrameLayout(context);
            addView(buttonsLayout);
        }

        // Lets child views draw past their own bounds and into this view's padding instead of
        // being cut off.
        setClipChildren(false);
        setClipToPadding(false);

        {
            acceptButton = new CallButton(context);
            acceptButton.mIndex = 1;
            acceptButton.setIconResource(ThemeHelper.getThemedIcon("gochat_answer_call"), 0);
            // Must come after acceptButton is created, because the animation is started on it
            // right away; the button does not need to be attached yet.
            startSwipeAnimation();
            buttonsLayout.addView(acceptButton);
        }

        {
            declineButton = new CallButton(context);
            declineButton.mIndex = 0;
            declineButton.setIconResource(ThemeHelper.getThemedIcon("gochat_hangup"), 0);
            buttonsLayout.addView(declineButton);
        }

        {
            chatButton = new CallButton(context);
            chatButton.mIndex = 2;
            chatButton.setIconResource(ThemeHelper.getThemedIcon("gochat_write_chat"), 0);
            buttonsLayout.addView(chatButton);
        }

        {
            acceptSwipeAnimation = new LottieAnimationView(context);
            addView(acceptSwipeAnimation);
            // All three swipe animations use the same raw resource and loop forever.
            acceptSwipeAnimation.setAnimation(R.raw.call_swipe_up);
            acceptSwipeAnimation.setRepeatCount(ValueAnimator.INFINITE);
            acceptSwipeAnimation.playAnimation();
        }

        {
            acceptHint = new LabelView(context);
            acceptHint.applyLabelFont(0, 12, getColor("about_color"));
            addView(acceptHint);
            acceptHint.setText(localize("swipe_to_accept"));
            acceptHint.setLineHeight(acceptHint.getLabel(), spToPx(22));
        }

        {
            declineSwipeAnimation = new LottieAnimationView(context);
            addView(declineSwipeAnimation);
            declineSwipeAnimation.setAnimation(R.raw.call_swipe_up);
            declineSwipeAnimation.setRepeatCount(ValueAnimator.INFINITE);
            declineSwipeAnimation.playAnimation();
            // The decline and reply animations keep playing while GONE and appear only through
            // showDeclineControls or showReplyControls.
            declineSwipeAnimation.setVisibility(GONE);
        }

        {
            declineHint = new LabelView(context);
            declineHint.applyLabelFont(0, 12, getColor("about_color"));
            addView(declineHint);
            declineHint.setText(localize("swipe_to_decline"));
            declineHint.hide();
        }

        {
            replyAnimation = new LottieAnimationView(context);
            addView(replyAnimation);
            replyAnimation.setAnimation(R.raw.call_swipe_up);
            replyAnimation.setRepeatCount(ValueAnimator.INFINITE);
            replyAnimation.playAnimation();
            replyAnimation.setVisibility(GONE);
        }

        {
            replyHint = new LabelView(context);
            replyHint.applyLabelFont(0, 12, getColor("about_color"));
            addView(replyHint);
            replyHint.setText(localize("swipe_to_reply"));
            replyHint.hide();
        }
    }

    /**
     * Chains three view animations into an endless loop on the accept button: up after a 1000ms
     * delay, then shake, then down, then up again. Each listener starts the next step when the
     * current step ends. A second call loads new animation objects and restarts the sequence.
     */
    protected void startSwipeAnimation() {
        // start animation
        var animation = AnimationUtils.loadAnimation(context, R.anim.animation_up);
        // The 1000ms offset is the pause before every up step; it is set again at the start of
        // each loop.
        animation.setStartOffset(1000);
        acceptButton.startAnimation(animation);

        var shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_shake);
        var downAnimation  = AnimationUtils.loadAnimation(context, R.anim.animation_down);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                acceptButton.startAnimation(shakeAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                acceptButton.startAnimation(downAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        downAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation endedAnimation) {
            }

            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                // restart the up animation to loop the sequence
                animation.setStartOffset(1000);
                acceptButton.startAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation endedAnimation) {
            }
        });
    }

    /**
     * GONE removes these views from layout, whereas hideAllControls uses INVISIBLE and keeps their
     * positions.
     */
    protected void hideAcceptControls() {
        acceptSwipeAnimation.setVisibility(View.GONE);
        acceptHint.hide();
    }

    protected void hideAllControls() {
        acceptSwipeAnimation.setVisibility(View.INVISIBLE);
        declineSwipeAnimation.setVisibility(View.INVISIBLE);
        replyAnimation.setVisibility(View.INVISIBLE);
        acceptHint.hide();
        declineHint.hide();
        replyHint.hide();
    }

    protected void hideReplyControls() {
        replyAnimation.setVisibility(View.GONE);
        replyHint.hide();
    }

    protected void hideDeclineControls() {
        declineSwipeAnimation.setVisibility(View.GONE);
        declineHint.hide();
    }

    /**
     * Rebuilds every layout param from dp constants. Worked values: each animation's bottom margin
     * is 44 + 8 = 52dp, the decline and reply animations are inset by 31 + 22 - 3 = 50dp from
     * their edges, and the decline hint's start margin is 31 - 22 = 9dp. iConSize / 2 uses integer
     * division on pixels.
     */
    public void layoutControls() {
        int spaceSize      = dpToPx(10);
        int buttonSize     = dpToPx(75);
        int iConSize       = dpToPx(44);
        int swipeAnimSize  = dpToPx(40), swipeAnimHeight = dpToPx(150);
        int spaceToMiddle  = dpToPx(12);
        int spaceBetween   = dpToPx(8);
        int spaceHorizontal = dpToPx(31);
        int iconPadding = dpToPx(3);

        // buttons layout
        var buttonsLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonsLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        buttonsLayout.setLayoutParams(buttonsLayoutParams);

        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the hint reports its natural
        // height; this depends on the text and font set in initContext.
        acceptHint.measure(0, 0);

        var acceptHintLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        acceptHintLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        acceptHintLayoutParams.bottomMargin = spaceToMiddle;
        acceptHintLayoutParams.topMargin = spaceBetween;
        acceptHint.setLayoutParams(acceptHintLayoutParams);

        var hintLabelHeight = acceptHint.getMeasuredHeight();

        // button sizes, with a bottom margin leaving room for the hint
        var declineButtonLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        declineButtonLayoutParams.topMargin = spaceSize;
        // Each button's bottom margin equals the hint height, which leaves room for a hint label
        // below the row.
        declineButtonLayoutParams.bottomMargin = hintLabelHeight;
        declineButtonLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        declineButtonLayoutParams.setMarginStart(spaceHorizontal);
        declineButton.setLayoutParams(declineButtonLayoutParams);
        declineButton.layoutIconFlipped(iConSize, iConSize, Gravity.CENTER, false);

        var acceptButtonLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        acceptButtonLayoutParams.topMargin = spaceSize;
        acceptButtonLayoutParams.bottomMargin = hintLabelHeight;
        acceptButtonLayoutParams.gravity = Gravity.CENTER;
        acceptButton.setLayoutParams(acceptButtonLayoutParams);
        acceptButton.layoutIconFlipped(iConSize, iConSize, Gravity.CENTER, false);

        var chatButtonLayoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        chatButtonLayoutParams.setMarginEnd(spaceHorizontal);
        chatButtonLayoutParams.topMargin = spaceSize;
        chatButtonLayoutParams.bottomMargin = hintLabelHeight;
        chatButtonLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        chatButton.setLayoutParams(chatButtonLayoutParams);
        chatButton.layoutIconFlipped(iConSize, iConSize, Gravity.CENTER, false);

        buttonsLayout.measure(0, 0);

        buttonsLayout.getMeasuredWidth();
        getScreenWidth();

        // animation
        var acceptSwipeParams = new FrameLayout.LayoutParams(swipeAnimSize, swipeAnimHeight);
        acceptSwipeParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The bottom margin lifts each 150dp-tall animation 52dp so that it sits above the
        // buttons.
        acceptSwipeParams.bottomMargin = iConSize + spaceBetween;
        acceptSwipeAnimation.setLayoutParams(acceptSwipeParams);

        var declineSwipeParams = new FrameLayout.LayoutParams(swipeAnimSize, swipeAnimHeight);
        declineSwipeParams.gravity = Gravity.START | Gravity.BOTTOM;
        declineSwipeParams.setMarginStart((spaceHorizontal + iConSize / 2 - iconPadding));
        declineSwipeParams.bottomMargin = iConSize + spaceBetween;
        declineSwipeAnimation.setLayoutParams(declineSwipeParams);

        var replyAnimationLayoutParams = new FrameLayout.LayoutParams(swipeAnimSize, swipeAnimHeight);
        replyAnimationLayoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        replyAnimationLayoutParams.setMarginEnd((spaceHorizontal + iConSize / 2 - iconPadding));
        replyAnimationLayoutParams.bottomMargin = iConSize + spaceBetween;
        replyAnimation.setLayoutParams(replyAnimationLayoutParams);

        // hint
        var declineHintLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        declineHintLayoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        declineHintLayoutParams.bottomMargin = spaceToMiddle;
        declineHintLayoutParams.topMargin = spaceToMiddle;
        // The decline hint is placed from the start edge using half the icon size, while the reply
        // hint uses a fixed 16dp end margin.
        declineHintLayoutParams.setMarginStart(spaceHorizontal - iConSize / 2);
        declineHint.setLayoutParams(declineHintLayoutParams);

        var replyHintLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        replyHintLayoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        replyHintLayoutParams.bottomMargin = spaceToMiddle;
        replyHintLayoutParams.topMargin = spaceBetween;
        replyHintLayoutParams.setMarginEnd(dpToPx(16));
        replyHint.setLayoutParams(replyHintLayoutParams);
    }

    /**
     * Each show helper reveals an animation together with its hint; the matching hide helpers
     * remove both.
     */
    protected void showAcceptControls() {
        acceptSwipeAnimation.setVisibility(View.VISIBLE);
        acceptHint.show();
    }

    protected void showReplyControls() {
        replyAnimation.setVisibility(View.VISIBLE);
        replyHint.show();
    }

    protected void showDeclineControls() {
        declineSwipeAnimation.setVisibility(View.VISIBLE);
        declineHint.show();
    }

    public IncomingCallControlsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Hides only the animation and leaves the reply hint in its current state.
     */
    protected void hideReplyAnimationOnly() {
        replyAnimation.setVisibility(View.GONE);
    }

    protected void hideDeclineAnimationOnly() {
        declineSwipeAnimation.setVisibility(View.GONE);
    }

    public CallButton getAcceptButton() {
        return acceptButton;
    }

    public CallButton getChatButton() {
        return chatButton;
    }

    public CallButton getDeclineButton() {
        return declineButton;
    }
}
