/*
 * Shows a dialog whose title, message, two inputs and neutral button appear only when their
 * setters run, because each setter also makes its view visible. The confirm and negative button
 * texts can be changed, and the negative button can be hidden without shifting the others. onClick
 * reports button presses to an optional three-method action listener and an optional confirm-only
 * listener. Confirm and negative close the dialog in every case, but neutral closes it only when
 * an action listener is set.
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
 * 一个自定义对话框，可以设置标题、描述文本，与两输入框和最多三个按钮
 */
public class EditDialog extends Dialog implements View.OnClickListener {

    private Context context;

    //标题
    private TextView titleView;

    //描述
    private TextView messageView;

    //两个输入框
    private EditText firstInput;
    private EditText secondInput;

    //最多三个按钮
    private TextView negativeButton;
    private TextView neutralButton;
    private TextView confirmButton;

    //布局
    private LinearLayout container;

    //依赖一个contentView
    private View contentView;

    //确认按钮的监听器
    private OnConfirmListener confirmListener;

    //三个按钮的监听器
    private OnActionListener actionListener;
    private OnNeutralListener neutralListener;

    public EditDialog(Context context) {
        this(context, 0, null);
    }

    /**
     * A themeResId of 0 selects R.style.BaseDialog, and a null contentView inflates
     * dialog_confirm_edit; a supplied view must contain the IDs used in findViews.
     */
    public EditDialog(Context context, int themeResId, View contentView) {
        super(context, themeResId == 0 ? R.style.BaseDialog : themeResId);

        this.contentView = contentView;
        this.context = context;

        if (contentView == null)
            this.contentView = View.inflate(this.context, R.layout.dialog_confirm_edit, null);

        setupContentView();
        findViews();
        setupLayout();
        setupListeners();
    }

    /**
     * The context is cast to Activity, so the dialog needs an Activity context; the result is the
     * display width in pixels.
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
        container = contentView.findViewById(R.id.edit_container);
        titleView = contentView.findViewById(R.id.edit_title);
        messageView = contentView.findViewById(R.id.tv_message);
        firstInput = contentView.findViewById(R.id.edit_first_input);
        secondInput = contentView.findViewById(R.id.edit_second_input);
        negativeButton = contentView.findViewById(R.id.negative_button);
        confirmButton = contentView.findViewById(R.id.edit_confirm_button);
        neutralButton = contentView.findViewById(R.id.neutral_button);
    }

    /**
     * For example, a 1080 px wide screen gives a container width of (int) 918.0, which is 918.
     */
    private void setupLayout() {
        //宽度占屏幕的 85%
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void setupListeners() {
        negativeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
    }

    /**
     * The action listener receives all three button events and can be used together with the
     * confirm listener.
     */
    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * This listener hears only the confirm button and runs after the action listener's onConfirm.
     */
    public void setConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    /*************** get & set *************/

    public String getFirstText() {
        return firstInput.getText().toString();
    }

    public String getSecondText() {
        return secondInput.getText().toString();
    }

    /**
     * Shows the first input and sets its hint in one call; this overload takes a string resource
     * ID.
     */
    public void showFirstHint(int resId) {
        firstInput.setVisibility(View.VISIBLE);
        firstInput.setHint(resId);
    }

    public void showFirstHint(String text) {
        firstInput.setVisibility(View.VISIBLE);
        firstInput.setHint(text);
    }

    /**
     * Setting text also makes the field visible, so callers don't need a separate show call.
     */
    public void setFirstText(String text) {
        firstInput.setVisibility(View.VISIBLE);
        firstInput.setText(text);
    }

    /**
     * The value is passed straight to EditText.setInputType, for example
     * InputType.TYPE_CLASS_NUMBER.
     */
    public void setFirstInputType(int inputType) {
        firstInput.setInputType(inputType);
    }

    public void showSecondHint(int resId) {
        secondInput.setVisibility(View.VISIBLE);
        secondInput.setHint(resId);
    }

    public void showSecondHint(String text) {
        secondInput.setVisibility(View.VISIBLE);
        secondInput.setHint(text);
    }

    public void setSecondText(String text) {
        secondInput.setVisibility(View.VISIBLE);
        secondInput.setText(text);
    }

    public void setSecondInputType(int inputType) {
        secondInput.setInputType(inputType);
    }

    public void showTitle(String title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    /**
     * Overrides Dialog.setTitle so the text goes to the layout's title view, which is then made
     * visible.
     */
    @Override
    public void setTitle(int resId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(resId);
    }

    public void showMessage(String message) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    public void showMessage(int resId) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(resId);
    }

    public void setConfirmText(int resId) {
        confirmButton.setText(resId);
    }

    public void setNegativeText(int resId) {
        negativeButton.setText(resId);
    }

    public void showNeutralButton(int resId) {
        neutralButton.setVisibility(View.VISIBLE);
        neutralButton.setText(resId);
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the other buttons stay where they are;
     * GONE would close the gap.
     */
    public void hideNegativeButton() {
        negativeButton.setVisibility(View.INVISIBLE);
    }

    /*************** 监听方法 *************/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_confirm_button:
                // Both listeners may fire, the action listener first and then the confirm
                // listener, and the dialog closes even if neither is set.
                if (actionListener != null)
                    actionListener.onConfirm();
                if (confirmListener != null)
                    confirmListener.onConfirm();
                dismiss();
                break;
            case R.id.neutral_button:
                // Neutral closes the dialog only when an action listener exists; without one the
                // dialog stays open and only neutralListener, if set, is told.
                if (actionListener != null) {
                    actionListener.onNeutral();
                    dismiss();
                }
                if (neutralListener != null)
                    neutralListener.onNeutral();
                break;
            case R.id.negative_button:
                // Negative closes the dialog whether or not a listener is set.
                if (actionListener != null)
                    actionListener.onNegative();
                dismiss();
                break;
        }
    }

    /********************** 接口 *************/
    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * Implement this to get all three button events through one object.
     */
    public interface OnActionListener {
        //以下是三个按钮对应的动作
        void onConfirm();
        void onNeutral();
        void onNegative();
    }

    public interface OnNeutralListener {
        void onNeutral();
    }
}
