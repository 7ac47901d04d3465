/*
 * Produces the script that sets the scroll delay in milliseconds, derived from the reader's scroll
 * speed setting.
 */
package cn.zalnevik.h.script;

import cn.zalnevik.R;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.UrlUtils2;

/**
 * 翻页设置注入脚本
 */
public class ScrollScripts {
	private static ScrollScripts instance;
	/**
	 * Raw template that takes one %d, the delay from computeDelay.
	 */
	private final String scrollDelayFormat = FileUtils.readRawText(R.raw.scroll_delay_middle_script);
	private final String scrollDelayTemplate = "metaScrollDelay=%d;";

	public static ScrollScripts getInstance() {
		if (instance == null) {
			synchronized (ScrollScripts.class) {
				if (instance == null) {
					instance = new ScrollScripts();
				}
			}
		}
		return instance;
	}

	//注入翻页参数
	public String buildDelayScript(String name, String url) {
		// Injects only for urls that match either prefix test in UrlUtils2. Any other url gets an
		// empty string.
		boolean injectDelay = UrlUtils2.startsWithSecondPrefix(url);
		injectDelay = injectDelay || UrlUtils2.startsWithFirstPrefix(url);
		return (injectDelay) ? String.format(scrollDelayFormat, computeDelay()) : "";
	}

	private int computeDelay() {
		// Uses integer division, so speed 4 gives 250 and speed 3 gives 333. A speed of 0 throws
		// ArithmeticException.
		return 1000 / ReadSettings.getInstance().getScrollSpeed();
	}

	public String buildDelay() {
		return String.format(scrollDelayTemplate, computeDelay());
	}

	private ScrollScripts() {

	}
}
