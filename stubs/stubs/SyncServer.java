package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the account, sync and update servers (sync.example:8080 Login, sync-server.example:8080
 * PutBackup/GetBackup, app-server.example:8080 Deadline, browser.example/&lt;flavor&gt;/update.xml), reached
 * through the HTTP proxy a test sets. Login accepts any user; PutBackup keeps one cloud copy per user and
 * app type, built from the uploaded file parts: an "all" document replaces it, a module replaces that module
 * in it, except "record", whose entries merge by url (a later entry replaces the earlier one, an entry with
 * enable false takes its url out); GetBackup returns the resulting "all" document. Deadline always answers 0
 * (no VIP); update.xml announces the version this server was given. Starts on a free port of 127.0.0.1.
 */
public class SyncServer {
    private final HttpServer server;
    private final Map<String, JSONObject> backups = new HashMap<>();
    private int updateVersion;
    public String lastLogin;

    public SyncServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The version update.xml announces. */
    public void setUpdateVersion(int version) {
        updateVersion = version;
    }

    public synchronized String backupOf(String username, String apptype) {
        JSONObject copy = backups.get(username + "/" + apptype);
        return copy == null ? null : copy.toString();
    }

    private synchronized void store(String key, String upload) throws JSONException {
        JSONObject sent = new JSONObject(upload);
        String type = sent.getString("type");
        if ("all".equals(type)) {
            backups.put(key, sent);
            return;
        }
        JSONObject copy = backups.get(key);
        if (copy == null) {
            copy = new JSONObject().put("type", "all").put("array", new JSONArray());
            backups.put(key, copy);
        }
        JSONArray modules = copy.getJSONArray("array");
        int at = 0;
        while (at < modules.length() && !type.equals(modules.getJSONObject(at).getString("type"))) {
            at++;
        }
        if ("record".equals(type)) {
            Map<String, JSONObject> byUrl = new LinkedHashMap<>();
            JSONArray stored = at < modules.length() ? modules.getJSONObject(at).getJSONArray("array") : new JSONArray();
            for (JSONArray entries : new JSONArray[]{stored, sent.getJSONArray("array")}) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    byUrl.remove(entry.getString("url"));
                    if (entry.optBoolean("enable", true)) {
                        byUrl.put(entry.getString("url"), entry);
                    }
                }
            }
            sent.put("array", new JSONArray(byUrl.values()));
        }
        modules.put(at, sent);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String answer;
        int code = 200;
        if (path.endsWith("/Downloader/Login")) {
            lastLogin = q.get("username");
            answer = String.valueOf(q.get("username") != null && q.get("password") != null);
        } else if (path.endsWith("/Downloader/PutBackup")) {
            try {
                store(q.get("username") + "/" + q.get("apptype"), filePart(ex, body));
                answer = "true";
            } catch (JSONException e) {
                code = 400;
                answer = "false";
            }
        } else if (path.endsWith("/Downloader/GetBackup")) {
            answer = backupOf(q.get("username"), q.get("apptype"));
            if (answer == null) {
                code = 404;
                answer = "";
            }
        } else if (path.endsWith("/Downloader/Deadline")) {
            answer = "0";
        } else if (path.endsWith("/update.xml")) {
            String flavor = path.substring(1, path.indexOf('/', 1));
            answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n<version>" + updateVersion
                    + "</version>\n<name>" + flavor + "-" + updateVersion + ".apk</name>\n<url>http://browser.example/"
                    + flavor + "/" + flavor + "-" + updateVersion + ".apk</url>\n<info>" + flavor + " " + updateVersion
                    + "</info>\n</update>\n";
        } else {
            code = 404;
            answer = "";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The content of the multipart part named "file" (the whole body when the request is not multipart). */
    private static String filePart(HttpExchange ex, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return text;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"file\"")) {
                String content = part.substring(head + 4);
                return content.endsWith("\r\n\r\n") ? content.substring(0, content.length() - 4)
                        : content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            }
        }
        return text;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
