/*
 * STAND-IN, not the real backend: a plain local replacement for the app's ad and task service,
 * which can't be had here. It answers each call HttpManager makes, serves the two agreement pages,
 * an APK-named file for downloads, tracking URLs and a placeholder image, and prints every request.
 *
 * Run: java stubs/BackendStub.java PORT [update=VERSION_CODE] [switch=on|off] [finish=STATUS]
 *   update  offer an update to this version code (none by default)
 *   switch  what /api/task/switch answers (off by default: the old task-finish call)
 *   finish  the status the two task-finish calls answer (200 by default)
 * It listens on 127.0.0.1 only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BackendStub {
    static final Map<String, String> settings = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            settings.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendStub::handle);
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port + " " + settings);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(ex.getRequestMethod() + " " + path
                + (query == null ? "" : " " + URLDecoder.decode(query, StandardCharsets.UTF_8))
                + (body.isEmpty() ? "" : " " + body));
        String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
        switch (path) {
            case "/api/app/checkUpdate": {
                String update = settings.get("update");
                String data = update == null ? "null"
                        : "{\"updateType\":2,\"versionCode\":" + update + ",\"versionName\":\"" + update + ".0.0\","
                        + "\"changelog\":\"修复已知问题\",\"downloadUrl\":\"" + base + "/files/app-" + update + ".apk\"}";
                send(ex, 200, "application/json", "{\"status\":200,\"data\":" + data + "}");
                break;
            }
            case "/api/task/switch":
                send(ex, 200, "application/json", "{\"status\":200,\"data\":" + "on".equals(settings.get("switch")) + "}");
                break;
            case "/api/task/finish":
            case "/api/task/newFinish":
                send(ex, 200, "application/json", "{\"status\":" + settings.getOrDefault("finish", "200") + "}");
                break;
            case "/api/dot/bisNew":
                send(ex, 200, "application/json", "{\"status\":200}");
                break;
            case "/agreement.html":
                send(ex, 200, "text/html; charset=utf-8", page("用户协议"));
                break;
            case "/privacy.html":
                send(ex, 200, "text/html; charset=utf-8", page("隐私条款"));
                break;
            default:
                if (path.endsWith(".apk")) {
                    // Not an installable APK: the bytes of a zip with one entry, enough to download.
                    send(ex, 200, "application/vnd.android.package-archive", apk());
                } else if (path.endsWith(".png")) {
                    send(ex, 200, "image/png", png());
                } else if (path.startsWith("/track/")) {
                    send(ex, 200, "text/plain", "ok");
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
        }
    }

    static String page(String title) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + "<p>这是本地替身服务提供的" + title + "页面。</p></body></html>";
    }

    /** A placeholder ad image: one solid grey square. */
    static byte[] png() throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, 0x90A4AE);
            }
        }
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    static byte[] apk() throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bos)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[64 * 1024]);
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
