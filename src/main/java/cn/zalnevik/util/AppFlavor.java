package cn.zalnevik.util;

import cn.zalnevik.App;

import java.util.Objects;

public class AppFlavor {
    public static final String flavor = detectFlavor();

    public static String detectFlavor() {
        String packageName = App.getAppContext().getPackageName();
        // "bookdownloader" must be checked before "downloader", which it also contains. If nothing
        // matches, the result is "".
        String[] flavors = new String[]{"browser", "reader", "bookdownloader", "downloader", "player"};
        for (String flavor : flavors) {
            if (packageName.contains(flavor)) {
                return flavor;
            }
        }
        return "";
    }

    public static boolean isBookDownloader() {
        return Objects.equals("bookdownloader", flavor);
    }

    public static boolean isBrowser() {
        return Objects.equals("browser", flavor);
    }

    public static boolean isReader() {
        // The book downloader counts as a reader too.
        return isBookDownloader() || Objects.equals("reader", flavor);
    }

    public static boolean isDownloader() {
        return Objects.equals("downloader", flavor);
    }
}
