/*
 * Groups URL scheme prefixes into sets that are tested for membership. Each entry keeps its
 * trailing colon, so a lookup must pass "http:", not "http".
 */
package cn.zalnevik.config;

import java.util.HashSet;

public class UrlSchemes {
    /**
     * The anonymous subclass's instance initializer fills the raw set once, when the class is
     * loaded.
     */
    public static final HashSet httpSchemes = new HashSet(){
        {
            add("http:");
            add("https:");
            add("file:");
            add("ftp:");
            add("chrome-error:");
            add("about:");
        }
    };
    public static final HashSet scriptSchemes = new HashSet(){
        {
            add("javascript:");
            add("data:");
            add("script:");
        }
    };

    public static final HashSet internalSchemes = new HashSet(){
        {
            add("meta:");
            add("picture:");
            add("show:");
            add("input:");
            add("read:");
            add("image:");
            add("catalog:");
            add("document:");
        }
    };

    /**
     * Every entry here also appears in internalSchemes.
     */
    public static final HashSet readableSchemes = new HashSet(){
        {
            add("read:");
            add("image:");
            add("catalog:");
        }
    };
}
