// Backend replacement: an HTTP proxy on 127.0.0.1 that tunnels CONNECT requests for the app's own domain
// (LinkPages.APP_DOMAIN, which the app names as a constant) to the LinkPages HTTPS listener, so a JVM whose
// https.proxyHost/https.proxyPort point here reaches that domain on this machine. Other hosts are refused.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class AppDomainProxy {

    private final LinkPages pages;
    private ServerSocket listener;

    public AppDomainProxy(LinkPages pages) {
        this.pages = pages;
    }

    public synchronized int port() throws IOException {
        if (listener == null) {
            listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            ServerSocket accepting = listener;
            daemon(() -> {
                while (!accepting.isClosed()) {
                    try {
                        Socket client = accepting.accept();
                        daemon(() -> tunnel(client));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        return listener.getLocalPort();
    }

    public synchronized void stop() {
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
            listener = null;
        }
    }

    private void tunnel(Socket client) {
        try (Socket from = client) {
            InputStream in = from.getInputStream();
            OutputStream out = from.getOutputStream();
            String[] request = head(in).split("\r\n")[0].split(" ");
            if (request.length < 2 || !"CONNECT".equals(request[0]) || !(LinkPages.APP_DOMAIN + ":443").equals(request[1])) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket to = new Socket(InetAddress.getLoopbackAddress(), pages.port())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = daemon(() -> copy(to, from));
                copy(from, to);
                back.join();
            }
        } catch (Exception ignored) {
            // the client or the listener went away
        }
    }

    /** The request line and headers, up to the blank line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int matched = 0;
        for (int b; matched < 4 && (b = in.read()) != -1; ) {
            bytes.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // either side closed
        }
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work, "app-domain-proxy");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
