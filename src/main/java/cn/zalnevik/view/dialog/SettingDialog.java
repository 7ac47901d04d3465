/*
 * Lets the user set a download thread count and a source key and returns both through the confirm
 * listener. The count starts from FilterSettings, and the count label opens a SeekBarDialog whose
 * drags update the count and its label. The source label opens a ListDialog of stored user agents,
 * with one more entry at the end that opens UaSettingActivity. Picking an agent stores its name as
 * the key and shows the agent text that UserAgentDao gives for it. The "more" button makes the two
 * extra layouts visible.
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
import cn.zalnevik.activity.UaSettingActivity;
import cn.zalnevik.dao.UserAgentDao;
import cn.zalnevik.h.settings.FilterSettings;
import cn.zalnevik.model.CacheKey;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;

import java.util.List;

/**
 * 下载设置对话框，可设置线程数及来源
 */
public class SettingDialog extends Dialog implements View.OnClickListener {

    private Context context;

    //标题
    private TextView titleView;

    //两个输入
    private EditText firstInput;
    private EditText secondInput;

    //三个按钮
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView moreButton;

    //布局
    private LinearLayout container;

    //附加布局，包含了线程数
    //点“更多”按钮后展示出来
    private LinearLayout extraLayoutA;

    //包括来源
    private LinearLayout extraLayoutB;

    //线程数及来源
    private TextView countView;
    private TextView sourceView;

    //依赖一个contentView
    private View contentView;

    //确认监听器，返回线程数及来源
    private OnSettingConfirmListener listener;

    //线程数
    private int count = FilterSettings.getInstance().getThreadNum();

    //来源
    private String sourceKey;

    public SettingDialog(Context context) {
        this(context, 0, null);
    }

    /**
     * Field initializers run before this body, so count already holds the stored thread number
     * when setupLayout shows it, while sourceKey is still null.
     */
    public SettingDialog(Context context, int themeResId, View contentView) {
        super(context, themeResId == 0 ? R.style.BaseDialog : themeResId);

        this.contentView = contentView;
        this.context = context;

        if (contentView == null)
            this.contentView = View.inflate(this.context, R.layout.dialog_setting, null);

        setupContentView();
        findViews();
        setupLayout();
        setupListeners();
    }

    private static int getScreenWidth(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    private void setupContentView() {
        setContentView(contentView);
    }

    private void findViews() {
        container = contentView.findViewById(R.id.setting_container);
        titleView = contentView.findViewById(R.id.setting_title);
        firstInput = contentView.findViewById(R.id.setting_first_input);
        secondInput = contentView.findViewById(R.id.setting_second_input);
        extraLayoutA = contentView.findViewById(R.id.extra_layout_a);
        extraLayoutB = contentView.findViewById(R.id.extra_layout_b);
        countView = contentView.findViewById(R.id.setting_count);
        sourceView = contentView.findViewById(R.id.tv_source);
        cancelButton = contentView.findViewById(R.id.setting_cancel_button);
        confirmButton = contentView.findViewById(R.id.setting_confirm_button);
        moreButton = contentView.findViewById(R.id.setting_more_button);
    }

    private void setupLayout() {
        //宽度占屏幕的 85%
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
        // The labels are filled here, during construction, from the current count and sourceKey.
        updateCountText();
        loadSourceName();
    }

    private void setupListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        countView.setOnClickListener(this);
        sourceView.setOnClickListener(this);
    }

    /**
     * Looks up the agent text for whatever key sourceKey holds at the moment; during construction
     * that key is null.
     */
    private void loadSourceName() {
        String userAgent = UserAgentDao.getInstance().getAgentForHost(sourceKey);
        sourceView.setText(userAgent);
    }

    private void updateCountText() {
        // The count is put into the download_setting_thread_count format string.
        countView.setText(ResourceUtils.getFormattedString(R.string.download_setting_thread_count, count));
    }

    private void showExtraLayouts() {
        extraLayoutA.setVisibility(View.VISIBLE);
        extraLayoutB.setVisibility(View.VISIBLE);
    }

    /**
     * The SeekBarDialog is shown first and then set up: its format is set before setProgress
     * because setProgress formats the label.
     */
    private void showCountPicker() {
        final SeekBarDialog dialog = new SeekBarDialog(context);
        dialog.show();
        dialog.setFormatResource(R.string.download_setting_thread_count);
        dialog.setMax(5);
        // The bar starts at the stored setting, not at a count already picked in this dialog.
        dialog.setProgress(FilterSettings.getInstance().getThreadNum());
        dialog.setListener(new SeekBarDialog.OnProgressListener() {
            @Override
            public void onProgressChanged2(int progress) {
                // Values from 1 to 5 are kept and anything else becomes 1, so dragging to 0 gives
                // 1 and dragging to 4 gives 4.
                count = progress > 0 && progress < 6 ? progress : 1;
                updateCountText();
            }
        });
    }

    private void showSourcePicker() {
        final List<CacheKey> keyList = UserAgentDao.getInstance().getAgents(true);
        final int size = keyList.size();
        // One extra slot follows the agents: with 3 agents the array has length 4, indexes 0 to 2
        // hold URLs and index 3 holds the settings entry.
        String[] items = new String[size + 1];
        for (int i = 0; i < size; i++)
            items[i] = keyList.get(i).url;
        items[size] = ResourceUtils.getString2(R.string.setting_useragent);
        final ListDialog dialog = new ListDialog(context);
        dialog.setItems(items, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                // The last position, equal to size, opens the settings screen and leaves sourceKey
                // unchanged.
                if (position == size) {
                    openSettings();
                    return;
                }
                // Item order matches keyList, so the position indexes the list directly; the name
                // becomes the key and the label is refreshed.
                sourceKey = keyList.get(position).name;
                loadSourceName();
            }
        });
        dialog.show();
    }

    private void openSettings() {
        IntentUtils.launchActivity(context, UaSettingActivity.class);
    }

    /*************** 功能 *************/
    public void showMoreButton() {
        moreButton.setVisibility(View.VISIBLE);
    }

    /**
     * The byte count is formatted by FileUtils, put into the download_setting_size string, and
     * shown in the title, which is made visible.
     */
    public void showSize(long size) {
        String str = FileUtils.formatSize(size);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(ResourceUtils.getFormattedString(R.string.download_setting_size, str));
    }

    /************* get & set **********/
    public void setListener(OnSettingConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * This only stores the key; the source label changes when a source is picked from the list.
     */
    public void setSourceKey(String key) {
        sourceKey = key;
    }

    public String getFirstText() {
        return firstInput.getText().toString();
    }

    public String getSecondText() {
        return secondInput.getText().toString();
    }

    /**
     * Setting the first text also shows that field, while setSecondText leaves visibility
     * unchanged.
     */
    public void setFirstText(String text) {
        firstInput.setVisibility(View.VISIBLE);
        firstInput.setText(text);
    }

    public void setSecondText(String text) {
        secondInput.setText(text);
    }

    /*************** 监听方法 *************/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_confirm_button:
                // Reports the current count and sourceKey, which is null unless a key was set or
                // picked; setListener must have been called first.
                listener.onConfirm(count, sourceKey);
                dismiss();
                break;
            case R.id.setting_cancel_button:
                dismiss();
                break;
            case R.id.setting_more_button:
                showExtraLayouts();
                break;
            case R.id.setting_count:
                showCountPicker();
                break;
            case R.id.tv_source:
                showSourcePicker();
                break;
        }
    }

    /********************** 接口 *************/
    public interface OnSettingConfirmListener {
        void onConfirm(int thread, String key);
    }
}
