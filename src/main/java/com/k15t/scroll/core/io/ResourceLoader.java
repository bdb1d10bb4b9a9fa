/*
 * Looks up a Resource by its location string.
 */
package com.k15t.scroll.core.io;

public interface ResourceLoader {

    public Resource getResource(String location);

}
