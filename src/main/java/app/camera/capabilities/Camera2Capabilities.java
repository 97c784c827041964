/*
 * Fills the inherited capability collections and flags from the CameraCharacteristics of one
 * Camera2 camera, mapping platform constants through Camera2Mapper. Facings are gathered across
 * every camera id the manager lists, and the other values come from cameraId. The constructor
 * throws when the stream configuration map is missing or the requested picture format is not an
 * output format, and any CameraAccessException from the manager propagates. When flip is true,
 * picture and video sizes are stored with width and height swapped, and video sizes larger than
 * the camcorder profile frame are dropped.
 */
package app.camera.capabilities;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Range;
import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.otaliastudios.cameraview.engine.mappers.Camera2Mapper;
import app.camera.options.Capabilities;
import com.otaliastudios.cameraview.internal.CamcorderProfiles;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Hdr;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.controls.WhiteBalance;

import java.util.Set;

/**
 * Uses the Camera2 API, which needs API level 21 (LOLLIPOP) or higher.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2Capabilities extends Capabilities {

    /**
     * pictureFormat is an ImageFormat constant. It must be one of the stream map's output formats,
     * and it selects which picture sizes are read.
     */
    public Camera2Capabilities(@NonNull CameraManager manager,
                               @NonNull String cameraId,
                               boolean flip,
                               int pictureFormat)
            throws CameraAccessException {

        Camera2Mapper mapper = Camera2Mapper.get();
        CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);

        // Facing
        for (String id : manager.getCameraIdList()) {
            // Reads characteristics for every id, not just cameraId; ids with no lens facing, or
            // one that cannot be mapped, are skipped.
            CameraCharacteristics ch = manager.getCameraCharacteristics(id);
            Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
            //noinspection ConstantConditions
            if (facing != null) {
                Facing value = mapper.unmapFacing(facing);
                if (value != null) facings.add(value);
            }
        }

        // White balance modes
        int[] whiteBalances = chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        //noinspection ConstantConditions
        for (int whiteBalance : whiteBalances) {
            WhiteBalance value = mapper.unmapWhiteBalance(whiteBalance);
            if (value != null) whiteBalanceModes.add(value);
        }

        // Flash modes
        // Only read the auto exposure modes when the camera has a flash unit.
        flashModes.add(Flash.OFF);
        Boolean hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        //noinspection ConstantConditions
        if (hasFlash != null && hasFlash) {
            // Read only when FLASH_INFO_AVAILABLE is true. Each AE mode may map to several Flash
            // values, and all of them are added. The local array shadows the field, hence
            // this.flashModes.
            int[] flashModes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            for (int flashMode : flashModes) {
                Set<Flash> values = mapper.unmapFlash(flashMode);
                this.flashModes.addAll(values);
            }
        }

        // HDR modes
        // HDR is read from the available scene modes.
        hdrModes.add(Hdr.OFF);
        int[] sceneModes = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        for (int sceneMode : sceneModes) {
            Hdr value = mapper.unmapHdr(sceneMode);
            if (value != null) hdrModes.add(value);
        }

        // Zoom
        Float maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Left at its inherited value when the key is missing. Otherwise only a maximum digital
        // zoom above 1 counts, so 1.0 gives false and 4.0 gives true.
        if (maxZoom != null) {
            zoomSupported = maxZoom > 1F;
        }

        // Auto focus
        // Supported if any of AF, AE or AWB allows metering regions.
        Integer maxAF = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Integer maxAE = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        Integer maxAWB = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
        // Any one positive region count suffices: AF 0, AE 1, AWB 0 gives true, and missing keys
        // count as zero.
        focusAutoSupported = (maxAF != null && maxAF > 0)
                || (maxAE != null && maxAE > 0)
                || (maxAWB != null && maxAWB > 0);

        // EV
        Range<Integer> compensationRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational compensationStep = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Skipped when either value is missing or the step is zero.
        // The fields then keep their inherited values.
        if (compensationRange != null && compensationStep != null && compensationStep.floatValue() != 0F) {
            // Each bound is an index times the step: a range of -12 to 12 with a step of 1/6 gives
            // -2.0 to 2.0.
            minExposureCompensation = compensationRange.getLower() * compensationStep.floatValue();
            maxExposureCompensation = compensationRange.getUpper() * compensationStep.floatValue();
        }
        // Unlike Camera1, both bounds must be nonzero here: a range of 0 to 12 gives a minimum of
        // 0 and therefore false.
        exposureCompensationSupported = minExposureCompensation != 0F
                && maxExposureCompensation != 0F;

        // Formats
        StreamConfigurationMap streamMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (streamMap == null) {
            throw new RuntimeException("StreamConfigurationMap is null. Should not happen.");
        }
        boolean pictureFormatSupported = false;
        // Scans all formats without stopping at a match; one match is enough to set the flag.
        for (int format : streamMap.getOutputFormats()) {
            if (format == pictureFormat) pictureFormatSupported = true;
        }
        if (!pictureFormatSupported) {
            throw new IllegalStateException("Picture format not supported: " + pictureFormat);
        }

        // Picture sizes
        android.util.Size[] pictureSizes = streamMap.getOutputSizes(pictureFormat);
        // Reads the sizes for the requested format; with flip, 4032x3024 is stored as 3024x4032.
        for (android.util.Size size : pictureSizes) {
            int width = flip ? size.getHeight() : size.getWidth();
            int height = flip ? size.getWidth() : size.getHeight();
            this.pictureSizes.add(new Size(width, height));
            pictureAspectRatios.add(AspectRatio.of(width, height));
        }

        // Video sizes
        CamcorderProfile profile = CamcorderProfiles.get(
                cameraId, new Size(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // The profile's frame size is the cap for the recorder output sizes below.
        Size videoSizeMax = new Size(profile.videoFrameWidth, profile.videoFrameHeight);
        android.util.Size[] videoSizes = streamMap.getOutputSizes(MediaRecorder.class);
        // Skip sizes bigger than the camcorder profile, as in Camera1.
        for (android.util.Size size : videoSizes) {
            // Both unflipped sides must fit within the cap, the same filter that Camera1 uses.
            if (size.getWidth() > videoSizeMax.getWidth() || size.getHeight() > videoSizeMax.getHeight())
                continue;
            int width = flip ? size.getHeight() : size.getWidth();
            int height = flip ? size.getWidth() : size.getHeight();
            this.videoSizes.add(new Size(width, height));
            this.videoAspectRatios.add(AspectRatio.of(width, height));
        }

        Range<Integer>[] fpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges != null) {
            // The range bounds are used as they are, with no scaling, so ranges [15, 30] and [30,
            // 30] give 15 and 30.
            minFps = Float.MAX_VALUE;
            maxFps = -Float.MAX_VALUE;
            for (Range<Integer> fpsRange : fpsRanges) {
                minFps = Math.min(minFps, fpsRange.getLower());
                maxFps = Math.max(maxFps, fpsRange.getUpper());
            }
        } else {
            // Without the key, both bounds are 0 rather than the extreme seeds.
            minFps = 0F;
            maxFps = 0F;
        }

        // Camera2: picture formats
        pictureFormats.add(PictureFormat.JPEG);
        // JPEG is always listed, and DNG is added when the RAW capability is reported.
        int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            for (int capability : capabilities) {
                switch (capability) {
                    case CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW: {
                        pictureFormats.add(PictureFormat.DNG);
                    }
                }
            }
        }

        // Camera2: preview formats
        previewFormats.add(ImageFormat.YUV_420_888); // default
        // YUV_420_888 is listed first. Each output format with a positive bits-per-pixel value is
        // then added, and formats for which getBitsPerPixel gives zero or less are skipped.
        int[] availableFormats = streamMap.getOutputFormats();
        for (int availableFormat : availableFormats) {
            if (ImageFormat.getBitsPerPixel(availableFormat) <= 0) continue;
            //noinspection WrongConstant
            previewFormats.add(availableFormat);
        }
    }

}
