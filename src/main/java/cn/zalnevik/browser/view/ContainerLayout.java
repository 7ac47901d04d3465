/*
 * A CoordinatorLayout that adds no behavior of its own; its three constructors pass straight to
 * the superclass so it can be created in code or inflated from XML.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;

/**
 * 应用容器布局
 */

public class ContainerLayout extends CoordinatorLayout {

    public ContainerLayout(Context context) {
        super(context);
    }

    public ContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
