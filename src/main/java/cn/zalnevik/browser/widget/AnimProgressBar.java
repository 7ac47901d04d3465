/*
 * Draws a progress strip as a filled rectangle whose width follows the progress value. setProgress
 * maps the input onto a 0–100 square-root curve, turns it into a pixel width from the measured
 * width, and animates drawWidth there over 100 ms. The bar fades in when new progress arrives
 * while it is faded, and fades out when an animation ends at 100. Progress is saved and restored
 * through a Bundle, and the color and animation flag come from styled attributes.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;

public class AnimProgressBar extends View {
  /**
   * Starting at 100 means the first value below 100 counts as a decrease in setProgress.
   */
  private int progress = 100;
  private int progressColor;
  private boolean animateEnabled = true;
  private int drawWidth = 0;
  private final Interpolator linearInterpolator = new LinearInterpolator();
  private final Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
  private final Paint paint = new Paint();
  private final Rect bounds = new Rect();

  public AnimProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.readAttributes(context, attrs);
  }

  public AnimProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.readAttributes(context, attrs);
  }

  private void fadeIn() {
    this.animate().alpha(1.0f).setDuration(50L).setInterpolator(this.linearInterpolator).start();
  }

  private void animateWidth(final int start, final int maxWidth, final int delta) {
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, start 0 and delta 300 at interpolated time 0.5 give a width of 150.
        int newWidth = start + (int) (delta * interpolatedTime);

        // A width past maxWidth is skipped, so the last width inside the view stays drawn.
        if (newWidth <= maxWidth) {
          AnimProgressBar.this.drawWidth = newWidth;
          AnimProgressBar.this.invalidate();
        }

        // The fade-out runs only on the final frame (within 0.0005 of the end) and only once
        // progress has reached 100.
        if (1.0f - interpolatedTime < 5.0E-4 && progress >= 100) {
          fadeOut();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return false;
      }
    };
    a.setDuration(100L);
    a.setInterpolator(this.accelerateInterpolator);
    this.startAnimation(a);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AnimProgressBar, 0, 0);

    try {
      // Index 1 is the color and index 0 is the animate flag. Here the animate flag defaults to
      // false, which replaces the field's initial true.
      this.progressColor = a.getColor(1, ResourceUtils.getColor(2131099672));
      this.animateEnabled = a.getBoolean(0, false);
    } finally {
      a.recycle();
    }
  }

  private void fadeOut() {
    this.animate().alpha(0.0f).setDuration(50L).setInterpolator(this.linearInterpolator).start();
  }

  public int getProgress() {
    return this.progress;
  }

  protected void onDraw(Canvas canvas) {
    this.paint.setColor(this.progressColor);
    this.paint.setStrokeWidth(10.0f);
    // The right edge is recomputed on every draw from drawWidth. Top and bottom are set only in
    // setProgress, so the rectangle has no height before the first call.
    this.bounds.right = this.bounds.left + this.drawWidth;
    canvas.drawRect(this.bounds, this.paint);
  }

  protected void onRestoreInstanceState(Parcelable parcelable) {
    Parcelable state = parcelable;
    if (parcelable instanceof Bundle) {
      Bundle bundle = (Bundle)parcelable;
      this.progress = bundle.getInt("progressState");
      state = bundle.getParcelable("instanceState");
    }

    super.onRestoreInstanceState(state);
  }

  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    bundle.putInt("progressState", this.progress);
    return bundle;
  }

  public void setProgress(int progress) {
    int progressToSet = progress;
    if (progress < 0) {
      progressToSet = 0;
    } else if (progress < 100) {
      // Below 100 the value is mapped to 10·√p and cut to an int: 1 gives 10, 25 gives 50, 81
      // gives 90 and 99 gives 99. Early progress therefore moves the bar quickly.
      progressToSet = (int)(10.0D * Math.sqrt(progress));
    } else if (progress >= 100) {
      progressToSet = 100;
    }

    if (this.getAlpha() < 1.0F) {
      this.fadeIn();
    }

    int maxWidth = this.getMeasuredWidth();
    this.bounds.left = 0;
    this.bounds.top = 0;
    this.bounds.bottom = this.getBottom() - this.getTop();
    // When the value drops and animation is off, drawWidth resets to 0, so the bar regrows from
    // the left instead of shrinking from its current width.
    if (progressToSet < this.progress && !this.animateEnabled) {
      this.drawWidth = 0;
    } else if (progressToSet == this.progress && progressToSet == 100) {
      this.fadeOut();
    }

    this.progress = progressToSet;
    // For example, a measured width of 1080 at value 50 gives a target of 540 pixels.
    int targetWidth = maxWidth * progressToSet / 100;
    int delta = targetWidth - this.drawWidth;
    if (delta != 0) {
      this.animateWidth(this.drawWidth, maxWidth, delta);
    }

  }
}
