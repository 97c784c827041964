package com.ixnenex.octochat.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.views.chat.OneToOneChatTest;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.views.settings.components.ProfilePhotoPicker;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.BackendServer;
import server.StorageRoutes;
import server.Store;

/** My profile → photo → gallery → crop → upload: the vCard at the server names the stored, cropped image. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = DeviceContentResolver.class)
public class ProfilePhotoJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    public static Object field(Object owner, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCancelledPhotoPickerLeavesTheThemeHub() throws Exception {
        MainActivity activity = OneToOneChatTest.startLoggedIn("971509000012");
        ChatActionController.getInstance().closeMainActivity();
        AppHarness.waitFor("my profile", () -> ChatActionController.getInstance().getCurrentView() instanceof ProfileSettingsView);
        ChatActionController.getInstance().getCurrentView().onNavBarClick(19, null);
        AppHarness.idle(300);
        ProfilePhotoPicker picker = OneToOneChatTest.find(activity.getWindow().getDecorView(), ProfilePhotoPicker.class);
        OneToOneChatTest.tap((View) field(picker, ProfilePhotoPicker.class, "cancelButton"));
        AppHarness.waitFor("picker closed", () -> !picker.isAttachedToWindow());
        assertFalse(((java.util.Map<String, java.util.List<Object>>) AppHarness.field(app.events2.NotificationHub.class, null, "listeners"))
                .get("CHANGE_THEME").contains(picker));
    }

    @Test
    public void aGalleryPhotoCroppedBecomesTheProfilePhotoAtTheServer() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971509000011");
        ChatImageJobTest.galleryImage(9011);
        ChatActionController.getInstance().closeMainActivity();
        AppHarness.waitFor("my profile", () -> ChatActionController.getInstance().getCurrentView() instanceof ProfileSettingsView);

        ChatActionController.getInstance().getCurrentView().onNavBarClick(19, null);
        AppHarness.idle(300);
        ProfilePhotoPicker picker = OneToOneChatTest.find(activity.getWindow().getDecorView(), ProfilePhotoPicker.class);
        assertNotNull("the photo options", picker);
        OneToOneChatTest.tap((View) field(picker, ProfilePhotoPicker.class, "galleryButton"));
        AppHarness.waitFor("the photos", () -> ChatActionController.getInstance().getCurrentView() instanceof PhotosGalleryView);
        ChatImageJobTest.tapFirst(OneToOneChatTest.find(ChatActionController.getInstance().getCurrentView(), RecyclerView.class), "PhotoCell");
        AppHarness.waitFor("the cropper", () -> ChatActionController.getInstance().getCurrentView() instanceof ImageCropView);
        ChatActionController.getInstance().getCurrentView().onNavBarClick(1, null);

        Store.User me = server.store.userByMsisdn("971509000011");
        AppHarness.waitFor("the photo in my vCard", () -> StorageRoutes.files.containsKey(me.vcard.getOrDefault("image", "")));
        byte[] stored = StorageRoutes.files.get(me.vcard.get("image"));
        Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertTrue("a stored image", photo != null && photo.getWidth() > 0);
        assertTrue(me.vcard.get("image"), me.vcard.get("image").endsWith(".png"));
    }
}
