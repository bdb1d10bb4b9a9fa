/*
 * Chooses the proxy, if any, for an HTTP request to a given URI. One factory reads the JVM's
 * standard proxy system properties once and another builds a helper with no proxies.
 * getProxyForTarget picks the proxy by the target's scheme, then skips it when the host matches
 * one of the non-proxy wildcard patterns.
 */
package com.k15t.scroll.confluence.services.io.impl;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.lang3.StringUtils;

public class ProxyHelper {

    private final ProxyHost httpProxy;
    private final ProxyHost httpsProxy;
    private final Set<Pattern> nonProxyHosts;

    public static ProxyHelper createSystemPropertyProxyHelper() {
        String httpProxyHost = System.getProperty("http.proxyHost");
        // Missing or empty ports default to 80 for http and 443 for https; a non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        int httpProxyPort = Integer.parseInt(StringUtils.defaultIfEmpty(System.getProperty("http.proxyPort"), "80"));
        String httpsProxyHost = System.getProperty("https.proxyHost");
        int httpsProxyPort = Integer.parseInt(StringUtils.defaultIfEmpty(System.getProperty("https.proxyPort"), "443"));
        // The http.nonProxyHosts list is applied to both http and https targets here.
        String nonProxyHosts = System.getProperty("http.nonProxyHosts");

        return new ProxyHelper(httpProxyHost, httpProxyPort, httpsProxyHost, httpsProxyPort, constructNonProxyHostsSet(nonProxyHosts));
    }

    /**
     * Splits on "|" and lowercases each entry, so "localhost|*.lan" gives two patterns; a null
     * property gives an empty set, meaning every host uses the proxy.
     */
    private static Set<Pattern> constructNonProxyHostsSet(String nonProxyHosts) {
        Set<Pattern> result = new HashSet<>();

        if (nonProxyHosts != null) {
            String[] segments = nonProxyHosts.split("\\|");
            for (String segment : segments) {
                result.add(Pattern.compile(wildcardToRegex(StringUtils.lowerCase(segment))));
            }
        }

        return result;
    }

    /**
     * Anchors the pattern so the whole host must match; "*" becomes ".*", "?" becomes "." and
     * listed regex characters are escaped, so "*.corp.lan" becomes "^.*\.corp\.lan$".
     */
    private static String wildcardToRegex(String wildcard) {
        StringBuilder s = new StringBuilder(wildcard.length());
        s.append('^');
        for (int i = 0, is = wildcard.length(); i < is; i++) {
            char c = wildcard.charAt(i);
            switch (c) {
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append(".");
                    break;
                // escape special regexp-characters
                case '(':
                case ')':
                case '[':
                case ']':
                case '$':
                case '^':
                case '.':
                case '{':
                case '}':
                case '|':
                case '\\':
                    s.append("\\");
                    s.append(c);
                    break;
                default:
                    s.append(c);
                    break;
            }
        }
        s.append('$');
        return s.toString();
    }

    public static ProxyHelper createNoopProxyHelper() {
        return new ProxyHelper(null, 0, null, 0, new HashSet<>());
    }

    /**
     * A blank host disables the proxy for that scheme, and its port is then ignored.
     */
    private ProxyHelper(String httpProxyHost, int httpProxyPort, String httpsProxyHost, int httpsProxyPort, Set<Pattern> nonProxyHosts) {
        if (StringUtils.isNotBlank(httpProxyHost)) {
            this.httpProxy = new ProxyHost(httpProxyHost, httpProxyPort);
        } else {
            this.httpProxy = null;
        }
        if (StringUtils.isNotBlank(httpsProxyHost)) {
            this.httpsProxy = new ProxyHost(httpsProxyHost, httpsProxyPort);
        } else {
            this.httpsProxy = null;
        }
        this.nonProxyHosts = nonProxyHosts;
    }

    /**
     * Returns null, meaning a direct connection, for schemes other than http and https, when no
     * proxy is set for the scheme, or when the host is excluded.
     */
    public ProxyHost getProxyForTarget(URI target) {
        ProxyHost proxyHost = null;

        if ("http".equalsIgnoreCase(target.getScheme())) {
            if (httpProxy != null) {
                if (hostNeedsProxy(target.getHost())) {
                    proxyHost = httpProxy;
                }
            }
        } else if ("https".equalsIgnoreCase(target.getScheme())) {
            if (httpsProxy != null) {
                if (hostNeedsProxy(target.getHost())) {
                    proxyHost = httpsProxy;
                }
            }
        }

        return proxyHost;
    }

    private boolean hostNeedsProxy(String host) {
        for (Pattern pattern : this.nonProxyHosts) {
            // Host and patterns are both lowercased, so matching ignores case.
            if (pattern.matcher(StringUtils.lowerCase(host)).matches()) {
                return false;
            }
        }
        return true;
    }

}
