/*
 * Shows a translucent one-line tip near the bottom of the screen as soon as it is constructed, and
 * dismisses it by itself after five seconds. The constructor inflates the layout, styles and sizes
 * the popup, shows it and starts the timer. The getters expose inner views of the shown tip.
 */
package cn.zalnevik.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.ScreenUtils;

public class TipPopup extends PopupWindow {
    private View root;

    public TipPopup(Context context, int msgRes, View view) {
        root = LayoutInflater.from(context).inflate(R.layout.part_tip, null);
        // mutate() keeps the alpha change from reaching other views that share this drawable; 159
        // out of 255 is about 62% opaque.
        root.getBackground().mutate().setAlpha(159);
        ((TextView) root.findViewById(R.id.tip_message)).setText(msgRes);
        ((ImageView) root.findViewById(R.id.tip_icon)).setColorFilter(Color.WHITE);

        setContentView(root);

        // The tip is 90% of the screen width and 46 dp tall.
        setWidth(((int) (ScreenUtils.getScreenWidth() * 0.9)));
        setHeight(ScreenUtils.dpToPxRounded(46F));
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.PopupOptions);

        // With BOTTOM gravity, the y offset is measured upward from the bottom edge. Here it is
        // the available height plus 64 dp.
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, ScreenUtils.getAvailableHeight(context) + ScreenUtils.dpToPxRounded(64F));

        // auto dismiss
        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                dismiss();
            }
        }.start();
    }

    public View getTitleView() {
        return root.findViewById(R.id.tip_content);
    }

    public View getIconView() {
        return root.findViewById(R.id.tip_icon);
    }
}
