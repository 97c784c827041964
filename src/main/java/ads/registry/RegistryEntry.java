package ads.registry;

/**
 * An object that a CacheRegistrar keeps under a name.
 */
public interface RegistryEntry {
}
