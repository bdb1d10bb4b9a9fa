package host;

import com.atlassian.confluence.pages.PageManager;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;

/**
 * Starts the stand-in host with the built plug-in as the README's start command does, on a free port, and sends
 * requests to it as one of the sample's users.
 */
public final class HostTests {

    private static Host host;


    private HostTests() {
    }


    /** Starts the host once for all test classes of the run; it stops with the JVM. */
    public static synchronized Host host() throws Exception {
        if (host == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("host.port", String.valueOf(socket.getLocalPort()));
            }
            host = Host.start(new File(System.getProperty("host.jar")), new File(System.getProperty("host.lib")));
            Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        }
        return host;
    }


    /** The id of the sample page of the space DOC with the title. */
    public static long pageId(String title) throws Exception {
        return host().getHostContext().getBean(PageManager.class).getPage("DOC", title).getId();
    }


    /**
     * Sends the request as the given sample user ("admin", "user", or null for anonymous) and gives the body of the
     * expected status.
     */
    public static String request(String user, String method, String path, String contentType, byte[] body,
            int expectedStatus) throws Exception {
        HttpURLConnection connection = connection(user, path);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(path, expectedStatus, connection.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = expectedStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }


    /**
     * A connection for a request of the path as the given sample user (null for anonymous): a GET unless the caller sets
     * another method; the caller reads status, headers and body.
     */
    public static HttpURLConnection connection(String user, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host().getBaseUrl() + path).openConnection();
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }


    /** Sends JSON (or nothing, for a null body) as the given user. */
    public static String request(String user, String method, String path, String json, int expectedStatus)
            throws Exception {
        return request(user, method, path, "application/json",
                json != null ? json.getBytes(StandardCharsets.UTF_8) : null, expectedStatus);
    }


    public static JsonNode json(String text) throws IOException {
        return new ObjectMapper().readTree(text);
    }
}
