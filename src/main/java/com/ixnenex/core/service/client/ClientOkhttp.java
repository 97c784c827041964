/*
 * Builds and caches the app's single OkHttp client and the request builders that feed it.
 * initConfig flattens a JSON pin list into KEYS_MAP, init turns it into a CertificatePinner and
 * then calls clientBuilder, which wires in the shared cookie jar, an optional Chucker interceptor,
 * 60-second timeouts, a domain-restricted hostname verifier and one of two TLS setups chosen by
 * Core.shouldTrustAll. getClient and getCertificatePinner run init lazily, so initConfig must come
 * first or the pinner is built empty. getRequestBuilder stamps every request with device, app and
 * auth headers.
 */
package com.ixnenex.core.service.client;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.chuckerteam.chucker.api.RetentionManager;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.Logger;

import app.error.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import com.chuckerteam.chucker.api.ChuckerCollector;
import com.chuckerteam.chucker.api.ChuckerInterceptor;

/**
 * Enum singleton, so INSTANCE holds the one client and pinner for the process; the cookie jar and
 * pin list are static and shared with the static helpers.
 */
public enum ClientOkhttp {
    INSTANCE;

    private static final int CONNECT_TIME_OUT = 60;
    private static final int READ_TIME_OUT = 60;
    private static final int WRITE_TIME_OUT = 60;
    /**
     * Flat list of {pattern, value} objects, one per pin, rebuilt by each initConfig call and read
     * by init.
     */
    private static JSONArray KEYS_MAP;

    /**
     * Built in init before clientBuilder runs, because the non-trust-all branch of clientBuilder
     * installs it on the builder.
     */
    private CertificatePinner mCertificatePinner;
    private OkHttpClient mClient;
    private OkHttpClient.Builder mClientBuilder;
    /**
     * Static and created lazily by getMyCookieJar or clientBuilder; clearCookieJar nulls it, so
     * the next call makes a fresh empty jar while clients already built keep the old one.
     */
    private static PersistentCookieJar mCookieJar;

    // Keeps received cookies in memory and sends them with the requests they match.
    public static class PersistentCookieJar implements CookieJar {
        /**
         * Guarded by the synchronized methods below, since OkHttp may save and load from several
         * calls at once.
         */
        private List<Cookie> cookies = new ArrayList<>();

        /**
         * A new cookie replaces any stored one with the same name, domain and path, so receiving
         * "sid" for a.com and path "/" twice leaves one entry holding the newer value.
         */
        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            for (Cookie cookie : cookies) {
                for (Iterator<Cookie> it = this.cookies.iterator(); it.hasNext(); ) {
                    Cookie old = it.next();
                    if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path())) {
                        it.remove();
                    }
                }
                this.cookies.add(cookie);
            }
        }

        /**
         * Returns a new list of stored cookies that have not yet expired and match the URL's host,
         * path and scheme; expired entries stay stored and are only skipped here.
         */
        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> list = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Cookie cookie : cookies) {
                if (cookie.expiresAt() > now && cookie.matches(url)) {
                    list.add(cookie);
                }
            }
            return list;
        }
    }

    /**
     * Not synchronized, so two threads hitting it first at the same time could each create a jar.
     */
    public static PersistentCookieJar getMyCookieJar() {
        if (mCookieJar == null) {
            mCookieJar = new PersistentCookieJar();
        }
        return mCookieJar;
    }

    /**
     * Flattens entries such as {"pattern":"h","values":["v1","v2"]} into
     * {"pattern":"h","value":"v1"} and {"pattern":"h","value":"v2"}; entries without "pattern" or
     * with an empty "values" array add nothing, and null input leaves an empty list.
     */
    public static void initConfig(JSONArray keysMap) {
        KEYS_MAP = new JSONArray();
        if (keysMap != null && keysMap.length() > 0) {
            for (int i = 0, len = keysMap.length(); i < len; i++) {
                JSONObject hostPins = keysMap.optJSONObject(i);
                if (hostPins != null && hostPins.has("pattern")) {
                    String host = hostPins.optString("pattern");
                    JSONArray valsArr = hostPins.optJSONArray("values");
                    if (valsArr != null && valsArr.length() > 0) {
                        for (int j = 0, vlen = valsArr.length(); j < vlen; j++) {
                            JSONObject valObj = new JSONObject();
                            try {
                                valObj.put("pattern", host);
                                valObj.put("value", valsArr.optString(j));
                                KEYS_MAP.put(valObj);
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an unbuilt builder so callers can add settings before build; init is the caller that
     * produces the shared client.
     */
    public OkHttpClient.Builder clientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (mCookieJar == null) {
            mCookieJar = new PersistentCookieJar();
        }
        // The jar is created even when this flag is off, so getMyCookieJar and later builders
        // share the same instance.
        if (Core.USE_COOKIE_JAR) {
            builder.cookieJar(mCookieJar);
        }
        Core core = Core.INSTANCE;
        // The Chucker collector keeps captured traffic for one hour and masks the values of the
        // Auth-Token and Bearer headers in what it stores.
        if (core.isInterceptionON()) {
            Context context = ContextHost.INSTANCE.getContext();
            ChuckerCollector collector = new ChuckerCollector(context, true, RetentionManager.Period.ONE_HOUR);
            builder.addInterceptor(new ChuckerInterceptor.Builder(context)
                    .collector(collector)
                    .redactHeaders("Auth-Token", "Bearer")
                    .alwaysReadResponseBody(true)
                    .build());
        }
        builder.connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS);
        builder.readTimeout(READ_TIME_OUT, TimeUnit.SECONDS);
        builder.writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS);
        // Only hosts under these domains pass hostname verification.
        builder.hostnameVerifier((hostname, session) -> {
            // Both checks must pass: the platform verifier must accept the certificate for the
            // host, and the host must equal a listed domain or end with "." plus it, so
            // "api.vendor.example" passes while "vendor.example.com" is rejected.
            if (hostname != null && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                if (hostname.equals("vendor.example") || hostname.endsWith(".vendor.example"))
                    return true;
                if (hostname.equals("carrier.example") || hostname.endsWith(".carrier.example"))
                    return true;
                if (hostname.equals("onesignal.com") || hostname.endsWith(".onesignal.com"))
                    return true;
            }
            return false;
        });
        // Either branch sets the SSL socket factory; if creating it throws, the error is logged
        // and the builder keeps OkHttp's default factory.
        if (core.shouldTrustAll()) {
            // Create a trust manager that validates server certificate chains against the platform's
            // trusted certificates, without the pins and the TLSv1.2-only socket of the default path
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // Each server check builds a new Tls12SocketFactory only to get the
                            // platform trust manager, and wraps its setup exceptions as
                            // CertificateException so the handshake fails rather than passing.
                            try {
                                new Tls12SocketFactory().defaultTrustManager().checkServerTrusted(chain, authType);
                            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                                throw new CertificateException(e);
                            }
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            // An empty issuer list means no CA hints are offered for client
                            // certificates; server checking is unaffected.
                            return new X509Certificate[0];
                        }
                    }
            };
            try {
                // Install that trust manager
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                // Null key managers means no client certificate is presented; the SecureRandom
                // seeds the handshake randomness.
                sslContext.init(null, trustAllCerts, new SecureRandom());
                // Create an ssl socket factory with it
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // OkHttp needs the trust manager passed alongside the factory to clean certificate
                // chains, so it must be the same one installed in sslContext.
                builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            } catch (KeyManagementException | NoSuchAlgorithmException ignore) {
                DebugLog.logError(ignore);
            }
        } else {
            // Default path: TLSv1.2-only sockets checked by the platform trust store, plus the
            // pins built in init.
            try {
                Tls12SocketFactory socketFactory = new Tls12SocketFactory();
                // The trust manager comes from the same Tls12SocketFactory whose constructor
                // installed it, keeping OkHttp's view and the socket's view of trust in step.
                builder.sslSocketFactory(socketFactory, socketFactory.defaultTrustManager())
                        .certificatePinner(mCertificatePinner);
            } catch (KeyManagementException | NoSuchAlgorithmException ignore) {
                Logger.debug("ClientOkhttp", "Failed to create Socket connection ");
                DebugLog.logError(ignore);
            }
        }
        return builder;
    }

    /**
     * First access runs init, which also rebuilds mClient; later calls return the cached pinner
     * even if initConfig changes KEYS_MAP afterwards.
     */
    public CertificatePinner getCertificatePinner() {
        if (mCertificatePinner == null) {
            init();
        }
        return mCertificatePinner;
    }

    /**
     * Lazy and unsynchronized, so concurrent first calls may each run init and the last one's
     * client is kept.
     */
    public OkHttpClient getClient() {
        if (mClient == null) {
            init();
        }
        return mClient;
    }

    public Request.Builder getRequestBuilder() {
        return getRequestBuilder(false, null);
    }

    /**
     * Rebuilds both the pinner and the client on every call, so calling it again after initConfig
     * applies a new pin list.
     */
    public void init() {
        CertificatePinner.Builder pinBuilder = new CertificatePinner.Builder();
        if (KEYS_MAP != null && KEYS_MAP.length() > 0) {
            for (int i = 0, len = KEYS_MAP.length(); i < len; i++) {
                JSONObject pin = KEYS_MAP.optJSONObject(i);
                if (pin != null && pin.has("pattern") && pin.has("value")) {
                    pinBuilder.add(pin.optString("pattern"), pin.optString("value"));
                }
            }
        }
        // With no valid KEYS_MAP entries this is an empty pinner, which pins nothing.
        mCertificatePinner = pinBuilder.build();
        OkHttpClient.Builder okBuilder = clientBuilder();
        okBuilder.connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS);
        mClient = okBuilder.build();
    }

    public Request.Builder getRequestBuilder(boolean isSecure) {
        return getRequestBuilder(isSecure, null);
    }

    public Request.Builder getRequestBuilder(boolean isSecure, List<Pair<String, String>> headers) {
        return getRequestBuilder(isSecure, headers, false);
    }

    /**
     * When excludeContentTypeJSON is true, only the Authorization header is left out; all other
     * headers are still added.
     */
    public Request.Builder getRequestBuilder(boolean isSecure, List<Pair<String, String>> headers, boolean excludeContentTypeJSON) {

        Request.Builder builder = new Request.Builder();
        // The token is sent as the whole Authorization value, with no scheme prefix added here.
        String jwToken = Core.INSTANCE.getJWToken();
        if (jwToken != null && !jwToken.isEmpty() && !excludeContentTypeJSON)
            builder.addHeader("Authorization", jwToken);
        if (isSecure)
            builder.addHeader("isSecure", String.valueOf(true));

        // Caller headers are added before the fixed ones and skipped when name or value is null or
        // empty; addHeader appends, so a name used again later is sent twice rather than replaced.
        if (headers != null && headers.size() > 0) {
            for (Pair<String, String> item : headers) {
                if (item != null) {
                    String name = item.first;
                    String value = item.second;
                    if (name != null && !name.isEmpty() && value != null && !value.isEmpty())
                        builder.addHeader(name, value);
                }
            }
        }

        String os_version = android.os.Build.VERSION.RELEASE;
        String device_model = android.os.Build.MODEL;
        Core core = Core.INSTANCE;
        String app_version = core.getBuildVersionName();
        String app_code = core.getBuildVersionCode();
        builder.addHeader("os", "android");

        // Each device and app value goes out under both an underscore and a hyphen name, and is
        // omitted when null or empty.
        if (os_version != null && !os_version.isEmpty()) {
            builder.addHeader("os_version",os_version);
            builder.addHeader("os-version",os_version);
        }
        if (device_model != null && !device_model.isEmpty()) {
            builder.addHeader("device_model",device_model);
            builder.addHeader("device-model",device_model);
        }
        if (app_version != null && !app_version.isEmpty()) {
            builder.addHeader("app_version",app_version);
            builder.addHeader("app-version",app_version);
        }
        if (app_code != null && !app_code.isEmpty()) {
            builder.addHeader("app_code",app_code);
            builder.addHeader("app-code",app_code);
        }

        // Always sent, as the string "true" or "false" from ApiUrls.featureEnabled.
        builder.addHeader("is_huawei", String.valueOf(ApiUrls.featureEnabled));
        if (Core.isDev()) {
            builder.addHeader("is_dev","1");
            builder.addHeader("is-dev","1");
        }

        // A client version "3.1" gives "GOCHAT-3.1"; no header is sent when the version is null or
        // empty.
        String clientVersion = core.getClientVersion();
        if (clientVersion != null && !clientVersion.isEmpty())
            builder.addHeader("user-agent-ex", "GOCHAT-" + clientVersion);

        builder.addHeader("Accept", "*/*");
        // Only Arabic is told apart; every other locale reports "en".
        builder.addHeader("Accept-Language", core.isArabic() ? "ar" : "en");
        builder.addHeader("Connection", "keep-alive");

        return builder;
    }

    /**
     * Puts each certificate into an empty in-memory key store under aliases "1", "2" and so on,
     * then initialises the given factory with it, or a new one of the default algorithm when
     * factory is null; the trust managers it yields then trust exactly those certificates.
     */
    static TrustManagerFactory buildTrustManagerFactory(X509Certificate[] mCertificates, TrustManagerFactory factory) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
        String keyAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null stream and password creates an empty store, which setCertificateEntry
        // requires before use.
        keystore.load(null, null);
        int index = 1;
        for (X509Certificate cert : mCertificates) {
            keystore.setCertificateEntry(Integer.toString(index), cert);
            index++;
        }
        if (factory == null) {
            factory = TrustManagerFactory.getInstance(keyAlgorithm);
        }
        factory.init(keystore);
        return factory;
    }

    /**
     * Only drops the static reference; see the note on mCookieJar.
     */
    public static void clearCookieJar() {
        mCookieJar = null;
    }

    // Wraps the default TLS socket factory and restricts every SSL socket to TLSv1.2.
    public class Tls12SocketFactory extends SSLSocketFactory {

        /**
         * Socket factory from a TLS context set up with the platform trust manager; every call
         * below forwards to it.
         */
        private SSLSocketFactory delegate;

        /**
         * Calls defaultTrustManager before delegate is set, which works because that method reads
         * no instance state.
         */
        Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{defaultTrustManager()}, null);
            delegate = sc.getSocketFactory();
        }

        /**
         * Non-SSL sockets pass through unchanged; SSL ones get TLSv1.2 as their only enabled
         * protocol before any handshake starts.
         */
        private Socket enableTls12(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls12(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return enableTls12(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Initialising the factory with a null KeyStore selects the platform's trusted CA store.
         */
        X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                // Any platform setup that does not give exactly one X509TrustManager is rejected
                // with IllegalStateException instead of picking one.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                } else {
                    return (X509TrustManager) trustManagers[0];
                }
            } catch (GeneralSecurityException securityException) {
                // Reaching this means the default algorithm could not be loaded; it surfaces as an
                // unchecked AssertionError, not a checked exception.
                throw new AssertionError();
            }
        }
    }
}
