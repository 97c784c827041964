package ads.registry;

import androidx.annotation.NonNull;

/**
 * Destination for named RegistryEntry objects; storage is up to the implementation.
 */
public interface CacheRegistrar {

	/** Call this to register an entry under the given name */
	void register(@NonNull String name, @NonNull RegistryEntry cache);
}
