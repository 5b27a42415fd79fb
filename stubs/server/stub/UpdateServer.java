/*
 * Stand-in for the update host (Store's default update URL, which can't be reached here). It is
 * given an APK file and the version it carries, serves version.json (versionCode, versionName, url,
 * notes, sha256, size) computed from that file, and serves the file with an ETag, honouring
 * Range with If-Range (206, or 416 past the end) so that Update can resume a download.
 * Run alone: java stubs/server/stub/UpdateServer.java FILE VERSION_CODE VERSION_NAME [port] [notes],
 * then set the app's update URL to http://127.0.0.1:port/version.json.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateServer {

    public static void main(String[] a) throws Exception {
        HttpServer s = start(a.length > 3 ? Integer.parseInt(a[3]) : 8766, new File(a[0]),
                Integer.parseInt(a[1]), a[2], a.length > 4 ? a[4] : "");
        System.out.println("update stub on http://127.0.0.1:" + s.getAddress().getPort() + "/version.json");
    }

    /** Serves on 127.0.0.1:port (0 = any free port). */
    public static HttpServer start(int port, File apk, int versionCode, String versionName, String notes)
            throws IOException, NoSuchAlgorithmException {
        final byte[] data = Files.readAllBytes(apk.toPath());
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        final String sha = hex.toString();
        final String etag = "\"" + sha.substring(0, 16) + "\"";
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/version.json", ex -> {
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/app.apk";
            send(ex, 200, ("{\"versionCode\":" + versionCode + ",\"versionName\":" + CloudServer.q(versionName)
                    + ",\"url\":" + CloudServer.q(url) + ",\"notes\":" + CloudServer.q(notes)
                    + ",\"sha256\":\"" + sha + "\",\"size\":" + data.length + "}").getBytes(StandardCharsets.UTF_8));
        });
        s.createContext("/app.apk", ex -> {
            ex.getResponseHeaders().set("ETag", etag);
            String range = ex.getRequestHeaders().getFirst("Range");
            String ifRange = ex.getRequestHeaders().getFirst("If-Range");
            if (range == null || !range.startsWith("bytes=") || !range.endsWith("-")
                    || (ifRange != null && !ifRange.equals(etag))) {
                send(ex, 200, data);
                return;
            }
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] rest = new byte[data.length - from];
            System.arraycopy(data, from, rest, 0, rest.length);
            send(ex, 206, rest);
        });
        s.start();
        return s;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
