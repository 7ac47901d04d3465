package cn.zalnevik.activity.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import cn.zalnevik.SplashActivity;
import cn.zalnevik.util.AppFlavor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part and no more. Starts SplashActivity (optionally with -Dstart.url=URL or
 * -Dstart.query=words), follows the activity it starts, prints the screen and the URL it loads, and
 * writes target/start.png. Without a URL or query the browser flavour opens the home page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSizedWebView.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("start.url");
        String query = System.getProperty("start.query");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (url != null && !url.isEmpty()) {
            launch.setData(Uri.parse(url));
        }
        if (query != null && !query.isEmpty()) {
            launch.putExtra("query", query);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String loaded = activity instanceof BrowseActivity ? ((BrowseActivity) activity).currentUrl() : "";
        System.out.println("screen: " + screen.getSimpleName() + (loaded.isEmpty() ? "" : "  url: " + loaded));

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
            assertEquals(BrowseActivity.class, screen);
            assertEquals(url != null && !url.isEmpty() ? url : query != null && !query.isEmpty() ? next.getDataString() : "meta:home", loaded);
        }
    }
}
