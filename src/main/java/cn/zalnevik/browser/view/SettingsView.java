/*
 * Builds the bottom settings panel, a set of switch rows and value rows that read and write
 * LayoutSettings. Switch changes come through onCheckedChanged, which updates one setting and then
 * always asks the host to refresh. Value rows open seek-bar dialogs whose changes save the
 * setting, redraw that row's value and refresh the host. The custom home and custom image switches
 * open a URL dialog or an image picker, and revert the switch when the dialog is dismissed without
 * a URL. The constructor inflates and finds views, binds this object as every listener, then loads
 * current values with syncState. The context must be an Activity, because the image picker and the
 * panel calls cast it.
 */
package cn.zalnevik.browser.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

/**
 *
 * 设置界面
 *
 */

public class SettingsView extends LinearLayout implements TvSwView.CheckedListener, TvTvView.ClickListener {

	private TvSwView customHomeSwitch;
	private TvSwView imageSwitch;
	private TvSwView cacheSwitch;
	private TvSwView floatingAddSwitch;
	private TvSwView topInputSwitch;
	private TvSwView bottomBoxSwitch;
	private TvSwView centerSwitch;
	private TvTvView homeZoomView;
	private TvTvView textZoomView;
	private TvTvView pageZoomView;
	private TvTvView columnView;
    private BrowserHost callback;
	private Context context;

	public SettingsView(Context context, BrowserHost callback) {
		super(context);
		this.context = context;
		this.callback = callback;
		initViews();
		bindListeners();
		syncState();
	}

	/**
	 * 刷新顶部边距
	 */
	private void refreshHomeZoom() {
		// Values are percentages, shown with a percent sign, for example a margin of 20 shows as
		// 20%.
		homeZoomView.setValue(LayoutSettings.getInstance().getMarginTop() + "%");
	}

	/**
	 * 刷新输入框圆角
	 */
	private void refreshTextZoom() {
		textZoomView.setValue(LayoutSettings.getInstance().getBoxRadius() + "%");
	}

	/**
	 * 刷新图标圆角
	 */
	private void refreshPageZoom() {
		pageZoomView.setValue(LayoutSettings.getInstance().getIconRadius() + "%");
	}

	/**
	 * 刷新列数
	 */
	private void refreshColumns() {
		// The column count is formatted into a string resource, so the row shows a localised label
		// rather than the raw number.
		columnView.setValue(this.context.getString(R.string.home_column_value, LayoutSettings.getInstance().getColumn()));
	}

	/**
	 * 选择图片
	 */
	private void pickImage() {
		// 设置相册类型为图片类型
		Intent localIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// The chooser result arrives in the Activity's onActivityResult under REQUEST_CHOOSE_FILE,
		// and this view does not handle it itself.
		localIntent.addCategory(Intent.CATEGORY_OPENABLE);
		localIntent.setType("image/*");
		String title = App.getAppContext().getString(R.string.action_share);
		((Activity) context).startActivityForResult(Intent.createChooser(localIntent, title), IntentUtils.REQUEST_CHOOSE_FILE);
	}

	/**
	 * 图标圆角对话框
	 */
	private void showPageZoomDialog() {
		SeekBarDialog dialog = new SeekBarDialog(context);
		dialog.setFormatResource(R.string.page_zoom);
		// Radius values range from 0 to 50 percent.
		dialog.setMax(50);
		dialog.setProgress(LayoutSettings.getInstance().getIconRadius());
		dialog.setListener(new SeekBarDialog.OnProgressListener() {
			@Override
			public void onProgressChanged2(int progress) {
				LayoutSettings.getInstance().setIconRadius(progress);
				refreshPageZoom();
				// Changing the icon radius also turns the square-icon switch on.
				imageSwitch.setChecked(true);
				callback.refreshHistory();
			}
		});
		dialog.show();
	}

	/**
	 * 输入框圆角对话框
	 */
	private void showTextZoomDialog() {
		SeekBarDialog dialog = new SeekBarDialog(context);
		dialog.setFormatResource(R.string.text_zoom);
		dialog.setMax(50);
		dialog.setProgress(LayoutSettings.getInstance().getBoxRadius());
		dialog.setListener(new SeekBarDialog.OnProgressListener() {
			@Override
			public void onProgressChanged2(int progress) {
				LayoutSettings.getInstance().setBoxRadius(progress);
				refreshTextZoom();
				callback.refreshHistory();
			}
		});
		dialog.show();
	}

	/**
	 * 列数对话框
	 */
	private void showColumnDialog() {
		SeekBarDialog dialog = new SeekBarDialog(context);
		dialog.setFormatResource(R.string.home_column_title);
		// The seek bar for columns allows 0 to 5, and the chosen value is stored as is.
		dialog.setMax(5);
		dialog.setProgress(LayoutSettings.getInstance().getColumn());
		dialog.setListener(new SeekBarDialog.OnProgressListener() {
			@Override
			public void onProgressChanged2(int progress) {
				LayoutSettings.getInstance().setColumn(progress);
				refreshColumns();
				callback.refreshHistory();
			}
		});
		dialog.show();
	}

	/**
	 * 顶部边距对话框
	 */
	private void showHomeZoomDialog() {
		SeekBarDialog dialog = new SeekBarDialog(context);
		dialog.setFormatResource(R.string.home_margin_top);
		dialog.setMax(50);
		dialog.setProgress(LayoutSettings.getInstance().getMarginTop());
		dialog.setListener(new SeekBarDialog.OnProgressListener() {
			@Override
			public void onProgressChanged2(int progress) {
				// Each progress change is saved and shown at once and the host is refreshed, so
				// the home page follows the slider.
				LayoutSettings.getInstance().setMarginTop(progress);
				refreshHomeZoom();
				callback.refreshHistory();
			}
		});
		dialog.show();
	}

	/**
	 * 设置自定义主页
     */
	private void setCustomHome(boolean checked) {
		// Turning the switch on asks for a URL first; the home only changes after a non-empty
		// confirm.
		if (checked) {
			final EditDialog dialog = new EditDialog(context);
			dialog.setTitle(R.string.setting_custom_home_title);
			dialog.showFirstHint(R.string.enter_a_url);
			dialog.setActionListener(new EditDialog.OnActionListener() {
				@Override
				public void onConfirm() {
					String url = dialog.getFirstText();
					// Confirming with an empty field saves nothing and leaves the switch on, so it
					// no longer matches the saved home until syncState runs again.
					if (!TextUtils.isEmpty(url)) {
						// Input with neither an http form nor any scheme gets an http prefix from
						// UrlUtils2, while URLs that already have a scheme are kept as typed.
						if (!UrlUtils.isHttpUrl(url) && !UrlUtils.hasScheme(url)) {
							url = UrlUtils2.withHttpPrefix(url);
						}
						LayoutSettings.getInstance().setHome(url);
						callback.showToast(url);
					}
				}
				@Override
				public void onNeutral() {
				}
				@Override
				public void onNegative() {
					// Declining turns the switch back off to match the home, which was not
					// changed.
					customHomeSwitch.setChecked(false);
					callback.showToast("meta:home");
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing by back or outside tap also reverts the switch, since neither
					// confirm nor negative runs then.
					customHomeSwitch.setChecked(false);
				}
			});
			dialog.show();
		} else {
			// The value meta:home marks the built-in home page, and syncState treats any other
			// value as a custom home.
			LayoutSettings.getInstance().setHome("meta:home");
			callback.showToast("meta:home");
		}
	}

	/**
	 * 自定义图片图标
	 */
	private void setImage(boolean checked) {
		if (checked) {
			pickImage();
		} else {
			// An empty image value means no custom image, which syncState reads back as the switch
			// being off.
			LayoutSettings.getInstance().setImage("");
		}
	}

	/**
	 * 初始化视图
	 */
	public void initViews() {
		LayoutInflater.from(context).inflate(R.layout.frame_setting_layout, this, true);
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		setLayoutParams(params);
		customHomeSwitch = (TvSwView) findViewById(R.id.setting_item_home);
		imageSwitch = (TvSwView) findViewById(R.id.setting_item_preview_image);
		floatingAddSwitch = (TvSwView) findViewById(R.id.setting_item_floating_view);
		cacheSwitch = (TvSwView) findViewById(R.id.setting_item_download_data);
		centerSwitch = (TvSwView) findViewById(R.id.setting_item_shortcuts_top);
		topInputSwitch = (TvSwView) findViewById(R.id.setting_item_top_input_box);
		bottomBoxSwitch = (TvSwView) findViewById(R.id.setting_item_bottom_input_box);
		homeZoomView = (TvTvView) findViewById(R.id.setting_item_home_zoom);
		textZoomView = (TvTvView) findViewById(R.id.setting_item_html_text_zoom);
		pageZoomView = (TvTvView) findViewById(R.id.setting_item_page_zoom);
		columnView = (TvTvView) findViewById(R.id.setting_item_columns);
		// The panel starts INVISIBLE, hidePanel later uses GONE, and isVisibleState counts only
		// VISIBLE as shown.
		setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Only the four value rows open dialogs; any other id is ignored.
		switch (v.getId()) {
			case R.id.setting_item_html_text_zoom:
				showTextZoomDialog();
				break;
			case R.id.setting_item_columns:
				showColumnDialog();
				break;
			case R.id.setting_item_page_zoom:
				showPageZoomDialog();
				break;
			case R.id.setting_item_home_zoom:
				showHomeZoomDialog();
				break;
			default:
				break;
		}

	}

	@Override
	public void onCheckedChanged(View buttonView, boolean isChecked) {
		// Each case writes one LayoutSettings field, and the host refresh after the switch runs
		// for every id, including unknown ones.
		switch (buttonView.getId()) {
			case R.id.setting_item_shortcuts_top:
				LayoutSettings.getInstance().setCenter(isChecked);
				break;
			case R.id.setting_item_home:
				setCustomHome(isChecked);
				break;
			case R.id.setting_item_top_input_box:
				LayoutSettings.getInstance().setShowInput(isChecked);
				break;
			case R.id.setting_item_download_data:
				setImage(isChecked);
				// Removing the custom image also clears the dark flag, which HomeView uses to
				// choose night colours for image backgrounds.
				if (!isChecked) {
					LayoutSettings.getInstance().setDark(false);
				}
				break;
			case R.id.setting_item_preview_image:
				LayoutSettings.getInstance().setSquareIcon(isChecked);
				break;
			case R.id.setting_item_bottom_input_box:
				LayoutSettings.getInstance().setShowBox(isChecked);
				break;
			case R.id.setting_item_floating_view:
				LayoutSettings.getInstance().setShowAdd(isChecked);
				break;
			default:
				break;
		}
		callback.refreshHistory();
	}

	public void bindListeners() {
		// This object handles every switch and value row, with onCheckedChanged and onClick
		// telling them apart by view id.
		customHomeSwitch.setListener(this);
		imageSwitch.setListener(this);
		floatingAddSwitch.setListener(this);
		cacheSwitch.setListener(this);
		centerSwitch.setListener(this);
		topInputSwitch.setListener(this);
		bottomBoxSwitch.setListener(this);
		homeZoomView.setListener(this);
		textZoomView.setListener(this);
		pageZoomView.setListener(this);
		columnView.setListener(this);
	}

	/**
	 * 设置当前显示状态
     */
	public void syncState() {
		// Switch states are derived from stored settings, so this must run after bindListeners has
		// found and wired every row.
		customHomeSwitch.setLabelAndChecked(R.string.home_label, !"meta:home".equals(LayoutSettings.getInstance().getHome()));
		cacheSwitch.setLabelAndChecked(R.string.customized_image, !TextUtils.isEmpty(LayoutSettings.getInstance().getImage()));
		imageSwitch.setLabelAndChecked(R.string.square_image, LayoutSettings.getInstance().isSquareIcon());
		floatingAddSwitch.setLabelAndChecked(R.string.floating_plus, LayoutSettings.getInstance().isShowAdd());
		centerSwitch.setLabelAndChecked(R.string.down_label, LayoutSettings.getInstance().isCenter());
		topInputSwitch.setLabelAndChecked(R.string.top_omnibox_label, LayoutSettings.getInstance().isShowInput());
		bottomBoxSwitch.setLabelAndChecked(R.string.bottom_omnibox_label, LayoutSettings.getInstance().isShowBox());
		homeZoomView.setText(R.string.setting_home_zoom_label);
		textZoomView.setText(R.string.shortcuts_size_label);
		pageZoomView.setText(R.string.text_zoom_label);
		columnView.setText(R.string.list_label);
		refreshHomeZoom();
		refreshTextZoom();
		refreshPageZoom();
		refreshColumns();
	}

	public boolean isVisibleState() {
		return getVisibility() == VISIBLE;
	}

	public void hidePanel() {
		setVisibility(GONE);
		startAnimation(AnimationPresets.exitAnimReverse);
	}

	public void showPanel() {
		setVisibility(VISIBLE);
		startAnimation(AnimationPresets.enterAnimReverse);
	}

	/**
	 * Lets the host turn the custom image switch off, for example when no image was chosen.
	 */
	public void uncheckCustomImage() {
		cacheSwitch.setChecked(false);
	}

	public void setNight(boolean isNight) {
		customHomeSwitch.setNight(isNight);
		imageSwitch.setNight(isNight);
		floatingAddSwitch.setNight(isNight);
		cacheSwitch.setNight(isNight);
		centerSwitch.setNight(isNight);
		topInputSwitch.setNight(isNight);
		bottomBoxSwitch.setNight(isNight);
		homeZoomView.applyTheme();
		textZoomView.applyTheme();
		pageZoomView.applyTheme();
		columnView.applyTheme();
	}
}
