/*
 * Runs a WebRTC call with one or more peers over relay-only ICE. The constructor reads profile
 * settings from Core, builds the TURN server and connection settings, creates the peer connection
 * factory and the local audio and video tracks, hooks SignalingHandler onto the socket "message"
 * event and starts a one-second poll. Incoming messages create a PeerSession per sender and go to
 * command objects that drive the offer/answer and candidate exchange. Each poll flushes held-back
 * ICE candidates and, every few ticks, turns video packet loss into a quality profile for the
 * camera and the video senders. The peers map is shared by the timer, the stats executor, the
 * socket callback and the public methods, and most multi-step changes lock on it.
 */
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
  /**
   * Only read and cleared in this class: the first non-null ICE state change of any session logs
   * the milliseconds elapsed since it and nulls it, so later changes log "null Date!!" instead.
   */
  public static Date establishStartTime;
  private static final String TAG = "k8.p0";
  /**
   * Stream id list passed with every addTrack call, so the local audio and video tracks share one
   * stream id on every connection.
   */
  public static final List<String> STREAM_IDS = Arrays.asList(new String[] { "ARDAMS" });
  private static final RtpParameters.DegradationPreference degradationDisabled = RtpParameters.DegradationPreference.DISABLED;
  private static final RtpParameters.DegradationPreference degradationFramerate = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
  private static final RtpParameters.DegradationPreference degradationResolution = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
  /**
   * The only degradation preference applied to senders, written by applySenderParameters before
   * each parameter update.
   */
  private static final RtpParameters.DegradationPreference degradationBalanced = RtpParameters.DegradationPreference.BALANCED;
  private static final Integer BITRATE_HIGH = 350000;
  private static final Integer BITRATE_MID = 200000;
  private static final Integer BITRATE_LOW = 100000;
  private static final Integer DEFAULT_FPS = 30;
  /**
   * Temporal layer count written into every video encoding by applySenderParameters.
   */
  private static final Integer TEMPORAL_LAYERS = 2;
  private static final Integer AUDIO_BITRATE_MAX = 70000;
  private static final Integer AUDIO_BITRATE = 25000;
  private static final Integer AUDIO_BITRATE_MIN = 10000;
  private static final Integer LOW_FPS = 25;
  /**
   * The audio ceilings picked by getDefaultAudioBitrateFor: 25000 bps for most codecs and 70000
   * bps for G722, PCMA and PCMU.
   */
  private static final int DEFAULT_AUDIO_BITRATE = AUDIO_BITRATE;
  private static final int WIDEBAND_AUDIO_BITRATE = AUDIO_BITRATE_MAX;
  /**
   * When false, adjustProfile still adds to the loss averages but makes no profile decision, keeps
   * no loss history and applies nothing to capture or senders.
   */
  public static boolean packetLossSwitchEnabled = true;
  /**
   * While true, outgoing offers are only reordered by preferCodec and get no x-google-max-bitrate
   * fmtp parameters from setCodecBitrate.
   */
  public static boolean forceDisableSdpBitrate = true;

  /**
   * Device names recorded by createCameraCapturer. switchCamera flips currentCameraName between
   * the front and back names.
   */
  private String frontCameraName;
  private String backCameraName;
  private String currentCameraName;
  /**
   * Adjusted next to the peers map: set to the map size plus one when a session is created, and
   * lowered on removal, on re-init and on some ICE disconnects.
   */
  private int peerCount;
  private SurfaceTextureHelper surfaceHelper;
  private VideoQualityPicker qualityPicker;
  /**
   * Two-level stats table, keyed first by report type ("outbound-rtp", "remote-inbound-rtp") and
   * then by kind ("audio", "video"). initStatsMap creates all four entries, so updateStats only
   * changes existing ConnectionStats objects. onDestroy sets the table to null.
   */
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
  /**
   * Single thread on which collectStats runs, so stats requests are issued one after another and
   * off the timer thread.
   */
  final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Sessions keyed by the remote socket id, which is the "from" field of incoming messages. The
   * map is also the lock object for most multi-step changes to sessions.
   */
  public HashMap<String, PeerSession> peers = new HashMap<>();
  /**
   * Remote ids passed to markPeerWithFrame. adjustProfile keeps a non-zero profile only while a
   * connected peer appears in this map.
   */
  public HashMap<String, Boolean> peersWithFrame = new HashMap<>();
  /**
   * Peers an init was sent to, with the id as both key and value. sendInitIfNeeded and isNewPeer
   * check it so a second init is not sent before a session exists.
   */
  public HashMap<String, String> pendingInits = new HashMap<>();
  /**
   * Payloads wrapped with a "connected" flag for senders whose session was created on first
   * contact. removePeer sets the flag to false instead of deleting the entry.
   */
  private HashMap<String, JSONObject> pendingPayloads = new HashMap<>();
  /**
   * Maps a remote socket id to the JID learned from INIT_JID or OFFER_JID. addSocketId keeps the
   * first value it sees.
   */
  private HashMap<String, String> socketIds = new HashMap<>();
  /**
   * The constructor adds exactly one TURN server here before initPeerFactory copies the list into
   * rtcConfig, so that order of steps is required.
   */
  private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
  /**
   * OfferToReceiveAudio and OfferToReceiveVideo constraints used for every createOffer and
   * createAnswer.
   */
  private MediaConstraints sdpConstraints = new MediaConstraints();
  private boolean micEnabled = true;
  private boolean cameraEnabled = true;
  /**
   * Codec names that onCreateSuccess moves to the front of the m= lines of outgoing offers while
   * codecPreferenceEnabled is set.
   */
  private boolean codecPreferenceEnabled = true;
  private String preferredAudioCodec = "G722";
  private String preferredVideoCodec = "VP9";
  /**
   * Set by pauseVideo. resumeVideo reports onVideoResumed only while it is set, then clears it.
   */
  private boolean onHold = false;
  public boolean audioOnly = false;
  /**
   * profileSwitchCountdown drops by one on each poll tick and is reloaded from
   * profileSwitchDelayDefault when it reaches zero. With the default 5 and a 1000 ms period, stats
   * are gathered about every 5 seconds.
   */
  private int profileSwitchDelay = 5;
  private int profileSwitchDelayDefault = 5;
  private int profileSwitchCountdown = 0;
  /**
   * Only pollTimer is scheduled in this class. statsTimer is cancelled and nulled on close and on
   * destroy.
   */
  private Timer statsTimer = null;
  private Timer captureTimer = null;
  private Timer pollTimer = null;
  /**
   * Set by closeConnections and onDestroy. The poll task cancels its own timer on the first tick
   * after it becomes true.
   */
  private boolean closed = false;
  /**
   * Keeps adjustProfile from starting a new stats round until the previous listener has run to its
   * end and cleared the flag.
   */
  private boolean statsInProgress = false;
  private int defaultWidth = 960;
  private int maxWidth = 960;
  private int defaultHeight = 540;
  private int maxHeight = 540;
  /**
   * Running sums and counts of per-round loss percentages for the average getters.
   * lastVideoPackets and lastVideoLost hold the previous cumulative counters used by policy 5.
   */
  private float videoLossSum = 0.0F;
  private float audioLossSum = 0.0F;
  private long lastVideoPackets = 0L;
  private long lastVideoLost = 0L;
  private int videoLossSamples = 0;
  private int audioLossSamples = 0;
  /**
   * Quality profiles from Core, chosen by profileIndex. The policies move to a higher index after
   * low loss and back to 0 after heavy loss.
   */
  private ArrayList<RTCConfig> rtcConfigs = new ArrayList<>();
  /**
   * Index chosen by the latest stats round. appliedProfileIndex is the index last pushed to the
   * capturer and the senders.
   */
  private int profileIndex = 0;
  /**
   * When true, capture starts at a fixed 640x320 at 20 fps, profile changes do not touch the
   * camera and applySenderParameters does nothing.
   */
  private boolean ignoreProfiles = false;
  /**
   * Selects the rule in adjustProfile that turns loss into a profile: 0, 1, 2, 3 or 5. Any other
   * value always gives profile 0.
   */
  private int switchingPolicy = 1;
  /**
   * Loss percentage bounds read only by policy 5.
   */
  private int lowerPlBound = 3;
  private int upperPlBound = 5;
  private int appliedProfileIndex = 0;
  /**
   * The last five video loss samples, oldest first. Several policies treat five samples with no
   * rise between neighbours as a steady link.
   */
  private ArrayList<PacketLossSample> lossHistory = new ArrayList<>();
  /**
   * Copied from RpcManager at construction. While non-null, every signalling message and every ICE
   * state is reported to EventTracker.
   */
  private String callId;
  private final Context context;
  private final EglBase eglBase;
  /**
   * Nulled on close and when the last peer is removed, so every callback checks it for null before
   * use.
   */
  private RtcCallListener uiListener;
  private boolean videoRequested;
  public MediaConfig mediaConfig;
  private SignalingHandler signalingHandler;
  private RpcManager.SocketClient socketClient;
  /**
   * turnUrl is the full URL given to the ICE server and to the socket client. turnHost is reduced
   * to the bare host and added to every outgoing payload.
   */
  private String turnHost;
  private String turnUrl;
  /**
   * Kept as fields so onCreateSuccess can read the audio flag back when it decides whether to
   * rewrite SDP direction attributes.
   */
  private MediaConstraints.KeyValuePair offerAudioPair;
  private MediaConstraints.KeyValuePair offerVideoPair;

  /**
   * Sets up the whole call before any peer exists: profile settings, TURN server, socket handler,
   * factory, local media and the polling timer. Any session created later depends on the factory
   * and rtcConfig built here.
   */
  public CallSession(RtcCallListener uiListener, Context context, EglBase eglBase, String turnUsername, String turnPassword, String remoteServer, JSONArray iceUrls, JSONArray stunUrls, String turnServer, boolean videoRequested)
  {
    // Built first so the stats table exists before the polling timer can deliver a result.
    initStatsMap();
    this.callId = RpcManager.getInstance().callId;
    Core core = Core.INSTANCE;
    this.rtcConfigs = core.getRtcConfigList();
    this.ignoreProfiles = core.getIgnoreProfiles();
    this.profileSwitchDelay = this.profileSwitchDelayDefault = core.getDefaultProfileSwitchingDelay();
    this.switchingPolicy = core.getProfilesSwitchingPolicy();
    this.upperPlBound = core.getUpperPLBound();
    this.lowerPlBound = core.getLowerPLBound();
    this.appliedProfileIndex = this.profileIndex = core.getProfilesStartIndex();
    // Group calls always start at profile 0. Otherwise policy 0 starts at the last profile, e.g.
    // index 4 when five profiles are configured.
    if (core.isGroupCallEnabled())
    {
      this.profileIndex = 0;
      this.appliedProfileIndex = 0;
    }
    else if (this.switchingPolicy == 0)
    {
      this.appliedProfileIndex = this.profileIndex = this.rtcConfigs.size() - 1;
    }
    // Raises the priority of the thread running the constructor, not of any WebRTC thread.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    this.context = context;
    this.eglBase = eglBase;
    this.uiListener = uiListener;
    // audioOnly is the inverse of videoRequested. createLocalMedia uses it to decide whether to
    // start capture and enable the video track.
    this.audioOnly = !videoRequested;
    Point displaySize = new Point();
    WindowManager windowManager = (WindowManager)ContextHost.INSTANCE.getContext().getSystemService("window");
    // Without a window service the point stays 0x0 and MediaConfig gets a zero size. startCapture
    // only logs that size; the capture size comes from the profile.
    if (windowManager != null) {
      windowManager.getDefaultDisplay().getSize(displaySize);
    }
    Logger.debug(TAG, "display=" + displaySize.x + "-" + displaySize.y);
    this.videoRequested = videoRequested;
    this.mediaConfig = new MediaConfig(true, false, displaySize.x, displaySize.y, 30, 1, "VP9", true, 1, "opus", true, true, false, false, false);
    this.signalingHandler = new SignalingHandler();
    Logger.debug(TAG, "getClient will be called!");
    this.socketClient = RpcManager.getInstance().getSocketClient();
    // Sends socket "message" events to SignalingHandler.onMessage. releaseSocketClient removes
    // this handler again.
    this.socketClient.addHandler("message", this.signalingHandler.callback);
    Logger.logError(TAG, "-->aha, turnServer= " + turnServer);
    // A non-empty turnServer wins. Otherwise remoteServer is used, with a fixed fallback when it
    // is null, and a staging build always uses its own fixed URL.
    if ((turnServer != null) && (!turnServer.isEmpty()))
    {
      this.turnHost = turnServer;
      this.turnUrl = turnServer;
      this.iceServers.add(PeerConnection.IceServer.builder(turnServer).setUsername(turnUsername).setPassword(turnPassword).createIceServer());
    }
    else
    {
      String turnUrl;
      if (remoteServer == null) {
        turnUrl = "turn:203.0.113.10:3478";
      } else {
        turnUrl = remoteServer;
      }
      if (Core.mIsStaging) {
        turnUrl = "turn:203.0.113.20:3478?transport=udp";
      }
      this.turnHost = turnUrl;
      this.turnUrl = turnUrl;
      this.iceServers.add(PeerConnection.IceServer.builder(turnUrl).setUsername(turnUsername).setPassword(turnPassword).createIceServer());
    }
    this.socketClient.setTurnServer(this.turnUrl);
    // Strips the scheme and everything from the first colon on, e.g.
    // "turn:host:3478?transport=udp" becomes "host".
    this.turnHost = this.turnHost.replace("turn:", "").replace("stun:", "");
    String[] hostParts = this.turnHost.split(":");
    if (hostParts.length > 0) {
      this.turnHost = hostParts[0];
    }
    // Both receive flags are mandatory for every offer and answer, so each side asks for audio and
    // video even in an audio-only call.
    this.offerAudioPair = new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true");
    this.offerVideoPair = new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true");
    this.sdpConstraints.mandatory.add(this.offerAudioPair);
    this.sdpConstraints.mandatory.add(this.offerVideoPair);
    // initPeerFactory must run first: createLocalMedia returns early without a factory, leaving no
    // local tracks to add to sessions.
    initPeerFactory(context, eglBase);
    createLocalMedia();
    // The loss counters are reset before the timer starts, so the averages cover this call only.
    this.videoLossSum = 0.0F;
    this.audioLossSum = 0.0F;
    this.videoLossSamples = 0;
    this.audioLossSamples = 0;
    startStatsPolling();
  }

  /**
   * Returns true for audio-only sessions. Otherwise it needs video allowed in mediaConfig and an
   * existing capturer. Callers check it before adding the local video track and before switching
   * camera.
   */
  private boolean canSendVideo()
  {
    if (this.audioOnly) {
      return true;
    }
    return (this.mediaConfig.videoAllowed) && (this.videoCapturer != null);
  }

  /**
   * Compares tracks by id, so the track counts as attached if any sender carries a track with the
   * same id. SwitchToVideoCommand uses this to avoid adding the local audio track a second time.
   */
  private boolean hasSender(PeerConnection peerConnection, MediaStreamTrack track)
  {
    for (RtpSender sender : peerConnection.getSenders())
    {
      MediaStreamTrack senderTrack = sender.track();
      if ((senderTrack != null) && (senderTrack.id().equals(track.id()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the codec's payload type to the front of the m= line of the given kind. The scan stops
   * as soon as both a media line and a matching rtpmap have been seen. Example: with "a=rtpmap:9
   * G722/8000", the line "m=audio 9 UDP/TLS/RTP/SAVPF 111 9 0" becomes "m=audio 9
   * UDP/TLS/RTP/SAVPF 9 111 0". When either line is missing, the SDP is returned unchanged.
   * Otherwise the lines are rejoined with CRLF, including a trailing one.
   */
  private static String preferCodec(String sdp, String codec, boolean isAudio)
  {
    String[] lines = sdp.split("\r\n");
    // The codec name must be followed by one or more /number parts, e.g. "VP9/90000" or
    // "G722/8000/1", and the match is case-sensitive.
    Pattern rtpmapPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
    String mediaPrefix = isAudio ? "m=audio " : "m=video ";
    String payloadType = null;
    int mediaLineIndex = -1;
    for (int i = 0; (i < lines.length) && ((mediaLineIndex == -1) || (payloadType == null)); i++) {
      if (lines[i].startsWith(mediaPrefix))
      {
        mediaLineIndex = i;
      }
      else
      {
        try
        {
          Matcher matcher = rtpmapPattern.matcher(lines[i]);
          if (matcher.matches()) {
            payloadType = matcher.group(1);
          }
        }
        catch (IllegalArgumentException e)
        {
          Logger.logError("android 14", "preferCodec: ");
        }
      }
    }
    if (mediaLineIndex == -1)
    {
      Logger.debug(TAG, "No " + mediaPrefix + " line, so can't prefer " + codec);
      return sdp;
    }
    if (payloadType == null)
    {
      Logger.debug(TAG, "No rtpmap for " + codec);
      return sdp;
    }
    Logger.debug(TAG, "Found " + codec + " rtpmap " + payloadType + ", prefer at " + lines[mediaLineIndex]);
    String[] mediaParts = lines[mediaLineIndex].split(" ");
    // An m= line holds media, port and protocol before the payload list. With three or fewer parts
    // it is logged and left as it is.
    if (mediaParts.length > 3)
    {
      StringBuilder mediaLine = new StringBuilder();
      mediaLine.append(mediaParts[0] + " " + mediaParts[1] + " " + mediaParts[2] + " " + payloadType);
      for (int k = 3; k < mediaParts.length; k++) {
        if (!mediaParts[k].equals(payloadType)) {
          mediaLine.append(" " + mediaParts[k]);
        }
      }
      lines[mediaLineIndex] = mediaLine.toString();
      Logger.debug(TAG, "Change media description: " + lines[mediaLineIndex]);
    }
    else
    {
      Logger.logError(TAG, "Wrong SDP media description format: " + lines[mediaLineIndex]);
    }
    StringBuilder result = new StringBuilder();
    for (String line : lines) {
      result.append(line).append("\r\n");
    }
    return result.toString();
  }

  /**
   * Adds an x-google-max-bitrate parameter for the first rtpmap that matches the codec. An
   * existing fmtp line for that payload type gets the parameter appended. Video values are written
   * as given and audio values multiplied by 1000. onCreateSuccess passes 350 for video and
   * 70000/1000 = 70 for G722 audio, which gives x-google-max-bitrate=350 and =70000. Without a
   * matching rtpmap the SDP is returned unchanged.
   */
  private static String setCodecBitrate(String codec, boolean isVideo, String sdp, int bitrate)
  {
    String[] lines = sdp.split("\r\n");
    Pattern rtpmapPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
    String payloadType = null;
    int rtpmapIndex = -1;
    for (int j = 0; j < lines.length; j++) {
      try
      {
        Matcher matcher = rtpmapPattern.matcher(lines[j]);
        if (matcher.matches())
        {
          payloadType = matcher.group(1);
          rtpmapIndex = j;
          break;
        }
      }
      catch (IllegalArgumentException e)
      {
        Logger.logError("android 14", "setStartBitrate: ");
      }
    }
    if (payloadType == null)
    {
      Logger.debug(TAG, "No rtpmap for " + codec + " codec");
      return sdp;
    }
    Logger.debug(TAG, "Found " + codec + " rtpmap " + payloadType + " at " + lines[rtpmapIndex]);

    // The fmtp line must already carry at least one key=number pair to match. A bare "a=fmtp:<pt>"
    // line is not extended, and a second fmtp line is inserted below instead.
    Pattern fmtpPattern = Pattern.compile("^a=fmtp:" + payloadType + " \\w+=\\d+.*[\r]?$");
    int fmtpLineFound = 0;
    for (int m = 0; m < lines.length; m++) {
      try
      {
        if (fmtpPattern.matcher(lines[m]).matches())
        {
          Logger.debug(TAG, "Found " + codec + " " + lines[m]);
          if (isVideo) {
            lines[m] += "; x-google-max-bitrate=" + bitrate;
          } else {
            lines[m] += "; x-google-max-bitrate=" + bitrate * 1000;
          }
          Logger.debug(TAG, "Update remote SDP line: " + lines[m]);
          fmtpLineFound = 1;
          break;
        }
      }
      catch (IllegalArgumentException e)
      {
        Logger.logError("android 14", "setStartBitrate: ");
      }
    }
    StringBuilder result = new StringBuilder();
    for (int n = 0; n < lines.length; n++)
    {
      result.append(lines[n]).append("\r\n");
      // no fmtp line for the codec yet: add one right after its rtpmap line
      if ((fmtpLineFound == 0) && (n == rtpmapIndex))
      {
        String fmtpLine = isVideo ? "a=fmtp:" + payloadType + " " + "x-google-max-bitrate=" + bitrate : "a=fmtp:" + payloadType + " " + "x-google-max-bitrate=" + bitrate * 1000;
        Logger.debug(TAG, "Add remote SDP line: " + fmtpLine);
        result.append(fmtpLine).append("\r\n");
      }
    }
    return result.toString();
  }

  /**
   * Builds the local audio track "ARDAMSa0" with the processing constraints and, when a camera is
   * found, a video source and track "ARDAMSv0". Without a camera only audio exists and the UI
   * receives a null local video track. Capture starts here only for video calls. Audio-only calls
   * get a disabled video track, which switchToVideo can later start and enable.
   */
  private void createLocalMedia()
  {
    // Returning here leaves both local tracks null; the PeerSession constructor then logs instead
    // of adding audio.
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
    // The helper is created even without a camera and is disposed on close or when the last peer
    // is removed.
    this.surfaceHelper = SurfaceTextureHelper.create("CaptureThread", this.eglBase.getEglBaseContext());
    if (this.videoCapturer != null)
    {
      this.videoSource = this.peerFactory.createVideoSource(this.videoCapturer.isScreencast());
      this.videoCapturer.initialize(this.surfaceHelper, this.context, this.videoSource.getCapturerObserver());
      // Capture starts before the track is created, so frames are already flowing into the source
      // when the track attaches.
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

  /**
   * Stops the camera but keeps the capturer, so startCapture or resumeVideo can restart it. An
   * interrupt during the blocking stop is logged and the thread's interrupt flag is set again.
   */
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

  /**
   * Picks the audio ceiling in bits per second: 70000 for G722, PCMA or PCMU and 25000 otherwise.
   * The names are compared as references with !=, and the caller passes the preferredAudioCodec
   * field, whose default literal "G722" gives 70000.
   */
  private static int getDefaultAudioBitrateFor(String codec)
  {
    if ((codec != "G722") && (codec != "PCMA") && (codec != "PCMU")) {
      return DEFAULT_AUDIO_BITRATE;
    }
    return WIDEBAND_AUDIO_BITRATE;
  }

  /**
   * Tears down the whole call. It marks the session closed so the poll task stops, disposes every
   * session, then the capturer, video source and track, texture helper, audio source and track,
   * and finally the factory that created them, and detaches the socket handlers. The sessions stay
   * in the peers map, already disposed. closed, the poll timer and statsTimer are not reset, so
   * the object is not meant to be reused.
   */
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

    // Holding the peers lock keeps signalling commands and the candidate flush, which lock the
    // same map, from using a session while it is being disposed.
    synchronized (this.peers)
    {
      for (PeerSession peerSession : this.peers.values()) {
        if (peerSession != null)
        {
          Logger.debug(TAG, "goCalls:peer.dispose()");
          peerSession.dispose();
          Logger.debug(TAG, "goCalls:after peer.dispose()");
        }
      }
      Logging.d(TAG, "Closing PeerConnection.");
      if (this.socketIds != null) {
        this.socketIds.clear();
      }
      if (this.videoCapturer != null)
      {
        // Capture is stopped before the capturer is disposed, and the capturer before the video
        // source it feeds.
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

  /**
   * Takes the first front-facing camera that yields a capturer, recording front and back names as
   * it goes so switchCamera knows both. If no front camera works, the first other camera is tried.
   * With devices [front0, back0] the first pass returns a front0 capturer, with currentCameraName
   * = front0 and backCameraName = back0. Any exception is logged and null returned, which leaves
   * the call without local video.
   */
  private VideoCapturer createCameraCapturer(CameraEnumerator enumerator)
  {
    try
    {
      String[] deviceNames = enumerator.getDeviceNames();
      Logging.d(TAG, "Looking for front facing cameras.");
      CameraVideoCapturer capturer = null;
      for (String deviceName : deviceNames) {
        if (enumerator.isFrontFacing(deviceName))
        {
          Logging.d(TAG, "Creating front facing camera capturer.");
          if (capturer == null)
          {
            capturer = enumerator.createCapturer(deviceName, null);
            if (capturer != null)
            {
              this.frontCameraName = deviceName;
              this.currentCameraName = deviceName;
            }
          }
        }
        else
        {
          this.backCameraName = deviceName;
        }
      }
      if (capturer != null) {
        return capturer;
      }
      Logging.d(TAG, "Looking for other cameras.");
      for (String deviceName : deviceNames) {
        if (!enumerator.isFrontFacing(deviceName))
        {
          Logging.d(TAG, "Creating other camera capturer.");
          if (capturer == null)
          {
            capturer = enumerator.createCapturer(deviceName, null);
            if (capturer != null)
            {
              this.backCameraName = deviceName;
              this.currentCameraName = deviceName;
            }
          }
        }
        else
        {
          this.frontCameraName = deviceName;
        }
      }
      if (capturer != null) {
        return capturer;
      }
    }
    catch (Exception localException)
    {
      DebugLog.logError(localException);
    }
    return null;
  }

  /**
   * Initializes WebRTC, builds the factory with software video codecs and the built-in audio
   * codecs, and fills rtcConfig. ICE is limited to relay candidates, so every connection goes
   * through the TURN server set in the constructor. IPv6 is off, bundling and RTCP muxing are
   * required, gathering continues for the whole call and DSCP marking is on.
   */
  private void initPeerFactory(Context context, EglBase eglBase)
  {
    PeerConnectionFactory.InitializationOptions.Builder localBuilder = PeerConnectionFactory.InitializationOptions.builder(context).setEnableInternalTracer(true);
    PeerConnectionFactory.initialize(localBuilder.createInitializationOptions());
    PeerConnectionFactory.Options localOptions = new PeerConnectionFactory.Options();
    boolean bool = true;

    DefaultVideoEncoderFactory localDefaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, false);
    DefaultVideoDecoderFactory localDefaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

    SoftwareVideoEncoderFactory localSoftwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    SoftwareVideoDecoderFactory localSoftwareVideoDecoderFactory = new SoftwareVideoDecoderFactory();

    this.peerFactory = PeerConnectionFactory.builder().setOptions(localOptions).setVideoEncoderFactory(localSoftwareVideoEncoderFactory).setVideoDecoderFactory(localSoftwareVideoDecoderFactory).setAudioDecoderFactoryFactory(new BuiltinAudioDecoderFactoryFactory()).setAudioEncoderFactoryFactory(new BuiltinAudioEncoderFactoryFactory()).createPeerConnectionFactory();

    Logging.e(TAG, "Peer connection factory created.");

    // Uses iceServers exactly as the constructor filled it, which is why this method runs after
    // the TURN setup.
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

  /**
   * Toggles only the local video track; capture and the senders are left as they are, and a
   * missing track is ignored.
   */
  private void enableVideoTrack(boolean enabled)
  {
    Logging.e(TAG, "----->enableVideoTrack:" + enabled);
    if (this.localVideoTrack != null) {
      this.localVideoTrack.setEnabled(enabled);
    }
  }

  /**
   * Every processing switch is mandatory. Audio mirroring is the only one turned off.
   */
  private MediaConstraints createAudioConstraints()
  {
    MediaConstraints constraints = new MediaConstraints();
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
    return constraints;
  }

  /**
   * Hands collection to the single-thread executor so the timer thread does not wait on WebRTC.
   * Group calls skip it and the listener is not called.
   */
  private void fetchStats(final StatsListener listener)
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    this.executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        CallSession.this.collectStats(listener);
      }
    });
  }

  /**
   * Requests a report from every session's connection. Each delivery updates the shared
   * outbound-rtp and remote-inbound-rtp entries and then calls the listener. With several peers
   * the listener runs once per peer, each time with the same table, which holds whatever the
   * latest report wrote. Exceptions while issuing the requests are logged.
   */
  private void collectStats(final StatsListener listener)
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    if ((this.peers == null) || (this.peers.size() == 0)) {
      return;
    }
    try
    {
      for (PeerSession peerSession : this.peers.values()) {
        if (peerSession != null)
        {
          PeerConnection peerConnection = peerSession.connection;
          if (peerConnection != null) {
            peerConnection.getStats(new RTCStatsCollectorCallback()
            {
              @Override
              public void onStatsDelivered(RTCStatsReport report)
              {
                for (RTCStats stats : report.getStatsMap().values())
                {
                  CallSession.this.updateStats(stats, "outbound-rtp");
                  CallSession.this.updateStats(stats, "remote-inbound-rtp");
                }
                if (listener != null) {
                  listener.onStatsReady(CallSession.this.statsByType);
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

  /**
   * Disables every sender and receiver track on every connection; resumeCall enables them again.
   * No hold message is sent to the peer from here.
   */
  public void holdCall()
  {
    Logger.logError(TAG, "-->holdCall!!!");
    setTracksHeld(true);
  }

  /**
   * Creates the four ConnectionStats entries tagged by kind. A second call discards the stored
   * counters, so no bitrate can be derived until two further reports arrive.
   */
  public void initStatsMap()
  {
    this.statsByType = new HashMap<>();
    ConnectionStats remoteInboundAudio = new ConnectionStats().setTag("audio");
    ConnectionStats remoteInboundVideo = new ConnectionStats().setTag("video");
    ConnectionStats outboundVideo = new ConnectionStats().setTag("video");
    ConnectionStats outboundAudio = new ConnectionStats().setTag("audio");
    HashMap<String, ConnectionStats> remoteInboundStats = new HashMap<>();
    remoteInboundStats.put("audio", remoteInboundAudio);
    remoteInboundStats.put("video", remoteInboundVideo);
    HashMap<String, ConnectionStats> outboundStats = new HashMap<>();
    outboundStats.put("audio", outboundAudio);
    outboundStats.put("video", outboundVideo);
    this.statsByType.put("remote-inbound-rtp", remoteInboundStats);
    this.statsByType.put("outbound-rtp", outboundStats);
  }

  public boolean isMicEnabled()
  {
    Logger.debug("call_vns", "isMicEnabled=" + this.micEnabled);
    return this.micEnabled;
  }

  /**
   * Marks the session closed and drops the stats table, then lets closeConnections release
   * sessions, media, factory and socket handlers. requestStats afterwards hands its listener a
   * null table.
   */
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

  /**
   * Stops the camera without disabling the track and marks the session held, so resumeVideo will
   * report the resume to the UI.
   */
  public void pauseVideo()
  {
    this.onHold = true;
    stopCapture();
    if (this.uiListener != null) {
      this.uiListener.onVideoPaused();
    }
  }

  /**
   * Records that a peer has shown a frame. adjustProfile keeps a profile above 0 only after this
   * has been called for a connected peer. Repeat calls change nothing.
   */
  public void markPeerWithFrame(String peerId)
  {
    if ((this.peersWithFrame != null) && (!this.peersWithFrame.containsKey(peerId))) {
      this.peersWithFrame.put(peerId, Boolean.TRUE);
    }
  }

  /**
   * Restarts capture at the current profile size. It needs the local video track, so it does
   * nothing in a call that found no camera.
   */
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

  /**
   * Also switches remote receiver tracks, so a held call neither sends nor plays media. Tracks are
   * only disabled, so resuming needs no new offer or answer.
   */
  public void setTracksHeld(boolean held)
  {
    if ((this.peers == null) || (this.peers.size() <= 0)) {
      return;
    }
    for (String peerId : this.peers.keySet())
    {
      PeerSession peerSession = this.peers.get(peerId);
      if ((peerSession != null) && (peerSession.connection != null))
      {
        List<RtpSender> senders = peerSession.connection.getSenders();
        List<RtpReceiver> receivers = peerSession.connection.getReceivers();
        if ((senders != null) && (senders.size() > 0)) {
          for (RtpSender sender : senders)
          {
            MediaStreamTrack senderTrack = sender.track();
            if (senderTrack != null) {
              senderTrack.setEnabled(!held);
            }
          }
        }
        if ((receivers != null) && (receivers.size() > 0)) {
          for (RtpReceiver receiver : receivers)
          {
            MediaStreamTrack receiverTrack = receiver.track();
            if (receiverTrack != null) {
              receiverTrack.setEnabled(!held);
            }
          }
        }
      }
    }
  }

  /**
   * Unlike setVideoEnabled it sends no mediaTrackChange to peers. It re-announces the local track
   * to the UI and needs both a listener and a track.
   */
  public void enableVideo()
  {
    if ((this.uiListener != null) && (this.localVideoTrack != null))
    {
      this.cameraEnabled = true;
      enableVideoTrack(true);
      this.uiListener.onLocalStream(this.localVideoTrack);
    }
  }

  /**
   * Reads the session's current remote video track from its transceivers and passes it, possibly
   * null, to the UI.
   */
  public void onRemoteStreamAdded(String peerId)
  {
    if ((this.uiListener != null) && (peerId != null) && (this.peers.containsKey(peerId)))
    {
      Logging.e(TAG, "----->onAddRemoteStream");
      this.uiListener.onAddRemoteStream(this.peers.get(peerId).findRemoteVideoTrack(), peerId);
    }
  }

  public void resumeCall()
  {
    Logger.logError(TAG, "-->resumeCall!!!");
    setTracksHeld(false);
  }

  /**
   * Sends at most one init per peer: the id goes into pendingInits before sending, and peers with
   * a session are skipped. The payload carries the call type and this user's JID encrypted with
   * the auth token. On the receiving side onMessage stores the INIT_JID value against the sender's
   * socket id.
   */
  public void sendInitIfNeeded(String peerId, boolean video)
  {
    if ((peerId != null) && (!this.peers.containsKey(peerId)) && (!this.pendingInits.containsKey(peerId)))
    {
      Logging.e(TAG, "sendInitIfNeeded" + peerId);
      this.pendingInits.put(peerId, peerId);

      JSONObject payload = new JSONObject();
      JsonUtils.putString(payload, "type", video ? "video" : "audio");
      JsonUtils.putString(payload, "INIT_JID", SecurityUtils.encryptWithDefaultIv(Core.INSTANCE.getJID(), ApiUrls.getAuthToken()));
      sendSignal(peerId, "init", payload);
    }
  }

  /**
   * Wraps a payload as {to, type, payload}. The payload object itself is changed, since every one
   * is stamped with turnServer. Without acknowledged RPC the message goes straight over the
   * socket. With it, the message is posted as a call action with callId and from added, and the
   * response is ignored. A JSON error while building is logged and the partial message is still
   * sent.
   */
  public void sendSignal(String to, String type, JSONObject payload)
  {
    JSONObject message = new JSONObject();
    try
    {
      message.put("to", to);
      message.put("type", type);
      if (payload != null)
      {
        if ((this.turnHost != null) && (this.turnHost.length() > 0)) {
          JsonUtils.putString(payload, "turnServer", this.turnHost);
        }
        message.put("payload", payload);
      }
      if (this.callId != null) {
        EventTracker.getInstance().addUserAction("call-signalling", new String[] { "callId", this.callId, "direction", "outbound", "type", type });
      }
    }
    catch (JSONException localJSONException)
    {
      Logging.e(TAG, "" + localJSONException);
    }
    // hold, resume and mute always use the plain socket emit, even when acknowledged RPC is on.
    if ((!Core.INSTANCE.USE_ACK_RPC) || (type.equals("hold")) || (type.equals("resume")) || (type.equals("mute")))
    {
      this.socketClient.emit("message", message);
    }
    else
    {
      if (RpcManager.getInstance().callId != null)
      {
        JsonUtils.putString(message, "callId", RpcManager.getInstance().callId);
        JsonUtils.putString(message, "from", Core.INSTANCE.getUsername());
      }
      JSONObject callAction = new JSONObject();
      JsonUtils.putString(callAction, "action", type);
      JsonUtils.putJsonObject(callAction, "message", message);
      if (type.equals("init")) {
        Logger.debug("call_ex", "sending init!");
      }
      RpcManager.getInstance().postCallAction(callAction, new JsonObjectListener()
      {
        @Override
        public void onJsonObject(JSONObject response) {}
      }, -1);
    }
  }

  /**
   * Sends the same payload object to every peer; mute is the inverse of "enabled" for the named
   * kind.
   */
  public void sendMediaTrackChange(String kind, Boolean muted)
  {
    JSONObject payload = new JSONObject();
    try
    {
      payload.put("type", kind);
      payload.put("mute", muted);
      synchronized (this.peers)
      {
        try
        {
          for (String peerId : this.peers.keySet()) {
            sendSignal(peerId, "mediaTrackChange", payload);
          }
        }
        catch (Exception e)
        {
          DebugLog.logError(e);
        }
      }
    }
    catch (JSONException localJSONException)
    {
      Logging.e(TAG, "" + localJSONException);
    }
  }

  /**
   * Allows video, starts capture at the current profile and enables the track. Existing
   * connections do not get the track here; SwitchToVideoCommand adds it when a "switchEvent" of
   * type video arrives.
   */
  public void switchToVideo()
  {
    this.mediaConfig.videoAllowed = true;
    startCapture();
    enableVideoTrack(true);
  }

  /**
   * Starts the camera at the current profile's width, height and frame rate, or at a fixed 640x320
   * and 20 fps when profiles are ignored. The mediaConfig values are only logged. Any failure,
   * including a missing profile, is swallowed and leaves the camera off.
   */
  public void startCapture()
  {
    if (this.qualityPicker == null) {
      this.qualityPicker = new VideoQualityPicker();
    }
    if (this.videoCapturer != null)
    {
      this.qualityPicker.qualityFor("quality_720");
      int width = this.mediaConfig.width;
      int height = this.mediaConfig.height;
      int fps = this.mediaConfig.fps;
      try
      {
        RTCConfig profileConfig = getRtcConfig(this.profileIndex);
        if (profileConfig != null) {
          Logger.debug("RTC_Config", profileConfig.toString());
        }
        if (!this.ignoreProfiles) {
          this.videoCapturer.startCapture(profileConfig.videoWidth, profileConfig.videoHeight, profileConfig.frameRate);
        } else {
          this.videoCapturer.startCapture(640, 320, 20);
        }
        Logging.e(TAG, "Resolution: " + width + "," + height + "," + fps);
      }
      catch (Exception localException) {}
    }
  }

  /**
   * Rejects capturers that are not cameras and sessions that cannot send video, reporting either
   * through switchHandler. With a recorded camera name it names the target camera, toggling
   * between front and back. Without one it lets the capturer choose the next camera.
   */
  public void switchCamera(CameraVideoCapturer.CameraSwitchHandler switchHandler)
  {
    if ((this.videoCapturer == null) || (!(this.videoCapturer instanceof CameraVideoCapturer)))
    {
      Logging.d(TAG, "Will not switch camera, video caputurer is not a camera");
      if (switchHandler != null) {
        switchHandler.onCameraSwitchError("Will not switch camera, video caputurer is not a camera");
      }
      return;
    }
    if (!canSendVideo())
    {
      Logging.e(TAG, "Failed to switch camera. Video: " + canSendVideo() + ". Error : ");
      if (switchHandler != null) {
        switchHandler.onCameraSwitchError("Failed to switch camera. Video call is not enabled!");
      }
      return;
    }
    Logging.d(TAG, "Switch camera");

    CameraVideoCapturer cameraCapturer = (CameraVideoCapturer)this.videoCapturer;
    if (this.currentCameraName != null)
    {
      if (this.currentCameraName.equals(this.frontCameraName)) {
        this.currentCameraName = this.backCameraName;
      } else {
        this.currentCameraName = this.frontCameraName;
      }
      cameraCapturer.switchCamera(switchHandler, this.currentCameraName);
    }
    else
    {
      cameraCapturer.switchCamera(switchHandler);
    }
  }

  /**
   * Changes only the local audio track and tells every peer through mediaTrackChange, e.g.
   * enabled=false sends mute=true. Without a track nothing changes, not even micEnabled.
   */
  public void setMicEnabled(boolean enabled)
  {
    Logger.debug("call_vns", "toggleMic=" + enabled);
    if (this.localAudioTrack != null)
    {
      Logger.debug("app_vns", "localAudioTrack state=" + this.localAudioTrack.state());
      this.micEnabled = enabled;
      this.localAudioTrack.setEnabled(enabled);
      sendMediaTrackChange("audio", Boolean.valueOf(!enabled));
    }
  }

  /**
   * Runs on every poll tick but acts only when the countdown expires. It then requests fresh stats
   * and, in the listener, turns video packet loss into a new profileIndex using the configured
   * policy. The index is clamped to the last profile, set to 0 unless a connected peer has shown
   * frames, and set to 1 when a conference server is used. A changed index resizes capture and
   * updates every connection's video senders, but only after one loss sample exists. Group calls
   * skip all of this.
   */
  protected void adjustProfile()
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    // Pre-decrement: the countdown starts at 0, so the first tick acts at once and later ones
    // every profileSwitchDelayDefault ticks.
    if (--this.profileSwitchCountdown <= 0)
    {
      this.profileSwitchCountdown = this.profileSwitchDelay = this.profileSwitchDelayDefault;
      synchronized (this.peers)
      {
        try
        {
          final Collection<PeerSession> peerSessions = this.peers.values();
          if (peerSessions.size() == 0) {
            return;
          }
          // Set before the request and cleared at the end of the listener, so at most one stats
          // round is pending at a time.
          if (this.statsInProgress) {
            return;
          }
          this.statsInProgress = true;

          fetchStats(new StatsListener()
          {
            @Override
            public void onStatsReady(HashMap<String, HashMap<String, ConnectionStats>> stats)
            {
              // Reads the cumulative counters last stored by updateStats: remote-inbound gives the
              // losses the peer reported, outbound gives the packets sent.
              HashMap<String, ConnectionStats> remoteInbound = stats.get("remote-inbound-rtp");
              HashMap<String, ConnectionStats> outbound = stats.get("outbound-rtp");

              long audioLost = 0L;
              long videoLost = 0L;
              if (remoteInbound != null)
              {
                ConnectionStats remoteAudio = remoteInbound.get("audio");
                if (remoteAudio != null) {
                  audioLost = remoteAudio.packetsLost;
                }
                ConnectionStats remoteVideo = remoteInbound.get("video");
                if (remoteVideo != null) {
                  videoLost = remoteVideo.packetsLost;
                }
              }

              long audioSent = 0L;
              long videoSent = 0L;
              ConnectionStats outboundVideo = null;
              if (outbound != null)
              {
                ConnectionStats outboundAudio = outbound.get("audio");
                if (outboundAudio != null) {
                  audioSent = outboundAudio.packetsSent;
                }
                outboundVideo = outbound.get("video");
                if (outboundVideo != null)
                {
                  videoSent = outboundVideo.packetsSent;
                  Logger.debug("STATS_ROBIN_INDEX", "bitrate: " + outboundVideo.bitrate);
                }
              }

              new DecimalFormat("#.####");
              // Audio loss is only averaged and never switches profiles. For example, 3 lost of
              // 600 sent adds 0.5 to the sum.
              if (audioSent > 0L)
              {
                Logger.debug(CallSession.TAG, "PLs:AudioPacketLossPercentage=" + 0.0F);
                CallSession.this.audioLossSum += audioLost * 100.0F / audioSent;
                Logger.debug(CallSession.TAG, "PLs:mPLCumulatedAudioValues=" + CallSession.this.audioLossSum);
                CallSession.this.audioLossSamples += 1;
              }
              if (videoSent > 0L)
              {
                // Cumulative loss since the stream began, e.g. 50 lost of 1000 sent is 5.0
                // percent. All policies except 5 work on this running ratio.
                float videoLossPercent = videoLost * 100.0F / videoSent;
                Logger.debug(CallSession.TAG, "PLs:videoPacketLossPercentage=" + videoLossPercent);
                CallSession.this.videoLossSum += videoLossPercent;
                Logger.debug(CallSession.TAG, "PLs:mPLCumulatedVideoValues=" + CallSession.this.videoLossSum);
                CallSession.this.videoLossSamples += 1;

                // Everything below, including the loss history update, runs only with the switch
                // enabled and some video sent.
                if (CallSession.packetLossSwitchEnabled)
                {
                  Logger.debug("STATS_ROBIN_PROFILE", "mProfilesSwitchingPolicy " + CallSession.this.switchingPolicy);
                  if (CallSession.this.switchingPolicy == 5)
                  {
                    // policy 5: loss over the packets sent since the last sample
                    long videoSentSinceLast = videoSent - CallSession.this.lastVideoPackets;
                    Logger.debug("STATS_ROBIN_PROFILE", "sentVideoPacket=" + videoSent);
                    Logger.debug("STATS_ROBIN_PROFILE", "lastVideoPacketSent=" + CallSession.this.lastVideoPackets);
                    Logger.debug("STATS_ROBIN_PROFILE", "diffVideoPacketSent=" + videoSentSinceLast);
                    Logger.debug("STATS_ROBIN_PROFILE", "videoPacketLost=" + videoLost);
                    Logger.debug("STATS_ROBIN_PROFILE", "lastVideoPacketLost=" + CallSession.this.lastVideoLost);
                    long videoLostSinceLast = videoLost - CallSession.this.lastVideoLost;
                    CallSession.this.lastVideoPackets = videoSent;
                    CallSession.this.lastVideoLost = videoLost;
                    float recentLossPercent;
                    // Without new packets the recent loss counts as zero, which is below any
                    // positive lower bound and so moves the profile up one step.
                    if (videoSentSinceLast > 0L) {
                      recentLossPercent = videoLostSinceLast * 100.0F / videoSentSinceLast;
                    } else {
                      recentLossPercent = 0.0F;
                    }
                    outboundVideo.packetLossPercentage = recentLossPercent;
                    Logger.debug("STATS_ROBIN_PROFILE", "plPercentage " + recentLossPercent + " mLowerPLBound: " + CallSession.this.lowerPlBound + " mUpperPLBound: " + CallSession.this.upperPlBound);
                    // With bounds 3 and 5: 2 percent moves up one profile, 4 percent keeps it, and
                    // 6 percent drops to profile 0.
                    if (recentLossPercent < CallSession.this.lowerPlBound) {
                      CallSession.this.profileIndex += 1;
                    } else if (recentLossPercent > CallSession.this.upperPlBound) {
                      CallSession.this.profileIndex = 0;
                    }
                  }
                  else if (CallSession.this.switchingPolicy == 0)
                  {
                    // policy 0: fixed loss thresholds, one step up if the last five samples never grew
                    if (videoLossPercent > 20.0F)
                    {
                      // Above 20 percent the profile drops to 0. -1 marks that a rise was found in
                      // the history; with five samples and no rise between neighbours the result
                      // is 2 instead.
                      CallSession.this.profileIndex = 0;
                      if (CallSession.this.lossHistory.size() == 5)
                      {
                        for (int i = 0; i < CallSession.this.lossHistory.size() - 1; i++) {
                          if (CallSession.this.lossHistory.get(i).lossPercent < CallSession.this.lossHistory.get(i + 1).lossPercent)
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
                    else if (videoLossPercent > 15.0F)
                    {
                      // Above 15 and up to 20 percent gives 1, or 3 after five samples with no
                      // rise.
                      CallSession.this.profileIndex = 1;
                      if (CallSession.this.lossHistory.size() == 5)
                      {
                        for (int i = 0; i < CallSession.this.lossHistory.size() - 1; i++) {
                          if (CallSession.this.lossHistory.get(i).lossPercent < CallSession.this.lossHistory.get(i + 1).lossPercent)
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
                    else if (videoLossPercent > 10.0F)
                    {
                      // Above 10 and up to 15 percent gives 2, or 3 after five samples with no
                      // rise.
                      CallSession.this.profileIndex = 2;
                      if (CallSession.this.lossHistory.size() == 5)
                      {
                        for (int i = 0; i < CallSession.this.lossHistory.size() - 1; i++) {
                          if (CallSession.this.lossHistory.get(i).lossPercent < CallSession.this.lossHistory.get(i + 1).lossPercent)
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
                    else if (videoLossPercent > 5.0F)
                    {
                      // Above 5 and up to 10 percent gives 3 and anything lower gives 4,
                      // regardless of history. An index past the list is clamped below.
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
                    // Policy 1 needs at least one earlier sample. Below 5 percent it steps up
                    // unless loss grew by 1 point or more since the last sample, e.g. 3.0 after
                    // 2.5 steps up but 4.0 after 2.5 does not.
                    if (CallSession.this.lossHistory.size() > 0)
                    {
                      float lastLossPercent = CallSession.this.lossHistory.get(CallSession.this.lossHistory.size() - 1).lossPercent;
                      float lossIncrease = videoLossPercent - lastLossPercent;
                      if (videoLossPercent < 5.0F)
                      {
                        if (!(lossIncrease >= 1.0F)) {
                          CallSession.this.profileIndex += 1;
                        }
                      }
                      else if ((lastLossPercent < 5.0F) && (videoLossPercent < 10.0F))
                      {
                        // Loss has just crossed 5 percent but stays under 10: drop two profiles,
                        // not below 0. For example, index 3 at 7 percent after 4 percent becomes
                        // 1.
                        CallSession.this.profileIndex -= 2;
                        if (CallSession.this.profileIndex < 0) {
                          CallSession.this.profileIndex = 0;
                        }
                      }
                      else
                      {
                        // Above 10 percent the index falls to 0, but five samples with no rise
                        // restore the previous index plus one. At 5 to 10 percent after an earlier
                        // sample of 5 or more, the index stays unless the same steady history
                        // steps it up.
                        int previousProfileIndex = CallSession.this.profileIndex;
                        if (videoLossPercent > 10.0F) {
                          CallSession.this.profileIndex = 0;
                        }
                        boolean lossGrew = false;
                        for (int i = 0; i < CallSession.this.lossHistory.size() - 1; i++) {
                          if (CallSession.this.lossHistory.get(i).lossPercent < CallSession.this.lossHistory.get(i + 1).lossPercent)
                          {
                            lossGrew = true;
                            break;
                          }
                        }
                        if ((!lossGrew) && (CallSession.this.lossHistory.size() == 5))
                        {
                          CallSession.this.profileIndex = previousProfileIndex;
                          CallSession.this.profileIndex += 1;
                        }
                      }
                    }
                  }
                  else if (CallSession.this.switchingPolicy == 2)
                  {
                    // Policy 2 steps up below 5 percent as policy 1 does. At 5 percent or more
                    // with more than two samples, any rise between neighbours drops to 0 and five
                    // samples with none step up one. With one or two samples it drops to 0.
                    if (CallSession.this.lossHistory.size() > 0)
                    {
                      float lastLossPercent = CallSession.this.lossHistory.get(CallSession.this.lossHistory.size() - 1).lossPercent;
                      float lossIncrease = videoLossPercent - lastLossPercent;
                      if (videoLossPercent < 5.0F)
                      {
                        if (!(lossIncrease >= 1.0F)) {
                          CallSession.this.profileIndex += 1;
                        }
                      }
                      else if (CallSession.this.lossHistory.size() > 2)
                      {
                        boolean lossGrew = false;
                        for (int i = 0; i < CallSession.this.lossHistory.size() - 1; i++) {
                          if (CallSession.this.lossHistory.get(i).lossPercent < CallSession.this.lossHistory.get(i + 1).lossPercent)
                          {
                            CallSession.this.profileIndex = 0;
                            lossGrew = true;
                            break;
                          }
                        }
                        if ((!lossGrew) && (CallSession.this.lossHistory.size() == 5)) {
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
                    // Policy 3 is policy 2 without the step up after a steady history: at 5
                    // percent or more it keeps the index only when more than two samples show no
                    // rise.
                    if (CallSession.this.lossHistory.size() > 0)
                    {
                      float lastLossPercent = CallSession.this.lossHistory.get(CallSession.this.lossHistory.size() - 1).lossPercent;
                      float lossIncrease = videoLossPercent - lastLossPercent;
                      if (videoLossPercent < 5.0F)
                      {
                        if (!(lossIncrease >= 1.0F)) {
                          CallSession.this.profileIndex += 1;
                        }
                      }
                      else if (CallSession.this.lossHistory.size() > 2)
                      {
                        for (int i = 0; i < CallSession.this.lossHistory.size() - 1; i++) {
                          if (CallSession.this.lossHistory.get(i).lossPercent < CallSession.this.lossHistory.get(i + 1).lossPercent)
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
                    // Unknown policy numbers always choose profile 0.
                    CallSession.this.profileIndex = 0;
                  }

                  // Only clamped from above, because the upward steps can run past the list: 4 + 1
                  // with four profiles becomes 3.
                  if (CallSession.this.profileIndex >= CallSession.this.rtcConfigs.size()) {
                    CallSession.this.profileIndex = (CallSession.this.rtcConfigs.size() - 1);
                  }

                  // keep the profile only while a connected peer has already shown frames;
                  // the first peer that is not connected ends the search
                  boolean peerHasFrames = false;
                  Iterator<PeerSession> peerIterator = peerSessions.iterator();
                  while (peerIterator.hasNext())
                  {
                    PeerSession peerSession = peerIterator.next();
                    if ((peerSession == null) || (peerSession.remoteId == null)) {
                      continue;
                    }
                    // A null ICE state is treated like CONNECTED; COMPLETED is not, so it also
                    // ends the search.
                    if ((peerSession.iceState == null) || (peerSession.iceState == PeerConnection.IceConnectionState.CONNECTED))
                    {
                      if (CallSession.this.peersWithFrame.containsKey(peerSession.remoteId))
                      {
                        Logger.debug("STATS_ROBIN_PROFILE", "reset rtc config : peer in mPeerWithFrame map");
                        peerHasFrames = true;
                        break;
                      }
                    }
                    else
                    {
                      Logger.debug("STATS_ROBIN_PROFILE", "reset rtc config " + peerSession.iceState.toString());
                      break;
                    }
                  }
                  if (!peerHasFrames) {
                    CallSession.this.profileIndex = 0;
                  }
                  // A conference server fixes profile 1 after all other rules, including the reset
                  // to 0.
                  if (Core.INSTANCE.USE_CONF_CALL_SERVER) {
                    CallSession.this.profileIndex = 1;
                  }
                  Logger.debug("STATS_ROBIN_PROFILE", "rtcConfigIndex: " + CallSession.this.profileIndex);
                  Logger.debug("STATS_ROBIN_PROFILE", "videoPacketLossPercentage: " + videoLossPercent);
                  // Nothing is applied before the first sample has been stored, so the first round
                  // only records loss. Later changes resize capture and rewrite every video
                  // sender.
                  if ((CallSession.this.appliedProfileIndex != CallSession.this.profileIndex) && (CallSession.this.lossHistory.size() > 0))
                  {
                    if (!CallSession.this.ignoreProfiles)
                    {
                      RTCConfig profileConfig = CallSession.this.getRtcConfig(CallSession.this.profileIndex);
                      if (profileConfig != null)
                      {
                        Logger.debug("RTC_Config", profileConfig.toString());
                        // Capture switches to the profile's size and rate so the encoder receives
                        // frames of the new format.
                        CallSession.this.videoCapturer.changeCaptureFormat(profileConfig.videoWidth, profileConfig.videoHeight, profileConfig.frameRate);
                        for (PeerSession peerSession : peerSessions) {
                          if ((peerSession != null) && (peerSession.connection != null)) {
                            CallSession.this.applySenderParameters(peerSession.connection, profileConfig);
                          }
                        }
                      }
                    }
                    // Recorded even when profiles are ignored, so the same index does not count as
                    // a change again in the next round.
                    CallSession.this.appliedProfileIndex = CallSession.this.profileIndex;
                  }
                  // The history is a sliding window of five: the newest sample is added and the
                  // oldest dropped.
                  CallSession.this.lossHistory.add(new PacketLossSample(videoLossPercent));
                  if (CallSession.this.lossHistory.size() > 5) {
                    CallSession.this.lossHistory.remove(0);
                  }
                }
              }
              // Copies the chosen profile's target size and bitrate into the outbound video entry
              // for display, e.g. a bitrate of 350000 shows as "350 kbps". This also runs with
              // switching disabled.
              if ((CallSession.this.rtcConfigs != null) && (CallSession.this.profileIndex < CallSession.this.rtcConfigs.size()))
              {
                RTCConfig profileConfig = CallSession.this.getRtcConfig(CallSession.this.profileIndex);
                if ((profileConfig != null) && (outboundVideo != null))
                {
                  outboundVideo.targetWidth = profileConfig.videoWidth;
                  outboundVideo.targetHeight = profileConfig.videoHeight;
                  outboundVideo.targetBitrateText = (profileConfig.bitrate / 1000 + " kbps");
                }
              }
              // Cleared last so the next countdown expiry can start a new round.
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

  /**
   * Turns the camera track on or off, updates the UI and tells peers, with mute as the inverse.
   * Capture keeps running while the track is disabled.
   */
  public void setVideoEnabled(boolean enabled)
  {
    if (this.localVideoTrack != null)
    {
      this.cameraEnabled = enabled;
      enableVideoTrack(enabled);
      if (this.uiListener != null) {
        this.uiListener.onDisplayChanged(this.cameraEnabled);
      }
      sendMediaTrackChange("video", Boolean.valueOf(!enabled));
    }
  }

  /**
   * Rewrites every encoding of each video sender from the profile. Minimum and maximum bitrate are
   * both set to the profile bitrate, the frame rate is capped at the profile rate, two temporal
   * layers are used and the resolution is scaled down by 2. Example: a 960x540 profile at 350000
   * bps is sent at 480x270 and 350 kbps. Audio senders, senders without encodings and a null
   * profile are left alone. Group calls and ignored profiles skip it.
   */
  public void applySenderParameters(PeerConnection peerConnection, RTCConfig profileConfig)
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    if (this.ignoreProfiles) {
      return;
    }
    if ((peerConnection.getSenders() != null) && (profileConfig != null)) {
      for (RtpSender sender : peerConnection.getSenders()) {
        if ((sender != null) && (sender.track() != null) && (sender.track().kind().equals("video")))
        {
          RtpParameters parameters = sender.getParameters();
          List<RtpParameters.Encoding> encodings = parameters.encodings;
          if ((encodings != null) && (encodings.size() > 0))
          {
            parameters.degradationPreference = degradationBalanced;
            for (RtpParameters.Encoding encoding : parameters.encodings)
            {
              encoding.maxBitrateBps = Integer.valueOf(profileConfig.bitrate);
              encoding.minBitrateBps = Integer.valueOf(profileConfig.bitrate);
              encoding.maxFramerate = Integer.valueOf(profileConfig.frameRate);
              encoding.numTemporalLayers = TEMPORAL_LAYERS;
              encoding.bitratePriority = 1.0D;
              encoding.networkPriority = 3;
              encoding.scaleResolutionDownBy = Double.valueOf(2.0D);
            }
            sender.setParameters(parameters);
          }
        }
      }
    }
  }

  /**
   * Replaces any earlier poll timer and runs the task at once and then every 1000 ms. Each tick
   * flushes candidates before checking the profile. The task cancels itself on the first tick
   * after the session is closed.
   */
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

  /**
   * Keeps the first JID seen for a socket id and ignores later ones. This user's own socket id is
   * only logged, not skipped.
   */
  public void addSocketId(String peerSocketId, String peerJid)
  {
    if ((peerSocketId == null) || (peerJid == null)) {
      return;
    }
    if (peerSocketId.equalsIgnoreCase(this.socketId)) {
      Logging.d(TAG, "--->Adding My socketID!!!!!");
    }
    if (!this.socketIds.containsKey(peerSocketId)) {
      this.socketIds.put(peerSocketId, peerJid);
    }
  }

  /**
   * Flushes queued candidates for sessions that have answerReady set. An exception from one
   * session ends the loop for this tick and is ignored; the rest are retried on the next tick.
   */
  protected void sendPendingCandidates()
  {
    if ((this.peers == null) || (this.peers.size() == 0)) {
      return;
    }
    synchronized (this.peers)
    {
      try
      {
        for (PeerSession peerSession : this.peers.values()) {
          if ((peerSession != null) && (peerSession.answerReady) && (peerSession.pendingCandidate != null)) {
            peerSession.flushPendingCandidate();
          }
        }
      }
      catch (Exception localException) {}
    }
  }

  /**
   * Detaches message handling from the socket client, so no further signalling reaches this
   * session.
   */
  public void releaseSocketClient()
  {
    if (this.socketClient != null)
    {
      this.socketClient.removeHandler("message");
      this.socketClient.resetHandlers();
      this.socketClient.clearHandlers();
    }
  }

  /**
   * Disposes one session and removes it from every per-peer map. With a null id it tears down the
   * call only if no sessions exist. When the last peer goes, local media, the factory and the
   * socket handlers are released as in closeConnections, but closed is not set, so the poll timer
   * keeps running.
   */
  public void removePeer(String peerId)
  {
    synchronized (this.peers)
    {
      if (peerId == null)
      {
        if ((this.peers == null) || (this.peers.size() == 0)) {
          closeConnections();
        }
        return;
      }
      PeerSession peerSession = this.peers.get(peerId);
      if (peerSession == null) {
        return;
      }
      if ((this.pendingPayloads != null) && (this.pendingPayloads.containsKey(peerId)))
      {
        JSONObject pendingPayload = this.pendingPayloads.get(peerId);
        try
        {
          // The stored payload is marked as disconnected rather than deleted.
          pendingPayload.put("connected", false);
        }
        catch (Exception localException)
        {
          DebugLog.logError(localException);
        }
      }
      peerSession.dispose();
      this.peers.remove(peerId);
      this.pendingInits.remove(peerId);
      this.peersWithFrame.remove(peerId);
      this.peerCount -= 1;
      if (this.socketIds != null) {
        // socketIds uses the same socket id key as peers, so the peer's JID mapping is dropped
        // too.
        this.socketIds.remove(peerId);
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

  /**
   * Returns the JID that addSocketId recorded for the given socket id, or null when none is known.
   */
  public String getSocketId(String peerSocketId)
  {
    if ((this.socketIds != null) && (this.socketIds.containsKey(peerSocketId))) {
      return this.socketIds.get(peerSocketId);
    }
    return null;
  }

  /**
   * Mean of the per-round audio loss percentages, with up to four decimals and an English locale
   * so the separator is always a dot. For example, a sum of 2.5 over 4 samples gives "0.625".
   * Returns null before the first sample.
   */
  public String getAudioPacketLossAverage()
  {
    if (this.audioLossSamples > 0)
    {
      float average = this.audioLossSum * 1.0F / this.audioLossSamples;
      DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
      DecimalFormat format = new DecimalFormat("#.####", symbols);
      return format.format(average);
    }
    return null;
  }

  /**
   * Same as the audio average, but each video sample is already a cumulative percentage for the
   * whole call.
   */
  public String getVideoPacketLossAverage()
  {
    if (this.videoLossSamples > 0)
    {
      float average = this.videoLossSum * 1.0F / this.videoLossSamples;
      DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
      DecimalFormat format = new DecimalFormat("#.####", symbols);
      return format.format(average);
    }
    return null;
  }

  /**
   * Returns the profile at index, the last profile when index is past the end, and the only
   * profile whenever just one exists, e.g. index 7 with five profiles returns index 4. Returns
   * null with no profiles, and callers check for that.
   */
  public RTCConfig getRtcConfig(int index)
  {
    if ((this.rtcConfigs != null) && (this.rtcConfigs.size() > 0))
    {
      int count = this.rtcConfigs.size();
      Logger.debug("getProfileWithIndex", "profiles size : " + count + " index : " + index);
      if (count == 1) {
        return this.rtcConfigs.get(0);
      }
      if (index >= count) {
        return this.rtcConfigs.get(count - 1);
      }
      return this.rtcConfigs.get(index);
    }
    Logger.debug("getProfileWithIndex", "profiles list is null or empty");
    return null;
  }

  /**
   * Hands back the current table without collecting anything. The values are only as fresh as the
   * last adjustProfile round.
   */
  public void requestStats(StatsListener listener)
  {
    if (Core.INSTANCE.isGroupCallEnabled()) {
      return;
    }
    if (listener != null) {
      listener.onStatsReady(this.statsByType);
    }
  }

  /**
   * Feeds a message received elsewhere into the same path as socket messages, so it needs the same
   * from, type and payload fields.
   */
  public void forwardToSignalling(JSONObject message)
  {
    if ((this.signalingHandler != null) && (this.signalingHandler.callback != null)) {
      this.signalingHandler.callback.call(new Object[] { message });
    }
  }

  /**
   * Copies one report of the requested type into the matching kind entry and derives the send
   * bitrate from the values stored last time. Bitrate is (bytesSent now minus before) * 8 /
   * seconds between timestamps, e.g. 62500 more bytes over 2 s gives 250000 bps, shown as "250
   * kbps". On the first report, or with either byte counter missing, the bitrate is 0 and the text
   * empty. All fields are then overwritten, so counters absent from this report become 0 or null.
   */
  protected void updateStats(RTCStats report, String statsType)
  {
    if ((report == null) || (statsType == null)) {
      return;
    }
    String reportType = report.getType();
    Logger.debug(TAG, "stat_key=" + statsType);
    // Called once per type for each report, so reports of any other type return here.
    if (!statsType.equalsIgnoreCase(reportType)) {
      return;
    }
    double timestampUs = report.getTimestampUs();

    // the first "kind" member of the report decides which entry gets updated
    ConnectionStats stats = null;
    for (Map.Entry<String, Object> member : report.getMembers().entrySet())
    {
      if (!member.getKey().equalsIgnoreCase("kind")) {
        continue;
      }
      String kindValue = member.getValue().toString();
      String kind;
      if (kindValue.equalsIgnoreCase("audio")) {
        kind = "audio";
      } else if (kindValue.equalsIgnoreCase("video")) {
        kind = "video";
      } else {
        continue;
      }
      HashMap<String, ConnectionStats> statsByKind = this.statsByType.get(statsType);
      if (statsByKind != null) {
        stats = statsByKind.get(kind);
      }
      break;
    }
    if (stats == null) {
      return;
    }

    long packetsSent = 0L;
    BigInteger bytesSent = null;
    BigInteger headerBytesSent = null;
    long frameWidth = 0L;
    long frameHeight = 0L;
    long packetsLost = 0L;
    double framesPerSecond = 0.0D;
    for (Map.Entry<String, Object> member : report.getMembers().entrySet())
    {
      String key = member.getKey();
      Object value = member.getValue();
      Logger.debug("STATS_ROBIN_OUT", key + ": " + value);
      // Only values of the expected boxed type are taken: byte counters as BigInteger, packetsLost
      // as Integer, frame sizes as Long and frame rate as Double. packetsSent accepts Long or
      // Integer.
      if ((key.equalsIgnoreCase("bytesSent")) && ((value instanceof BigInteger))) {
        bytesSent = (BigInteger)value;
      }
      if (key.equalsIgnoreCase("packetsSent")) {
        if ((value instanceof Long)) {
          packetsSent = ((Long)value).longValue();
        } else if ((value instanceof Integer)) {
          packetsSent = ((Integer)value).intValue();
        }
      }
      if ((key.equalsIgnoreCase("packetsLost")) && ((value instanceof Integer))) {
        packetsLost = ((Integer)value).intValue();
      }
      if ((key.equalsIgnoreCase("headerBytesSent")) && ((value instanceof BigInteger))) {
        headerBytesSent = (BigInteger)value;
      }
      if ((key.equalsIgnoreCase("frameWidth")) && ((value instanceof Long))) {
        frameWidth = ((Long)value).longValue();
      }
      if ((key.equalsIgnoreCase("frameHeight")) && ((value instanceof Long))) {
        frameHeight = ((Long)value).longValue();
      }
      if ((key.equalsIgnoreCase("framesPerSecond")) && ((value instanceof Double))) {
        framesPerSecond = ((Double)value).doubleValue();
      }
    }

    String bitrateText;
    double bitrate;
    if ((bytesSent != null) && (headerBytesSent != null) && (stats.bytesSent != null) && (stats.headerBytesSent != null))
    {
      double elapsedSeconds = (timestampUs - stats.timestampUs) / 1000000.0D;
      bitrate = (bytesSent.longValue() - stats.bytesSent.longValue()) * 8L / elapsedSeconds;
      long headerBytesSentDiff = headerBytesSent.longValue() - stats.headerBytesSent.longValue();
      double packetsSentDiff = packetsSent - stats.packetsSent;
      bitrateText = (int)(bitrate / 1000.0D) + " kbps";
      Logger.debug("STATS_ROBIN", stats.kind + " - bitrate: " + bitrateText + " headerrate: " + (int)(headerBytesSentDiff * 8L / elapsedSeconds / 1000.0D) + "kbps packets: " + (int)packetsSentDiff + " diff: " + elapsedSeconds);
    }
    else
    {
      bitrateText = "";
      bitrate = 0.0D;
    }
    stats.timestampUs = timestampUs;
    stats.bytesSent = bytesSent;
    stats.headerBytesSent = headerBytesSent;
    stats.packetsSent = packetsSent;
    stats.packetsLost = packetsLost;
    stats.bitrateText = bitrateText;
    stats.bitrate = bitrate;
    stats.frameHeight = frameHeight;
    stats.frameWidth = frameWidth;
    stats.framesPerSecond = framesPerSecond;
  }

  /**
   * Uses the Camera1 API and captures to byte buffers rather than to textures.
   */
  private VideoCapturer createDefaultCapturer()
  {
    return createCameraCapturer(new Camera1Enumerator(false));
  }

  public boolean hasSocketId(String peerSocketId)
  {
    if (peerSocketId == null) {
      return false;
    }
    return this.socketIds.containsKey(peerSocketId);
  }

  public void setCallListener(SignalingListener listener)
  {
    this.callListener = listener;
  }

  public void setUiListener(RtcCallListener listener)
  {
    this.uiListener = listener;
  }

  public void setLocalJid(String jid)
  {
    this.localJid = jid;
  }

  public void toggleMic()
  {
    setMicEnabled(!this.micEnabled);
  }

  /**
   * The same test sendInitIfNeeded applies before it sends an init.
   */
  public boolean isNewPeer(String peerId)
  {
    return (peerId != null) && (!this.peers.containsKey(peerId)) && (!this.pendingInits.containsKey(peerId));
  }

  public VideoTrack getLocalVideoTrack()
  {
    return this.localVideoTrack;
  }

  /**
   * Receives the live statsByType table itself, not a snapshot.
   */
  public interface StatsListener
  {
    void onStatsReady(HashMap<String, HashMap<String, ConnectionStats>> stats);
  }

  /**
   * Parses socket messages and routes them. ping and pong go to the UI, and an init from a known
   * peer restarts its session. For every other type, an unknown sender first gets a session, then
   * the command registered for the type runs. hold, resume and mute are passed on to the call
   * listener after that.
   */
  private class SignalingHandler
  {
    /**
     * Registered on the socket by the constructor and called directly by forwardToSignalling.
     */
    private messaging.SocketEmitter.MessageCallback callback;
    /**
     * Maps a message type to its command. Types without an entry only create the session.
     */
    private HashMap<String, SignalCommand> commandHandlers;

    private void onMessage(Object... args)
    {
      // Messages that are not a JSONObject are dropped without logging.
      if (!(args[0] instanceof JSONObject)) {
        return;
      }
      JSONObject message = (JSONObject)args[0];
      try
      {
        // "from" and "type" are required; a message without them throws JSONException, which is
        // only logged.
        String from = message.getString("from");
        boolean tenet = message.optBoolean("tenet");
        String type = message.getString("type");
        JSONObject payload = message.optJSONObject("payload");
        Logger.debug(CallSession.TAG, "-->received type=" + type);
        Logger.debug("call_ex", "receiving type=" + type);
        if (payload != null)
        {
          // Learns the sender's JID from INIT_JID or OFFER_JID. Both checks compare INIT_JID with
          // localJid, so an empty INIT_JID lets OFFER_JID through.
          String initJid = payload.optString("INIT_JID");
          String offerJid = payload.optString("OFFER_JID");
          payload.optString("other_jids");
          if ((!initJid.isEmpty()) && (!initJid.equalsIgnoreCase(CallSession.this.localJid))) {
            CallSession.this.addSocketId(from, initJid);
          }
          if ((!offerJid.isEmpty()) && (!initJid.equalsIgnoreCase(CallSession.this.localJid))) {
            CallSession.this.addSocketId(from, offerJid);
          }
        }
        if (CallSession.this.callId != null) {
          EventTracker.getInstance().addUserAction("call-signalling", new String[] { "callId", CallSession.this.callId, "direction", "inbound", "type", type });
        }
        // A ping is answered with a pong carrying the same payload and reported to the UI as
        // onPeerJoined.
        if (type.equals("ping"))
        {
          if (CallSession.this.uiListener != null) {
            CallSession.this.uiListener.onPeerJoined(from);
          }
          JSONObject pingPayload = message.optJSONObject("payload");
          CallSession.this.sendSignal(from, "pong", pingPayload);
          return;
        }
        // A pong is reported as onPeerLeft and goes no further.
        if (type.equals("pong"))
        {
          if (CallSession.this.uiListener != null) {
            CallSession.this.uiListener.onPeerLeft(from);
          }
          return;
        }
        if (!type.equals("init"))
        {
          payload = message.optJSONObject("payload");
        }
        else
        {
          Logging.d(CallSession.TAG, "---->" + from);
          // Acknowledges the message id on "stanza_ack", sending an empty id when none was given.
          String offlineMessageId = message.optString("offlineMessageId");
          JSONObject ack = new JSONObject();
          JSONArray ackIds = new JSONArray();
          ackIds.put(offlineMessageId);
          JsonUtils.putObject(ack, "list", ackIds);
          CallSession.this.socketClient.emit("stanza_ack", ack);
          // a new init from a known peer restarts its session
          synchronized (CallSession.this.peers)
          {
            if (CallSession.this.peers.containsKey(from))
            {
              CallSession.this.pendingPayloads.remove(from);
              CallSession.this.peerCount -= 1;
              CallSession.this.peers.get(from).dispose();
              CallSession.this.peers.remove(from);
              CallSession.this.pendingInits.remove(from);
            }
          }
        }
        // Any message from an unknown sender creates its session here, so an answer or candidate
        // from such a peer also starts one.
        synchronized (CallSession.this.peers)
        {
          if (!CallSession.this.peers.containsKey(from))
          {
            Logging.e(CallSession.TAG, "--->from" + from);
            Logging.e(CallSession.TAG, "--->Does not contains from");
            if (CallSession.this.pendingPayloads != null)
            {
              JSONObject pendingPayload = new JSONObject();
              try
              {
                pendingPayload.put("connected", true);
                pendingPayload.put("payload", payload);
              }
              catch (Exception localException)
              {
                DebugLog.logError(localException);
              }
              CallSession.this.pendingPayloads.put(from, pendingPayload);
            }
            // The new session is counted before it is put into the map.
            CallSession.this.peerCount = (CallSession.this.peers.size() + 1);
            // The PeerSession constructor builds the connection and adds the local tracks before
            // the command below runs.
            PeerSession peerSession = new PeerSession(from, tenet);
            CallSession.this.peers.put(from, peerSession);
            SignalCommand command = this.commandHandlers.get(type);
            if (command != null) {
              command.handle(from, payload);
            }
          }
          else
          {
            Logging.e(CallSession.TAG, "--->Contains from=" + from);
            SignalCommand command = this.commandHandlers.get(type);
            if (command != null) {
              command.handle(from, payload);
            }
          }

          // These types have no command entry and only notify the call listener.
          if (type.equalsIgnoreCase("hold"))
          {
            Logger.debug(CallSession.TAG, "-->onHold received!!!");
            if (CallSession.this.callListener != null) {
              CallSession.this.callListener.onRemoteHold(from);
            }
          }
          else if (type.equalsIgnoreCase("resume"))
          {
            Logger.debug(CallSession.TAG, "-->resume received!!!");
            if (CallSession.this.callListener != null) {
              CallSession.this.callListener.onRemoteResume(from);
            }
          }
          else if (type.equalsIgnoreCase("mute"))
          {
            Logger.debug(CallSession.TAG, "-->mute received!!!");
            boolean muted = false;
            // The flag is read from "muted", while mediaTrackChange messages carry "mute".
            if ((payload != null) && (payload.has("muted"))) {
              muted = payload.optBoolean("muted");
            }
            if (CallSession.this.callListener != null) {
              CallSession.this.callListener.onRemoteMuteChanged(from, muted);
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
      // Each command object is created once per handler. init makes this side the offerer, and
      // offer makes it the answerer.
      this.callback = args -> onMessage(args);
      this.commandHandlers = new HashMap<>();
      this.commandHandlers.put("init", new CreateOfferCommand());
      this.commandHandlers.put("offer", new CreateAnswerCommand());
      this.commandHandlers.put("answer", new SetRemoteSdpCommand());
      this.commandHandlers.put("candidate", new AddIceCandidateCommand());
      this.commandHandlers.put("mediaTrackChange", new MuteCommand());
      this.commandHandlers.put("switchEvent", new SwitchToVideoCommand());
    }
  }

  /**
   * One remote peer: owns its PeerConnection, serves as SDP observer for local descriptions and as
   * connection observer, and sends its ICE candidates through sendSignal. Candidates found before
   * answerReady are queued and later sent by flushPendingCandidate. ICE state changes become UI
   * status codes and, for a lone peer, a delayed close check.
   */
  public class PeerSession
    implements SdpObserver, PeerConnection.Observer
  {
    /**
     * Last reported ICE state; null until the first change, which adjustProfile treats as
     * connected.
     */
    private PeerConnection.IceConnectionState iceState;
    /**
     * Makes dispose run only once.
     */
    private boolean closing = false;
    /**
     * The most recent queued candidate; non-null means queuedCandidates has something to send.
     */
    private JSONObject pendingCandidate = null;
    private final List<JSONObject> queuedCandidates = new ArrayList<>();
    public String ssrc = null;
    public boolean offerSent = false;
    /**
     * Until set, new local candidates are queued instead of sent. flushPendingCandidate sets it
     * only when nothing is queued; when it sends a queue it leaves the flag false, so a later call
     * is needed.
     */
    public boolean answerReady = false;
    private PeerConnection connection;
    private String remoteId;
    private VideoTrack remoteVideo;

    /**
     * Creates the connection from the shared rtcConfig, applies the current profile, adds the
     * local audio track and, when allowed, the video track under STREAM_IDS, then reports status 0
     * and later 1 to the UI. The tenet value is written into the shared rtcConfig just before this
     * connection is created. Without a factory or configuration it returns early, leaving the
     * connection null.
     */
    PeerSession(String peerId, boolean tenet)
    {
      Logger.debug("conf_vns", "new_peer");
      Logging.e(CallSession.TAG, "new Peer: " + peerId);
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
      CallSession.this.rtcConfig.tenet = (!tenet);
      this.connection = CallSession.this.peerFactory.createPeerConnection(CallSession.this.rtcConfig, this);

      RTCConfig profileConfig = CallSession.this.getRtcConfig(CallSession.this.profileIndex);
      if (profileConfig != null) {
        Logger.debug("RTC_Config", profileConfig.toString());
      }
      // Runs before any track is added, so there may be no video sender to change yet;
      // onSetSuccess applies the profile again after negotiation.
      CallSession.this.applySenderParameters(this.connection, profileConfig);

      this.remoteId = peerId;
      if (CallSession.this.uiListener != null)
      {
        Logger.debug("conf_vns", "mListener.onStatusChanged(CONNECTING, id)" + CallSession.this.uiListener.toString());
        CallSession.this.uiListener.onStatusChanged(0, peerId);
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
        // Looked up after the tracks are added; in an audio-only session it can be null.
        this.remoteVideo = findRemoteVideoTrack();
        Logging.e(CallSession.TAG, "videoTrack: " + this.remoteVideo);
        Logger.debug("conf_vns", "new_peer setting state to CONNECTED!");
        CallUtils.getInstance().onRemoteVideoTrack(this.remoteVideo, peerId);
        if (CallSession.this.uiListener != null)
        {
          CallSession.this.uiListener.onAddRemoteStream(this.remoteVideo, peerId);
          CallSession.this.uiListener.onStatusChanged(1, peerId);
        }
      }
      else
      {
        Logging.e(CallSession.TAG, "Peer connection is null");
      }
    }

    /**
     * Returns the first receiver track that is a VideoTrack among the transceivers, or null.
     */
    private VideoTrack findRemoteVideoTrack()
    {
      for (RtpTransceiver transceiver : this.connection.getTransceivers())
      {
        MediaStreamTrack track = transceiver.getReceiver().track();
        if ((track instanceof VideoTrack)) {
          return (VideoTrack)track;
        }
      }
      return null;
    }

    /**
     * Logs each ICE state under "call-state", only while a call id is known.
     */
    private void reportIceState(PeerConnection.IceConnectionState state)
    {
      if (CallSession.this.callId != null)
      {
        if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "disconnected" });
        } else if (state == PeerConnection.IceConnectionState.CONNECTED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "connected" });
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "failed" });
        } else if (state == PeerConnection.IceConnectionState.CLOSED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "closed" });
        } else if (state == PeerConnection.IceConnectionState.CHECKING) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "checking" });
        } else if (state == PeerConnection.IceConnectionState.NEW) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "new" });
        } else if (state == PeerConnection.IceConnectionState.COMPLETED) {
          EventTracker.getInstance().addUserAction("call-state", new String[] { "callId", CallSession.this.callId, "state", "completed" });
        }
      }
    }

    /**
     * Removes every sender, then closes and disposes the connection. The closing flag makes a
     * second call, e.g. from closeConnections after removePeer, do nothing. Exceptions are logged.
     */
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
          List<RtpSender> senders = this.connection.getSenders();
          if (senders != null) {
            for (RtpSender sender : senders) {
              this.connection.removeTrack(sender);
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

    /**
     * With candidates queued, sends them all in order, empties the queue and clears offerSent.
     * With nothing queued, only sets answerReady, so later candidates go out at once.
     */
    public void flushPendingCandidate()
    {
      if (this.pendingCandidate != null)
      {
        synchronized (this.queuedCandidates)
        {
          for (JSONObject candidate : this.queuedCandidates) {
            CallSession.this.sendSignal(this.remoteId, "candidate", candidate);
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

    /**
     * Refreshes the UI and CallUtils with the remote video track taken from the transceivers, not
     * from the stream argument.
     */
    @Override
    public void onAddStream(MediaStream stream)
    {
      if (stream != null)
      {
        Logger.debug("app_vns", "onAddStream" + stream.getId());
        Logger.debug(CallSession.TAG, "onAddStream " + stream.getId());
      }
      VideoTrack remoteVideoTrack = getVideoTrack();
      if (CallSession.this.uiListener != null) {
        CallSession.this.uiListener.onAddRemoteStream(remoteVideoTrack, this.remoteId);
      }
      CallUtils.getInstance().onRemoteVideoTrack(remoteVideoTrack, this.remoteId);
      Core.INSTANCE.getUsername();
      JidUtils.getNodeFromJid(this.remoteId);
      if ((stream != null) && (stream.audioTracks != null)) {
        stream.audioTracks.size();
      }
      if ((stream != null) && (stream.videoTracks != null)) {
        stream.videoTracks.size();
      }
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams)
    {
      Logging.d(CallSession.TAG, "onAddTrack------");
      Logger.debug("app_vns", "onAddTrack");
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState connectionState)
    {
      Logger.info("app_rtc", "onConnectionChange = " + connectionState.toString());
      if (((connectionState == PeerConnection.PeerConnectionState.CLOSED) || (connectionState == PeerConnection.PeerConnectionState.FAILED)) && (CallSession.this.uiListener != null)) {
        CallSession.this.uiListener.onStatusChanged(4, this.remoteId);
      }
    }

    @Override
    public void onCreateFailure(String error)
    {
      Logger.info(CallSession.TAG, "onCreateFailure " + error);
    }

    /**
     * Shared by offers and answers. For an offer with a known local JID it adds OFFER_JID and
     * reorders codecs, also adding bitrate caps when allowed. It then turns sendonly, recvonly and
     * inactive into sendrecv, sends the description with its type as the signal type, and only
     * then sets it as the local description. The edited text is used for both, so the peer and the
     * local side see the same SDP.
     */
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription)
    {
      try
      {
        JSONObject payload = new JSONObject();
        if (sessionDescription.type == SessionDescription.Type.OFFER)
        {
          String localJid = CallSession.this.localJid;
          if (localJid != null)
          {
            payload.put("OFFER_JID", localJid);
            if (CallSession.this.codecPreferenceEnabled)
            {
              sessionDescription.description = CallSession.preferCodec(sessionDescription.description, CallSession.this.preferredVideoCodec, false);
              sessionDescription.description = CallSession.preferCodec(sessionDescription.description, CallSession.this.preferredAudioCodec, true);
              if (!CallSession.forceDisableSdpBitrate)
              {
                sessionDescription.description = CallSession.setCodecBitrate(CallSession.this.preferredVideoCodec, true, sessionDescription.description, 350);
                sessionDescription.description = CallSession.setCodecBitrate(CallSession.this.preferredAudioCodec, false, sessionDescription.description, CallSession.getDefaultAudioBitrateFor(CallSession.this.preferredAudioCodec) / 1000);
              }
            }
          }
        }
        String offerAudio = CallSession.this.offerAudioPair.getValue();
        CallSession.this.offerVideoPair.getValue();
        // The audio receive flag is built as "true" in the constructor and not reassigned, so this
        // rewrite always runs.
        if (offerAudio.equalsIgnoreCase("true"))
        {
          sessionDescription.description = sessionDescription.description.replace("a=sendonly", "a=sendrecv");
          sessionDescription.description = sessionDescription.description.replace("a=inactive", "a=sendrecv");
          sessionDescription.description = sessionDescription.description.replace("a=recvonly", "a=sendrecv");
        }
        SessionDescription localSessionDescription = new SessionDescription(sessionDescription.type, sessionDescription.description);
        payload.put("type", localSessionDescription.type.canonicalForm());
        payload.put("sdp", localSessionDescription.description);
        // Echoes the ssrc that came with the peer's offer back with the answer.
        if (this.ssrc != null) {
          payload.put("ssrc", this.ssrc);
        }
        CallSession.this.sendSignal(this.remoteId, localSessionDescription.type.canonicalForm(), payload);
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
    public void onDataChannel(DataChannel dataChannel)
    {
      Logging.d(CallSession.TAG, "New Data channel " + dataChannel.label());
      Logger.debug("app_vns", "onDataChannel=" + dataChannel.label());
    }

    /**
     * Packs the candidate as label (m-line index), id (mid) and candidate line, the fields
     * AddIceCandidateCommand reads. Before answerReady it is queued with answer=false; after that
     * it is sent at once with answer=true.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate)
    {
      try
      {
        Logger.info("app_rtc", "onIceCandidate ENTER" + candidate.toString());
        JSONObject payload = new JSONObject();
        payload.put("label", candidate.sdpMLineIndex);
        payload.put("id", candidate.sdpMid);
        payload.put("ignoreDelay", true);
        payload.put("candidate", candidate.sdp);
        if (!this.answerReady)
        {
          payload.put("answer", false);
          synchronized (this.queuedCandidates)
          {
            this.queuedCandidates.add(payload);
            this.pendingCandidate = payload;
          }
        }
        else
        {
          payload.put("answer", true);
          CallSession.this.sendSignal(this.remoteId, "candidate", payload);
        }
      }
      catch (JSONException localJSONException)
      {
        Logging.e("app_rtc", "" + localJSONException);
      }
    }

    @Override
    public void onIceCandidateError(IceCandidateErrorEvent event)
    {
      PeerConnection.Observer.super.onIceCandidateError(event);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates)
    {
      Logger.debug(CallSession.TAG, "onIceCandidatesRemoved ");
    }

    /**
     * Maps ICE states to UI codes: 6 on a DISCONNECTED that follows another known state, 1 on
     * CHECKING, CONNECTED or COMPLETED, and 4 on CLOSED or FAILED. With a single peer,
     * DISCONNECTED or CHECKING schedules a check on the main thread 30000 ms later that can report
     * 5.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState)
    {
      if (newState != null)
      {
        reportIceState(newState);
        Logger.info("app_rtc", "onIceConnectionChange " + newState.toString());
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
      // iceState must be non-null, so a session whose first state is DISCONNECTED gets no code 6.
      if ((this.iceState != null) && (newState == PeerConnection.IceConnectionState.DISCONNECTED) && (this.iceState != PeerConnection.IceConnectionState.DISCONNECTED))
      {
        if (CallSession.this.uiListener != null) {
          CallSession.this.uiListener.onStatusChanged(6, this.remoteId);
        }
      }
      else if (((newState == PeerConnection.IceConnectionState.CHECKING) || (newState == PeerConnection.IceConnectionState.CONNECTED) || (newState == PeerConnection.IceConnectionState.COMPLETED)) && (CallSession.this.uiListener != null))
      {
        CallSession.this.uiListener.onStatusChanged(1, this.remoteId);
      }
      this.iceState = newState;
      // In a call with several peers, a known peer that disconnects is subtracted from peerCount.
      if ((newState == PeerConnection.IceConnectionState.DISCONNECTED) && (CallSession.this.peers.size() > 1) && (CallSession.this.peers.get(this.remoteId) != null)) {
        CallSession.this.peerCount -= 1;
      }
      if (((newState == PeerConnection.IceConnectionState.DISCONNECTED) || (newState == PeerConnection.IceConnectionState.CHECKING)) && (CallSession.this.peers != null) && (CallSession.this.peers.size() == 1))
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
              // Any state other than CHECKING, DISCONNECTED, FAILED or CLOSED counts as recovered
              // and cancels the close. Without network neither this nor the peer-count check
              // applies, so status 5 is always reported.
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
      if (((newState == PeerConnection.IceConnectionState.CLOSED) || (newState == PeerConnection.IceConnectionState.FAILED)) && (CallSession.this.uiListener != null)) {
        CallSession.this.uiListener.onStatusChanged(4, this.remoteId);
      }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving)
    {
      Logger.info("app_rtc", "onIceConnectionReceivingChange = " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState gatheringState)
    {
      Logger.info("app_rtc", "onIceGatheringChange " + gatheringState.toString());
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
    public void onRemoveStream(MediaStream stream)
    {
      Logging.d(CallSession.TAG, "onRemoveStream 1" + stream.getId());
      this.remoteVideo = findRemoteVideoTrack();
      if (CallSession.this.uiListener != null)
      {
        Logger.debug(CallSession.TAG, "onRemoveRemoteStream 2");
        CallSession.this.uiListener.onRemoveRemoteStream(this.remoteVideo, CallSession.this.getSocketId(this.remoteId));
      }
      Logger.debug("app_vns", "onRemoveStream");
    }

    @Override
    public void onRemoveTrack(RtpReceiver receiver)
    {
      PeerConnection.Observer.super.onRemoveTrack(receiver);
    }

    @Override
    public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event)
    {
      PeerConnection.Observer.super.onSelectedCandidatePairChanged(event);
    }

    @Override
    public void onSetFailure(String error)
    {
      Logger.info(CallSession.TAG, "onSetFailure " + error);
    }

    /**
     * After each description is set, the last applied profile is pushed to the senders again, so
     * senders created during negotiation also get the profile parameters.
     */
    @Override
    public void onSetSuccess()
    {
      if (this.connection != null)
      {
        RTCConfig profileConfig = CallSession.this.getRtcConfig(CallSession.this.appliedProfileIndex);
        CallSession.this.applySenderParameters(this.connection, profileConfig);
      }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState)
    {
      Logger.info("app_rtc", "onSignalingChange " + signalingState);
    }

    @Override
    public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState)
    {
      PeerConnection.Observer.super.onStandardizedIceConnectionChange(newState);
    }

    @Override
    public void onTrack(RtpTransceiver transceiver)
    {
      PeerConnection.Observer.super.onTrack(transceiver);
      if ((transceiver != null) && (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)) {
        Logger.debug("app_vns", "isStopped=" + transceiver.isStopped());
      }
    }

    public VideoTrack getVideoTrack()
    {
      return findRemoteVideoTrack();
    }
  }

  /**
   * One video loss percentage in lossHistory, either cumulative or, under policy 5, for the
   * interval since the last round.
   */
  private class PacketLossSample
  {
    public float lossPercent;

    public PacketLossSample(float lossPercent)
    {
      this.lossPercent = lossPercent;
    }
  }

  /**
   * Handles "switchEvent". For type video it adds the local video track when allowed, adds the
   * audio track if no sender has it yet, and shows the peer's remote video track. Other types do
   * nothing. onMessage has already created the session before dispatch.
   */
  private class SwitchToVideoCommand
    implements SignalCommand
  {
    @Override
    public void handle(String peerId, JSONObject payload)
      throws JSONException
    {
      synchronized (CallSession.this.peers)
      {
        Logging.d(CallSession.TAG, "SwitchAudioToVideoCommand");
        String type = payload.getString("type");
        PeerSession peerSession = CallSession.this.peers.get(peerId);
        PeerConnection peerConnection = peerSession.connection;
        if (type.equals("video"))
        {
          if (peerConnection != null)
          {
            if ((CallSession.this.canSendVideo()) && (CallSession.this.localVideoTrack != null)) {
              peerConnection.addTrack(CallSession.this.localVideoTrack, CallSession.STREAM_IDS);
            }
            if (CallSession.this.localAudioTrack != null) {
              if (!CallSession.this.hasSender(peerConnection, CallSession.this.localAudioTrack)) {
                peerConnection.addTrack(CallSession.this.localAudioTrack, CallSession.STREAM_IDS);
              }
            } else {
              Logging.e(CallSession.TAG, "Crash webrtc");
            }
            CallSession.this.remoteVideoTrack = peerSession.findRemoteVideoTrack();
            if (CallSession.this.uiListener != null)
            {
              CallSession.this.uiListener.onAddRemoteStream(CallSession.this.remoteVideoTrack, peerId);
              CallSession.this.uiListener.onStatusChanged(1, peerId);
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

  /**
   * Handles "mediaTrackChange": type audio or video with a mute flag maps to the four remote mute
   * callbacks, and other types are ignored. Both fields are required; a missing one throws and
   * onMessage logs it.
   */
  private class MuteCommand
    implements SignalCommand
  {
    @Override
    public void handle(String peerId, JSONObject payload)
      throws JSONException
    {
      Logging.d(CallSession.TAG, "Audio/Video mute Command");
      String type = payload.getString("type");
      Boolean muted = payload.getBoolean("mute");
      if (!type.equals("audio"))
      {
        if ((type.equals("video")) && (CallSession.this.uiListener != null))
        {
          if (muted.booleanValue()) {
            CallSession.this.uiListener.onRemoteVideoMuted();
          } else {
            CallSession.this.uiListener.onRemoteVideoUnmuted();
          }
        }
      }
      else if (CallSession.this.uiListener != null)
      {
        if (muted.booleanValue()) {
          CallSession.this.uiListener.onRemoteAudioMuted();
        } else {
          CallSession.this.uiListener.onRemoteAudioUnmuted();
        }
      }
    }
  }

  /**
   * Adds a remote candidate only after the remote description is set; candidates arriving earlier
   * are dropped, not queued. After adding, it sends this side's queued candidates or marks the
   * session ready.
   */
  private class AddIceCandidateCommand
    implements SignalCommand
  {
    @Override
    public void handle(String peerId, JSONObject payload)
      throws JSONException
    {
      synchronized (CallSession.this.peers)
      {
        PeerSession peerSession = CallSession.this.peers.get(peerId);
        PeerConnection peerConnection = peerSession.connection;
        if ((peerConnection != null) && (peerConnection.getRemoteDescription() != null))
        {
          IceCandidate candidate = new IceCandidate(payload.getString("id"), payload.getInt("label"), payload.getString("candidate"));
          Logging.d(CallSession.TAG, "AddIceCandidateCommand " + candidate.toString());
          peerConnection.addIceCandidate(candidate);
          peerSession.flushPendingCandidate();
        }
      }
    }
  }

  /**
   * Handles "answer": sets the peer's SDP as remote description with the session as observer, so
   * onSetSuccess reapplies the profile. It then flushes or arms candidate sending at once, without
   * waiting for the set to finish.
   */
  private class SetRemoteSdpCommand
    implements SignalCommand
  {
    @Override
    public void handle(String peerId, JSONObject payload)
      throws JSONException
    {
      Logging.d(CallSession.TAG, "SetRemoteSDPCommand");
      synchronized (CallSession.this.peers)
      {
        Logging.d(CallSession.TAG, "SetRemoteSDPCommand");
        PeerSession peerSession = CallSession.this.peers.get(peerId);
        SessionDescription remoteDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(payload.getString("type")), payload.getString("sdp"));
        Logging.d(CallSession.TAG, "SetRemoteSDPCommand, sdp description:" + remoteDescription.description);
        if ((peerSession != null) && (peerSession.connection != null))
        {
          peerSession.connection.setRemoteDescription(peerSession, remoteDescription);
          peerSession.flushPendingCandidate();
        }
      }
    }
  }

  /**
   * Handles "offer": stores the peer's ssrc, sets its SDP as remote description and, once that
   * succeeds, creates an answer with the shared constraints. The answer passes through
   * onCreateSuccess, which sends it and sets it locally. Failures are reported to CallLogManager2,
   * and a failed remote set also reports status 4 to the UI.
   */
  private class CreateAnswerCommand
    implements SignalCommand
  {
    @Override
    public void handle(final String peerId, JSONObject payload)
      throws JSONException
    {
      synchronized (CallSession.this.peers)
      {
        final PeerSession peerSession = CallSession.this.peers.get(peerId);
        Logger.logError(CallSession.TAG, "CreateAnswerCommand peerID=" + peerId);
        Logger.logError(CallSession.TAG, "My SocketID =" + CallSession.this.socketId);
        String remoteSdp = payload.optString("sdp");
        String remoteType = payload.optString("type");
        peerSession.ssrc = payload.optString("ssrc");
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(remoteType);
        SessionDescription parsedDescription = new SessionDescription(type, remoteSdp);
        SessionDescription remoteDescription = new SessionDescription(parsedDescription.type, parsedDescription.description);
        if (peerSession.connection != null)
        {
          peerSession.connection.signalingState();
          // createAnswer is chained into onSetSuccess because an answer can only be created after
          // the remote offer has been applied.
          peerSession.connection.setRemoteDescription(new SdpObserver()
          {
            @Override
            public void onCreateFailure(String error)
            {
              Logger.logError(CallSession.TAG, "onCreateFailure peerID=" + peerId);
              peerSession.onCreateFailure(error);
              if (CallSession.this.uiListener != null) {
                CallSession.this.uiListener.onStatusChanged(4, peerId);
              }
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription)
            {
              Logger.logError(CallSession.TAG, "onCreateSuccess peerID=" + peerId);
              peerSession.onCreateSuccess(sessionDescription);
            }

            @Override
            public void onSetFailure(String error)
            {
              peerSession.onSetFailure(error);
              CallLogManager2.getInstance().reportCallError(RpcManager.getInstance().callId, "set_remote_sdp", "", peerSession.remoteId);
              if (CallSession.this.uiListener != null) {
                CallSession.this.uiListener.onStatusChanged(4, peerId);
              }
            }

            @Override
            public void onSetSuccess()
            {
              Logger.logError(CallSession.TAG, "onSetSuccess peerID=" + peerId);
              Logger.info(CallSession.TAG, "onIceCandidate Set success remote desc");
              peerSession.connection.createAnswer(new SdpObserver()
              {
                @Override
                public void onCreateFailure(String error)
                {
                  CallLogManager2.getInstance().reportCallError(RpcManager.getInstance().callId, "create_answer", "", peerSession.remoteId);
                  peerSession.onCreateFailure(error);
                }

                @Override
                public void onCreateSuccess(SessionDescription sessionDescription)
                {
                  Logger.info(CallSession.TAG, "onIceCandidate create success answer");
                  peerSession.onCreateSuccess(sessionDescription);
                }

                @Override
                public void onSetFailure(String error)
                {
                  peerSession.onSetFailure(error);
                }

                @Override
                public void onSetSuccess() {}
              }, CallSession.this.sdpConstraints);
            }
          }, remoteDescription);
        }
      }
    }
  }

  /**
   * Handles "init": marks offerSent and, when the init carries an SDP and video can be sent, sets
   * it as the local description. It then creates an offer; success goes through onCreateSuccess,
   * which sends the offer and sets it locally, and failure is reported to CallLogManager2.
   */
  private class CreateOfferCommand
    implements SignalCommand
  {
    @Override
    public void handle(String peerId, JSONObject payload)
    {
      synchronized (CallSession.this.peers)
      {
        Logging.e(CallSession.TAG, "CreateOfferCommand peerID=" + peerId);
        Logging.e(CallSession.TAG, "My SocketID =" + CallSession.this.socketId);
        final PeerSession peerSession = CallSession.this.peers.get(peerId);
        peerSession.offerSent = true;
        if (peerSession.connection != null)
        {
          if (payload == null) {
            payload = new JSONObject();
          }
          if (payload.has("sdp"))
          {
            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(payload.optString("type"));
            SessionDescription localSessionDescription = new SessionDescription(type, payload.optString("sdp"));
            String sdp = localSessionDescription.description;
            if (CallSession.this.canSendVideo())
            {
              SessionDescription localDescription = new SessionDescription(localSessionDescription.type, sdp);
              Logger.info(CallSession.TAG, "onIceCandidate are we setting this?");
              peerSession.connection.setLocalDescription(peerSession, localDescription);
            }
          }
          peerSession.connection.createOffer(new SdpObserver()
          {
            @Override
            public void onCreateFailure(String error)
            {
              CallLogManager2.getInstance().reportCallError(RpcManager.getInstance().callId, "create_offer", "", peerSession.remoteId);
              peerSession.onCreateFailure(error);
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription)
            {
              Logger.info(CallSession.TAG, "onIceCandidate create success offer");
              Logger.info("offer_vns", sessionDescription.description);
              peerSession.onCreateSuccess(sessionDescription);
            }

            @Override
            public void onSetFailure(String error)
            {
              peerSession.onSetFailure(error);
            }

            @Override
            public void onSetSuccess()
            {
              peerSession.onSetSuccess();
            }
          }, CallSession.this.sdpConstraints);
        }
      }
    }
  }

  /**
   * Per-type handler for incoming signalling; a JSONException thrown here is caught and logged by
   * onMessage.
   */
  private interface SignalCommand
  {
    void handle(String peerId, JSONObject payload)
      throws JSONException;
  }
}
