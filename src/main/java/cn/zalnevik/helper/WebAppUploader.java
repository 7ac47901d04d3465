/*
 * Sends a web app's metadata and JSON body to a server as one multipart/form-data POST and reads
 * back the reply. uploadWebApp builds the form fields and JSON bytes. postMultipart writes each
 * field part, then the file part and the closing boundary, and returns the response text, which
 * uploadWebApp reads as a boolean.
 */
package cn.zalnevik.helper;

import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.webapp.model.WebAppInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebAppUploader {

    /**
     * Returns the full response body with its line breaks removed, since readLine drops them and
     * the lines are joined directly; returns null on any exception.
     */
    public String postMultipart(String actionUrl, String fileName,
                                Map<String, String> params, byte[] bufs) {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedReader br = null;
        try {
            // The boundary is "=========" followed by the current time in milliseconds. Each part
            // opens with "--" and the boundary; the body ends with "--", the boundary, then "--".
            String boundary = String.format("=========%s", System.currentTimeMillis());
            URL url = new URL(actionUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            dos = new DataOutputStream(conn.getOutputStream());
            byte[] boundaryBytes = ("--" + boundary + "\r\n").getBytes();
            // Each entry becomes its own part; a null or empty map writes no field parts.
            // String.format turns a null value into the text "null".
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String fragment = String.format(
                            "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n",
                            key, value);
                    // Encoded with the platform default charset.
                    byte[] fragmentBytes = fragment.getBytes();
                    dos.write(boundaryBytes);
                    dos.write(fragmentBytes);
                }
            }
            // The file part is named "file" and carries the bytes unchanged as
            // application/octet-stream.
            String back = ("--" + boundary + "\r\nContent-Disposition: form-data;name=\"" +
                    "file\";filename=\"" + fileName + "\"" + "\r\nContent-Type:application/octet-stream\r\n\r\n");
            byte[] unitBytes = back.getBytes();
            dos.write(unitBytes);
            dos.write(bufs);
            // A CRLF ends the file data before the closing boundary.
            byte[] lastBytes = "\r\n".getBytes();
            dos.write(lastBytes);
            byte[] endBytes = ("--" + boundary + "--\r\n").getBytes();
            dos.write(endBytes);
            dos.flush();
            // The request body is finished before the response is read.
            dos.close();
            StringBuilder result = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(dos);
            StreamUtils.closeQuietly(br);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * The file name is "id-version.wa", so id 7 version 3 gives "7-3.wa". Returns true only when
     * the reply is "true" ignoring case; a null reply from a failed post gives false.
     */
    public boolean uploadWebApp(WebAppInfo info, String mode, String password) {
        String fileName = String.format("%s-%s.wa", info.id, info.version);
        Map<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(info.id));
        map.put("type", String.valueOf(info.type));
        map.put("name", info.name);
        map.put("home", info.home);
        map.put("version", String.valueOf(info.version));
        map.put("host", info.host);
        map.put("author", info.author);
        map.put("icon", info.icon);
        map.put("brief", info.brief);
        map.put("js", String.valueOf(info.js));
        map.put("html", String.valueOf(info.html));
        map.put("mod", mode);
        map.put("password", password);
        map.put("minapi", String.valueOf(AppInfo.getInstance().getVersionCode()));
        // length counts the encoded bytes, not the characters of the JSON.
        byte[] bufs = BackupManager.getInstance().webappToJson(info).getBytes();
        map.put("length", String.valueOf(bufs.length));
        WebAppUploader poster = new WebAppUploader();
        String back = poster.postMultipart("http://app-server.example:8080/Downloader/PutWebApp", fileName, map, bufs);
        return Boolean.valueOf(back);
    }
}
