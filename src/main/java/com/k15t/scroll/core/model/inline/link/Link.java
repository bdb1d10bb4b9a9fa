package com.k15t.scroll.core.model.inline.link;

import com.k15t.scroll.core.model.inline.InlineElement;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Represents a link to a page or attachment or an external link to something hosted on a website.
 */
public class Link extends InlineElement {

    /**
     * With the URI constructors this is the URI's toString. Otherwise it is taken as given and may
     * not parse as a URI.
     */
    protected final String target;
    protected final boolean local;

    /**
     * Parsed from target on the first getUri call and then cached. After a failed parse it stays
     * null, so each later call parses again and throws again.
     */
    private URI uri;

    /**
     * @param uniqueIdentifier the id
     * @param target           the actual target of the link
     * @param local            if the target is local to the document or not
     */
    public Link(String uniqueIdentifier, String target, boolean local) {
        super(uniqueIdentifier);
        this.target = target;
        this.local = local;
    }

    /**
     * @param uniqueIdentifier the id
     * @param target           the actual target of the link
     * @param local            if the target is local to the document or not
     */
    public Link(String uniqueIdentifier, URI target, boolean local) {
        super(uniqueIdentifier);
        this.uri = target;
        // A null URI fails here with a NullPointerException.
        this.target = target.toString();
        this.local = local;
    }


    /**
     * @param uniqueIdentifier the id
     * @param target           the actual target of the link
     */
    public Link(String uniqueIdentifier, String target) {
        this(uniqueIdentifier, target, false);
    }

    /**
     * @param uniqueIdentifier the id
     * @param target           the actual target of the link
     */
    public Link(String uniqueIdentifier, URI target) {
        this(uniqueIdentifier, target, false);
    }


    /**
     * @return the URI for the link
     * @throws URISyntaxException if an invalid URI syntax is used
     */
    public URI getUri() throws URISyntaxException {
        // A valid string target is parsed at most once. The URI constructors skip parsing
        // entirely.
        if (uri == null) {
            uri = new URI(target);
        }
        return uri;
    }

    /**
     * @return the raw target as a string
     */
    public String getUriAsString() {
        return target;
    }

    /**
     * @return true, if the target is a valid {@link URI}
     */
    public boolean isValidUri() {
        // Fills the URI cache as a side effect when the target parses.
        try {
            getUri();
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * @return true, if the link points to something on this document or false, if the link points to a
     * resource on a website or in a network perhaps.
     */
    public boolean isLocal() {
        return local;
    }

    @Override
    public String toString() {
        return "Link [target=" + target + ", local=" + local + "]";
    }
}
