/*
 * Works out the app variant from the installed package name. A flavour token found anywhere in the
 * name is computed once into a static field. Build qualifiers are matched as whole dot-separated
 * segments on every call. App.getAppContext() must already work when this class is first loaded.
 */
package cn.zalnevik.util;

import cn.zalnevik.App;

import java.util.Objects;

public class AppFlavor {
    public static final String flavor = detectFlavor();

    public static String detectFlavor() {
        String packageName = App.getAppContext().getPackageName();
        // Order matters: "bookdownloader" is tested before "downloader", so a package containing
        // "bookdownloader" gets that flavour, not the shorter one.
        String[] flavors = new String[]{"browser", "reader", "bookdownloader", "downloader", "player"};
        for (String flavor : flavors) {
            if (packageName.contains(flavor)) {
                return flavor;
            }
        }
        // No token matched, so every flavour predicate returns false.
        return "";
    }

    public static boolean isBookDownloader() {
        return Objects.equals("bookdownloader", flavor);
    }

    public static boolean isBrowser() {
        return Objects.equals("browser", flavor);
    }

    public static boolean isReader() {
        // Book-downloader builds count as readers too.
        return isBookDownloader() || Objects.equals("reader", flavor);
    }

    public static boolean isDownloader() {
        return Objects.equals("downloader", flavor);
    }

    /**
     * Build qualifiers are read from the package name like the flavour, as one of its parts (e.g.
     * cn.zalnevik.downloader.pro). A flavour's plain package is none of them.
     */
    public static boolean isPro() {
        return hasQualifier("pro");
    }

    public static boolean isMarket() {
        return hasQualifier("market");
    }

    public static boolean isPlugin() {
        return hasQualifier("plugin");
    }

    private static boolean hasQualifier(String qualifier) {
        // Matches whole segments only: cn.zalnevik.downloader.pro splits into four parts, one of
        // them "pro", while a segment like "products" does not match.
        return java.util.Arrays.asList(App.getAppContext().getPackageName().split("\\.")).contains(qualifier);
    }
}
