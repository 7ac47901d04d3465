/*
 * Builds JavaScript that hides page elements by CSS selector. The selector text is escaped with
 * BookmarkScripts.jsEscape. Three raw scripts are loaded once at construction. The add-selector,
 * hide-all and common scripts are read from resources again on every call.
 */
package cn.zalnevik.h.script;

import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.util.FileUtils;

/**
 * 过滤选择器代码组合
 */
public class SelectorScripts {
	private static SelectorScripts instance;
	/**
	 * jsEscape also escapes double quotes, so the key cannot close this double-quoted literal.
	 */
	private final String selectorTemplate = "metaHideSelector(\"%s\");";
	private final String existsText = FileUtils.readRawText(R.raw.selector_exists_script);
	private final String hideFormat = FileUtils.readRawText(R.raw.hide_selector_script);
	private final String emptyText = FileUtils.readRawText(R.raw.show_safe_tip_script);

	public static SelectorScripts getInstance() {
		if (instance == null) {
			synchronized (SelectorScripts.class) {
				if (instance == null) {
					instance = new SelectorScripts();
				}
			}
		}
		return instance;
	}

	/**
	 * The first %s receives the whole common_script text and the second receives the escaped key.
	 */
	public String buildSelectorScript(String key) {
		String template = FileUtils.readRawText(R.raw.add_selector_script);
		return String.format(template, getSelectorName(), BookmarkScripts.jsEscape(key));
	}

	public String checkSelector(String url) {
		boolean forceBlock = AdFilter.getInstance().isForceBlocked(url);
		// Returns existsText only for urls that AdFilter reports as force-blocked, and an empty
		// string otherwise.
		return (forceBlock) ? existsText : "";
	}

	public String formatHide(String selector) {
		// A null or empty selector yields "" instead of a script.
		return TextUtils.isEmpty(selector) ? "" : String.format(hideFormat, BookmarkScripts.jsEscape(selector));
	}

	public String buildHideScript(String key) {
		return String.format(selectorTemplate, BookmarkScripts.jsEscape(key));
	}

	public String getShowText() {
		return emptyText;
	}

	private SelectorScripts() {

	}

	private String getSelectorName() {
		return FileUtils.readRawText(R.raw.common_script);
	}

	public String buildHideAll() {
		String template = FileUtils.readRawText(R.raw.hide_all_script);
		return String.format(template, getSelectorName());
	}
}
