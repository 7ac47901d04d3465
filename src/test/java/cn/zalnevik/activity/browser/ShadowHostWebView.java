package cn.zalnevik.activity.browser;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device WebView's part that Robolectric's lacks: it takes the size its parent gives it and draws
 * the views the app puts inside it (the home page grid), it keeps the title of the page it reports, and it
 * finds text in the page (kept here for the tests to read). The page itself is still not rendered.
 */
@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {
    @RealObject
    private WebView webView;
    public String title;
    public String found;
    public int nextFound;

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        ReflectionHelpers.callInstanceMethod(ViewGroup.class, webView, "measureChildren",
                ClassParameter.from(int.class, widthSpec), ClassParameter.from(int.class, heightSpec));
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Shadow.directlyOn(webView, View.class, "setFrame", ClassParameter.from(int.class, left),
                ClassParameter.from(int.class, top), ClassParameter.from(int.class, right),
                ClassParameter.from(int.class, bottom));
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        Shadow.directlyOn(webView, ViewGroup.class, "dispatchDraw", ClassParameter.from(Canvas.class, canvas));
    }

    @Implementation
    protected void findAllAsync(String find) {
        found = find;
        nextFound = 0;
    }

    @Implementation
    protected void findNext(boolean forward) {
        nextFound += forward ? 1 : -1;
    }

    @Implementation
    protected String getTitle() {
        return title;
    }
}
