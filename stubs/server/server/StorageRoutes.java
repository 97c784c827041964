// Backend replacement: media storage routes of the local server (Core.getUploadUrl / Core.getDownloadUrl).
package server;

import static server.BackendServer.map;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Media storage, files kept in memory.
 * <ul>
 * <li>POST /upload (also /upload/ and the channel storage's /channels/upload), multipart form {userid, messageid,
 *     file} → {statusCode "1", filename}: the name is the SHA-1 of the bytes with the part's extension, so the same
 *     bytes get the same name. A request without a file part or without userid → {statusCode "0"}.</li>
 * <li>GET /download/{user}/{filename} (and /channels/download/...) → the stored bytes; the user segment is the
 *     downloader's own name (MediaTransfer.buildDownloadUrl), so only the last segment names the file. 404 when
 *     unknown.</li>
 * </ul>
 * {@link #failNextUploads} makes the next uploads answer 503, for tests of the app's upload error paths.
 */
public final class StorageRoutes {

    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public static final Map<String, String> uploaders = new ConcurrentHashMap<>();
    public static volatile int failNextUploads;

    private StorageRoutes() {
    }

    static void register(BackendServer server) {
        BackendServer.Handler upload = request -> {
            if (failNextUploads > 0) {
                failNextUploads--;
                return new BackendServer.Reply(503, map("statusCode", "0", "message", "storage unavailable"), null);
            }
            Map<String, Part> parts = multipart(request.header("Content-Type"), request.body);
            Part file = parts.get("file");
            Part user = parts.get("userid");
            if (file == null || user == null || user.text().isEmpty()) return map("statusCode", "0", "message", "no file");
            String name = file.filename == null ? "" : file.filename;
            String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
            String id = hex(MessageDigest.getInstance("SHA-1").digest(file.data)) + extension;
            files.put(id, file.data);
            uploaders.put(id, user.text());
            BackendServer.log("stored " + id + " (" + file.data.length + " bytes) from " + user.text());
            return map("statusCode", "1", "filename", id);
        };
        server.route("POST", "/upload", upload);
        server.route("POST", "/upload/*", upload);
        server.route("POST", "/channels/upload", upload);
        BackendServer.Handler download = request -> {
            String id = request.path.substring(request.path.lastIndexOf('/') + 1);
            byte[] data = files.get(id);
            if (data == null) return new BackendServer.Reply(404, map("statusCode", "0", "message", "no file " + id), null);
            return new BackendServer.Reply(200, data, contentType(id));
        };
        server.route("GET", "/download/*", download);
        server.route("GET", "/channels/download/*", download);
    }

    static final class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8).trim();
        }
    }

    /** The parts of a multipart/form-data body, by field name. */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        int at = contentType.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0 || headersStart >= body.length) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = attribute(headers, "name");
            part.filename = attribute(headers, "filename");
            int dataStart = headersEnd + 4;
            part.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, next - 2));
            if (name != null) parts.put(name, part);
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static String contentType(String id) {
        String ext = id.contains(".") ? id.substring(id.lastIndexOf('.') + 1).toLowerCase() : "";
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
}
