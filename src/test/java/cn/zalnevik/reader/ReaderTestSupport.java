package cn.zalnevik.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.catalog.ChapterFetcher;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.activity.TaskActivity;
import cn.zalnevik.activity.reader.AddActivity;
import cn.zalnevik.activity.reader.CatalogActivity;
import cn.zalnevik.backup.BookNavigator;
import cn.zalnevik.bridge.HtmlBridge;
import cn.zalnevik.activity.reader.TxtReadActivity;
import cn.zalnevik.activity.reader.WebReadActivity;
import cn.zalnevik.reader.page.PageView;
import cn.zalnevik.util.ScreenUtils;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test data and host stand-ins for the reader tests: books written in a charset, a MediaStore that
 * reports the test's .txt files, AsyncTasks run at once, and a page server on 127.0.0.1.
 */
public final class ReaderTestSupport {
    private ReaderTestSupport() {
    }

    /**
     * Robolectric keeps static fields between tests while each test gets a new Application: the
     * singletons are dropped and the settings built again at once, as the app's start does.
     */
    public static void resetSingletons() {
        Singletons.resetData();
        Singletons.reset(ChapterFetcher.class, BookNavigator.class);
        AppConfig.getInstance();
    }

    /** Chapter i's text: its title line "第i章 ..." and paragraphs. */
    public static String chapterText(int chapter, int paragraphs) {
        StringBuilder sb = new StringBuilder("第" + chapter + "章 山中的第" + chapter + "天\n");
        for (int p = 1; p <= paragraphs; p++) {
            sb.append("　　第").append(chapter).append("章第").append(p)
                    .append("段：清晨的雾气慢慢散开，远处传来鸟鸣。他收拾好行李，沿着小路向山顶走去！\n");
        }
        return sb.toString();
    }

    public static String bookText(int chapters, int paragraphs) {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= chapters; c++) {
            sb.append(chapterText(c, paragraphs));
        }
        return sb.toString();
    }

    public static File writeFile(String name, String text, Charset charset) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "books");
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(charset));
        }
        return file;
    }

    /** The device's media store, answering the "_data like %.txt" query with the given files. */
    public static void registerMediaStore(final File... files) {
        ContentProvider provider = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_size"});
                int id = 1;
                for (File f : files) {
                    String suffix = args[0].replace("%", "");
                    if (f.getPath().endsWith(suffix)) {
                        cursor.addRow(new Object[]{id++, f.getPath(), f.length()});
                    }
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ShadowContentResolver.registerProviderInternal("media", provider);
    }

    /** AsyncTasks run their background part at once; onPostExecute waits for idle(). */
    public static void inlineAsyncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the drawer slide to its end: the host draws frames while time passes (a drawer moves in
     * computeScroll, which only drawing calls).
     */
    public static void settleDrawer(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        idle();
    }

    /** A finger tap on the page view at fractions of its width and height. */
    public static void tapPage(PageView page, float fx, float fy) {
        tap(page, ScreenUtils.getScreenWidth() * fx, ScreenUtils.getDisplayHeight(page.getContext(), true) * fy);
    }

    /** A finger tap at (x, y) on the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The reader's page view: the first child of its content layout. */
    public static PageView pageView(Activity activity) {
        ViewGroup content = activity.findViewById(R.id.content_layout);
        View first = content.getChildAt(0);
        return first instanceof PageView ? (PageView) first : null;
    }

    /** The add-book screen a user reaches: the second item of the shelf's top-bar menu. */
    public static AddActivity openAddBook() {
        TaskActivity shelf = shelf();
        shelf.findViewById(R.id.search).performClick();
        choosePopupItem(1);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        return Robolectric.buildActivity(AddActivity.class, intent).setup().get();
    }

    /**
     * The TXT reader a user reaches: the shelf opens AddActivity, which lists the file (MediaStore), a tap on its row adds
     * it and opens it through BookNavigator, and the reader starts with that intent.
     */
    public static TxtReadActivity openTxtBook(File file) {
        registerMediaStore(file);
        inlineAsyncTasks();
        AddActivity add = openAddBook();
        ListView list = add.findViewById(R.id.list_view);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(add).getNextStartedActivity();
        TxtReadActivity reader = Robolectric.buildActivity(TxtReadActivity.class, intent).setup().get();
        idle();
        return reader;
    }

    /** Serves path -> UTF-8 HTML on 127.0.0.1 at a free port; returns the server (base is url(server)). */
    public static HttpServer serve(final Map<String, String> pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static Map<String, String> pages() {
        return new ConcurrentHashMap<>();
    }

    /**
     * A novel site: catalogue pages /book/index.html, /book/index_2.html, ... with perPage chapter
     * links each and a "下一页" link to the next one, and a page /book/N.html per chapter.
     */
    public static Map<String, String> novelSite(int chapters, int perPage) {
        Map<String, String> pages = pages();
        for (int p = 0; p * perPage < chapters; p++) {
            StringBuilder sb = new StringBuilder("<html><head><title>测试小说</title></head><body><h1>测试小说</h1><div id='list'><ul>");
            for (int c = p * perPage + 1; c <= Math.min(chapters, (p + 1) * perPage); c++) {
                sb.append("<li><a href='/book/").append(c).append(".html'>").append(webTitle(c)).append("</a></li>");
            }
            sb.append("</ul></div>");
            if ((p + 1) * perPage < chapters) {
                sb.append("<a href='/book/index_").append(p + 2).append(".html'>下一页</a>");
            }
            pages.put(p == 0 ? "/book/index.html" : "/book/index_" + (p + 1) + ".html", sb.append("</body></html>").toString());
        }
        for (int c = 1; c <= chapters; c++) {
            StringBuilder sb = new StringBuilder("<html><head><title>" + webTitle(c) + "</title></head><body>"
                    + "<div class='nav'><a href='/book/index.html'>返回</a></div><div id='content'>");
            for (int p = 1; p <= 30; p++) {
                sb.append(webLine(c, p)).append("<br>");
            }
            pages.put("/book/" + c + ".html", sb.append("</div></body></html>").toString());
        }
        return pages;
    }

    public static String webTitle(int chapter) {
        return "第" + chapter + "章 湖边" + chapter;
    }

    public static String webLine(int chapter, int line) {
        return "第" + chapter + "章第" + line + "行：月光照在湖面上，风吹过树林，他想起了很多往事。";
    }

    /** Reads a page over HTTP, as the WebView would. */
    public static String fetch(String url) throws IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Plays the page loaded in a hidden WebView: its script hands url, title and HTML to the
     * "meta" bridge, as the injected title script does after the page finishes.
     */
    public static void deliverPage(WebView webView, String title) throws IOException {
        String url = shadowOf(webView).getLastLoadedUrl();
        HtmlBridge bridge = (HtmlBridge) shadowOf(webView).getJavascriptInterface("meta");
        bridge.transHtml(url, title, fetch(url));
        idle();
    }

    /** Picks an item of the popup menu shown last (OptionsPopup). */
    public static void choosePopupItem(int item) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ListView items = content instanceof ListView ? (ListView) content : content.findViewById(R.id.options_listView);
        items.performItemClick(null, item, item);
        idle();
    }

    /**
     * Plays the pages a hidden WebView is sent to one after another, until it asks for no new
     * page; returns how many were delivered.
     */
    public static int deliverChain(WebView webView, int max) throws IOException {
        String last = null;
        int count = 0;
        while (count < max) {
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url == null || url.equals(last)) {
                break;
            }
            deliverPage(webView, "");
            last = url;
            count++;
        }
        return count;
    }

    /** A private field of the screen under test (the hidden WebViews are not in its layout). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The web reader a user reaches: the catalogue's first page, then its read button. */
    public static WebReadActivity openWebBook(String catalogueUrl) throws IOException {
        CatalogActivity catalog = openCatalog(catalogueUrl);
        deliverPage(field(catalog, "webView"), "测试小说");
        catalog.findViewById(R.id.catalog_button_right).performClick();
        deliverPage(field(catalog, "cacheWebView"), webTitle(1));
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        WebReadActivity reader = Robolectric.buildActivity(WebReadActivity.class, intent).setup().get();
        idle();
        return reader;
    }

    /** The bookshelf (TaskActivity), as the reader flavours start it; storage permission granted. */
    public static TaskActivity shelf() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(TaskActivity.class).setup().get();
    }

    /**
     * The catalogue screen a user reaches from the shelf's top bar: its menu's web-address item,
     * the address typed in, then BookNavigator.addBook starts it.
     */
    public static CatalogActivity openCatalog(String url) {
        inlineAsyncTasks();
        TaskActivity shelf = shelf();
        shelf.findViewById(R.id.search).performClick();
        choosePopupItem(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_first_input)).setText(url);
        dialog.findViewById(R.id.edit_confirm_button).performClick();
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        idle();
        return catalog;
    }
}
