package ads.config;

/**
 * Source of the ad SDK's remote settings, read by key.
 */
public interface BlendConfigInitializer {
    <T> T getValue(String key, Class<T> clazz);
}
