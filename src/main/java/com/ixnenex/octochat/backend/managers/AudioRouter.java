/*
 * Chooses the output device and audio mode for calls through one shared AudioManager. On Android
 * 12 and later it selects a device from the available communication devices with
 * setCommunicationDevice, while older releases use the speakerphone and Bluetooth SCO flags.
 * Routing entry points such as routeCallAudio and autoRouteAudio set a mode, drop or start SCO,
 * and then pick speaker, earpiece or wired output through setSpeakerOn. Headset flags cached by
 * updateHeadsetState steer setSpeakerOn, stopBluetoothSco and the redirect-mode choice, while
 * other checks query the system live. Audio focus is requested and released through a stored
 * request and listener.
 */
package com.ixnenex.octochat.backend.managers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.core.Logger2;
import app.util.AppLogger;

import com.ixnenex.octochat.App;
import com.ixnenex.utils.MainThread;

import java.util.List;

// Routes call audio between the speaker, the earpiece, wired headsets and Bluetooth devices
// and tracks which headsets are connected.
public class AudioRouter {


    /**
     * Single shared router, created lazily by getInstance; every other entry point reaches the
     * AudioManager through it.
     */
    private static AudioRouter   instance   = null;
    private static final String tag = "g";
    /**
     * Cached headset flags, written by updateHeadsetState (or directly, being public); they stay
     * as they are until it is called again.
     */
    public boolean          wiredHeadsetConnected    = false;
    public boolean          bluetoothHeadsetConnected= false;
    /**
     * Null when the audio service could not be obtained; most public methods check this and then
     * do nothing.
     */
    public AudioManager mAudioManager;
    /**
     * Only set when Bluetooth SCO is available off call; when null, isBluetoothConnected scans
     * output devices instead of asking the adapter.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    private AudioRouter() {
        init();
    }
    /**
     * Creates the router on first use, which runs init once; later calls return the same object.
     */
    public static AudioRouter getInstance() {

        if(instance == null) {
            instance = new AudioRouter();
        }
        return instance;
    }

    private void init() {
        mAudioManager = (AudioManager) App.instance.getSystemService(Context.AUDIO_SERVICE);

        if (mAudioManager != null) {
            boolean isBluetoothEnabled = mAudioManager.isBluetoothScoAvailableOffCall();
            AppLogger.debug("app_bt", "isBluetoothScoAvailableOffCall="+isBluetoothEnabled);
            // BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth, so
            // the adapter can be null even when SCO is reported available.
            mBluetoothAdapter = isBluetoothEnabled ? BluetoothAdapter.getDefaultAdapter() : null;
            if(mBluetoothAdapter == null) {
                AppLogger.debug("app_bt", "mBluetoothAdapter null!");
            }
        }
    }

    /**
     * Clears any current communication route before starting SCO, so startBluetoothSco works from
     * a cleared route.
     */
    private void enableBluetoothAudioNow() {
        stopBluetoothAudio();
        startBluetoothSco("enableBluetoothAudio");
    }

    /**
     * Focus callbacks only produce log lines; gain or loss changes no routing, and values such as
     * AUDIOFOCUS_GAIN_TRANSIENT match no case and are not logged.
     */
    private static void handleFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                AppLogger.debug("app_vns","We have focus.");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                AppLogger.debug("app_vns","We lost focus.");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AppLogger.debug("app_vns","We lost focus temporarily.");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                AppLogger.debug("app_vns","We lost focus temporarily, but can duck.");
                break;
        }
    }

    /**
     * On Android 12+ it picks a concrete device and returns as soon as setCommunicationDevice is
     * called; the legacy setSpeakerphoneOn call is reached only below Android 12 or when no
     * matching device was found. Example: on = false with the cached wired flag set but no wired
     * device listed gives audioDevice null, so setSpeakerphoneOn(false) runs instead.
     */
    public void setSpeakerOn(boolean on) {

        if(mAudioManager != null) {

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                   AudioDeviceInfo audioDevice = null;

                   if(on) {
                       audioDevice = getOutputDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                   }
                   else {
                       // Uses the cached flag, so a headset plugged in since the last
                       // updateHeadsetState call is not picked here.
                       if (wiredHeadsetConnected) {
                           audioDevice = getWiredDeviceInfo();
                       }
                       else {
                           audioDevice = getOutputDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                       }
                   }

                   if (audioDevice != null) {
                       mAudioManager.setCommunicationDevice(audioDevice);
                       return;
                   }
                }
                mAudioManager.setSpeakerphoneOn(on);
            }

            catch(Exception e) {
                Logger2.logException(e);
            }
        }
    }


    /**
     * The tag parameter hides the static field of the same name and is only used in the log line;
     * null skips logging.
     */
    public void startBluetoothSco(String tag) {
        if(tag != null) {
            AppLogger.debug("app_bt", "startBluetoothSco from " + tag);
        }
        if(mAudioManager != null)  {
            try {
                // The mode switch comes before choosing the device, so the device is selected
                // while already in the call mode.
                int targetMode = AudioManager.MODE_IN_COMMUNICATION;
                if(mAudioManager.getMode() != targetMode) {
                    setAudioMode(targetMode);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    // Bluetooth Streams
                    AudioDeviceInfo bluetoothDevice = findBluetoothDevice();
                    // When no SCO device is available the current communication device is left
                    // unchanged.
                    if (bluetoothDevice != null) {
                        AppLogger.debug("misery","setting deviceName="+bluetoothDevice.getProductName());
                        mAudioManager.setCommunicationDevice(bluetoothDevice);
                    }
                }
                else
                {
                    // Below Android 12 the legacy SCO connection is requested instead;
                    // routeCallAudio and autoRouteAudio then also call setBluetoothScoOn(true).
                    mAudioManager.startBluetoothSco();
                }
            }
            catch(Exception e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Requests transient focus with voice-call attributes; on Android 8+ the request object is
     * kept in focusRequest so releaseAudioFocus can abandon the same request.
     */
    public void requestAudioFocus() {

        if (mAudioManager == null) {
            AppLogger.debug("app_bt", tag + "stopAnyMediaPlayback:mAudioManager is null!");
            return;
        }
        // A new listener replaces the previous one, so the pre-8 abandon call in releaseAudioFocus
        // refers only to the latest listener.
        focusListener = focusChange -> handleFocusChange(focusChange);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build();

            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(playbackAttributes)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            mAudioManager.requestAudioFocus(focusRequest);
        } else {
            mAudioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

    }

    /**
     * With null, the Android 12+ path clears the communication device; with a device it switches
     * to that device instead. The resulting device is read back and logged either way.
     */
    public void stopBluetoothSco(AudioDeviceInfo bluetoothDevice) {

        if(mAudioManager != null) {
            // The mode is adjusted only when the cached flag says a Bluetooth headset was seen.
            if(bluetoothHeadsetConnected) {
                int targetModeType = AudioManager.MODE_IN_COMMUNICATION;
                if(mAudioManager.getMode() != targetModeType) {
                    setAudioMode(targetModeType);
                }
            }
            try {

                AppLogger.debug("ah_bt", "stopBluetoothSco");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    if(bluetoothDevice == null) {
                        mAudioManager.clearCommunicationDevice();
                        AppLogger.debug("misery","clearCommunicationDevice!");
                    }
                    else {
                        mAudioManager.setCommunicationDevice(bluetoothDevice);
                    }
                    AudioDeviceInfo disconnectedDeviceInfo = mAudioManager.getCommunicationDevice();
                    if (disconnectedDeviceInfo != null) {
                        AppLogger.debug("misery","deviceName="+disconnectedDeviceInfo.getProductName());
                    }
                    else {
                        AppLogger.debug("misery","null audio output!");
                    }
                }
                else {
                    mAudioManager.stopBluetoothSco();
                }
                // Runs after both branches, so the legacy SCO flag is also cleared on Android 12+.
                mAudioManager.setBluetoothScoOn(false);
            }
            catch(Exception e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Shared with releaseAudioFocus: focusRequest is used only on Android 8+, while focusListener
     * serves the request and, below Android 8, the abandon call.
     */
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * Queries the live Bluetooth and wired checks and stores them in the cached flags; call it
     * after headset changes so setSpeakerOn, stopBluetoothSco, isHeadsetConnected and
     * isAnyHeadsetConnected see current state.
     */
    public void updateHeadsetState()  {
        bluetoothHeadsetConnected = isBluetoothConnected();
        wiredHeadsetConnected= isWiredHeadsetConnected();
        AppLogger.debug("app_bt", "mIsBluetoothHeadsetConnected = " + bluetoothHeadsetConnected +
                " , mIsWiredHeadsetConnected ="+wiredHeadsetConnected);
    }


    public void setBluetoothAudioEnabled(boolean enable) {

        AppLogger.debug("app_bt", tag + ":enableBluetoothAudio:" + enable);
        if(mAudioManager == null) {
            AppLogger.debug("app_bt", tag + "enableBluetoothAudio:mAudioManager is null!");
            return;
        }
        if(enable) {
            // Enabling is deferred through MainThread.runDelayed with a delay argument of 200 and
            // goes through enableBluetoothAudioNow; disabling happens at once.
            MainThread.INSTANCE.runDelayed(() -> enableBluetoothAudioNow(), 200);
        }
        else {
            stopBluetoothAudio();
        }
    }

    /**
     * Priority when speakerOn is false is wired headset, then Bluetooth, then earpiece; every path
     * first drops any Bluetooth route. The wired and Bluetooth checks here query the system
     * directly rather than the cached flags.
     */
    public void routeCallAudio(boolean speakerOn) {
        if (mAudioManager == null) return;
        stopBluetoothAudio();
        if(speakerOn) {

            try {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setSpeakerOn(true);
        } else {

            if(isWiredHeadsetConnected()) {
                try {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // setSpeakerOn(false) picks the wired device on Android 12+ only if the cached
                // wired flag is also set; otherwise it picks the earpiece.
                setSpeakerOn(false);
            }

            else if(isBluetoothConnected()) {
                try {
                    // startBluetoothSco then moves the mode on to MODE_IN_COMMUNICATION, because
                    // it differs from the MODE_NORMAL set here.
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startBluetoothSco("enableSpeaker");
                mAudioManager.setBluetoothScoOn(true);
            }
            else {
                try {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setSpeakerOn(false);
            }
        }
    }


    /**
     * Chooses the route from what is connected: wired output gets in-call or redirect mode with
     * the speaker off, Bluetooth gets SCO, and with neither the speaker is turned on.
     */
    public void autoRouteAudio() {

        if (mAudioManager == null) return;
        if (isWiredHeadsetConnected()) {
            try {
                // MODE_COMMUNICATION_REDIRECT exists only from Android 13, which
                // isHeadsetConnected checks; since it also reads the cached flags, a stale cache
                // gives MODE_IN_COMMUNICATION.
                int mode = isHeadsetConnected() ? AudioManager.MODE_COMMUNICATION_REDIRECT : AudioManager.MODE_IN_COMMUNICATION;
                mAudioManager.setMode(mode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopBluetoothAudio();
            setSpeakerOn(false);
        } else if (isBluetoothConnected()) {
            try {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startBluetoothSco("enableSpeakerIfNeeded");
            mAudioManager.setBluetoothScoOn(true);
            // Falls back through setSpeakerOn(false) when no SCO device is listed; below Android
            // 12 findBluetoothDevice always returns null, so this runs there every time.
            if (findBluetoothDevice() == null) {
                setSpeakerOn(false);
            }
        } else {
            try {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopBluetoothAudio();
            setSpeakerOn(true);
        }
    }

    /**
     * Sets the call mode (redirect mode when isHeadsetConnected holds) before toggling the
     * speaker; a failed setMode is ignored so the speaker change still happens.
     */
    public void setSpeakerMode(boolean enable) {
        AppLogger.debug("app_bt", tag + ":enableSpeakerMode:" + enable);
        if (mAudioManager == null) {
            AppLogger.debug("app_bt", tag + "enableSpeakerMode:mAudioManager is null!");
            return;
        }
        try {
            int mode = isHeadsetConnected() ? AudioManager.MODE_COMMUNICATION_REDIRECT : AudioManager.MODE_IN_COMMUNICATION;
            mAudioManager.setMode(mode);
        } catch (Exception e) {
            // may not be able to set phone to call mode?
        }
        setSpeakerOn(enable);
    }

    /** Finds the Bluetooth SCO communication device, if any. */
    public AudioDeviceInfo findBluetoothDevice() {

        // The current communication device wins if it is already SCO; otherwise the first SCO
        // entry in the available list is returned, and below Android 12 the result is always null.
        // It reads mAudioManager without a null check, so it expects the manager to be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
             AudioDeviceInfo bluetoothDevice = mAudioManager.getCommunicationDevice();
             if (bluetoothDevice != null && bluetoothDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return bluetoothDevice;
            }
            List<AudioDeviceInfo> devices = mAudioManager.getAvailableCommunicationDevices();
            if (devices != null && devices.size() > 0) {
                for (AudioDeviceInfo device : devices) {
                    CharSequence deviceName = device.getProductName();
                    int deviceType = device.getType();

                    AppLogger.debug("app_out", "deviceName="+deviceName);
                    AppLogger.debug("app_out", "deviceType="+deviceType);

                    if(deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        AppLogger.debug("app_test","bluetooth Device="+deviceName);
                        return device;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns null below Android 12 or when no match is listed. With enableSpeaker set, a wired
     * headset still takes precedence over the built-in speaker; otherwise it picks wired if
     * connected and no loudspeaker was asked for, else the speaker if asked for, else the
     * earpiece. Example: enableSpeaker false, wired connected, hasUserSpecifiedLoudSpeaker true
     * gives the built-in speaker.
     */
    public AudioDeviceInfo getNonBluetoothDeviceInfo(boolean enableSpeaker, boolean hasUserSpecifiedLoudSpeaker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo audioDeviceInfo = null;
            AppLogger.debug("app_bt","getNonBTDeviceInfo");
            if(enableSpeaker) {
                // getInstance returns this same object, since the router is a singleton.
                boolean isWiredHeadset = AudioRouter.getInstance().isWiredHeadsetConnected();
                AppLogger.debug("app_bt","getNonBTDeviceInfo:isWiredHeadset="+isWiredHeadset);
                if (isWiredHeadset) {
                    audioDeviceInfo = AudioRouter.getInstance().getWiredDeviceInfo();
                }
                else {
                    audioDeviceInfo = AudioRouter.getInstance().getOutputDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                    if(audioDeviceInfo == null) {
                        AppLogger.debug("app_bt","getNonBTDeviceInfo:builtIN_SPEAKER audioDeviceInfo is null :(");
                    }
                }
                return audioDeviceInfo;
            }
            else {
                boolean isWiredHeadset = AudioRouter.getInstance().isWiredHeadsetConnected();
                AppLogger.debug("app_bt","getNonBTDeviceInfo:audio isWiredHeadset="+isWiredHeadset);
                if (isWiredHeadset && !hasUserSpecifiedLoudSpeaker)  {
                    audioDeviceInfo = AudioRouter.getInstance().getWiredDeviceInfo();
                    if (audioDeviceInfo == null) {
                        AppLogger.debug("app_bt","getNonBTDeviceInfo:audio null wiredDevice");
                    }
                    else {
                        AppLogger.debug("app_bt","getNonBTDeviceInfo:audio connecting to wiredDevice");
                    }
                }
                else {
                    if(hasUserSpecifiedLoudSpeaker) {
                        audioDeviceInfo = AudioRouter.getInstance().getOutputDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                        if (audioDeviceInfo == null) {
                            AppLogger.debug("app_bt", "getNonBTDeviceInfo:audio null builtInSpeaker!");
                        } else {
                            AppLogger.debug("app_bt", "getNonBTDeviceInfo:audio builtInSpeaker!");
                        }
                    }
                    else {
                        audioDeviceInfo = AudioRouter.getInstance().getOutputDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                        if(audioDeviceInfo == null) {
                            AppLogger.debug("app_bt", "getNonBTDeviceInfo:audio null builtInEarpiece!");
                        }
                        else {
                            AppLogger.debug("app_bt", "getNonBTDeviceInfo:audio builtInEarpiece!");
                        }
                    }
                }
                return audioDeviceInfo;
            }
        }
        return null;
    }

    /**
     * Same lookup order as findBluetoothDevice for any device type: current communication device
     * first, then the first listed match; null below Android 12 or when absent.
     */
    public AudioDeviceInfo getOutputDevice(int deviceType) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo audioDeviceInfo = mAudioManager.getCommunicationDevice();
            if (audioDeviceInfo != null && audioDeviceInfo.getType() == deviceType) {
                return audioDeviceInfo;
            }
            List<AudioDeviceInfo> devices = mAudioManager.getAvailableCommunicationDevices();
            if (devices != null && devices.size() > 0) {
                for (AudioDeviceInfo device : devices) {
                    int foundDeviceType = device.getType();
                    AppLogger.debug("app_out", "getOutputDevice:deviceType=" + foundDeviceType);
                    if (deviceType == foundDeviceType) {
                        return device;
                    }
                }
            }
        }
        return null;
    }
    public int getRingerMode() {
        if(mAudioManager != null) {
           return mAudioManager.getRingerMode();
        }
        // -1 marks a missing AudioManager and lies outside AudioManager's ringer mode constants,
        // which start at 0.
        return -1;
    }
    /** Finds an available wired or USB communication device, if any. */
    public AudioDeviceInfo getWiredDeviceInfo() {
        // Returns the first available communication device of a wired or USB type; this set
        // includes TYPE_USB_DEVICE, while isWiredHeadsetConnected checks TYPE_USB_HEADSET, so the
        // two checks can differ for USB audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> devices = mAudioManager.getAvailableCommunicationDevices();
            if (devices != null && devices.size() > 0) {
                for (AudioDeviceInfo device : devices) {
                    int deviceType = device.getType();
                    AppLogger.debug("app_out", "getWiredDeviceInfo:deviceType=" + deviceType);
                    if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            deviceType == AudioDeviceInfo.TYPE_USB_DEVICE) {
                        return device;
                    }
                }
            }
        }
        return null;
    }
    /**
     * With an adapter, a disabled adapter gives false; otherwise the answer comes from the headset
     * profile state or, on Android 7+, from the selected live-audio media route. Without an
     * adapter it looks for A2DP or SCO output devices. Any Throwable on the adapter path returns
     * false.
     */
    public boolean isBluetoothConnected() {

        if(mBluetoothAdapter != null)  {

            if (mBluetoothAdapter.isEnabled()) {

                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        return (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
                    }

                    else {
                        MediaRouter mediaRouter = (MediaRouter) App.instance.getSystemService(Context.MEDIA_ROUTER_SERVICE);
                        // The selected live-audio route decides: a Bluetooth route checks the
                        // headset profile, and any other route falls through to isBluetoothA2dpOn
                        // below.
                        MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
                        int deviceType = routeInfo.getDeviceType();
                        AppLogger.debug("aha_out","routeInfo="+deviceType);
                        if (deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                int headsetState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                                AppLogger.debug("aha_out", "routeInfo, headsetState=" + headsetState);
                                return (headsetState == BluetoothProfile.STATE_CONNECTED);
                            } else {
                                // On Android 13+ the profile query is made only with
                                // BLUETOOTH_CONNECT granted; without it the method falls through
                                // to the A2DP check. Example: Bluetooth route, permission denied
                                // and A2DP on gives true.
                                if (ContextCompat.checkSelfPermission(App.instance, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                    int headsetState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                                    AppLogger.debug("aha_out", "routeInfo, headsetState=" + headsetState);
                                    return (headsetState == BluetoothProfile.STATE_CONNECTED);
                                }
                            }
                        }

                        AppLogger.debug("aha_out", "routeInfo, isBluetoothA2dpOn=" + mAudioManager.isBluetoothA2dpOn());
                        return mAudioManager.isBluetoothA2dpOn();
                    }
                }
                catch(Throwable e)  {
                    Logger2.logException(e);
                    return false;
                }
            }
            else {
                return false;
            }
        }

        else {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below Android 6 getDevices is not available, so the SCO and A2DP flags are used.
                return (isBluetoothScoActive() || mAudioManager.isBluetoothA2dpOn());
            }

            else {

                AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                for (AudioDeviceInfo deviceInfo : audioDevices) {
                    if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * On Android 12+ an SCO communication device counts as active; otherwise, or when none is set,
     * the legacy isBluetoothScoOn flag decides. Exceptions and a missing manager give false.
     */
    public boolean isBluetoothScoActive() {

        if(mAudioManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AudioDeviceInfo bluetoothDevice = mAudioManager.getCommunicationDevice();
                    if (bluetoothDevice != null && bluetoothDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        return true;
                    }
                }
                return mAudioManager.isBluetoothScoOn();
            }
            catch(Exception e) {
                Logger2.logException(e);
            }
        }
        return false;
    }

    /**
     * On Android 12+ the current communication device's type decides when one is set; only when it
     * is null does the legacy speakerphone flag answer.
     */
    public boolean isSpeakerOn() {

        if(mAudioManager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo audioDevice = mAudioManager.getCommunicationDevice();
            if(audioDevice != null) {
              return (audioDevice.getType()== AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            }
        }
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * Below Android 6 the isWiredHeadsetOn flag is used; from Android 6 the output list is scanned
     * for wired headphones, wired headset or USB headset. The scan path reads mAudioManager
     * without a null check.
     */
    public boolean isWiredHeadsetConnected() {
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.M) {
            if (mAudioManager == null) return false;
            return (mAudioManager.isWiredHeadsetOn()) ;
        }

        AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo deviceInfo : audioDevices) {
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }

        return false;

    }

    /**
     * On Android 8+ the stored request is abandoned and cleared, so a second call does nothing
     * until requestAudioFocus runs again; below that the listener is passed to abandonAudioFocus.
     */
    public void releaseAudioFocus() {
        AppLogger.debug("app_bt","releaseAudioFocus");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
                AppLogger.debug("app_bt","abandonAudioFocusRequest");
            }
        } else {
            mAudioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Returns to normal mode, drops SCO if active, turns the speaker off and releases focus. If
     * SCO is active and the cached Bluetooth flag is set, stopBluetoothSco puts the mode back to
     * MODE_IN_COMMUNICATION after the MODE_NORMAL set here.
     */
    public void resetAudioMode() {
        if(mAudioManager == null) return;
        try {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        if(isBluetoothScoActive()) {
            stopBluetoothAudio();
        }
        // On Android 12+ this selects the wired device (by cached flag) or the earpiece rather
        // than leaving the route cleared.
        setSpeakerOn(false);
        releaseAudioFocus();
        AppLogger.debug("app_bt", "Audio return to AudioManager.MODE_NORMAL");
    }

    /**
     * Failures from setMode are logged instead of thrown, so callers carry on with routing.
     */
    public void setAudioMode(int mode) {

        try {
            if(mAudioManager != null) {
                AppLogger.debug("app_bt", "setting the mode to=" + mode);
                mAudioManager.setMode(mode);
            }
            else {
                AppLogger.debug("app_bt", "couldn't set the mode to=" + mode);
            }
        }
        catch(Exception e) {
            Logger2.logException(e);
        }
    }

    /**
     * Passing null makes stopBluetoothSco clear the communication device on Android 12+ rather
     * than switch to one.
     */
    public void stopBluetoothAudio() {
        stopBluetoothSco(null);
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }
    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }
    /**
     * Also requires Android 13+, so callers use it to decide whether MODE_COMMUNICATION_REDIRECT
     * may be set; it reads only the cached flags.
     */
    public boolean isHeadsetConnected() {
        return (bluetoothHeadsetConnected || wiredHeadsetConnected) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
    /**
     * Same cached flags without the version check.
     */
    public boolean isAnyHeadsetConnected() {
        return (wiredHeadsetConnected || bluetoothHeadsetConnected);
    }

}
