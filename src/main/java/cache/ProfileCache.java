package cache;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Profiles fetched for contacts, by contact id; an entry is dropped once the contact's session
 * info has been refreshed, so the next read goes to the server again.
 */
public class ProfileCache {
    private static final ProfileCache instance = new ProfileCache();

    private final ConcurrentHashMap<String, JSONObject> profiles = new ConcurrentHashMap<>();

    public static ProfileCache getInstance() {
        return instance;
    }

    public void invalidate(String contactId) {
        if (contactId != null) profiles.remove(contactId);
    }
}
