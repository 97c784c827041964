/*
 * Records video full screen. A CameraView fills the content layout, and a translucent 125dp panel
 * at the bottom holds a timer label and a row of three buttons (the microphone button is hidden).
 * The record button toggles recording. Starting records into a new timestamped mp4 file in the
 * "video" folder and begins a once-a-second timer that shows "mm:ss / 02:00" and stops recording
 * at 120 seconds. When the camera listener's b callback fires, the file path is sent as
 * RECEIVE_PHOTO_FROM_CAMERA with isVideo true and passed to any ChatActionController listener, and
 * then the activity finishes.
 */
package com.ixnenex.octochat.activites;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaFileHelper;
import com.wonderkiln.camerakit.e_2;
import com.wonderkiln.camerakit.g_2;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.i_2;
import com.wonderkiln.camerakit.CameraView;

import app.events2.NotificationHub;

import java.io.File;

import net.gochat.app.R;

import org.json.JSONObject;

import app.config.ThemeHelper;
import app.json.JsonUtils;

public class VideoRecordActivity extends BaseActivity{

    private CameraView cameraView;
    private LinearLayout controlsContainer;

    private LinearLayout buttonRow;
    private TextView timerText;
    private IconButton switchButton, recordButton, micButton;
    /**
     * Recording state shared by the tap handlers, the timer and stopRecording.
     */
    private boolean recording = false;
    /**
     * The limit and the label must agree: 120 seconds is shown as "02:00".
     */
    private final static int maxRecordSeconds = 120;
    private final static String timerLimitLabel = "02:00";
    /**
     * Counts ticks of the running timer; stopRecording resets it to 0, so each recording starts at
     * 00:00.
     */
    private int elapsedSeconds = 0;

    /**
     * Reschedules itself every second while recording. For example, at 65 seconds mins is "1",
     * padded to "01", and secs is "5", padded to "05", giving "01:05 / 02:00". The next tick is
     * posted before the limit check, so when stopRecording runs at 120 seconds its removeCallbacks
     * also cancels that pending tick.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            // Catches a tick that was already queued when recording ended and stops the chain.
            if(!recording) {
                MainThread.INSTANCE.removeCallbacks(this);
                return;
            }

            elapsedSeconds++;

            String mins = elapsedSeconds / 60 + "";
            mins = mins.length() < 2 ? "0" + mins : mins;

            String secs = elapsedSeconds % 60 + "";
            secs = secs.length() < 2 ? "0" + secs : secs;

            String time = mins + ":" + secs + " / " + timerLimitLabel;
            timerText.setText(time);

            MainThread.INSTANCE.runDelayed(this, 1000);

            if(elapsedSeconds >= maxRecordSeconds){
                stopRecording();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraView = new CameraView(this);

        contentLayout.addView(cameraView);

        controlsContainer = new LinearLayout(this);
        contentLayout.addView(controlsContainer);
        controlsContainer.setOrientation(LinearLayout.VERTICAL);

        timerText = new TextView(this);
        ThemeHelper.setTextStyle(timerText, 2, 17, Color.WHITE);
        timerText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        String timerLabel = "00:00 / " + timerLimitLabel;
        timerText.setText(timerLabel);

        controlsContainer.addView(timerText);

        buttonRow = new LinearLayout(this);
        micButton = new IconButton(this);
        recordButton = new IconButton(this);
        switchButton = new IconButton(this);

        buttonRow.addView(micButton);
        // INVISIBLE rather than GONE keeps the microphone button's 60dp slot and margin, so the
        // record button stays centred between the two side slots.
        micButton.setVisibility(View.INVISIBLE);
        buttonRow.addView(recordButton);
        buttonRow.addView(switchButton);

        controlsContainer.addView(buttonRow);

        // Half-transparent black behind the timer and buttons, so they stay readable over the
        // camera preview.
        controlsContainer.setBackgroundColor(Color.parseColor("#80000000"));

        micButton.setIconResource(ThemeHelper.getThemedIcon("unmute_microphone"), 0);

        recordButton.setIconResource(R.drawable.start_record, R.drawable.start_record);

        switchButton.setIconResource(R.drawable.record_switch, R.drawable.record_switch);

        // Listeners are bound before layoutViews; neither step depends on the other's result.
        bindListeners();

        layoutViews();

    }

    /**
     * Left empty so the base class's status bar colouring is not applied on this screen.
     */
    @Override
    protected void setupStatusBar(){

    }

    /**
     * The camera fills the frame. The controls panel is 125dp high and anchored to the bottom, and
     * its button row sits 15dp below the timer.
     */
    private void layoutViews() {
        FrameLayout.LayoutParams camParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        cameraView.setLayoutParams(camParams);

        FrameLayout.LayoutParams controlContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                CommonUtils.dpIntToPx(125)
        );
        controlContainerParams.gravity = Gravity.BOTTOM;
        controlsContainer.setLayoutParams(controlContainerParams);

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        rowLp.setMargins(0, CommonUtils.dpIntToPx(15),0,0);

        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setLayoutParams(rowLp);

        LinearLayout.LayoutParams lineMic = new LinearLayout.LayoutParams(
                CommonUtils.dpIntToPx(60), CommonUtils.dpIntToPx(60)
        );
        // The 60dp end margin here and the 60dp start margin on the switch button keep the 75dp
        // record button evenly spaced between them.
        lineMic.setMarginEnd(CommonUtils.dpIntToPx(60));
        lineMic.gravity = Gravity.CENTER_VERTICAL;
        micButton.setLayoutParams(lineMic);

        LinearLayout.LayoutParams lineRecord = new LinearLayout.LayoutParams(
                CommonUtils.dpIntToPx(75), CommonUtils.dpIntToPx(75)
        );
        lineRecord.gravity = Gravity.CENTER_VERTICAL;
        recordButton.setLayoutParams(lineRecord);

        LinearLayout.LayoutParams lineCamera = new LinearLayout.LayoutParams(
                CommonUtils.dpIntToPx(60), CommonUtils.dpIntToPx(60)
        );
        lineCamera.setMarginStart(CommonUtils.dpIntToPx(60));
        lineCamera.gravity = Gravity.CENTER_VERTICAL;
        switchButton.setLayoutParams(lineCamera);
    }

    private void bindListeners() {
        cameraView.setPinchToZoom(false);

        cameraView.setFocus(1);

        cameraView.setMethod(1);
        cameraView.setVideoQuality(0);

        cameraView.j(new g_2() {

            @Override
            public void d(@NonNull e_2 event){

            }

            @Override
            public void a(@NonNull CameraKitImage event){

            }

            @Override
            public void b(@NonNull i_2 photo) {
                // The string form of photo.e() is both logged and sent as the "data" path.
                String path = String.valueOf(photo.e());
                Logger2.debug("testing-tag", String.valueOf(photo.e()));
                JSONObject json = new JSONObject();
                JsonUtils.putObject(json, "isVideo", true);
                JsonUtils.putString(json, "data", path);
                NotificationHub.dispatch("RECEIVE_PHOTO_FROM_CAMERA",json);

                // The listener gets the same JSON as the event and is then released, so it
                // receives this result once.
                if(ChatActionController.getInstance().listener != null) {
                    ChatActionController.getInstance().listener.onObjectResult(json);
                    ChatActionController.getInstance().releaseListeners();
                }
                // The screen closes as soon as the result has been delivered.
                finish();
            }

            @Override
            public void c(@NonNull com.wonderkiln.camerakit.d_2 event){

            }
        });

        recordButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                // The same tap both starts and stops recording, because startRecording stops when
                // a recording is already running.
                startRecording();
            }
        });

        switchButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView view) {
                toggleCamera();
            }
        });

    }

    /**
     * Does nothing when not recording. Otherwise it calls cameraView.t, clears the flag, cancels
     * pending timer ticks and resets the counter.
     */
    private void stopRecording() {
        if(!recording)
            return;

        cameraView.t();
        recording = false;

        MainThread.INSTANCE.removeCallbacks(timerRunnable);
        elapsedSeconds = 0;
    }

    private void startRecording() {
        if(recording) {
            stopRecording();
            return;
        }

        recordButton.setIconResource(R.drawable.stop_record, R.drawable.stop_record);
        // The switch button is hidden so the camera cannot be switched while recording.
        switchButton.setVisibility(View.INVISIBLE);

        File file = new File(
                Environment.getExternalStorageDirectory(),
                "myvideo.mp4"
        );

        // This assignment replaces the file built above with a timestamped ".mp4" file from
        // MediaFileHelper in its "video" folder, which is then passed to cameraView.m.
        file = MediaFileHelper.getFileInFolder(MediaFileHelper.generateTimestampFileName(".mp4"), "video", true);

        cameraView.m(file);

        recording = true;

        // The first tick comes one second after the start, so the label first changes to 00:01.
        MainThread.INSTANCE.runDelayed(timerRunnable, 1000);

    }

    private void toggleCamera() {
        // The result of cameraView.p() chooses between facing values 1 and 0.
        if(cameraView.p()) {
            cameraView.setFacing(1);
        }else {
            cameraView.setFacing(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cameraView.r runs on every resume and is paired with cameraView.s in onStop.
        cameraView.r();
    }

    @Override
    protected void onStop() {
        cameraView.s();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any queued timer tick so none runs after the activity is destroyed.
        MainThread.INSTANCE.removeCallbacks(timerRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
