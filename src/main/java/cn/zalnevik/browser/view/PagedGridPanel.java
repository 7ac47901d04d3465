/*
 * Shows a bottom-docked panel of quick-menu items laid out in a grid across swipeable pages, with
 * radio buttons marking the current page. The constructor inflates the layout, builds one
 * GridLayout per page, and fills them from QuickMenuManager's id list before handing the pages to
 * the pager adapter. The pager reports page changes back through onResult, which checks the
 * matching radio. The panel starts invisible, and show and hide toggle it with animations; hide
 * also returns to the first page.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.zalnevik.R;
import cn.zalnevik.backup.QuickMenuManager;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.browser.adapter.LoopPagerAdapter;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.browser.listener.ItemSelectListener;
import cn.zalnevik.browser.viewpager.ListenedViewPager;
import cn.zalnevik.browser.widget.MenuItemView;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class PagedGridPanel extends FrameLayout implements ItemSelectListener {

	private List<View> pageGrids = new ArrayList<>();
	private FrameLayout pagerContainer;
	private LoopPagerAdapter pagerAdapter;
	private ListenedViewPager viewPager;
	private RadioGroup indicatorGroup;
	private RadioButton firstRadio;
	private RadioButton secondRadio;
	private RadioButton thirdRadio;

	private int columns = 5;
	/**
	 * Field initializers run in textual order, so isLarge is set before rows, pageCount and gap
	 * read it.
	 */
	private boolean isLarge = LayoutSettings.getInstance().isThreePage() || !AppFlavor.isBrowser();
	private int rows = isLarge ? 2 : 3;

	private BrowserHost host;
	private Context context;
	/**
	 * Large: 3 pages of 2 rows and a 10 dp gap. Otherwise: 2 pages of 3 rows and a 7 dp gap. With
	 * 5 columns, both layouts hold 30 items.
	 */
	private int pageCount = isLarge ? 3 : 2; // 页数
	private int gap = isLarge ? 10 : 7; // 图标间距
	private boolean light = false;
	private List<Integer> itemIds = new ArrayList<>();
	private List<MenuItemView> itemViews = new ArrayList<>();

	public PagedGridPanel(Context context, BrowserHost host) {
		super(context);
		this.host = host;
		this.context = context;

		initViews();
		initState();
		onInitComplete();
	}

	public void initViews() {
		inflate(context, R.layout.co_paged_grids, this);

		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		setLayoutParams(params);

		// 容器
		pagerContainer = (FrameLayout) findViewById(R.id.pager_container);
		indicatorGroup = (RadioGroup) findViewById(R.id.rg_indicator_paging);
		FrameLayout.LayoutParams rgParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				ScreenUtils.dpToPxRounded(2));
		rgParams.setMargins(0,
				ScreenUtils.dpToPxRounded(gap),
				0,
				ScreenUtils.dpToPxRounded(2 * gap));
		rgParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		indicatorGroup.setLayoutParams(rgParams);
		firstRadio = (RadioButton) findViewById(R.id.rb_indicator_1);
		secondRadio = (RadioButton) findViewById(R.id.rb_indicator_2);
		thirdRadio = (RadioButton) findViewById(R.id.rb_indicator_3);
		// The third indicator is shown only in the three-page layout.
		if (isLarge) thirdRadio.setVisibility(View.VISIBLE);

		// 滑动栏
		viewPager = new ListenedViewPager(context, this);
		FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ScreenUtils.dpToPxRounded((60 + 2 * gap) * rows));
		pagerParams.setMargins(0,
				ScreenUtils.dpToPxRounded(gap),
				0,
				ScreenUtils.dpToPxRounded(AppFlavor.isBrowser() ? (3 * gap + 2) : 2 * gap));
		viewPager.setLayoutParams(pagerParams);

		// 格栅
		for (int i = 0; i < pageCount; i++) {
			GridLayout grid = new GridLayout(context);
			grid.setOrientation(GridLayout.HORIZONTAL);
			grid.setColumnCount(columns);
			grid.setRowCount(rows);
			pageGrids.add(grid);
		}

		// Grids are filled before the adapter is built, so the pages already hold their items when
		// handed over.
		populateItems();

		pagerAdapter = new LoopPagerAdapter(pageGrids);
		viewPager.setAdapter(pagerAdapter);

		pagerContainer.addView(viewPager);
	}

	@Override public void onResult(int position) {
		// Only positions 0 to 2 have a radio, and any other position is ignored.
		switch (position) {
		case 0:
			firstRadio.setChecked(true);
			break;
		case 1:
			secondRadio.setChecked(true);
			break;
		case 2:
			thirdRadio.setChecked(true);
			break;
		default:
			break;
		}
	}

	public void hide(boolean animate) {
		if (animate) {
			startAnimation(AnimationPresets.exitAnimReverse);
		}
		setVisibility(INVISIBLE);
		// Resetting here makes the next show start on the first page.
		setPage(0);
	}

	public void initState() {
		firstRadio.setChecked(true);
		// Only the browser flavour shows the page indicators.
		if (AppFlavor.isBrowser()) {
			indicatorGroup.setVisibility(VISIBLE);
		}
		setVisibility(INVISIBLE);
	}

	public void setPage(int page) {
		viewPager.setCurrentItem(page, false);
	}

	public void onInitComplete() {}

	public void populateItems() {
		itemIds = QuickMenuManager.getInstance().getTypeTwoIds();

		// Items fill pages in order, left to right and then down. For example, large (size 10)
		// puts item 13 on page 13 / 10 = 1, row 13 % 10 / 5 = 0, column 13 % 5 = 3. The id list
		// must not exceed pageCount * size, or the page lookup goes out of range.
		int size = columns * rows;
		for (int i = 0; i < itemIds.size(); i++) {
			MenuItemView itemView = new MenuItemView(context, itemIds.get(i), host);
			itemView.setPadding(0,
					ScreenUtils.dpToPxRounded(gap),
					0,
					ScreenUtils.dpToPxRounded(gap));
			itemViews.add(itemView);
			GridLayout.Spec column = GridLayout.spec(i % columns, 1f);
			GridLayout.Spec row = GridLayout.spec(i % size / columns, 1f);

			GridLayout.LayoutParams params = new GridLayout.LayoutParams(row, column);
			// Zero size with weight 1 spreads the available space evenly over all cells.
			params.width = 0;
			params.height = 0;
			GridLayout grid = (GridLayout) pageGrids.get(i / size);
			grid.addView(itemView, params);
		}
	}

	public void show() {
		// The theme is resynced with night mode on each show.
		setLight(AppState.isNightMode());
		setVisibility(VISIBLE);
		startAnimation(AnimationPresets.enterAnimReverse);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void setLight(boolean newLight) {
		// Items are repainted only when the theme actually changes.
		if (light != newLight) {
			light = newLight;
			for (MenuItemView itemView : itemViews) {
				itemView.setLight(newLight);
			}
		}
	}
}
