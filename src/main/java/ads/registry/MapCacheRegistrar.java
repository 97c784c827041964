/*
 * Keeps registered entries in a HashMap by name. Registering a name again replaces the earlier
 * entry.
 */
package ads.registry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class MapCacheRegistrar implements CacheRegistrar {

	private final Map<String, RegistryEntry> cacheMap = new HashMap<>();

	@Override
	public void register(@NonNull String name, @NonNull RegistryEntry cache) {
		cacheMap.put(name, cache);
	}
}
