/*
 * Full-screen capture screen that takes a photo or records a video with the CameraView library,
 * lets the user review, crop or retake a photo, and offers a swipe-up gallery for picking existing
 * images instead. onCreate builds every view in code and reads the JSON "data" intent extra, which
 * chooses picture or video mode and either the profile-settings crop flow or the chat gallery
 * flow; applyLayout then sizes the views. A tap takes a picture, which onPictureTaken writes to
 * pictureFile and shows with the confirm panel; a long press switches to video and records, timed
 * by recordTimer, until a second tap or the time limit. Results leave through setResult and
 * finish: RESULT_OK with a photo path, result code 1 for gallery picks, and for video a
 * NotificationHub dispatch plus the ChatActionController listener. Gallery rows arrive as a Cursor
 * through NotificationHub and are turned into JSON on a worker thread before both gallery views
 * are fed on the UI thread.
 */
package com.ixnenex.octochat.activites;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.CommonUtils;
import app.config.ThemeHelper;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.error.DebugLog;
import app.gallery.SelectableGalleryView;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.call2.MediaTransfer;
import app.events2.NotificationHub;
import app.listener.PermissionCallback;
import app.touch.RecyclerTouchListener;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.engine.offset.Reference;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.ShapedIconView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.chat.components.MediaItemView;
import com.ixnenex.octochat.views.chat.components.MediaStripView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaFileHelper;

import zoom.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.FileCallback;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.engine.CameraEngine;
import com.otaliastudios.cameraview.internal.CropHelper;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraActivity extends BaseActivity implements NotificationHub.NotificationListener, View.OnTouchListener {
   /**
    * Minimum vertical travel, 15 dp in pixels, before a finger movement counts as a gallery drag
    * in onTouch; smaller movements neither move the panel nor slide it on release.
    */
   private static final int dragThreshold = CommonUtils.dpIntToPx(15);
   /**
    * Latest Cursor from a NOTIFY_GALLERY_VIEW notification; the worker thread reads it, and a
    * notification without data swaps this kept cursor back into the strip.
    */
   Cursor galleryCursor;
   /**
    * Worker that builds the gallery list; a new cursor replaces and interrupts it, and
    * onBackPressed interrupts it before leaving.
    */
   Thread galleryThread;
   private ZoomImageView imagePreview;
   private TextView hintText;

   private FrameLayout dimOverlay;
   private FrameLayout bottomPanel;
   private FrameLayout controlsRow;
   private IconButton flashButton;
   private ShapedIconView captureButton;
   private IconButton switchCameraButton;
   private FrameLayout actionPanel;
   private LabeledButton doneButton;
   private LabeledButton retryButton;
   private IconButton timerLabel;
   private BaseView confirmPanel;
   private IconButton cropBackButton;
   private IconButton editButton;
   private CropImageView cropView;
   private Bitmap capturedBitmap;
   /**
    * Raw screen Y where the current touch began, compared with the current raw Y to tell a drag
    * from a tap and to find its direction.
    */
   private int touchStartY;
   MediaStripView mediaStrip;
   SelectableGalleryView galleryPanel;
   /**
    * Y below which the panel stops following the finger, computed in applyLayout as screenHeight
    * minus the bottom panel height; it is also the divisor in computeAlpha.
    */
   private int slideRange;
   private JSONObject intentData;
   private boolean isFromProfileSettings;
   private boolean ignoreVideo;
   private boolean isForEvents;
   /**
    * Read from the gallery panel in setupGallery, so it stays 0 in the profile-settings flow,
    * where no gallery is built.
    */
   private int screenHeight;
   /**
    * Recording limit in seconds, checked by recordTimer after each tick.
    */
   private static int maxVideoSeconds = 120;

   private boolean isRecording = false;
   /**
    * Whole seconds of the current recording, advanced once per tick and set back to 0 by
    * stopRecording.
    */
   private int recordSeconds = 0;
   private final String logTag = CameraActivity.class.getSimpleName();
   /**
    * Pointers counted down minus up by onTouch; a -1 coordinate below means no start point is
    * recorded for that pointer.
    */
   private int pointerCount = 0;
   private float firstPointerX = -1F;
   private float firstPointerY = -1F;
   private float secondPointerX = -1F;
   private float secondPointerY = -1F;
   /**
    * Distance between the two pointers when the second one went down, the baseline for
    * isPinchGesture.
    */
   private float pinchStartDistance = 0;
   /**
    * Platform touch slop in pixels, set in onCreate and used by both movement checks.
    */
   private int touchSlop = 0;
   /**
    * Once-per-second tick that updates the recording time label and ends the recording at
    * maxVideoSeconds.
    */
   private Runnable recordTimer = new Runnable() {
      @Override
      public void run() {
         // Guard for a tick that was already queued when recording stopped.
         if(!isRecording) {
            MainThread.INSTANCE.removeCallbacks(this);
            return;
         }
         String zero = CommonUtils.formatInt(0);
         // Hours come from the count before this tick's increment: two zeros below 3600 seconds,
         // otherwise one zero digit in front of the hour value.
         String formattedHours = (recordSeconds < 3600)?(zero + zero):(zero + CommonUtils.formatInt(recordSeconds/3600));
         // Pre-increment, so the tick adds its second before formatting and the first run shows
         // 00:00:01. Example: recordSeconds 74 becomes 75, minutes 1 padded to 01, seconds 15,
         // label 00:01:15.
         String formattedMinutes = CommonUtils.formatInt(++recordSeconds/60);
         formattedMinutes = (formattedMinutes.length() < 2)?(zero + formattedMinutes):formattedMinutes;
         String formattedSeconds = CommonUtils.formatInt(recordSeconds%60);
         formattedSeconds = (formattedSeconds.length() < 2)?(zero + formattedSeconds):formattedSeconds;
         String formattedTime = formattedHours + ":" + formattedMinutes + ":" + formattedSeconds;

         timerLabel.setText(formattedTime);
         // Rescheduled before the limit check; stopRecording removes this callback, so the 120th
         // tick, showing 00:02:00, is the last.
         MainThread.INSTANCE.runDelayed(this, 1000);

         if(recordSeconds >= maxVideoSeconds) {
            stopRecording();
         }
      }
   };
   /**
    * Flash choice from the flash button, OFF or TORCH; it reaches the camera only when
    * capturePhoto or switchToVideoMode applies it.
    */
   private Flash flashMode;
   private Mode mode;
   private MyCameraView cameraView;
   /**
    * Holds the white overlay animation that capturePhoto starts before a front-camera picture.
    */
   private Animation fadeAnimation;
   /**
    * Target for the next photo, created by capturePhoto; onFileReady replaces it with the file
    * actually written, and finishWithResult and onEditTapped read it.
    */
   private File pictureFile;
   /**
    * Output file of the current or last recording, read by onVideoTaken and deleted by
    * deleteVideoFile on back.
    */
   private File videoFile;

   /**
    * Runs on the UI thread through onNotification. For NOTIFY_GALLERY_VIEW with a Cursor it stops
    * any earlier worker and starts one that turns the cursor into a JSON media list, then hands
    * that list to the strip and to the gallery panel as a single album; with null data it swaps
    * the kept cursor back into the strip. Nothing happens before setupGallery has created both
    * views.
    */
   private void handleNotification(String action, Object data) {
      switch(action) {
         case "NOTIFY_GALLERY_VIEW":
            if(mediaStrip == null || galleryPanel == null) { return; }
            if(data != null) {
               galleryCursor = (Cursor) data;
               // Interrupting only stops the old worker if it has not yet passed its check below;
               // a build already past it still finishes and posts its result.
               if(galleryThread != null) {
                  galleryThread.interrupt();
                  galleryThread = null;
               }
               galleryThread = new Thread(new Runnable() {
                  @Override
                  public void run() {
                     // Reads the shared field, which is only reassigned on the UI thread.
                     if(galleryThread == null || galleryThread.isInterrupted()) { return; }
                     // The cursor walk runs here, off the UI thread.
                     final JSONArray dataSource = ChatMessageManager.getInstance().buildMediaList(galleryCursor);
                     // View updates must happen on the UI thread, so the finished list is posted
                     // back.
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           mediaStrip.setDataSource(dataSource);
                           // The panel takes one album object: a localized "gallery" name under
                           // albumName and the list under albumData.
                           JSONObject object = new JSONObject();
                           JsonUtils.putString(object, "albumName", ThemeHelper.getString("gallery"));
                           JsonUtils.putObject(object, "albumData", dataSource);
                           galleryPanel.setData(object);
                        }
                     });
                  }
               });
               galleryThread.start();
            } else {
               // With no new cursor, the one kept from the last notification is swapped back in.
               mediaStrip.swapCursor(galleryCursor);
            }
            break;
         case "CHANGE_THEME":
            applyTheme(ThemeHelper.theme);
            break;
      }
   }

   /**
    * Gives every view FrameLayout parameters from dp constants, the current mode and the flow
    * flags. onCreate calls it once and switchToVideoMode calls it again, since video mode changes
    * the bottom panel height and the capture button size.
    */
   private void applyLayout() {
      // SHARED DP VALUES
      final int topBottomMargin = CommonUtils.dpIntToPx(16);
      final int timeLabelTopPadding = CommonUtils.dpIntToPx(24);
      int hintTopMargin = CommonUtils.dpIntToPx(24);
      final int hintVideoHeight = CommonUtils.dpIntToPx(13);
      final int hintBottomMargin = CommonUtils.dpIntToPx(32);
      final int buttonSize = CommonUtils.dpIntToPx(52);
      final int videoDoneTitleWidth = CommonUtils.dpIntToPx(80);
      final int videoViewTopBottomMargin = CommonUtils.dpIntToPx(60);
      final int confirmDialogWidth = CommonUtils.dpIntToPx(80);
      int cameraButtonSize = CommonUtils.dpIntToPx(72);
      final int stripHeight;
      int desiredHeight;

      // The hint's 13 dp line and its 24 dp margin count only while the hint is visible.
      if(hintText != null && hintText.getVisibility() == View.VISIBLE) {
         desiredHeight = hintVideoHeight;
      } else {
         hintTopMargin = 0;
         desiredHeight = 0;
      }

      // Bottom panel height in picture mode. With the hint shown: 13 + 24 + 16 + 72 + 24 = 149 dp;
      // with it hidden: 136 dp.
      int availableHeight = desiredHeight + timeLabelTopPadding + topBottomMargin + cameraButtonSize + timeLabelTopPadding;

      // In video mode the panel is a fixed 178 dp and the capture button frame fills that height.
      if(mode == Mode.VIDEO) {
         availableHeight = CommonUtils.dpIntToPx(178);
         cameraButtonSize = availableHeight;
      }

      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

      // MAIN LAYOUT
      // Set Layout Params
      if(isFromProfileSettings && !isForEvents) {
         layoutParams.topMargin = videoViewTopBottomMargin;
         layoutParams.bottomMargin = videoViewTopBottomMargin;
      }

      cameraView.setLayoutParams(layoutParams);
      imagePreview.setLayoutParams(layoutParams);
      cropView.setLayoutParams(layoutParams);

      layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      dimOverlay.setLayoutParams(layoutParams);

      // TIME LABEL
      final int titleIconTotalWidth = CommonUtils.dpIntToPx(7);
      layoutParams = new FrameLayout.LayoutParams(videoDoneTitleWidth, CommonUtils.dpIntToPx(29));
      layoutParams.topMargin = topBottomMargin;
      layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      timerLabel.setLayoutParams(layoutParams);
      // Sized with the placeholder text so the label has the shape of the time recordTimer writes.
      timerLabel.layoutIconAndText(videoDoneTitleWidth, titleIconTotalWidth, titleIconTotalWidth, placeholderTime(), 17, -1, 10);
      timerLabel.applyFont(timerLabel.getLabel(), 0, 10, -1);

      // MEDIA STRIP + GALLERY
      if(mediaStrip != null) {
         // The strip height is added so the controls sit beneath the strip inside the same panel.
         stripHeight = mediaStrip.getFrameHeight();
         availableHeight += stripHeight;

         layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, stripHeight);
         layoutParams.setMarginStart(CommonUtils.dpIntToPx(4));
         mediaStrip.setLayoutParams(layoutParams);

         layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
         galleryPanel.setLayoutParams(layoutParams);

         // Example: screenHeight 2000 px and a bottom panel of 600 px give slideRange 1400, so a
         // drag moves the panel only while the finger is above y 1400.
         slideRange = screenHeight - availableHeight;
         // Parks the panel at screenHeight, out of view, until a drag brings it up.
         setGalleryOffset(screenHeight); // Starting location
      } else {
         stripHeight = 0;
      }

      // BOTTOM PANEL
      layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, availableHeight);
      if(isFromProfileSettings && !isForEvents) { layoutParams.bottomMargin = hintBottomMargin; }
      layoutParams.gravity = Gravity.BOTTOM;
      bottomPanel.setLayoutParams(layoutParams);

      layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      // In picture mode the controls sit below the strip plus 24 dp; in video mode they sit at the
      // bottom of the panel.
      if(mode != Mode.VIDEO) {
         layoutParams.topMargin = stripHeight + timeLabelTopPadding;
      } else {
         layoutParams.gravity = Gravity.BOTTOM;
      }
      controlsRow.setLayoutParams(layoutParams);

      // FLASH BUTTON
      layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
      layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
      layoutParams.setMarginStart(topBottomMargin);
      flashButton.setLayoutParams(layoutParams);
      flashButton.layoutIconFlipped(hintBottomMargin, hintBottomMargin, Gravity.CENTER_VERTICAL | Gravity.END, false);

      // CAPTURE BUTTON
      layoutParams = new FrameLayout.LayoutParams(cameraButtonSize, cameraButtonSize);
      layoutParams.gravity = Gravity.CENTER;
      captureButton.setLayoutParams(layoutParams);
      if(mode == Mode.VIDEO) {
         // Video mode keeps the 178 dp frame but draws an 80 dp circle; picture mode fills the
         // whole 72 dp frame.
         captureButton.setCircleSize(cameraButtonSize, CommonUtils.dpIntToPx(80), Gravity.CENTER);
      } else {
         captureButton.setCircleSize(cameraButtonSize, cameraButtonSize, Gravity.CENTER);
      }

      // SWITCH CAMERA BUTTON
      layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
      layoutParams.setMarginEnd(topBottomMargin * 2);
      layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
      switchCameraButton.setLayoutParams(layoutParams);
      switchCameraButton.layoutIconFlipped(hintBottomMargin, hintBottomMargin, Gravity.CENTER_VERTICAL | Gravity.END, false);

      // HINT TEXT
      layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.bottomMargin = hintTopMargin;
      layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
      hintText.setLayoutParams(layoutParams);
      hintText.setGravity(Gravity.CENTER);

      // CONFIRM PANEL
      availableHeight = CommonUtils.dpIntToPx(88);
      desiredHeight = CommonUtils.dpIntToPx(56);
      layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, availableHeight);
      layoutParams.gravity = Gravity.BOTTOM;
      if(isFromProfileSettings && !isForEvents) {
         layoutParams.bottomMargin = videoViewTopBottomMargin + timeLabelTopPadding;
      } else {
         layoutParams.bottomMargin = hintBottomMargin;
      }
      confirmPanel.setLayoutParams(layoutParams);

      // CROP BACK BUTTON
      layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
      layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
      layoutParams.setMarginStart(topBottomMargin);
      cropBackButton.setLayoutParams(layoutParams);
      cropBackButton.setIconSize(hintBottomMargin, hintBottomMargin, Gravity.CENTER);

      // EDIT BUTTON
      layoutParams = new FrameLayout.LayoutParams(confirmDialogWidth, availableHeight);
      layoutParams.gravity = Gravity.CENTER;
      editButton.setLayoutParams(layoutParams);
      editButton.layoutIconFlipped(desiredHeight, desiredHeight, Gravity.CENTER, false);

      // CROP ACTION PANEL
      availableHeight = CommonUtils.dpIntToPx(64);
      final int labeledButtonHeight;
      if(isForEvents) {
         availableHeight = CommonUtils.dpIntToPx(44);
         labeledButtonHeight = CommonUtils.dpIntToPx(44);
      } else {
         labeledButtonHeight = videoViewTopBottomMargin;
      }
      layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, availableHeight);
      layoutParams.gravity = Gravity.BOTTOM;
      actionPanel.setLayoutParams(layoutParams);

      // RETRY BUTTON
      layoutParams = new FrameLayout.LayoutParams(confirmDialogWidth, labeledButtonHeight);
      layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
      retryButton.setLayoutParams(layoutParams);

      // DONE BUTTON
      layoutParams = new FrameLayout.LayoutParams(confirmDialogWidth, labeledButtonHeight);
      layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
      doneButton.setLayoutParams(layoutParams);
   }

   /**
    * Writes the bitmap into a folder named dir under the app's internal files directory, as PNG
    * when the file name maps to a png type and as JPEG otherwise. Returns null when any argument
    * is null or the folder can't be created; finishWithResult takes null as the cue to use
    * doneButton.getImageUri instead.
    */
   private File saveBitmap(Bitmap bitmap, String fileName, String dir) {
      if(bitmap == null || dir == null || fileName == null) { return null; }
      File filePath = new File(ContextHost.INSTANCE.getContext().getFilesDir(), dir);
      FileOutputStream output = null;
      File destinationFile = null;

      if(!filePath.exists()) {
         if(!filePath.mkdirs()) {
            Logger.debug(logTag, "---> Couldn't create target folder!!");
            return null;
         }
      }
      try {
         destinationFile = new File(filePath, fileName);
         // The format follows the file name's extension; finishWithResult passes only .png names.
         String mimeType = MediaTransfer.getMimeType(destinationFile.getAbsolutePath());
         String extension = MediaFileHelper.getExtensionFromMime(mimeType);

         Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
         if(extension != null && extension.equalsIgnoreCase("png")) {
            format = Bitmap.CompressFormat.PNG;
         }

         output = new FileOutputStream(destinationFile);
         // Quality 100 is the JPEG maximum; PNG is lossless and ignores it.
         bitmap.compress(format, 100, output);
         output.close();
      } catch(IOException exception) {
         Logger.debug(logTag, "Saving received message failed with IO exception");
         DebugLog.logError(exception);
      }

      return destinationFile;
   }

   /**
    * Wires the camera callbacks and the control buttons. onCreate calls it once, after mode is
    * read from the intent, so the camera starts in that mode with flash off and no zoom. When
    * camera permission is missing it asks PermissionsManager to launch the pending camera request
    * and passes whether video mode is in use.
    */
   private void setupCameraListeners() {
      flashMode = Flash.OFF;
      cameraView.setZoom((float) 0);
      cameraView.setMode(mode);

      cameraView.addCameraListener(new CameraListener() {
         @Override
         public void onPictureTaken(@NonNull PictureResult result) {
            super.onPictureTaken(result);

            // Flash goes off once the shot is done, so a torch does not stay lit during review.
            cameraView.setFlash(Flash.OFF);
            bottomPanel.setVisibility(View.GONE);

            // Writing is asynchronous; the preview switch waits for the file.
            result.toFile(pictureFile, new FileCallback() {
               @Override
               public void onFileReady(@Nullable File file) {
                  // A null file means the write failed; nothing further is shown.
                  if(file == null) { return; }
                  pictureFile = file;

                  dimOverlay.setVisibility(View.GONE);
                  cameraView.setVisibility(View.INVISIBLE);
                  imagePreview.setVisibility(View.VISIBLE);
                  confirmPanel.show();

                  try {
                     DisplayMetrics metrics = CommonUtils.getDisplayMetrics();
                     // Decodes a display-sized bitmap for the zoomable preview and keeps it in
                     // capturedBitmap; the file, not this bitmap, feeds cropping and the result.
                     result.toBitmap(metrics.widthPixels, metrics.heightPixels, new BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                           capturedBitmap = bitmap;
                           ImageLoader.loadBitmapNoCrop(bitmap, imagePreview);
                        }
                     });
                  } catch(java.lang.UnsupportedOperationException exception) {
                     DebugLog.logError(exception);
                  }
               }
            });
         }

         @Override
         public void onVideoTaken(@NonNull VideoResult videoResult) {
            super.onVideoTaken(videoResult);

            // Results that arrive once the activity is finishing or destroyed are dropped.
            if(isFinishing() || isDestroyed()) { return; }
            if(videoFile == null) { return; }

            videoResult.getFile();
            String videoPath = videoFile.getAbsolutePath();

            // Under scoped storage the path is replaced by MediaFileHelper's upload path for the
            // video and the local recording is deleted.
            if(MediaFileHelper.isScopedStorage()) {
               videoPath = MediaFileHelper.getUploadRealPath(Uri.parse(videoPath), "video", false);
               videoFile.delete();
            }

            // Result shape: isVideo true and the file path under data.
            JSONObject videoObject = new JSONObject();
            JsonUtils.putObject(videoObject, "isVideo", true);
            JsonUtils.putString(videoObject, "data", videoPath);

            // The hub dispatch and the ChatActionController listener get the same object; the
            // listener is released after this one use.
            NotificationHub.dispatch("RECEIVE_PHOTO_FROM_CAMERA", videoObject);

            if(ChatActionController.getInstance().listener != null) {
               ChatActionController.getInstance().listener.onObjectResult(videoObject);
               ChatActionController.getInstance().releaseListeners();
            }

            finish();
         }

         @Override
         public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
         }

         @Override
         public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();
         }
      });

      captureButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            capturePhoto();
         }
      });

      // Long press starts video only when video is allowed and the screen is not already in video
      // mode; otherwise it acts like a tap, so in video mode it starts or stops recording.
      // Returning true consumes the press, so no click follows.
      captureButton.setOnLongClickListener(new View.OnLongClickListener() {

         @Override
         public boolean onLongClick(View view) {
            if(!ignoreVideo && mode != Mode.VIDEO) {
               startRecordingWithPermission();
            } else {
               capturePhoto();
            }
            return true;
         }
      });

      // Toggles between OFF and TORCH and swaps the icon; the camera picks up the new value at the
      // next capture.
      flashButton.setOnTapListener(new IconButton.OnTapListener() {
         @Override
         public void onTap(BaseView currentView) {
            if(flashMode == Flash.OFF) {
               flashMode = Flash.TORCH;
               flashButton.setIconResource(ThemeHelper.getThemedIcon("flash_on"), 0);
               Facing cameraFacing = cameraView.getFacing();
               if(cameraFacing == Facing.FRONT) {
               }
            } else {
               flashMode = Flash.OFF;
               flashButton.setIconResource(ThemeHelper.getThemedIcon("flash_off"), 0);
            }
         }
      });

      switchCameraButton.setOnTapListener(new IconButton.OnTapListener() {
         @Override
         public void onTap(BaseView currentView) {
            switchCamera();
         }
      });

      if(!PermissionsManager.getInstance().hasCameraPermission(this)) {
         PermissionsManager.getInstance().launchCameraPending(mode == Mode.VIDEO);
      }
   }

   /**
    * Moves the panel to the given Y and fades it by computeAlpha; called for each move event while
    * dragging and at the end of an opening slide.
    */
   private void updateGalleryOffset(float offset) {
      float alpha = computeAlpha(offset);
      galleryPanel.setAlpha(alpha);
      galleryPanel.setTranslationY(offset);
   }

   /**
    * Acts only while recording. stopVideo makes the camera finish the file and report it through
    * onVideoTaken; removing the timer and zeroing the count lets the next recording start from
    * 00:00:00.
    */
   private void stopRecording() {
      cameraView.getVideoBitRate();
      if(isRecording) {
         cameraView.stopVideo();
         isRecording = false;
         MainThread.INSTANCE.removeCallbacks(recordTimer);
         recordSeconds = 0;
         // Turn off flash torch after video recording is stopped
         cameraView.setFlash(Flash.OFF);
      }
   }

   /**
    * Order matters: setMode comes first so the capturePhoto call takes the video branch and starts
    * recording instead of taking a picture, and applyLayout then resizes for mode VIDEO. The strip
    * slides off-screen and the touch listeners are removed, so drags can't open the gallery while
    * recording.
    */
   private void switchToVideoMode() {
      setMode(Mode.VIDEO);
      timerLabel.show();
      timerLabel.setText(placeholderTime());
      flashButton.hide();
      hintText.setVisibility(View.INVISIBLE);

      capturePhoto();
      applyLayout();

      if(mediaStrip != null) {
         mediaStrip.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(250).translationY(screenHeight);
         mediaStrip.setOnTouchListener(null);
      }
      cameraView.setOnTouchListener(null);
      cameraView.setFlash(flashMode);
   }

   /**
    * Needs both camera and recording permission. If either is missing it requests them and enters
    * video mode only when the callback reports success; on refusal picture mode stays as it was.
    */
   private void startRecordingWithPermission() {
      if(!PermissionsManager.getInstance().hasCameraPermission(this) || !PermissionsManager.getInstance().hasRecordingPermission()) {

         PermissionsManager.getInstance().requestRecordingWithCallback(new PermissionCallback() {
            @Override
            public void onResult(boolean success) {
               if(success) {
                  switchToVideoMode();
               }
            }
         }, null, this, true);
      } else {
         switchToVideoMode();
      }
   }

   /**
    * Serves both modes. In picture mode it prepares a new image file, applies the chosen flash and
    * takes the picture. In video mode a call while recording stops it; otherwise it sets up the
    * overlay, gives the button its recording look, picks the output file and starts recording and
    * the once-per-second timer.
    */
   private void capturePhoto() {
      if(mode == Mode.PICTURE) {
         try {
            // If creating the file fails, the error is logged and the previous pictureFile stays.
            pictureFile = PermissionsManager.getInstance().createImageFile();
         } catch(IOException error) {
            DebugLog.logError(error);
         }
         cameraView.setFlash(flashMode);

         // With flash or torch chosen on the front camera, the screen turns white and the picture
         // waits until the overlay animation ends.
         if((flashMode == Flash.ON || flashMode == Flash.TORCH) && cameraView.getFacing() == Facing.FRONT) {
            dimOverlay.setVisibility(View.VISIBLE);

            // Alpha 1 to 1 keeps the overlay fully opaque for the whole 1000 ms.
            fadeAnimation = animateView(dimOverlay, 1F, 1F, 1000, false, new Animation.AnimationListener() {
               @Override
               public void onAnimationStart(Animation animation) {
               }

               @Override
               public void onAnimationEnd(Animation animation) {
                  cameraView.takePicture();
               }

               @Override
               public void onAnimationRepeat(Animation animation) {
               }
            });
         } else {
            cameraView.takePicture();
         }

         // The switch button is hidden while recording, so it is shown again here.
         if(switchCameraButton.isHidden()) {
            switchCameraButton.show();
         }
      } else {
         if(isRecording) {
            stopRecording();
         } else {
            cameraView.setFlash(flashMode);
            dimOverlay.setBackgroundColor(Color.WHITE);
            // With flash or torch on the front camera, the white overlay stays at alpha 0.7 during
            // the recording; otherwise it is hidden at full alpha.
            if((flashMode == Flash.ON || flashMode == Flash.TORCH) && cameraView.getFacing() == Facing.FRONT) {
               dimOverlay.setVisibility(View.VISIBLE);
               dimOverlay.setAlpha(0.7F);
            } else {
               dimOverlay.setAlpha(1F);
               dimOverlay.setVisibility(View.GONE);
            }
            captureButton.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
            captureButton.setColorAndIconTint(ThemeHelper.getColorId("video_Record_out_btn"), ThemeHelper.getColorId("video_Record_in_btn"));
            new File(Environment.getExternalStorageDirectory(), "myvideo.mp4");
            // The default output is a timestamped .mp4 from MediaFileHelper's video folder; under
            // scoped storage createVideoFile supplies it instead.
            videoFile = MediaFileHelper.getFileInFolder(MediaFileHelper.generateTimestampFileName(".mp4"), "video", true);

            if(MediaFileHelper.isScopedStorage()) {
               videoFile = createVideoFile(MediaFileHelper.generateTimestampFileName(null), ".mp4");
            }

            try {
               // Errors when starting are logged, not thrown.
               cameraView.takeVideo(videoFile);
            } catch(Exception error) {
               DebugLog.logError(error);
            }

            isRecording = true;
            switchCameraButton.hide();
            // First tick after one second; recordTimer then reschedules itself.
            MainThread.INSTANCE.runDelayed(recordTimer, 1000);
         }
      }
   }

   /**
    * Turns drags on the camera preview and the media strip into opening or closing the gallery
    * panel. An event with two or more pointers slides the strip away and detaches this listener
    * from both views, so the pinch zoom mapped in onCreate works and later drags leave the gallery
    * alone until resetToCapture reattaches it. Each path returns false, so the views still receive
    * every event.
    */
   @Override
   public boolean onTouch(View view, MotionEvent event) {
      if(event.getPointerCount() > 1) {
         if(mediaStrip != null) {
            mediaStrip.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(250).translationY(screenHeight);
            mediaStrip.setOnTouchListener(null);
         }
         cameraView.setOnTouchListener(null);
         return false;
      }
      int pointerAction = event.getAction() & MotionEvent.ACTION_MASK;
      // Raw Y is in screen coordinates, so it compares the same way whether the camera view or the
      // strip got the event.
      int pointerY = (int) event.getRawY();

      switch(pointerAction) {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_POINTER_DOWN: // Second pointer action
            touchStartY = pointerY;
            pointerCount += 1;
            if(pointerCount == 1) {
               if(firstPointerY == -1 && firstPointerY == -1) {
                  firstPointerX = event.getX(0);
                  firstPointerY = event.getY(0);

                  Logger.debug("TAG", String.format("POINTER ONE X = %.5f, Y = %.5f", firstPointerX, firstPointerY));
               }
            }
            if(pointerCount == 2) {
               if(event.getPointerCount() > 1) {
                  secondPointerX = event.getX(1);
                  secondPointerY = event.getY(1);
               }
               pinchStartDistance = pointerDistance(event, 0, 1);
               Logger.debug("TAG", String.format("POINTER TWO X = %.5f, Y = %.5f", secondPointerX, secondPointerY));
            }
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            // On release after more than 15 dp, a downward drag slides the panel to slideRange and
            // then parks it off-screen, and an upward drag opens it fully at 0. Example: start
            // 1600, release 900 is 700 px upward, so slideGallery(0, true) opens the gallery.
            if(Math.abs(touchStartY - pointerY) > dragThreshold) {
               if((float) touchStartY <= pointerY) {
                  slideGallery(slideRange, false);
               } else {
                  slideGallery(0F, true);
               }
            }
            // Slots for pointers that are gone are reset to -1, so the next down records fresh
            // start points.
            pointerCount -= 1;
            if(pointerCount < 2) {
               secondPointerX = -1F;
               secondPointerY = -1F;
            }
            if(pointerCount < 1) {
               firstPointerX = -1F;
               firstPointerY = -1F;
            }
            break;
         case MotionEvent.ACTION_MOVE:
            boolean firstMoved = hasMovedBeyondSlop(event, 0, firstPointerX, firstPointerY);
            // The second pointer is checked only while two are counted, since its start point is
            // -1 otherwise.
            boolean secondMoved = pointerCount > 1 && hasMovedBeyondSlop(event, 1, secondPointerX, secondPointerY);

            if(pointerCount > 1 && isPinchGesture(event)) {
               Logger.debug("TAG", "PINCH! OUCH!");
               return false;
            }

            if(firstMoved || secondMoved) {
               if(firstMoved && secondMoved) {
                  Logger.debug("TAG", "Two finger scroll");
                  return false;
               } else {
                  Logger.debug("TAG", "One finger scroll");
               }
            }

            // Past the threshold, the panel's top follows the finger, but only above slideRange,
            // so it never covers the bottom panel.
            if(Math.abs(touchStartY - pointerY) > dragThreshold) {
               if(pointerY < slideRange) {
                  updateGalleryOffset(pointerY);
               }
            }
            break;
      }
      return false;
   }

   // Switch between front and back camera
   private void switchCamera() {
      cameraView.toggleFacing();
   }

   /**
    * Animates the panel to targetY over 250 ms. With shouldRestore false the panel is parked at
    * screenHeight when the animation ends, which is how a close finishes; with true it stays at
    * targetY with the matching alpha.
    */
   private void slideGallery(float targetY, boolean shouldRestore) {
      galleryPanel.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(250).translationY(targetY).setListener(new Animator.AnimatorListener() {
         @Override
         public void onAnimationStart(Animator animation) {
         }

         @Override
         public void onAnimationEnd(Animator animation) {
            if(!shouldRestore) {
               setGalleryOffset(screenHeight);
            } else {
               updateGalleryOffset(targetY);
            }
         }

         @Override
         public void onAnimationCancel(Animator animation) {
         }

         @Override
         public void onAnimationRepeat(Animator animation) {
         }
      });
   }

   /**
    * Same placement and fade as updateGalleryOffset; used to park the panel at screenHeight.
    */
   private void setGalleryOffset(float offset) {
      float alpha = computeAlpha(offset);
      galleryPanel.setAlpha(alpha);
      galleryPanel.setTranslationY(offset);
   }

   /**
    * Linear fade: 1 at offset 0 and 0 at slideRange. Example: slideRange 1400 and offset 700 give
    * 0.5. Offsets past slideRange give values below 0, and slideRange must be set by applyLayout
    * before use.
    */
   private float computeAlpha(float offset) {
      return 1F - (offset / (float) slideRange);
   }

   /**
    * Builds the chat-flow gallery: the media strip inside the bottom panel and the full
    * SelectableGalleryView above the content. A strip tap or a single pick returns the image URI
    * with result code 1 and isFromGalleryRow; several picks go out as a JSON string under
    * selectedMediaList. It also attaches onTouch to the strip and the camera view and reads
    * screenHeight, which applyLayout needs afterwards.
    */
   private void setupGallery() {
      mediaStrip = new MediaStripView(this);
      mediaStrip.addDropArrow();
      mediaStrip.setCursorMode(false);
      bottomPanel.addView(mediaStrip);
      mediaStrip.setDelegate(new RecyclerTouchListener.ItemClickListener() {
         @Override
         public void onItemClick(View view, int position) {
            MediaItemView mediaView = (MediaItemView) view;
            JSONObject currentData = null;
            if(mediaView != null) {
               currentData = mediaView.getData();
            }
            // Items without data or without an image key are ignored, and the screen stays open.
            if(currentData == null) { return; }
            if(currentData.has("image")) {
               Uri imageUri = Uri.parse(currentData.optString("image"));
               Intent intent = new Intent();
               intent.setData(imageUri);
               intent.putExtra("isFromProfileSettings", isFromProfileSettings);
               intent.putExtra("isFromGalleryRow", true);

               // Result code 1 differs from RESULT_OK (-1), so the caller can tell a gallery pick
               // from a camera capture.
               setResult(1, intent);
               finish();
            }
         }

         @Override
         public void onItemLongClick(View view, int position) {
         }
      });
      mediaStrip.setOnTouchListener(this);
      cameraView.setOnTouchListener(this);

      galleryPanel = new SelectableGalleryView(this);
      galleryPanel.setBackgroundColor(ThemeHelper.getColorId("app_bg"));
      screenHeight = galleryPanel.getScreenHeight();
      contentLayout.addView(galleryPanel);
      galleryPanel.selectOnTap = false;
      galleryPanel.fromGalleryRow = true;
      galleryPanel.callback = new GalleryView.SelectionCallback() {
         @Override
         public void onImagesSelected(JSONArray items) {
            // An empty or null selection leaves the screen open.
            if(items != null && items.length() > 0) {
               Intent intent = new Intent();
               intent.putExtra("isFromProfileSettings", isFromProfileSettings);

               if(items.length() == 1) {
                  JSONObject jsonObject = items.optJSONObject(0);
                  String imageUriString = jsonObject.optString("image");
                  Uri imageUri = Uri.parse(imageUriString);
                  intent.putExtra("isFromProfileSettings", isFromProfileSettings);
                  intent.putExtra("isFromGalleryRow", true);
                  intent.setData(imageUri);
               } else {
                  intent.putExtra("selectedMediaList", items.toString());
               }

               setResult(1, intent);
               finish();
            }
         }

         @Override
         public void onImageSelected(JSONObject currentData) {
            if(currentData == null) { return; }
            if(currentData.has("image")) {
               Uri imageUri = Uri.parse(currentData.optString("image"));
               Intent intent = new Intent();
               intent.setData(imageUri);
               intent.putExtra("isFromProfileSettings", isFromProfileSettings);
               intent.putExtra("isFromGalleryRow", true);

               setResult(1, intent);
               finish();
            }
         }
      };

      // The gallery toolbar's back button cancels a selection or closes the panel through
      // onGalleryTapped.
      final CameraActivity activity = this;
      galleryPanel.toolbar.backButton.setOnTapListener(tappedView -> activity.onGalleryTapped(tappedView));
   }

   /**
    * Three pairs of the formatted zero joined by colons, the same shape recordTimer writes.
    */
   private String placeholderTime() {
      String zero = CommonUtils.formatInt(0);
      String doubleZero = zero + zero;
      return String.format("%s:%s:%s", doubleZero, doubleZero, doubleZero);
   }

   /**
    * Turns the reviewed photo into an activity result. In the profile-settings flow it saves the
    * cropped image and returns its path, or uses doneButton.getImageUri when no purpose is given
    * or saving fails; otherwise it returns the capture's upload path. When a step yields nothing,
    * such as no cropped bitmap or no path, the activity stays open.
    */
   private void finishWithResult() {
      captureButton.setEnabled(true);
      if(pictureFile == null) {
         imagePreview.setVisibility(View.INVISIBLE);
         return;
      }

      if(isFromProfileSettings) {
         Bitmap croppedBitmap = cropView.getCroppedImage();

         if(croppedBitmap != null) {
            // The purpose doubles as the folder name under internal files: profile_pic gives
            // profile_<yyyyMMddHHmmss>.png, group_icon a compact date name, and any other purpose
            // temp.png.
            if(intentData != null && !intentData.optString("purpose").isEmpty()) {
               String purpose = intentData.optString("purpose");
               intentData.optString("chatId");
               String fileName = "temp.png";

               if(purpose.equalsIgnoreCase("profile_pic")) {
                  fileName = "profile_" + DateUtils2.formatDateLocalized(new Date(), "yyyyMMddHHmmss") + ".png";
               } else if(purpose.equalsIgnoreCase("group_icon")) {
                  String customFormat = DateUtils2.formatCompact(new Date());
                  fileName = customFormat + ".png";
               }

               File savedFile = saveBitmap(croppedBitmap, fileName, purpose);

               if(savedFile != null) {
                  String filePath = savedFile.getAbsolutePath();
                  Uri imageUri = Uri.parse(filePath);
                  Intent intent = new Intent();
                  intent.setData(imageUri);
                  intent.putExtra("isFromProfileSettings", false);

                  setResult(RESULT_OK, intent);
                  // The contents of the external Pictures folder are deleted only after the result
                  // is set.
                  clearExternalPictures();
                  finish();
               } else {
                  // The listener's answer is posted to the UI thread before finishing; a null or
                  // empty path leaves the activity open.
                  doneButton.getImageUri(doneButton.getContext(), croppedBitmap, new RequestHandle.ResponseListener() {
                     private void finishWithPath(String imagePath) {
                        if(imagePath == null || imagePath.isEmpty()) {
                           return;
                        }
                        Uri imageUri = Uri.parse(imagePath);
                        Intent intent = new Intent();
                        intent.setData(imageUri);
                        intent.putExtra("isFromProfileSettings", isFromProfileSettings);

                        setResult(RESULT_OK, intent);
                        finish();
                     }

                     @Override
                     public void onResponse(final String imagePath) {
                        runOnUiThread(() -> {
                           finishWithPath(imagePath);
                        });
                     }
                  });
               }
            } else {
               // Same path-to-result handling, used when the intent data has no purpose.
               doneButton.getImageUri(doneButton.getContext(), croppedBitmap, new RequestHandle.ResponseListener() {
                  @Override
                  public void onResponse(final String imagePath) {
                     runOnUiThread(() -> {
                        finishWithPath(imagePath);
                     });
                  }

                  private void finishWithPath(String imagePath) {
                     if(imagePath == null || imagePath.isEmpty()) {
                        return;
                     }
                     Uri imageUri = Uri.parse(imagePath);
                     Intent intent = new Intent();
                     intent.setData(imageUri);
                     intent.putExtra("isFromProfileSettings", isFromProfileSettings);

                     setResult(RESULT_OK, intent);
                     finish();
                  }
               });
            }
         }
      } else {
         Uri fileUri = Uri.parse(pictureFile.getAbsolutePath());
         // A null upload path leaves the activity open with no result.
         String realPath = MediaFileHelper.getUploadRealPathOrNull(fileUri, "image");

         if(realPath != null) {
            Uri imageUri = Uri.parse(realPath);
            Intent intent = new Intent();
            intent.setData(imageUri);
            intent.putExtra("isFromProfileSettings", isFromProfileSettings);

            setResult(RESULT_OK, intent);
            clearExternalPictures();
            finish();
         }
      }
   }

   private void onRetryTapped(BaseView currentView) {
      resetToCapture();
   }

   /**
    * Goes back from review to live capture: hides the preview and action panel, shows the camera
    * and controls, reattaches onTouch in the gallery flow after a multi-touch or video mode
    * removed it, restores the hint unless video is ignored, and clears the crop image.
    */
   private void resetToCapture() {
      captureButton.setEnabled(true);
      actionPanel.setVisibility(View.INVISIBLE);
      imagePreview.setVisibility(View.INVISIBLE);
      bottomPanel.setVisibility(View.VISIBLE);
      cameraView.setVisibility(View.VISIBLE);

      if(mediaStrip != null) {
         cameraView.setOnTouchListener(this);
         mediaStrip.setOnTouchListener(this);
         mediaStrip.setY(0);
         mediaStrip.show();
      }

      if(!ignoreVideo && hintText != null) {
         hintText.setVisibility(View.VISIBLE);
      }

      cropView.clearImage();
      confirmPanel.hide();
   }

   // Clicking on edit
   private void onEditTapped(BaseView currentView) {
      confirmPanel.hide();

      if(isFromProfileSettings || isForEvents) {
         cropView.setImageUriAsync(Uri.fromFile(pictureFile));
         cameraView.setVisibility(View.INVISIBLE);
         imagePreview.setVisibility(View.INVISIBLE);
         actionPanel.setVisibility(View.VISIBLE);
      } else {
         cropView.clearImage();
         imagePreview.setVisibility(View.VISIBLE);
         actionPanel.setVisibility(View.VISIBLE);
      }
   }

   // Clicking on back in edit view
   private void onBackTapped(BaseView currentView) {
      resetToCapture();
   }

   // Clicking on done
   private void onDoneTapped(BaseView currentView) {
      finishWithResult();
   }

   private void onGalleryTapped(BaseView currentView) {
      // cancelSelection returning false means nothing was pending, so the panel closes instead.
      if(!galleryPanel.cancelSelection()) {
         slideGallery(slideRange, false);
      }
   }

   public void applyTheme(String theme) {
      // Both views exist only in the gallery flow, hence the null checks.
      if(galleryPanel != null) { galleryPanel.onThemeChanged(theme); }
      if(mediaStrip != null) { mediaStrip.onThemeChanged(theme); }
   }

   // Setting the camera mode. Mode.PICTURE or Mode.VIDEO
   public void setMode(Mode mode) {
      // Null is ignored; the field feeds checkPermissions, applyLayout and capturePhoto.
      if(mode == null) { return; }
      cameraView.setMode(mode);
      this.mode = mode;
   }

   // Creates a temporary video file in the app's external DCIM folder,
   // making sure a Videos sub folder exists there
   public File createVideoFile(String packName, String extension) {
      // The sub folder name is the storage authority, a space and "Videos".
      String nameSpace = Core.INSTANCE.getStorageFileAuthority() + " ";
      Context context = ContextHost.INSTANCE.getContext();
      String fileName = nameSpace + "Videos";
      File folderPath = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
      File targetFolder = new File(folderPath, fileName);

      if(!targetFolder.exists()) {
         if(!targetFolder.mkdirs()) {
            Logger.debug(logTag, "getStickersFolder: couldn't create directory!");
         }
      }
      File videoFile = null;
      try {
         // createTempFile puts generated characters between packName and the extension and places
         // the file in the DCIM folder itself; on IOException null is returned.
         videoFile = File.createTempFile(packName, extension, folderPath);
      } catch(IOException e) {
         DebugLog.logError(e);
      }
      return videoFile;
   }

   /**
    * Fades a view from startAlpha to endAlpha over duration ms on a white background, then at the
    * final frame sets endAlpha and turns the background black. With toggleView the visibility
    * flips both at the start and at the end. The listener gets the animation's callbacks, which
    * capturePhoto uses to take the picture once the overlay has shown.
    */
   public Animation animateView(final View view, final float startAlpha, final float endAlpha, int duration, boolean toggleView, final Animation.AnimationListener listener) {
      view.setAlpha(startAlpha);
      view.setBackgroundColor(Color.WHITE);

      if(toggleView) {
         if(view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
         } else {
            view.setVisibility(View.GONE);
         }
      }

      Animation animation = new Animation() {
         @Override
         protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            if(interpolatedTime == 1.0f) {
               view.setAlpha(endAlpha);
               view.setBackgroundColor(Color.BLACK);

               if(toggleView) {
                  if(view.getVisibility() == View.GONE) {
                     view.setVisibility(View.VISIBLE);
                  } else {
                     view.setVisibility(View.GONE);
                  }
               }
            } else {
               // Linear blend: startAlpha 0.2 and endAlpha 1 at time 0.5 give 0.6.
               float currentAlpha = startAlpha + interpolatedTime * (endAlpha - startAlpha);
               view.setAlpha(currentAlpha);
               view.requestLayout();
            }
         }

         @Override
         public boolean willChangeBounds() {
            // Reporting changing bounds goes with the requestLayout calls made on each frame.
            return true;
         }
      };
      animation.setAnimationListener(listener);
      animation.setDuration(duration);
      view.startAnimation(animation);
      return animation;
   }

   @Override
   public void onBackPressed() {
      // While the gallery panel sits anywhere above screenHeight, Back first cancels a selection
      // or closes the panel and keeps the activity open.
      if(galleryPanel != null && galleryPanel.getTranslationY() < screenHeight) {
         if(!galleryPanel.cancelSelection()) {
            slideGallery(slideRange, false);
         }
         return;
      }
      // Leaving deletes the Pictures folder contents and the recorded video file and stops the
      // gallery worker before the normal back handling.
      clearExternalPictures();
      deleteVideoFile();
      if(galleryThread != null) {
         galleryThread.interrupt();
         galleryThread = null;
      }
      super.onBackPressed();
   }

   private void clearExternalPictures() {
      File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      if(directory != null) {
         MediaFileHelper.deleteFolderContents(directory);
      }
   }

   private void deleteVideoFile() {
      if(videoFile != null && videoFile.exists()) {
         boolean fileDeleted = videoFile.delete();
         Logger.debug(logTag, "-->Video isDeleted= " + fileDeleted);
      }
   }

   @Override
   public void onConfigurationChanged(@NonNull Configuration configuration) {
      super.onConfigurationChanged(configuration);

      String theme = AppPreferences.instance.getJsonString(ThemeHelper.themePrefKey);
      int nightMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK);
      // The theme is reapplied on a day/night switch only when the saved theme follows the system,
      // that is system_default or empty.
      if(nightMode == Configuration.UI_MODE_NIGHT_YES || nightMode == Configuration.UI_MODE_NIGHT_NO) {
         if(theme.equals("system_default") || theme.isEmpty()) {
            App.instance.applyTheme(theme, true);
         }
      }
   }

   /**
    * Builds all views in code, reads the intent's JSON options, wires listeners and lays out.
    * setupCameraListeners needs mode from the intent data, and applyLayout needs mediaStrip and
    * screenHeight from setupGallery, hence this order.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.cameraView = new MyCameraView(this);
      // Pinch zooms the camera; onTouch returns false on multi-touch so the gesture reaches it.
      cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
      // The camera starts at AUTO; the flashMode field set later reaches it only at capture time.
      cameraView.setFlash(Flash.AUTO);
      // Prefers the first preview size with height 720 as the only candidate and falls back to the
      // full list. Example: 1920x1080, 1280x720, 640x480 yields just 1280x720.
      cameraView.setPreviewStreamSize(new SizeSelector() {

         @NonNull
         @Override
         public List<Size> select(@NonNull List<Size> list) {
            List<Size> sizeList = new ArrayList<>();
            if(list.size() > 0) {
               for(int count = 0, len = list.size(); count < len; count++) {
                  Size size = list.get(count);
                  if(size.getHeight() == 720) {
                     sizeList.add(size);
                     return sizeList;
                  }
               }
            }
            return list;
         }
      });

      // Children are added in stacking order, so later views such as the crop view and, in
      // setupGallery, the gallery panel sit above the camera.
      contentLayout.addView(cameraView);

      imagePreview = new ZoomImageView(this, null);
      imagePreview.setVisibility(View.INVISIBLE);
      imagePreview.setMaximumScale(20f);
      imagePreview.setMediumScale(10f);
      imagePreview.setMinimumScale(1f);
      imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
      imagePreview.setZoomable(true);
      imagePreview.setBackgroundColor(Color.BLACK);
      contentLayout.addView(imagePreview);

      // OVERLAY VIEW
      dimOverlay = new FrameLayout(this);
      dimOverlay.setBackgroundColor(Color.WHITE);
      contentLayout.addView(dimOverlay);
      dimOverlay.setVisibility(View.GONE);

      // DONE | RETRY PANEL
      actionPanel = new FrameLayout(this);
      actionPanel.setBackgroundColor(Color.WHITE);
      int radius = CommonUtils.dpIntToPx(16);
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(ThemeHelper.getColorId("app_bg"));
      // Eight radii in top-left, top-right, bottom-right, bottom-left x/y pairs: the top corners
      // round at 16 dp and the bottom stays square.
      drawable.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
      actionPanel.setBackground(drawable);
      actionPanel.setVisibility(View.GONE);
      contentLayout.addView(actionPanel);

      doneButton = new LabeledButton(this);
      doneButton.setText(ThemeHelper.getString("done").toUpperCase());
      doneButton.setTextColor(ThemeHelper.getColorId("gochat_orange"));
      doneButton.setTextGravity(Gravity.CENTER);
      doneButton.setOnTapListener((appdone) -> onDoneTapped(appdone)); // Event listener
      actionPanel.addView(doneButton);

      retryButton = new LabeledButton(this);
      retryButton.setText(ThemeHelper.getString("retry").toUpperCase());
      retryButton.setTextColor(ThemeHelper.getColorId("gochat_orange"));
      retryButton.setTextGravity(Gravity.CENTER);
      retryButton.setOnTapListener((appretry)-> onRetryTapped(appretry));
      actionPanel.addView(retryButton);
      actionPanel.setElevation(5);

      bottomPanel = new FrameLayout(this);
      contentLayout.addView(bottomPanel);

      cropView = new CropImageView(this);
      cropView.setGuidelines(CropImageView.Guidelines.ON);
      cropView.setCropShape(CropImageView.CropShape.RECTANGLE);
      cropView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
      cropView.setAutoZoomEnabled(true);
      cropView.setShowProgressBar(true);
      contentLayout.addView(cropView);

      timerLabel = new IconButton(this);
      timerLabel.setIconResource(ThemeHelper.getThemedIcon("blue_check"), 0);
      timerLabel.setFilterColor(0xffff0000);
      timerLabel.setupSkinColor(ThemeHelper.getColorId("video_time_label"));
      timerLabel.setBackgroundVisible(true);
      timerLabel.setClickable(false);
      contentLayout.addView(timerLabel);

      confirmPanel = new BaseView(this);
      contentLayout.addView(confirmPanel);
      editButton = new IconButton(this);
      editButton.setIconResource(ThemeHelper.getThemedIcon("blue_check"), 0);
      editButton.setOnTapListener((confirmedit)-> onEditTapped(confirmedit));
      confirmPanel.addView(editButton);
      cropBackButton = new IconButton(this);
      cropBackButton.setIconResource(ThemeHelper.getThemedIcon("navbar_back"), 0);
      cropBackButton.setFilterColor(0xffffffff);
      cropBackButton.setOnTapListener((cropback) -> onBackTapped(cropback));
      confirmPanel.addView(cropBackButton);
      // Stays hidden until a photo file is ready in onPictureTaken.
      confirmPanel.hide();

      controlsRow = new FrameLayout(this);
      flashButton = new IconButton(this);
      captureButton = new ShapedIconView(this);
      captureButton.setImageColorFilter(0xffffffff);
      switchCameraButton = new IconButton(this);
      controlsRow.addView(flashButton);
      controlsRow.addView(captureButton);
      controlsRow.addView(switchCameraButton);
      bottomPanel.addView(controlsRow);

      hintText = new TextView(this);
      ThemeHelper.setTextStyle(hintText, 0, 10, 0xffffffff);
      hintText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      hintText.setText(ThemeHelper.getString("camera_tap_option"));
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         hintText.setLineHeight(CommonUtils.dpIntToPx(13));
      }
      bottomPanel.addView(hintText);

      flashButton.setIconResource(ThemeHelper.getThemedIcon("flash_off"), 0);
      captureButton.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
      switchCameraButton.setIconResource(ThemeHelper.getThemedIcon("camera_swipe"), ThemeHelper.getThemedIcon("camera_swipe"));

      // Options arrive as a JSON string; when it doesn't parse, every flag stays false and mode is
      // not set here.
      String jsonData = getIntent().getStringExtra("data");
      JSONObject jsonObject = JsonUtils.parseJsonObject(jsonData);

      if(jsonObject != null) {
         boolean isVideo = jsonObject.optBoolean("isVideo");
         if(isVideo == true) {
            setMode(Mode.VIDEO);
            timerLabel.show();
         } else {
            setMode(Mode.PICTURE);
            timerLabel.hide();
         }
         isFromProfileSettings = jsonObject.optBoolean("isFromProfileSettings");
         isForEvents = jsonObject.optBoolean("isForEvents");
         ignoreVideo = jsonObject.optBoolean("ignoreVideo");

         if(jsonObject.has("aspectRatioX") && jsonObject.has("aspectRatioY")) {
            int aspectRatioX = jsonObject.optInt("aspectRatioX");
            int aspectRatioY = jsonObject.optInt("aspectRatioY");

            // The crop ratio is applied only when both values are positive.
            if(aspectRatioX > 0 && aspectRatioY > 0) {

               cropView.setAspectRatio(aspectRatioX, aspectRatioY);
            }
         }
      }
      // The events flow gets a flat panel, bold labels and Cancel in place of Retry.
      if(isForEvents) {
         cropView.setScaleType(CropImageView.ScaleType.CENTER_INSIDE);
         actionPanel.setBackground(null);
         actionPanel.setBackgroundColor(ThemeHelper.getColorId("navigation_title"));
         doneButton.setLabelFont(Typeface.BOLD, 16, ThemeHelper.getColorId("app_bg"));
         retryButton.setLabelFont(Typeface.BOLD, 16, ThemeHelper.getColorId("app_bg"));
         retryButton.setText(ThemeHelper.getString("cancel").toUpperCase());
      }
      intentData = jsonObject;
      // ignoreVideo hides the hint, which also drops its height from the bottom panel in
      // applyLayout.
      if(ignoreVideo) {
         hintText.setVisibility(View.INVISIBLE);
      } else {
         hintText.setVisibility(View.VISIBLE);
      }
      setupCameraListeners();
      // Profile settings crop on a black background with no gallery; otherwise the gallery is
      // built and a gallery permission request goes out, with results coming back as
      // NOTIFY_GALLERY_VIEW.
      if(isFromProfileSettings) {
         contentLayout.setBackgroundColor(Color.BLACK);
         cropView.setVisibility(View.VISIBLE);
      } else {
         cropView.setVisibility(View.INVISIBLE);
         setupGallery();
         NotificationHub.addListener("NOTIFY_GALLERY_VIEW", this);
         NotificationHub.notifyEvent("REQUEST_GALLERY_PERMISSION");
      }
      applyLayout();
      ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
      // Scaled for the screen density.
      touchSlop = viewConfiguration.getScaledTouchSlop();
      if(galleryThread != null) {
         galleryThread.start();
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      cameraView.close();
      // Unregisters from NotificationHub so no gallery notifications reach a destroyed activity.
      NotificationHub.removeListener(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The camera is held only while the activity is in the foreground: closed here, opened in
      // onResume.
      cameraView.close();
   }

   @Override
   protected void onResume() {
      super.onResume();
      cameraView.open();
   }

   @Override
   protected void onStop() {
      // A running recording is stopped before the activity stops.
      cameraView.stopVideo();
      super.onStop();
   }

   @Override
   public void onNotification(final String action, final Object object) {
      // Hub notifications may come from any thread; handling moves to the UI thread.
      runOnUiThread(() -> handleNotification(action, object));
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void setupStatusBar() {
   }

   /**
    * CameraView subclass that keeps its engine so the snapshot size can be computed here, and that
    * ties the permission check to the activity's current mode.
    */
   public class MyCameraView extends CameraView {
      /**
       * No initializer, so a value assigned while the superclass constructor runs is not
       * overwritten afterwards.
       */
      private CameraEngine cameraEngine;

      public MyCameraView(@NonNull Context context) {
         super(context);
      }

      @Override
      @Nullable
      public Size getSnapshotSize() {
         // Returns null until the view has a size. Otherwise it crops the engine's uncropped
         // snapshot to the view's aspect ratio and flips it when the engine's angles flip from
         // view to output. Example: uncropped 720x1280 in a 1080x1080 view gives 720x720.
         if(this.getWidth() != 0 && this.getHeight() != 0) {
            CameraEngine engine = this.cameraEngine;
            Reference reference = Reference.VIEW;
            Size previewSize = engine.getUncroppedSnapshotSize(reference);
            if(previewSize == null) { return null;
            } else {
               Rect cropRect = CropHelper.computeCrop(previewSize, AspectRatio.of(this.getWidth(), this.getHeight()));
               Size outputSize = new Size(cropRect.width(), cropRect.height());
               if(this.cameraEngine.getAngles().flip(reference, Reference.OUTPUT)) { outputSize = outputSize.flip(); }
               return outputSize;
            }
         } else { return null; }
      }

      @Override
      protected boolean checkPermissions(@NonNull Audio audio) {
         // Picture mode needs camera permission, video mode also recording permission, and any
         // other mode, including null, fails the check.
         if(mode == Mode.PICTURE) { return PermissionsManager.getInstance().hasCameraPermission(CameraActivity.this);
         } else if(mode == Mode.VIDEO) {
            return PermissionsManager.getInstance().hasCameraPermission(CameraActivity.this) && PermissionsManager.getInstance().isRecordingGranted(CameraActivity.this);
         } else { return false; }
      }

      @Override
      @NonNull
      protected CameraEngine instantiateCameraEngine(@NonNull Engine engine, @NonNull CameraEngine.Callback host) {
         this.cameraEngine = super.instantiateCameraEngine(engine, host);
         return this.cameraEngine;
      }
   }

   /**
    * Straight-line distance between two pointers, 0 with fewer than two. Example: (0,0) and (3,4)
    * give 5.
    */
   private float pointerDistance(MotionEvent event, int pointer1, int pointer2) {
      if(event.getPointerCount() < 2) { return 0F; }
      float deltaX = (event.getX(pointer1) - event.getX(pointer2));
      float deltaY = (event.getY(pointer1) - event.getY(pointer2));
      return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
   }

   /**
    * A pinch needs exactly two pointers whose distance changed by more than touchSlop and that
    * moved in opposite directions on both axes. Example: (100,100)→(80,80) and (300,300)→(320,320)
    * give moves (20,20) and (-20,-20), whose products are -400, and the distance grows from about
    * 283 to 339.
    */
   private boolean isPinchGesture(MotionEvent event) {
      if(event.getPointerCount() != 2) { return false; }
      float currentDist = pointerDistance(event, 0, 1);
      float p1MoveX = (firstPointerX - event.getX(0));
      float p1MoveY = (firstPointerY - event.getY(0));
      float p2MoveX = (secondPointerX - event.getX(1));
      float p2MoveY = (secondPointerY - event.getY(1));
      float distChange = Math.abs(currentDist - pinchStartDistance);
      return distChange > touchSlop && (p1MoveY * p2MoveY) <= 0 && (p1MoveX * p2MoveX) <= 0;
   }

   /**
    * A pointer that isn't present counts as not moved; otherwise movement beyond touchSlop on
    * either axis counts.
    */
   private boolean hasMovedBeyondSlop(MotionEvent event, int pointerIndex, float startX, float startY) {
      if(event.getPointerCount() <= pointerIndex) { return false; }
      float moveX = Math.abs(event.getX(pointerIndex) - startX);
      float moveY = Math.abs(event.getY(pointerIndex) - startY);
      return moveX > touchSlop || moveY > touchSlop;
   }
}
