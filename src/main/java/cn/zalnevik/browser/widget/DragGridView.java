/*
 * Lets a ThemeAdapter's items be reordered by dragging. Touch-down records the raw screen point. A
 * long press snapshots the item into a bitmap and shows it 1.2 times larger in a separate window
 * centered on the finger. Each move shifts that overlay, and when the finger is over another cell
 * the adapter moves the item there. Up or cancel saves the order and removes the overlay. The
 * adapter is cast to ThemeAdapter, and the image tag (0 or 1) records whether the overlay is
 * attached to the WindowManager.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.zalnevik.browser.adapter.ThemeAdapter;

/**
 * Grid view whose items can be reordered by long-press dragging.
 */
public class DragGridView extends GridView {
    private boolean dragging = false;
    /**
     * downX and downY are raw screen coordinates, because the overlay window is placed in screen
     * terms and not relative to the grid.
     */
    private int downX;
    private int downY;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragParams;
    private ImageView dragImage;
    /**
     * Holds the item's current position while dragging, so it follows the item as moveItem shifts
     * it.
     */
    private int dragPosition = -1;
    private OnItemLongClickListener longClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            DragGridView.this.dragPosition = position;
            // The old cache is dropped first so the snapshot shows the item as it looks now.
            // createBitmap then makes a separate bitmap for the overlay.
            view.destroyDrawingCache();
            view.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            DragGridView.this.dragParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The overlay is 1.2 times the item: a 100×80 item gives 120×96, and x becomes downX −
            // 60, which centers it on the touch point.
            DragGridView.this.dragParams.width = (int) (1.2F * (float) bitmap.getWidth());
            DragGridView.this.dragParams.height = (int) (1.2F * (float) bitmap.getHeight());
            DragGridView.this.dragParams.x = DragGridView.this.downX - DragGridView.this.dragParams.width / 2;
            DragGridView.this.dragParams.y = DragGridView.this.downY - DragGridView.this.dragParams.height / 2;
            // The overlay can't take focus or touches, so the rest of the gesture still reaches
            // this grid.
            DragGridView.this.dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            DragGridView.this.dragParams.format = PixelFormat.TRANSLUCENT;
            DragGridView.this.dragParams.windowAnimations = 0;
            // An overlay still attached from an earlier drag is removed first, so the same view is
            // never added to the window twice.
            if (((Integer)DragGridView.this.dragImage.getTag()) == 1) {
                DragGridView.this.windowManager.removeView(DragGridView.this.dragImage);
                DragGridView.this.dragImage.setTag(Integer.valueOf(0));
            }

            DragGridView.this.dragImage.setImageBitmap(bitmap);
            DragGridView.this.windowManager.addView(DragGridView.this.dragImage, DragGridView.this.dragParams);
            DragGridView.this.dragImage.setTag(Integer.valueOf(1));
            DragGridView.this.dragging = true;

            ((ThemeAdapter) (DragGridView.this.getAdapter())).setSelectedIndex(position);
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    };

    public DragGridView(Context context) {
        super(context);
        this.initDragView();
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initDragView();
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initDragView();
    }

    public void initDragView() {
        this.setOnItemLongClickListener(this.longClickListener);
        this.dragImage = new ImageView(this.getContext());
        this.dragImage.setTag(0);
        this.dragParams = new WindowManager.LayoutParams();
        this.windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = (int) ev.getRawX();
            this.downY = (int) ev.getRawY();
        } else if ((ev.getAction() == MotionEvent.ACTION_MOVE) && this.dragging) {
            // The overlay's own measured size is used to center it under the finger.
            this.dragParams.x = (int) (ev.getRawX() - (float) (this.dragImage.getWidth() / 2));
            this.dragParams.y = (int) (ev.getRawY() - (float) (this.dragImage.getHeight() / 2));
            this.windowManager.updateViewLayout(this.dragImage, this.dragParams);
            // pointToPosition needs coordinates relative to the view, so getX and getY are used
            // here, not the raw values. -1 means the finger is not over any cell.
            int position = this.pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != -1 && position != this.dragPosition) {
                ((ThemeAdapter) (this.getAdapter())).moveItem(this.dragPosition, position);
                this.dragPosition = position;
            }
        } else if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
                && this.dragging) {
            ((ThemeAdapter) (this.getAdapter())).saveItems();
            // The new order is saved only when the gesture ends. The overlay is detached only if
            // it is attached.
            if (((Integer) this.dragImage.getTag()) == 1) {
                this.windowManager.removeView(this.dragImage);
                this.dragImage.setTag(0);
            }

            this.dragging = false;
        }

        // Every event still reaches GridView, which keeps its scrolling, click and long-press
        // detection working during and around a drag.
        return super.onTouchEvent(ev);
    }
}
