// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a peer connection that negotiates as data only. It writes and reads SDP offers and answers for its transceivers (opus, G722, PCMU, PCMA; VP8, VP9), gathers one candidate per configured ICE server (relay candidates name the TURN server's own address, as no allocation is made), and reports ICE as connected once both descriptions are applied and a remote candidate is added. No media flows.
package org.webrtc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    private static final SecureRandom random = new SecureRandom();
    private static final String[][] AUDIO_CODECS = {{"111", "opus/48000/2"}, {"9", "G722/8000"}, {"0", "PCMU/8000"}, {"8", "PCMA/8000"}};
    private static final String[][] VIDEO_CODECS = {{"96", "VP8/90000"}, {"98", "VP9/90000"}};

    private final RTCConfiguration config;
    private final ExecutorService signalingThread;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(22);
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private Observer observer;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private int sessionVersion = 1;
    private boolean gathered;
    private boolean closed;

    PeerConnection(RTCConfiguration config, Observer observer, ExecutorService signalingThread) {
        this.config = config;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer failed because the session was shut down");
                return;
            }
            synchronized (this) {
                if (constraints != null) {
                    for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                        if ("true".equals(pair.getValue()) && "OfferToReceiveAudio".equals(pair.getKey())) {
                            ensureTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
                        } else if ("true".equals(pair.getValue()) && "OfferToReceiveVideo".equals(pair.getKey())) {
                            ensureTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
                        }
                    }
                }
                for (RtpTransceiver transceiver : transceivers) {
                    if (transceiver.mid == null) {
                        transceiver.mid = nextMid();
                    }
                }
                StringBuilder sdp = sessionHeader();
                for (RtpTransceiver transceiver : transceivers) {
                    boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
                    String[][] codecs = video ? VIDEO_CODECS : AUDIO_CODECS;
                    List<String> payloads = new ArrayList<>();
                    Map<String, String> rtpmap = new LinkedHashMap<>();
                    for (String[] codec : codecs) {
                        payloads.add(codec[0]);
                        rtpmap.put(codec[0], codec[1]);
                    }
                    boolean send = transceiver.getSender().track() != null;
                    appendSection(sdp, video, transceiver, payloads, rtpmap, send ? "sendrecv" : "recvonly", send);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            synchronized (this) {
                if (closed || remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                    return;
                }
                StringBuilder sdp = sessionHeader();
                for (Section section : parse(remoteDescription.description)) {
                    RtpTransceiver transceiver = findByMid(section.mid);
                    if (transceiver == null) {
                        continue;
                    }
                    boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
                    List<String> payloads = new ArrayList<>();
                    Map<String, String> rtpmap = new LinkedHashMap<>();
                    for (String payload : section.payloads) {
                        String codec = section.rtpmap.get(payload);
                        if (codec != null && supported(video, codec)) {
                            payloads.add(payload);
                            rtpmap.put(payload, codec);
                        }
                    }
                    boolean send = transceiver.getSender().track() != null && section.receives();
                    boolean receive = section.sends();
                    String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
                    appendSection(sdp, video, transceiver, payloads, rtpmap, direction, send);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            synchronized (this) {
                String error = applicable(sdp, true);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                localDescription = sdp;
                SignalingState state = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
                sdpObserver.onSetSuccess();
                changeSignalingState(state);
                gatherCandidates();
                connectIfReady();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            synchronized (this) {
                String error = applicable(sdp, false);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                List<Section> sections = parse(sdp.description);
                List<RtpTransceiver> added = new ArrayList<>();
                Map<RtpTransceiver, Section> receiving = new LinkedHashMap<>();
                for (Section section : sections) {
                    RtpTransceiver transceiver = findByMid(section.mid);
                    if (transceiver == null && sdp.type == SessionDescription.Type.OFFER) {
                        transceiver = unassigned(section.mediaType());
                        if (transceiver == null) {
                            transceiver = newTransceiver(section.mediaType(), null);
                            added.add(transceiver);
                        }
                        transceiver.mid = section.mid;
                    }
                    if (transceiver != null && section.sends()) {
                        receiving.put(transceiver, section);
                    }
                }
                boolean hadRemote = remoteDescription != null;
                remoteDescription = sdp;
                SignalingState state = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
                sdpObserver.onSetSuccess();
                changeSignalingState(state);
                if (observer != null && !hadRemote) {
                    Map<String, MediaStream> streams = new LinkedHashMap<>();
                    for (Map.Entry<RtpTransceiver, Section> entry : receiving.entrySet()) {
                        RtpReceiver receiver = entry.getKey().getReceiver();
                        MediaStream stream = streams.computeIfAbsent(entry.getValue().streamId, MediaStream::new);
                        if (receiver.track() instanceof VideoTrack) {
                            stream.videoTracks.add((VideoTrack) receiver.track());
                        } else {
                            stream.audioTracks.add((AudioTrack) receiver.track());
                        }
                        observer.onAddTrack(receiver, new MediaStream[]{stream});
                        observer.onTrack(entry.getKey());
                    }
                    for (MediaStream stream : streams.values()) {
                        observer.onAddStream(stream);
                    }
                }
                connectIfReady();
            }
        });
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || candidate == null) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        post(this::connectIfReady);
        return true;
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            senders.add(transceiver.getSender());
        }
        return senders;
    }

    public synchronized List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            receivers.add(transceiver.getReceiver());
        }
        return receivers;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender;
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("PeerConnection is closed.");
            }
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.getSender().track() == track) {
                    return transceiver.getSender();
                }
            }
            RtpTransceiver transceiver = unusedForSending(track.mediaType());
            if (transceiver != null) {
                transceiver.getSender().setTrack(track);
            } else {
                transceiver = newTransceiver(track.mediaType(), track);
            }
            sender = transceiver.getSender();
        }
        post(() -> {
            if (observer != null) {
                observer.onRenegotiationNeeded();
            }
        });
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        synchronized (this) {
            if (sender == null || sender.track() == null) {
                return false;
            }
            sender.setTrack(null);
        }
        post(() -> {
            if (observer != null) {
                observer.onRenegotiationNeeded();
            }
        });
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            long now = System.currentTimeMillis() * 1000L;
            synchronized (this) {
                for (RtpTransceiver transceiver : transceivers) {
                    MediaStreamTrack track = transceiver.getSender().track();
                    if (track == null || transceiver.mid == null) {
                        continue;
                    }
                    Map<String, Object> members = new LinkedHashMap<>();
                    members.put("kind", track.kind());
                    members.put("mid", transceiver.mid);
                    members.put("packetsSent", 0L);
                    members.put("bytesSent", BigInteger.ZERO);
                    members.put("headerBytesSent", BigInteger.ZERO);
                    stats.put("OT" + transceiver.mid, new RTCStats(now, "outbound-rtp", members));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            iceState = IceConnectionState.CLOSED;
            for (RtpTransceiver transceiver : transceivers) {
                transceiver.stopped = true;
            }
        }
        post(() -> changeSignalingState(SignalingState.CLOSED));
    }

    public void dispose() {
        close();
        synchronized (this) {
            observer = null;
        }
    }

    private void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            Logging.e("PeerConnection", "signaling thread is gone: " + e);
        }
    }

    private void changeSignalingState(SignalingState state) {
        if (signalingState == state) {
            return;
        }
        signalingState = state;
        if (observer != null) {
            observer.onSignalingChange(state);
        }
    }

    private void gatherCandidates() {
        if (gathered || localDescription == null) {
            return;
        }
        gathered = true;
        List<Section> sections = parse(localDescription.description);
        if (sections.isEmpty() || observer == null) {
            return;
        }
        String mid = sections.get(0).mid;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int foundation = 1;
        for (IceServer server : config.iceServers) {
            for (String url : server.urls) {
                IceCandidate candidate = candidateFor(url, mid, foundation);
                if (candidate != null) {
                    foundation++;
                    observer.onIceCandidate(candidate);
                }
            }
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private IceCandidate candidateFor(String url, String mid, int foundation) {
        int colon = url.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String scheme = url.substring(0, colon).toLowerCase(Locale.US);
        boolean relay = scheme.startsWith("turn");
        if (!relay && (!scheme.startsWith("stun") || config.iceTransportsType == IceTransportsType.RELAY)) {
            return null;
        }
        String rest = url.substring(colon + 1);
        String transport = "udp";
        int query = rest.indexOf('?');
        if (query >= 0) {
            String params = rest.substring(query + 1);
            if (params.contains("transport=tcp")) {
                transport = "tcp";
            }
            rest = rest.substring(0, query);
        }
        String host = rest;
        int port = scheme.endsWith("s") ? 5349 : 3478;
        int portSeparator = rest.lastIndexOf(':');
        if (portSeparator > 0 && rest.indexOf(']') < portSeparator) {
            host = rest.substring(0, portSeparator);
            try {
                port = Integer.parseInt(rest.substring(portSeparator + 1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (host.isEmpty()) {
            return null;
        }
        long priority = relay ? 41885439L : 1686052607L;
        String line = "candidate:" + foundation + " 1 " + transport + " " + priority + " " + host + " " + port
                + " typ " + (relay ? "relay" : "srflx") + " raddr 0.0.0.0 rport 0 generation 0 ufrag " + iceUfrag;
        return new IceCandidate(mid, 0, line);
    }

    private void connectIfReady() {
        synchronized (this) {
            if (closed || observer == null || iceState != IceConnectionState.NEW || localDescription == null
                    || remoteDescription == null || signalingState != SignalingState.STABLE || remoteCandidates.isEmpty()) {
                return;
            }
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CHECKING);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionReceivingChange(true);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }

    private String applicable(SessionDescription sdp, boolean local) {
        if (closed) {
            return "Called in wrong state: closed";
        }
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            return "SessionDescription is NULL or could not be parsed.";
        }
        if (sdp.type == SessionDescription.Type.OFFER) {
            SignalingState other = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
            if (signalingState == other) {
                return "Called in wrong state: " + signalingState;
            }
            return null;
        }
        if (sdp.type == SessionDescription.Type.ANSWER) {
            SignalingState needed = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
            if (signalingState != needed) {
                return "Called in wrong state: " + signalingState;
            }
            return null;
        }
        return "Unsupported description type: " + sdp.type;
    }

    private StringBuilder sessionHeader() {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + (sessionVersion++) + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid != null) {
                bundle.append(' ').append(transceiver.mid);
            }
        }
        line(sdp, bundle.toString());
        line(sdp, "a=msid-semantic: WMS");
        return sdp;
    }

    private void appendSection(StringBuilder sdp, boolean video, RtpTransceiver transceiver, List<String> payloads,
                               Map<String, String> rtpmap, String direction, boolean send) {
        String port = payloads.isEmpty() ? "0" : "9";
        StringBuilder mLine = new StringBuilder("m=" + (video ? "video " : "audio ") + port + " UDP/TLS/RTP/SAVPF");
        for (String payload : payloads) {
            mLine.append(' ').append(payload);
        }
        if (payloads.isEmpty()) {
            mLine.append(" 0");
        }
        line(sdp, mLine.toString());
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=ice-ufrag:" + iceUfrag);
        line(sdp, "a=ice-pwd:" + icePwd);
        line(sdp, "a=mid:" + transceiver.mid);
        line(sdp, "a=" + direction);
        line(sdp, "a=rtcp-mux");
        if (send) {
            line(sdp, "a=msid:ARDAMS " + transceiver.getSender().track().id());
        }
        for (Map.Entry<String, String> codec : rtpmap.entrySet()) {
            line(sdp, "a=rtpmap:" + codec.getKey() + " " + codec.getValue());
            if (codec.getValue().toLowerCase(Locale.US).startsWith("opus/")) {
                line(sdp, "a=fmtp:" + codec.getKey() + " minptime=10;useinbandfec=1");
            }
        }
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static boolean supported(boolean video, String codec) {
        String name = codec.split("/")[0];
        for (String[] known : video ? VIDEO_CODECS : AUDIO_CODECS) {
            if (known[1].split("/")[0].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static List<Section> parse(String description) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section(line.substring(2).trim().split(" "));
                current.mid = String.valueOf(sections.size());
                sections.add(current);
            } else if (current != null && line.startsWith("a=")) {
                current.attribute(line.substring(2).trim());
            }
        }
        return sections;
    }

    private void ensureTransceiver(MediaStreamTrack.MediaType type) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMediaType() == type) {
                return;
            }
        }
        newTransceiver(type, null);
    }

    private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack track) {
        String id = PeerConnectionFactory.nextTrackId();
        MediaStreamTrack remote = type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack(id) : new AudioTrack(id);
        RtpTransceiver transceiver = new RtpTransceiver(type, new RtpSender(track), new RtpReceiver(remote));
        transceivers.add(transceiver);
        return transceiver;
    }

    private RtpTransceiver findByMid(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid != null && mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        return null;
    }

    private RtpTransceiver unassigned(MediaStreamTrack.MediaType type) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null && transceiver.getMediaType() == type) {
                return transceiver;
            }
        }
        return null;
    }

    private RtpTransceiver unusedForSending(MediaStreamTrack.MediaType type) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMediaType() == type && transceiver.getSender().track() == null && !transceiver.stopped) {
                return transceiver;
            }
        }
        return null;
    }

    private String nextMid() {
        int mid = 0;
        while (findByMid(String.valueOf(mid)) != null) {
            mid++;
        }
        return String.valueOf(mid);
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    private static class Section {
        final String kind;
        final List<String> payloads = new ArrayList<>();
        final Map<String, String> rtpmap = new HashMap<>();
        String mid;
        String direction = "sendrecv";
        String streamId = "default";

        Section(String[] mLine) {
            kind = mLine[0];
            for (int i = 3; i < mLine.length; i++) {
                payloads.add(mLine[i]);
            }
        }

        void attribute(String attribute) {
            if (attribute.startsWith("mid:")) {
                mid = attribute.substring(4);
            } else if (attribute.equals("sendrecv") || attribute.equals("sendonly") || attribute.equals("recvonly") || attribute.equals("inactive")) {
                direction = attribute;
            } else if (attribute.startsWith("msid:")) {
                streamId = attribute.substring(5).split(" ")[0];
            } else if (attribute.startsWith("rtpmap:")) {
                String[] parts = attribute.substring(7).split(" ", 2);
                if (parts.length == 2) {
                    rtpmap.put(parts[0], parts[1]);
                }
            }
        }

        MediaStreamTrack.MediaType mediaType() {
            return "video".equals(kind) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {
        }

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onRemoveTrack(RtpReceiver receiver) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final List<String> urls = new ArrayList<>();
            private String username = "";
            private String password = "";

            private Builder(String url) {
                urls.add(url);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public boolean disableIpv6;
        public boolean disableIPv6OnWifi;
        public boolean enableCpuOveruseDetection = true;
        public boolean enableDscp;
        public boolean tenet;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum IceTransportsType {
        NONE, RELAY, NOHOST, ALL
    }

    public enum BundlePolicy {
        BALANCED, MAXBUNDLE, MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE, REQUIRE
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE, GATHER_CONTINUALLY
    }

    public enum KeyType {
        RSA, ECDSA
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }
}
