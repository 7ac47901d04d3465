/*
 * Shows a seek bar together with a text label that is formatted from a string resource. A drag by
 * the user updates the label and sends the new progress to the listener. A change made through
 * setProgress updates only the label, because the change handler ignores changes that do not come
 * from the user. Both paths format the label with the same pattern, so setFormatResource must run
 * before setProgress or any drag.
 */
package cn.zalnevik.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;

/**
 * 一个带滑块的对话框，显示滑块的数值并通知监听器
 */
public class SeekBarDialog extends Dialog {

    private Context context;

    //显示滑块位置
    private TextView textView;

    //滑块
    private SeekBar seekBar;

    //布局
    private LinearLayout container;

    //依赖一个contentView
    private View contentView;

    //格式化字符串
    private String format;

    //对外部获取滑块信息的监听器
    private OnProgressListener listener;

    public SeekBarDialog(Context context) {
        this(context, 0, null);
    }

    /**
     * A themeResId of 0 selects R.style.BaseDialog, and a null contentView inflates
     * dialog_seekbar.
     */
    public SeekBarDialog(Context context, int themeResId, View contentView) {
        super(context, themeResId == 0 ? R.style.BaseDialog : themeResId);

        this.contentView = contentView;
        this.context = context;

        if (this.contentView == null)
            this.contentView = View.inflate(this.context, R.layout.dialog_seekbar, null);

        setupContentView();
        findViews();
        setupLayout();
        setupSeekBar();
    }

    /**
     * The context is cast to Activity, so the dialog needs an Activity context.
     */
    private static int getScreenWidth(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    private void setupContentView() {
        setContentView(contentView);
    }

    private void findViews() {
        container = contentView.findViewById(R.id.seekbar_container);
        textView = contentView.findViewById(R.id.seekbar_count);
        seekBar = this.contentView.findViewById(R.id.seekbar);
    }

    /**
     * For example, a 1080 px wide screen gives a container width of 918 px.
     */
    private void setupLayout() {
        //宽度占屏幕的 85%
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made in code, such as setProgress, stop here, so the listener hears only
                // user drags.
                if (!fromUser)
                    return;
                // setListener must have been called before the user first drags the bar.
                listener.onProgressChanged2(progress);
                // The format must hold one integer placeholder such as %d to take the progress
                // value.
                textView.setText(String.format(format, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setFormatResource(int resId) {
        format = ResourceUtils.getString2(resId);
    }

    public void setListener(OnProgressListener listener) {
        this.listener = listener;
    }

    /**
     * After this the bar runs from 0 to max, for example 0 to 5 when SettingDialog passes 5.
     */
    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        textView.setText(String.format(format, progress));
    }

    /********************** 接口 ***********************/
    public interface OnProgressListener {
        void onProgressChanged2(int progress);
    }
}
