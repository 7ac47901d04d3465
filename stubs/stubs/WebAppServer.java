package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the plugin and web-app servers (plugins.example, plugins.example:8080,
 * webapp.example, webapp.example:8080, and the PutWebApp of app-server.example:8080), reached
 * through the HTTP proxy properties. It keeps what is uploaded in memory:
 * POST /Downloader/PutWebApp (multipart fields + the .wa file) stores an app; a later upload of
 * the same id needs the first upload's password and a higher version. POST /Downloader/CheckWebApp
 * (fields id=version) answers [{id,version,mod}] for the ids it holds. POST /Downloader/Transit
 * keeps one file, served at /transit.tmp. GET /webapp/wa/ID-VERSION.wa serves an uploaded file;
 * /webapp/index.html, list.html, details.html?id= and develop.html are plain pages.
 */
public class WebAppServer {
    /** One uploaded app: its latest fields and every uploaded version's file. */
    public static class App {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<Integer, byte[]> files = new HashMap<>();
        int version() { return Integer.parseInt(fields.get("version")); }
    }

    public final Map<Integer, App> apps = new LinkedHashMap<>();
    public byte[] transit;
    private final HttpServer server;

    public WebAppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> form = new HashMap<>();
        byte[] file = null;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("boundary=")) {
            file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), form);
        }
        if (path.equals("/Downloader/PutWebApp")) {
            int id = Integer.parseInt(form.get("id"));
            App app = apps.get(id);
            boolean ok = file != null && (app == null || (app.fields.get("password").equals(form.get("password"))
                    && Integer.parseInt(form.get("version")) > app.version()));
            if (ok) {
                if (app == null) apps.put(id, app = new App());
                String password = app.fields.containsKey("password") ? app.fields.get("password") : form.get("password");
                app.fields.putAll(form);
                app.fields.put("password", password);
                app.files.put(app.version(), file);
            }
            send(ex, 200, String.valueOf(ok));
        } else if (path.equals("/Downloader/CheckWebApp")) {
            StringBuilder json = new StringBuilder("[");
            for (String key : form.keySet()) {
                App app = key.matches("-?\\d+") ? apps.get(Integer.parseInt(key)) : null;
                if (app == null) continue;
                if (json.length() > 1) json.append(',');
                json.append("{\"id\":").append(key).append(",\"version\":").append(app.version())
                        .append(",\"mod\":\"").append(escape(app.fields.get("mod"))).append("\"}");
            }
            send(ex, 200, json.append(']').toString());
        } else if (path.equals("/Downloader/Transit")) {
            transit = file;
            send(ex, 200, String.valueOf(file != null));
        } else if (path.equals("/transit.tmp")) {
            sendBytes(ex, transit);
        } else if (path.startsWith("/webapp/wa/") && path.endsWith(".wa")) {
            String[] idVersion = path.substring(11, path.length() - 3).split("-");
            App app = apps.get(Integer.parseInt(idVersion[0]));
            sendBytes(ex, app == null ? null : app.files.get(Integer.parseInt(idVersion[1])));
        } else if (path.equals("/webapp/index.html") || path.equals("/webapp/list.html")) {
            StringBuilder html = new StringBuilder("<html><body><h1>Web apps</h1><ul>");
            for (Map.Entry<Integer, App> e : apps.entrySet()) {
                html.append("<li><a href=\"details.html?id=").append(e.getKey()).append("\">")
                        .append(escape(e.getValue().fields.get("name"))).append("</a> <a href=\"wa/")
                        .append(e.getKey()).append('-').append(e.getValue().version()).append(".wa\">.wa</a></li>");
            }
            send(ex, 200, html.append("</ul></body></html>").toString());
        } else if (path.equals("/webapp/details.html")) {
            App app = query != null && query.matches("id=-?\\d+") ? apps.get(Integer.parseInt(query.substring(3))) : null;
            if (app == null) {
                send(ex, 404, "no such app");
                return;
            }
            StringBuilder html = new StringBuilder("<html><body><dl>");
            for (String key : new String[]{"name", "version", "author", "home", "host", "brief", "mod"}) {
                html.append("<dt>").append(key).append("</dt><dd>").append(escape(app.fields.get(key))).append("</dd>");
            }
            send(ex, 200, html.append("</dl></body></html>").toString());
        } else if (path.equals("/webapp/develop.html")) {
            send(ex, 200, "<html><body>A web app is a manifest with html rules, js rules and resources.</body></html>");
        } else {
            send(ex, 404, "not found");
        }
    }

    /** Fills form with the text fields and returns the file part's bytes (null without one). */
    static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> form) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd > 0 && headerEnd < next) {
                String header = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                int end = next;
                if (end - 2 >= headerEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
                byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
                int n = header.indexOf("name=\"");
                String name = n < 0 ? "" : header.substring(n + 6, header.indexOf('"', n + 6));
                if (header.contains("filename=")) {
                    file = value;
                } else {
                    form.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendBytes(HttpExchange ex, byte[] bytes) throws IOException {
        if (bytes == null) {
            send(ex, 404, "not found");
            return;
        }
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
