/*
 * Builds JavaScript call statements for the page's filter and cache functions. The host or url
 * argument is escaped by a private jsEscape that applies the same rules as
 * BookmarkScripts.jsEscape. buildCacheScript instead fills a raw resource template with
 * request-log JSON from AdFilter.
 */
package cn.zalnevik.h.script;

import cn.zalnevik.R;
import cn.zalnevik.backup.AdFilter;
import cn.zalnevik.util.FileUtils;

/**
 * 静态过滤判断
 */
public class FilterScripts {
	private static FilterScripts instance;
	private final String filterHostTemplate = "filteHost('%s');";
	private final String filterUrlTemplate = "filteUrl('%s');";
	private final String cacheUrlTemplate = "cacheUrl('%s');";
	private final String cacheAllScript = "cacheAll();";

	public static FilterScripts getInstance() {
		if (instance == null) {
			synchronized (FilterScripts.class) {
				if (instance == null) {
					instance = new FilterScripts();
				}
			}
		}
		return instance;
	}

	/**
	 * The raw template is read again on every call. Its first %s receives AdFilter's JSON for this
	 * url, inserted without escaping.
	 */
	public String buildCacheScript(String url) {
		String template = FileUtils.readRawText(R.raw.start_cache_script);
		return String.format(template, AdFilter.getInstance().getRequestLogJson(url));
	}

	public String buildFilterHost(String host) {
		return String.format(filterHostTemplate, jsEscape(host));
	}

	public String buildFilterUrl(String url) {
		return String.format(filterUrlTemplate, jsEscape(url));
	}

	public String buildCacheUrl(String url) {
		return String.format(cacheUrlTemplate, jsEscape(url));
	}

	private FilterScripts() {

	}

	/**
	 * Escapes backslash, quotes, CR, LF, U+2028 and U+2029 so the result can sit inside the '%s'
	 * literals above. A null input returns null.
	 */
	private static String jsEscape(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
