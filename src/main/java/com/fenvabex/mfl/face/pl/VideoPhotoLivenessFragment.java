/*
 * Runs one face liveness check by handing it to the PureLive camera activity and turning its
 * outcome into this SDK's shared result, feedback and capture callbacks. When the shared liveness
 * task gives its go signal, the first pending check is mapped to a PureLive action, the camera
 * activity is launched, and a countdown timer is armed for that check's timeout. The activity
 * result then goes one of two ways. Either the best shot of the returned video is face-cropped and
 * reported as completed, or a TIMEOUT, STOPPED or FAILED status is written into
 * SDK.getInstance().result and reported as failed. Status feedback is posted to the main thread at
 * each stage, and the fields isResultReceived, isTimedOut and currentLiveness are shared between
 * the timer thread and the result path.
 */
package com.fenvabex.mfl.face.pl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvabex.mfl.face.FrameStyle;
import com.fenvabex.mfl.face.SDK;
import com.fenvabex.mfl.face.liveness.Liveness;
import com.fenvabex.mfl.face.liveness.LivenessCheck;
import com.fenvabex.mfl.face.liveness.LivenessCheckProcess;
import com.fenvabex.mfl.face.model.CaptureProcess;
import com.fenvabex.mfl.face.model.Feedback;
import com.fenvabex.mfl.face.model.FeedbackMessage;
import com.fenvabex.mfl.face.model.LivenessCheckState;
import com.fenvabex.mfl.face.model.ProcessStatus;
import com.pure.live.api.logging.PureLiveLogging;
import com.pure.live.core.PureLiveLivenessSDK;
import com.pure.live.core.model.PureLiveAbstractMedia;
import com.pure.live.core.model.PureLiveMediaTag;
import com.pure.live.customizations.PureLiveCustomization;
import com.pure.live.customizations.PureLiveFaceFrameCustomization;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import facecrop.FaceCropExecutor;
import facecrop.FaceCropListener;
import facecrop.FaceCropResult;

import crop.FaceCrop;

import util.DeviceUtils;
import util.Logger2;

/**
 * The androidx Keep annotation keeps this class and its name through code shrinking, since it is
 * created by name through newInstance.
 */
@Keep
public class VideoPhotoLivenessFragment extends Fragment {

  /**
   * Bundle key that onSaveInstanceState sets to true, so a recreated fragment can tell it already
   * did its one-time setup.
   */
  private final String EXTRA_INSTANCE_RELOAD = "instance_reload";
  private static final int REQUEST_CODE_SDK_PHOTO = 6546;
  /**
   * Cached first entry of the processing checks, updated by every getLivenessCheckState call and
   * read later for timeouts. It keeps its last value when the processing list becomes empty.
   */
  private LivenessCheckProcess currentLiveness;
  /**
   * Set when any activity result arrives, so a timer firing afterwards does not stop the process.
   */
  private boolean isResultReceived;
  /**
   * Set by the timer thread. It is read only to tell a timeout-driven RESULT_CANCELED apart from a
   * user cancel.
   */
  private boolean isTimedOut;
  /**
   * Base time in milliseconds for getElapsedTimeSec. It is public and is never assigned in this
   * class.
   */
  public long livenessActionStartTime;

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    isResultReceived = true;
    countdownTimer.cancel();
    Logger2.log("plActivityResultLauncher-> activity result received from pure live camera activity.");
    Feedback.FeedbackBuilder feedbackBuilder;

    if (resultCode == Activity.RESULT_OK) {
      Logger2.log("plActivityResultLauncher-> activity result is=Activity.RESULT_OK");
      processPureLiveFaceCaptureResult(data);

    } else if (resultCode == 4) { // attempts exhausted
      Logger2.log("plActivityResultLauncher-> activity result is=Activity.ATTEMPTS_EXHAUSTED_ERROR");
      SDK.getInstance().result.lastWarningMessage = new FeedbackMessage[]{FeedbackMessage.ACTION_NOT_DETECTED};
      ProcessStatus status = SDK.getInstance().result.bestFaceResult.status = ProcessStatus.TIMEOUT;
      SDK.getInstance().result.bestFaceResult.elapsedSec = getElapsedTimeSec();
      feedbackBuilder = Feedback.newFeedback();
      feedbackBuilder.livenessCheckState = getLivenessCheckState(status, (short) getElapsedTimeSec());
      sendFeedback(feedbackBuilder.build());
      SDK.getInstance().getFaceCaptureActionListener().onFaceCaptureFailed2();

    } else if (resultCode == Activity.RESULT_CANCELED && isTimedOut) {
      Logger2.log("plActivityResultLauncher-> activity result is=mfl sdk timed out");
      SDK.getInstance().result.lastWarningMessage = new FeedbackMessage[]{FeedbackMessage.ACTION_NOT_DETECTED};
      ProcessStatus status = SDK.getInstance().result.bestFaceResult.status = ProcessStatus.TIMEOUT;
      SDK.getInstance().result.bestFaceResult.elapsedSec = getElapsedTimeSec();
      feedbackBuilder = Feedback.newFeedback();
      feedbackBuilder.livenessCheckState = getLivenessCheckState(status, (short) getElapsedTimeSec());
      sendFeedback(feedbackBuilder.build());
      SDK.getInstance().getFaceCaptureActionListener().onFaceCaptureFailed2();

    } else {
      Logger2.log("plActivityResultLauncher-> activity result is=" + resultCode);
      // With the camera allowed, a cancel is a plain user cancel: no status or feedback is
      // written. Without permission it becomes a STOPPED result with CAMERA_ACCESS_DENIED.
      if (hasCameraPermission()) {
        SDK.getInstance().getFaceCaptureActionListener().onFaceCaptureCancelled2();
        return;
      }

      SDK.getInstance().result.lastWarningMessage = new FeedbackMessage[]{FeedbackMessage.CAMERA_ACCESS_DENIED};
      ProcessStatus status = SDK.getInstance().result.bestFaceResult.status = ProcessStatus.STOPPED;
      SDK.getInstance().result.bestFaceResult.elapsedSec = getElapsedTimeSec();
      feedbackBuilder = Feedback.newFeedback();
      feedbackBuilder.livenessCheckState = getLivenessCheckState(status, (short) getElapsedTimeSec());
      sendFeedback(feedbackBuilder.build());
      SDK.getInstance().getFaceCaptureActionListener().onFaceCaptureFailed2();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger2.log("onCreate() invoked.");
    // On recreation after onSaveInstanceState, this returns early, so the go listener, the PENDING
    // feedback and the frame styling are not applied a second time.
    if (savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_INSTANCE_RELOAD, false)) return;

    // Registers the listener whose go signal launches the PureLive activity, so nothing starts
    // until the liveness task signals.
    SDK.getInstance().liveness.setTaskGOListener(taskGOListener);
    Feedback.FeedbackBuilder feedbackBuilder = Feedback.newFeedback();
    feedbackBuilder.livenessCheckState = getLivenessCheckState(ProcessStatus.PENDING, (short) 0);
    sendFeedback(feedbackBuilder.build());
    customizePureLiveCameraFrame();
  }

  /**
   * Receives the outcome of the crop started in processPureLiveFaceCaptureResult, and is also
   * called directly with a failure when no best shot exists. It ends the capture by calling
   * onFaceCaptureCompleted2 or onFaceCaptureFailed2.
   */
  private final FaceCropListener faceCropAsyncTask = new FaceCropCallback() {
    @Override
    public void onSuccess(FaceCropResult result) {
      Logger2.log("processPureLiveFaceCaptureResult-> FaceCropResult.onSuccess");
      // The best face is taken from the SDK's own stored state, tagged as a LIVENESS_CAMERA
      // capture. The FaceCropResult passed in is not read here.
      SDK.CaptureBestFaceResult captureBestFaceResult = SDK.getInstance().catchBestFace(new SDK.CatchBestFaceMetaData(CaptureProcess.LIVENESS_CAMERA));
      Feedback.FeedbackBuilder feedbackBuilder = Feedback.newFeedback();
      feedbackBuilder.livenessCheckState = getLivenessCheckState(ProcessStatus.PASSED, (short) getElapsedTimeSec());
      sendFeedback(feedbackBuilder.build());

      // Key frames are attached only when the config asks for images. The frames come from
      // pickAndClearResultFrames.
      if (SDK.getInstance().getConfig().isLivenessIncludeImagesInResult()) {
        captureBestFaceResult.livenessKeyFrames.addAll(SDK.getInstance().liveness.pickAndClearResultFrames());
      }
      SDK.getInstance().getFaceCaptureActionListener().onFaceCaptureCompleted2(captureBestFaceResult);
    }

    @Override
    public void onFailure(Exception e) {
      Logger2.log("processPureLiveFaceCaptureResult-> FaceCropResult.error=" + e.getMessage());
      SDK.getInstance().result.lastWarningMessage = new FeedbackMessage[]{FeedbackMessage.ACTION_NOT_DETECTED};
      ProcessStatus status = SDK.getInstance().result.bestFaceResult.status = ProcessStatus.FAILED;
      Feedback.FeedbackBuilder feedbackBuilder = Feedback.newFeedback();
      feedbackBuilder.livenessCheckState = getLivenessCheckState(status, (short) getElapsedTimeSec());
      sendFeedback(feedbackBuilder.build());
      SDK.getInstance().getFaceCaptureActionListener().onFaceCaptureFailed2();
    }
  };

  /**
   * Sends PROCESSING synchronously on the calling thread, then splits on whether PureLive reported
   * an error. Only the first video that has a best-shot path is cropped. For example, with media
   * [photo, video with null path, video with path], only the third item is used.
   */
  private void processPureLiveFaceCaptureResult(Intent data) {
    Logger2.log("processPureLiveFaceCaptureResult() invoked.");
    SDK.FeedbackHandler feedbackHandler = SDK.getInstance().getFeedbackHandler();
    Feedback.FeedbackBuilder feedbackBuilder = Feedback.newFeedback();
    feedbackBuilder.livenessCheckState = getLivenessCheckState(ProcessStatus.PROCESSING, 0);
    if (feedbackHandler != null) {
      feedbackHandler.onFeedback(feedbackBuilder.build());
    }
    // Elapsed time is stored before any branch, so success and error results both carry it.
    // getElapsedTimeSec caps it at the check's timeout.
    SDK.getInstance().result.bestFaceResult.elapsedSec = getElapsedTimeSec();
    String error = PureLiveLivenessSDK.INSTANCE.getErrorFromIntent(data);

    if (error == null) {
      sdkMediaResult = PureLiveLivenessSDK.INSTANCE.getResultFromIntent(data);
      feedbackBuilder = Feedback.newFeedback();
      feedbackBuilder.livenessCheckState = getLivenessCheckState(ProcessStatus.PASSED, (short) getElapsedTimeSec());
      sendFeedback(feedbackBuilder.build());

      boolean cropStarted = false;
      for (PureLiveAbstractMedia media : sdkMediaResult) {
        if (!(media instanceof PureLiveAbstractMedia.PureLiveVideo)) continue;
        PureLiveAbstractMedia.PureLiveVideo video = (PureLiveAbstractMedia.PureLiveVideo) media;
        if (video.getBestShotPath() == null) continue;
        PureLiveMediaTag pureLiveMediaTag = media.getTag();
        if (pureLiveMediaTag != null) {
          saveLivenessStatus(pureLiveMediaTag);
        }

        // The best-shot file is re-encoded as JPEG at quality 100 because FaceCrop takes raw image
        // bytes, not a path.
        Bitmap bitmap = BitmapFactory.decodeFile(video.getBestShotPath());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        FaceCrop faceCrop = new FaceCrop();
        faceCrop.imageBytes = byteArrayOutputStream.toByteArray();
        // A null source rect together with 20 padding hands face location to FaceCropExecutor.
        faceCrop.sourceRect = null;
        faceCrop.padding = 20f;
        Logger2.log("processPureLiveFaceCaptureResult-> FaceCropExecutor executed.");
        new FaceCropExecutor().startCrop(faceCrop, faceCropAsyncTask);
        cropStarted = true;
        break;
      }
      // Without a usable best shot, the crop callback's failure path is reused, so the capture
      // still ends with onFaceCaptureFailed2.
      if (!cropStarted) {
        faceCropAsyncTask.onFailure(new IllegalStateException("No best shot in liveness result"));
      }
    } else {
      Logger2.log("processPureLiveFaceCaptureResult-> error from pure live core= " + error);
      ProcessStatus status;
      // A PureLive error on a compatible device counts as a failed action. On an incompatible
      // device it stops the process with INCOMPATIBLE_HARDWARE.
      if (DeviceUtils.isCompatibleDevice()) {
        SDK.getInstance().result.lastWarningMessage = new FeedbackMessage[]{FeedbackMessage.ACTION_NOT_DETECTED};
        status = SDK.getInstance().result.bestFaceResult.status = ProcessStatus.FAILED;
      } else {
        SDK.getInstance().result.lastWarningMessage = new FeedbackMessage[]{FeedbackMessage.INCOMPATIBLE_HARDWARE};
        status = SDK.getInstance().result.bestFaceResult.status = ProcessStatus.STOPPED;
      }
      feedbackBuilder = Feedback.newFeedback();
      feedbackBuilder.livenessCheckState = getLivenessCheckState(status, (short) getElapsedTimeSec());
      sendFeedback(feedbackBuilder.build());
      SDK.getInstance().getFaceCaptureActionListener().onFaceCaptureFailed2();
    }
  }

  /**
   * Builds PureLive's face frame from the SDK's frame settings and writes it back into PureLive's
   * global config, which the camera activity launched later will use.
   */
  private void customizePureLiveCameraFrame() {
    Logger2.log("customizePureLiveCameraFrame() invoked.");
    PureLiveCustomization defaultCustomization = PureLiveLivenessSDK.INSTANCE.getConfig().getCustomization();
    int neutralColor = SDK.getInstance().frameColorNeutralFeedbackMessage;
    int warningColor = SDK.getInstance().frameColorWarningFeedbackMessage;
    float sdkFrameStrokeWidth = SDK.getInstance().frameStrokeWidth;
    float sdkFrameCornerRadius = SDK.getInstance().frameCornerRadius;

    // Zero means unset, so PureLive's default stroke width is kept. The corner radius below
    // follows the same rule.
    if (sdkFrameStrokeWidth == 0) {
      sdkFrameStrokeWidth = defaultCustomization.getFrameCustomization().getStrokeWidth();
    }

    if (sdkFrameCornerRadius == 0) {
      sdkFrameCornerRadius = defaultCustomization.getFrameCustomization().getCornerRadius();
    }

    PureLiveFaceFrameCustomization.GeometryType frameType; // oval unless a rectangle frame is requested
    if (SDK.getInstance().frameShape == null || SDK.getInstance().frameShape != FrameStyle.RECTANGLE) {
      frameType = PureLiveFaceFrameCustomization.GeometryType.OVAL;
    } else {
      frameType = PureLiveFaceFrameCustomization.GeometryType.RECTANGLE;
    }

    PureLiveFaceFrameCustomization pureLiveFaceFrameCustomization = new PureLiveFaceFrameCustomization(frameType, sdkFrameCornerRadius,
        sdkFrameStrokeWidth, warningColor, neutralColor);
    // Copies the default customization and replaces only the face frame. Every other section stays
    // as PureLive configured it.
    PureLiveCustomization customization = defaultCustomization.copy(defaultCustomization.getCancelButtonCustomization(),
        defaultCustomization.getCenterHintCustomization(), defaultCustomization.getDialogCustomization(), pureLiveFaceFrameCustomization,
        defaultCustomization.getOvalCustomization(), defaultCustomization.getVersionTextCustomization());
    PureLiveLivenessSDK.INSTANCE.getConfig().setCustomization(customization);
  }

  /**
   * Seconds since livenessActionStartTime, capped at the current check's timeout. For example, 7.5
   * s elapsed with a 5 s timeout returns 5.0. With no current check the cap is 0, so any positive
   * elapsed time returns 0.
   */
  public final float getElapsedTimeSec() {
    byte timeout = 0;
    if (currentLiveness != null) {
      timeout = currentLiveness.getTimeoutSec();
    }
    float elapsedTime = (float) (System.currentTimeMillis() - livenessActionStartTime) / 1000;
    // The cap is applied to the elapsed time because no reported time may exceed the check's
    // timeout.
    return elapsedTime > timeout ? timeout : elapsedTime;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(EXTRA_INSTANCE_RELOAD, true);
  }

  /**
   * Describes the first processing check. As a side effect it refreshes currentLiveness, which the
   * timeout and the tag-mapping code rely on. With no processing checks the check is null, and the
   * timeout comes from the last cached check, or 0 if there is none.
   */
  public final LivenessCheckState getLivenessCheckState(ProcessStatus status, float elapsedTimeSec) {
    LivenessCheck livenessCheck = null;
    LivenessCheckProcess[] livenessChecks = SDK.getInstance().liveness.getProcessingLivenessChecks();
    if (livenessChecks != null && livenessChecks.length > 0) {
      livenessCheck = livenessChecks[0].getCode();
      currentLiveness = livenessChecks[0];
    }

    byte timeoutSec = currentLiveness != null ? currentLiveness.getTimeoutSec() : (byte) 0;
    return new LivenessCheckState(livenessCheck, timeoutSec, elapsedTimeSec, status);
  }

  private boolean hasCameraPermission() {
    // checkSelfPermission returns only GRANTED or DENIED, so this is true exactly when the camera
    // permission is granted.
    return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED;
  }

  /**
   * Only the go signal matters here. It is what launches the PureLive activity for the current
   * check.
   */
  private final Liveness.GoListener taskGOListener = new Liveness.GoListener() {
    @Override
    public void onTaskGOSignal() {
      Logger2.log("VideoFaceLivenessFragment: onBeforeCheck() invoked.");
      startPureLiveLivenessAction();
    }

    public void onCheckSuccess(Liveness liveness) {
      // not used here
    }

    public void onCheckFail(Liveness liveness) {
    }

    public void onTaskFinish(List<Liveness> livenesses) {
      Logger2.log("VideoFaceLivenessFragment: taskGOListener.onTaskFinished() invoked.");
    }
  };

  /**
   * A single Timer per fragment, cancelled in onActivityResult. A cancelled java.util.Timer
   * rejects new schedules with IllegalStateException, so it can arm only one countdown.
   */
  private final Timer countdownTimer = new Timer();

  /**
   * Media returned by PureLive for the last successful run. It is replaced, not appended to, on
   * each result.
   */
  public List<PureLiveAbstractMedia> sdkMediaResult = new ArrayList<>();
  /**
   * Elapsed seconds at the first "action finished" log. It is used as the passed time in
   * saveLivenessStatus and stays 0 if no such log arrives.
   */
  private float currentLivenessTime;


  /**
   * Log callback installed in startPureLiveLivenessAction. The match is case-insensitive, and only
   * the first hit is recorded while the stored value is still 0. For example, hits at 3.2 s and
   * then 4.0 s keep 3.2.
   */
  private void onLivenessLog(String messageFromPureLiveSDK) {
    if (messageFromPureLiveSDK.toLowerCase().contains("action finished") && currentLivenessTime == 0F) {
      currentLivenessTime = getElapsedTimeSec();
    }
  }

  /**
   * Base for crop listeners that gives them access to the enclosing fragment.
   */
  public abstract class FaceCropCallback implements FaceCropListener {
    public VideoPhotoLivenessFragment getFragment() {
      return VideoPhotoLivenessFragment.this;
    }
  }

  public static VideoPhotoLivenessFragment newInstance() {
    return new VideoPhotoLivenessFragment();
  }

  /**
   * Maps a PureLive video tag to the matching check and appends it as PASSED, with the time from
   * onLivenessLog and the cached check's timeout. Any other tag throws, which aborts the result
   * processing.
   */
  private void saveLivenessStatus(PureLiveMediaTag pureLiveMediaTag) {
    LivenessCheckState livenessCheckState;
    switch (pureLiveMediaTag) {
      case VideoSelfieDown:
        livenessCheckState = new LivenessCheckState(LivenessCheck.LOWER_HEAD_DOWN, currentLiveness.getTimeoutSec(),
            currentLivenessTime, ProcessStatus.PASSED);
        break;
      case VideoSelfieEyes:
        livenessCheckState = new LivenessCheckState(LivenessCheck.CLOSE_EYES_AND_OPEN, currentLiveness.getTimeoutSec(),
            currentLivenessTime, ProcessStatus.PASSED);
        break;
      case VideoSelfieHigh:
        livenessCheckState = new LivenessCheckState(LivenessCheck.RAISE_HEAD_UP, currentLiveness.getTimeoutSec(),
            currentLivenessTime, ProcessStatus.PASSED);
        break;
      case VideoSelfieRight:
        livenessCheckState = new LivenessCheckState(LivenessCheck.TURN_HEAD_TO_RIGHT, currentLiveness.getTimeoutSec(),
            currentLivenessTime, ProcessStatus.PASSED);
        break;
      case VideoSelfieLeft:
        livenessCheckState = new LivenessCheckState(LivenessCheck.TURN_HEAD_TO_LEFT, currentLiveness.getTimeoutSec(),
            currentLivenessTime, ProcessStatus.PASSED);
        break;
      case VideoSelfieSmile:
        livenessCheckState = new LivenessCheckState(LivenessCheck.SMILE, currentLiveness.getTimeoutSec(),
            currentLivenessTime, ProcessStatus.PASSED);
        break;
      default:
        throw new IllegalStateException("Unexpected pure live Media TAG, value: " + pureLiveMediaTag);
    }

    SDK.getInstance().result.livenessResult.livenessCheckResult.add(livenessCheckState);
  }

  /**
   * Posts to the main looper so callers on the timer thread or a crop thread still deliver
   * feedback on the UI thread. The handler is looked up again when the post runs.
   */
  public final void sendFeedback(Feedback feedback) {
    if (SDK.getInstance().getFeedbackHandler() != null) {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(() -> SDK.getInstance().getFeedbackHandler().onFeedback(feedback));
    }
  }

  /**
   * Arms a one-shot task that fires after secondsLimit seconds on the Timer's own thread. The
   * multiplication is done in long to avoid int overflow.
   */
  private void startInternalTimer(int secondsLimit) {
    Logger2.log("startInternalTimer() invoked.");
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        Logger2.log("startInternalTimer(): TIMER STOPPED.");
        isTimedOut = true;
        // If a result is already in, the timeout only sets the flag. Otherwise it asks the SDK to
        // stop, on the UI thread, and only while the fragment is still attached.
        if (!isResultReceived) {
          if (getActivity() != null && isAdded()) {
            requireActivity().runOnUiThread(() -> SDK.getInstance().stopProcess());
          } else {
            Logger2.log("startInternalTimer(): TIMER STOPPED(fragment not attached to an activity).");
          }
        }
      }
    };

    countdownTimer.schedule(task, secondsLimit * 1000L);
  }

  /**
   * Launches the PureLive camera for the first processing check and starts the timeout countdown.
   * With no processing check, or with a code not listed in the switch, an empty action list is
   * passed and no timer is armed.
   */
  public final void startPureLiveLivenessAction() {
    Logger2.log("startPureLiveLivenessAction() invoked.");
    LivenessCheckProcess[] livenessChecks;
    PureLiveLivenessSDK.PureLiveAction singleAction;
    List<PureLiveLivenessSDK.PureLiveAction> actions = new ArrayList<>();

    livenessChecks = SDK.getInstance().liveness.getProcessingLivenessChecks();
    if (livenessChecks != null && livenessChecks.length > 0) {
      LivenessCheck livenessCheck = livenessChecks[0].getCode();
      switch (livenessCheck) {
        case SMILE:
          singleAction = PureLiveLivenessSDK.PureLiveAction.Smile;
          actions.add(singleAction);
          break;
        case LOWER_HEAD_DOWN:
          singleAction = PureLiveLivenessSDK.PureLiveAction.HeadDown;
          actions.add(singleAction);
          break;
        case RAISE_HEAD_UP:
          singleAction = PureLiveLivenessSDK.PureLiveAction.HeadUp;
          actions.add(singleAction);
          break;
        case TURN_HEAD_TO_LEFT:
          singleAction = PureLiveLivenessSDK.PureLiveAction.HeadLeft;
          actions.add(singleAction);
          break;
        case TURN_HEAD_TO_RIGHT:
          singleAction = PureLiveLivenessSDK.PureLiveAction.HeadRight;
          actions.add(singleAction);
          break;
        case CLOSE_EYES_AND_OPEN:
          singleAction = PureLiveLivenessSDK.PureLiveAction.EyeBlink;
          actions.add(singleAction);
          break;
      }
    }

    // The timer is armed right after launch, so the countdown covers the whole camera session for
    // that check.
    startActivityForResult(PureLiveLivenessSDK.INSTANCE.createStartIntent(actions), REQUEST_CODE_SDK_PHOTO);
    if (livenessChecks != null && livenessChecks.length > 0) {
      byte livenessTimeoutSec = livenessChecks[0].getTimeoutSec();
      startInternalTimer(livenessTimeoutSec);
    }

    // Logging is installed after the launch intent is built. Its messages feed onLivenessLog,
    // which records when the action finished.
    PureLiveLogging pureLiveLogging = new PureLiveLogging(true, true, this::onLivenessLog);
    PureLiveLivenessSDK.INSTANCE.getConfig().setLogging(pureLiveLogging);
  }
}
