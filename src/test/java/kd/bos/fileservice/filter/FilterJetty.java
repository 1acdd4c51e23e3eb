package kd.bos.fileservice.filter;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The filters in Jetty as the README runs them: example/webapp (its WEB-INF/web.xml) on a free
 * loopback port, started once per test JVM; requests go over HTTP as a client sends them.
 */
public final class FilterJetty {
    private static String base;

    private FilterJetty() {
    }

    public static synchronized String base() throws Exception {
        if (base == null) {
            System.setProperty("enable_attachment_center", "false");
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            connector.setPort(0);
            server.addConnector(connector);
            WebAppContext webApp = new WebAppContext("example/webapp", "/");
            webApp.setParentLoaderPriority(true);
            server.setHandler(webApp);
            server.start();
            base = "http://127.0.0.1:" + connector.getLocalPort();
        }
        return base;
    }

    /** GET base + path; the connection is read to its end and keeps the answer's headers. */
    public static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.getResponseCode();
        return connection;
    }
}
