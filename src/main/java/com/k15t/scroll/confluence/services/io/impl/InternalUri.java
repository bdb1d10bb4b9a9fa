/*
 * Builds an absolute URI aimed at a server's own local address and port from separate raw parts,
 * then forwards URI-style queries to the wrapped java.net.URI. The constructor assembles the
 * string, passing the host through getIpAddr so IPv6 literals get brackets and zone suffixes are
 * dropped, and parses it once; toUri hands out that parsed URI.
 */
package com.k15t.scroll.confluence.services.io.impl;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class InternalUri {

    /**
     * Assigned only in the constructor.
     */
    private URI delegate;

    public InternalUri(String scheme, String rawUserInfo, String localAddr, int localPort, String rawPath, String rawQuery, String rawFragment) throws URISyntaxException {
        String uriAsString
            =   scheme                                                  + "://"
            + (   rawUserInfo != null                   ? rawUserInfo+"@" : "")
            + getIpAddr(localAddr)
            + ":"                                                       + localPort
            + (   StringUtils.startsWith(rawPath,"/")   ? rawPath       : "/"+rawPath)
            + (   StringUtils.isNotEmpty(rawQuery)      ? "?"+rawQuery  : "")
            + (   StringUtils.isNotEmpty(rawFragment)   ? "#"+rawFragment : "");

        delegate = new URI(uriAsString);
    }

    /**
     * Three cases: an already bracketed literal is returned unchanged, zone included; text
     * containing ":" is treated as bare IPv6, so "fe80::1%2" becomes "[fe80::1]"; anything else
     * only loses a "%" suffix.
     */
    private String getIpAddr(String localAddr) {
        if (StringUtils.startsWith(localAddr, "[") && StringUtils.endsWith(localAddr, "]")) {
            // IPv6 address with scope and in brackets. We assume the scope does not need to be omitted.
            return localAddr;
        }

        if (StringUtils.contains(localAddr, ":")) {
            // IPv6 address without scope and brackets.
            return "[" + StringUtils.substringBefore(localAddr, "%") + "]";
        } else {
            // IPv4 address with potentially scope.
            return StringUtils.substringBefore(localAddr, "%");
        }
    }

    public URI toUri() {
        return delegate;
    }

    /**
     * Static and returns a plain URI, not an InternalUri.
     */
    public static URI create(String str) {
        return URI.create(str);
    }

    public URI parseServerAuthority() throws URISyntaxException {
        return delegate.parseServerAuthority();
    }

    public URI normalize() {
        return delegate.normalize();
    }

    public URI resolve(URI uri) {
        return delegate.resolve(uri);
    }

    public URI resolve(String str) {
        return delegate.resolve(str);
    }

    public URI relativize(URI uri) {
        return delegate.relativize(uri);
    }

    public URL toURL() throws MalformedURLException {
        return delegate.toURL();
    }

    public String getScheme() {
        return delegate.getScheme();
    }

    public boolean isAbsolute() {
        return delegate.isAbsolute();
    }

    public boolean isOpaque() {
        return delegate.isOpaque();
    }

    public String getRawSchemeSpecificPart() {
        return delegate.getRawSchemeSpecificPart();
    }

    public String getSchemeSpecificPart() {
        return delegate.getSchemeSpecificPart();
    }

    public String getRawAuthority() {
        return delegate.getRawAuthority();
    }

    public String getAuthority() {
        return delegate.getAuthority();
    }

    public String getRawUserInfo() {
        return delegate.getRawUserInfo();
    }

    public String getUserInfo() {
        return delegate.getUserInfo();
    }

    public String getHost() {
        return delegate.getHost();
    }

    public int getPort() {
        return delegate.getPort();
    }

    public String getRawPath() {
        return delegate.getRawPath();
    }

    public String getPath() {
        return delegate.getPath();
    }

    public String getRawQuery() {
        return delegate.getRawQuery();
    }

    public String getQuery() {
        return delegate.getQuery();
    }

    public String getRawFragment() {
        return delegate.getRawFragment();
    }

    public String getFragment() {
        return delegate.getFragment();
    }

    @Override
    public boolean equals(Object ob) {
        // This is true when ob is a java.net.URI equal to the wrapped one, or another
        // InternalUri whose wrapped URI is equal.
        return delegate.equals(ob instanceof InternalUri ? ((InternalUri) ob).delegate : ob);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    /**
     * InternalUri does not implement Comparable; this compares the wrapped URI with a plain URI.
     */
    public int compareTo(URI that) {
        return delegate.compareTo(that);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    public String toASCIIString() {
        return delegate.toASCIIString();
    }
}
