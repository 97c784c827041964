package com.fenvabex.mfl.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.hardware.Camera;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvabex.mfl.face.model.EFRSDKConfigurationData;
import com.fenvabex.mfl.face.model.EFRSDKResponseData;
import com.fenvabex.mfl.face.model.FeedbackMessage;
import com.fenvabex.mfl.face.model.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** Face liveness run from its public entry (nothing in the app calls it): with no licensed configuration it refuses. */
@RunWith(RobolectricTestRunner.class)
public class FaceLivenessTest {

    @Test
    public void livenessWithoutLicenceIsRefused() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        MFLView mflView = new MFLView(activity);
        mflView.setId(View.generateViewId());
        activity.setContentView(mflView);

        SDK sdk = SDK.getInstance();
        sdk.setMflView(mflView);
        List<FeedbackMessage> initialisation = new ArrayList<>();
        sdk.initialize(activity, new EFRSDKConfigurationData(new EFRSDKResponseData(""), new SecretKey(7)),
                initialisation::add);

        assertEquals(List.of(FeedbackMessage.INVALID_CONFIGURATION), initialisation);
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> sdk.startProcess(result -> { }, feedback -> { }));
        assertEquals("SDK is not initialized.", refused.getMessage());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_pl_liveness"));
    }
}
