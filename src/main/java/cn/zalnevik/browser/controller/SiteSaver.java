/*
 * Adds a page as a colored home-screen entry through BookmarkManager. The write either runs
 * directly on the caller's thread, or runs on a new background thread that then calls
 * host.setDesktopFlag(false) on the main thread.
 */
package cn.zalnevik.browser.controller;

import android.os.Handler;
import android.os.Looper;

import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.browser.manager.BookmarkManager;

/**
 * 保存网页到主页：写入主页快捷方式（BookmarkManager 的彩色条目），在后台线程写库，
 * 写完后若有浏览器界面则刷新主页。
 */
public class SiteSaver {

    private BrowserHost host;

    public SiteSaver(BrowserHost host) {
        this.host = host;
    }

    public void save(String url, String title) {
        // Passes null content, so a preset color is picked, and the current time as the entry's
        // time.
        enqueueSave(url, title, null, System.currentTimeMillis());
    }

    /**
     * 网页经 JsBridge.addHome 调用（在 JavaScript 的线程上）：同步写入，调用者随后刷新主页。
     */
    public void saveSite(String url, String title, String content, long time) {
        BookmarkManager.getInstance().addColoredEntryAt(url, title, content, time);
    }

    /**
     * content 为空时由 BookmarkManager 随机取一个预设颜色；time 决定在主页上的位置。
     */
    public void enqueueSave(final String url, final String title, final String content, final long time) {
        // Each call starts its own thread, so the database write stays off the caller's thread.
        new Thread() {
            @Override
            public void run() {
                BookmarkManager.getInstance().addColoredEntryAt(url, title, content, time);
                if (host != null) {
                    // The host is touched only on the main thread, through a Handler on the main
                    // Looper, and only when one was given.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            host.setDesktopFlag(false);
                        }
                    });
                }
            }
        }.start();
    }
}
