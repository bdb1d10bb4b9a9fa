/*
 * Takes a snapshot of an HTTP servlet request whose values no longer follow the source request's
 * later changes; the session error message ties it to an export thread. The constructor copies
 * everything at once. Parameter arrays, cookies and locales become new objects, while attribute
 * values and the session stay shared references. Each getter answers from these fields and logs
 * the call at trace level with a stack trace. Reading the body, dispatching, role checks, changing
 * the encoding and creating a session throw UnsupportedOperationException, because the snapshot
 * holds no stream, container or means to do them. Attributes can still be set and removed, which
 * affects only this copy.
 */
package com.k15t.scroll.confluence.model.export;

import com.atlassian.user.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClonedHttpServletRequest implements HttpServletRequest {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Insertion-ordered, so names come out in the order they were copied; values are the source's
     * objects, not copies.
     */
    private Map<String, Object> m_attributes = new LinkedHashMap<String, Object>();
    /**
     * Holds cloned value arrays, so edits to them don't reach the source request.
     */
    private Map<String, String[]> m_parameters = new LinkedHashMap<String, String[]>();
    /**
     * Keyed by the lower-cased header name, which makes every header lookup below
     * case-insensitive.
     */
    private Map<String, List<String>> m_headers = new LinkedHashMap<String, List<String>>();
    /**
     * Stays null when the source had no cookies, and getCookies then returns null too.
     */
    private Cookie[] m_cookies = null;
    private String m_queryString;
    private String m_requestURI;
    private Locale m_locale;
    private List<Locale> m_locales = new ArrayList<Locale>();
    private String m_characterEncoding;
    private String m_contentType;
    private String m_contextPath;
    private String m_remoteUser;
    private String m_protocol;
    private String m_scheme;
    private String m_serverName;
    private int m_serverPort;
    private String m_pathInfo;
    private String m_pathTranslated;
    private String m_requestUrl;
    private String m_servletPath;
    private String m_remoteAddr;
    private String m_remoteHost;
    private int m_remotePort;
    private String m_localAddr;
    private String m_localName;
    private int m_localPort;
    private boolean m_isSecure;
    private String m_authType;
    private String m_method;
    private Principal m_principal;
    private String m_requestedSessionId;
    /**
     * The same session object as the source request, shared rather than copied.
     */
    private HttpSession m_session;
    private boolean m_isRequestedSessionIdValid;
    private boolean m_isRequestedSessionIdFromCookie;
    private boolean m_isRequestedSessionIdFromURL;

    public ClonedHttpServletRequest(HttpServletRequest src) {
        Enumeration attrNames = src.getAttributeNames();
        while (attrNames.hasMoreElements()) {
            String name = String.valueOf(attrNames.nextElement());
            this.m_attributes.put(name, src.getAttribute(name));
        }

        // Raw map from the servlet API; its keys and values are cast to String and String[] below.
        Map<?, ?> parameters = src.getParameterMap();
        for (Iterator<?> it = parameters.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            String[] values = (String[]) parameters.get(name);
            // A null value array is kept as null instead of being cloned.
            this.m_parameters.put(name, (values != null) ? values.clone() : null);
        }

        Cookie[] srcCookies = src.getCookies();
        if (srcCookies != null) {
            this.m_cookies = new Cookie[srcCookies.length];
            for (int i = 0; i < srcCookies.length; ++i) {
                Cookie srcCookie = srcCookies[i];
                // Each cookie is rebuilt field by field so the copy can't be changed through the
                // source's objects; the domain is set only when the source has one.
                Cookie newCookie = new Cookie(srcCookie.getName(), srcCookie.getValue());
                newCookie.setComment(srcCookie.getComment());
                if (srcCookie.getDomain() != null) {
                    newCookie.setDomain(srcCookie.getDomain());
                }
                newCookie.setMaxAge(srcCookie.getMaxAge());
                newCookie.setPath(srcCookie.getPath());
                newCookie.setSecure(srcCookie.getSecure());
                newCookie.setVersion(srcCookie.getVersion());
                this.m_cookies[i] = newCookie;
            }
        }

        // All values of each header are gathered into a list; names that differ only by case
        // collapse into one entry, and the last one copied wins.
        Enumeration<?> headerNames = src.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String name = String.valueOf(headerNames.nextElement());
            Enumeration<String> values = src.getHeaders(name);
            // A name whose values come back null is left out entirely.
            if (values != null) {
                this.m_headers.put(StringUtils.lowerCase(name), Collections.list(values));
            }
        }

        this.m_queryString = src.getQueryString();
        this.m_requestURI = src.getRequestURI();
        // The preferred locale and the full list are both cloned into new Locale objects.
        this.m_locale = (Locale) src.getLocale().clone();

        Enumeration<?> locales = src.getLocales();
        while (locales.hasMoreElements()) {
            Locale locale = (Locale) locales.nextElement();
            this.m_locales.add((Locale) locale.clone());
        }

        this.m_characterEncoding = src.getCharacterEncoding();
        this.m_contentType = src.getContentType();

        this.m_contextPath = src.getContextPath();
        this.m_remoteUser = src.getRemoteUser();
        this.m_protocol = src.getProtocol();
        this.m_scheme = src.getScheme();
        this.m_serverName = src.getServerName();
        this.m_serverPort = src.getServerPort();
        this.m_pathInfo = src.getPathInfo();
        this.m_pathTranslated = src.getPathTranslated();

        // getRequestURL hands out a buffer; only its text is kept, so later appends to that buffer
        // don't show here.
        StringBuffer sb = src.getRequestURL();
        if (sb != null) {
            this.m_requestUrl = sb.toString();
        }

        this.m_servletPath = src.getServletPath();

        this.m_remoteAddr = src.getRemoteAddr();
        this.m_remoteHost = src.getRemoteHost();
        this.m_remotePort = src.getRemotePort();
        this.m_localAddr = src.getLocalAddr();
        this.m_localName = src.getLocalName();
        this.m_localPort = src.getLocalPort();

        this.m_isSecure = src.isSecure();
        this.m_authType = src.getAuthType();
        this.m_method = src.getMethod();

        /*
         * Confluence users are passed on as they are; any other principal is
         * replaced by a wrapper that only passes on the name.
         */
        final Principal originalPrincipal = src.getUserPrincipal();
        if (originalPrincipal == null || originalPrincipal instanceof User) {
            this.m_principal = originalPrincipal;
        } else {
            // The wrapper asks the original principal for its name on every call, so only getName
            // reaches it and any other type the principal implements stays hidden.
            this.m_principal = new Principal() {

                public String getName() {
                    return originalPrincipal.getName();
                }
            };
        }

        this.m_requestedSessionId = src.getRequestedSessionId();
        // On the source, getSession() creates a session when none exists, so the copy normally
        // holds one.
        this.m_session = src.getSession();
        this.m_isRequestedSessionIdValid = src.isRequestedSessionIdValid();
        this.m_isRequestedSessionIdFromCookie = src.isRequestedSessionIdFromCookie();
        this.m_isRequestedSessionIdFromURL = src.isRequestedSessionIdFromURL();
    }

    /*
     * Trace logging methods
     */

    private void trace(String msg) {
        // The check avoids building the exception when trace is off, though each caller still
        // builds its message string. The new Exception puts the caller's stack into the log.
        if (this.logger.isTraceEnabled()) {
            this.logger.trace(msg, new Exception());
        }
    }

    /*
     * Attributes methods
     */

    public Object getAttribute(String name) {
        this.trace("Called getAttribute(" + name + ")");
        return this.m_attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        this.trace("Called getAttributeNames()");
        return Collections.enumeration(this.m_attributes.keySet());
    }

    /**
     * Changes only this copy's map; the source request keeps its own attributes.
     */
    public void setAttribute(String name, Object o) {
        this.trace("Called setAttribute(" + name + ", " + String.valueOf(o) + ")");
        this.m_attributes.put(name, o);
    }

    public void removeAttribute(String name) {
        this.trace("Called removeAttribute(" + name + ")");
        this.m_attributes.remove(name);
    }

    /*
     * Parameters methods
     */

    public String getParameter(String name) {
        this.trace("Called getParameter(" + name + ")");
        String[] values = this.m_parameters.get(name);
        // Gives the first value, or null when the name is absent or its array is empty.
        if ((values != null) && (values.length > 0)) {
            return values[0];
        } else {
            return null;
        }
    }

    public Enumeration getParameterNames() {
        this.trace("Called getParameterNames()");
        return Collections.enumeration(this.m_parameters.keySet());
    }

    public String[] getParameterValues(String name) {
        this.trace("Called getParameterValues(" + name + ")");
        return this.m_parameters.get(name);
    }

    /**
     * Hands out the internal map itself, so changes made through it change this request's
     * parameters.
     */
    public Map getParameterMap() {
        this.trace("Called getParameterMap()");
        return this.m_parameters;
    }

    /*
     * Cookie methods
     */

    public Cookie[] getCookies() {
        this.trace("Called getCookies()");
        // Returns the internal array, or null when the source had no cookies.
        return this.m_cookies;
    }

    /*
     * Header methods
     */

    public long getDateHeader(String name) {
        this.trace("Called getDateHeader(" + name + ")");
        List<String> headers = this.m_headers.get(StringUtils.lowerCase(name));
        if ((headers != null) && (headers.size() > 0)) {
            try {
                // The first value is parsed as epoch milliseconds when numeric, else as an HTTP
                // date string. An unparseable value becomes IllegalArgumentException. An absent
                // header gives -1.
                return Long.parseLong(headers.get(0));
            } catch (NumberFormatException e) {
                try {
                    return DateUtil.parseDate(headers.get(0)).getTime();
                } catch (DateParseException dpe) {
                    throw new IllegalArgumentException(dpe);
                }
            }
        } else {
            return -1;
        }
    }

    public String getHeader(String name) {
        this.trace("Called getHeader(" + name + ")");
        // Lower-cases the name to match the stored keys; gives the first value, or null when the
        // header is absent.
        List<String> headers = this.m_headers.get(StringUtils.lowerCase(name));
        if ((headers != null) && (headers.size() > 0)) {
            return headers.get(0);
        } else {
            return null;
        }
    }

    public Enumeration getHeaders(String name) {
        this.trace("Called getHeaders(" + name + ")");
        List<String> headers = this.m_headers.get(StringUtils.lowerCase(name));
        // An unknown header gives an empty enumeration, never null.
        if (headers != null) {
            return Collections.enumeration(headers);
        } else {
            return Collections.enumeration(new ArrayList<String>(0));
        }
    }

    public Enumeration getHeaderNames() {
        this.trace("Called getHeaderNames()");
        return Collections.enumeration(this.m_headers.keySet());
    }

    /**
     * Returns -1 when the header is absent; a non-numeric first value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getIntHeader(String name) {
        this.trace("Called getIntHeader(" + name + ")");
        List<String> headers = this.m_headers.get(StringUtils.lowerCase(name));
        if ((headers != null) && (headers.size() > 0)) {
            return Integer.parseInt(headers.get(0));
        } else {
            return -1;
        }
    }

    /*
     * Request methods
     */

    public String getQueryString() {
        this.trace("Called getQueryString()");
        return this.m_queryString;
    }

    public String getRequestURI() {
        this.trace("Called getRequestURI()");
        return this.m_requestURI;
    }

    /*
     * Locale methods
     */

    public Locale getLocale() {
        this.trace("Called getLocale()");
        return this.m_locale;
    }

    public Enumeration getLocales() {
        this.trace("Called getLocales()");
        return Collections.enumeration(this.m_locales);
    }

    /*
     * Character encoding methods
     */

    public String getCharacterEncoding() {
        this.trace("Called getcharacterEncoding()");
        return this.m_characterEncoding;
    }

    /**
     * Always throws, although the signature declares only UnsupportedEncodingException; the
     * encoding stays the copied one.
     */
    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        this.trace("Called setCharacterEncoding(" + env + ")");
        throw new UnsupportedOperationException();
    }

    /*
     * Content length and content type methods
     */

    public int getContentLength() {
        // The body was not copied, so its length is not reported.
        this.trace("Called getContentLength()");
        throw new UnsupportedOperationException();
    }

    public String getContentType() {
        this.trace("Called getContentType()");
        return this.m_contentType;
    }

    /*
     * Context path methods
     */

    public String getContextPath() {
        this.trace("Called getContextPath()");
        return this.m_contextPath;
    }

    /*
     * Remote user methods
     */

    public String getRemoteUser() {
        this.trace("Called getRemoteUser()");
        return this.m_remoteUser;
    }

    /**
     * No role data is kept, so any role check throws.
     */
    public boolean isUserInRole(String role) {
        this.trace("Called isUserInRole(" + role + ")");
        throw new UnsupportedOperationException();
    }

    /*
     * Protocol and scheme methods
     */

    public String getProtocol() {
        this.trace("Called getProtocol()");
        return this.m_protocol;
    }

    public String getScheme() {
        this.trace("Called getScheme()");
        return this.m_scheme;
    }

    /*
     * Server methods
     */

    public String getServerName() {
        this.trace("Called getServerName()");
        return this.m_serverName;
    }

    public int getServerPort() {
        this.trace("Called getServerPort()");
        return this.m_serverPort;
    }

    /*
     * I/O stream methods
     */

    public ServletInputStream getInputStream() throws IOException {
        // No body was copied, so both the input stream and the reader throw.
        this.trace("Called getInputStream()");
        throw new UnsupportedOperationException();
    }

    public BufferedReader getReader() throws IOException {
        this.trace("Called getReader()");
        throw new UnsupportedOperationException();
    }

    /*
     * Path methods
     */

    public String getPathInfo() {
        this.trace("Called getPathInfo()");
        return this.m_pathInfo;
    }

    public String getPathTranslated() {
        this.trace("Called getPathTranslated()");
        return this.m_pathTranslated;
    }

    /*
     * Request URL methods
     */

    public StringBuffer getRequestURL() {
        this.trace("Called getRequestURL()");
        // Builds a fresh buffer on every call so callers appending to it can't alter the stored
        // URL; it is empty when no URL was copied.
        return new StringBuffer(this.m_requestUrl != null ? this.m_requestUrl : "");
    }

    /*
     * Request dispatcher methods
     */

    public RequestDispatcher getRequestDispatcher(String path) {
        // No dispatcher or servlet context is kept, so dispatching and real-path mapping both
        // throw.
        this.trace("Called getRequestDispatcher(" + path + ")");
        throw new UnsupportedOperationException();
    }

    public String getRealPath(String path) {
        this.trace("Called getRealPath(" + path + ")");
        throw new UnsupportedOperationException();
    }

    /*
     * Servlet path methods
     */

    public String getServletPath() {
        this.trace("Called getServletPath()");
        return this.m_servletPath;
    }

    /*
     * Remote address and host methods
     */

    public String getRemoteAddr() {
        this.trace("Called getRemoteAddr()");
        return this.m_remoteAddr;
    }

    public String getRemoteHost() {
        this.trace("Called getRemoteHost()");
        return this.m_remoteHost;
    }

    /*
     * Remote/local port methods
     */

    public int getRemotePort() {
        this.trace("Called getRemotePort()");
        return this.m_remotePort;
    }

    public int getLocalPort() {
        this.trace("Called getLocalPort()");
        return this.m_localPort;
    }

    /*
     * Local address and host methods
     */

    public String getLocalAddr() {
        this.trace("Called getLocalAddr()");
        return this.m_localAddr;
    }

    public String getLocalName() {
        this.trace("Called getLocalName()");
        return this.m_localName;
    }

    /*
     * Secure methods
     */
    public boolean isSecure() {
        this.trace("Called isSecure()");
        return this.m_isSecure;
    }

    /*
     * Auth type method
     */

    public String getAuthType() {
        this.trace("Called getAuthType()");
        return this.m_authType;
    }

    /*
     * Method methods
     */

    public String getMethod() {
        this.trace("Called getMethod()");
        return this.m_method;
    }

    /*
     * Principal methods
     */

    public Principal getUserPrincipal() {
        this.trace("Called getUserPrincipal()");
        return this.m_principal;
    }

    /*
     * Session methods
     */

    public String getRequestedSessionId() {
        this.trace("Called getRequestedSessionId()");
        return this.m_requestedSessionId;
    }

    /**
     * Returns the copied session whenever there is one, whatever create says; only a request to
     * create one when none was copied throws.
     */
    public HttpSession getSession(boolean create) {
        this.trace("Called getSession(" + create + ")");
        if (this.m_session != null) {
            return this.m_session;
        } else {
            if (create) {
                throw new UnsupportedOperationException("Can't create a new"
                        + " session in the export thread");
            } else {
                // This is null here, since no session was copied.
                return this.m_session;
            }
        }
    }

    /**
     * Passes false, unlike the servlet default of creating a session, so this overload never
     * throws.
     */
    public HttpSession getSession() {
        this.trace("Called getSession()");
        return this.getSession(false);
    }

    public boolean isRequestedSessionIdValid() {
        this.trace("Called isRequestedSessionIdValid()");
        return this.m_isRequestedSessionIdValid;
    }

    public boolean isRequestedSessionIdFromCookie() {
        this.trace("Called isRequestedSessionIdFromCookie()");
        return this.m_isRequestedSessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromURL() {
        this.trace("Called isRequestedSessionIdFromURL()");
        return this.m_isRequestedSessionIdFromURL;
    }

    /**
     * The older spelling required by the interface; it gives the same answer as
     * isRequestedSessionIdFromURL.
     */
    public boolean isRequestedSessionIdFromUrl() {
        this.trace("Called isRequestedSessionIdFromUrl(),"
                + " forwarding to isRequestedSessionIdFromURL()");
        return this.isRequestedSessionIdFromURL();
    }
}
