/*
 * Formats JavaScript statements that change line height, font size and background, each from a
 * single value.
 */
package cn.zalnevik.h.script;

import java.util.Locale;

/**
 * 样式修改代码
 */
public class StyleScripts {
	private static StyleScripts instance;
	private final String lineHeightTemplate = "document.body.style.lineHeight=%f";
	private final String fontSizeTemplate = "setFontSize('%dpx');";
	private final String backgroundTemplate = "setBackground('%s');";

	public static StyleScripts getInstance() {
		if (instance == null) {
			synchronized (StyleScripts.class) {
				if (instance == null) {
					instance = new StyleScripts();
				}
			}
		}
		return instance;
	}

	public String lineHeightScript(float value) {
		// Locale.US keeps the decimal point, so 1.5f gives lineHeight=1.500000. A comma locale
		// would produce 1,500000.
		return String.format(Locale.US, lineHeightTemplate, value);
	}

	public String fontSizeScript(int value) {
		// Example: 16 gives setFontSize('16px');
		return String.format(fontSizeTemplate, value);
	}

	public String backgroundScript(String background) {
		// The background string is inserted without escaping.
		return String.format(backgroundTemplate, background);
	}

	private StyleScripts() {

	}

}
