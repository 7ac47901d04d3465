/*
 * Builds JavaScript call statements for bookmark page functions, to be run in a page. Every
 * caller-supplied argument goes through jsEscape before it is placed inside a single-quoted
 * literal. The calls without arguments are returned as fixed strings.
 */
package cn.zalnevik.h.script;

/**
 * 书签脚本常量
 */
public class BookmarkScripts {
	private static BookmarkScripts instance;
	private final String showImageCall = "showImage();";
	private final String deletePictureTemplate = "deletePicture('%s');";
	private final String deleteUrlTemplate = "deleteUrl('%s');";
	private final String deleteBookmarkTemplate = "deleteBookmark('%s');";
	private final String renameFileTemplate = "renameFile('%s','%s','%s');";
	private final String addMarkTemplate = "addMark('%s','%s');";
	private final String editBookmarkTemplate = "editBookmark('%s','%s','%s');";
	private final String clearUrlCall = "clearUrl();";
	private final String transBookmarkCall = "transBookmark();";
	private final String sortBookmarksCall = "startSortBookmarks();";

	/**
	 * Lazy singleton with a double null check around the lock.
	 */
	public static BookmarkScripts getInstance() {
		if (instance == null) {
			synchronized (BookmarkScripts.class) {
				if (instance == null) {
					instance = new BookmarkScripts();
				}
			}
		}
		return instance;
	}

	/**
	 * Example: the url a'b gives deleteUrl('a\'b');
	 */
	public String deleteUrlScript(String url) {
		return String.format(deleteUrlTemplate, jsEscape(url));
	}

	public String addMarkScript(String url, String title) {
		return String.format(addMarkTemplate, jsEscape(url), jsEscape(title));
	}

	public String editBookmarkScript(String url, String oldTitle, String newTitle) {
		return String.format(editBookmarkTemplate, jsEscape(url), jsEscape(oldTitle), jsEscape(newTitle));
	}

	public String clearUrlScript() {
		return clearUrlCall;
	}

	public String deletePictureScript(String path) {
		return String.format(deletePictureTemplate, jsEscape(path));
	}

	public String addBookmarkScript() {
		return transBookmarkCall;
	}

	public String showImageScript() {
		return showImageCall;
	}

	private BookmarkScripts() {

	}

	public static String jsEscape(String s) {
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
