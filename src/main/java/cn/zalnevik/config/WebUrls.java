/*
 * Builds the app's remote page URLs and lists its internal meta: page addresses.
 */
package cn.zalnevik.config;

import cn.zalnevik.util.AppFlavor;

import java.util.HashSet;

public class WebUrls {
    private static final String baseUrl = "http://browser.example/" + AppFlavor.flavor + "/";
    public static final String aboutUrl = baseUrl + "about.html";
    public static final String helpUrl = baseUrl + "help.html";
    public static final String donateUrl = baseUrl + "donate.html";
    public static final String vipUrl = baseUrl + "vip.html";
    public static final String updateUrl = baseUrl + "update.xml";
    public static final String notesUrl = baseUrl + "notes.html";

    /**
     * Holds whole URLs rather than scheme prefixes, so a match needs the exact string, such as
     * "meta:video".
     */
    public static final HashSet resourceMetaUrls = new HashSet(){
        {
            add("meta:download");
            add("meta:video");
            add("meta:picture");
            add("meta:page");
            add("meta:audio");
        }
    };

    public static final HashSet bookmarkHistoryUrls = new HashSet(){
        {
            add("meta:bookmark");
            add("meta:history");
        }
    };
}
