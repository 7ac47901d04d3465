/*
 * Implements a sliding page turn on top of PageView. The turn side is set by whether touchX lies
 * right of the view's middle. drawCurrentPage rebuilds curlPath as the strip between the moving
 * edge and the right border, then draws the current page shifted by scrollOffset. drawNextPage
 * reuses that path, so it must run after drawCurrentPage, as PageView.onDraw orders it. The
 * Scroller started in startScroll or settlePage feeds scrollOffset through computeScroll.
 * drawShadow draws a 10 px gradient on the moving edge.
 */
package cn.zalnevik.reader.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

import cn.zalnevik.model.BookInfo;

public class CurlPageView extends PageView {
    private Path curlPath;
    /**
     * Both gradients fade from partly opaque gray to fully transparent gray, one oriented for each
     * turn direction.
     */
    GradientDrawable leftShadow;
    GradientDrawable rightShadow;

    public CurlPageView(Context context, BookInfo bookInfo, PageListener listener) {
        super(context, bookInfo, listener);
        touchPoint.x = 0.01f;
        touchPoint.y = 0.01f;
        curlPath = new Path();
        int shadowColors[] = new int[]{0xAA666666, 0x666666};
        leftShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, shadowColors);
        leftShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        rightShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadowColors);
        rightShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    @Override
    protected void onTouchDown(float x, float y) {

    }

    @Override
    public synchronized void setTheme(final String bgPath) {
        resetTouch();
        // 开始创建背景图片
        Bitmap bg = imageLoader.load(bgPath);
        if (bg != null) {
            pageManager.setBackground(bg);
            if (ready) {
                pageManager.drawPage(currentCanvas);
                pageManager.drawPage(nextCanvas);
                postInvalidate();
            }
        }
    }

    @Override
    public void setBitmaps(Bitmap bm1, Bitmap bm2) {
        currentBitmap = bm1;
        nextBitmap = bm2;
    }

    @Override
    protected void drawNextPage(Canvas canvas) {
        // 绘制下一页
        canvas.save();
        // On a right-side turn, the next page shows only inside the strip that the current page
        // has uncovered. On a left-side turn, it shows outside the strip that the current page
        // occupies.
        if (touchX > viewWidth >> 1) {
            canvas.clipPath(curlPath);
            canvas.drawBitmap(nextBitmap, 0, 0, null);
        } else {
            // From API 28, clipPath accepts only INTERSECT and DIFFERENCE. On a canvas clipped
            // only to its full bounds, XOR on older versions covers the same area as DIFFERENCE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                canvas.clipPath(curlPath, Region.Op.DIFFERENCE);
            } else {
                canvas.clipPath(curlPath, Region.Op.XOR);
            }
            canvas.drawBitmap(nextBitmap, 0, 0, null);
        }
        try {
            canvas.restore();
        } catch (Exception e) {
        }
    }

    /**
     * 准备阶段
     */
    @Override
    protected void prepareFrame() {

    }

    /**
     * 绘制阴影
     */
    @Override
    protected void drawShadow(Canvas canvas) {
        canvas.save();
        // The shadow is 10 px wide and centred on the moving edge: viewWidth + scrollOffset on the
        // right, scrollOffset on the left. For example, with a width of 1080 and an offset of
        // -300, the bounds are 775 to 785.
        GradientDrawable cur = touchX > viewWidth >> 1 ? rightShadow : leftShadow;
        int start = touchX > viewWidth >> 1 ? viewWidth : 0;
        cur.setBounds((int) (start + scrollOffset - 5), 0, (int) (start + scrollOffset + 5), viewHeight);
        cur.draw(canvas);
        try {
            canvas.restore();
        } catch (Exception e) {
        }
    }

    @Override
    protected void startScroll() {
        // 根据落点设置翻页还是返回
        int dx;
        // Right side: the scroller runs from the edge at viewWidth + scrollOffset to 0 over 700
        // ms, which computeScroll turns into a final scrollOffset of -viewWidth. For example, a
        // width of 1080 and an offset of -200 start at 880 with dx -880. Left side: it runs from
        // scrollOffset to viewWidth.
        if (touchX > viewWidth / 2) {
            //右边翻页
            dx = (int) -(viewWidth + scrollOffset);
            scroller.startScroll((int) (viewWidth + scrollOffset), (int) touchPoint.y, dx, 0, 700);
        } else {
            //左边翻页
            dx = (int) (viewWidth - scrollOffset);
            scroller.startScroll((int) scrollOffset, (int) touchPoint.y, dx, 0, 700);
        }
    }

    /**
     * 绘制覆盖效果
     */
    @Override
    protected void drawOverlay(Canvas canvas) {

    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // This maps the scroller's x back into scrollOffset with the same side test that the
        // drawing uses. For example, on the right side currX 0 gives -viewWidth, which takes the
        // current page fully off screen.
        if (scroller.computeScrollOffset()) {
            float currX = scroller.getCurrX();
            float currY = scroller.getCurrY();
            if (touchX > viewWidth >> 1) {
                scrollOffset = -(viewWidth - currX);
            } else {
                scrollOffset = currX;
            }
            touchPoint.y = currY;
            postInvalidate();
        }
    }

    @Override
    protected void stopScroll() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    /**
     * 绘制当前页
     */
    @Override
    protected void drawCurrentPage(Canvas canvas) {
        // The path is rebuilt on every frame. drawNextPage clips with this same path, so the two
        // must stay in this order.
        curlPath.reset();

        canvas.save();
        // Right side: the strip from viewWidth + scrollOffset to viewWidth is cut out, and the
        // current page is drawn shifted by scrollOffset, which is negative while dragging left.
        if (touchX > viewWidth >> 1) {
            curlPath.moveTo(viewWidth + scrollOffset, 0);
            curlPath.lineTo(viewWidth + scrollOffset, viewHeight);
            curlPath.lineTo(viewWidth, viewHeight);
            curlPath.lineTo(viewWidth, 0);
            curlPath.lineTo(viewWidth + scrollOffset, 0);
            curlPath.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                canvas.clipPath(curlPath, Region.Op.DIFFERENCE);
            } else {
                canvas.clipPath(curlPath, Region.Op.XOR);
            }
            canvas.drawBitmap(currentBitmap, scrollOffset, 0, null);
        } else {
            // Left side: the current page is clipped to the strip from scrollOffset to the right
            // border and drawn shifted right by scrollOffset.
            curlPath.moveTo(scrollOffset, 0);
            curlPath.lineTo(scrollOffset, viewHeight);
            curlPath.lineTo(viewWidth, viewHeight);
            curlPath.lineTo(viewWidth, 0);
            curlPath.lineTo(scrollOffset, 0);
            curlPath.close();
            canvas.clipPath(curlPath);
            canvas.drawBitmap(currentBitmap, scrollOffset, 0, null);
        }
        try {
            canvas.restore();
        } catch (Exception e) {
        }
    }

    @Override
    protected void settlePage() {
        // Animates touchPoint.x to viewWidth on the right side or to 0 on the left, over 300 ms.
        // In both cases computeScroll ends with scrollOffset at 0, so the current page returns to
        // rest.
        int dx = touchX > viewWidth / 2 ? (int) (viewWidth - touchPoint.x) : (int) -touchPoint.x;
        scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, dx, 0, 300);
    }

}
