/*
 * Builds a small focusable popup list of options, each row with an icon, a label and an optional
 * check mark, that reports the tapped position to a listener and then closes itself. Callers set
 * icons, labels and, if they want, checked states and checkability, then call setOptionListener.
 * That call sizes the popup from the label count, paints the background and builds the adapter.
 * Only after that should the popup be shown with showAtScreenCenter or showBelowView. Night mode
 * and background color start from AppState, and setNightMode or applyNightColor can change them
 * before setOptionListener reads them.
 */
package cn.zalnevik.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.zalnevik.R;
import cn.zalnevik.adapter.CheckableIconListAdapter;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.model.prefs.ScreenSize;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ScreenUtils;

public class OptionsPopup extends PopupWindow {
    /**
     * Both values are read when the popup is constructed. setOptionListener uses them later to
     * build the background and the adapter, so any change must come before that call.
     */
    private boolean nightMode = AppState.isNightMode();
    private int backgroundColor = AppState.getBackgroundColor();

    private View contentView;
    private LinearLayout headerLayout;
    private ListView listView;
    private CheckableIconListAdapter adapter;

    private Context context;
    private int[] icons;
    private String[] labels;
    private boolean[] checked;
    /**
     * Defaults to true. It only reaches the adapter when setOptionListener builds it, so it must
     * be set before that call.
     */
    private boolean checkable = true;

    public OptionsPopup(final Context context) {
        super(context);
        this.context = context;
        contentView = View.inflate(context, R.layout.popup_options, null);
        headerLayout = (LinearLayout) contentView.findViewById(R.id.layout_header);

        listView = (ListView) contentView.findViewById(R.id.options_listView);

        setContentView(contentView);
        setOutsideTouchable(true);
        setFocusable(true);
        // The width is fixed at 160 dp here. The height stays unset until setOptionListener,
        // because it depends on how many labels there are.
        setWidth(ScreenUtils.dpToPxRounded(160F));
        setAnimationStyle(R.style.PopupOptions);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    private void applyBackground(int currentBGColor) {
        // The background is filled with the given color and has a 1 px border, dark grey in night
        // mode and light grey otherwise.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(currentBGColor);
        gd.setStroke(1, ResourceUtils.getColor(
                nightMode ? R.color.colorGrey900 : R.color.colorGrey300
        ));
        setBackgroundDrawable(gd);
    }

    public void setIconSet(int iconSet) {
        // Replaces the icon ids with the drawable ids that ResourceUtils resolves from the given
        // array resource.
        icons = ResourceUtils.getResourceIds(iconSet);
    }

    /**
     * Puts the top-left corner at the point stored in ScreenSize. If that point lies beyond 70% of
     * the screen width or height, the popup's own width or height is subtracted so it opens toward
     * the left or upward. For example, on a 1080 px wide screen, x = 900 exceeds 756, so x becomes
     * 900 minus the 160 dp width. The height used here exists only after setOptionListener has
     * run.
     */
    public void showAtScreenCenter(View view) {
        int x = (ScreenSize.getWidth() > ScreenUtils.getScreenWidth() * 0.7) ? ScreenSize.getWidth() - getWidth() : ScreenSize.getWidth();
        int y = (ScreenSize.getHeight() > ScreenUtils.getScreenHeight() * 0.7) ? ScreenSize.getHeight() - getHeight() : ScreenSize.getHeight();

        showAtLocation(view, Gravity.TOP | Gravity.LEFT, x, y);
    }

    public interface OptionListener {
        void onItemSelected(int which);
    }

    public void setOptionListener(final OptionListener listener) {
        // Labels must already be set, since their count gives the height at 46 dp per row; for
        // example, 3 labels give 138 dp. If no checked array was supplied, every row starts
        // unchecked. A click reports the row position and then dismisses the popup.
        setHeight(labels.length * ScreenUtils.dpToPxRounded(46F));
        applyBackground(backgroundColor);

        if (checked == null) {
            checked = new boolean[labels.length];
        }

        adapter = new CheckableIconListAdapter(context, icons, labels, checked, checkable, nightMode);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(position);
                dismiss();
            }
        });
    }

    public void setIconSetByName(String iconSetName) {
        setIconSet(ResourceUtils.getResourceId(iconSetName));
    }

    public void applyNightColor(boolean nightMode) {
        // The color changes only when the app is not already in night mode and the argument is
        // true. In that case the settings string goes through Color.parseColor, which throws
        // IllegalArgumentException on a format it does not recognise.
        if (!AppState.isNightMode() && nightMode) {
            backgroundColor = Color.parseColor(ReadSettings.getInstance().getBackgroundColor());
        }
    }

    public void setIcons(int[] icons) {
        this.icons = icons;
    }

    public void setChecked(boolean[] checked) {
        this.checked = checked;
    }

    public void setLabelsRes(int labelsRes) {
        this.labels = ResourceUtils.getStringsFromArray(labelsRes);
    }

    public void showBelowView(View anchor) {
        // The y value puts the popup's top edge just under the anchor: the anchor's on-screen top
        // plus its height. The x value passed is the full screen width.
        int x = ScreenUtils.getScreenWidth();
        int y[] = new int[2];
        anchor.getLocationOnScreen(y);
        showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y[1]+anchor.getHeight());
    }

    public void setCheckable(boolean iCheckable) {
        this.checkable = iCheckable;
    }

    public void setLabelsAltRes(int labelsRes) {
        this.labels = ResourceUtils.getStringsFromArray(labelsRes);
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        // This also resets the background to a fixed grey, which overrides any color set earlier
        // by applyNightColor.
        this.backgroundColor = ResourceUtils.getColor(nightMode ? R.color.colorGrey500 : R.color.colorGrey100);
    }
}
