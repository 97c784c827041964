package ads.sdk;

/**
 * Supplies the remote config key under which the ads configuration is stored.
 */
public interface AdListenerFactory {
    String getValue();
}
