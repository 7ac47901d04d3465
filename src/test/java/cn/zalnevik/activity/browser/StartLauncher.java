package cn.zalnevik.activity.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import cn.zalnevik.HttpProxy;
import cn.zalnevik.util.AppFlavor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.SyncServer;
import stubs.WebAppServer;

/**
 * The start: does the host's part and no more. Starts SplashActivity (optionally with -Dstart.url=URL or
 * -Dstart.query=words), follows the activity it starts, lets its page report that it loaded (titled with
 * its URL, as a WebView does for a page it cannot fetch), prints the screen and the URL it loads, and
 * writes target/start.png (-Dstart.png=FILE). Without a URL or query the browser flavour opens its home page.
 * The stand-in servers of stubs/ (sync and update, web apps) run on this machine while the program runs, and
 * the work it started in the background (its update check) finishes before they stop.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowHostWebView.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("start.url", "");
        String query = System.getProperty("start.query", "");
        SyncServer sync = new SyncServer();
        WebAppServer webApps = new WebAppServer();
        HttpProxy.use(sync.port(), webApps.port());
        try {
            run(url, query);
        } finally {
            HttpProxy.clear();
            sync.stop();
            webApps.stop();
        }
    }

    private void run(String url, String query) throws Exception {
        Activity activity = WebHost.start(url, query);
        CountDownLatch background = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(background::countDown);
        background.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        String loaded = "";
        if (activity instanceof BrowseActivity) {
            BrowseActivity browser = (BrowseActivity) activity;
            loaded = browser.currentUrl();
            if (!loaded.startsWith("meta:")) {
                WebHost.loaded(WebHost.page(browser), loaded);
            }
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + (loaded.isEmpty() ? "" : "  url: " + loaded));

        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        if (AppFlavor.isBrowser()) {
            assertEquals(BrowseActivity.class, activity.getClass());
            assertEquals(!url.isEmpty() ? url : !query.isEmpty() ? activity.getIntent().getDataString() : "meta:home", loaded);
        }
    }
}
