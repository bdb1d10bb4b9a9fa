/*
 * Opens a named resource as a stream for a given caller class.
 */
package com.k15t.scroll.core.io;

import java.io.IOException;
import java.io.InputStream;

public interface ClassLoaderHelper {

    public InputStream getResourceAsStream(String resource, Class<?> callerResourceClass) throws IOException;

}
