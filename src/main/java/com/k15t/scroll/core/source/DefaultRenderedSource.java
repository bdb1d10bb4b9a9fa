package com.k15t.scroll.core.source;

import com.k15t.scroll.core.builder.AbstractSource;

import java.util.Map;

import org.jdom.Element;

/**
 * Default implementation of {@link RenderedSource}.
 */
public class DefaultRenderedSource extends AbstractSource implements RenderedSource {

    /**
     * Stored as given and returned by getContent without copying, so changes made through either
     * reference are shared.
     */
    private Element content;

    /**
     * Constructor.
     *
     * @param id           Key, ID, filename, ... of source content
     * @param title        The title of the source
     * @param displayTitle The title displayed in the navigation or inside the source
     * @param properties   The {@link Map} of String properties
     * @param content      {@link Element} holding content of source
     */
    public DefaultRenderedSource(String id, String title, String displayTitle, Map<String, String> properties, Element content) {
        super(id, title, displayTitle, properties);
        this.content = content;
    }

    @Override
    public Element getContent() {
        return content;
    }
}
