// Stand-in for the host's (Atlassian plugin framework's) API: a bundle (org.osgi.framework.Bundle) that only answers from a jar manifest.
package com.atlassian.plugin.osgi.factory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/** The bundle of an {@link OsgiPlugin}: answers the headers and symbolic name of its manifest, nothing else. */
public class ManifestBundle implements org.osgi.framework.Bundle {

    private final Hashtable<String, String> headers = new Hashtable<>();

    /**
     * Keys keep the manifest's own spelling in a case-sensitive table, whereas the OSGi Bundle
     * contract makes header names case-insensitive.
     */
    public ManifestBundle(Manifest manifest) {
        for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
            headers.put(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    @Override
    public Dictionary<String, String> getHeaders() {
        return headers;
    }

    /**
     * The locale is ignored here, while an OSGi framework localizes header values for the given
     * locale.
     */
    @Override
    public Dictionary<String, String> getHeaders(String locale) {
        return headers;
    }

    /**
     * Gives the raw header, attributes and directives included, where a framework bundle gives
     * only the name.
     */
    @Override
    public String getSymbolicName() {
        return headers.get("Bundle-SymbolicName");
    }

    /**
     * This and every method below throw UnsupportedOperationException, while a framework bundle
     * answers them, for example with its state, id or classes.
     */
    @Override
    public int getState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void start(int options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(int options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void update(InputStream input) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void update() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void uninstall() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getBundleId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLocation() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServiceReference<?>[] getRegisteredServices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServiceReference<?>[] getServicesInUse() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPermission(Object permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URL getResource(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class<?> loadClass(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<URL> getResources(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<String> getEntryPaths(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URL getEntry(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getLastModified() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BundleContext getBundleContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<X509Certificate, List<X509Certificate>> getSignerCertificates(int signersType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Version getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <A> A adapt(Class<A> type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File getDataFile(String filename) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(org.osgi.framework.Bundle other) {
        throw new UnsupportedOperationException();
    }
}
