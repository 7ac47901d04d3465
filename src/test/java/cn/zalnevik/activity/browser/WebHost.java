package cn.zalnevik.activity.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import cn.zalnevik.SplashActivity;
import cn.zalnevik.bridge.NestedWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The host's part for the browser tests: starts the program as the launcher does, and calls the page
 * callbacks a device WebView would make (Robolectric's WebView loads nothing and calls no client).
 */
public final class WebHost {
    private WebHost() {
    }

    /** SplashActivity with optional data URL and "query" extra; returns the activity it starts. */
    public static Activity start(String url, String query) {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (url != null && !url.isEmpty()) {
            launch.setData(Uri.parse(url));
        }
        if (query != null && !query.isEmpty()) {
            launch.putExtra("query", query);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idle(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            idle(0);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BrowseActivity browser(String url) {
        return (BrowseActivity) start(url, null);
    }

    /** The page the browser shows now. */
    public static NestedWebView page(BrowseActivity activity) {
        return activity.currentWebView();
    }

    /** A page finishes loading with this title, as a WebView reports it. */
    public static void loaded(WebView view, String title) {
        String url = view.getUrl();
        Object shadow = org.robolectric.shadow.api.Shadow.extract(view);
        if (shadow instanceof ShadowHostWebView) {
            ((ShadowHostWebView) shadow).title = title;
        }
        view.getWebViewClient().onPageStarted(view, url, null);
        view.getWebChromeClient().onReceivedTitle(view, title);
        view.getWebChromeClient().onProgressChanged(view, 100);
        view.getWebViewClient().onPageFinished(view, url);
        idle(0);
    }

    /** Picks an item of the last popup menu (OptionsPopup) that the screen showed. */
    public static void pickPopup(int index) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = popup.getContentView().findViewById(cn.zalnevik.R.id.options_listView);
        list.performItemClick(null, index, index);
        idle(0);
    }

    /** Waits (up to 60 s, for loaded machines) for work the app hands to background threads, running the main looper. */
    public static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            idle(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
