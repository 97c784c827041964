/*
 * Checks Android runtime permissions for the main and call screens, asks for any that are missing,
 * and resumes the action that was waiting on them once the user answers. Each request method
 * either calls its PermissionCallback at once, when the permission is already held or the API
 * level predates runtime permissions, or stores the callback in a field and calls
 * requestPermissions with a request code. onRequestPermissionsResult later switches on that code,
 * calls and usually clears the matching callback, and may replay a pending camera launch, gallery
 * query or call. The target activity sits in a static AtomicReference filled by setActivity or
 * lazily by getActivity, and reset clears it together with the singleton. Storage checks use the
 * READ_MEDIA_* permissions from API 32 and WRITE_EXTERNAL_STORAGE below it.
 */
package com.ixnenex.octochat.activites;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;

import app.bundle.CallBundleMapper;
import app.config.ThemeHelper;
import app.listener.PermissionCallback;
import app.contacts.ContactSyncManager;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.service.message.ServiceMessages;
import app.touch.ContactsObserver;
import app.util.CommonUtils;
import app.util.Logger2;
import app.util.PrefsStore;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MediaStorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import net.gochat.app.R;

import org.json.JSONObject;

/**
 * All request state lives in plain instance fields, one slot per kind of request, so a new request
 * of the same kind overwrites the earlier callback and only the latest one is answered.
 */
public class PermissionsManager {

    private static final String TAG = PermissionsManager.class.getSimpleName();

    /**
     * Created lazily by getInstance and set back to null by reset; neither method takes a lock.
     */
    private static PermissionsManager instance;
    /**
     * Static, so it outlives a reset instance and is shared with the next one; getActivity refills
     * it from ChatActionController when it is empty.
     */
    private static final AtomicReference<MainActivity> activityRef = new AtomicReference<>();
    /**
     * Holds the most recent bundle built by requestGalleryAccess, whose GALLERY_DATA entry is
     * either the selected path or ALL_MEDIA; request code 0 hands it to restartLoader and
     * getGalleryBundle exposes it.
     */
    private Bundle galleryBundle;
    /**
     * Set by requestContactsPermission and called with the outcome when request code 101 arrives.
     */
    private PermissionCallback contactsCallback;

    /**
     * Set by requestPhoneStatePermission; code 91, notifyPhoneStateResult and the settings popup's
     * negative button all report to it, and the first two clear it afterwards.
     */
    private PermissionCallback phoneStateCallback;
    /**
     * Call data (a JSONObject, Call or Contact) parked while camera or microphone access is
     * requested; codes 1 and 9 replay it on grant and, when it is a Call, decline it on denial.
     */
    private Object pendingCallObject;
    private boolean contactsPending;
    /**
     * Answered by request codes 100 and 1; startConferenceCall only replaces it when given a
     * non-null callback, so the replay through startConferenceCallNoCallback keeps the original.
     */
    private PermissionCallback cameraCallback;
    /**
     * Answered and cleared by request code 2.
     */
    private PermissionCallback mediaCallback;

    // Pending state for perms
    private boolean pendingPhoto;
    /**
     * pendingPhoto and pendingVideo mark which capture mode to relaunch after a grant; at most one
     * is true, because launchCameraWithOptions sets them as opposites and every other writer sets
     * them false.
     */
    private boolean pendingVideo;
    /**
     * Shared by requestRecordingPermission (answered on code 8, where it is not cleared) and
     * startAudioCall (answered on code 9 denial).
     */
    private PermissionCallback audioCallback;
    /**
     * Answered and cleared by request code 55, or cleared right away when calendar access is
     * already held.
     */
    private PermissionCallback calendarCallback;
    /**
     * Absolute path of the last temp JPEG made by createImageFile.
     */
    private String lastImagePath;
    /**
     * Created lazily and registered on the contacts URI both by registerContactObserver and by the
     * code 101 grant; reset unregisters it.
     */
    private ContactsObserver contactObserver;
    /**
     * These three camera options are saved by launchCameraWithOptions so that the photo relaunch
     * after a code 0 or 100 grant can reuse them; that relaunch then resets them to false, empty
     * and false.
     */
    private boolean isFromProfileSettings;
    private String purpose;
    private boolean isForEvents;
    /**
     * Answered by request code 7, which on grant goes back through requestLocationPermission to
     * fire and clear it.
     */
    private PermissionCallback locationCallback;
    /**
     * Answered and cleared by request code 1001.
     */
    private PermissionCallback bluetoothCallback;
    /**
     * Answered and cleared by request code 1002.
     */
    private PermissionCallback pendingCallback;
    /**
     * Becomes true on a contacts grant; after a denial it takes the value of
     * shouldShowRequestPermissionRationale, which is false once the system will no longer show the
     * dialog.
     */
    public boolean contactsPermitted = true;

    /**
     * Chooses which READ_MEDIA_* set requestMediaPermission checks and requests on API 32 and
     * above; below that it has no effect.
     */
    public enum FileType {AUDIOS, IMAGES_AND_VIDEOS, BOTH}

    /**
     * Registers only when READ_CONTACTS is already granted; the true flag makes changes to any URI
     * under the contacts URI notify the observer too.
     */
    private void registerContactObserver() {
        Activity activity = getActivity();
        if (activity == null) return;

        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (contactObserver == null) {
                contactObserver = new ContactsObserver();
            }
            activity.getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI,
                    true,
                    contactObserver
            );
        }
    }
    /**
     * Attaches a FileProvider URI for a new temp JPEG as EXTRA_OUTPUT only when some app resolves
     * the intent and createImageFile succeeds; in every case the intent is still started.
     */
    private void startCameraIntent(Intent intent, Activity activity, int particularActivity)
    {
        // Ensure there's a camera activity to handle the intent
        Activity currentActivity = getActivity();
        // resolveActivity returns null when no installed app can handle the intent, which skips
        // the output file.
        if (currentActivity != null && (intent.resolveActivity(currentActivity.getPackageManager()) != null)) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = this.createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider authority declared in the
                // manifest, or getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(currentActivity, "net.gochat.app", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
        }

        // The result returns to the passed activity under particularActivity, which is 1889 for
        // video and 1888 for photo when called from launchCameraWithOptions.
        activity.startActivityForResult(intent, particularActivity);
    }

    /**
     * Does nothing without an activity or when no observer was ever created.
     */
    private void unregisterContactObserver() {
        Activity activity = getActivity();
        if (activity == null) return;

        ContentResolver cr = activity.getContentResolver();
        if (cr != null && contactObserver != null) {
            cr.unregisterContentObserver(contactObserver);
        }
    }

    /**
     * Builds the loader bundle, then either queries media at once when image storage access is
     * held or asks for it under request code 0, whose handler restarts the loader with this
     * bundle.
     */
    private void requestGalleryAccess(BaseActivity activity, String selectedPath) {
        if (activity == null) return;

        // Its MainActivity is needed for the toast and for the early return on M and above,
        // separately from the BaseActivity used for the request.
        MainActivity mainActivity = getActivity();
        Bundle bundle = new Bundle();
        // A null path means all media, so GALLERY_DATA is never missing from the bundle.
        if (selectedPath != null) {
            bundle.putString("GALLERY_DATA", selectedPath);
        } else
            bundle.putString("GALLERY_DATA", "ALL_MEDIA");

        if (galleryBundle != null) {
            String data = galleryBundle.getString("GALLERY_DATA");
            if (data != null && !data.equals(selectedPath) && selectedPath == null) {
                data.equals("ALL_MEDIA");
            }
        }

        // Stored before any permission request, so the code 0 handler restarts the loader with the
        // selection just made rather than an older one.
        galleryBundle = bundle;

        // API 32 and above ask for both image and video read access; older versions ask for the
        // legacy write permission, which also covers reading.
        String[] permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) ?
                new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO} :
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and above nothing happens without a MainActivity, not even the permission
            // request.
            if (mainActivity == null) return;

            if (hasImageStorageAccess()) {
                queryGalleryMedia();
            } else {
                // The toast only appears when the platform reports that a rationale should be
                // shown, typically after an earlier denial without "don't ask again".
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(mainActivity, "App needs to view thumbnails", Toast.LENGTH_SHORT).show();
                }
                // Request code 0 is routed to the gallery case of onRequestPermissionsResult.
                activity.requestPermissions(permissions, 0);
            }
        } else { // Install-time permissions
            // Below M permissions are granted at install time, so the query can run straight away.
            queryGalleryMedia();
        }
    }

    /**
     * Runs the queries off the calling thread and publishes one MergeCursor with all images first
     * and then all videos, each block sorted newest first by DATE_ADDED rather than interleaved.
     */
    private void queryGalleryMedia() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the query does not depend on an activity still
                // being alive.
                ContentResolver cr = App.instance.getContentResolver();
                if (cr == null) return;

                Cursor images =  cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                Cursor videos =  App.instance.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
                // Closing the merged cursor closes both source cursors.
                Cursor mergeCursor = new MergeCursor(new Cursor[]{images, videos});
                NotificationHub.dispatch("NOTIFY_GALLERY_VIEW", mergeCursor);
            }
        })).start();
    }

    /**
     * Lazy singleton with no locking; after reset the next call builds a fresh instance with every
     * callback and pending flag cleared.
     */
    public static PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * Asks for microphone plus audio storage with no callback; success is announced only through
     * the NOTIFY_RECORDING_GRANTED event, sent at once or from code 8.
     */
    public void requestAudioPermission() {
        MainActivity activity = getActivity();
        requestRecordingPermission(null, ThemeHelper.getString("audio_permission"), activity, false, true);
    }

    /**
     * Answers at once when everything needed is held, and otherwise stores the callback and
     * requests under code 8. For example isCameraNeeded=false and isStorageNeeded=true on API 33
     * requests RECORD_AUDIO and READ_MEDIA_AUDIO; both flags false requests RECORD_AUDIO alone.
     */
    public void requestRecordingPermission(PermissionCallback callback, String message, BaseActivity activity, boolean isCameraNeeded, boolean isStorageNeeded) {

        // If on older API versions, permissions are granted at install time
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null)
                callback.onResult(true);
            // Posted alongside the callback so listeners without a callback still learn that
            // recording is allowed.
            NotificationHub.notifyEvent("NOTIFY_RECORDING_GRANTED");
            return;
        }

        boolean noAudio = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        boolean noCamera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean noStorage = !hasAudioStorageAccess();

        // Passes only when audio is held and each of camera and storage is either held or not
        // needed; e.g. audio held, camera missing but isCameraNeeded=false, storage held gives the
        // fast path.
        if (!noAudio && (!isCameraNeeded || !noCamera) && (!isStorageNeeded || !noStorage)) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                if (callback != null)
                    callback.onResult(true);
                NotificationHub.notifyEvent("NOTIFY_RECORDING_GRANTED");
            } else {
                if (callback != null)
                    callback.onResult(false);
            }
        } else {
            // Stored before the request so the code 8 handler can answer it.
            this.audioCallback = callback;
            // The conference call screen also keeps its own copy of the callback in
            // audioPermissionCallback.
            if( activity instanceof  ConferenceCallActivity)
            {
                ((ConferenceCallActivity) activity).audioPermissionCallback = callback;
            }

            // Default case
            String[] requiredPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            boolean ignoreCamera = !isCameraNeeded;
            boolean ignoreStorage = !isStorageNeeded;
            if (ignoreCamera && ignoreStorage) {
                requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
            }
            else if (ignoreCamera) {
                // Camera not needed but storage needed: audio plus the storage permission for this
                // API level.
                requiredPermissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) ?
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO} :
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
            else if (ignoreStorage) {
                requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            }

            // Whichever way the rationale check goes, the request uses code 8, whose handler
            // requires every listed entry to be granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(activity, requiredPermissions, 8);
            } else {
                ActivityCompat.requestPermissions(activity, requiredPermissions, 8);
            }
        }
    }

    /**
     * Checks only WRITE_CALENDAR but asks for write and read together; code 55 decides from the
     * first entry, which is WRITE_CALENDAR.
     */
    public void requestCalendarPermission(PermissionCallback callback) {
        final MainActivity activity = getActivity();

        calendarCallback = callback;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR,Manifest.permission.READ_CALENDAR}, 55);
        } else {
            // Already granted: the callback fires synchronously and the slot is cleared so a later
            // code 55 cannot call it again.
            if(callback != null)
                callback.onResult(true);
            calendarCallback = null;
        }
    }

    /**
     * Builds the video call intent and needs both camera and microphone on M and above. Contact
     * data or a group call goes through handleUnblockContact with the video flag set; anything
     * else starts ConferenceCallActivity directly. When a permission is missing, the data is
     * parked and code 1 replays it.
     */
    protected void startConferenceCall(Object callData, PermissionCallback callback) {
        if(callback != null)
            this.cameraCallback = callback;

        MainActivity activity = getActivity();
        if (callData == null || activity == null)
            return;

        Intent intent = new Intent(App.instance, ConferenceCallActivity.class);
        boolean groupCall = false;

        // JSON call data travels as its string form in the data extra and also decides whether
        // this is a group call through isGroupCall.
        if (callData instanceof JSONObject) {
            JSONObject jsonData = ((JSONObject)callData);
            intent.putExtra("data", jsonData.toString());
            groupCall = jsonData.optBoolean("isGroupCall");
        }

        // A Call object travels as a Bundle under CALL, converted by CallBundleMapper.
        if (callData instanceof Call) {
            Bundle bundle = CallBundleMapper.toBundle((Call)callData);
            intent.putExtra("CALL", bundle);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean noCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            boolean noMicrophonePermission   = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
            if (!noCameraPermission && !noMicrophonePermission) {
                // Cleared so that no later permission result can replay a call that has already
                // started.
                this.pendingCallObject = null;
                if (callData instanceof Contact || groupCall)
                    activity.handleUnblockContact(callData, true/*isForVideoCall*/);
                else {
                    // NEW_TASK with EXCLUDE_FROM_RECENTS starts the call screen in a new task that
                    // stays out of the recents list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    activity.startActivity(intent);
                }
            } else {
                // Code 1 hands this object back to startConferenceCallNoCallback once camera and
                // microphone are granted.
                this.pendingCallObject = callData;// when back after grant go it again
                String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                // The order of the array matters: the code 1 handler reads index 0 as camera and
                // index 1 as microphone.
                activity.requestPermissions(permissions, 1);
            }
        }else{
            this.pendingCallObject = null;
            if (callData instanceof Contact || groupCall)
                activity.handleUnblockContact(callData, true/*isForVideoCall*/);
            else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Asks only for the camera under code 100; both pending flags are cleared first so that the
     * grant just fires the callback and does not relaunch a capture.
     */
    public void requestCameraPermission(PermissionCallback callback) {
        Activity activity = getActivity();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity == null) return;

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Stored only on the request path; when access is already held the callback fires
                // at once and this field is left untouched.
                this.cameraCallback = callback;
                this.pendingVideo = false;
                this.pendingPhoto = false;
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            } else {
                if(callback != null)
                    callback.onResult(true);
            }
        } else {
            if(callback != null)
                callback.onResult(true);
        }
    }

    // This launch a particular activity for result
    public void launchCameraWithOptions(boolean isVideo, Activity activity, boolean isNeedAudioRecordPermission, boolean isFromProfileSettings, String purpose, boolean isForEvents, int aspectX, int aspectY) {
        // Saved on the instance because a permission result that arrives later relaunches the
        // photo flow with these same options.
        this.isFromProfileSettings = isFromProfileSettings;
        this.purpose = purpose;
        this.isForEvents = isForEvents;

        // All options reach CameraActivity as one JSON string in the data extra; the ignoreVideo
        // key carries isNeedAudioRecordPermission unchanged.
        JSONObject jsonObject = new JSONObject();
        JsonUtils.putObject(jsonObject, "isVideo", isVideo);
        JsonUtils.putObject(jsonObject, "ignoreVideo", isNeedAudioRecordPermission);
        JsonUtils.putObject(jsonObject, "isFromProfileSettings", isFromProfileSettings);
        JsonUtils.putObject(jsonObject, "isForEvents", isForEvents);
        JsonUtils.putString(jsonObject, "purpose", purpose);
        JsonUtils.putInt(jsonObject, "aspectRatioX", aspectX);
        JsonUtils.putInt(jsonObject, "aspectRatioY", aspectY);

        final Intent intent = (isVideo) ? new Intent(activity, CameraActivity.class) : new Intent(activity, CameraActivity.class);
        // 1889 for video and 1888 for photo, returned with the activity result so the two modes
        // can be told apart.
        int particularActivity = (isVideo) ? 1889 : 1888;
        intent.putExtra("data", jsonObject.toString());

        //Launch camera workflow
        this.pendingVideo = isVideo;
        // Set before any permission check so that a code 0, 8 or 100 grant knows which mode to
        // relaunch.
        this.pendingPhoto = !isVideo;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Camera and image storage both held; the inner branches then deal with microphone
            // access for video or launch directly.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && hasImageStorageAccess()) {
                // Dual permission so that.. we check if we have both, if one is denied, we ask for both
                // Check if we have storage access or ask
                if (!hasImageStorageAccess()) {
                    requestGallery();

                    // Check if we have audio recording access or ask
                } else if (isVideo && !hasRecordingPermission()) {
                    // pendingVideo stays true here, so the code 8 grant relaunches video capture
                    // through launchCameraPending.
                    requestAudioPermission();
                } else {
                    // Cleared just before launching so that a later grant cannot open the camera a
                    // second time.
                    this.pendingVideo = false;
                    this.pendingPhoto = false;
                    startCameraIntent(intent, activity, particularActivity);
                }
            } else {
                // Both camera and storage are requested together even when only one is missing,
                // and code 100 only counts as granted when every entry is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 100);
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                }
            }
        } else{
            // Below M permissions come from install time, so the camera opens without checks.
            startCameraIntent(intent, activity, particularActivity);
        }
    }

    /**
     * Same as launchCameraWithOptions with the activity taken from getActivity.
     */
    public void launchCameraCurrent(boolean isVideo, boolean isNeedAudioRecordPermission, boolean isFromProfileSettings, String purpose, boolean isForEvents, int aspectX, int aspectY) {
        Activity activity = getActivity();
        launchCameraWithOptions(isVideo, activity, isNeedAudioRecordPermission, isFromProfileSettings, purpose, isForEvents, aspectX, aspectY);
    }

    /**
     * When the ACCOUNT_DELETED preference is set, hides the loader instead of asking; otherwise
     * goes through the ChatActionController prompt with no callback.
     */
    public void requestContactsUnlessDeleted(boolean showAsPopup, String callerName) {
        boolean accountDeleted = PrefsStore.getBoolean("ACCOUNT_DELETED");
        if (!accountDeleted) {
            requestContactsAfterPopup(null, showAsPopup, callerName);
        } else {
            LoaderPopupView.getInstance().hide();
        }
    }

    /**
     * Requests READ_CONTACTS under code 101 when it is missing. When already granted it starts
     * contact preparation and reports true straight away, so both paths end with the same
     * prepareContacts(false, true) call that the code 101 grant makes.
     */
    public void requestContactsPermission(final PermissionCallback callback, boolean showAsPopup, String callerName) {
        final  MainActivity activity = getActivity();
        if (activity == null) return;

        // Stored before the check, so a code 101 result always finds the latest callback.
        contactsPending = true;
        contactsCallback = callback;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 101);
            }
        } else {
            ContactSyncManager.getInstance().prepareContacts(false, true);

            if (contactsCallback != null)
                contactsCallback.onResult(true);
        }
    }

    /**
     * Chooses what to check and request by API level. From API 32 the FileType picks among the
     * READ_MEDIA_* permissions; below that, the legacy storage pair is used whatever the type.
     * With no activity, this reports false. The result arrives as code 2, which requires every
     * entry to be granted.
     */
    public void requestMediaPermission(FileType fileType, PermissionCallback callback) {
        final MainActivity activity = getActivity();
        if(activity == null) {
            if(callback != null)
                callback.onResult(false);
            return;
        }
        boolean hasStorage = false;
        // Stored before the check; the already-granted path clears it so that a stray code 2
        // result cannot call it a second time.
        this.mediaCallback = callback;

        // check FileType, can be Audio, Video/Image, or both
        String[] permissions = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            switch(fileType) {
                case AUDIOS: {
                    hasStorage = hasAudioStorageAccess();
                    permissions = new String[]{Manifest.permission.READ_MEDIA_AUDIO};
                    break;
                }
                case IMAGES_AND_VIDEOS: {
                    hasStorage = hasImageStorageAccess();
                    permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                    break;
                }
                case BOTH: {
                    // BOTH counts as held only when image, video and audio read access are all
                    // granted.
                    hasStorage = hasImageStorageAccess() && hasAudioStorageAccess();
                    permissions = new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                    break;
                }
            }
        } else{
            // Below API 32 only the write permission is checked, but both legacy storage
            // permissions are requested.
            hasStorage = hasImageStorageAccess();
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        if(!hasStorage){
            ActivityCompat.requestPermissions(activity, permissions, 2);
        }else{
            if (callback != null)
                callback.onResult(true);
            mediaCallback = null;
        }
    }

    /**
     * Checks fine location only. Code 7 answers a grant by calling this method again, which now
     * finds fine location held, fires the callback with true and clears it; if the user picks
     * approximate location, the fine entry comes back denied and counts as a denial.
     */
    public void requestLocationPermission(PermissionCallback callback) {
        final MainActivity activity = getActivity();
        this.locationCallback = callback;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 7);
        } else {
            if (callback != null)
                callback.onResult(true);
            locationCallback = null;
        }
    }

    /**
     * Voice call counterpart of startConferenceCall: needs only RECORD_AUDIO, requested under code
     * 9, and routes Contact data or group calls through handleUnblockContact with the video flag
     * false.
     */
    protected void startAudioCall(Object callData, PermissionCallback callback) {
        if(callback != null)
            this.audioCallback = callback;

        MainActivity activity = getActivity();
        if (callData == null || activity == null)
            return;

        Intent myIntent = new Intent(App.instance, ConferenceCallActivity.class);
        App.instance.applyActiveIconComponent(myIntent, true);
        // Flags are set up front here, unlike the video path, so both the direct start and the
        // replay after code 9 use them.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        boolean isGroupCall = false;
        if( callData instanceof JSONObject)
        {
            final JSONObject jsonObject = ((JSONObject) callData);
            isGroupCall = jsonObject.optBoolean("isGroupCall");

            myIntent.putExtra("data", jsonObject.toString());
        }

        if (callData instanceof Call) {
            Bundle bundle = CallBundleMapper.toBundle((Call)callData);
            myIntent.putExtra("CALL", bundle);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean noRecordAudioPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
            if (noRecordAudioPermission) {
                // Code 9 passes this object back to startAudioCallNoCallback after a grant unless
                // CallLogManager2 reports a call already in progress.
                this.pendingCallObject = callData; // when back after grant go it again
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 9);
            } else {
                this.pendingCallObject = null;
                if (callData instanceof Contact || isGroupCall)
                    activity.handleUnblockContact(callData, false/*isForVideoCall*/);
                else {
                    activity.startActivity(myIntent);
                }
            }
        } else{
            this.pendingCallObject = null;
            if (callData instanceof Contact || isGroupCall)
                activity.handleUnblockContact(callData, false/*isForVideoCall*/);
            else
                activity.startActivity(myIntent);
        }
    }

    /**
     * Requests storage under code 77 when image or audio storage access is missing; code 77 has no
     * case of its own, so its result reaches the activity's onPermissionResult through the default
     * branch.
     */
    protected void requestStorageForBitmap(Object callData ) {
        Activity activity = getActivity();
        if (callData == null || activity == null)
            return;

        String[] permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) ?
                new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO} :
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasStorage = hasImageStorageAccess() && hasAudioStorageAccess();
            if (!hasStorage) {
                activity.requestPermissions(permissions, 77);
            } else {
                // Just continue
                Bitmap bitmap = (callData instanceof Bitmap) ? (Bitmap) callData : null;
            }
        } else{
            Bitmap bitmap = (callData instanceof Bitmap) ? (Bitmap) callData : null;
        }
    }

    /**
     * Stores the activity and then tries to register the contacts observer, which needs that
     * activity and succeeds only when READ_CONTACTS is already granted.
     */
    public void setActivity(MainActivity activity) {
        activityRef.set(activity);
        registerContactObserver();
    }

    /**
     * Adds a saved image to the device gallery unless its media id is hidden. The legacy path, or
     * any device without scoped storage, broadcasts a media scan for the file path; otherwise the
     * file is copied and inserted into MediaStore with a storage type taken from the path's
     * resolved message type.
     */
    public void addImageToGallery(String currentPhotoPath, String name, boolean useLegacy) {

        // Hidden media is checked first, so a hidden item with a null path returns quietly without
        // the error log.
        if (isMediaHidden(name)) {
            return;
        } else if (currentPhotoPath == null) {
            Logger2.error(TAG, "addReceivedImageToGallery:Passed a null path to add to gallery!");
            return;
        }

        // NOTE scanning the file
        if (useLegacy || !MediaFileHelper.isScopedStorage()) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(currentPhotoPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            App.instance.sendBroadcast(mediaScanIntent);
            return;
        }

        // With scoped storage the path is treated as a URI string rather than a file path.
        Pair pair = MediaFileHelper.copyAndGetNamePair (Uri.parse(currentPhotoPath), "");

        Pair typePair = ChatActionController.getInstance().resolveMessageType(currentPhotoPath);

        MediaStorageUtils.SaveTarget target = new MediaStorageUtils.SaveTarget(MediaStorageUtils.parseStorageType((String) typePair.second), false, currentPhotoPath);
        // The first element of the copy result is passed as the name, or an empty string when the
        // copy returned null.
        MediaStorageUtils.getInstance().insertIntoMediaStore((pair != null) ? (String) pair.first : "", target, Uri.parse(currentPhotoPath));
    }

    /**
     * Chooses a settings message by flag: camera and media, location, or calendar when both flags
     * are false; if both flags are true the location text and check win because they are assigned
     * last. The popup only shows when at least one permission of the chosen group has no rationale
     * pending, which after a denial usually means the system will not ask again.
     */
    public void showPermissionSettingsDialog(boolean showCameraPermissionPopup, boolean shouldShowLocationPopup) {

        String message = "";

        final MainActivity activity = getActivity();
        boolean shouldRequestPermission = false;

        // Requires getActivity to return an activity, since the resources lookup dereferences it.
        String appName = activity.getResources().getString(R.string.app_name);
        if (showCameraPermissionPopup) {
            // $app in the themed string is replaced with the app's display name.
            message = ThemeHelper.getString("camera_and_media_permission_settings_message").replace("$app", appName);
            shouldRequestPermission = !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) || !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES) || !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_VIDEO);
        }
        if (shouldShowLocationPopup) {
            message = ThemeHelper.getString("location_permission_settings_message").replace("$app", appName);
            shouldRequestPermission = !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) || !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!showCameraPermissionPopup && !shouldShowLocationPopup) {
            message = ThemeHelper.getString("calendar_permission_settings_message").replace("$app", appName);
            shouldRequestPermission = !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR) || !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CALENDAR);
        }

        final String finalMessage = message;
        if (shouldRequestPermission) {
            PopupOverlay.getInstance().show(PopupFactory.create(activity).setTexts(finalMessage, null, ThemeHelper.getString("not_now").toUpperCase(), ThemeHelper.getString("settings").toUpperCase())
                    .setPadding(CommonUtils.dpIntToPx(40))
                    .setMessageStyle(1, 16, 1)
                    .setButtonStyle(1, 14)
                    .setListener(new PopupFactory.PopupListener() {

                        @Override
                        public void onNegative(PopupFactory.Popup popupFactory) {
                        }

                        @Override
                        public void onPositive(PopupFactory.Popup popupFactory) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // A package: URI opens this app's own details page, where the user
                                // can turn permissions on by hand.
                                intent.setData(Uri.parse("package:" + App.instance.getPackageName()));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Log.e(TAG, "onCancel: ");
                            }
                        }
                    }).build());
        }
    }

    /**
     * Below API 31 the callback reports success at once, since BLUETOOTH_CONNECT does not exist there.
     * The result arrives as code 1001.
     */
    public void requestBluetoothConnect(Activity activity, PermissionCallback callback) {
        // Stored before the API check; on the immediate-success paths it fires synchronously and
        // is not cleared.
        bluetoothCallback = callback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                if (bluetoothCallback != null)
                    bluetoothCallback.onResult(true);
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1001);
            }
        } else if (bluetoothCallback != null) {
            bluetoothCallback.onResult(true);
        }
    }

    /**
     * Delivers an outcome decided elsewhere to the stored phone-state callback and then clears it,
     * so the callback fires at most once through this route.
     */
    public void notifyPhoneStateResult(boolean granted) {
        if (phoneStateCallback != null) {
            phoneStateCallback.onResult(granted);
        }
        phoneStateCallback = null;
    }

    /**
     * A null selected path makes requestGalleryAccess load all media.
     */
    public void requestGallery() {
        MainActivity mainActivity = getActivity();
        if (mainActivity == null) return;

        requestGalleryAccess(mainActivity, null);
    }

    /**
     * Reports true at once when READ_PHONE_STATE is held, which hasPhoneStatePermission treats as
     * always true below API 31. Otherwise it stores the callback and, when no rationale is
     * pending, asks under code 91; when a rationale is pending it shows a popup that either
     * reports false or sends the user to app settings.
     */
    public void requestPhoneStatePermission(BaseActivity self, Object data, boolean isForCall, PermissionCallback callback, PopupOverlay.BackgroundDelegate delegate) {
        if (hasPhoneStatePermission(self)) {
            if (callback != null)
                callback.onResult(true);
            return;
        }

        phoneStateCallback = callback;
        // The conference call screen keeps its own copy of the callback in
        // phoneStatePermissionCallback.
        if( self instanceof  ConferenceCallActivity)
        {
            ((ConferenceCallActivity) self).phoneStatePermissionCallback = callback;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.READ_PHONE_STATE)) {
                self.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 91);
            } else {
                String appName = self.getResources().getString(R.string.app_name);
                String msg = ThemeHelper.getString("phone_state_permission_settings_message").replace("$app", appName);
                PopupFactory.Popup popup = PopupFactory.create(self).setTexts(msg, null, ThemeHelper.getString("not_now").toUpperCase(), ThemeHelper.getString("settings").toUpperCase())
                        .setPadding(CommonUtils.dpIntToPx(40))
                        .setMessageStyle(1, 16, 1)
                        .setButtonStyle(1, 14)
                        .setListener(new PopupFactory.PopupListener() {

                            @Override
                            public void onNegative(PopupFactory.Popup popupFactory) {
                                PopupOverlay.getInstance().removePopup(popupFactory);
                                // The negative button reports false but leaves the callback
                                // stored, so notifyPhoneStateResult can still answer it later.
                                if (phoneStateCallback != null)
                                    phoneStateCallback.onResult(false);
                            }

                            @Override
                            public void onPositive(PopupFactory.Popup popupFactory) {
                                PopupOverlay.getInstance().removePopup(popupFactory);
                                // Before leaving for settings, the current screen stores whether
                                // this was for a call and the original data in extraData, so that
                                // work can pick up again when the user comes back.
                                BaseActivity activity = ChatActionController.getInstance().getActivity();
                                if (activity != null) {
                                    activity.extraData = new JSONObject();
                                    JsonUtils.putObject(activity.extraData, "isAudioCall", isForCall);
                                    JsonUtils.putObject(activity.extraData, "data", data);
                                }

                                BaseActivity conferenceCallActivity = App.instance.conferenceCallActivity;
                                if (conferenceCallActivity != null) {
                                    conferenceCallActivity.extraData = new JSONObject();
                                    // Marks the conference screen's extraData with a source tag
                                    // that names the settings trip for the phone-state permission.
                                    JsonUtils.putString(conferenceCallActivity.extraData, "source", "FROM_SETTINGS_TO_GET_PHONE_STATE_PERMISSION");
                                }

                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", self.getPackageName(), null));
                                self.startActivity(intent);
                            }

                        });
                ChatActionController.getInstance().showOverlayPopup(popup, self.contentLayout, null, false, false, delegate);
            }
        }
    }

    /**
     * Creates an empty temp file named JPEG_<yyyyMMdd_HHmmss>_<random digits>.jpg in the app's
     * external Pictures folder, records its path in lastImagePath and returns it, or returns null
     * when there is no activity.
     */
    public File createImageFile() throws IOException {
        Activity activity = getActivity();
        if(activity == null) return null;
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds the random middle part so that two captures in the same second get
        // different names; a null directory falls back to the JVM temp directory.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Save a file:  path for use with ACTION_VIEW intents
        lastImagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * The observer is unregistered before the activity reference is cleared because
     * unregisterContactObserver looks up the activity through getActivity.
     */
    public void reset() {
        unregisterContactObserver();
        activityRef.set(null);
        instance = null;
    }

    /**
     * Returns the stored activity or, when none is stored, fetches the controller's activity and
     * caches it; returns null when neither exists.
     */
    public MainActivity getActivity() {
        AtomicReference<MainActivity> ref = PermissionsManager.activityRef;
        // Fall back to the main activity known to the controller
        if (ref.get() == null)
        {
            MainActivity activity = ChatActionController.getInstance().getActivity();
            if (activity ==null)
            {
                return null;
            }
            ref.set(activity);
        }
        return ref.get();
    }

    /**
     * Dispatches a grant result by request code to the matching handler, which answers the stored
     * callback and may replay the action that was waiting. Codes with no case here go to the
     * activity's onPermissionResult.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        final MainActivity activity = getActivity();
        // An empty results array means the request was interrupted, so nothing is dispatched and
        // every stored callback stays in place.
        if (grantResults.length == 0) {
            return;
        }
        if (activity != null)
            activity.callLaunched = true;

        // Each case sets granted itself; true only serves as the starting value for the loops that
        // require every entry.
        boolean granted = true;
        switch (requestCode) {
            case 0: {
                // Only the first entry decides, which is READ_MEDIA_IMAGES on API 32 and above or
                // WRITE_EXTERNAL_STORAGE below.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The activity serves as the loader callbacks, and galleryBundle carries the
                    // selection made in requestGalleryAccess.
                    if (activity != null)
                        LoaderManager.getInstance(activity).restartLoader(0, galleryBundle, activity);

                    NotificationHub.notifyEvent("EXTERNAL_STORAGE_GRANTED");

                    if (pendingPhoto) {
                        // A photo relaunch reuses the saved options, then resets them so the next
                        // capture starts from the defaults.
                        launchCameraDefault(false, activity, false, isFromProfileSettings, purpose, isForEvents);
                        isFromProfileSettings = false;
                        purpose = "";
                        isForEvents = false;
                        pendingPhoto = false;
                    } else if (pendingVideo) {
                        // The video relaunch goes through launchCameraPending, which uses default
                        // options rather than the saved ones.
                        launchCameraPending(true);
                        pendingVideo = false;
                    }
                }
                break;
            } // end gallery

            case 2: {
                // Always true at this point since empty results already returned; the loop then
                // needs every entry granted, e.g. {GRANTED, DENIED} gives false.
                granted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    if (mediaCallback != null) {
                        mediaCallback.onResult(true);
                        mediaCallback = null;
                    }
                } else {
                    if (mediaCallback != null) {
                        mediaCallback.onResult(false);
                        mediaCallback = null;
                    }
                    // A denial also offers the camera and media settings popup, which only appears
                    // when the system will not show the dialog again.
                    showPermissionSettingsDialog(true, false);
                }
                break;
            } // end storage

            // Camera requests may bundle storage permissions (see launchCameraWithOptions), so
            // every entry must be granted.
            case 100: {
                granted = grantResults.length > 0;
                for( int grantResult : grantResults)
                {
                    granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
                }

                // Check if we process callbacks
                if (cameraCallback != null) {
                    // The callback is answered before any relaunch, so it sees the result before
                    // the camera opens.
                    cameraCallback.onResult(granted);
                    cameraCallback = null;
                }

                // Process next permission requests
                if (granted) {
                    if (pendingPhoto) {
                        launchCameraDefault(false, activity, false, isFromProfileSettings, purpose, isForEvents);
                        isFromProfileSettings = false;
                        purpose = "";
                        isForEvents = false;
                        pendingPhoto = false;
                    } else if (pendingVideo) {
                        // pendingVideo is not cleared here; launchCameraWithOptions sets it again
                        // and clears it itself right before it starts the camera.
                        launchCameraPending(true);
                    }
                } else {
                    showPermissionSettingsDialog(true, false);
                }
                break;
            } // end camera

            case 9: {
                // Only RECORD_AUDIO was requested under code 9, so the first entry decides.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if( granted) {
                    if (!CallLogManager2.getInstance().isInCall)
                    {
                        startAudioCallNoCallback(this.pendingCallObject);
                    }
                }
                else {
                    if (audioCallback != null) {
                        audioCallback.onResult(false);
                        audioCallback = null;
                    }
                    // On denial the ringtone stops and a pending incoming Call is declined through
                    // the bus, so the caller is not left ringing.
                    Toast.makeText(activity, ThemeHelper.getString("microphone_permission_denied"), Toast.LENGTH_LONG).show();
                    // to stop ringing tone
                    ETNotificationManager.INSTANCE.stopCallRingtone();
                    // Decline the pending call
                    if( this.pendingCallObject instanceof Call)
                    {
                        Call call = (Call) this.pendingCallObject;
                        BusSingleton.INSTANCE.postAction(ServiceMessages.declineCall(call));
                    }
                }
                break;
            } // end

            case 8: {
                // Every entry must be granted; e.g. {RECORD_AUDIO granted, CAMERA denied} counts
                // as a denial.
                granted = true;
                for (int grantResult : grantResults) {
                    granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
                }

                if (granted) {
                    if (pendingVideo) {
                        // A video capture that was waiting for microphone access resumes here.
                        launchCameraPending(true);
                    }

                    // The callback is not cleared here, so it stays stored until the next
                    // recording request replaces it.
                    if (audioCallback != null) {
                        audioCallback.onResult(true);
                    }
                    NotificationHub.notifyEvent("NOTIFY_RECORDING_GRANTED");
                } else {
                    Toast.makeText(activity, ThemeHelper.getString("audio_permission"), Toast.LENGTH_LONG).show();
                    if (audioCallback != null) {
                        audioCallback.onResult(false);
                    }
                }
                break;
            } // end audio

            case 1: {
                int size = grantResults.length;
                // Index 0 is the camera and index 1 the microphone, in the order
                // startConferenceCall requested them.
                granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Camera granted but microphone denied follows the same decline steps as a
                    // camera denial and returns early, before cameraCallback is cleared.
                    if (size > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                        if (cameraCallback != null)
                            cameraCallback.onResult(false);
                        Toast.makeText(activity, ThemeHelper.getString("microphone_permission_denied"), Toast.LENGTH_LONG).show();
                        // to stop ringing tone
                        ETNotificationManager.INSTANCE.stopCallRingtone();
                        // Decline the pending call
                        if( this.pendingCallObject instanceof Call)
                        {
                            Call call = (Call) this.pendingCallObject;
                            BusSingleton.INSTANCE.postAction(ServiceMessages.declineCall(call));
                        }
                        return;
                    }

                    // Replays when only one result arrived and no call is in progress, or when
                    // both arrived granted; e.g. {GRANTED, GRANTED} replays the parked call with a
                    // null callback, keeping the stored one.
                    if ((!CallLogManager2.getInstance().isInCall && size == 1) ||
                            (size == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                        startConferenceCallNoCallback(this.pendingCallObject);
                    }
                } else {
                    if (cameraCallback != null)
                        cameraCallback.onResult(false);
                    Toast.makeText(activity, ThemeHelper.getString("camera_permission_denied"), Toast.LENGTH_LONG).show();
                    // to stop ringing tone
                    ETNotificationManager.INSTANCE.stopCallRingtone();
                    // Decline the pending call
                    if( this.pendingCallObject instanceof Call)
                    {
                        Call call = (Call) this.pendingCallObject;
                        BusSingleton.INSTANCE.postAction(ServiceMessages.declineCall(call));
                    }
                }

                // Cleared on every path that reaches this line, whether or not the call was
                // replayed.
                cameraCallback = null;
                break;
            } // end conference call

            case 7: {
                granted = grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Goes back through the request method, which now finds fine location held and
                    // answers and clears the callback.
                    requestLocationPermission(locationCallback);
                } else {
                    if (locationCallback != null) {
                        locationCallback.onResult(false);
                        locationCallback = null;
                    }
                    showPermissionSettingsDialog(false, true);
                }
                break;
            } // end location


            // Read Calendar permission
            case 55: {
                // The first entry is WRITE_CALENDAR, the permission requestCalendarPermission
                // checks.
                granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    if (calendarCallback != null) {
                        calendarCallback.onResult(true);
                        calendarCallback = null;
                    }
                } else {
                    if (calendarCallback != null) {
                        calendarCallback.onResult(false);
                        calendarCallback = null;
                    }
                    // With both flags false the settings popup uses the calendar message.
                    showPermissionSettingsDialog(false, false);
                }
                break;
            } // End calendar request
            case 101: {
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    contactsPermitted = true;

                    // Register and start contact detection
                    if (contactObserver == null) {
                        contactObserver = new ContactsObserver();
                    }

                    if (activity != null) {
                        activity.getContentResolver().registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI,
                            true,
                            contactObserver
                        );
                    }

                    // Same contact preparation call as the already-granted path in
                    // requestContactsPermission.
                    ContactSyncManager.getInstance().prepareContacts(false, true);
                } else {
                    // Hide the loader as the permission was denied
                    LoaderPopupView.getInstance().hide();
                    if(activity != null) {
                        // After a denial, false here means the system will not show the contacts
                        // dialog again.
                        contactsPermitted = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS);
                    }

                }

                // Called for grant and denial alike, with the final granted value.
                PermissionCallback callback = this.contactsCallback;
                if(callback != null)
                    callback.onResult(granted);
                break;
            }
            case 91: {
                // Single-permission requests decide from the first entry and clear their callback
                // after it fires.
                granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (phoneStateCallback != null) {
                    phoneStateCallback.onResult(granted);
                }
                phoneStateCallback = null;
                break;
            }
            case 1001: {
                granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (bluetoothCallback != null) {
                    bluetoothCallback.onResult(granted);
                }
                bluetoothCallback = null;
                break;
            }
            case 1002: {
                granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (pendingCallback != null) {
                    pendingCallback.onResult(granted);
                }
                pendingCallback = null;
                break;
            }
            default: {
                if (activity != null) {
                    // Codes this class does not handle, such as 77 from requestStorageForBitmap,
                    // go to the activity's own handler.
                    activity.onPermissionResult(requestCode, permissions, grantResults);
                }
                break;
            }
        }
    }

    // Audio storage
    public boolean hasAudioStorageAccess() {
        // Uses the application context, so the check works with no activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            return ContextCompat.checkSelfPermission(App.instance,
                    Manifest.permission.READ_MEDIA_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(App.instance,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    public boolean hasCameraPermission(BaseActivity activity) {
        // Below M camera access is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    // Image storage
    public boolean hasImageStorageAccess() {
        // Both image and video read access are required on API 32 and above, so holding just one
        // reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            return ContextCompat.checkSelfPermission(App.instance, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(App.instance, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(App.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Looks up a per-media setting under MEDIA_VISIBILITY_ plus the id; a null or empty id always
     * counts as visible. For example a stored 0 with the global MEDIA_VISIBILITY preference false
     * is hidden, while any stored value other than 0 or 2 is visible whatever the global setting.
     */
    public boolean isMediaHidden(String mediaId) {
        if (mediaId == null || mediaId.isEmpty()) {
            return false;
        }
        AppPreferences preferences = AppPreferences.instance;
        int mediaVisability = preferences.getJsonInt("MEDIA_VISIBILITY_" + mediaId);
        // If explicitly set to HIDE (2), or if inherit (0) and the global setting is OFF, return true (Hidden)
        return (mediaVisability == 2) || (mediaVisability == 0 && !preferences.getBoolean("MEDIA_VISIBILITY", true));
    }

    public boolean hasContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Prefers the activity context and falls back to the application context, so the check
            // still works before setActivity is called.
            Context ctx = getActivity();
            if (ctx == null) ctx = App.instance.getApplicationContext();
            if (ctx == null) return false;
            return ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Below API 31 this always reports true, which makes requestPhoneStatePermission answer at
     * once there.
     */
    public boolean hasPhoneStatePermission(BaseActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    // Audio
    public boolean hasRecordingPermission() {
        // Reports false, with an error log, when no activity can be found.
        return isRecordingGranted(getActivity());
    }

    public boolean isRecordingGranted(BaseActivity activity) {
        if (activity == null) {
            Logger2.error(TAG, "isRecordingGranted:activity is null");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public boolean canRecordWithStorage() {
        // Uses the audio storage check, which means READ_MEDIA_AUDIO on API 32 and above.
        return hasRecordingPermission() && hasAudioStorageAccess();
    }

    public void readAppActivity() {
        MainActivity activity = App.instance.mainActivity;
    }

    /**
     * Adds the camera to the request only for video and never asks for storage.
     */
    public void requestRecordingWithCallback(
            PermissionCallback callback,
            String message,
            BaseActivity activity,
            boolean isVideo
    ) {
        requestRecordingPermission(
                callback,
                message,
                activity,
                isVideo,
                false
        );
    }

    /**
     * Replay entry used by code 1; the null callback leaves cameraCallback as it was.
     */
    protected void startConferenceCallNoCallback(Object callData) {
        startConferenceCall(callData, null);
    }

    /**
     * Relaunches with default options, so saved profile, purpose and events settings are not used.
     */
    public void launchCameraPending(boolean isVideo) {
        launchCamera(isVideo, getActivity());
    }

    public void launchCamera(boolean isVideo, Activity activity) {
        launchCameraDefault(isVideo, activity, false, false, "", false);
    }

    /**
     * An aspect of 0 by 0 is passed on as aspectRatioX and aspectRatioY in the camera's JSON
     * extras.
     */
    public void launchCameraDefault(boolean isVideo, Activity activity, boolean isNeedAudioRecordPermission, boolean isFromProfileSettings, String purpose, boolean isForEvents) {
        launchCameraWithOptions(isVideo,activity,isNeedAudioRecordPermission,isFromProfileSettings,purpose,isForEvents,0,0);
    }

    public void requestContactsDefault() {
        requestContactsUnlessDeleted(false, null);
    }

    public void requestContacts(PermissionCallback callback) {
        requestContactsAfterPopup(callback, false, null);
    }

    /**
     * Shows the ChatActionController contacts prompt first and asks the system only after its
     * positive button; the negative button does nothing, so the callback is not called on that
     * path.
     */
    public void requestContactsAfterPopup(PermissionCallback callback, boolean showAsPopup, String callerName) {
        final PermissionCallback finalCallback = callback;
        final boolean finalShowAsPopup = showAsPopup;
        final String finalCallerName = callerName;
        ChatActionController.getInstance().requestContactsPermission(true, new PopupFactory.PopupListener() {
            @Override
            public void onNegative(PopupFactory.Popup popupFactory) {
            }

            @Override
            public void onPositive(PopupFactory.Popup popupFactory) {
                requestContactsPermission(finalCallback, finalShowAsPopup, finalCallerName);
            }
        });

    }

    // Default
    public void requestContactsSimple(PermissionCallback callback) {
        requestContactsPermission(callback, false, null);
    }

    /**
     * Images and videos only; on API 32 and above audio access is neither checked nor requested.
     */
    public void requestMediaAll(PermissionCallback callback) {
        requestMediaPermission(FileType.IMAGES_AND_VIDEOS, callback);
    }

    public void requestGalleryForPath(String selectedPath) {
        requestGalleryAccess(getActivity(), selectedPath);
    }

    /**
     * Replay entry used by code 9; the null callback leaves audioCallback as it was.
     */
    protected void startAudioCallNoCallback(Object callData) {
        startAudioCall(callData, null);
    }

    /**
     * The legacy flag sends every call through the media scan broadcast rather than a MediaStore
     * insert.
     */
    public void addImageToGalleryDefault(String currentPhotoPath, String name) {
        addImageToGallery(currentPhotoPath, name, true);
    }

    public void requestPhoneStateDefault(BaseActivity self, Object data, boolean isForCall, PermissionCallback callback) {
        requestPhoneStatePermission(self,data,isForCall,callback,null);
    }

    public Bundle getGalleryBundle() {
        return this.galleryBundle;
    }

    /**
     * Checks READ_CALENDAR only, while requestCalendarPermission checks WRITE_CALENDAR.
     */
    public boolean hasCalendarPermission() {
        Context context = App.instance;

        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }
}
