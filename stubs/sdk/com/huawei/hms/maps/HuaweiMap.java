// Stand-in for Huawei HMS maps (not served): the map a MapView hands out once ready; without HMS Core none is.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

public abstract class HuaweiMap {
    public abstract Marker addMarker(MarkerOptions options);

    public abstract void moveCamera(CameraUpdate update);

    public abstract UiSettings getUiSettings();

    public abstract void setOnMapClickListener(OnMapClickListener listener);

    public abstract void setOnMarkerClickListener(OnMarkerClickListener listener);

    public abstract void setOnMarkerDragListener(OnMarkerDragListener listener);

    public abstract void setOnCameraMoveListener(OnCameraMoveListener listener);

    public abstract void setMyLocationEnabled(boolean enabled);

    public abstract void setTrafficEnabled(boolean enabled);

    public abstract void setBuildingsEnabled(boolean enabled);

    public abstract boolean setIndoorEnabled(boolean enabled);

    public abstract void setMaxZoomPreference(float zoom);

    public abstract void setMinZoomPreference(float zoom);

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
