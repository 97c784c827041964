/*
 * Builds a device identifier string and returns the first source that yields one. The order is: a
 * stored linked id, then the wlan0 hardware address as colon-separated hex, then the platform
 * ANDROID_ID, then a fixed placeholder address. getPlainDeviceId returns the same value with the
 * colons removed. Nothing is cached, so every call resolves the id again. The shared instance
 * comes from getInstance.
 */
package app.device;

import android.provider.Settings;
import android.text.TextUtils;

import com.ixnenex.octochat.App;
import com.ixnenex.utils.AppPreferences;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceIdProvider {

    private static DeviceIdProvider instance;

    public static DeviceIdProvider getInstance() {
        if (instance == null) instance = new DeviceIdProvider();
        return instance;
    }

    private String resolveDeviceId() {
        String deviceID = null;

        try {
            //If device is linked return the stored id
            String linkedDeviceId = AppPreferences.instance.getPrefString("LINKED_DEVICE_ID");
            if (linkedDeviceId != null && !linkedDeviceId.isEmpty()) return linkedDeviceId;

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Only the interface named wlan0 is read, ignoring case; every other interface is
                // skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // With no hardware address, scanning stops and the ANDROID_ID fallback below
                // decides the id.
                if (macBytes == null) break;

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF stops sign extension: byte -1 gives "ff" rather than
                    // "ffffffff".
                    String hex = Integer.toHexString(b & 0xFF);
                    // Pads single digits so each byte takes two characters: 0x0A gives "a", which
                    // becomes "0a".
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    macAddress.append(hex).append(":");
                }

                if (macAddress.length() > 0) {
                    // Drops the trailing colon left by the loop, so "aa:bb:" becomes "aa:bb".
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                // The fixed placeholder address is shared by many devices, so it is not used as an id.
                if (!"02:00:00:00:00:00".equals(macAddress.toString())) deviceID = macAddress.toString();
                break;
            }
        } catch (Exception e) {
            // An exception from any step, including the preference read, falls through to the
            // ANDROID_ID fallback.
            e.printStackTrace();
        }

        if (deviceID == null) {
            String id = Settings.Secure.getString(App.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null && !TextUtils.isEmpty(id)) deviceID = id;
            else deviceID = "02:00:00:00:00:00";
        }

        return deviceID;
    }

    public String getPlainDeviceId() {
        String deviceID = resolveDeviceId();
        // Strips separators, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
        return deviceID != null ? deviceID.replace(":", "") : null;
    }
}
