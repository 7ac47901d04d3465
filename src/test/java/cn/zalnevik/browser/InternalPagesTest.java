/*
 * Opens each meta: page in one browser and checks what it renders. A download dir holding one
 * video and one audio file gives the listing pages content; each page must load with its own
 * address as base URL, a string-resource title and the right file names. The image: page gets the
 * gallery HTML through addBookmark and is polled until the picture appears. meta:resource then
 * lists the page's resources, and its title menu sends a MIME filter back to the page.
 */
package cn.zalnevik.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.activity.browser.ShadowHostWebView;
import cn.zalnevik.activity.browser.WebHost;
import cn.zalnevik.bridge.NestedWebView;
import cn.zalnevik.browser.view.AddressBar2;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.HtmlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** Internal pages: meta:home|history|picture|page|video|download|audio|document|resource and an image: page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWebView.class)
public class InternalPagesTest {
    private BrowseActivity browser;

    /**
     * Opens an address and returns the last HTML the page loaded with a base URL, which is how the
     * meta pages are shown.
     */
    private ShadowWebView.LoadDataWithBaseURL open(String url) {
        browser.showToast(url);
        return shadowOf(WebHost.page(browser)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void metaPagesImagePageAndResources() throws Exception {
        Singletons.resetData();
        // Both files are created empty; the pages are checked only for their names.
        new File(StoragePaths.downloadDir).mkdirs();
        new File(StoragePaths.downloadDir, "clip.mp4").createNewFile();
        new File(StoragePaths.downloadDir, "song.mp3").createNewFile();
        browser = WebHost.browser(null);
        // With no start URL the browser loads the bare page template.
        assertEquals(HtmlBuilder.getPageTemplate(), shadowOf(WebHost.page(browser)).getLastLoadDataWithBaseURL().data);

        // Each row holds the address, its title's string resource, and then the file names the
        // page must list: meta:download lists both files, while video and audio each list only
        // their own.
        Object[][] pages = {{"meta:history", R.string.text_recent}, {"meta:picture", R.string.text_file},
                {"meta:page", R.string.text_pages}, {"meta:video", R.string.text_docs, "clip.mp4"},
                {"meta:download", R.string.text_downloads, "clip.mp4", "song.mp3"},
                {"meta:audio", R.string.text_archive, "song.mp3"}, {"meta:document", R.string.text_novel}};
        for (Object[] p : pages) {
            ShadowWebView.LoadDataWithBaseURL page = open((String) p[0]);
            assertEquals(p[0], page.baseUrl);
            assertTrue(page.data.contains("<title>" + browser.getString((Integer) p[1]) + "</title>"));
            for (int i = 2; i < p.length; i++) {
                assertTrue(p[0] + " lists " + p[i], page.data.contains((String) p[i]));
            }
        }
        // The video page filters by file type, so the audio file must be left off it.
        assertFalse(open("meta:video").data.contains("song.mp3"));

        // image: the hidden page's HTML comes back through the bridge and becomes the picture page
        browser.showToast("image:http://example.com/gallery");
        // The hidden page's HTML is handed in through addBookmark, which the image: page turns
        // into the picture page.
        browser.addBookmark("http://example.com/gallery", "Cats", "<html><body><img src='http://example.com/1.jpg'></body></html>");
        ShadowWebView.LoadDataWithBaseURL image = null;
        // Polls at most 1200 times, 50 ms apart (about 60 seconds), stopping as soon as the loaded
        // HTML contains 1.jpg.
        for (int i = 0; i < 1200 && (image == null || !image.data.contains("1.jpg")); i++) {
            Thread.sleep(50);
            WebHost.idle(0);
            image = shadowOf(WebHost.page(browser)).getLastLoadDataWithBaseURL();
        }
        assertTrue(image.data.contains("<script>showImage();</script>"));

        // meta:resource lists the page's resources on it; the list's title opens the MIME filter menu
        browser.showToast("http://example.com/a");
        NestedWebView page = WebHost.page(browser);
        WebHost.loaded(page, "A");
        browser.showToast("meta:resource");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("metaShowResources(["));
        // A resource title like "资源：all" is what makes the address-bar menu offer the MIME filter.
        page.getWebChromeClient().onReceivedTitle(page, "资源：all");
        Views.find(browser, AddressBar2.class).findViewById(R.id.iv_action_icon_address).performClick();
        WebHost.pickPopup(1);
        // Popup item 1 maps to type=1: the page gets metax.URL set to resource:showmime?type=1 and
        // then runs metaResourceAction on it.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().endsWith("metax.URL=\"resource:showmime?type=1\";metaResourceAction(metax.URL);"));
    }
}
