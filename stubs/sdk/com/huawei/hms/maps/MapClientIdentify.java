// Stand-in for the HMS Core SDK (not served): the app using the map; without HMS Core none is registered.
package com.huawei.hms.maps;

import android.content.Context;

public final class MapClientIdentify {
    private MapClientIdentify() {
    }

    public static Context getAppContext() {
        return null;
    }

    public static String getAppId() {
        return null;
    }
}
