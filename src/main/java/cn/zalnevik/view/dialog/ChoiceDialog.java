/*
 * Builds a dialog with a title, five text fields, a tappable choice row and three buttons, all
 * found in a supplied or inflated view. The constructor sets the content view, finds the child
 * views, sizes the container and then wires clicks, and each later step needs the fields the one
 * before it filled. Every click goes through onClick: confirm notifies the listener and then
 * closes, "more" makes extra fields visible, and the choice row opens a ListDialog whose picked
 * position is sent to setChoice. The option row becomes visible only when showAllInputs runs after
 * a choice has been set.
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
 * 一个自定义选择对话框，标题+五个输入+1个选项，三个按钮
 */
public class ChoiceDialog extends Dialog implements View.OnClickListener {

    private Context context;

    //标题
    private TextView titleView;

    //五个输入框
    private EditText firstInput;
    private EditText secondInput;
    private EditText thirdInput;
    private EditText fourthInput;
    private EditText fifthInput;

    //用户可选择的选项
    private LinearLayout optionLayout;
    private TextView choiceText;

    //按钮
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView moreButton;

    //布局
    private LinearLayout container;

    //依赖一个contentView
    private View contentView;

    //确认监听器
    private OnConfirmListener listener;

    /**
     * Only setChoice sets this flag, and showAllInputs reads it to decide whether to show the
     * option row; choice stays 0 until setChoice runs.
     */
    private boolean hasChoice = false;
    private int choice;

    public ChoiceDialog(Context context) {
        this(context, 0, null);
    }

    /**
     * A themeResId of 0 selects R.style.BaseDialog, and a null contentView inflates dialog_choice;
     * a supplied view must contain every ID that findViews looks up.
     */
    public ChoiceDialog(Context context, int themeResId, View contentView) {
        super(context, themeResId == 0 ? R.style.BaseDialog : themeResId);

        this.contentView = contentView;
        this.context = context;

        if (contentView == null)
            this.contentView = View.inflate(this.context, R.layout.dialog_choice, null);

        setupContentView();
        // findViews fills the fields that setupLayout and setupListeners use, so it must run
        // before both.
        findViews();
        setupLayout();
        setupListeners();
    }

    /**
     * The context is cast to Activity, so this dialog must be built with an Activity context or
     * the cast throws ClassCastException; the result is the display width in pixels.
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
        container = contentView.findViewById(R.id.choice_container);
        titleView = contentView.findViewById(R.id.choice_title);
        firstInput = contentView.findViewById(R.id.choice_first_input);
        secondInput = contentView.findViewById(R.id.choice_second_input);
        thirdInput = contentView.findViewById(R.id.choice_third_input);
        fourthInput = contentView.findViewById(R.id.choice_fourth_input);
        fifthInput = contentView.findViewById(R.id.fith_input);
        optionLayout = contentView.findViewById(R.id.ly_option);
        choiceText = contentView.findViewById(R.id.tv_choice);
        cancelButton = contentView.findViewById(R.id.choice_cancel_button);
        confirmButton = contentView.findViewById(R.id.choice_confirm_button);
        moreButton = contentView.findViewById(R.id.choice_more_button);
    }

    /**
     * The width is truncated to an int, for example a 1080 px screen gives 918 and a 720 px screen
     * gives 612, while the height wraps the content.
     */
    private void setupLayout() {
        //宽度占屏幕的 85%
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void setupListeners() {
        choiceText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    /**
     * Builds a new ListDialog on every tap, loaded from R.array.choice_options; in single-choice
     * mode the ListDialog calls back and then dismisses itself.
     */
    private void showChoicePicker() {
        ListDialog dialog = new ListDialog(context);
        dialog.setItemsFromPluralRes(R.array.choice_options);
        dialog.setItemListener(new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                // The list position is stored as the choice value, so the order of the array
                // entries must match the cases in setChoice.
                setChoice(position);
            }
        });
        dialog.show();
    }

    /*************** get & set *************/
    public void setFirstHint(int resId) {
        firstInput.setHint(resId);
    }

    public String getFirstText() {
        return firstInput.getText().toString();
    }

    public void setFirstText(String text) {
        firstInput.setText(text);
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void setSecondHint(int resId) {
        secondInput.setHint(resId);
    }

    public String getSecondText() {
        return secondInput.getText().toString();
    }


    public void setSecondText(String text) {
        secondInput.setText(text);
    }

    public void setThirdHint(int resId) {
        thirdInput.setHint(resId);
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

    public String getFifthText() {
        return fifthInput.getText().toString();
    }

    public void setFifthText(String text) {
        fifthInput.setText(text);
    }

    /**
     * Stores the raw value and shows the allow text for 1, the deny text for 2 and the ask text
     * for any other value, such as 0 or 7.
     */
    public void setChoice(int choice) {
        hasChoice = true;
        this.choice = choice;
        int resId = R.string.choice_ask;
        switch (choice) {
            case 1:
                resId = R.string.choice_allow;
                break;
            case 2:
                resId = R.string.choice_deny;
                break;
        }
        choiceText.setText(resId);
    }

    /**
     * Returns 0 if setChoice was never called.
     */
    public int getChoice() {
        return choice;
    }

    /**
     * Writes to the layout's own title view instead of the window title.
     */
    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void showFirstInput() {
        firstInput.setVisibility(View.VISIBLE);
    }

    public void showThirdInput() {
        thirdInput.setVisibility(View.VISIBLE);
    }

    /**
     * The second input is left unchanged here, and the option row appears only if setChoice ran
     * before this call; a setChoice made afterwards does not show it.
     */
    public void showAllInputs() {
        thirdInput.setVisibility(View.VISIBLE);
        firstInput.setVisibility(View.VISIBLE);
        fourthInput.setVisibility(View.VISIBLE);
        fifthInput.setVisibility(View.VISIBLE);
        if (hasChoice)
            optionLayout.setVisibility(View.VISIBLE);
    }

    /*************** 监听方法 *************/
    @Override
    public void onClick(View v) {
        // The IDs here match the views registered in setupListeners.
        switch (v.getId()) {
            case R.id.choice_confirm_button:
                // The listener runs before dismiss, so it can still read the fields through the
                // getters, and setListener must have been called before the user can confirm.
                listener.onConfirm();
                dismiss();
                break;
            case R.id.choice_more_button:
                // This does not dismiss, so the user can go on editing the fields that are now
                // visible.
                showAllInputs();
                break;
            case R.id.choice_cancel_button:
                dismiss();
                break;
            case R.id.tv_choice:
                showChoicePicker();
                break;
        }
    }

    /********************** 接口 ***********************/
    public interface OnConfirmListener {
        void onConfirm();
    }
}
