// Stand-in for the HMS Core SDK (not served): tells the map that a custom style has loaded; without HMS Core no map listens.
package com.huawei.hms.maps.provider.util;

public final class CustomStyleNotifier {
    private static final CustomStyleNotifier INSTANCE = new CustomStyleNotifier();

    public static CustomStyleNotifier getInstance() {
        return INSTANCE;
    }

    public void notifyResult() {
    }
}
