/*
 * Builds the home page, which has a shortcut grid, a bottom bar with a title and an optional QR
 * icon, and a content block that is either centred or pushed down. Layout values such as columns,
 * margin, box radius and bar visibility come from LayoutSettings; applyLayout applies them and
 * applyTheme chooses night or day colours and rebuilds the grid adapter. Touches on the page, bar
 * and grid share one listener that takes focus and lets the host scroll only outside edit mode.
 * The bar's rounded background is a static drawable shared by every instance, and resetDrawable
 * forces the next applyLayout to rebuild it.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.browser.adapter.ShortcutAdapter;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ScreenUtils;

/**
 *
 * 主页视图
 *
 */
public class HomeView extends RelativeLayout implements HomeGridView.HomeBackHandler {

	/** 内容容器 */
	private LinearLayout contentLayout;

	/** 底部栏容器 */
	private LinearLayout bottomBar;

	/** 标题文字 */
	private TextView titleText;

	/** 二维码按钮 */
	private ImageView iconImage;

	/** 快捷方式网格 */
	private HomeGridView gridView;

	/** 网格适配器 */
	private ShortcutAdapter adapter;

	/** 回调 */
	private BrowserHost callback;

	private Context context;

	/** 边框背景 */
	private static GradientDrawable cachedDrawable = getDrawable();

	/** 是否启用二维码 */
	private static boolean qrEnabled = AppConfig.getInstance().isTrial() || IntentUtils.isPackageInstalled("mark.qrcode");

	/**
	 * initViews must come first because bindListeners and applyTheme use the views it finds, and
	 * applyTheme creates the adapter that grid clicks and refreshAdapter rely on.
	 */
	public HomeView(Context context, BrowserHost callback) {
		super(context);
		this.callback = callback;
		this.context = context;
		initViews();
		bindListeners();
		applyTheme();
	}

	/**
	 * Clearing the shared drawable makes the next applyLayout build a new one from the current box
	 * radius.
	 */
	public static void resetDrawable() {
		cachedDrawable = null;
	}

	private static GradientDrawable getDrawable() {
		GradientDrawable drawable = new GradientDrawable();
		// The radius is a percentage of 44 dp, so a box radius of 50 gives 22 dp and 100 gives a
		// fully rounded 44 dp bar edge.
		drawable.setCornerRadius(ScreenUtils.dpToPx((float) (LayoutSettings.getInstance().getBoxRadius() * 0.01 * 44)));
		drawable.setStroke(1, ResourceUtils.getColor(R.color.box_stroke));
		return drawable;
	}

	/**
	 * 按下时获取焦点，并按编辑状态更新滚动
	 */
	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Only the down event is handled, so host scrolling is disabled while the adapter is
			// in edit mode and enabled again on the next touch outside it.
			if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
				requestFocus();
				callback.setScrollEnabled(!ShortcutAdapter.isEditMode());
			}
			// Returning false leaves the event unconsumed, so clicks and grid item clicks still
			// fire after this listener.
			return false;
		}
	};

	@Override
	public void onDragDenied() {
		// A drag that is not allowed switches the adapter into edit mode, after which
		// isDragAllowed returns true and later drags go through.
		adapter.enableEditMode();
	}

	@Override
	public boolean isDragAllowed() {
		return ShortcutAdapter.isEditMode();
	}

	/**
	 * 初始化控件
	 */
	public void initViews() {
		LayoutInflater.from(context).inflate(R.layout.frame_home_layout, this, true);
		contentLayout = (LinearLayout) findViewById(R.id.home_box_container);
		bottomBar = (LinearLayout) findViewById(R.id.home_bottom_bar_container);
		titleText = (TextView) findViewById(R.id.home_bottom_bar_input);
		iconImage = (ImageView) findViewById(R.id.home_bottom_bar_qr_code);
		gridView = (HomeGridView) findViewById(R.id.puts_grid_view);
	}

	/**
	 * 注册监听器
	 */
	public void bindListeners() {
		setOnTouchListener(touchListener);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.exitEditMode();
			}
		});
		bottomBar.setOnTouchListener(touchListener);
		bottomBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.openHome();
			}
		});
		iconImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.openBookmarks();
			}
		});
		gridView.setOnTouchListener(touchListener);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.openItem(position);
			}
		});
	}

	/**
	 * 应用主题
	 */
	public void applyTheme() {
		applyLayout();
		// Night colours apply when the app is in night mode, or when the home uses an image
		// background that is marked dark.
		boolean hasCustomHome = LayoutSettings.getInstance().isImageBackground("meta:home");
		boolean isCustomNight = hasCustomHome && LayoutSettings.getInstance().isDark();
		boolean isNight = AppState.isNightMode() || isCustomNight;
		// A new adapter is made on every call, so any earlier adapter and its state are replaced.
		adapter = new ShortcutAdapter(context, callback, isNight);
		gridView.setAdapter(adapter);
		gridView.setHomeBack(this);
		int color = ResourceUtils.getColor(isNight ? R.color.duck_night_color : R.color.duck_day_color);
		titleText.setTextColor(color);
		iconImage.setColorFilter(color);
		// The QR flag is computed once when the class loads, and this branch only shows the icon,
		// so it never hides an icon that is already visible.
		if (qrEnabled) {
			iconImage.setVisibility(VISIBLE);
		}
	}

	/**
	 * 应用布局
     */
	public void applyLayout() {
		// A null drawable here means resetDrawable was called, so it is rebuilt with the current
		// radius.
		if (cachedDrawable == null) {
			cachedDrawable = getDrawable();
		}
		gridView.setNumColumns(LayoutSettings.getInstance().getColumn());
		bottomBar.setVisibility(LayoutSettings.getInstance().isShowBox() ? VISIBLE : GONE);
        bottomBar.setBackground(cachedDrawable);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (LayoutSettings.getInstance().isCenter()) {
			params.addRule(CENTER_VERTICAL);
		} else {
			// The top margin is a percentage of screen height, for example 20 on a 2000 px screen
			// gives 400 px.
			params.setMargins(0, (int) (LayoutSettings.getInstance().getMarginTop() * 0.01 * ScreenUtils.getScreenHeight()), 0, 0);
		}
		contentLayout.setLayoutParams(params);
	}

	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	public void setLight(boolean isLight) {
		// True selects the night colour, the same mapping applyTheme uses for its night flag, and
		// the adapter gets the same flag.
		int color = ResourceUtils.getColor(isLight ? R.color.duck_night_color : R.color.duck_day_color);
		titleText.setTextColor(color);
		iconImage.setColorFilter(color);
		adapter.setNightMode(isLight);
	}
}
