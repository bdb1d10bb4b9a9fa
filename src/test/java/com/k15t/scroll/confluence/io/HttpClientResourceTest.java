package com.k15t.scroll.confluence.io;

import com.k15t.scroll.confluence.services.io.impl.ProxyHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Loads resources through one shared client, as the resources of one href do.
 */
public class HttpClientResourceTest {

    @Test
    public void aDirectRequestAfterAProxiedOneGoesDirect() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers with the request target, which is the absolute URI when it was sent to a proxy
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().toString().getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        ProxyHelper throughTheServer = ProxyHelper.createSystemPropertyProxyHelper();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        try {
            HttpClient client = new HttpClient();
            assertEquals("http://proxied.invalid/a", read(client, URI.create("http://proxied.invalid/a"), throughTheServer));
            assertEquals("/b", read(client, URI.create("http://127.0.0.1:" + port + "/b"), ProxyHelper.createNoopProxyHelper()));
        } finally {
            server.stop(0);
        }
    }

    private static String read(HttpClient client, URI uri, ProxyHelper proxyHelper) throws IOException {
        HttpMethodWrapper method = new HttpMethodWrapper(null, client, uri, false, true, 5000);
        return IOUtils.toString(new HttpClientResource(client, method, uri, proxyHelper).getContentAsStream(), "UTF-8");
    }
}
