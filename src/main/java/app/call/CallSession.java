package app.call;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.RTCConfig;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.views.calls.CallUtils;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.Logger;

import analytics.EventTracker;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import media.MediaConfig;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.BuiltinAudioDecoderFactoryFactory;
import org.webrtc.BuiltinAudioEncoderFactoryFactory;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class CallSession
{
  public static Date establishStartTime;
  private static final String TAG = "k8.p0";
  public static final List<String> STREAM_IDS = Arrays.asList(new String[] { "ARDAMS" });
  private static final RtpParameters.DegradationPreference degradationDisabled = RtpParameters.DegradationPreference.DISABLED;
  private static final RtpParameters.DegradationPreference degradationFramerate = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
  private static final RtpParameters.DegradationPreference degradationResolution = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
  private static final RtpParameters.DegradationPreference degradationBalanced = RtpParameters.DegradationPreference.BALANCED;
  private static final Integer BITRATE_HIGH = 350000;
  private static final Integer BITRATE_MID = 200000;
  private static final Integer BITRATE_LOW = 100000;
  private static final Integer DEFAULT_FPS = 30;
  private static final Integer TEMPORAL_LAYERS = 2;
  private static final Integer AUDIO_BITRATE_MAX = 70000;
  private static final Integer AUDIO_BITRATE = 25000;
  private static final Integer AUDIO_BITRATE_MIN = 10000;
  private static final Integer LOW_FPS = 25;
  private static final int DEFAULT_AUDIO_BITRATE = AUDIO_BITRATE;
  private static final int WIDEBAND_AUDIO_BITRATE = AUDIO_BITRATE_MAX;
  public static boolean packetLossSwitchEnabled = true;
  public static boolean forceDisableSdpBitrate = true;

  private String frontCameraName;
  private String backCameraName;
  private String currentCameraName;
  private int peerCount;
  private SurfaceTextureHelper surfaceHelper;
  private VideoQualityPicker qualityPicker;
  HashMap<String, HashMap<String, ConnectionStats>> statsByType;
  private PeerConnectionFactory peerFactory;
  private VideoSource videoSource;
  private SignalingListener callListener;
  public String socketId;
  public String localJid;
  private VideoCapturer videoCapturer;
  private AudioTrack localAudioTrack;
  private AudioSource audioSource;
  private VideoTrack localVideoTrack;
  private VideoTrack remoteVideoTrack;
  private PeerConnection.RTCConfiguration rtcConfig;
  final ExecutorService executor = Executors.newSingleThreadExecutor();
  public HashMap<String, PeerSession> peers = new HashMap<>();
  public HashMap<String, Boolean> peersWithFrame = new HashMap<>();
  public HashMap<String, String> pendingInits = new HashMap<>();
  private HashMap<String, JSONObject> pendingPayloads = new HashMap<>();
  private HashMap<String, String> socketIds = new HashMap<>();
  private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
  private MediaConstraints sdpConstraints = new MediaConstraints();
  private boolean micEnabled = true;
  private boolean cameraEnabled = true;
  private boolean codecPreferenceEnabled = true;
  private String preferredAudioCodec = "G722";
  private String preferredVideoCodec = "VP9";
  private boolean onHold = false;
  public boolean audioOnly = false;
  private int profileSwitchDelay = 5;
  private int profileSwitchDelayDefault = 5;
  private int profileSwitchCountdown = 0;
  private Timer statsTimer = null;
  private Timer captureTimer = null;
  private Timer pollTimer = null;
  private boolean closed = false;
  private boolean statsInProgress = false;
  private int defaultWidth = 960;
  private int maxWidth = 960;
  private int defaultHeight = 540;
  private int maxHeight = 540;
  private float videoLossSum = 0.0F;
  private float audioLossSum = 0.0F;
  private long lastVideoPackets = 0L;
  private long lastVideoLost = 0L;
  private int videoLossSamples = 0;
  private int audioLossSamples = 0;
  private ArrayList<RTCConfig> rtcConfigs = new ArrayList<>();
  private int profileIndex = 0;
  private boolean ignoreProfiles = false;
  private int switchingPolicy = 1;
  private int lowerPlBound = 3;
  private int upperPlBound = 5;
  private int appliedProfileIndex = 0;
  private ArrayList<PacketLossSample> lossHistory = new ArrayList<>();
  private String callId;
  private final Context context;
  private final EglBase eglBase;
  private RtcCallListener uiListener;
  private boolean videoRequested;
  public MediaConfig mediaConfig;
  private SignalingHandler signalingHandler;
  private RpcManager.SocketClient socketClient;
  private String turnHost;
  private String turnUrl;
  private MediaConstraints.KeyValuePair offerAudioPair;
  private MediaConstraints.KeyValuePair offerVideoPair;

  public CallSession(RtcCallListener paramRtcCallListener, Context paramContext, EglBase paramEglBase, String paramString1, String paramString2, String paramString3, JSONArray paramJSONArray1, JSONArray paramJSONArray2, String paramString4, boolean paramBoolean)
  {
    initStatsMap();
    this.callId = RpcManager.getInstance().callId;
    Core localCore = Core.INSTANCE;
    this.rtcConfigs = localCore.getRtcConfigList();
    this.ignoreProfiles = localCore.getIgnoreProfiles();
    this.profileSwitchDelay = this.profileSwitchDelayDefault = localCore.getDefaultProfileSwitchingDelay();
    this.switchingPolicy = localCore.getProfilesSwitchingPolicy();
    this.upperPlBound = localCore.getUpperPLBound();
    this.lowerPlBound = localCore.getLowerPLBound();
    this.appliedProfileIndex = this.profileIndex = localCore.getProfilesStartIndex();
    if (localCore.isGroupCallEnabled())
    {
      this.profileIndex = 0;
      this.appliedProfileIndex = 0;
    }
    else if (this.switchingPolicy == 0)
    {
      this.appliedProfileIndex = this.profileIndex = this.rtcConfigs.size() - 1;
    }
    android.os.Process.setThreadPriority(-16);
    this.context = paramContext;
    this.eglBase = paramEglBase;
    this.uiListener = paramRtcCallListener;
    this.audioOnly = !paramBoolean;
    Point localPoint = new Point();
    WindowManager localWindowManager = (WindowManager)ContextHost.INSTANCE.getContext().getSystemService(Context.WINDOW_SERVICE);
    if (localWindowManager != null) {
      localWindowManager.getDefaultDisplay().getSize(localPoint);
    }
    Logger.debug(TAG, "display=" + localPoint.x + "-" + localPoint.y);
    this.videoRequested = paramBoolean;
    this.mediaConfig = new MediaConfig(true, false, localPoint.x, localPoint.y, 30, 1, "VP9", true, 1, "opus", true, true, false, false, false);
    this.signalingHandler = new SignalingHandler();
    Logger.debug(TAG, "getClient will be called!");
    this.socketClient = RpcManager.getInstance().getSocketClient();
    this.socketClient.addHandler("message", this.signalingHandler.callback);
    Logger.logError(TAG, "-->aha, turnServer= " + paramString4);
    if ((paramString4 != null) && (!paramString4.isEmpty()))
    {
      this.turnHost = paramString4;
      this.turnUrl = paramString4;
      this.iceServers.add(PeerConnection.IceServer.builder(paramString4).setUsername(paramString1).setPassword(paramString2).createIceServer());
    }
    else
    {
      String str;
      if (paramString3 == null) {
        str = "turn:203.0.113.10:3478";
      } else {
        str = paramString3;
      }
      if (Core.mIsStaging) {
        str = "turn:203.0.113.20:3478?transport=udp";
      }
      this.turnHost = str;
      this.turnUrl = str;
      this.iceServers.add(PeerConnection.IceServer.builder(str).setUsername(paramString1).setPassword(paramString2).createIceServer());
    }
    this.socketClient.setTurnServer(this.turnUrl);
    this.turnHost = this.turnHost.replace("turn:", "").replace("stun:", "");
    String[] arrayOfString = this.turnHost.split(":");
    if (arrayOfString.length > 0) {
      this.turnHost = arrayOfString[0];
    }
    this.offerAudioPair = new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true");
    this.offerVideoPair = new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true");
    this.sdpConstraints.mandatory.add(this.offerAudioPair);
    this.sdpConstraints.mandatory.add(this.offerVideoPair);
    initPeerFactory(paramContext, paramEglBase);
    createLocalMedia();
    this.videoLossSum = 0.0F;
    this.audioLossSum = 0.0F;
    this.videoLossSamples = 0;
    this.audioLossSamples = 0;
    startStatsPolling();
  }

  private boolean canSendVideo()
  {
    if (this.audioOnly) {
      return true;
    }
    return (this.mediaConfig.videoAllowed) && (this.videoCapturer != null);
  }

  private boolean hasSender(PeerConnection paramPeerConnection, MediaStreamTrack paramMediaStreamTrack)
  {
    for (RtpSender localRtpSender : paramPeerConnection.getSenders())
    {
      MediaStreamTrack localMediaStreamTrack = localRtpSender.track();
      if ((localMediaStreamTrack != null) && (localMediaStreamTrack.id().equals(paramMediaStreamTrack.id()))) {
        return true;
      }
    }
    return false;
  }

  private static String preferCodec(String paramString1, String paramString2, boolean paramBoolean)
  {
    String[] arrayOfString1 = paramString1.split("\r\n");
    Pattern localPattern1 = Pattern.compile("^a=rtpmap:(\\d+) " + paramString2 + "(/\\d+)+[\r]?$");
    String str1 = paramBoolean ? "m=audio " : "m=video ";
    String str2 = null;
    int j = -1;
    for (int i = 0; (i < arrayOfString1.length) && ((j == -1) || (str2 == null)); i++) {
      if (arrayOfString1[i].startsWith(str1))
      {
        j = i;
      }
      else
      {
        try
        {
          Matcher localMatcher = localPattern1.matcher(arrayOfString1[i]);
          if (localMatcher.matches()) {
            str2 = localMatcher.group(1);
          }
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
          Logger.logError("android 14", "preferCodec: ");
        }
      }
    }
    if (j == -1)
    {
      Logger.debug(TAG, "No " + str1 + " line, so can't prefer " + paramString2);
      return paramString1;
    }
    if (str2 == null)
    {
      Logger.debug(TAG, "No rtpmap for " + paramString2);
      return paramString1;
    }
    Logger.debug(TAG, "Found " + paramString2 + " rtpmap " + str2 + ", prefer at " + arrayOfString1[j]);
    String[] arrayOfString2 = arrayOfString1[j].split(" ");
    if (arrayOfString2.length > 3)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(arrayOfString2[0] + " " + arrayOfString2[1] + " " + arrayOfString2[2] + " " + str2);
      for (int k = 3; k < arrayOfString2.length; k++) {
        if (!arrayOfString2[k].equals(str2)) {
          localStringBuilder.append(" " + arrayOfString2[k]);
        }
      }
      arrayOfString1[j] = localStringBuilder.toString();
      Logger.debug(TAG, "Change media description: " + arrayOfString1[j]);
    }
    else
    {
      Logger.logError(TAG, "Wrong SDP media description format: " + arrayOfString1[j]);
    }
    StringBuilder localStringBuilder1 = new StringBuilder();
    for (String str3 : arrayOfString1) {
      localStringBuilder1.append(str3).append("\r\n");
    }
    return localStringBuilder1.toString();
  }

  private static String setCodecBitrate(String paramString, boolean paramBoolean, String paramString1, int paramInt)
  {
    String[] arrayOfString1 = paramString1.split("\r\n");
    Pattern localPattern1 = Pattern.compile("^a=rtpmap:(\\d+) " + paramString + "(/\\d+)+[\r]?$");
    String str1 = null;
    int i = -1;
    for (int j = 0; j < arrayOfString1.length; j++) {
      try
      {
        Matcher localMatcher1 = localPattern1.matcher(arrayOfString1[j]);
        if (localMatcher1.matches())
        {
          str1 = localMatcher1.group(1);
          i = j;
          break;
        }
      }
      catch (IllegalArgumentException localIllegalArgumentException1)
      {
        Logger.logError("android 14", "setStartBitrate: ");
      }
    }
    if (str1 == null)
    {
      Logger.debug(TAG, "No rtpmap for " + paramString + " codec");
      return paramString1;
    }
    Logger.debug(TAG, "Found " + paramString + " rtpmap " + str1 + " at " + arrayOfString1[i]);

    Pattern localPattern2 = Pattern.compile("^a=fmtp:" + str1 + " \\w+=\\d+.*[\r]?$");
    int k = 0;
    for (int m = 0; m < arrayOfString1.length; m++) {
      try
      {
        if (localPattern2.matcher(arrayOfString1[m]).matches())
        {
          Logger.debug(TAG, "Found " + paramString + " " + arrayOfString1[m]);
          if (paramBoolean) {
            arrayOfString1[m] += "; x-google-max-bitrate=" + paramInt;
          } else {
            arrayOfString1[m] += "; x-google-max-bitrate=" + paramInt * 1000;
          }
          Logger.debug(TAG, "Update remote SDP line: " + arrayOfString1[m]);
          k = 1;
          break;
        }
      }
      catch (IllegalArgumentException localIllegalArgumentException2)
      {
        Logger.logError("android 14", "setStartBitrate: ");
      }
    }
    StringBuilder localStringBuilder = new StringBuilder();
    for (int n = 0; n < arrayOfString1.length; n++)
    {
      localStringBuilder.append(arrayOfString1[n]).append("\r\n");
      // no fmtp line for the codec yet: add one right after its rtpmap line
      if ((k == 0) && (n == i))
      {
        String str2 = paramBoolean ? "a=fmtp:" + str1 + " " + "x-google-max-bitrate=" + paramInt : "a=fmtp:" + str1 + " " + "x-google-max-bitrate=" + paramInt * 1000;
        Logger.debug(TAG, "Add remote SDP line: " + str2);
        localStringBuilder.append(str2).append("\r\n");
      }
    }
    return localStringBuilder.toString();
  }

  private void createLocalMedia()
  {
    if (this.peerFactory == null)
    {
      Logging.e(TAG, "Peerconnection factory is not created");
      return;
    }
    Logger.debug("call_vns", "createAudioSource");
    this.audioSource = this.peerFactory.createAudioSource(createAudioConstraints());
    if (this.audioSource != null) {
      Logger.debug("call_vns", "createdAudioSource=" + this.audioSource.toString());
    }
    this.localAudioTrack = this.peerFactory.createAudioTrack("ARDAMSa0", this.audioSource);
    this.localAudioTrack.setEnabled(this.micEnabled);

    this.videoCapturer = createDefaultCapturer();
    this.surfaceHelper = SurfaceTextureHelper.create("CaptureThread", this.eglBase.getEglBaseContext());
    if (this.videoCapturer != null)
    {
      this.videoSource = this.peerFactory.createVideoSource(this.videoCapturer.isScreencast());
      this.videoCapturer.initialize(this.surfaceHelper, this.context, this.videoSource.getCapturerObserver());
      if (!this.audioOnly) {
        startCapture();
      }
      this.localVideoTrack = this.peerFactory.createVideoTrack("ARDAMSv0", this.videoSource);
      if (this.audioOnly) {
        enableVideoTrack(false);
      } else {
        enableVideoTrack(this.cameraEnabled);
      }
    }
    if (this.uiListener != null) {
      this.uiListener.onLocalStream(this.localVideoTrack);
    }
  }

  private void stopCapture()
  {
    if (this.videoCapturer != null) {
      try
      {
        Logger.debug("call_vns", "stopCapture!!");
        this.videoCapturer.stopCapture();
      }
      catch (InterruptedException localInterruptedException)
      {
        Logging.e(TAG, "" + localInterruptedException);
        Logger.debug("call_vns", "interruption!!");
        Thread.currentThread().interrupt();
      }
    } else {
      Logger.debug("call_vns", "stopVideoCapture!");
    }
  }

  private static int getDefaultVideoBitrateFor(String paramString)
  {
    if ((paramString != "G722") && (paramString != "PCMA") && (paramString != "PCMU")) {
      return DEFAULT_AUDIO_BITRATE;
    }
    return WIDEBAND_AUDIO_BITRATE;
  }

  private void closeConnections()
  {
    Logger.debug(TAG, "goCalls:closeConnection");
    this.closed = true;
    if (this.statsTimer != null)
    {
      Logger.debug(TAG, "goCalls:mTimer.cancel");
      this.statsTimer.cancel();
    }
    this.statsTimer = null;

    synchronized (this.peers)
    {
      for (PeerSession localPeerSession : this.peers.values()) {
        if (localPeerSession != null)
        {
          Logger.debug(TAG, "goCalls:peer.dispose()");
          localPeerSession.dispose();
          Logger.debug(TAG, "goCalls:after peer.dispose()");
        }
      }
      Logging.d(TAG, "Closing PeerConnection.");
      if (this.socketIds != null) {
        this.socketIds.clear();
      }
      if (this.videoCapturer != null)
      {
        stopCapture();
        Logger.debug(TAG, "goCalls:videoCapturer.dispose()");
        this.videoCapturer.dispose();
        Logger.debug(TAG, "goCalls:after videoCapturer.dispose()");
        this.videoCapturer = null;
      }
      Logging.e(TAG, "Stopping capture.");
      if (this.videoSource != null)
      {
        Logger.debug(TAG, "goCalls:videoSource.dispose()");
        this.videoSource.dispose();
        Logger.debug(TAG, "goCalls:after videoSource.dispose()");
        this.videoSource = null;
      }
      Logging.e(TAG, "Closing video source.");
      if (this.localVideoTrack != null)
      {
        this.localVideoTrack.dispose();
        this.localVideoTrack = null;
      }
      if (this.surfaceHelper != null)
      {
        Logger.debug(TAG, "goCalls:mSurfaceTextureHelper.dispose()");
        this.surfaceHelper.dispose();
        Logger.debug(TAG, "goCalls:after mSurfaceTextureHelper.dispose()");
        this.surfaceHelper = null;
      }
      Logger.debug(TAG, "goCalls:Closing mSurfaceTextureHelper");
      if (this.audioSource != null)
      {
        Logger.debug(TAG, "goCalls:audioSource.dispose()");
        this.audioSource.dispose();
        Logger.debug(TAG, "goCalls:after audioSource.dispose()");
        this.audioSource = null;
      }
      if (this.localAudioTrack != null)
      {
        Logger.debug(TAG, "goCalls:localAudioTrack.dispose()");
        this.localAudioTrack.dispose();
        Logger.debug(TAG, "goCalls:after localAudioTrack.dispose()");
        this.localAudioTrack = null;
      }
      Logging.d(TAG, "goCalls:Closing audio source.");
      if (this.peerFactory != null)
      {
        Logger.debug(TAG, "goCalls:peerConnectionFactory.dispose()");
        this.peerFactory.dispose();
        Logger.debug(TAG, "goCalls:after peerConnectionFactory.dispose()");
        this.peerFactory = null;
      }
      Logging.d(TAG, "goCalls:Closing peer connection factory.");
      if (this.uiListener != null) {
        this.uiListener = null;
      }
      this.peerCount = 0;
      Logger.debug(TAG, "goCalls:closeClient()");
      releaseSocketClient();
      Logger.debug(TAG, "goCalls: after closeClient()");
      if (this.pendingPayloads != null) {
        this.pendingPayloads.clear();
      }
    }
  }

  private VideoCapturer createCameraCapturer(CameraEnumerator paramCameraEnumerator)
  {
    try
    {
      String[] arrayOfString = paramCameraEnumerator.getDeviceNames();
      Logging.d(TAG, "Looking for front facing cameras.");
      CameraVideoCapturer localCameraVideoCapturer = null;
      for (String str : arrayOfString) {
        if (paramCameraEnumerator.isFrontFacing(str))
        {
          Logging.d(TAG, "Creating front facing camera capturer.");
          if (localCameraVideoCapturer == null)
          {
            localCameraVideoCapturer = paramCameraEnumerator.createCapturer(str, null);
            if (localCameraVideoCapturer != null)
            {
              this.frontCameraName = str;
              this.currentCameraName = str;
            }
          }
        }
        else
        {
          this.backCameraName = str;
        }
      }
      if (localCameraVideoCapturer != null) {
        return localCameraVideoCapturer;
      }
      Logging.d(TAG, "Looking for other cameras.");
      for (String str : arrayOfString) {
        if (!paramCameraEnumerator.isFrontFacing(str))
        {
          Logging.d(TAG, "Creating other camera capturer.");
          if (localCameraVideoCapturer == null)
          {
            localCameraVideoCapturer = paramCameraEnumerator.createCapturer(str, null);
            if (localCameraVideoCapturer != null)
            {
              this.backCameraName = str;
              this.currentCameraName = str;
            }
          }
        }
        else
        {
          this.frontCameraName = str;
        }
      }
      if (localCameraVideoCapturer != null) {
        return localCameraVideoCapturer;
      }
    }
    catch (Exception localException)
    {
      DebugLog.logError(localException);
    }
    return null;
  }

  private void initPeerFactory(Context paramContext, EglBase paramEglBase)
  {
    PeerConnectionFactory.InitializationOptions.Builder localBuilder = PeerConnectionFactory.InitializationOptions.builder(paramContext).setEnableInternalTracer(true);
    PeerConnectionFactory.initialize(localBuilder.createInitializationOptions());
    PeerConnectionFactory.Options localOptions = new PeerConnectionFactory.Options();
    boolean bool = true;

    DefaultVideoEncoderFactory localDefaultVideoEncoderFactory = new DefaultVideoEncoderFactory(paramEglBase.getEglBaseContext(), false, false);
    DefaultVideoDecoderFactory localDefaultVideoDecoderFactory = new DefaultVideoDecoderFactory(paramEglBase.getEglBaseContext());

    SoftwareVideoEncoderFactory localSoftwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    SoftwareVideoDecoderFactory localSoftwareVideoDecoderFactory = new SoftwareVideoDecoderFactory();

    this.peerFactory = PeerConnectionFactory.builder().setOptions(localOptions).setVideoEncoderFactory(localSoftwareVideoEncoderFactory).setVideoDecoderFactory(localSoftwareVideoDecoderFactory).setAudioDecoderFactoryFactory(new BuiltinAudioDecoderFactoryFactory()).setAudioEncoderFactoryFactory(new BuiltinAudioEncoderFactoryFactory()).createPeerConnectionFactory();

    Logging.e(TAG, "Peer connection factory created.");

    this.rtcConfig = new PeerConnection.RTCConfiguration(this.iceServers);
    this.rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
    this.rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
    this.rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
    this.rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
    this.rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
    this.rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    this.rtcConfig.disableIpv6 = bool;
    this.rtcConfig.disableIPv6OnWifi = bool;
    this.rtcConfig.enableCpuOveruseDetection = false;
    this.rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
    this.rtcConfig.enableDscp = bool;
  }

  private void enableVideoTrack(boolean paramBoolean)
  {
    Logging.e(TAG, "----->enableVideoTrack:" + paramBoolean);
    if (this.localVideoTrack != null) {
      this.localVideoTrack.setEnabled(paramBoolean);
    }
  }

  private MediaConstraints createAudioConstraints()
  {
    MediaConstraints localMediaConstraints = new MediaConstraints();
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
    localMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
    return localMediaConstraints;
  }

  private void fetchStats(final StatsListener paramStatsListener)
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    this.executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        CallSession.this.collectStats(paramStatsListener);
      }
    });
  }

  private void collectStats(final StatsListener paramStatsListener)
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    if ((this.peers == null) || (this.peers.size() == 0)) {
      return;
    }
    try
    {
      for (PeerSession localPeerSession : this.peers.values()) {
        if (localPeerSession != null)
        {
          PeerConnection localPeerConnection = localPeerSession.connection;
          if (localPeerConnection != null) {
            localPeerConnection.getStats(new RTCStatsCollectorCallback()
            {
              @Override
              public void onStatsDelivered(RTCStatsReport paramRTCStatsReport)
              {
                for (RTCStats localRTCStats : paramRTCStatsReport.getStatsMap().values())
                {
                  CallSession.this.updateStats(localRTCStats, "outbound-rtp");
                  CallSession.this.updateStats(localRTCStats, "remote-inbound-rtp");
                }
                if (paramStatsListener != null) {
                  paramStatsListener.onStatsReady(CallSession.this.statsByType);
                }
              }
            });
          }
        }
      }
    }
    catch (Exception localException)
    {
      DebugLog.logError(localException);
    }
  }

  public void holdCall()
  {
    Logger.logError(TAG, "-->holdCall!!!");
    setTracksEnabled(true);
  }

  public void initStatsMap()
  {
    this.statsByType = new HashMap<>();
    ConnectionStats localConnectionStats1 = new ConnectionStats().setTag("audio");
    ConnectionStats localConnectionStats2 = new ConnectionStats().setTag("video");
    ConnectionStats localConnectionStats3 = new ConnectionStats().setTag("video");
    ConnectionStats localConnectionStats4 = new ConnectionStats().setTag("audio");
    HashMap<String, ConnectionStats> localHashMap1 = new HashMap<>();
    localHashMap1.put("audio", localConnectionStats1);
    localHashMap1.put("video", localConnectionStats2);
    HashMap<String, ConnectionStats> localHashMap2 = new HashMap<>();
    localHashMap2.put("audio", localConnectionStats4);
    localHashMap2.put("video", localConnectionStats3);
    this.statsByType.put("remote-inbound-rtp", localHashMap1);
    this.statsByType.put("outbound-rtp", localHashMap2);
  }

  public boolean isMicEnabled()
  {
    Logger.debug("call_vns", "isMicEnabled=" + this.micEnabled);
    return this.micEnabled;
  }

  public void onDestroy()
  {
    Logger.debug(TAG, "goCalls:onDestroy");
    if (this.statsTimer != null)
    {
      this.statsTimer.cancel();
      Logger.debug(TAG, "goCalls:mTimer.cancel()");
    }
    this.statsTimer = null;
    this.closed = true;
    this.statsByType = null;
    closeConnections();
  }

  public void pauseVideo()
  {
    this.onHold = true;
    stopCapture();
    if (this.uiListener != null) {
      this.uiListener.onVideoPaused();
    }
  }

  public void markPeerWithFrame(String paramString)
  {
    if ((this.peersWithFrame != null) && (!this.peersWithFrame.containsKey(paramString))) {
      this.peersWithFrame.put(paramString, Boolean.TRUE);
    }
  }

  public void resumeVideo()
  {
    if (this.localVideoTrack != null)
    {
      startCapture();
      if ((this.uiListener != null) && (this.onHold))
      {
        this.onHold = false;
        this.uiListener.onVideoResumed();
      }
    }
  }

  public void setTracksEnabled(boolean paramBoolean)
  {
    if ((this.peers == null) || (this.peers.size() <= 0)) {
      return;
    }
    for (String str : this.peers.keySet())
    {
      PeerSession localPeerSession = this.peers.get(str);
      if ((localPeerSession != null) && (localPeerSession.connection != null))
      {
        List<RtpSender> localList1 = localPeerSession.connection.getSenders();
        List<RtpReceiver> localList2 = localPeerSession.connection.getReceivers();
        if ((localList1 != null) && (localList1.size() > 0)) {
          for (RtpSender localRtpSender : localList1)
          {
            MediaStreamTrack localMediaStreamTrack1 = localRtpSender.track();
            if (localMediaStreamTrack1 != null) {
              localMediaStreamTrack1.setEnabled(!paramBoolean);
            }
          }
        }
        if ((localList2 != null) && (localList2.size() > 0)) {
          for (RtpReceiver localRtpReceiver : localList2)
          {
            MediaStreamTrack localMediaStreamTrack2 = localRtpReceiver.track();
            if (localMediaStreamTrack2 != null) {
              localMediaStreamTrack2.setEnabled(!paramBoolean);
            }
          }
        }
      }
    }
  }

  public void enableVideo()
  {
    if ((this.uiListener != null) && (this.localVideoTrack != null))
    {
      this.cameraEnabled = true;
      enableVideoTrack(true);
      this.uiListener.onLocalStream(this.localVideoTrack);
    }
  }

  public void onRemoteStreamAdded(String paramString)
  {
    if ((this.uiListener != null) && (paramString != null) && (this.peers.containsKey(paramString)))
    {
      Logging.e(TAG, "----->onAddRemoteStream");
      this.uiListener.onAddRemoteStream(this.peers.get(paramString).findRemoteVideoTrack(), paramString);
    }
  }

  public void resumeCall()
  {
    Logger.logError(TAG, "-->resumeCall!!!");
    setTracksEnabled(false);
  }

  public void sendInitIfNeeded(String paramString, boolean paramBoolean)
  {
    if ((paramString != null) && (!this.peers.containsKey(paramString)) && (!this.pendingInits.containsKey(paramString)))
    {
      Logging.e(TAG, "sendInitIfNeeded" + paramString);
      this.pendingInits.put(paramString, paramString);

      JSONObject localJSONObject = new JSONObject();
      JsonUtils.putString(localJSONObject, "type", paramBoolean ? "video" : "audio");
      JsonUtils.putString(localJSONObject, "INIT_JID", SecurityUtils.encryptWithDefaultIv(Core.INSTANCE.getJID(), ApiUrls.getAuthToken()));
      sendSignal(paramString, "init", localJSONObject);
    }
  }

  public void sendSignal(String paramString1, String paramString2, JSONObject paramJSONObject)
  {
    JSONObject localJSONObject1 = new JSONObject();
    try
    {
      localJSONObject1.put("to", paramString1);
      localJSONObject1.put("type", paramString2);
      if (paramJSONObject != null)
      {
        if ((this.turnHost != null) && (this.turnHost.length() > 0)) {
          JsonUtils.putString(paramJSONObject, "turnServer", this.turnHost);
        }
        localJSONObject1.put("payload", paramJSONObject);
      }
      if (this.callId != null) {
        EventTracker.getInstance().addUserAction("call-signalling", new String[] { "callId", this.callId, "direction", "outbound", "type", paramString2 });
      }
    }
    catch (JSONException localJSONException)
    {
      Logging.e(TAG, "" + localJSONException);
    }
    if ((!Core.INSTANCE.USE_ACK_RPC) || (paramString2.equals("hold")) || (paramString2.equals("resume")) || (paramString2.equals("mute")))
    {
      this.socketClient.emit("message", localJSONObject1);
    }
    else
    {
      if (RpcManager.getInstance().callId != null)
      {
        JsonUtils.putString(localJSONObject1, "callId", RpcManager.getInstance().callId);
        JsonUtils.putString(localJSONObject1, "from", Core.INSTANCE.getUsername());
      }
      JSONObject localJSONObject2 = new JSONObject();
      JsonUtils.putString(localJSONObject2, "action", paramString2);
      JsonUtils.putJsonObject(localJSONObject2, "message", localJSONObject1);
      if (paramString2.equals("init")) {
        Logger.debug("call_ex", "sending init!");
      }
      RpcManager.getInstance().postCallAction(localJSONObject2, new JsonObjectListener()
      {
        @Override
        public void onJsonObject(JSONObject paramAnonymousJSONObject) {}
      }, -1);
    }
  }

  public void sendMediaTrackChange(String paramString, Boolean paramBoolean)
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("type", paramString);
      localJSONObject.put("mute", paramBoolean);
      synchronized (this.peers)
      {
        try
        {
          for (String str : this.peers.keySet()) {
            sendSignal(str, "mediaTrackChange", localJSONObject);
          }
        }
        catch (Exception localException2)
        {
          DebugLog.logError(localException2);
        }
      }
    }
    catch (JSONException localJSONException)
    {
      Logging.e(TAG, "" + localJSONException);
    }
  }

  public void switchToVideo()
  {
    this.mediaConfig.videoAllowed = true;
    startCapture();
    enableVideoTrack(true);
  }

  public void startCapture()
  {
    if (this.qualityPicker == null) {
      this.qualityPicker = new VideoQualityPicker();
    }
    if (this.videoCapturer != null)
    {
      this.qualityPicker.qualityFor("quality_720");
      int i = this.mediaConfig.width;
      int j = this.mediaConfig.height;
      int k = this.mediaConfig.fps;
      try
      {
        RTCConfig localRTCConfig = getRtcConfig(this.profileIndex);
        if (localRTCConfig != null) {
          Logger.debug("RTC_Config", localRTCConfig.toString());
        }
        if (!this.ignoreProfiles) {
          this.videoCapturer.startCapture(localRTCConfig.videoWidth, localRTCConfig.videoHeight, localRTCConfig.frameRate);
        } else {
          this.videoCapturer.startCapture(640, 320, 20);
        }
        Logging.e(TAG, "Resolution: " + i + "," + j + "," + k);
      }
      catch (Exception localException) {}
    }
  }

  public void switchCamera(CameraVideoCapturer.CameraSwitchHandler paramCameraSwitchHandler)
  {
    if ((this.videoCapturer == null) || (!(this.videoCapturer instanceof CameraVideoCapturer)))
    {
      Logging.d(TAG, "Will not switch camera, video caputurer is not a camera");
      if (paramCameraSwitchHandler != null) {
        paramCameraSwitchHandler.onCameraSwitchError("Will not switch camera, video caputurer is not a camera");
      }
      return;
    }
    if (!canSendVideo())
    {
      Logging.e(TAG, "Failed to switch camera. Video: " + canSendVideo() + ". Error : ");
      if (paramCameraSwitchHandler != null) {
        paramCameraSwitchHandler.onCameraSwitchError("Failed to switch camera. Video call is not enabled!");
      }
      return;
    }
    Logging.d(TAG, "Switch camera");

    CameraVideoCapturer localCameraVideoCapturer = (CameraVideoCapturer)this.videoCapturer;
    if (this.currentCameraName != null)
    {
      if (this.currentCameraName.equals(this.frontCameraName)) {
        this.currentCameraName = this.backCameraName;
      } else {
        this.currentCameraName = this.frontCameraName;
      }
      localCameraVideoCapturer.switchCamera(paramCameraSwitchHandler, this.currentCameraName);
    }
    else
    {
      localCameraVideoCapturer.switchCamera(paramCameraSwitchHandler);
    }
  }

  public void setMicEnabled(boolean paramBoolean)
  {
    Logger.debug("call_vns", "toggleMic=" + paramBoolean);
    if (this.localAudioTrack != null)
    {
      Logger.debug("app_vns", "localAudioTrack state=" + this.localAudioTrack.state());
      this.micEnabled = paramBoolean;
      this.localAudioTrack.setEnabled(paramBoolean);
      sendMediaTrackChange("audio", Boolean.valueOf(!paramBoolean));
    }
  }

  protected void adjustProfile()
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    if (--this.profileSwitchCountdown <= 0)
    {
      this.profileSwitchCountdown = this.profileSwitchDelay = this.profileSwitchDelayDefault;
      synchronized (this.peers)
      {
        try
        {
          final Collection<PeerSession> localCollection = this.peers.values();
          if (localCollection.size() == 0) {
            return;
          }
          if (this.statsInProgress) {
            return;
          }
          this.statsInProgress = true;

          fetchStats(new StatsListener()
          {
            @Override
            public void onStatsReady(HashMap<String, HashMap<String, ConnectionStats>> paramHashMap)
            {
              HashMap<String, ConnectionStats> localHashMap1 = paramHashMap.get("remote-inbound-rtp");
              HashMap<String, ConnectionStats> localHashMap2 = paramHashMap.get("outbound-rtp");

              long l1 = 0L;
              long l2 = 0L;
              if (localHashMap1 != null)
              {
                ConnectionStats localConnectionStats2 = localHashMap1.get("audio");
                if (localConnectionStats2 != null) {
                  l1 = localConnectionStats2.packetsLost;
                }
                ConnectionStats localConnectionStats3 = localHashMap1.get("video");
                if (localConnectionStats3 != null) {
                  l2 = localConnectionStats3.packetsLost;
                }
              }

              long l3 = 0L;
              long l4 = 0L;
              ConnectionStats localConnectionStats1 = null;
              if (localHashMap2 != null)
              {
                ConnectionStats localConnectionStats4 = localHashMap2.get("audio");
                if (localConnectionStats4 != null) {
                  l3 = localConnectionStats4.packetsSent;
                }
                localConnectionStats1 = localHashMap2.get("video");
                if (localConnectionStats1 != null)
                {
                  l4 = localConnectionStats1.packetsSent;
                  Logger.debug("STATS_ROBIN_INDEX", "bitrate: " + localConnectionStats1.bitrate);
                }
              }

              new DecimalFormat("#.####");
              if (l3 > 0L)
              {
                Logger.debug(CallSession.TAG, "PLs:AudioPacketLossPercentage=" + 0.0F);
                CallSession.this.audioLossSum += l1 * 100.0F / l3;
                Logger.debug(CallSession.TAG, "PLs:mPLCumulatedAudioValues=" + CallSession.this.audioLossSum);
                CallSession.this.audioLossSamples += 1;
              }
              if (l4 > 0L)
              {
                float f2 = l2 * 100.0F / l4;
                Logger.debug(CallSession.TAG, "PLs:videoPacketLossPercentage=" + f2);
                CallSession.this.videoLossSum += f2;
                Logger.debug(CallSession.TAG, "PLs:mPLCumulatedVideoValues=" + CallSession.this.videoLossSum);
                CallSession.this.videoLossSamples += 1;

                if (CallSession.packetLossSwitchEnabled)
                {
                  Logger.debug("STATS_ROBIN_PROFILE", "mProfilesSwitchingPolicy " + CallSession.this.switchingPolicy);
                  if (CallSession.this.switchingPolicy == 5)
                  {
                    // policy 5: loss over the packets sent since the last sample
                    long l5 = l4 - CallSession.this.lastVideoPackets;
                    Logger.debug("STATS_ROBIN_PROFILE", "sentVideoPacket=" + l4);
                    Logger.debug("STATS_ROBIN_PROFILE", "lastVideoPacketSent=" + CallSession.this.lastVideoPackets);
                    Logger.debug("STATS_ROBIN_PROFILE", "diffVideoPacketSent=" + l5);
                    Logger.debug("STATS_ROBIN_PROFILE", "videoPacketLost=" + l2);
                    Logger.debug("STATS_ROBIN_PROFILE", "lastVideoPacketLost=" + CallSession.this.lastVideoLost);
                    long l6 = l2 - CallSession.this.lastVideoLost;
                    CallSession.this.lastVideoPackets = l4;
                    CallSession.this.lastVideoLost = l2;
                    float f7;
                    if (l5 > 0L) {
                      f7 = l6 * 100.0F / l5;
                    } else {
                      f7 = 0.0F;
                    }
                    localConnectionStats1.packetLossPercentage = f7;
                    Logger.debug("STATS_ROBIN_PROFILE", "plPercentage " + f7 + " mLowerPLBound: " + CallSession.this.lowerPlBound + " mUpperPLBound: " + CallSession.this.upperPlBound);
                    if (f7 < CallSession.this.lowerPlBound) {
                      CallSession.this.profileIndex += 1;
                    } else if (f7 > CallSession.this.upperPlBound) {
                      CallSession.this.profileIndex = 0;
                    }
                  }
                  else if (CallSession.this.switchingPolicy == 0)
                  {
                    // policy 0: fixed loss thresholds, one step up if the last five samples never grew
                    if (f2 > 20.0F)
                    {
                      CallSession.this.profileIndex = 0;
                      if (CallSession.this.lossHistory.size() == 5)
                      {
                        for (int i3 = 0; i3 < CallSession.this.lossHistory.size() - 1; i3++) {
                          if (CallSession.this.lossHistory.get(i3).lossPercent < CallSession.this.lossHistory.get(i3 + 1).lossPercent)
                          {
                            CallSession.this.profileIndex = -1;
                            break;
                          }
                        }
                        if (CallSession.this.profileIndex == -1) {
                          CallSession.this.profileIndex = 0;
                        } else {
                          CallSession.this.profileIndex = 2;
                        }
                      }
                    }
                    else if (f2 > 15.0F)
                    {
                      CallSession.this.profileIndex = 1;
                      if (CallSession.this.lossHistory.size() == 5)
                      {
                        for (int i1 = 0; i1 < CallSession.this.lossHistory.size() - 1; i1++) {
                          if (CallSession.this.lossHistory.get(i1).lossPercent < CallSession.this.lossHistory.get(i1 + 1).lossPercent)
                          {
                            CallSession.this.profileIndex = -1;
                            break;
                          }
                        }
                        if (CallSession.this.profileIndex == -1) {
                          CallSession.this.profileIndex = 1;
                        } else {
                          CallSession.this.profileIndex = 3;
                        }
                      }
                    }
                    else if (f2 > 10.0F)
                    {
                      CallSession.this.profileIndex = 2;
                      if (CallSession.this.lossHistory.size() == 5)
                      {
                        for (int i3 = 0; i3 < CallSession.this.lossHistory.size() - 1; i3++) {
                          if (CallSession.this.lossHistory.get(i3).lossPercent < CallSession.this.lossHistory.get(i3 + 1).lossPercent)
                          {
                            CallSession.this.profileIndex = -1;
                            break;
                          }
                        }
                        if (CallSession.this.profileIndex == -1) {
                          CallSession.this.profileIndex = 2;
                        } else {
                          CallSession.this.profileIndex = 3;
                        }
                      }
                    }
                    else if (f2 > 5.0F)
                    {
                      CallSession.this.profileIndex = 3;
                    }
                    else
                    {
                      Logger.debug("STATS_ROBIN_INDEX", "switching to highest profile: ");
                      CallSession.this.profileIndex = 4;
                    }
                  }
                  else if (CallSession.this.switchingPolicy == 1)
                  {
                    if (CallSession.this.lossHistory.size() > 0)
                    {
                      float f7 = CallSession.this.lossHistory.get(CallSession.this.lossHistory.size() - 1).lossPercent;
                      float f8 = f2 - f7;
                      if (f2 < 5.0F)
                      {
                        if (!(f8 >= 1.0F)) {
                          CallSession.this.profileIndex += 1;
                        }
                      }
                      else if ((f7 < 5.0F) && (f2 < 10.0F))
                      {
                        CallSession.this.profileIndex -= 2;
                        if (CallSession.this.profileIndex < 0) {
                          CallSession.this.profileIndex = 0;
                        }
                      }
                      else
                      {
                        int i2 = CallSession.this.profileIndex;
                        if (f2 > 10.0F) {
                          CallSession.this.profileIndex = 0;
                        }
                        boolean bool1 = false;
                        for (int i4 = 0; i4 < CallSession.this.lossHistory.size() - 1; i4++) {
                          if (CallSession.this.lossHistory.get(i4).lossPercent < CallSession.this.lossHistory.get(i4 + 1).lossPercent)
                          {
                            bool1 = true;
                            break;
                          }
                        }
                        if ((!bool1) && (CallSession.this.lossHistory.size() == 5))
                        {
                          CallSession.this.profileIndex = i2;
                          CallSession.this.profileIndex += 1;
                        }
                      }
                    }
                  }
                  else if (CallSession.this.switchingPolicy == 2)
                  {
                    if (CallSession.this.lossHistory.size() > 0)
                    {
                      float f7 = CallSession.this.lossHistory.get(CallSession.this.lossHistory.size() - 1).lossPercent;
                      float f8 = f2 - f7;
                      if (f2 < 5.0F)
                      {
                        if (!(f8 >= 1.0F)) {
                          CallSession.this.profileIndex += 1;
                        }
                      }
                      else if (CallSession.this.lossHistory.size() > 2)
                      {
                        boolean bool1 = false;
                        for (int i5 = 0; i5 < CallSession.this.lossHistory.size() - 1; i5++) {
                          if (CallSession.this.lossHistory.get(i5).lossPercent < CallSession.this.lossHistory.get(i5 + 1).lossPercent)
                          {
                            CallSession.this.profileIndex = 0;
                            bool1 = true;
                            break;
                          }
                        }
                        if ((!bool1) && (CallSession.this.lossHistory.size() == 5)) {
                          CallSession.this.profileIndex += 1;
                        }
                      }
                      else
                      {
                        CallSession.this.profileIndex = 0;
                      }
                    }
                  }
                  else if (CallSession.this.switchingPolicy == 3)
                  {
                    if (CallSession.this.lossHistory.size() > 0)
                    {
                      float f7 = CallSession.this.lossHistory.get(CallSession.this.lossHistory.size() - 1).lossPercent;
                      float f8 = f2 - f7;
                      if (f2 < 5.0F)
                      {
                        if (!(f8 >= 1.0F)) {
                          CallSession.this.profileIndex += 1;
                        }
                      }
                      else if (CallSession.this.lossHistory.size() > 2)
                      {
                        for (int i6 = 0; i6 < CallSession.this.lossHistory.size() - 1; i6++) {
                          if (CallSession.this.lossHistory.get(i6).lossPercent < CallSession.this.lossHistory.get(i6 + 1).lossPercent)
                          {
                            CallSession.this.profileIndex = 0;
                            break;
                          }
                        }
                      }
                      else
                      {
                        CallSession.this.profileIndex = 0;
                      }
                    }
                  }
                  else
                  {
                    CallSession.this.profileIndex = 0;
                  }

                  if (CallSession.this.profileIndex >= CallSession.this.rtcConfigs.size()) {
                    CallSession.this.profileIndex = (CallSession.this.rtcConfigs.size() - 1);
                  }

                  // keep the profile only while a connected peer has already shown frames;
                  // the first peer that is not connected ends the search
                  boolean bool = false;
                  Iterator<PeerSession> localIterator = localCollection.iterator();
                  while (localIterator.hasNext())
                  {
                    PeerSession localPeerSession1 = localIterator.next();
                    if ((localPeerSession1 == null) || (localPeerSession1.remoteId == null)) {
                      continue;
                    }
                    if ((localPeerSession1.iceState == null) || (localPeerSession1.iceState == PeerConnection.IceConnectionState.CONNECTED))
                    {
                      if (CallSession.this.peersWithFrame.containsKey(localPeerSession1.remoteId))
                      {
                        Logger.debug("STATS_ROBIN_PROFILE", "reset rtc config : peer in mPeerWithFrame map");
                        bool = true;
                        break;
                      }
                    }
                    else
                    {
                      Logger.debug("STATS_ROBIN_PROFILE", "reset rtc config " + localPeerSession1.iceState.toString());
                      break;
                    }
                  }
                  if (!bool) {
                    CallSession.this.profileIndex = 0;
                  }
                  if (Core.INSTANCE.USE_CONF_CALL_SERVER) {
                    CallSession.this.profileIndex = 1;
                  }
                  Logger.debug("STATS_ROBIN_PROFILE", "rtcConfigIndex: " + CallSession.this.profileIndex);
                  Logger.debug("STATS_ROBIN_PROFILE", "videoPacketLossPercentage: " + f2);
                  if ((CallSession.this.appliedProfileIndex != CallSession.this.profileIndex) && (CallSession.this.lossHistory.size() > 0))
                  {
                    if (!CallSession.this.ignoreProfiles)
                    {
                      RTCConfig localRTCConfig = CallSession.this.getRtcConfig(CallSession.this.profileIndex);
                      if (localRTCConfig != null)
                      {
                        Logger.debug("RTC_Config", localRTCConfig.toString());
                        CallSession.this.videoCapturer.changeCaptureFormat(localRTCConfig.videoWidth, localRTCConfig.videoHeight, localRTCConfig.frameRate);
                        for (PeerSession localPeerSession2 : localCollection) {
                          if ((localPeerSession2 != null) && (localPeerSession2.connection != null)) {
                            CallSession.this.applySenderParameters(localPeerSession2.connection, localRTCConfig);
                          }
                        }
                      }
                    }
                    CallSession.this.appliedProfileIndex = CallSession.this.profileIndex;
                  }
                  CallSession.this.lossHistory.add(new PacketLossSample(f2));
                  if (CallSession.this.lossHistory.size() > 5) {
                    CallSession.this.lossHistory.remove(0);
                  }
                }
              }
              if ((CallSession.this.rtcConfigs != null) && (CallSession.this.profileIndex < CallSession.this.rtcConfigs.size()))
              {
                RTCConfig localRTCConfig = CallSession.this.getRtcConfig(CallSession.this.profileIndex);
                if ((localRTCConfig != null) && (localConnectionStats1 != null))
                {
                  localConnectionStats1.targetWidth = localRTCConfig.videoWidth;
                  localConnectionStats1.targetHeight = localRTCConfig.videoHeight;
                  localConnectionStats1.targetBitrateText = (localRTCConfig.bitrate / 1000 + " kbps");
                }
              }
              CallSession.this.statsInProgress = false;
            }
          });
        }
        catch (Exception localException)
        {
          DebugLog.logError(localException);
        }
      }
    }
  }

  public void setVideoEnabled(boolean paramBoolean)
  {
    if (this.localVideoTrack != null)
    {
      this.cameraEnabled = paramBoolean;
      enableVideoTrack(paramBoolean);
      if (this.uiListener != null) {
        this.uiListener.onDisplayChanged(this.cameraEnabled);
      }
      sendMediaTrackChange("video", Boolean.valueOf(!paramBoolean));
    }
  }

  public void applySenderParameters(PeerConnection paramPeerConnection, RTCConfig paramRTCConfig)
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    if (this.ignoreProfiles) {
      return;
    }
    if ((paramPeerConnection.getSenders() != null) && (paramRTCConfig != null)) {
      for (RtpSender localRtpSender : paramPeerConnection.getSenders()) {
        if ((localRtpSender != null) && (localRtpSender.track() != null) && (localRtpSender.track().kind().equals("video")))
        {
          RtpParameters localRtpParameters = localRtpSender.getParameters();
          List<RtpParameters.Encoding> localList = localRtpParameters.encodings;
          if ((localList != null) && (localList.size() > 0))
          {
            localRtpParameters.degradationPreference = degradationBalanced;
            for (RtpParameters.Encoding localEncoding : localRtpParameters.encodings)
            {
              localEncoding.maxBitrateBps = Integer.valueOf(paramRTCConfig.bitrate);
              localEncoding.minBitrateBps = Integer.valueOf(paramRTCConfig.bitrate);
              localEncoding.maxFramerate = Integer.valueOf(paramRTCConfig.frameRate);
              localEncoding.numTemporalLayers = TEMPORAL_LAYERS;
              localEncoding.bitratePriority = 1.0D;
              localEncoding.networkPriority = 3;
              localEncoding.scaleResolutionDownBy = Double.valueOf(2.0D);
            }
            localRtpSender.setParameters(localRtpParameters);
          }
        }
      }
    }
  }

  public void startStatsPolling()
  {
    if (this.pollTimer != null) {
      this.pollTimer.cancel();
    }
    this.pollTimer = new Timer();
    this.pollTimer.scheduleAtFixedRate(new TimerTask()
    {
      @Override
      public void run()
      {
        if (CallSession.this.closed)
        {
          if (CallSession.this.pollTimer != null) {
            CallSession.this.pollTimer.cancel();
          }
          CallSession.this.pollTimer = null;
          return;
        }
        CallSession.this.sendPendingCandidates();
        CallSession.this.adjustProfile();
      }
    }, 0L, 1000L);
  }

  public void addSocketId(String paramString1, String paramString2)
  {
    if ((paramString1 == null) || (paramString2 == null)) {
      return;
    }
    if (paramString1.equalsIgnoreCase(this.socketId)) {
      Logging.d(TAG, "--->Adding My socketID!!!!!");
    }
    if (!this.socketIds.containsKey(paramString1)) {
      this.socketIds.put(paramString1, paramString2);
    }
  }

  protected void sendPendingCandidates()
  {
    if ((this.peers == null) || (this.peers.size() == 0)) {
      return;
    }
    synchronized (this.peers)
    {
      try
      {
        for (PeerSession localPeerSession : this.peers.values()) {
          if ((localPeerSession != null) && (localPeerSession.answerReady) && (localPeerSession.pendingCandidate != null)) {
            localPeerSession.flushPendingCandidate();
          }
        }
      }
      catch (Exception localException) {}
    }
  }

  public void releaseSocketClient()
  {
    if (this.socketClient != null)
    {
      this.socketClient.removeHandler("message");
      this.socketClient.resetHandlers();
      this.socketClient.clearHandlers();
    }
  }

  public void removePeer(String paramString)
  {
    synchronized (this.peers)
    {
      if (paramString == null)
      {
        if ((this.peers == null) || (this.peers.size() == 0)) {
          closeConnections();
        }
        return;
      }
      PeerSession localPeerSession = this.peers.get(paramString);
      if (localPeerSession == null) {
        return;
      }
      if ((this.pendingPayloads != null) && (this.pendingPayloads.containsKey(paramString)))
      {
        JSONObject localJSONObject = this.pendingPayloads.get(paramString);
        try
        {
          localJSONObject.put("connected", false);
        }
        catch (Exception localException)
        {
          DebugLog.logError(localException);
        }
      }
      localPeerSession.dispose();
      this.peers.remove(paramString);
      this.pendingInits.remove(paramString);
      this.peersWithFrame.remove(paramString);
      this.peerCount -= 1;
      if (this.socketIds != null) {
        this.socketIds.remove(paramString);
      }
      if ((this.peers.size() == 0) && (this.videoCapturer != null))
      {
        stopCapture();
        this.videoCapturer.dispose();
        this.videoCapturer = null;
      }
      Logging.e(TAG, "Stopping capture.");
      if ((this.peers.size() == 0) && (this.videoSource != null))
      {
        this.videoSource.dispose();
        this.videoSource = null;
      }
      Logging.e(TAG, "Closing video source.");
      if ((this.peers.size() == 0) && (this.localVideoTrack != null))
      {
        this.localVideoTrack.dispose();
        this.localVideoTrack = null;
      }
      if ((this.peers.size() == 0) && (this.surfaceHelper != null))
      {
        this.surfaceHelper.dispose();
        this.surfaceHelper = null;
      }
      Logging.d(TAG, "Closing mSurfaceTextureHelper");
      if ((this.peers.size() == 0) && (this.audioSource != null))
      {
        Logger.debug("call_vns", "audioSource dispose");
        this.audioSource.dispose();
        this.audioSource = null;
      }
      if ((this.peers.size() == 0) && (this.localAudioTrack != null))
      {
        Logger.debug("call_vns", "localAudioTrack dispose");
        this.localAudioTrack.dispose();
        this.localAudioTrack = null;
      }
      Logging.d(TAG, "Closing audio source.");
      if ((this.peers.size() == 0) && (this.peerFactory != null))
      {
        this.peerFactory.dispose();
        this.peerFactory = null;
      }
      Logging.d(TAG, "Closing peer connection factory.");
      if ((this.peers.size() == 0) && (this.uiListener != null)) {
        this.uiListener = null;
      }
      if (this.peers.size() == 0) {
        releaseSocketClient();
      }
    }
  }

  public String getSocketId(String paramString)
  {
    if ((this.socketIds != null) && (this.socketIds.containsKey(paramString))) {
      return this.socketIds.get(paramString);
    }
    return null;
  }

  public String getAudioPacketLossAverage()
  {
    if (this.audioLossSamples > 0)
    {
      float f1 = this.audioLossSum * 1.0F / this.audioLossSamples;
      DecimalFormatSymbols localDecimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
      DecimalFormat localDecimalFormat = new DecimalFormat("#.####", localDecimalFormatSymbols);
      return localDecimalFormat.format(f1);
    }
    return null;
  }

  public String getVideoPacketLossAverage()
  {
    if (this.videoLossSamples > 0)
    {
      float f1 = this.videoLossSum * 1.0F / this.videoLossSamples;
      DecimalFormatSymbols localDecimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
      DecimalFormat localDecimalFormat = new DecimalFormat("#.####", localDecimalFormatSymbols);
      return localDecimalFormat.format(f1);
    }
    return null;
  }

  public RTCConfig getRtcConfig(int paramInt)
  {
    if ((this.rtcConfigs != null) && (this.rtcConfigs.size() > 0))
    {
      int i = this.rtcConfigs.size();
      Logger.debug("getProfileWithIndex", "profiles size : " + i + " index : " + paramInt);
      if (i == 1) {
        return this.rtcConfigs.get(0);
      }
      if (paramInt >= i) {
        return this.rtcConfigs.get(i - 1);
      }
      return this.rtcConfigs.get(paramInt);
    }
    Logger.debug("getProfileWithIndex", "profiles list is null or empty");
    return null;
  }

  public void requestStats(StatsListener paramStatsListener)
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    if (paramStatsListener != null) {
      paramStatsListener.onStatsReady(this.statsByType);
    }
  }

  public void forwardToSignalling(JSONObject paramJSONObject)
  {
    if ((this.signalingHandler != null) && (this.signalingHandler.callback != null)) {
      this.signalingHandler.callback.call(new Object[] { paramJSONObject });
    }
  }

  protected void updateStats(RTCStats paramRTCStats, String paramString)
  {
    if ((paramRTCStats == null) || (paramString == null)) {
      return;
    }
    String str1 = paramRTCStats.getType();
    Logger.debug(TAG, "stat_key=" + paramString);
    if (!paramString.equalsIgnoreCase(str1)) {
      return;
    }
    double d1 = paramRTCStats.getTimestampUs();

    // the first "kind" member of the report decides which entry gets updated
    ConnectionStats localConnectionStats = null;
    for (Map.Entry<String, Object> localEntry : paramRTCStats.getMembers().entrySet())
    {
      if (!localEntry.getKey().equalsIgnoreCase("kind")) {
        continue;
      }
      String str2 = localEntry.getValue().toString();
      String str3;
      if (str2.equalsIgnoreCase("audio")) {
        str3 = "audio";
      } else if (str2.equalsIgnoreCase("video")) {
        str3 = "video";
      } else {
        continue;
      }
      HashMap<String, ConnectionStats> localHashMap = this.statsByType.get(paramString);
      if (localHashMap != null) {
        localConnectionStats = localHashMap.get(str3);
      }
      break;
    }
    if (localConnectionStats == null) {
      return;
    }

    long l1 = 0L;
    BigInteger localBigInteger1 = null;
    BigInteger localBigInteger2 = null;
    long l2 = 0L;
    long l3 = 0L;
    long l4 = 0L;
    double d2 = 0.0D;
    for (Map.Entry<String, Object> localEntry : paramRTCStats.getMembers().entrySet())
    {
      String str4 = localEntry.getKey();
      Object localObject = localEntry.getValue();
      Logger.debug("STATS_ROBIN_OUT", str4 + ": " + localObject);
      if ((str4.equalsIgnoreCase("bytesSent")) && ((localObject instanceof BigInteger))) {
        localBigInteger1 = (BigInteger)localObject;
      }
      if (str4.equalsIgnoreCase("packetsSent")) {
        if ((localObject instanceof Long)) {
          l1 = ((Long)localObject).longValue();
        } else if ((localObject instanceof Integer)) {
          l1 = ((Integer)localObject).intValue();
        }
      }
      if ((str4.equalsIgnoreCase("packetsLost")) && ((localObject instanceof Integer))) {
        l4 = ((Integer)localObject).intValue();
      }
      if ((str4.equalsIgnoreCase("headerBytesSent")) && ((localObject instanceof BigInteger))) {
        localBigInteger2 = (BigInteger)localObject;
      }
      if ((str4.equalsIgnoreCase("frameWidth")) && ((localObject instanceof Long))) {
        l2 = ((Long)localObject).longValue();
      }
      if ((str4.equalsIgnoreCase("frameHeight")) && ((localObject instanceof Long))) {
        l3 = ((Long)localObject).longValue();
      }
      if ((str4.equalsIgnoreCase("framesPerSecond")) && ((localObject instanceof Double))) {
        d2 = ((Double)localObject).doubleValue();
      }
    }

    String str5;
    double d3;
    if ((localBigInteger1 != null) && (localBigInteger2 != null) && (localConnectionStats.bytesSent != null) && (localConnectionStats.headerBytesSent != null))
    {
      double d4 = (d1 - localConnectionStats.timestampUs) / 1000000.0D;
      d3 = (localBigInteger1.longValue() - localConnectionStats.bytesSent.longValue()) * 8L / d4;
      long l5 = localBigInteger2.longValue() - localConnectionStats.headerBytesSent.longValue();
      double d5 = l1 - localConnectionStats.packetsSent;
      str5 = (int)(d3 / 1000.0D) + " kbps";
      Logger.debug("STATS_ROBIN", localConnectionStats.kind + " - bitrate: " + str5 + " headerrate: " + (int)(l5 * 8L / d4 / 1000.0D) + "kbps packets: " + (int)d5 + " diff: " + d4);
    }
    else
    {
      str5 = "";
      d3 = 0.0D;
    }
    localConnectionStats.timestampUs = d1;
    localConnectionStats.bytesSent = localBigInteger1;
    localConnectionStats.headerBytesSent = localBigInteger2;
    localConnectionStats.packetsSent = l1;
    localConnectionStats.packetsLost = l4;
    localConnectionStats.bitrateText = str5;
    localConnectionStats.bitrate = d3;
    localConnectionStats.frameHeight = l3;
    localConnectionStats.frameWidth = l2;
    localConnectionStats.framesPerSecond = d2;
  }

  private VideoCapturer createDefaultCapturer()
  {
    return createCameraCapturer(new Camera1Enumerator(false));
  }

  public boolean hasSocketId(String paramString)
  {
    if (paramString == null) {
      return false;
    }
    return this.socketIds.containsKey(paramString);
  }

  public void setCallListener(SignalingListener paramSignalingListener)
  {
    this.callListener = paramSignalingListener;
  }

  public void setUiListener(RtcCallListener paramRtcCallListener)
  {
    this.uiListener = paramRtcCallListener;
  }

  public void setLocalJid(String paramString)
  {
    this.localJid = paramString;
  }

  public void toggleMic()
  {
    setMicEnabled(!this.micEnabled);
  }

  public boolean isNewPeer(String paramString)
  {
    return (paramString != null) && (!this.peers.containsKey(paramString)) && (!this.pendingInits.containsKey(paramString));
  }

  public VideoTrack getLocalVideoTrack()
  {
    return this.localVideoTrack;
  }

  public interface StatsListener
  {
    void onStatsReady(HashMap<String, HashMap<String, ConnectionStats>> paramHashMap);
  }

  private class SignalingHandler
  {
    private messaging.SocketEmitter.MessageCallback callback;
    private HashMap<String, SignalCommand> commandHandlers;

    private void onMessage(Object... paramVarArgs)
    {
      if (!(paramVarArgs[0] instanceof JSONObject)) {
        return;
      }
      JSONObject localJSONObject1 = (JSONObject)paramVarArgs[0];
      try
      {
        String str1 = localJSONObject1.getString("from");
        boolean bool = localJSONObject1.optBoolean("tenet");
        String str2 = localJSONObject1.getString("type");
        JSONObject localJSONObject2 = localJSONObject1.optJSONObject("payload");
        Logger.debug(CallSession.TAG, "-->received type=" + str2);
        Logger.debug("call_ex", "receiving type=" + str2);
        if (localJSONObject2 != null)
        {
          String str3 = localJSONObject2.optString("INIT_JID");
          String str4 = localJSONObject2.optString("OFFER_JID");
          localJSONObject2.optString("other_jids");
          if ((!str3.isEmpty()) && (!str3.equalsIgnoreCase(CallSession.this.localJid))) {
            CallSession.this.addSocketId(str1, str3);
          }
          if ((!str4.isEmpty()) && (!str3.equalsIgnoreCase(CallSession.this.localJid))) {
            CallSession.this.addSocketId(str1, str4);
          }
        }
        if (CallSession.this.callId != null) {
          EventTracker.getInstance().addUserAction("call-signalling", new String[] { "callId", CallSession.this.callId, "direction", "inbound", "type", str2 });
        }
        if (str2.equals("ping"))
        {
          if (CallSession.this.uiListener != null) {
            CallSession.this.uiListener.onPeerJoined(str1);
          }
          JSONObject localJSONObject3 = localJSONObject1.optJSONObject("payload");
          CallSession.this.sendSignal(str1, "pong", localJSONObject3);
          return;
        }
        if (str2.equals("pong"))
        {
          if (CallSession.this.uiListener != null) {
            CallSession.this.uiListener.onPeerLeft(str1);
          }
          return;
        }
        if (!str2.equals("init"))
        {
          localJSONObject2 = localJSONObject1.optJSONObject("payload");
        }
        else
        {
          Logging.d(CallSession.TAG, "---->" + str1);
          String str6 = localJSONObject1.optString("offlineMessageId");
          JSONObject localJSONObject4 = new JSONObject();
          JSONArray localJSONArray = new JSONArray();
          localJSONArray.put(str6);
          JsonUtils.putObject(localJSONObject4, "list", localJSONArray);
          CallSession.this.socketClient.emit("stanza_ack", localJSONObject4);
          // a new init from a known peer restarts its session
          synchronized (CallSession.this.peers)
          {
            if (CallSession.this.peers.containsKey(str1))
            {
              CallSession.this.pendingPayloads.remove(str1);
              CallSession.this.peerCount -= 1;
              CallSession.this.peers.get(str1).dispose();
              CallSession.this.peers.remove(str1);
              CallSession.this.pendingInits.remove(str1);
            }
          }
        }
        synchronized (CallSession.this.peers)
        {
          if (!CallSession.this.peers.containsKey(str1))
          {
            Logging.e(CallSession.TAG, "--->from" + str1);
            Logging.e(CallSession.TAG, "--->Does not contains from");
            if (CallSession.this.pendingPayloads != null)
            {
              JSONObject localJSONObject5 = new JSONObject();
              try
              {
                localJSONObject5.put("connected", true);
                localJSONObject5.put("payload", localJSONObject2);
              }
              catch (Exception localException)
              {
                DebugLog.logError(localException);
              }
              CallSession.this.pendingPayloads.put(str1, localJSONObject5);
            }
            CallSession.this.peerCount = (CallSession.this.peers.size() + 1);
            PeerSession localPeerSession = new PeerSession(str1, bool);
            CallSession.this.peers.put(str1, localPeerSession);
            SignalCommand localSignalCommand1 = this.commandHandlers.get(str2);
            if (localSignalCommand1 != null) {
              localSignalCommand1.handle(str1, localJSONObject2);
            }
          }
          else
          {
            Logging.e(CallSession.TAG, "--->Contains from=" + str1);
            SignalCommand localSignalCommand2 = this.commandHandlers.get(str2);
            if (localSignalCommand2 != null) {
              localSignalCommand2.handle(str1, localJSONObject2);
            }
          }

          if (str2.equalsIgnoreCase("hold"))
          {
            Logger.debug(CallSession.TAG, "-->onHold received!!!");
            if (CallSession.this.callListener != null) {
              CallSession.this.callListener.onRemoteHold(str1);
            }
          }
          else if (str2.equalsIgnoreCase("resume"))
          {
            Logger.debug(CallSession.TAG, "-->resume received!!!");
            if (CallSession.this.callListener != null) {
              CallSession.this.callListener.onRemoteResume(str1);
            }
          }
          else if (str2.equalsIgnoreCase("mute"))
          {
            Logger.debug(CallSession.TAG, "-->mute received!!!");
            boolean bool2 = false;
            if ((localJSONObject2 != null) && (localJSONObject2.has("muted"))) {
              bool2 = localJSONObject2.optBoolean("muted");
            }
            if (CallSession.this.callListener != null) {
              CallSession.this.callListener.onRemoteMuteChanged(str1, bool2);
            }
          }
        }
      }
      catch (JSONException localJSONException)
      {
        Logging.e(CallSession.TAG, "" + localJSONException);
        Logging.e(CallSession.TAG, "Exception inside on Message=");
      }
    }

    private SignalingHandler()
    {
      this.callback = paramArrayOfObject -> onMessage(paramArrayOfObject);
      this.commandHandlers = new HashMap<>();
      this.commandHandlers.put("init", new CreateOfferCommand());
      this.commandHandlers.put("offer", new CreateAnswerCommand());
      this.commandHandlers.put("answer", new SetRemoteSdpCommand());
      this.commandHandlers.put("candidate", new AddIceCandidateCommand());
      this.commandHandlers.put("mediaTrackChange", new MuteCommand());
      this.commandHandlers.put("switchEvent", new SwitchToVideoCommand());
    }
  }

  public class PeerSession
    implements SdpObserver, PeerConnection.Observer
  {
    private PeerConnection.IceConnectionState iceState;
    private boolean closing = false;
    private JSONObject pendingCandidate = null;
    private final List<JSONObject> queuedCandidates = new ArrayList<>();
    public String ssrc = null;
    public boolean offerSent = false;
    public boolean answerReady = false;
    private PeerConnection connection;
    private String remoteId;
    private VideoTrack remoteVideo;

    PeerSession(String paramString, boolean paramBoolean)
    {
      Logger.debug("conf_vns", "new_peer");
      Logging.e(CallSession.TAG, "new Peer: " + paramString);
      if (CallSession.this.peerFactory == null)
      {
        Logging.e(CallSession.TAG, "Peer connection factory is not created");
        return;
      }
      if (CallSession.this.rtcConfig == null)
      {
        Logging.e(CallSession.TAG, "RTC Configuration is not created");
        return;
      }
      CallSession.this.rtcConfig.tenet = (!paramBoolean);
      this.connection = CallSession.this.peerFactory.createPeerConnection(CallSession.this.rtcConfig, this);

      RTCConfig localRTCConfig = CallSession.this.getRtcConfig(CallSession.this.profileIndex);
      if (localRTCConfig != null) {
        Logger.debug("RTC_Config", localRTCConfig.toString());
      }
      CallSession.this.applySenderParameters(this.connection, localRTCConfig);

      this.remoteId = paramString;
      if (CallSession.this.uiListener != null)
      {
        Logger.debug("conf_vns", "mListener.onStatusChanged(CONNECTING, id)" + CallSession.this.uiListener.toString());
        CallSession.this.uiListener.onStatusChanged(0, paramString);
      }
      if (this.connection != null)
      {
        if (CallSession.this.localAudioTrack != null) {
          this.connection.addTrack(CallSession.this.localAudioTrack, CallSession.STREAM_IDS);
        } else {
          Logging.e(CallSession.TAG, "Crash webrtc");
        }
        if ((CallSession.this.canSendVideo()) && (CallSession.this.localVideoTrack != null)) {
          this.connection.addTrack(CallSession.this.localVideoTrack, CallSession.STREAM_IDS);
        }
        this.remoteVideo = findRemoteVideoTrack();
        Logging.e(CallSession.TAG, "videoTrack: " + this.remoteVideo);
        Logger.debug("conf_vns", "new_peer setting state to CONNECTED!");
        CallUtils.getInstance().onRemoteVideoTrack(this.remoteVideo, paramString);
        if (CallSession.this.uiListener != null)
        {
          CallSession.this.uiListener.onAddRemoteStream(this.remoteVideo, paramString);
          CallSession.this.uiListener.onStatusChanged(1, paramString);
        }
      }
      else
      {
        Logging.e(CallSession.TAG, "Peer connection is null");
      }
    }

    private VideoTrack findRemoteVideoTrack()
    {
      for (RtpTransceiver localRtpTransceiver : this.connection.getTransceivers())
      {
        MediaStreamTrack localMediaStreamTrack = localRtpTransceiver.getReceiver().track();
        if ((localMediaStreamTrack instanceof VideoTrack)) {
          return (VideoTrack)localMediaStreamTrack;
        }
      }
      return null;
    }

    private void reportIceState(PeerConnection.IceConnectionState paramIceConnectionState)
    {
      if (CallSession.this.callId != null)
      {
        if (paramIceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "disconnected" });
        } else if (paramIceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "connected" });
        } else if (paramIceConnectionState == PeerConnection.IceConnectionState.FAILED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "failed" });
        } else if (paramIceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "closed" });
        } else if (paramIceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "checking" });
        } else if (paramIceConnectionState == PeerConnection.IceConnectionState.NEW) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "new" });
        } else if (paramIceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "completed" });
        }
      }
    }

    public void dispose()
    {
      if (this.closing) {
        return;
      }
      this.closing = true;
      try
      {
        if (this.connection != null)
        {
          List<RtpSender> localList = this.connection.getSenders();
          if (localList != null) {
            for (RtpSender localRtpSender : localList) {
              this.connection.removeTrack(localRtpSender);
            }
          }
          this.connection.close();
          this.connection.dispose();
        }
        this.connection = null;
      }
      catch (Exception localException)
      {
        DebugLog.logError(localException);
      }
    }

    public void flushPendingCandidate()
    {
      if (this.pendingCandidate != null)
      {
        synchronized (this.queuedCandidates)
        {
          for (JSONObject localJSONObject : this.queuedCandidates) {
            CallSession.this.sendSignal(this.remoteId, "candidate", localJSONObject);
          }
          this.queuedCandidates.clear();
          this.pendingCandidate = null;
        }
        this.offerSent = false;
      }
      else
      {
        this.answerReady = true;
      }
    }

    @Override
    public void onAddStream(MediaStream paramMediaStream)
    {
      if (paramMediaStream != null)
      {
        Logger.debug("app_vns", "onAddStream" + paramMediaStream.getId());
        Logger.debug(CallSession.TAG, "onAddStream " + paramMediaStream.getId());
      }
      VideoTrack localVideoTrack = getVideoTrack();
      if (CallSession.this.uiListener != null) {
        CallSession.this.uiListener.onAddRemoteStream(localVideoTrack, this.remoteId);
      }
      CallUtils.getInstance().onRemoteVideoTrack(localVideoTrack, this.remoteId);
      Core.INSTANCE.getUsername();
      JidUtils.getNodeFromJid(this.remoteId);
      if ((paramMediaStream != null) && (paramMediaStream.audioTracks != null)) {
        paramMediaStream.audioTracks.size();
      }
      if ((paramMediaStream != null) && (paramMediaStream.videoTracks != null)) {
        paramMediaStream.videoTracks.size();
      }
    }

    @Override
    public void onAddTrack(RtpReceiver paramRtpReceiver, MediaStream[] paramArrayOfMediaStream)
    {
      Logging.d(CallSession.TAG, "onAddTrack------");
      Logger.debug("app_vns", "onAddTrack");
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState paramPeerConnectionState)
    {
      Logger.info("app_rtc", "onConnectionChange = " + paramPeerConnectionState.toString());
      if (((paramPeerConnectionState == PeerConnection.PeerConnectionState.CLOSED) || (paramPeerConnectionState == PeerConnection.PeerConnectionState.FAILED)) && (CallSession.this.uiListener != null)) {
        CallSession.this.uiListener.onStatusChanged(4, this.remoteId);
      }
    }

    @Override
    public void onCreateFailure(String paramString)
    {
      Logger.info(CallSession.TAG, "onCreateFailure " + paramString);
    }

    @Override
    public void onCreateSuccess(SessionDescription paramSessionDescription)
    {
      try
      {
        JSONObject localJSONObject = new JSONObject();
        if (paramSessionDescription.type == SessionDescription.Type.OFFER)
        {
          String str = CallSession.this.localJid;
          if (str != null)
          {
            localJSONObject.put("OFFER_JID", str);
            if (CallSession.this.codecPreferenceEnabled)
            {
              paramSessionDescription.description = CallSession.preferCodec(paramSessionDescription.description, CallSession.this.preferredVideoCodec, false);
              paramSessionDescription.description = CallSession.preferCodec(paramSessionDescription.description, CallSession.this.preferredAudioCodec, true);
              if (!CallSession.forceDisableSdpBitrate)
              {
                paramSessionDescription.description = CallSession.setCodecBitrate(CallSession.this.preferredVideoCodec, true, paramSessionDescription.description, 350);
                paramSessionDescription.description = CallSession.setCodecBitrate(CallSession.this.preferredAudioCodec, false, paramSessionDescription.description, CallSession.getDefaultVideoBitrateFor(CallSession.this.preferredAudioCodec) / 1000);
              }
            }
          }
        }
        String str1 = CallSession.this.offerAudioPair.getValue();
        CallSession.this.offerVideoPair.getValue();
        if (str1.equalsIgnoreCase("true"))
        {
          paramSessionDescription.description = paramSessionDescription.description.replace("a=sendonly", "a=sendrecv");
          paramSessionDescription.description = paramSessionDescription.description.replace("a=inactive", "a=sendrecv");
          paramSessionDescription.description = paramSessionDescription.description.replace("a=recvonly", "a=sendrecv");
        }
        SessionDescription localSessionDescription = new SessionDescription(paramSessionDescription.type, paramSessionDescription.description);
        localJSONObject.put("type", localSessionDescription.type.canonicalForm());
        localJSONObject.put("sdp", localSessionDescription.description);
        if (this.ssrc != null) {
          localJSONObject.put("ssrc", this.ssrc);
        }
        CallSession.this.sendSignal(this.remoteId, localSessionDescription.type.canonicalForm(), localJSONObject);
        this.connection.signalingState();
        Logger.info(CallSession.TAG, "onIceCandidate setLocalDescription");
        this.connection.setLocalDescription(this, localSessionDescription);
      }
      catch (JSONException localJSONException)
      {
        Logging.e(CallSession.TAG, "" + localJSONException);
      }
    }

    @Override
    public void onDataChannel(DataChannel paramDataChannel)
    {
      Logging.d(CallSession.TAG, "New Data channel " + paramDataChannel.label());
      Logger.debug("app_vns", "onDataChannel=" + paramDataChannel.label());
    }

    @Override
    public void onIceCandidate(IceCandidate paramIceCandidate)
    {
      try
      {
        Logger.info("app_rtc", "onIceCandidate ENTER" + paramIceCandidate.toString());
        JSONObject localJSONObject = new JSONObject();
        localJSONObject.put("label", paramIceCandidate.sdpMLineIndex);
        localJSONObject.put("id", paramIceCandidate.sdpMid);
        localJSONObject.put("ignoreDelay", true);
        localJSONObject.put("candidate", paramIceCandidate.sdp);
        if (!this.answerReady)
        {
          localJSONObject.put("answer", false);
          synchronized (this.queuedCandidates)
          {
            this.queuedCandidates.add(localJSONObject);
            this.pendingCandidate = localJSONObject;
          }
        }
        else
        {
          localJSONObject.put("answer", true);
          CallSession.this.sendSignal(this.remoteId, "candidate", localJSONObject);
        }
      }
      catch (JSONException localJSONException)
      {
        Logging.e("app_rtc", "" + localJSONException);
      }
    }

    @Override
    public void onIceCandidateError(IceCandidateErrorEvent paramIceCandidateErrorEvent)
    {
      PeerConnection.Observer.super.onIceCandidateError(paramIceCandidateErrorEvent);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] paramArrayOfIceCandidate)
    {
      Logger.debug(CallSession.TAG, "onIceCandidatesRemoved ");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState paramIceConnectionState)
    {
      if (paramIceConnectionState != null)
      {
        reportIceState(paramIceConnectionState);
        Logger.info("app_rtc", "onIceConnectionChange " + paramIceConnectionState.toString());
        if (CallSession.establishStartTime != null)
        {
          Logger.debug("app_rtc", "Establishment Time=" + (new Date().getTime() - CallSession.establishStartTime.getTime()));
          CallSession.establishStartTime = null;
        }
        else
        {
          Logger.debug("app_rtc", "null Date!!");
        }
      }
      if ((this.iceState != null) && (paramIceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) && (this.iceState != PeerConnection.IceConnectionState.DISCONNECTED))
      {
        if (CallSession.this.uiListener != null) {
          CallSession.this.uiListener.onStatusChanged(6, this.remoteId);
        }
      }
      else if (((paramIceConnectionState == PeerConnection.IceConnectionState.CHECKING) || (paramIceConnectionState == PeerConnection.IceConnectionState.CONNECTED) || (paramIceConnectionState == PeerConnection.IceConnectionState.COMPLETED)) && (CallSession.this.uiListener != null))
      {
        CallSession.this.uiListener.onStatusChanged(1, this.remoteId);
      }
      this.iceState = paramIceConnectionState;
      if ((paramIceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) && (CallSession.this.peers.size() > 1) && (CallSession.this.peers.get(this.remoteId) != null)) {
        CallSession.this.peerCount -= 1;
      }
      if (((paramIceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) || (paramIceConnectionState == PeerConnection.IceConnectionState.CHECKING)) && (CallSession.this.peers != null) && (CallSession.this.peers.size() == 1))
      {
        Logger.info("app_rtc", "onIceConnectionChange will close call if still disconnected after 10 seconds!");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            if (PeerSession.this.iceState != null) {
              Logger.info("app_rtc", "onIceConnectionChange state after 10s = " + PeerSession.this.iceState.toString());
            }
            // with network available, close only if this is still the single peer and it never recovered
            if (ChatActionController.getInstance().isNetworkAvailable())
            {
              if ((PeerSession.this.iceState != PeerConnection.IceConnectionState.CHECKING) && (PeerSession.this.iceState != PeerConnection.IceConnectionState.DISCONNECTED) && (PeerSession.this.iceState != PeerConnection.IceConnectionState.FAILED) && (PeerSession.this.iceState != PeerConnection.IceConnectionState.CLOSED)) {
                return;
              }
              if ((CallSession.this.peers == null) || (CallSession.this.peers.size() != 1)) {
                return;
              }
            }
            Logger.info("app_rtc", "onIceConnectionChange will close call now");
            if (CallSession.this.uiListener != null) {
              CallSession.this.uiListener.onStatusChanged(5, PeerSession.this.remoteId);
            }
          }
        }, 30000L);
      }
      if (((paramIceConnectionState == PeerConnection.IceConnectionState.CLOSED) || (paramIceConnectionState == PeerConnection.IceConnectionState.FAILED)) && (CallSession.this.uiListener != null)) {
        CallSession.this.uiListener.onStatusChanged(4, this.remoteId);
      }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean paramBoolean)
    {
      Logger.info("app_rtc", "onIceConnectionReceivingChange = " + paramBoolean);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState paramIceGatheringState)
    {
      Logger.info("app_rtc", "onIceGatheringChange " + paramIceGatheringState.toString());
      if (this.iceState != null) {
        Logger.info("app_rtc", "state " + this.iceState.toString());
      } else {
        Logger.info("app_rtc", "state is null!");
      }
    }

    @Override
    public void onRenegotiationNeeded()
    {
      Logger.debug(CallSession.TAG, "onRenegotiationNeeded");
    }

    @Override
    public void onRemoveStream(MediaStream paramMediaStream)
    {
      Logging.d(CallSession.TAG, "onRemoveStream 1" + paramMediaStream.getId());
      this.remoteVideo = findRemoteVideoTrack();
      if (CallSession.this.uiListener != null)
      {
        Logger.debug(CallSession.TAG, "onRemoveRemoteStream 2");
        CallSession.this.uiListener.onRemoveRemoteStream(this.remoteVideo, CallSession.this.getSocketId(this.remoteId));
      }
      Logger.debug("app_vns", "onRemoveStream");
    }

    @Override
    public void onRemoveTrack(RtpReceiver paramRtpReceiver)
    {
      PeerConnection.Observer.super.onRemoveTrack(paramRtpReceiver);
    }

    @Override
    public void onSelectedCandidatePairChanged(CandidatePairChangeEvent paramCandidatePairChangeEvent)
    {
      PeerConnection.Observer.super.onSelectedCandidatePairChanged(paramCandidatePairChangeEvent);
    }

    @Override
    public void onSetFailure(String paramString)
    {
      Logger.info(CallSession.TAG, "onSetFailure " + paramString);
    }

    @Override
    public void onSetSuccess()
    {
      if (this.connection != null)
      {
        RTCConfig localRTCConfig = CallSession.this.getRtcConfig(CallSession.this.appliedProfileIndex);
        CallSession.this.applySenderParameters(this.connection, localRTCConfig);
      }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState paramSignalingState)
    {
      Logger.info("app_rtc", "onSignalingChange " + paramSignalingState);
    }

    @Override
    public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState paramIceConnectionState)
    {
      PeerConnection.Observer.super.onStandardizedIceConnectionChange(paramIceConnectionState);
    }

    @Override
    public void onTrack(RtpTransceiver paramRtpTransceiver)
    {
      PeerConnection.Observer.super.onTrack(paramRtpTransceiver);
      if ((paramRtpTransceiver != null) && (paramRtpTransceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)) {
        Logger.debug("app_vns", "isStopped=" + paramRtpTransceiver.isStopped());
      }
    }

    public VideoTrack getVideoTrack()
    {
      return findRemoteVideoTrack();
    }
  }

  private class PacketLossSample
  {
    public float lossPercent;

    public PacketLossSample(float paramFloat)
    {
      this.lossPercent = paramFloat;
    }
  }

  private class SwitchToVideoCommand
    implements SignalCommand
  {
    @Override
    public void handle(String paramString, JSONObject paramJSONObject)
      throws JSONException
    {
      synchronized (CallSession.this.peers)
      {
        Logging.d(CallSession.TAG, "SwitchAudioToVideoCommand");
        String str1 = paramJSONObject.getString("type");
        PeerSession localPeerSession = CallSession.this.peers.get(paramString);
        PeerConnection localPeerConnection = localPeerSession.connection;
        if (str1.equals("video"))
        {
          if (localPeerConnection != null)
          {
            if ((CallSession.this.canSendVideo()) && (CallSession.this.localVideoTrack != null)) {
              localPeerConnection.addTrack(CallSession.this.localVideoTrack, CallSession.STREAM_IDS);
            }
            if (CallSession.this.localAudioTrack != null) {
              if (!CallSession.this.hasSender(localPeerConnection, CallSession.this.localAudioTrack)) {
                localPeerConnection.addTrack(CallSession.this.localAudioTrack, CallSession.STREAM_IDS);
              }
            } else {
              Logging.e(CallSession.TAG, "Crash webrtc");
            }
            CallSession.this.remoteVideoTrack = localPeerSession.findRemoteVideoTrack();
            if (CallSession.this.uiListener != null)
            {
              CallSession.this.uiListener.onAddRemoteStream(CallSession.this.remoteVideoTrack, paramString);
              CallSession.this.uiListener.onStatusChanged(1, paramString);
            }
          }
          else
          {
            Logging.e(CallSession.TAG, "Peer connection is null");
          }
        }
      }
    }
  }

  private class MuteCommand
    implements SignalCommand
  {
    @Override
    public void handle(String paramString, JSONObject paramJSONObject)
      throws JSONException
    {
      Logging.d(CallSession.TAG, "Audio/Video mute Command");
      String str1 = paramJSONObject.getString("type");
      Boolean localBoolean = paramJSONObject.getBoolean("mute");
      if (!str1.equals("audio"))
      {
        if ((str1.equals("video")) && (CallSession.this.uiListener != null))
        {
          if (localBoolean.booleanValue()) {
            CallSession.this.uiListener.onConnectionClosed();
          } else {
            CallSession.this.uiListener.onLayoutChanged();
          }
        }
      }
      else if (CallSession.this.uiListener != null)
      {
        if (localBoolean.booleanValue()) {
          CallSession.this.uiListener.onCameraReady();
        } else {
          CallSession.this.uiListener.onRenegotiationNeeded();
        }
      }
    }
  }

  private class AddIceCandidateCommand
    implements SignalCommand
  {
    @Override
    public void handle(String paramString, JSONObject paramJSONObject)
      throws JSONException
    {
      synchronized (CallSession.this.peers)
      {
        PeerSession localPeerSession = CallSession.this.peers.get(paramString);
        PeerConnection localPeerConnection = localPeerSession.connection;
        if ((localPeerConnection != null) && (localPeerConnection.getRemoteDescription() != null))
        {
          IceCandidate localIceCandidate = new IceCandidate(paramJSONObject.getString("id"), paramJSONObject.getInt("label"), paramJSONObject.getString("candidate"));
          Logging.d(CallSession.TAG, "AddIceCandidateCommand " + localIceCandidate.toString());
          localPeerConnection.addIceCandidate(localIceCandidate);
          localPeerSession.flushPendingCandidate();
        }
      }
    }
  }

  private class SetRemoteSdpCommand
    implements SignalCommand
  {
    @Override
    public void handle(String paramString, JSONObject paramJSONObject)
      throws JSONException
    {
      Logging.d(CallSession.TAG, "SetRemoteSDPCommand");
      synchronized (CallSession.this.peers)
      {
        Logging.d(CallSession.TAG, "SetRemoteSDPCommand");
        PeerSession localPeerSession = CallSession.this.peers.get(paramString);
        SessionDescription localSessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(paramJSONObject.getString("type")), paramJSONObject.getString("sdp"));
        Logging.d(CallSession.TAG, "SetRemoteSDPCommand, sdp description:" + localSessionDescription.description);
        if ((localPeerSession != null) && (localPeerSession.connection != null))
        {
          localPeerSession.connection.setRemoteDescription(localPeerSession, localSessionDescription);
          localPeerSession.flushPendingCandidate();
        }
      }
    }
  }

  private class CreateAnswerCommand
    implements SignalCommand
  {
    @Override
    public void handle(final String paramString, JSONObject paramJSONObject)
      throws JSONException
    {
      synchronized (CallSession.this.peers)
      {
        final PeerSession localPeerSession = CallSession.this.peers.get(paramString);
        Logger.logError(CallSession.TAG, "CreateAnswerCommand peerID=" + paramString);
        Logger.logError(CallSession.TAG, "My SocketID =" + CallSession.this.socketId);
        String str1 = paramJSONObject.optString("sdp");
        String str2 = paramJSONObject.optString("type");
        localPeerSession.ssrc = paramJSONObject.optString("ssrc");
        SessionDescription.Type localType = SessionDescription.Type.fromCanonicalForm(str2);
        SessionDescription localSessionDescription1 = new SessionDescription(localType, str1);
        SessionDescription localSessionDescription2 = new SessionDescription(localSessionDescription1.type, localSessionDescription1.description);
        if (localPeerSession.connection != null)
        {
          localPeerSession.connection.signalingState();
          localPeerSession.connection.setRemoteDescription(new SdpObserver()
          {
            @Override
            public void onCreateFailure(String paramAnonymousString)
            {
              Logger.logError(CallSession.TAG, "onCreateFailure peerID=" + paramString);
              localPeerSession.onCreateFailure(paramAnonymousString);
              if (CallSession.this.uiListener != null) {
                CallSession.this.uiListener.onStatusChanged(4, paramString);
              }
            }

            @Override
            public void onCreateSuccess(SessionDescription paramAnonymousSessionDescription)
            {
              Logger.logError(CallSession.TAG, "onCreateSuccess peerID=" + paramString);
              localPeerSession.onCreateSuccess(paramAnonymousSessionDescription);
            }

            @Override
            public void onSetFailure(String paramAnonymousString)
            {
              localPeerSession.onSetFailure(paramAnonymousString);
              CallLogManager2.getInstance().reportCallError(RpcManager.getInstance().callId, "set_remote_sdp", "", localPeerSession.remoteId);
              if (CallSession.this.uiListener != null) {
                CallSession.this.uiListener.onStatusChanged(4, paramString);
              }
            }

            @Override
            public void onSetSuccess()
            {
              Logger.logError(CallSession.TAG, "onSetSuccess peerID=" + paramString);
              Logger.info(CallSession.TAG, "onIceCandidate Set success remote desc");
              localPeerSession.connection.createAnswer(new SdpObserver()
              {
                @Override
                public void onCreateFailure(String paramAnonymous2String)
                {
                  CallLogManager2.getInstance().reportCallError(RpcManager.getInstance().callId, "create_answer", "", localPeerSession.remoteId);
                  localPeerSession.onCreateFailure(paramAnonymous2String);
                }

                @Override
                public void onCreateSuccess(SessionDescription paramAnonymous2SessionDescription)
                {
                  Logger.info(CallSession.TAG, "onIceCandidate create success answer");
                  localPeerSession.onCreateSuccess(paramAnonymous2SessionDescription);
                }

                @Override
                public void onSetFailure(String paramAnonymous2String)
                {
                  localPeerSession.onSetFailure(paramAnonymous2String);
                }

                @Override
                public void onSetSuccess() {}
              }, CallSession.this.sdpConstraints);
            }
          }, localSessionDescription2);
        }
      }
    }
  }

  private class CreateOfferCommand
    implements SignalCommand
  {
    @Override
    public void handle(String paramString, JSONObject paramJSONObject)
    {
      synchronized (CallSession.this.peers)
      {
        Logging.e(CallSession.TAG, "CreateOfferCommand peerID=" + paramString);
        Logging.e(CallSession.TAG, "My SocketID =" + CallSession.this.socketId);
        final PeerSession localPeerSession = CallSession.this.peers.get(paramString);
        localPeerSession.offerSent = true;
        if (localPeerSession.connection != null)
        {
          if (paramJSONObject == null) {
            paramJSONObject = new JSONObject();
          }
          if (paramJSONObject.has("sdp"))
          {
            SessionDescription.Type localType = SessionDescription.Type.fromCanonicalForm(paramJSONObject.optString("type"));
            SessionDescription localSessionDescription = new SessionDescription(localType, paramJSONObject.optString("sdp"));
            String str = localSessionDescription.description;
            if (CallSession.this.canSendVideo())
            {
              SessionDescription localSessionDescription1 = new SessionDescription(localSessionDescription.type, str);
              Logger.info(CallSession.TAG, "onIceCandidate are we setting this?");
              localPeerSession.connection.setLocalDescription(localPeerSession, localSessionDescription1);
            }
          }
          localPeerSession.connection.createOffer(new SdpObserver()
          {
            @Override
            public void onCreateFailure(String paramAnonymousString)
            {
              CallLogManager2.getInstance().reportCallError(RpcManager.getInstance().callId, "create_offer", "", localPeerSession.remoteId);
              localPeerSession.onCreateFailure(paramAnonymousString);
            }

            @Override
            public void onCreateSuccess(SessionDescription paramAnonymousSessionDescription)
            {
              Logger.info(CallSession.TAG, "onIceCandidate create success offer");
              Logger.info("offer_vns", paramAnonymousSessionDescription.description);
              localPeerSession.onCreateSuccess(paramAnonymousSessionDescription);
            }

            @Override
            public void onSetFailure(String paramAnonymousString)
            {
              localPeerSession.onSetFailure(paramAnonymousString);
            }

            @Override
            public void onSetSuccess()
            {
              localPeerSession.onSetSuccess();
            }
          }, CallSession.this.sdpConstraints);
        }
      }
    }
  }

  private interface SignalCommand
  {
    void handle(String paramString, JSONObject paramJSONObject)
      throws JSONException;
  }
}
