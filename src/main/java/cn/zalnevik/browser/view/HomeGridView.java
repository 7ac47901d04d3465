/*
 * A GridView whose items can be reordered by long-press dragging. When the handler allows it, a
 * long click snapshots the pressed item into a bitmap and shows it in a floating window through
 * WindowManager, centered on the last ACTION_DOWN point. onTouchEvent then moves that window with
 * the finger and asks the ShortcutAdapter to move the item whenever the finger enters another
 * cell. On up or cancel it saves the order and removes the floating view. setHomeBack must be
 * called before any touch or long click, and the adapter must be a ShortcutAdapter.
 */
package cn.zalnevik.browser.view;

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

import cn.zalnevik.browser.adapter.ShortcutAdapter;

/**
 * 主页GridView
 */

public class HomeGridView extends GridView {

    /**
     * True only between a granted long click and the next ACTION_UP or ACTION_CANCEL; MOVE and UP events are
     * ignored for dragging otherwise.
     */
    private boolean dragging = false;
    /**
     * The adapter position the dragged item occupies now; it is advanced after each move so the
     * next move starts from there.
     */
    private int dragPosition = -1;

    /**
     * Used to add, move and remove the floating drag image at screen coordinates.
     */
    private WindowManager windowManager;
    /**
     * Reused and mutated for every drag instead of being rebuilt.
     */
    private WindowManager.LayoutParams dragParams;
    /**
     * A single ImageView reused across drags; its tag records whether it is currently attached to
     * the window manager.
     */
    private ImageView dragView;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, recorded only while dragging is allowed; the
     * long click centers the floating image on them.
     */
    private int downX;
    private int downY;

    /**
     * isDragAllowed gates both the long-click drag start and all touch tracking; onDragDenied is
     * called when a long click happens while dragging is not allowed.
     */
    interface HomeBackHandler {
        boolean isDragAllowed();

        void onDragDenied();
    }

    /**
     * Dereferenced on every touch and long click without a null check.
     */
    private HomeBackHandler homeBackHandler;

    public HomeGridView(Context context) {
        super(context);
        initDragView();
    }

    public HomeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragView();
    }

    public HomeGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragView();
    }

    /**
     * Every constructor calls this, so the long-click listener, the reusable image view and the
     * window manager are ready before any touch.
     */
    public void initDragView() {
        this.setOnItemLongClickListener(longClickListener);
        dragView = new ImageView(getContext());
        // tag: 0 is not shown; 1 is shown.
        dragView.setTag(0);
        dragParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            if (homeBackHandler.isDragAllowed()) {
                dragPosition = position;

                // Destroying and then re-enabling the drawing cache forces a fresh snapshot.
                // createBitmap copies it, so the image stays valid after the cache changes.
                view.destroyDrawingCache();
                view.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());

                dragParams.gravity = Gravity.TOP | Gravity.LEFT;
                // The floating image is 10% larger than the item: a 200x240 px item gives a
                // 220x264 window.
                dragParams.width = (int) (bitmap.getWidth() * 1.1f);
                dragParams.height = (int) (bitmap.getHeight() * 1.1f);
                // Centers the image on the press point: downX 500 with width 220 gives x = 390.
                dragParams.x = HomeGridView.this.downX - dragParams.width / 2;
                dragParams.y = HomeGridView.this.downY - dragParams.height / 2;

                // Not focusable and not touchable, so touches still fall through to this grid. The
                // screen stays on during the drag. Layout-in-screen makes x and y match the raw
                // touch coordinates.
                dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                dragParams.format = PixelFormat.TRANSLUCENT;
                dragParams.windowAnimations = 0;

                // A view still attached from an earlier drag is removed first, because
                // WindowManager rejects adding a view that is already added.
                int currentTag = (int) dragView.getTag();
                if (currentTag == 1) {
                    windowManager.removeView(dragView);
                    dragView.setTag(0);
                }

                dragView.setImageBitmap(bitmap);
                windowManager.addView(dragView, dragParams);

                dragView.setTag(1);
                dragging = true;
                ((ShortcutAdapter) HomeGridView.this.getAdapter()).setSelectedPosition(position);

            } else {
                homeBackHandler.onDragDenied();
            }

            // Returns true even when the drag is denied, consuming the long click so no item click
            // follows it.
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While dragging is not allowed, events skip all tracking and go straight to the
        // superclass.
        if (homeBackHandler.isDragAllowed()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Raw coordinates are kept because the floating window is placed in screen space.
                downX = (int) ev.getRawX();
                downY = (int) ev.getRawY();

            } else if (ev.getAction() == MotionEvent.ACTION_MOVE && dragging) {
                // Recenters the image under the finger using the image view's measured size.
                dragParams.x = (int) (ev.getRawX() - dragView.getWidth() / 2);
                dragParams.y = (int) (ev.getRawY() - dragView.getHeight() / 2);
                windowManager.updateViewLayout(dragView, dragParams);

                // pointToPosition takes view-local coordinates and returns -1 over gaps between
                // cells. For example, moving from cell 2 into cell 5 calls moveItem(2, 5) and sets
                // dragPosition to 5.
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != -1 && position != dragPosition) {
                    ((ShortcutAdapter) this.getAdapter()).moveItem(dragPosition, position);
                    dragPosition = position;
                }

            } else if ((ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL) && dragging) {
                ((ShortcutAdapter) this.getAdapter()).saveShortcuts();
                // Removes the floating image only if it is attached, then ends the drag.
                int currentTag = (int) dragView.getTag();
                if (currentTag == 1) {
                    windowManager.removeView(dragView);
                    dragView.setTag(0);
                }
                dragging = false;
            }
        }

        // Always forwards to the superclass, which keeps scrolling, clicks and long-click
        // detection working.
        return super.onTouchEvent(ev);
    }

    public void setHomeBack(HomeBackHandler homeBackHandler) {
        this.homeBackHandler = homeBackHandler;
    }
}
