/*
 * Builds the in-call control panel: a large hangup button at the top and, a button height plus
 * 10dp below it, a coloured row of five equal-width buttons for speaker, camera rotation,
 * bluetooth, video and microphone. initContext creates the children with their starting icons, and
 * layoutControls then sets every layout param. layoutControls must come after initContext, because
 * it uses the row buttons without null checks. The owner uses the icon and visibility setters to
 * show speaker and bluetooth state, and setControlsEnabled dims the whole panel.
 */
package com.ixnenex.octochat.views.callx;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import app.config.ThemeHelper;
import app.util.Logger2;

public class OngoingCallControlsView extends BaseView {
    protected CallButton hangupButton;
    /**
     * Horizontal row that fills with the five buttons in the order they are added; its background
     * uses the voice call colour.
     */
    protected LinearLayout      buttonRow;
    protected CallButton    speakerButton;
    protected CallButton    bluetoothButton;
    protected CallButton    microButton;
    protected CallButton    videoButton;
    protected CallButton    rotateCameraButton;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        /* Hangup button */
        {
            hangupButton = new CallButton(context);
            hangupButton.mIndex = 7;

            hangupButton.setIconResource(ThemeHelper.getThemedIcon("gochat_hangup"), 0);
            addView(hangupButton);
        }

        {
            buttonRow = new LinearLayout(context);
            buttonRow.setBackgroundColor(getColor("voice_call_bg"));
            addView(buttonRow);
        }


        {
            speakerButton = new CallButton(getContext());
            speakerButton.setIconResource(ThemeHelper.getThemedIcon("speaker_off"), 0);
            speakerButton.mIndex = 5;
            buttonRow.addView(speakerButton);
        }

        {
            rotateCameraButton = new CallButton(getContext());
            rotateCameraButton.setIconResource(ThemeHelper.getThemedIcon("camera_swipe"), 0);
            // Only this icon gets a white colour filter; the other icons keep the colours of their
            // themed resources.
            rotateCameraButton.getIcon().setColorFilter(Color.WHITE); // Make it white
            rotateCameraButton.mIndex = 6;
            rotateCameraButton.setEnabledAnimated(true);
            buttonRow.addView(rotateCameraButton);
        }

        {
            bluetoothButton = new CallButton(getContext());
            bluetoothButton.setIconResource(ThemeHelper.getThemedIcon("bluetooth_off"), 0);
            bluetoothButton.mIndex = 8;
            buttonRow.addView(bluetoothButton);
        }

        {
            videoButton = new CallButton(context);
            videoButton.setIconResource(ThemeHelper.getThemedIcon("video_on"), 0);
            videoButton.mIndex = 4;
            buttonRow.addView(videoButton);
        }

        {
            microButton = new CallButton(context);
            microButton.setIconResource(ThemeHelper.getThemedIcon("unmute"), 0);
            microButton.mIndex = 3;
            buttonRow.addView(microButton);
        }
    }

    /**
     * The disabled state is shown by drawing the panel at half alpha; enabling restores full
     * opacity.
     */
    public void setControlsEnabled(boolean enable) {
        setEnabled(enable);
        setAlpha(enable ? 1 : 0.5f);
    }

    /**
     * Switches between the on and off themed icons; if the button does not exist yet, the call
     * does nothing.
     */
    public void setBluetoothIcon(boolean on) {
        if (bluetoothButton != null) {
            if (on) {
                bluetoothButton.setIconResource(ThemeHelper.getThemedIcon("bluetooth_on"), 0);
            } else {
                bluetoothButton.setIconResource(ThemeHelper.getThemedIcon("bluetooth_off"), 0);
            }
        }
    }

    public void layoutControls() {
        int spaceSize   = dpToPx(10);
        dpToPx(25);
        int buttonSize  = dpToPx(75);
        int iconSize25  = dpToPx(25);
        int iconSize    = dpToPx(42);


        {
            FrameLayout.LayoutParams layoutParams;
            // Tablets use a width that wraps the content, and phones fill the parent's width; both
            // are centred horizontally.
            if (isTablet()) {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            } else {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            setLayoutParams(layoutParams);
        }

        /* Hangup button */
        {
            if (hangupButton != null) {
                var layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                layoutParams.bottomMargin = dpToPx(40);
                hangupButton.setLayoutParams(layoutParams);
                // A 64dp icon nearly fills the 75dp hangup button.
                hangupButton.layoutIconFlipped(dpToPx(64), dpToPx(64), Gravity.CENTER, false);
            }
        }

        {
            var layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonSize);
            // A top margin of 10 + 75 = 85dp places the row just under the 75dp hangup button with
            // a 10dp gap.
            layoutParams.topMargin = spaceSize + buttonSize;
            buttonRow.setLayoutParams(layoutParams);
        }

        {
            // A width of 0 with weight 1 makes each row button take an equal share of the row,
            // which is one fifth with all five present.
            var layoutParams = new LinearLayout.LayoutParams(0, buttonSize);
            layoutParams.weight = 1;
            speakerButton.setLayoutParams(layoutParams);
            speakerButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        }

        {
            var layoutParams = new LinearLayout.LayoutParams(0, buttonSize);
            layoutParams.weight = 1;
            rotateCameraButton.setLayoutParams(layoutParams);
            // The camera rotation icon is drawn at 25dp, smaller than the 42dp used for the other
            // row icons.
            rotateCameraButton.layoutIconFlipped(iconSize25, iconSize25, Gravity.CENTER, false);
        }

        {
            var layoutParams = new LinearLayout.LayoutParams(0, buttonSize);
            layoutParams.weight = 1;
            bluetoothButton.setLayoutParams(layoutParams);
            bluetoothButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        }

        {
            var layoutParams = new LinearLayout.LayoutParams(0, buttonSize);
            layoutParams.weight = 1;
            videoButton.setLayoutParams(layoutParams);
            videoButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        }

        {
            var layoutParams = new LinearLayout.LayoutParams(0, buttonSize);
            layoutParams.weight = 1;
            microButton.setLayoutParams(layoutParams);
            microButton.layoutIconFlipped(iconSize, iconSize, Gravity.CENTER, false);
        }
    }

    public void setBluetoothShown(boolean value) {
        // Logs every call, including calls made while the button does not yet exist.
        Logger2.debug("aha_bt", "value=" + value);
        if (bluetoothButton != null) {
            if (value) {
                bluetoothButton.show();
            } else {
                bluetoothButton.hide();
            }
        }
    }

    /**
     * imageName is a themed icon key, such as the "speaker_off" key set in initContext; nothing
     * happens before the speaker button exists.
     */
    public void setSpeakerImage(String imageName) {
        if (speakerButton != null) {
            speakerButton.setIconResource(ThemeHelper.getThemedIcon(imageName), 0);
        }
    }

    public OngoingCallControlsView(@NonNull Context context) {
        super(context);
    }

    public CallButton getBluetoothButton() {
        return bluetoothButton;
    }

    public CallButton getHangupButton() {
        return hangupButton;
    }

    public CallButton getMicroButton() {
        return microButton;
    }

    public CallButton getRotateCameraButton() {
        return rotateCameraButton;
    }

    public CallButton getSpeakerButton() {
        return speakerButton;
    }

    public CallButton getVideoButton() {
        return videoButton;
    }
}
