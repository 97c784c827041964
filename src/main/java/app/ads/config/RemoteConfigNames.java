/*
 * Builds the Remote Config key for the Android SDK configuration, "blend_sdk_config_android".
 */
package app.ads.config;

public class RemoteConfigNames {
    public static String getSdkConfigName() {
        return "blend_sdk_config_" + "android";
    }
}
