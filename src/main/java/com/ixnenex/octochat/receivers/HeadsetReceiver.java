/*
 * Handles screen-off and Bluetooth adapter, Bluetooth link and wired headset broadcasts, but only
 * while a call is in progress. Screen off silences the call ringtone. Any audio device event first
 * updates the AudioRouter's headset state. If the intent then reports the adapter off or
 * disconnected, Bluetooth is marked enabled again and a BLUETOOTH_OFF preference goes back to
 * AUTOMATIC. That change goes to the open call screen's view when there is one, otherwise to App's
 * call model, and the audio routing is refreshed afterwards.
 */
package com.ixnenex.octochat.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.util.Logger2;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.views.calls.CallUtils;

/**
 * Headset event receiver
 */

public class HeadsetReceiver extends BroadcastReceiver {
    private static final String logTag = HeadsetReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action == null) {
            Logger2.error(logTag, "action is null!!!");
            return;
        }

        Logger2.debug(logTag, "HeadsetReceiver action=" + action);

        // Every action, including screen off, is ignored when no call is in progress.
        if(!App.instance.isInCallState(false)){
            Logger2.error(logTag, "no call exist");
            return;
        }

        switch (action){
            case Intent.ACTION_SCREEN_OFF:{
                Logger2.debug(logTag, "ACTION_SCREEN_OFF");
                ETNotificationManager.INSTANCE.stopCallRingtone();
                break;
            }
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case BluetoothDevice.ACTION_ACL_CONNECTED:
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
            case Intent.ACTION_HEADSET_PLUG:{
                AudioRouter.getInstance().updateHeadsetState();

                // Sentinel for a missing extra. It matches neither state checked below, so such
                // intents leave the preferences unchanged.
                int nullState = Integer.MIN_VALUE;
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, nullState);

                // Matches BluetoothAdapter.STATE_OFF or STATE_DISCONNECTED. For example, an
                // adapter turning off while BLUETOOTH_OFF is chosen ends with the preference set
                // to AUTOMATIC.
                boolean txtOffSol = (state == BluetoothAdapter.STATE_OFF) ||
                        (state == BluetoothAdapter.STATE_DISCONNECTED);

                if(App.instance.conferenceCallActivity != null) {
                    Logger2.debug("harb_bt", "ACTION_STATE_CHANGED: calling refreshAudioState");
                    if(txtOffSol) {
                        App.instance.conferenceCallActivity.callView.setBluetoothEnable(true);
                        if (App.instance.conferenceCallActivity.callView.getPreferredAudio() == CallUtils.UserPreferredAudio.BLUETOOTH_OFF) {
                            App.instance.conferenceCallActivity.callView.setPreferredAudio(CallUtils.UserPreferredAudio.AUTOMATIC);
                        }
                    }

                    App.instance.conferenceCallActivity.callView.refreshAudioState();

                }else{
                    Logger2.debug("harb_bt", "ACTION_STATE_CHANGED: else calling refreshAudioState");
                    if(txtOffSol) {
                        // Without a call model, only the speaker state is synced.
                        if (App.instance.callViewModel != null) {
                            App.instance.callViewModel.bluetoothEnabled = true;
                            if(App.instance.callViewModel.preferredAudio == CallUtils.UserPreferredAudio.BLUETOOTH_OFF) {
                                App.instance.callViewModel.preferredAudio = CallUtils.UserPreferredAudio.AUTOMATIC;
                            }
                        }
                    }
                    // Runs in place of refreshAudioState when no call activity is open.
                    CallUtils.getInstance().syncSpeakerState();
                }
                break;
            }
            case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED: {
                intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                break;
            }
        }
    }
}
