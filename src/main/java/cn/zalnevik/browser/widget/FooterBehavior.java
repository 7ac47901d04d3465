/*
 * A CoordinatorLayout behavior for a bottom view. While AppState reports the bottom bar hidden,
 * the view depends on the AppBarLayout and moves down by as much as the app bar has moved up.
 * Otherwise both callbacks use the default behavior. AppState is read on every call, so a change
 * to it takes effect on the next layout pass.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import cn.zalnevik.model.prefs.AppState;

public class FooterBehavior extends CoordinatorLayout.Behavior<View> {
  private float lastTranslation = -1f;

  public FooterBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
    if (AppState.isBottomBarHidden()) {
      return dependency instanceof AppBarLayout;
    } else {
      return super.layoutDependsOn(parent, child, dependency);
    }
  }

  @Override
  public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
    if (AppState.isBottomBarHidden()) {
      // For example, when the app bar has scrolled to y = −56, the footer moves down 56 pixels.
      // Returning true tells the layout that the child changed.
      child.setTranslationY(Math.abs(dependency.getY()));
      return true;
    } else {
      return super.onDependentViewChanged(parent, child, dependency);
    }
  }
}
