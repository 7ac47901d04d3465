/*
 * Shows a list of strings in a ListView through an ImageTextCheckAdapter, in either single-choice
 * or multi-choice mode. The items, value IDs, checked array and mode are only stored until
 * setItemListener builds the adapter from them, so all of them must be set before that call. In
 * single-choice mode a tap reports the position and closes the dialog. In multi-choice mode a tap
 * flips that position in the checked array, and the confirm and cancel buttons work only once
 * setConfirmListener has wired them.
 */
package cn.zalnevik.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.adapter.ImageTextCheckAdapter;
import cn.zalnevik.util.ResourceUtils;

/**
 * 自定义列表选择对话框
 */
public class ListDialog extends Dialog {

    private Context context;

    //标题
    private TextView titleView;

    //按钮
    private TextView confirmButton;
    private TextView cancelButton;

    //布局
    private LinearLayout container;
    private LinearLayout buttonsLayout;

    //主体 listView
    private ListView listView;

    //依赖一个contentView
    private View contentView;

    //列表项、值
    private String[] items;
    /**
     * These are passed to the adapter together with items when setItemListener runs.
     */
    private int[] valueIds;

    //适配器
    private ImageTextCheckAdapter adapter;
    //选择
    private boolean[] checked;

    //是否多选
    private boolean multiChoice = false;

    public ListDialog(Context context) {
        this(context, 0, null);
    }

    /**
     * A themeResId of 0 selects R.style.BaseDialog, and a null contentView inflates dialog_list.
     */
    public ListDialog(Context context, int themeResId, View contentView) {
        super(context, themeResId == 0 ? R.style.BaseDialog : themeResId);

        this.contentView = contentView;
        this.context = context;

        if (this.contentView == null)
            this.contentView = View.inflate(this.context, R.layout.dialog_list, null);

        setContentView(this.contentView);

        container = this.contentView.findViewById(R.id.list_container);
        // Dialog.findViewById searches the window content, so setContentView on the line above
        // must come first.
        titleView = findViewById(R.id.list_title);
        listView = this.contentView.findViewById(R.id.listview);
        buttonsLayout = this.contentView.findViewById(R.id.ly_buttons);
        cancelButton = this.contentView.findViewById(R.id.tv_cancel_btn);
        confirmButton = this.contentView.findViewById(R.id.tv_confirm_btn);

        //宽度占屏幕的 85%
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(this.context) * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The context is cast to Activity, so only an Activity context works here.
     */
    private int getScreenWidth(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }

    /**
     * This only stores the items; they reach the list when setItemListener builds the adapter.
     */
    public void setItems(String[] items) {
        this.items = items;
    }

    /**
     * The items are stored before the adapter is built, so the new adapter already has them.
     */
    public void setItems(String[] items, OnItemSelectListener listener) {
        setItems(items);
        setItemListener(listener);
    }

    public void setItemsFromResource(int resId, OnItemSelectListener listener) {
        setItems(context.getResources().getStringArray(resId), listener);
    }

    public void setItemsFromArrayRes(int resId) {
        items = ResourceUtils.getStringArray2(resId);
    }

    public void setItemsFromPluralRes(int resId) {
        items = ResourceUtils.getStringsFromArray(resId);
    }

    /**
     * Like the item setters, this takes effect only if it is called before setItemListener.
     */
    public void setValueIds(int resId) {
        valueIds = ResourceUtils.getResourceIds(resId);
    }

    public void setValueIds(int[] resIds) {
        valueIds = resIds;
    }

    public void showTitle(String title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(resId);
    }

    /**
     * Each call builds a new adapter from the fields as they are now. In multi-choice mode a tap
     * flips checked[position] and redraws without notifying or closing; otherwise the listener, if
     * any, gets the position and the dialog closes.
     */
    public void setItemListener(final OnItemSelectListener listener) {
        adapter = new ImageTextCheckAdapter(context, valueIds, items, checked, multiChoice);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (multiChoice) {
                    checked[position] = !checked[position];
                    adapter.notifyDataSetChanged();
                    return;
                }
                if (listener != null) {
                    listener.onItemSelect(position);
                }
                dismiss();
            }
        });
    }

    /**
     * Confirm and cancel get their handlers only here; cancel closes without notifying, and
     * confirm notifies before closing so getChecked can still be read.
     */
    public void setConfirmListener(final OnConfirmListener listener) {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm();
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /****************************
     * 多选相关方法
     ***************************/

    public void showMultiChoice(boolean[] defaultChose) {
        // Must be called before setItemListener so the adapter and the tap handler see the mode
        // and the array. The array length must cover every position, for example boolean[3] for
        // three items, or a tap throws ArrayIndexOutOfBoundsException.
        multiChoice = true;
        setChecked(defaultChose);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    public void setChecked(boolean[] checked) {
        this.checked = checked;
    }

    /**
     * Returns the array held in this field, whose entries the tap handler flips in place.
     */
    public boolean[] getChecked() {
        return checked;
    }

    /************* 接口 ************/
    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnItemSelectListener {
        void onItemSelect(int position);
    }
}
