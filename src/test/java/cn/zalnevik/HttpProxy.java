package cn.zalnevik;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Points the app's plain-http requests at a stand-in on this machine (the code's URLs stay as they are).
 */
public final class HttpProxy {
    private static ProxySelector previous;

    private HttpProxy() {
    }

    public static void use(int port) {
        use(port, port);
    }

    /** Both stand-ins at once: the web-app hosts and web-app uploads go to the second, the rest to the first. */
    public static void use(int syncPort, int webAppPort) {
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!"http".equals(uri.getScheme())) {
                    return previous.select(uri);
                }
                boolean webApp = uri.getHost().startsWith("plugins.") || uri.getHost().startsWith("webapp.")
                        || uri.getPath().endsWith("/PutWebApp");
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", webApp ? webAppPort : syncPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    public static void clear() {
        if (previous != null) {
            ProxySelector.setDefault(previous);
            previous = null;
        }
    }
}
