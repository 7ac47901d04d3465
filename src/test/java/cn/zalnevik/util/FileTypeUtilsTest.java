/*
 * Checks the static helpers of FileTypeUtils that take an extension from a URL or path and sort
 * links into groups: files handed to another app, video streams and playlists, resources still
 * loaded under forced blocking, and resources the sniffer passes over, plus the category and MIME
 * type named by an extension.
 */
package cn.zalnevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTypeUtilsTest {

    @Test
    public void extensionIgnoresQueryFragmentAndBareHosts() {
        // The query and fragment are cut off before the extension is read, and the result comes
        // back in lower case, so MP4 gives mp4.
        assertEquals("mp4", FileTypeUtils.getExtension("http://v.example/a/Clip.MP4?t=1#x"));
        // A bare host has no path, so the dots in the host name give no extension.
        assertEquals("", FileTypeUtils.getExtension("http://www.example.com"));
        // Only the last path segment counts: the dot in the directory name is ignored, and file
        // has none.
        assertEquals("", FileTypeUtils.getExtension("http://www.example.com/dir.d/file"));
        assertEquals("apk", FileTypeUtils.getExtension("/sdcard/download/app.apk"));
    }

    @Test
    public void classifiesWhatTheBrowserOpensBlocksAndSniffs() {
        // opened with another app rather than in the page
        assertTrue(FileTypeUtils.isOpenableFile("http://d.example/app.apk"));
        assertTrue(FileTypeUtils.isOpenableFile("http://d.example/song.mp3"));
        // A page type stays in the browser, unlike the apk and mp3 above.
        assertFalse(FileTypeUtils.isOpenableFile("http://d.example/index.html"));
        // m3u8 is a video stream and a playlist
        assertTrue(FileTypeUtils.isVideoStream("http://v.example/live/index.m3u8?k=1"));
        // The same m3u8 link passes both checks, with or without its query string.
        assertTrue(FileTypeUtils.isM3u("http://v.example/live/index.m3u8"));
        // forced blocking still lets styles and pictures load, but not scripts
        assertTrue(FileTypeUtils.isLoadableResource("http://s.example/a.css"));
        assertTrue(FileTypeUtils.isLoadableResource("http://s.example/a.png?v=2"));
        // A script is refused here even though the next check treats it as known.
        assertFalse(FileTypeUtils.isLoadableResource("http://s.example/ad.js"));
        // the sniffer ignores ordinary page resources, scripts included
        assertTrue(FileTypeUtils.isKnownResource("http://s.example/ad.js"));
        // A link with no extension is not a known resource, so the sniffer does not skip it.
        assertFalse(FileTypeUtils.isKnownResource("http://v.example/stream"));
        assertEquals("script", FileTypeUtils.getResourceCategory("js"));
        assertEquals("application/vnd.android.package-archive", FileTypeUtils.getMimeType("/sdcard/a.apk"));
    }
}
