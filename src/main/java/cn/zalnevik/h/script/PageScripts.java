/*
 * Supplies JavaScript snippets that the page hosting code injects. refreshScript and themeScript
 * read the current settings on each call and format them as "true" or "false". The other methods
 * return fixed strings, including the pre-inject resource text, which is loaded once.
 */
package cn.zalnevik.h.script;

import cn.zalnevik.R;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.FileUtils;

/**
 * 页面脚本常量
 */
public class PageScripts {
	private static PageScripts instance;
	/**
	 * Read from the raw resource once, when the singleton is built, and held for its whole life.
	 */
	private final String resourceText = FileUtils.readRawText(R.raw.pre_inject_script);
	private final String nightModeTemplate = "metaNightMode(%s);";
	private final String slideOnCall = "metaSlide=%s;";
	private final String showCodeCall = "meta.showCode(metaGetHtml());";
	private final String pauseMediaCall = "metaPauseMedia();";
	private final String scrollDownCall = "metaScrollDown();";
	private final String scrollUpCall = "metaScrollUp();";
	private final String saveTxtCall = "meta.saveTxt(document.title,metaGetHtml());";
	/**
	 * Calls meta.stopLoading when DOMContentLoaded fires. It also marks every iframe that exists
	 * when the script runs as allowfullscreen, so iframes added later are not covered.
	 */
	private final String loadingHook = "document.addEventListener('DOMContentLoaded', function(e){meta.stopLoading();});var iframes=document.getElementsByTagName('iframe');for(var i=0;i<iframes.length;i++){iframes[i].setAttribute('allowfullscreen',true);}";

	public static PageScripts getInstance() {
		if (instance == null) {
			synchronized (PageScripts.class) {
				if (instance == null) {
					instance = new PageScripts();
				}
			}
		}
		return instance;
	}

	public String refreshScript() {
		// Sets the global metaSlide that SlideScripts' touchstart handler checks. The value is
		// taken from AppSettings at call time.
		return String.format(slideOnCall, String.valueOf(AppSettings.getInstance().isSlide()));
	}

	public String themeScript() {
		// The night mode flag is passed as a bare true or false literal to metaNightMode.
		return String.format(nightModeTemplate, String.valueOf(AppState.isNightMode()));
	}

	public String pauseMediaScript() {
		return pauseMediaCall;
	}

	public String pageDownScript() {
		return scrollDownCall;
	}

	public String pageUpScript() {
		return scrollUpCall;
	}

	public String saveTxtScript() {
		return saveTxtCall;
	}

	public String loadingHookScript() {
		return loadingHook;
	}

	public String getResourceText() {
		return resourceText;
	}

	private PageScripts() {

	}
}
