package app.camera.options;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Hdr;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.controls.WhiteBalance;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;

import java.util.HashSet;
import java.util.Set;

/**
 * What a camera supports, filled in by the Camera1 and Camera2 subclasses.
 */
public abstract class Capabilities {
    protected Set<Facing> facings = new HashSet<>(2);
    protected Set<WhiteBalance> whiteBalanceModes = new HashSet<>(5);
    protected Set<Flash> flashModes = new HashSet<>(4);
    protected Set<Hdr> hdrModes = new HashSet<>(2);
    protected Set<Size> pictureSizes = new HashSet<>(15);
    protected Set<AspectRatio> pictureAspectRatios = new HashSet<>(4);
    protected Set<Size> videoSizes = new HashSet<>(5);
    protected Set<AspectRatio> videoAspectRatios = new HashSet<>(3);
    protected Set<PictureFormat> pictureFormats = new HashSet<>(2);
    protected Set<Integer> previewFormats = new HashSet<>(2);

    protected boolean zoomSupported;
    protected boolean focusAutoSupported;
    protected boolean exposureCompensationSupported;
    protected float minExposureCompensation;
    protected float maxExposureCompensation;
    protected float minFps;
    protected float maxFps;
}
