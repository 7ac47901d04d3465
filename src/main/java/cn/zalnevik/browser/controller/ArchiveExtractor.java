/*
 * Splits an MHTML archive into its MIME parts and writes them under the page directory. parse
 * reads the whole file as ISO-8859-1, finds the boundary, cuts each part into headers and body,
 * and decodes the body. extractAll then picks the HTML part and inlines each other part it
 * references as a base64 data: URL in one .html file. extractMatching writes each part whose
 * location or type contains a keyword as its own numbered file. Output names come from the
 * archive's file name without its extension.
 */
package cn.zalnevik.browser.controller;

import android.app.Activity;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.UrlUtils2;

/**
 * 解开WebView.saveWebArchive保存的MHTML(multipart/related)文件。
 * extractAll: 网页保存为 pageDir/名称.html,图片、样式等资源以data:地址内嵌,可离线打开。
 * extractMatching: 地址或类型含关键字的资源保存为 pageDir/名称/ 下的文件。
 */
public class ArchiveExtractor {

    private final Activity activity;

    public ArchiveExtractor(Activity activity) {
        this.activity = activity;
    }

    /**
     * One MIME part holds its Content-Type without parameters, its Content-Location and its
     * decoded body; type and location default to empty, so the string checks never meet null.
     */
    private static class Part {
        String type = "";
        String location = "";
        byte[] data;
    }

    public boolean extractAll(String pageUrl, String mhtPath) {
        List<Part> parts = parse(mhtPath);
        Part page = null;
        for (Part part : parts) {
            // The first HTML part is the fallback; a later HTML part replaces it only when its
            // location equals pageUrl.
            if (part.type.startsWith("text/html") && (page == null || part.location.equals(pageUrl))) {
                page = part;
            }
        }
        if (page == null) {
            return false;
        }
        // The page is decoded as UTF-8 whatever charset its Content-Type names.
        String html = new String(page.data, StandardCharsets.UTF_8);
        for (Part part : parts) {
            if (part != page && part.location.length() > 0 && html.contains(part.location)) {
                String data = "data:" + part.type + ";base64," + Base64.encodeToString(part.data, Base64.NO_WRAP);
                html = html.replace(part.location, data);
            }
        }
        String path = StoragePaths.pageDir + "/" + baseName(mhtPath) + ".html";
        if (!StoragePaths.ensureDirectory(StoragePaths.pageDir)) {
            return false;
        }
        FileUtils.writeText(path, html, false);
        // Success is judged by whether the file exists after writing.
        return new File(path).exists();
    }

    public boolean extractMatching(String keyword, String mhtPath) {
        // Matching parts go to a folder named after the archive; for example, /x/page.mht gives
        // pageDir/page.
        String dir = StoragePaths.pageDir + "/" + baseName(mhtPath);
        int count = 0;
        for (Part part : parse(mhtPath)) {
            if (keyword != null && (part.location.contains(keyword) || part.type.contains(keyword))) {
                // The folder is created only when the first match is found, so a keyword with no
                // matches leaves no empty folder; a null keyword matches nothing and returns
                // false.
                if (count == 0 && !StoragePaths.ensureDirectory(dir)) {
                    return false;
                }
                String name = UrlUtils2.getFileName(part.location);
                // The running count prefix keeps names unique when two parts share a file name,
                // giving names such as 0_a.css and 1_a.css.
                FileUtils.writeBytesToPath(dir + "/" + count + "_" + UrlUtils2.slashToDash(name), part.data);
                count++;
            }
        }
        return count > 0;
    }

    /**
     * Drops only the last extension, so page.v2.mht gives page.v2; a name such as .mht is kept
     * whole because dot must be above 0.
     */
    private static String baseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 按boundary拆分各部分,并按Content-Transfer-Encoding解码
     */
    private static List<Part> parse(String mhtPath) {
        List<Part> parts = new ArrayList<>();
        byte[] bytes = FileUtils.readFileBytes(mhtPath);
        if (bytes == null) {
            return parts;
        }
        // ISO-8859-1 keeps every byte as one char, so the bodies can be cut out unchanged
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // Only the first boundary= in the file is used.
        int b = text.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        int start = b + "boundary=".length();
        String boundary;
        // A quoted boundary ends at the next quote; an unquoted one ends at whitespace or a
        // semicolon.
        if (text.charAt(start) == '"') {
            boundary = text.substring(start + 1, text.indexOf('"', start + 1));
        } else {
            int end = start;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != ';') end++;
            boundary = text.substring(start, end);
        }
        // Each delimiter is a line break, then --, then the boundary; quoting keeps regex
        // characters in the boundary literal. Chunk 0 is the preamble and is skipped, and the
        // split eats the line break before each delimiter, so bodies do not carry it.
        String[] chunks = text.split("\r?\n--" + java.util.regex.Pattern.quote(boundary));
        for (int i = 1; i < chunks.length; i++) {
            String chunk = chunks[i];
            // A chunk that starts with -- follows the closing delimiter, so parsing stops there.
            if (chunk.startsWith("--")) {
                break;
            }
            // Headers end at the first blank line, looking for CRLF form first and then bare LF; a
            // chunk with no blank line is dropped. The chunk begins with the line break after the
            // boundary, and the colon check skips that empty first line.
            int headerEnd = chunk.indexOf("\r\n\r\n");
            int bodyStart = headerEnd + 4;
            if (headerEnd < 0) {
                headerEnd = chunk.indexOf("\n\n");
                bodyStart = headerEnd + 2;
            }
            if (headerEnd < 0) {
                continue;
            }
            Part part = new Part();
            String encoding = "";
            for (String line : chunk.substring(0, headerEnd).split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                // Header names are lowercased so matching ignores case, and parameters are cut
                // off, so text/html; charset=utf-8 becomes text/html.
                if (name.equals("content-type")) part.type = value.split(";")[0].trim();
                else if (name.equals("content-location")) part.location = value;
                else if (name.equals("content-transfer-encoding")) encoding = value.toLowerCase(Locale.ROOT);
            }
            String body = chunk.substring(bodyStart);
            // Any other or missing encoding keeps the bytes as read, which ISO-8859-1 maps back
            // one to one.
            if (encoding.equals("base64")) {
                part.data = Base64.decode(body, Base64.DEFAULT);
            } else if (encoding.equals("quoted-printable")) {
                part.data = decodeQuotedPrintable(body);
            } else {
                part.data = body.getBytes(StandardCharsets.ISO_8859_1);
            }
            parts.add(part);
        }
        return parts;
    }

    /**
     * Decodes quoted-printable. =XX becomes byte 0xXX, so =3D gives '=' and =C3=A9 gives the two
     * UTF-8 bytes of é; = at a line end is a soft break; anything else is copied as is.
     */
    private static byte[] decodeQuotedPrintable(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '=' && i + 1 < body.length()) {
                char n = body.charAt(i + 1);
                if (n == '\r' || n == '\n') {
                    // soft line break
                    i += (n == '\r' && i + 2 < body.length() && body.charAt(i + 2) == '\n') ? 2 : 1;
                    continue;
                }
                // Needs two characters after =; a trailing = or a non-hex pair falls through and
                // is written literally.
                if (i + 2 < body.length()) {
                    try {
                        out.write(Integer.parseInt(body.substring(i + 1, i + 3), 16));
                        i += 2;
                        continue;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // Each character is written as its low byte, matching the ISO-8859-1 reading of the
            // file.
            out.write(c);
        }
        return out.toByteArray();
    }
}
