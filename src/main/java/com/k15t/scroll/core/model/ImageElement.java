package com.k15t.scroll.core.model;

import java.io.IOException;
import java.io.InputStream;

public interface ImageElement {

    public InputStream getInputStream() throws IOException;

    /**
     * In the PDF context returns the unique Id
     * In the HTML context returns the path to file
     */
    public String getSrc();

    /**
     * Height and width are boxed Integers, so implementations can return null.
     */
    public Integer getHeight();

    public Integer getWidth();
}
