/*
 * Shows a bookmark edit dialog whose title, address and colour-tag fields are filled from a
 * Bookmark by setBookmark. Tapping one of six colour marks writes that colour code into the tag
 * field and moves the check mark to it. Save removes the old entry, keyed by the bookmark's
 * chapter name, then queues a save of the edited fields with the bookmark's original create time.
 * The constructor inflates the layout, attaches it, looks up views, sizes the container and binds
 * listeners in that order. Callers must call setBookmark and setCallback before either button is
 * tapped, because both handlers use those fields without a null check.
 */
package cn.zalnevik.browser.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.browser.controller.SiteSaver;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.util.ReportUtils;

/**
 * 书签编辑对话框
 */
public class BookmarkDialog extends Dialog implements View.OnClickListener {

	/** 对话框根容器 */
	private LinearLayout container;

	/** 标题输入框 */
	private EditText titleInput;

	/** 地址输入框 */
	private EditText urlInput;

	/** 颜色标签输入框 */
	private EditText tagInput;

	/** 取消按钮 */
	private TextView cancelButton;

	/** 保存按钮 */
	private TextView saveButton;

	/** 蓝色标记 */
	private TextView blueMark;

	/** 橙色标记 */
	private TextView orangeMark;

	/** 靛蓝标记 */
	private TextView indigoMark;

	/** 紫色标记 */
	private TextView purpleMark;

	/** 绿色标记 */
	private TextView greenMark;

	/** 红色标记 */
	private TextView redMark;

	/** 书签对象 */
	private Bookmark bookmark;

	/** 上下文 */
	private Context context;

	/** 视图 */
	private View rootView;

	/** 管理器 */
	private BrowserHost controller;

	/** 当前颜色标签 */
	private String colorTag;

	/** 回调 */
	private DialogCallback callback;

	public interface DialogCallback {

		/** 取消回调 */
		public void onCancel();

		/** 保存回调 */
		public void onSave();
	}

	/**
	 * Passing theme 0 and a null view makes the private constructor use the default dialog style
	 * and inflate the bookmark layout; controller is only assigned after that constructor returns,
	 * which works because only the save handler reads it.
	 */
	public BookmarkDialog(Context context, BrowserHost controller) {
		this(context, 0, null);
		this.controller = controller;
	}

	private BookmarkDialog(Context context, int theme, View view) {
		super(context, theme == 0 ? R.style.dialog : theme);
		this.rootView = view;
		this.context = context;
		if (rootView == null) {
			rootView = View.inflate(this.context, R.layout.widget_dialog_bookmarks, null);
		}
		// setContentView must run before findViews, since the colour marks are looked up through
		// the dialog's own findViewById, which searches the content view.
		initView();
		findViews();
		adjustWidth();
		bindListeners();
	}

	/**
	 * 获取屏幕宽度
	 */
	private static int getScreenWidth(Context context) {
		// The context must be an Activity, or this cast throws a ClassCastException; the width is
		// the default display's full width in pixels.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		setContentView(rootView);
	}

	/**
	 * 选择颜色
	 */
	private void setColorTag(String color) {
		// Field, tag input and check marks are updated together, so the text a user sees in the
		// tag field always matches the marked colour after a tap.
		this.colorTag = color;
		this.tagInput.setText(colorTag);
		this.showColorCheck(color);
	}

	/**
	 * 查找视图
	 */
	private void findViews() {
		container = (LinearLayout) rootView.findViewById(R.id.pop_container);
		titleInput = (EditText) rootView.findViewById(R.id.bookmarks_title_input);
		urlInput = (EditText) rootView.findViewById(R.id.bookmarks_url_input);
		tagInput = (EditText) rootView.findViewById(R.id.bookmarks_info_input);
		cancelButton = (TextView) rootView.findViewById(R.id.bookmarks_cancel_btn);
		saveButton = (TextView) rootView.findViewById(R.id.bookmarks_save_btn);
		blueMark = (TextView) findViewById(R.id.bookmarks_color_mark_01);
		orangeMark = (TextView) findViewById(R.id.bookmarks_color_mark_02);
		indigoMark = (TextView) findViewById(R.id.bookmarks_color_mark_03);
		purpleMark = (TextView) findViewById(R.id.bookmarks_color_mark_04);
		greenMark = (TextView) findViewById(R.id.bookmarks_color_mark_05);
		redMark = (TextView) findViewById(R.id.bookmarks_color_mark_06);
	}

	/**
	 * 显示颜色选中标志
	 */
	private void showColorCheck(String color) {
		// All marks are cleared first, so at most one shows a check; a colour that matches none of
		// the six codes, including null, leaves every mark empty.
		clearColorChecks();
		if ("#00A2E8".equals(color)) {
			blueMark.setText("√");
		} else if ("#FF7F24".equals(color)) {
			orangeMark.setText("√");
		} else if ("#3F48CC".equals(color)) {
			indigoMark.setText("√");
		} else if ("#A349A4".equals(color)) {
			purpleMark.setText("√");
		} else if ("#22B14C".equals(color)) {
			greenMark.setText("√");
		} else if ("#ED1C24".equals(color)) {
			redMark.setText("√");
		}
	}

	/**
	 * 调整宽度
	 */
	private void adjustWidth() {
		// The container takes 85% of the screen width, truncated to an int, for example 1080 px
		// gives 918 px, with height wrapping its content.
		container.setLayoutParams(
				new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 绑定监听
	 */
	private void bindListeners() {
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		// Each mark listener passes a fixed code that matches one branch of showColorCheck, so the
		// tapped mark becomes the checked one.
		blueMark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setColorTag("#00A2E8");
			}
		});
		orangeMark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setColorTag("#FF7F24");
			}
		});
		indigoMark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setColorTag("#3F48CC");
			}
		});
		purpleMark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setColorTag("#A349A4");
			}
		});
		greenMark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setColorTag("#22B14C");
			}
		});
		redMark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setColorTag("#ED1C24");
			}
		});
	}

	/**
	 * 清除颜色标记
	 */
	private void clearColorChecks() {
		blueMark.setText("");
		orangeMark.setText("");
		indigoMark.setText("");
		purpleMark.setText("");
		greenMark.setText("");
		redMark.setText("");
	}

	/**
	 * 设置书签
	 */
	public void setBookmark(Bookmark bookmark) {
		// The bookmark's chapter name fills the address field and its content fills the colour
		// tag, so the save handler reads them back from the same fields.
		this.bookmark = bookmark;
		titleInput.setText(bookmark.getBookTitle());
		urlInput.setText(bookmark.getChapterName());
		colorTag = bookmark.getContent();
		tagInput.setText(colorTag);
		showColorCheck(colorTag);
	}

	/**
	 * 设置保存或取消的回调
	 */
	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bookmarks_save_btn:
			// The entry is deleted under the original chapter name before the save, so editing the
			// address replaces the old record instead of leaving it beside the new one.
			ReportUtils.deleteEntry(bookmark.getChapterName());
			String title = titleInput.getText().toString();
			String url = urlInput.getText().toString();
			String content = tagInput.getText().toString();
			SiteSaver manager = new SiteSaver(controller);
			// Keeping the original create time keeps the saved bookmark at the same creation
			// moment even though its fields changed.
			manager.enqueueSave(url, title, content, bookmark.getCreateTime());
			// The callback runs before dismiss, so the host can refresh while the dialog is still
			// attached.
			callback.onSave();
			dismiss();
			break;
		case R.id.bookmarks_cancel_btn:
			callback.onCancel();
			dismiss();
			break;
		default:
			break;
		}
	}
}
