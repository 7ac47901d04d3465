/*
 * Forms the base view for page reading. It keeps two screen-sized bitmaps, one for the current
 * page and one for the next, and PageManager draws the page text into them. Touch events and the
 * public turn methods move PageManager to the new page, redraw the canvases, then hand over to the
 * subclass hooks. startScroll, settlePage and stopScroll control the animation, and onDraw calls
 * the drawing hooks in a fixed order. The subclasses share touchX/touchY (the fixed turn origin),
 * touchPoint (the moving point), scrollOffset and scroller. Most setters redraw the canvases only
 * after loadBook has set ready.
 */
package cn.zalnevik.reader.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.util.ToastUtils;

import java.util.List;

/**
 * 阅读视图基类
 */
public abstract class PageView extends View {
    protected PageListener listener;
    protected List<ChapterInfo> chapters;
    /**
     * The bitmaps are sized to the screen width and display height. Each is drawn through its own
     * canvas, and both are recycled and set to null when the view is detached.
     */
    protected Bitmap currentBitmap, nextBitmap;
    protected Canvas currentCanvas, nextCanvas;
    /**
     * touchPoint follows the finger or the animation. touchX and touchY stay at the down position
     * or the synthetic start point, and the subclasses pick the turn side from touchX.
     */
    protected PointF touchPoint = new PointF();
    protected float touchX, touchY;
    protected PageManager pageManager = null;
    protected int viewWidth, viewHeight;
    Scroller scroller;
    protected float scrollOffset = 0; // X路径偏移量
    /**
     * Set by the first call to loadBook. The setters check it before redrawing the canvases.
     */
    public boolean ready = false;
    private boolean paused = false;
    protected ImageLoader imageLoader = new ImageLoader();
    protected String bookName;
    /**
     * These come from the book's chapter count and last read index, and the first loadBook seeks
     * to them.
     */
    protected int startChapter, startPage;

    public PageView(Context context, BookInfo bookInfo, PageListener l) {
        super(context);
        listener = l;
        bookName = bookInfo.getUrl();
        startChapter = bookInfo.getChapterCount();
        startPage = bookInfo.getLastReadIndex();
        chapters = bookInfo.getChapters();

        viewWidth = ScreenUtils.getScreenWidth();
        viewHeight = ScreenUtils.getDisplayHeight(context, true);
        currentBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        nextBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        currentCanvas = new Canvas(currentBitmap);
        nextCanvas = new Canvas(nextBitmap);
        scroller = new Scroller(getContext());
        pageManager = new PageManager(getContext(), bookInfo);
        pageManager.setListener(l);
    }

    protected abstract void onTouchDown(float x, float y);

    /**
     * setPageSize below follows the same steps: reset the touch state, change PageManager, then
     * redraw both canvases once ready.
     */
    public synchronized void setFontSize(int fontSize, float lineHeight) {
        resetTouch();
        pageManager.setFontSize(fontSize, lineHeight);
        if (ready) {
            pageManager.drawPage(currentCanvas);
            pageManager.drawPage(nextCanvas);
            postInvalidate();
        }
    }

    public synchronized void setPageSize(int textColor, int infoColor) {
        resetTouch();
        pageManager.setPageSize(textColor, infoColor);
        if (ready) {
            pageManager.drawPage(currentCanvas);
            pageManager.drawPage(nextCanvas);
            postInvalidate();
        }
    }

    protected abstract void setBitmaps(Bitmap bm1, Bitmap bm2);

    protected abstract void drawNextPage(Canvas canvas);

    /**
     * 加载背景图片，首次调用时定位到起始阅读位置
     */
    public synchronized void loadBook(String bookPath) {
        // On the first call, a failed seek reports through onPositionFailed and returns before
        // ready is set, so the next call tries again. An exception, by contrast, is swallowed and
        // ready is still set. Later calls only swap the background and do not redraw.
        if (!ready) {
            try {
                pageManager.setBackground(imageLoader.load(bookPath));
                // startPage fills both offsets passed to seekTo.
                int[] pos = new int[]{startChapter, startPage, startPage};
                if (!pageManager.seekTo(pos[0], new int[]{pos[1], pos[2]})) {
                    listener.onPositionFailed(pos[0]);
                    return;
                }
                // 开始绘制
                pageManager.drawPage(currentCanvas);
                postInvalidate();
            } catch (Exception e) {
            }
            ready = true;
        } else {
            pageManager.setBackground(imageLoader.load(bookPath));
        }
    }

    public void turnPage(boolean next) {
        // This continues only on LOAD_SUCCESS. The current canvas is redrawn, any running
        // animation is stopped, and the next canvas is drawn. The synthetic touch at three
        // quarters of the width (810 for a width of 1080) makes startScroll take its right-side
        // branch.
        PageStatus result = pageManager.turnPage(next);
        if (result == PageStatus.NO_NEXT_PAGE) return;
        if (result != PageStatus.LOAD_SUCCESS) return;
        resetTouch();
        pageManager.drawPage(currentCanvas);
        // 下一页
        stopScroll();
        pageManager.drawPage(nextCanvas);
        touchX = viewWidth * 3 / 4;
        touchY = viewHeight / 2;
        startScroll();
        postInvalidate();
    }

    public boolean isReady() {
        return ready;
    }

    protected abstract void prepareFrame();

    protected abstract void drawShadow(Canvas canvas);

    protected abstract void startScroll();

    protected abstract void drawOverlay(Canvas canvas);

    protected abstract void stopScroll();

    protected abstract void drawCurrentPage(Canvas canvas);

    protected abstract void settlePage();

    /**
     * Puts touchPoint near the origin, clears scrollOffset and tells the subclass, so the next
     * frame draws the page at rest.
     */
    protected void resetTouch() {
        touchPoint.x = 0.1f;
        touchPoint.y = 0.1f;
        scrollOffset = 0;
        onTouchDown(touchPoint.x, touchPoint.y);
    }

    public void turnToPreviousPage() {
        PageStatus result = pageManager.previousPage();
        if (result == PageStatus.NO_PRE_PAGE) return;
        if (result != PageStatus.LOAD_SUCCESS) return;
        resetTouch();
        pageManager.drawPage(currentCanvas);
        // 上一页
        stopScroll();
        pageManager.drawPage(nextCanvas);
        // One quarter of the width puts touchX on the left side, so startScroll animates the
        // opposite way to turnPage.
        touchX = viewWidth / 4;
        touchY = viewHeight / 2;
        startScroll();
        postInvalidate();
    }

    public String getHeadLine() {
        // Every '@' is removed from the headline, not only the first one.
        return pageManager.getHeadLine().replaceAll("@", "");
    }

    public int[] getReadPos() {
        return pageManager.getReadPosition();
    }

    public void pause() {
        paused = true;
        pageManager.pause();
    }

    public void resume() {
        paused = false;
    }

    public abstract void setTheme(String theme);

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this, both bitmaps are null, so the view cannot draw pages again.
        if (pageManager != null) {
            pageManager.close();
        }
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        if (nextBitmap != null && !nextBitmap.isRecycled()) {
            nextBitmap.recycle();
            nextBitmap = null;
        }
    }

    /**
     * Kept from ACTION_DOWN to tell a tap from a drag, and a short tap from a long press, in
     * ACTION_UP.
     */
    private int downX, downY;
    private long downTime = 0;
    /**
     * Recomputed on every move, so only the direction of the most recent move counts at ACTION_UP.
     */
    private boolean draggingBack = false;
    private boolean centerTap = false;

    @Override
    protected void onDraw(Canvas canvas) {
        // The current page is drawn before the next page because the subclass builds the clip path
        // in drawCurrentPage.
        prepareFrame();
        drawCurrentPage(canvas);
        drawNextPage(canvas);
        drawShadow(canvas);
        drawOverlay(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x, y;
        long upTime;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                downX = (int) event.getX();
                downY = (int) event.getY();
                touchPoint.x = downX;
                touchPoint.y = downY;
                touchX = downX;
                touchY = downY;
                scrollOffset = 0;
                // The current canvas is redrawn before PageManager moves, so it holds the page
                // that was on screen at touch down.
                pageManager.drawPage(currentCanvas);
                // The middle third in both directions is the menu area. On a 1080×1920 view, that
                // is x from 360 to 720 and y from 640 to 1280.
                if (touchX >= viewWidth / 3 && touchX <= viewWidth * 2 / 3
                        && touchY >= viewHeight / 3 && touchY <= viewHeight * 2 / 3) {
                    // 区域菜单
                    centerTap = true;
                    return true;
                }
                centerTap = false;
                onTouchDown(touchX, touchY);
                // The right half calls turnPage(false) and treats NO_NEXT_PAGE as the end.
                // Returning false from ACTION_DOWN means the view receives no further events for
                // this gesture.
                if (touchX >= viewWidth / 2) {
                    PageStatus status = pageManager.turnPage(false);
                    if (status == PageStatus.NO_NEXT_PAGE) {
                        ToastUtils.showShort("没有下一页啦！");
                        return false;
                    } else if (status == PageStatus.LOAD_SUCCESS) {
                        stopScroll();
                        pageManager.drawPage(nextCanvas);
                    } else {
                        return false;
                    }
                } else if (touchX < viewWidth / 2) {
                    PageStatus status = pageManager.previousPage();
                    if (status == PageStatus.NO_PRE_PAGE) {
                        ToastUtils.showShort("没有上一页啦！");
                        return false;
                    } else if (status == PageStatus.LOAD_SUCCESS) {
                        stopScroll();
                        pageManager.drawPage(nextCanvas);
                    } else {
                        return false;
                    }
                }
                // The listener is notified, and the bitmaps are handed to the subclass, only after
                // a successful turn.
                listener.onTouchStart();
                setBitmaps(currentBitmap, nextBitmap);
                break;
            case MotionEvent.ACTION_MOVE:
                if (centerTap) break;
                x = (int) event.getX();
                y = (int) event.getY();
                // 拖动方向与翻页方向相反时撤回翻页
                if ((touchX < viewWidth / 2 && x < touchPoint.x)
                        || (touchX > viewWidth / 2 && x > touchPoint.x))
                    draggingBack = true;
                else
                    draggingBack = false;
                // 刷新界面
                touchPoint.x = x;
                touchPoint.y = y;
                // The offset is measured from the down point and is negative while dragging left.
                scrollOffset = (touchPoint.x - touchX);
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                upTime = System.currentTimeMillis();
                x = (int) event.getX();
                y = (int) event.getY();
                if (centerTap) {
                    resetTouch();
                    // After a centre touch, the listener is told only when the finger moved less
                    // than 5 px. A larger move ends with only the reset; centerTap stays set until
                    // the next ACTION_DOWN.
                    if (Math.abs(x - touchX) < 5 && Math.abs(y - touchY) < 5) {
                        listener.onCenterTap();
                        return false;
                    }
                } else {
                    // Under 10 px of movement counts as a tap. A tap shorter than 1 s animates the
                    // turn; a longer press takes the turn back and settles instead.
                    if (Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10) {
                        if (upTime - downTime < 1000) {
                            // When "always next" is on, a tap on the left half turns forward
                            // instead. turnToNextPage calls turnPage(false) twice; the touch down
                            // had already called previousPage.
                            if (ReadSettings.getInstance().isAlwaysNext() && touchX * 2 < viewWidth) {
                                turnToNextPage();
                            } else {
                                startScroll();
                            }
                        } else {
                            // A press of 1 s or longer undoes the turn begun at touch down and
                            // animates the page back to rest.
                            pageManager.cancelTurn();
                            settlePage();
                        }
                        postInvalidate();
                        return true;
                    }
                    // A drag against the turn direction takes the turn back. Any other drag is handed
                    // to startScroll from its current offset.
                    if (draggingBack) {
                        pageManager.cancelTurn();
                        settlePage();
                        postInvalidate();
                    } else {
                        startScroll();
                        postInvalidate();
                    }
                    draggingBack = false;
                    centerTap = false;
                }
                break;
            default:
                break;
        }
        return true;
    }
    private void turnToNextPage() {
        // Only the second call's status is checked.
        pageManager.turnPage(false);
        PageStatus result = pageManager.turnPage(false);
        if (result == PageStatus.NO_NEXT_PAGE) return;
        if (result != PageStatus.LOAD_SUCCESS) return;
        resetTouch();
        pageManager.drawPage(currentCanvas);
        stopScroll();
        pageManager.drawPage(nextCanvas);
        touchX = viewWidth * 3 / 4;
        touchY = viewHeight / 2;
        startScroll();
        postInvalidate();
    }

    // 设置状态栏电池电量
    public synchronized void setBattery(int level) {
        // Only the current canvas is redrawn, since the next canvas is redrawn on the next turn.
        resetTouch();
        pageManager.setBattery(level);
        if (ready) {
            pageManager.drawPage(currentCanvas);
            postInvalidate();
        }
    }

    /**
     * 跳转至指定章节
     */
    public void setChapter(int index) {
        resetTouch();
        // get throws for an index out of range; the null check covers only null entries. For
        // example, "6,11" seeks to {6, 6}, and a range without exactly two parts seeks to 0.
        // Unlike setPosition, the seek result is not checked.
        ChapterInfo chapter = chapters.get(index);
        if (chapter != null) {
            String[] range = chapter.getPageRange().split(",");
            int position = range.length == 2 ? Integer.parseInt(range[0]) : 0;
            pageManager.seekTo(index, new int[]{position, position});
            pageManager.drawPage(currentCanvas);
            pageManager.drawPage(nextCanvas);
            postInvalidate();
        }
    }

    public synchronized void setInfo(String bookInfo) {
        // Like setBattery, only the current canvas is redrawn.
        resetTouch();
        pageManager.setInfo(bookInfo);
        if (ready) {
            pageManager.drawPage(currentCanvas);
            postInvalidate();
        }
    }

    /**
     * 设置当前阅读位置
     */
    public void setPosition(int[] position) {
        // The array needs at least three entries: the chapter, then the two offsets for seekTo. A
        // failed seek is reported and nothing is redrawn.
        if (!pageManager.seekTo(position[0], new int[]{position[1], position[2]})) {
            listener.onPositionFailed(position[0]);
            return;
        }
        pageManager.drawPage(currentCanvas);
        postInvalidate();
    }

    /**
     * 设置时间
     */
    public void setTime(String time) {
        // The time is stored without a redraw, so it first shows on the next drawPage.
        pageManager.setTime(time);
    }

}
