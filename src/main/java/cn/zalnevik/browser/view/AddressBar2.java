/*
 * Renders a browser address bar that switches between a title display and an editable URL input,
 * and opens popup menus chosen from the current url and title. The host calls setTitleAndUrl,
 * setLoading and resetLoading as pages change, which update the url, title and icon state that
 * every click handler reads. enterEdit and exitEdit flip the editing flag, and that flag decides
 * what the left icon, confirm icon, clear icon and Enter key do. Typed text is forwarded to an
 * AddressBarListener, which must be set through setListener before editing starts. The context
 * must be an Activity, because the edit methods cast it to reach the window's soft-input mode.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.activity.HostSettingActivity;
import cn.zalnevik.activity.reader.AddActivity;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.backup.AppInfo;
import cn.zalnevik.backup.BackupManager;
import cn.zalnevik.backup.SearchUrlBuilder;
import cn.zalnevik.dao.ResourceDao;
import cn.zalnevik.dao.ScriptDao;
import cn.zalnevik.h.script.PageScripts;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.FilterSettings;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.bridge.CachedResource;
import cn.zalnevik.browser.controller.SiteSaver;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.config.WebUrls;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.ShortcutHelper;
import cn.zalnevik.helper.WebDialogHelper;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ReportUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.webapp.model.UrlRule;

import java.util.List;

@SuppressLint("ViewConstructor") public class AddressBar2 extends AppBarLayout {

	private BrowserHost browser; // 浏览器界面
	private Context context; // 上下文
	private boolean homeMode; // 首页模式

	private TextView titleView;
	private ImageView confirmButton;
	private ImageView leftIcon;
	private ImageView clearButton;
	private TextView hintView;
	/**
	 * Empty means the home page: setTitleAndUrl stores "meta:home" as "", and isEmptyUrl, onSubmit
	 * and onIconClicked treat "" as home.
	 */
	private String url = "";
	/**
	 * Holds the title passed to setTitleAndUrl. onSubmit tests its prefixes and showResourceMenu
	 * tests its suffixes to choose a menu.
	 */
	private String resourceType = "";
	private boolean lightTheme = false;
	private LinearLayout toolbarLayout;
	private AddressBarListener listener;
	private AutoCompleteTextView urlInput;
	private View separator;
	private boolean editing = false;
	/**
	 * Read once at construction, so a later change to the setting takes effect only in a new bar.
	 */
	private boolean useAltIcons = AppConfig.getInstance().isAltIconEnabled();
	private boolean loading = false;
	private CountDownTimer hintTimer;

	/**
	 * initViews must run first, because setListeners, updateIcons and setLight all dereference the
	 * views it looks up. Since lightTheme starts false, setLight(false) changes nothing here, and
	 * the text colours stay as the layout sets them.
	 */
	public AddressBar2(Context context, BrowserHost host, boolean homeMode) {
		super(context);
		this.browser = host;
		this.context = context;
		this.homeMode = homeMode;

		initViews();
		setListeners();
		updateIcons();
		setLight(false);
	}

	private void showEngineMenu(View v) {
		// The popup shows these ids in array order, so a selected position indexes straight back
		// into icons.
		final int[] icons = ResourceUtils.getResourceIds(R.array.search_engine_res);

		OptionsPopup popup = new OptionsPopup(context);
		popup.setIcons(icons);
		popup.setLabelsAltRes(R.array.street_view_labels);
		popup.setCheckable(false);
		popup.setOptionListener(new OptionsPopup.OptionListener() {
			@Override public void onItemSelected(int position) {
				// The chosen drawable id is both shown and stored as the search engine, and
				// enterEdit reads it back through getSearchEngine.
				AddressBar2.this.setSearch(icons[position]);
			}
		});
		popup.showAsDropDown(v);
	}

	/**
	 * 右侧栏点击
	 * 	起始页：	首页菜单
	 *	普通网址：	页面菜单	
	 */
	private void onSubmit(View v, boolean viaIcon) {
		if (editing) {
			String input = urlInput.getText().toString();
			// The copy path runs only from the confirm icon, when the box still holds the
			// unchanged current url (the state in which afterTextChanged shows the clip icon).
			// Enter passes viaIcon false, so it never copies.
			if (viaIcon && !TextUtils.isEmpty(input) && url.equals(input)) {
				IntentUtils.copyToClipboard(url);
			} else {
				browser.reloadWithoutCache();
				if (!TextUtils.isEmpty(input)) {
					ReportUtils.logEvent(input, input);
					// On a meta document page the input is resolved with doSearch false. On other
					// pages it is resolved as a search.
					boolean doSearch = !UrlUtils2.isMetaDocument(url);
					String resultUrl = SearchUrlBuilder.getInstance().resolveInput(
							doSearch, input);
					browser.showToast(resultUrl);
				}
			}
		} else {
			// The first matching test wins. For example, "meta:bookmark" opens the bookmark menu
			// before isBookmarkUrl is checked, and a whitelisted url gets no menu even when the
			// title carries a menu prefix.
			if (TextUtils.isEmpty(url)) {
				showNewTabMenu(v);
			} else if ("meta:bookmark".equals(url)) {
				showBookmarkMenu(v);
			} else if (UrlUtils2.isBookmarkUrl(url)) {
				showFavoriteMenu(v);
			} else if ("meta:document".equals(url)) {
				showDocumentMenu(v);
			} else if ("meta:history".equals(url)) {
				showHistoryMenu(v);
			} else if (UrlUtils2.isWhitelisted(url)) {
				// 忽略
			} else if (UrlUtils2.startsWithThirdPrefix(resourceType)) {
				showResourceMenu(v);
			} else if (UrlUtils2.startsWithSecondPrefix(resourceType)) {
				// 忽略
			} else if (UrlUtils2.startsWithFirstPrefix(resourceType)) {
				showSettingsMenu(v);
			} else if (UrlUtils2.startsWithHttp(url)) {
				showPageMenu(v);
			}
		}
	}

	private void showFavoriteMenu(View v) {
		OptionsPopup popup = new OptionsPopup(context);
		popup.setIconSetByName(url);
		popup.setIconSet(R.array.mark_options_icon);
		popup.setLabelsAltRes(R.array.mark_options_labels);
		popup.setOptionListener(new OptionsPopup.OptionListener() {
			@Override public void onItemSelected(int position) {
				switch (position) {
				// Position 0 adds the url as a bookmark. Position 1 runs the same sort sequence as
				// position 4 of the bookmark list menu.
				case 0:
					new WebDialogHelper(context).showAddBookmarkDialog(url, browser);
					break;
				case 1:
					OneShotFlags.getInstance().setVisible(true);
					browser.setForward(14);
					browser.showToast("bookmark:sort");
					break;
				default:
					break;
				}
			}
		});
		popup.showAsDropDown(v);
	}

	private void showBookmarkMenu(View v) {
		OptionsPopup popup = new OptionsPopup(context);
		popup.setIconSetByName(url);
		popup.setIconSet(R.array.mark_titles_options_icon);
		popup.setLabelsAltRes(R.array.mark_titles_options_labels);
		popup.setOptionListener(new OptionsPopup.OptionListener() {
			@Override public void onItemSelected(int position) {
				switch (position) {
				case 0:
					BackupManager.getInstance().chooseFile(context);
					break;
				case 1:
					BackupManager.getInstance().exportBookmarks(context);
					break;
				case 2:
					browser.showToast("bookmark:addmark");
					break;
				case 3:
					browser.showToast("bookmark:adddir");
					break;
				case 4:
					OneShotFlags.getInstance().setVisible(true);
					browser.setForward(14);
					browser.showToast("bookmark:sort");
					break;
				case 5:
					new WebDialogHelper(context).showSortBookmarksDialog(browser);
					break;
				default:
					break;
				}
			}
		});
		popup.showAsDropDown(v);
	}

	private void showHistoryMenu(View v) {
		OptionsPopup popup = new OptionsPopup(context);
		popup.setIconSetByName(url);
		popup.setIconSet(R.array.history_options_icon);
		popup.setLabelsAltRes(R.array.history_options_labels);
		popup.setOptionListener(new OptionsPopup.OptionListener() {
			@Override public void onItemSelected(int position) {
				switch (position) {
				case 0:
					new WebDialogHelper(context).showClearDataDialog(browser);
					break;
				default:
					break;
				}
			}
		});
		popup.showAsDropDown(v);
	}

	private void showDocumentMenu(View v) {
		OptionsPopup popup = new OptionsPopup(context);
		popup.setIconSetByName(url);
		popup.setIconSet(R.array.topic_options_icon);
		popup.setLabelsAltRes(R.array.topic_options_labels);
		popup.setOptionListener(new OptionsPopup.OptionListener() {
			@Override public void onItemSelected(int position) {
				switch (position) {
				case 0:
					new SiteSaver(browser).save(url, resourceType);
					ToastUtils.showShort(R.string.save_scuq);
					break;
				case 1:
					IntentUtils.launchActivity(context, AddActivity.class);
					break;
				case 2:
					new ShortcutHelper().addDesktopShortcut(context, url, resourceType);
					break;
				default:
					break;
				}
			}
		});
		popup.showAsDropDown(v);
	}

	private void showNewTabMenu(View v) {
		// Trial builds show no menu at all, and the donate entry repeats the trial check when it
		// is picked.
		if (!AppConfig.getInstance().isTrial()) {

			OptionsPopup popup = new OptionsPopup(context);
			popup.setIconSetByName(url);
			popup.setIconSet(R.array.home_options_icon);
			popup.setLabelsAltRes(R.array.home_options_labels);
			popup.setOptionListener(new OptionsPopup.OptionListener() {
				@Override public void onItemSelected(int position) {
					switch (position) {
					case 0:
						browser.showToast(WebUrls.aboutUrl);
						break;
					case 1:
						browser.showToast(WebUrls.helpUrl);
						break;
					case 2:
						if (!AppConfig.getInstance().isTrial()) {
							browser.showToast(WebUrls.donateUrl);
						}
						break;
					case 3:
						new ShareHelper(context).shareApp();
						break;
					default:
						break;
					}
				}
			});
			popup.showAsDropDown(v);
		}
	}

	private void showPageMenu(View v) {
		// The host is computed once, and case 4 reuses it as the "key" extra for the host settings
		// screen.
		final String host = UrlUtils2.extractHost(url);
		boolean[] checkedList = new boolean[8];
		// Only slots 2 and 3 can start checked: 2 when the host is trusted by AdFilter, and 3 when
		// it is force-blocked.
		if (AdFilter.getInstance().isTrustedHost(host)) {
			checkedList[2] = true;
		}
		if (AdFilter.getInstance().isForceBlocked(host)) {
			checkedList[3] = true;
		}
		// 显示弹窗
		OptionsPopup popup = new OptionsPopup(context);
		popup.setIconSetByName(url);
		popup.setIconSet(R.array.menu_page_options_icon);
		popup.setLabelsAltRes(R.array.menu_page_options_labels);
		popup.setChecked(checkedList);
		popup.setOptionListener(new OptionsPopup.OptionListener() {
			@Override public void onItemSelected(int position) {
				switch (position) {
				case 0:
					// Outside home mode the saved entry gets a "show:" prefix. In home mode the
					// url is saved as is.
					String url1 = homeMode ? url : ("show:" + url);
					new SiteSaver(browser).save(url1, resourceType);
					ToastUtils.showShort(R.string.save_scuq);
					break;
				case 1:
					new ShortcutHelper().addDesktopShortcut(context, url, resourceType);
					break;
				case 2:
					browser.exportPage();
					break;
				case 3:
					browser.translatePage();
					break;
				case 4:
					Intent intent = new Intent(context, HostSettingActivity.class);
					intent.putExtra("key", host);
					context.startActivity(intent);
					break;
				case 5:
					browser.showToast("meta:resource");
					break;
				case 6:
					browser.showToast("code:show");
					break;
				case 7:
					showScriptMenu();
					break;
				default:
					break;
				}
			}
		});
		popup.showAsDropDown(v);
	}

	private void showSettingsMenu(View v) {
		// 显示弹窗	
		boolean screenOn = ReadSettings.getInstance().isScreenOn();
		boolean[] checkedList = new boolean[4];
		if (screenOn) {
			checkedList[0] = true;
		}
		OptionsPopup popup = new OptionsPopup(context);
		popup.setIconSetByName(resourceType);
		popup.setIconSet(R.array.setting_options_icon);
		popup.setLabelsAltRes(R.array.setting_options_labels);
		popup.setChecked(checkedList);
		popup.setOptionListener(new OptionsPopup.OptionListener() {
			@Override public void onItemSelected(int position) {
				switch (position) {
				case 0:
					ReadSettings.getInstance().setScreenOn(!screenOn);
					listener.onRefresh();
					break;
				case 1:
					new WebDialogHelper(context).showModeChooser(browser);
					break;
				case 2:
					browser.evaluateScript(PageScripts.getInstance().saveTxtScript());
					break;
				case 3:
					browser.showToast(WebUrls.helpUrl);
					break;
				default:
					break;
				}
			}
		});
		popup.showAsDropDown(v);
	}

	private void showResourceMenu(View v) {
		// Maps the title's suffix to a checked slot. For example, a title ending in "style" checks
		// index 2, and an unmatched title checks index 0. The array has 7 slots, so every index 0
		// to 6 fits.
		int type;

		if (resourceType.endsWith("image")) {
			type = 1;
		} else if (resourceType.endsWith("style")) {
			type = 2;
		} else if (resourceType.endsWith("script")) {
			type = 3;
		} else if (resourceType.endsWith("media")) {
			type = 4;
		} else if (resourceType.endsWith("document")) {
			type = 5;
		} else if (resourceType.endsWith("other")) {
			type = 6;
		} else {
			type = 0;
		}

		boolean[] checkedList = new boolean[7];
		checkedList[type] = true;

		// 显示弹窗
		OptionsPopup popup = new OptionsPopup(context);
		popup.setIconSetByName(url);
		popup.setIconSet(R.array.mime_options_icon);
		popup.setLabelsAltRes(R.array.mime_options_labels);
		popup.setChecked(checkedList);
		popup.setOptionListener(new OptionsPopup.OptionListener() {
			@Override public void onItemSelected(int position) {
				// The selected position goes out as the type. For example, position 2 sends
				// "resource:showmime?type=2".
				browser.showToast(String.format("resource:showmime?type=%d", position));
			}
		});

		popup.showAsDropDown(v);
	}

	private void onIconClicked() {
		// While editing, the clear icon only empties the box. Otherwise it stops a load in
		// progress, opens bookmarks on the home page, or reloads the current page.
		if (editing) {
			urlInput.setText("");
		} else {
			if (loading) {
				browser.clearCurrentUrl();
			} else {
				if ("".equals(url)) {
					browser.openBookmarks();
				} else {
					browser.reloadPage();
				}
			}
		}
	}

	private void showScriptMenu() {
		// Scripts are looked up by the current url. Dialog items follow the list order, so a
		// selected position indexes the same UrlRule.
		final List<UrlRule> scripts = ScriptDao.getInstance().queryByKeyword(url);
		if (scripts.size() == 0) {
			ToastUtils.showLong("暂无可执行脚本");
		} else {
			String[] items = new String[scripts.size()];
			for (int i = 0; i < scripts.size(); i++) {
				items[i] = scripts.get(i).description;
			}
			ListDialog dialog = new ListDialog(context);
			dialog.setItems(items, new ListDialog.OnItemSelectListener() {
				@Override public void onItemSelect(int position) {
					UrlRule rule = scripts.get(position);
					CachedResource res = ResourceDao.getInstance().openResource(rule.url);
					// A rule whose resource cannot be opened, or whose text is empty, is skipped
					// without any message.
					if (res != null) {
						String text = StreamUtils.readStreamText(res.stream);
						if (!TextUtils.isEmpty(text)) {
							browser.evaluateScript(text);
						}
					}
				}
			});

			dialog.show();
		}
	}

	private void setSearch(int res) {
		leftIcon.setImageResource(res);
		BrowserSettings.getInstance().setSearchEngine(res);
	}

	public void setInput(String input) {
		urlInput.setText(input);
	}

	/**
	 * An empty title leaves url, title and input unchanged, but the icons are still refreshed.
	 * While editing, the input text is not replaced, so typing is not overwritten.
	 */
	public void setTitleAndUrl(String title, String newUrl) {
		if ("meta:home".equals(newUrl)) {
			newUrl = "";
		}
		if (!TextUtils.isEmpty(title)) {
			this.url = newUrl;
			this.resourceType = title;
			titleView.setText(title);
			if (!isEditing()) {
				urlInput.setText(newUrl);
			}
		}
		updateIcons();
	}

	public void setSeparatorVisible(boolean visible) {
		separator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setToolbarVisible(boolean visible) {
		toolbarLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setTransparent(boolean transparent) {
		// Acts only on the home page when the input is hidden by the layout setting. Transparent
		// mode uses the window colour at alpha 127 (255 / 2). mutate keeps the alpha change off
		// any drawable shared with other views.
		if (isEmptyUrl() && !LayoutSettings.getInstance().isShowInput()) {
			if (transparent) {
				int transColor = ResourceUtils.getColor(R.color.toolbar_win);
				setBackgroundColor(transColor);
				getBackground().mutate().setAlpha(255 / 2);
				startAnimation(AnimationPresets.enterAnim);
			} else {
				setBackgroundColor(Color.TRANSPARENT);
				getBackground().mutate().setAlpha(255);
			}
		}
	}

	public void initViews() {
		LayoutInflater.from(context).inflate(R.layout.co_address_bar_2, this, true);
		toolbarLayout = (LinearLayout) findViewById(R.id.toolbar_nav);
		leftIcon = (ImageView) findViewById(R.id.iv_left_icon_address);
		confirmButton = (ImageView) findViewById(R.id.iv_action_icon_address);
		clearButton = (ImageView) findViewById(R.id.iv_clear_icon_address);
		titleView = (TextView) findViewById(R.id.tv_title_address);
		urlInput = (AutoCompleteTextView) findViewById(R.id.atv_host_address);
		hintView = (TextView) findViewById(R.id.tv_hint_address);
		separator = findViewById(R.id.v_separator_address);
	}

	public void setListeners() {
		titleView.setText(AppInfo.getInstance().getAppLabel());
		leftIcon.setImageResource(homeMode ? R.drawable.title_i_urls : R.drawable.g_engine_google);
		// While editing, the left icon picks a search engine. Otherwise it hides the toolbar,
		// except in home mode where it does nothing.
		leftIcon.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (editing) {
					showEngineMenu(v);
				} else {
					if (!homeMode) {
						browser.hideToolbar();
					}
				}
			}
		});

		confirmButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				onSubmit(v, true);
			}
		});

		titleView.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				browser.openHome();
			}
		});

		urlInput.setOnKeyListener(new OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every Enter event is consumed, but only ACTION_DOWN submits, so one key press
				// submits once instead of twice.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						onSubmit(v, false);
					}
					return true;
				}
				return false;
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				onIconClicked();
			}
		});

		urlInput.addTextChangedListener(new TextWatcher() {

			@Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

			@Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override public void afterTextChanged(Editable editable) {
				String input = editable.toString();
				boolean empty = TextUtils.isEmpty(input);
				// Text equal to the current url shows the copy icon and is not sent to the
				// listener. Any other text, including empty, is forwarded.
				if (!empty && url.equals(input)) {
					confirmButton.setImageResource(R.drawable.g_clip);
					clearButton.setVisibility(VISIBLE);
				} else {
					confirmButton.setImageResource(empty ? R.drawable.g_go : R.drawable.g_search);
					// The clear icon hides only when the box is empty and visible.
					clearButton.setVisibility((empty && (urlInput.getVisibility() == View.VISIBLE)) ? View.INVISIBLE : View.VISIBLE);
					listener.onTextChanged2(editable.toString());
				}
			}
		});

		// Hides the filter hint 3000 ms after start. The 1000 ms ticks do nothing.
		hintTimer = new CountDownTimer(3000, 1000) {
			@Override public void onTick(long millisUntilFinished) {
			}

			@Override public void onFinish() {
				hintView.setVisibility(INVISIBLE);
			}
		};
	}

	public void updateIcons() {
		// The left icon takes the accent colour only in home mode on an https url. Otherwise it
		// uses the light or dark theme colour.
		leftIcon.setColorFilter(homeMode && UrlUtils.isHttpsUrl(url) ? ResourceUtils.getColor(R.color.color_accent) : ResourceUtils.getColorForMode(lightTheme));
		// afterTextChanged replaces this info icon as soon as the input text changes.
		confirmButton.setImageResource(R.drawable.g_info);
		if (loading) {
			clearButton.setImageResource(R.drawable.g_stop);
		} else {
			// On the home page with alternate icons enabled, the alternate clear icon is used.
			// Otherwise the regular one is used.
			boolean blankUrl = isEmptyUrl();
			clearButton.setImageResource(blankUrl && useAltIcons ? R.drawable.g_euqly : R.drawable.g_euq);
		}
	}

	public void resetLoading() {
		// Leaves the same clear icon as the non-loading branch of updateIcons.
		loading = false;
		boolean blankUrl = isEmptyUrl();
		clearButton.setImageResource(blankUrl && useAltIcons ? R.drawable.g_euqly : R.drawable.g_euq);
	}

	public void showLoadingHint() {
		// The hint is skipped when filter toasts are off, while editing, when the retry count is
		// zero, or when the bar is not at y = 0. The count is formatted into the filter_toast
		// string.
		int retryCount = AppState.getRetryCount();
		if (!FilterSettings.getInstance().isFilterToast()
				|| editing
				|| retryCount == 0
				|| this.getY() != 0) {
			return;
		}
		String msg = String.format(context.getString(R.string.filter_toast), retryCount);
		hintView.setText(msg);
		hintView.setVisibility(VISIBLE);
		hintTimer.start();
	}

	public boolean isEditing() {
		return editing;
	}

	public void exitEdit() {
		if (editing) {
			// Editing is cleared first, so the isEditing checks made in the rest of this method
			// see the title state.
			editing = false;
			urlInput.setVisibility(GONE);
			titleView.setVisibility(VISIBLE);
			clearButton.setVisibility(VISIBLE);
			leftIcon.setImageResource(homeMode ? R.drawable.title_i_urls : R.drawable.g_engine_google);
			updateIcons();
			// exit keyboard
			View view = ((Activity) context).getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager method = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (method != null) {
					method.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
			// The resize mode is restored 100 ms later, after the keyboard has been asked to hide.
			// enterEdit had switched it to pan mode.
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}, 100);
		}
	}

	public void enterEdit() {
		if (!editing) {
			editing = true;

			((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			// True for any non-empty url. It decides whether the copy icon is shown and whether
			// the text is preselected so that typing replaces it.
			boolean hasUrl = !TextUtils.isEmpty(url) && !isEmptyUrl();
			titleView.setVisibility(GONE);
			hintView.setVisibility(INVISIBLE);
			clearButton.setImageResource(R.drawable.g_stop);
			clearButton.setVisibility(INVISIBLE);
			boolean isDocument = UrlUtils2.isMetaDocument(url);
			leftIcon.setImageResource(isDocument ? R.drawable.title_i_logo : BrowserSettings.getInstance().getSearchEngine());
			confirmButton.setImageResource(hasUrl ? R.drawable.g_clip : R.drawable.g_search);
			// The input is made visible before setText, because the text watcher checks that
			// visibility when it decides whether to hide the clear icon.
			urlInput.setVisibility(VISIBLE);
			urlInput.setText(url);
			urlInput.setFocusable(true);
			urlInput.requestFocus();
			if (hasUrl) {
				// Selecting all lets the first keystroke replace the whole url.
				urlInput.selectAll();
			}
			// The keyboard is requested 50 ms later, after the focus request.
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					InputMethodManager method = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (method != null) {
						method.showSoftInput(urlInput, 0);
					}
				}
			}, 50);
			// The listener is called explicitly because the text watcher does not forward text
			// that equals the url.
			listener.onTextChanged2(url);
			browser.clearCookies();
			// Removes the theme or accent tint, so the engine or logo drawable keeps its own
			// colours.
			leftIcon.clearColorFilter();
		}
	}

	public boolean isEmptyUrl() {
		return "".equals(url);
	}

	public void setAlpha(int alpha) {
		getBackground().mutate().setAlpha(alpha);
		hintView.getBackground().mutate().setAlpha(alpha);
	}

	@Override public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		hintView.setBackgroundColor(color);
	}

	/**
	 * Only a change of theme repaints. The left icon keeps the accent colour in home mode for urls
	 * starting with "https".
	 */
	public void setLight(boolean newLight) {
		if (lightTheme != newLight) {
			lightTheme = newLight;

			int color = ResourceUtils.getColorForMode(newLight);
			urlInput.setTextColor(color);
			hintView.setTextColor(color);
			titleView.setTextColor(color);
			confirmButton.setColorFilter(color);
			clearButton.setColorFilter(color);
			leftIcon.setColorFilter(homeMode && url.startsWith("https") ? ResourceUtils.getColor(R.color.color_accent) : ResourceUtils.getColorForMode(newLight));
		}
	}

	public void setListener(AddressBarListener listener) {
		this.listener = listener;
	}

	public void setLoading(String newUrl) {
		// Null urls and "meta:" urls never enter the loading state, so their clear icon does not
		// switch to the stop icon.
		if (newUrl != null && !newUrl.startsWith("meta:")) {
			loading = true;
			clearButton.setImageResource(R.drawable.g_stop);
		}
	}

	/**
	 * onTextChanged2 receives the input text as it changes, and the url when editing starts.
	 * onRefresh runs after the screen-on setting is toggled.
	 */
	public interface AddressBarListener {
		public void onTextChanged2(String key);

		public void onRefresh();
	}

}
