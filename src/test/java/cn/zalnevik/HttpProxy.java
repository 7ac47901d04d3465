package cn.zalnevik;

/**
 * Points the app's plain-http requests at a stand-in on this machine (the code's URLs stay as they are).
 */
public final class HttpProxy {
    private HttpProxy() {
    }

    public static void use(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static void clear() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
