package ads.core;

import com.google.gson.Gson;

public class GsonHolder {
    private static GsonHolder instance;
    private final Gson gson = new Gson();

    public static synchronized GsonHolder getInstance() {
        if (instance == null) {
            instance = new GsonHolder();
        }
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
