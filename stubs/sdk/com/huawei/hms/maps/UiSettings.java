// Stand-in for Huawei HMS maps (not served): map gesture and control settings.
package com.huawei.hms.maps;

public abstract class UiSettings {
    public abstract void setZoomControlsEnabled(boolean enabled);

    public abstract void setZoomGesturesEnabled(boolean enabled);

    public abstract void setScrollGesturesEnabled(boolean enabled);

    public abstract void setAllGesturesEnabled(boolean enabled);

    public abstract void setMapToolbarEnabled(boolean enabled);

    public abstract void setCompassEnabled(boolean enabled);

    public abstract void setGestureScaleByMapCenter(boolean enabled);

    public abstract void setTiltGesturesEnabled(boolean enabled);

    public abstract void setRotateGesturesEnabled(boolean enabled);

    public abstract void setMyLocationButtonEnabled(boolean enabled);
}
