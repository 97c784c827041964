// Backend replacement: the web pages that the chat's link previews fetch, served over HTTPS on 127.0.0.1
// with a self-signed certificate that keytool makes when the listener starts.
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
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A page for every path: its title and Open Graph tags are made from the path, e.g.
 * /news/desert-rain gives "Desert Rain" filed under "news". The listener starts on first use.
 */
public class LinkPages {

    private HttpsServer https;
    private KeyStore keys;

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
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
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

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
