/*
 * Shows a dialog with a title, four text fields and three buttons, built from a supplied or
 * inflated view. The constructor sets the content, finds the views, sizes the container to the
 * screen and wires the buttons, in that order. In onClick, confirm calls the listener and then
 * closes, the extra button makes the third and fourth fields visible, and cancel just closes. The
 * confirm listener uses the interface declared in ChoiceDialog.
 */
package cn.zalnevik.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;

/**
 * 一个输入对话框，可设置标题及四个输入框，三个按钮
 */
public class InputDialog extends Dialog implements View.OnClickListener {

    private Context context;

    //标题
    private TextView titleView;

    //四个输入框
    private EditText firstInput;
    private EditText secondInput;
    private EditText thirdInput;
    private EditText fourthInput;

    //三个按钮，其中 extraButton 显示后两个输入框
    private TextView cancelButton;
    private TextView extraButton;
    private TextView confirmButton;

    //布局
    private LinearLayout container;

    //依赖一个contentView
    private View contentView;

    //确认监听器
    private ChoiceDialog.OnConfirmListener listener;

    public InputDialog(Context context) {
        this(context, 0, null);
    }

    /**
     * A themeResId of 0 selects R.style.BaseDialog, and a null contentView inflates dialog_input;
     * a supplied view must provide every ID used in findViews.
     */
    public InputDialog(Context context, int themeResId, View contentView) {
        super(context, themeResId == 0 ? R.style.BaseDialog : themeResId);

        this.contentView = contentView;
        this.context = context;

        if (contentView == null)
            this.contentView = View.inflate(this.context, R.layout.dialog_input, null);

        setupContentView();
        findViews();
        setupLayout();
        setupListeners();
    }

    /**
     * The context is cast to Activity, so the dialog must be built from an Activity; the result is
     * the width in pixels.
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
        container = contentView.findViewById(R.id.input_container);
        titleView = contentView.findViewById(R.id.input_title);
        firstInput = contentView.findViewById(R.id.input_first_input);
        secondInput = contentView.findViewById(R.id.input_second_input);
        thirdInput = contentView.findViewById(R.id.input_third_input);
        fourthInput = contentView.findViewById(R.id.input_fourth_input);
        cancelButton = contentView.findViewById(R.id.input_cancel_button);
        extraButton = contentView.findViewById(R.id.extra_button);
        confirmButton = contentView.findViewById(R.id.input_confirm_button);
    }

    /**
     * For example, a 720 px wide screen gives a container 612 px wide.
     */
    private void setupLayout() {
        //宽度占屏幕的 85%
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void setupListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        extraButton.setOnClickListener(this);
    }

    /*************** get & set *************/
    public void setListener(ChoiceDialog.OnConfirmListener listener) {
        // Must be set before the user can press confirm, since onClick calls it directly.
        this.listener = listener;
    }

    public String getFirstText() {
        return firstInput.getText().toString();
    }

    public void setFirstText(String text) {
        firstInput.setText(text);
    }

    public String getSecondText() {
        return secondInput.getText().toString();
    }

    public void setSecondText(String text) {
        secondInput.setText(text);
    }

    public String getThirdText() {
        return thirdInput.getText().toString();
    }

    public void setThirdText(String text) {
        thirdInput.setText(text);
    }

    public String getFourthText() {
        return fourthInput.getText().toString();
    }

    public void setFourthText(String text) {
        fourthInput.setText(text);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Nothing hides these fields again, so pressing the extra button more than once has no further
     * effect.
     */
    public void showLastInputs() {
        thirdInput.setVisibility(View.VISIBLE);
        fourthInput.setVisibility(View.VISIBLE);
    }

    /*************** 监听方法 *************/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_confirm_button:
                // The listener runs before dismiss, so it can read all four fields through the
                // getters.
                listener.onConfirm();
                dismiss();
                break;
            case R.id.extra_button:
                showLastInputs();
                break;
            case R.id.input_cancel_button:
                dismiss();
                break;
        }
    }
}
