/*
 * Joins five raw script resources into one string when the singleton is built. getCombined returns
 * that same string on every call.
 */
package cn.zalnevik.h.script;

import cn.zalnevik.R;
import cn.zalnevik.util.FileUtils;

/**
 * 连接字符串组合
 */

public class StringBundle {
	private static StringBundle instance;

	private final String prefix   = FileUtils.readRawText(R.raw.query_script);
	private final String middle   = FileUtils.readRawText(R.raw.show_image_script);
	private final String suffix   = FileUtils.readRawText(R.raw.delete_image_script);
	private final String tail     = FileUtils.readRawText(R.raw.delete_url_script);
	private final String end      = FileUtils.readRawText(R.raw.delete_head_script);
	/**
	 * Java runs field initializers in declaration order, so the five reads above complete first.
	 * Moving this line above them would join the text "null" instead.
	 */
	private final String combined = prefix + middle + suffix + tail + end;

	public static StringBundle getInstance() {
		if (instance == null) {
			synchronized (StringBundle.class) {
				if (instance == null) {
					instance = new StringBundle();
				}
			}
		}
		return instance;
	}

	private StringBundle() {

	}

	public String getCombined() {
		return combined;
	}

}
