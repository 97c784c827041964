// Backend replacement: the web pages that the chat's link previews fetch, and the link shortener of the app's
// domain, served over HTTPS on 127.0.0.1 with a self-signed certificate that keytool makes when the listener starts.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A page for every path: its title and Open Graph tags are made from the path, e.g.
 * /news/desert-rain gives "Desert Rain" filed under "news". The listener starts on first use.
 */
public class LinkPages {

    /** The domain the app names for itself (Core.getAppDomain()); the certificate holds it beside 127.0.0.1. */
    public static final String APP_DOMAIN = "messenger.example";

    private HttpsServer https;
    private KeyStore keys;
    /** Short path ("s/<code>") to long link, and back. */
    private final Map<String, String> links = new ConcurrentHashMap<>();
    private final Map<String, String> paths = new ConcurrentHashMap<>();

    public synchronized int port() throws Exception {
        if (https == null) start();
        return https.getAddress().getPort();
    }

    public synchronized java.security.cert.Certificate certificate() throws Exception {
        port();
        return keys.getCertificate("pages");
    }

    /** The long link a short path stands for, or null. */
    public String longLink(String path) {
        return links.get(path);
    }

    /** https://127.0.0.1:port of the listener. */
    public synchronized String baseUrl() throws Exception {
        if (https == null) start();
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** A TLS context that trusts this listener's certificate and nothing else. */
    public synchronized SSLContext clientContext() throws Exception {
        baseUrl();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("pages", keys.getCertificate("pages"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }

    public synchronized void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
    }

    private void start() throws Exception {
        String password = UUID.randomUUID().toString();
        Path dir = Files.createTempDirectory("linkpages");
        Path file = dir.resolve("keys.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "pages", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:" + APP_DOMAIN, "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, password.toCharArray());
        }
        Files.delete(file);
        Files.delete(dir);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::page);
        https.createContext("/shorten", this::shorten);
        https.createContext("/s/", this::expand);
        https.start();
    }

    private void page(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String[] parts = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").split("/");
            StringBuilder title = new StringBuilder();
            for (String word : parts.length > 0 ? parts[parts.length - 1].split("[-_]") : new String[0]) {
                if (!word.isEmpty()) title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            String folder = parts.length > 2 ? parts[parts.length - 2] : "home";
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + exchange.getRequestURI().getRawPath();
            String html = "<!DOCTYPE html><html><head><title>" + escape(title.toString()) + "</title>"
                    + "<meta property=\"og:title\" content=\"" + escape(title.toString()) + "\">"
                    + "<meta property=\"og:description\" content=\"" + escape("Filed under " + folder) + "\">"
                    + "<meta property=\"og:url\" content=\"" + escape(url) + "\">"
                    + "<meta property=\"og:type\" content=\"article\"></head><body><h1>" + escape(title.toString()) + "</h1></body></html>";
            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(title.length() > 0 ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** POST {url, secret}: answers {path}, the same path for the same link; a missing url or secret is refused. */
    private void shorten(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonNode body;
            try (InputStream in = exchange.getRequestBody()) {
                body = BackendServer.JSON.readTree(in);
            } catch (IOException e) {
                body = null;
            }
            String url = body == null ? "" : body.path("url").asText();
            if (!"POST".equals(exchange.getRequestMethod()) || url.isEmpty() || body.path("secret").asText().isEmpty()) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String path;
            synchronized (links) {
                path = paths.computeIfAbsent(url, link -> "s/" + Integer.toString(links.size() + 1, 36));
                links.put(path, url);
            }
            byte[] bytes = BackendServer.JSON.writeValueAsBytes(java.util.Collections.singletonMap("path", path));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** GET /s/<code>: redirects to the long link. */
    private void expand(HttpExchange exchange) throws IOException {
        try (exchange) {
            String link = links.get(exchange.getRequestURI().getRawPath().substring(1));
            if (link == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Location", link);
            exchange.sendResponseHeaders(302, -1);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
