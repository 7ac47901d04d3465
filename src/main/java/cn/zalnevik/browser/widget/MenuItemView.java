/*
 * Builds one browser menu entry from an action number: the number picks the icon and title, and it
 * also picks what a click asks the host to do. The constructor inflates the layout and runs setRes
 * before setupClick, because setRes writes into the icon and label views that the inflate
 * provides. Actions 6, 7, 11, 12, 13 and 21 are toggles. A click flips a stored setting and tints
 * the item to match, and setRes reads the same settings so a new item starts out matching them.
 * While an item is pressed its highlight color wins over the light/dark tint from setLight.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.h.script.PageScripts;
import cn.zalnevik.h.script.ScriptHelper;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.ResourceUtils;

public class MenuItemView extends LinearLayout {
	private ImageView		icon;
	private TextView		label;
	/**
	 * True while the item shows the highlight color; setLight records the mode but leaves the
	 * colors alone while this is set.
	 */
	private boolean			pressed = false;
	/**
	 * Last mode given to setLight; setPress(false) reads it to pick the normal color.
	 */
	private boolean			light = false;

	/**
	 * The action number sets both the displayed resources and the click behaviour, and every click
	 * is sent to the host.
	 */
	public MenuItemView(Context context, int action, final BrowserHost host) {
		super(context);

		initView(context, action, host);
	}

	/**
	 * Each case first calls either host.reloadWithoutCache() or host.setImageLoading(false) and
	 * then makes the action's own call; action 28 only calls exitApp, and numbers outside 1 to 28
	 * do nothing.
	 */
	private void setupClick(final int action, final BrowserHost host) {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (action) {
				case 1:
					host.reloadWithoutCache();
					host.openSettings();
					break;
				case 2:
					host.reloadWithoutCache();
					host.goForward();
					break;
				case 3:
					host.setImageLoading(false);
					host.setFontSize("meta:history");
					break;
				case 4:
					host.setImageLoading(false);
					host.setFontSize("meta:bookmark");
					break;
				case 5:
					host.setImageLoading(false);
					host.openSearch();
					break;
				case 6:
					host.setImageLoading(false);
					// The toggle reads the current value, writes its negation to both AppState and
					// AppConfig, tints to the new value and then notifies the host; with night
					// mode off, nmp is false, so both stores get true and setPress(true)
					// highlights the item.
					boolean nmp = AppState.isNightMode();
					AppState.setNightMode(!nmp);
					AppConfig.getInstance().setNightMode(!nmp);
					setPress(!nmp);
					host.onNightModeChanged();
					break;
				case 7:
					host.reloadWithoutCache();
					// Desktop mode is stored only in BrowserSettings, and the flip is written
					// before host.capturePage runs.
					boolean desktop = BrowserSettings.getInstance().isDesktop();
					BrowserSettings.getInstance().setDesktop(!desktop);
					setPress(!desktop);
					host.capturePage();
					break;
				case 8:
					host.setImageLoading(false);
					host.scrollToTop();
					break;
				case 9:
					host.reloadWithoutCache();
					host.showHomePage();
					break;
				case 10:
					host.setImageLoading(false);
					host.hideToolbar();
					break;
				case 11:
					host.reloadWithoutCache();
					boolean noimg = BrowserSettings.getInstance().isNoImage();
					BrowserSettings.getInstance().setNoImage(!noimg);
					setPress(!noimg);
					host.refreshPageInfo();
					break;
				case 12:
					host.reloadWithoutCache();
					// No-record mode has no host callback, so only the stored flag and the item's
					// tint change.
					boolean noRecord = BrowserSettings.getInstance().isNoRecord();
					BrowserSettings.getInstance().setNoRecord(!noRecord);
					setPress(!noRecord);
					break;
				case 13:
					host.reloadWithoutCache();
					// One new value goes to the fullscreen setting, the AppState fullscreen flag
					// and the bottom-bar-hidden flag, so entering fullscreen also marks the bottom
					// bar hidden and leaving clears it.
					boolean read = BrowserSettings.getInstance().isFullscreen();
					BrowserSettings.getInstance().setFullscreen(!read);
					AppState.setFullScreen(!read);
					AppState.setBottomBarHidden(!read);
					setPress(!read);
					host.onFullscreenChanged();
					break;
				case 14:
					host.reloadWithoutCache();
					host.showTaskList();
					break;
				case 15:
					host.reloadWithoutCache();
					host.zoomIn();
					break;
				case 16:
					host.setImageLoading(false);
					host.showFindBar();
					break;
				case 17:
					host.setImageLoading(false);
					host.scrollToBottom();
					break;
				case 18:
					host.setImageLoading(false);
					host.evaluateScript(PageScripts.getInstance().getResourceText());
					break;
				case 19:
					host.setImageLoading(false);
					host.setFontSize("meta:page");
					break;
				case 20:
					host.setImageLoading(false);
					host.setFontSize("meta:picture");
					break;
				case 21:
					host.setImageLoading(false);
					boolean rotate = BrowserSettings.getInstance().isRotate();
					BrowserSettings.getInstance().setRotate(!rotate);
					setPress(!rotate);
					host.updateOrientationListener();
					break;
				case 22:
					host.setImageLoading(false);
					host.openTabList();
					break;
				case 23:
					host.setImageLoading(false);
					host.setFontSize("meta:video");
					break;
				case 24:
					host.setImageLoading(false);
					host.evaluateScript(ScriptHelper.getInstance().getCancelLabel());
					break;
				case 25:
					host.reloadWithoutCache();
					host.zoomOut();
					break;
				case 26:
					host.setImageLoading(false);
					host.setFontSize("meta:document");
					break;
				case 27:
					host.setImageLoading(false);
					host.setFontSize("meta:audio");
					break;
				case 28:
					host.exitApp();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Inflating with attachToRoot true puts the layout's children inside this view, which is why
	 * findViewById on this view can find the icon and label.
	 */
	private void initView(Context context, int action, BrowserHost host) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(2131492920, this, true);

		icon = (ImageView) findViewById(2131296536);
		label = (TextView) findViewById(2131296537);

		setRes(action);
		setupClick(action, host);
	}

	// 返回 { 标题资源, 图标资源 }，未知动作返回 0
	public static int[] getIconAndTitleRes(int action) {
		int iconRes = 0;
		int titleRes = 0;

		switch (action) {
		case 1:
			iconRes = 2131230812;
			titleRes = 2131755406;
			break;
		case 2:
			iconRes = 2131230850;
			titleRes = 2131755412;
			break;
		case 3:
			iconRes = 2131230868;
			titleRes = 2131755415;
			break;
		case 4:
			iconRes = 2131230823;
			titleRes = 2131755408;
			break;
		case 5:
			iconRes = 2131230963;
			titleRes = 2131755430;
			break;
		case 6:
			iconRes = 2131230888;
			titleRes = 2131755417;
			break;
		case 7:
			iconRes = 2131230889;
			titleRes = 2131755418;
			break;
		case 8:
			iconRes = 2131230945;
			titleRes = 2131755427;
			break;
		case 9:
			iconRes = 2131230927;
			titleRes = 2131755423;
			break;
		case 10:
			iconRes = 2131230855;
			titleRes = 2131755413;
			break;
		case 11:
			iconRes = 2131230846;
			titleRes = 2131755410;
			break;
		case 12:
			iconRes = 2131230890;
			titleRes = 2131755419;
			break;
		case 13:
			iconRes = 2131230865;
			titleRes = 2131755414;
			break;
		case 14:
			iconRes = 2131230934;
			titleRes = 2131755426;
			break;
		case 15:
			iconRes = 2131230930;
			titleRes = 2131755425;
			break;
		case 16:
			iconRes = 2131230917;
			titleRes = 2131755422;
			break;
		case 17:
			iconRes = 2131230873;
			titleRes = 2131755416;
			break;
		case 18:
			iconRes = 2131230960;
			titleRes = 2131755429;
			break;
		case 19:
			iconRes = 2131230906;
			titleRes = 2131755420;
			break;
		case 20:
			iconRes = 2131230911;
			titleRes = 2131755421;
			break;
		case 21:
			iconRes = 2131230929;
			titleRes = 2131755424;
			break;
		case 22:
			iconRes = 2131230828;
			titleRes = 2131755409;
			break;
		case 23:
			iconRes = 2131230976;
			titleRes = 2131755433;
			break;
		case 24:
			iconRes = 2131230973;
			titleRes = 2131755431;
			break;
		case 25:
			iconRes = 2131230954;
			titleRes = 2131755428;
			break;
		case 26:
			iconRes = 2131230848;
			titleRes = 2131755411;
			break;
		case 27:
			iconRes = 2131230814;
			titleRes = 2131755407;
			break;
		case 28:
			iconRes = 2131230974;
			titleRes = 2131755432;
			break;
		default:
			break;
		}
		// Title comes first and icon second, the reverse of the local declarations; setRes reads
		// res[0] as the title, so callers must keep this order.
		return new int[] { titleRes, iconRes };
	}

	/**
	 * For toggle actions the initial pressed state comes from the same setting a click flips, so a
	 * freshly built item shows the current value.
	 */
	private void setRes(int action) {
		int[] res = getIconAndTitleRes(action);
		int titleRes = res[0];
		int iconRes = res[1];
		boolean press = false;
		switch (action) {
		case 6:
			press = AppState.isNightMode();
			break;
		case 7:
			press = BrowserSettings.getInstance().isDesktop();
			break;
		case 11:
			press = BrowserSettings.getInstance().isNoImage();
			break;
		case 12:
			press = BrowserSettings.getInstance().isNoRecord();
			break;
		case 13:
			press = BrowserSettings.getInstance().isFullscreen();
			break;
		case 21:
			press = BrowserSettings.getInstance().isRotate();
			break;
		default:
			break;
		}

		// An unknown action leaves iconRes at 0, so the inflated defaults stay, no tint is applied
		// and pressed stays false.
		if (iconRes != 0) {
			icon.setImageResource(iconRes);
			icon.setContentDescription(ResourceUtils.getString(titleRes));
			label.setText(titleRes);
			setPress(press);
		}
	}

	/**
	 * Acts only when the mode changes. Because light starts false, an early setLight(false) does
	 * nothing; while pressed, the mode is stored but not shown until setPress(false).
	 */
	public void setLight(boolean l) {
		if (light != l) {
			light = l;
			if (!pressed) {
				int color = ResourceUtils.getColorForMode(l);
				icon.setColorFilter(color);
				label.setTextColor(color);
			}
		}
	}

	/**
	 * Recolors every time, even if the value is unchanged; pressed uses one fixed color resource
	 * and unpressed uses the mode color for light.
	 */
	public void setPress(boolean is) {
		pressed = is;
		int color;

		if (is) {
			color = ResourceUtils.getColor(2131099672);
		} else {
			color = ResourceUtils.getColorForMode(light);
		}

		icon.setColorFilter(color);
		label.setTextColor(color);
	}
}
