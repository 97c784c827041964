// Backend replacement: one local server on 127.0.0.1 for the app's REST hosts and its signalling socket (Socket.IO).
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.scheduler.CancelableScheduler;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves every host of the health check from one port: REST routes through {@link #route} and
 * the signalling socket under /socket.io (see {@link Signalling}). State lives in {@link Store}.
 * <p>
 * Run alone: {@code java -cp <test classpath> server.BackendServer [port]}; the app's health-check
 * URL is then {@code http://127.0.0.1:<port>/health}.
 */
public class BackendServer {

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    static final ObjectMapper JSON = new ObjectMapper();

    public final Store store = new Store();
    public final LinkPages linkPages = new LinkPages();
    public final AppDomainProxy appDomainProxy = new AppDomainProxy(linkPages);
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private SocketIOServer socketServer;
    private Signalling signalling;
    private RewardsRoutes rewards;
    /**
     * The app store's answer whether it sold a product (its id) under a purchase token, as a backend asks the store
     * before it records a purchase. No store can be asked here: it refuses until a test hands in its store stand-in's.
     */
    public volatile java.util.function.BiPredicate<String, String> storeSold = (productId, token) -> false;
    private final String domain = "127.0.0.1";
    private int port;

    public static void main(String[] args) {
        BackendServer server = new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        log("listening on " + server.baseUrl() + ", health check " + server.healthUrl());
    }

    public BackendServer() {
        route("GET", "/health", this::health);
        AccountRoutes.register(this);
        ChatRoutes.register(this);
        CallRoutes.register(this);
        ContactRoutes.register(this);
        DiscoverRoutes.register(this);
        SdkRoutes.register(this);
        DiscoverRoutes.registerFeed(this, DiscoverChannelsRoutes.register(this)); BotRoutes.register(this); rewards = RewardsRoutes.register(this);
        WalletRoutes.register(this);
        StorageRoutes.register(this);
        PeopleRoutes.register(this);
    }

    public synchronized BackendServer start(int requestedPort) {
        port = requestedPort > 0 ? requestedPort : freePort();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAllowCustomRequests(true);
        config.setMaxHttpContentLength(64 * 1024 * 1024);
        config.setMaxFramePayloadLength(8 * 1024 * 1024);
        config.setAuthorizationListener(data -> new com.corundumstudio.socketio.AuthorizationResult(
                store.authorizeSocket(data.getSingleUrlParam("token"), data.getSingleUrlParam("username"))));
        socketServer = new SocketIOServer(config);
        stopDefaultScheduler(socketServer);
        socketServer.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "rest", new RestHandler());
            }
        });
        signalling = new Signalling(this, socketServer);
        socketServer.start();
        return this;
    }

    public synchronized void stop() {
        if (socketServer != null) {
            socketServer.stop();
            socketServer = null;
        }
        appDomainProxy.stop();
        linkPages.stop();
    }

    public int getPort() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public String healthUrl() {
        return baseUrl() + "/health";
    }

    public String domain() {
        return domain;
    }

    Signalling signalling() {
        return signalling;
    }

    /** A test's own call, as the store stand-in's pay() is: the user (by username) earns coins in the rewards engine. */
    public void creditCoins(String username, int coins) {
        rewards.credit(username, coins);
    }

    /** Adds a REST route; a path ending in "/*" matches every path under it. */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    private Object health(Request request) {
        String base = baseUrl();
        Map<String, Object> data = map(
                "api", base, "reg_api", base, "discover_api", base, "call", base,
                "im", domain, "im_list", base, "stream_ip", domain, "app_domain", domain,
                "reception_url", base + "/reception", "storage", base,
                "storage_upload", base + "/upload/", "storage_download", base + "/download/",
                "channel_storage", base + "/channels", "rewards_engine", base, "websocket", base,
                "games_redirection", base + "/games/confirm",
                "stun", "stun:127.0.0.1:" + port, "stun_list", "turn:127.0.0.1:" + port,
                "turn_list", "turn:127.0.0.1:" + port);
        Map<String, Object> reply = map("status_code", 0, "data", data, "nt", System.currentTimeMillis() / 1000,
                "ignore_group_call", 0, "ignore_websocket", 1, "enable_ads", store.enableAds, "enable_switch", false,
                "android_version", store.latestAndroidVersion == null ? "" : store.latestAndroidVersion);
        reply.putAll(store.remoteFlags);
        return reply;
    }

    private Handler find(String method, String path) {
        Handler handler = routes.get(method + " " + path);
        String prefix = path;
        while (handler == null && prefix.lastIndexOf('/') > 0) {
            prefix = prefix.substring(0, prefix.lastIndexOf('/'));
            handler = routes.get(method + " " + prefix + "/*");
        }
        return handler;
    }

    /** A placeholder image of one solid colour, encoded in the given ImageIO format ("png", "gif"). */
    static Reply solidImage(int width, int height, java.awt.Color color, String format) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, format, out);
        return new Reply(200, out.toByteArray(), "image/" + format);
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    /** The constructor's own channel initializer is replaced below; its timer is stopped so it does not leak. */
    private static void stopDefaultScheduler(SocketIOServer socketServer) {
        try {
            Field factory = SocketIOServer.class.getDeclaredField("pipelineFactory");
            Field scheduler = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
            factory.setAccessible(true);
            scheduler.setAccessible(true);
            ((CancelableScheduler) scheduler.get(factory.get(socketServer))).shutdown();
        } catch (ReflectiveOperationException e) {
            log("default scheduler not stopped: " + e);
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A REST call: query, form and JSON body parameters merged, plus the caller's user. */
    public final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, Object> json = new LinkedHashMap<>();
        public final byte[] body;
        private final FullHttpRequest raw;

        Request(FullHttpRequest raw) throws IOException {
            this.raw = raw;
            method = raw.method().name();
            QueryStringDecoder query = new QueryStringDecoder(raw.uri());
            path = query.path();
            query.parameters().forEach((k, v) -> params.put(k, v.get(0)));
            body = new byte[raw.content().readableBytes()];
            raw.content().getBytes(raw.content().readerIndex(), body);
            String type = String.valueOf(raw.headers().get(HttpHeaderNames.CONTENT_TYPE));
            if (type.contains("json") && body.length > 0) {
                Object parsed = JSON.readValue(body, Object.class);
                if (parsed instanceof Map) {
                    ((Map<?, ?>) parsed).forEach((k, v) -> {
                        json.put(String.valueOf(k), v);
                        if (v != null && !(v instanceof Map) && !(v instanceof List)) params.put(String.valueOf(k), String.valueOf(v));
                    });
                }
            } else if (type.contains("x-www-form-urlencoded")) {
                new QueryStringDecoder(new String(body, StandardCharsets.UTF_8), false).parameters()
                        .forEach((k, v) -> params.put(k, v.get(0)));
            }
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        public String header(String name) {
            String value = raw.headers().get(name);
            return value == null ? "" : value;
        }

        /** The user named by the Authorization header or the token parameter, or null. */
        public Store.User user() {
            String token = header("Authorization").replaceFirst("^Bearer ", "");
            Store.User user = store.userForToken(token);
            return user != null ? user : store.userForToken(param("token"));
        }

        /** {@link #user()}, else the user named by the username parameter (the app's plain HTTP client sends no token). */
        public Store.User caller() {
            Store.User user = user();
            return user != null ? user : store.user(param("username"));
        }
    }

    /** A reply with a status other than 200, or a body that is not JSON. */
    public static final class Reply {
        final int status;
        final Object body;
        final String contentType;

        public Reply(int status, Object body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    @ChannelHandler.Sharable
    private final class RestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest raw) throws Exception {
            Reply reply;
            try {
                Request request = new Request(raw);
                Handler handler = find(request.method, request.path);
                if (handler == null) log("no route " + request.method + " " + request.path);
                Object result = handler == null ? new Reply(404, map("status_code", 404, "message", "no route " + request.path), null)
                        : handler.handle(request);
                reply = result instanceof Reply ? (Reply) result : new Reply(200, result, null);
            } catch (Exception e) {
                log("error on " + raw.uri() + ": " + e);
                reply = new Reply(500, map("status_code", 500, "message", String.valueOf(e.getMessage())), null);
            }
            byte[] bytes = reply.body instanceof byte[] ? (byte[]) reply.body
                    : reply.body instanceof String ? ((String) reply.body).getBytes(StandardCharsets.UTF_8)
                    : JSON.writeValueAsBytes(reply.body);
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(bytes));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.contentType != null ? reply.contentType : "application/json");
            HttpUtil.setContentLength(response, bytes.length);
            boolean keepAlive = HttpUtil.isKeepAlive(raw);
            HttpUtil.setKeepAlive(response, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(response);
            } else {
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }
}
