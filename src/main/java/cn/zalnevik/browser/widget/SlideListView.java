/*
 * A ListView whose rows can be swiped sideways to remove them. dispatchTouchEvent records the row
 * under touch-down and switches to swipe mode once the finger moves far or fast enough
 * horizontally. It then cancels the list's own press handling. While swiping, onTouchEvent scrolls
 * the row's content with the finger. On release it slides the row off screen or snaps it back,
 * based on velocity or distance. computeScroll drives the slide and, when it ends, resets the row
 * and calls the SlideRemoveListener with the direction and position.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Scroller;

public class SlideListView extends ListView {
  /**
   * Read once at construction, this width sets both the slide-off distance and the one-third
   * threshold.
   */
  private int screenWidth;
  private int touchSlop;
  private int downX;
  private int downY;
  private SlideDirection swipeDirection;
  private View touchedView;
  /**
   * The adapter position under the touch-down, later passed to the listener when the row has slid
   * off.
   */
  private int pointerPosition;
  private boolean swiping = false;
  private VelocityTracker velocityTracker;
  private SlideListView.SlideRemoveListener removeListener;
  private Scroller scroller;

  public SlideListView(Context context) {
    this(context, null);
  }

  public SlideListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlideListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    this.screenWidth = wm.getDefaultDisplay().getWidth();
    this.scroller = new Scroller(context);
    this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
  }

  private void slideRight() {
    this.swipeDirection = SlideDirection.RIGHT;
    // The row content ends at scrollX −screenWidth, which moves it right off screen. For example,
    // with width 1080 and scrollX −200, dist is 880, and that number is also the duration in ms.
    int dist = this.screenWidth + this.touchedView.getScrollX();
    this.scroller
        .startScroll(this.touchedView.getScrollX(), 0, -dist, 0, Math.abs(dist));
    this.postInvalidate();
  }

  private void trackVelocity(MotionEvent event) {
    if (this.velocityTracker == null) {
      this.velocityTracker = VelocityTracker.obtain();
    }

    this.velocityTracker.addMovement(event);
  }

  private void slideLeft() {
    this.swipeDirection = SlideDirection.LEFT;
    // The row content ends at scrollX +screenWidth. For example, scrollX 400 on a width of 1080
    // gives dist 680, moving the row left off screen over 680 ms.
    int dist = this.screenWidth - this.touchedView.getScrollX();
    this.scroller.startScroll(this.touchedView.getScrollX(), 0, dist, 0, Math.abs(dist));
    this.postInvalidate();
  }

  private void settleSwipe() {
    // The threshold is one third of the screen, 360 pixels at a width of 1080. A shorter drag
    // snaps back at once, with no animation and no removal.
    if (this.touchedView.getScrollX() >= this.screenWidth / 3) {
      this.slideLeft();
    } else if (this.touchedView.getScrollX() <= -this.screenWidth / 3) {
      this.slideRight();
    } else {
      this.touchedView.scrollTo(0, 0);
    }
  }

  private void releaseVelocityTracker() {
    if (this.velocityTracker != null) {
      this.velocityTracker.recycle();
      this.velocityTracker = null;
    }
  }

  private int getScrollVelocity() {
    // Velocity is in pixels per second. The tracker obtained on touch-down must still exist when
    // this runs.
    this.velocityTracker.computeCurrentVelocity(1000);
    return (int) this.velocityTracker.getXVelocity();
  }

  public void computeScroll() {
    // The framework calls computeScroll while drawing, and postInvalidate keeps frames coming
    // until the Scroller finishes. At the end, the row's scroll resets to 0 because the view is
    // reused for another item. The listener must be set by then, since it is called without a
    // check.
    if (this.scroller.computeScrollOffset()) {
      this.touchedView.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
      this.postInvalidate();
      if (this.scroller.isFinished()) {
        this.touchedView.scrollTo(0, 0);
        this.removeListener.onSlideRemove(this.swipeDirection, this.pointerPosition);
      }
    }

  }

  public boolean dispatchTouchEvent(MotionEvent event) {
    switch(event.getAction()) {
      case MotionEvent.ACTION_MOVE:
        {
          int velocity = this.getScrollVelocity();
          // && binds tighter than ||. A swipe starts on a fling faster than 600 px/s, or on a
          // horizontal move past the touch slop while the vertical move stays inside it.
          if (!this.swiping && (Math.abs(velocity) > 600
              || Math.abs(event.getX() - (float) this.downX) > (float) this.touchSlop
              && Math.abs(event.getY() - (float) this.downY) < (float) this.touchSlop)) {
            this.swiping = true;
            if (this.pointerPosition != AdapterView.INVALID_POSITION) {
              // The list's own press and long-press handling ends once the swipe takes over.
              MotionEvent cancelEvent = MotionEvent.obtain(event);
              cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
              super.onTouchEvent(cancelEvent);
              cancelEvent.recycle();
            }
          }
          break;
        }
      case MotionEvent.ACTION_DOWN:
        // The tracker is obtained here and released on up or cancel. Move events rely on it.
        this.trackVelocity(event);
        // While an earlier slide is still animating, a new touch goes straight to the list and
        // keeps the earlier row and position.
        if (!this.scroller.isFinished()) {
          return super.dispatchTouchEvent(event);
        }

        this.downX = (int) event.getX();
        this.downY = (int) event.getY();
        this.pointerPosition = this.pointToPosition(this.downX, this.downY);
        if (this.pointerPosition == AdapterView.INVALID_POSITION) {
          return super.dispatchTouchEvent(event);
        }

        // Child views are indexed from the first visible row, so the adapter position is converted
        // to a child index.
        this.touchedView = this.getChildAt(this.pointerPosition - this.getFirstVisiblePosition());
        break;
      case MotionEvent.ACTION_UP:
        {
          // Released after the list has handled the up, so a swipe can still read its velocity.
          boolean handled = super.dispatchTouchEvent(event);
          this.swiping = false;
          this.releaseVelocityTracker();
          return handled;
        }
      case MotionEvent.ACTION_CANCEL:
        // A gesture cancelled mid-swipe puts the row back at rest.
        if (this.swiping && this.touchedView != null) {
          this.touchedView.scrollTo(0, 0);
        }
        this.swiping = false;
        this.releaseVelocityTracker();
        break;
    }

    return super.dispatchTouchEvent(event);
  }

  public boolean onTouchEvent(MotionEvent event) {
    boolean ret;
    // Only a swipe that began on a row is handled here. Everything else gets normal ListView
    // behavior.
    if (this.swiping && this.pointerPosition != AdapterView.INVALID_POSITION) {
      ret = true;
      this.trackVelocity(event);
      int action = event.getAction();
      int eventX = (int) event.getX();
      switch (action) {
        case MotionEvent.ACTION_MOVE:
          // dx is positive when the finger moves left, and scrollBy with a positive x shifts the
          // content left, so the row follows the finger. downX is moved forward so each step is
          // incremental.
          int dx = this.downX - eventX;
          this.downX = eventX;
          this.touchedView.scrollBy(dx, 0);
          break;
        case MotionEvent.ACTION_UP:
          int velocity = this.getScrollVelocity();
          // Positive velocity means the finger moved right, so the row slides right. A slower
          // release falls back to the distance rule in settleSwipe.
          if (velocity > 600) {
            this.slideRight();
          } else if (velocity < -600) {
            this.slideLeft();
          } else {
            this.settleSwipe();
          }

          this.releaseVelocityTracker();
          this.swiping = false;
          break;
        default:
          break;
      }
    } else {
      ret = super.onTouchEvent(event);
    }

    return ret;
  }

  public void setRemoveListener(SlideRemoveListener listener) {
    this.removeListener = listener;
  }

  /**
   * Called once a swiped row has finished sliding off, with the direction and the adapter position
   * of that row.
   */
  public interface SlideRemoveListener {
    void onSlideRemove(SlideDirection direction, int position);
  }

  public enum SlideDirection {
    LEFT,
    RIGHT
  }
}
