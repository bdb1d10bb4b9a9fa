package com.k15t.scroll.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A resource on the classpath.
 */
public class ClasspathResource implements Resource {

    private String location;

    private ClassLoaderHelper classLoaderHelper;

    /**
     * Constructor.
     * @param location the location of the resource within the classpath.
     */
    public ClasspathResource(String location, ClassLoaderHelper classLoaderHelper) {
        this.location = location;
        this.classLoaderHelper = classLoaderHelper;
    }

    /**
     * Opens a new stream on every call; the caller has to close it.
     */
    @Override
    public InputStream getContentAsStream() throws IOException  {

        // getClass() is the runtime class, so for a subclass the lookup uses that subclass.
        return classLoaderHelper.getResourceAsStream(location, getClass());
    }

    @Override
    public String getLocation() {
        return location;
    }
}
