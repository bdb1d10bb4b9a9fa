package com.k15t.scroll.core.model.inline.link;

import com.k15t.scroll.core.builder.Source;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A link to another exported Source. It is always local, both through the constructor flag and
 * through the isLocal override.
 */
public class DocumentLink extends Link {

    private Source targetSource;

    /**
     * @param uniqueIdentifier the id
     * @param target           the actual target of the link relative to the current file
     * @param targetSource     the {@link Source} this link points to
     */
    public DocumentLink(String uniqueIdentifier, URI target, Source targetSource) {
        super(uniqueIdentifier, target, true);
        this.targetSource = targetSource;
    }

    /**
     * @return The {@link Source} this link points to
     */
    public Source getTargetSource() {
        return targetSource;
    }

    /**
     * @return the anchor (fragment) of the target URI.
     */
    public String getTargetAnchor() {
        // The constructor takes a URI, so getUri returns it without parsing and the checked
        // exception cannot arise here. Returns null if the target has no fragment.
        try {
            return super.getUri().getFragment();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("The URI to a page that is included in the export is invalid. This should never happen.", e);
        }
    }

    @Override
    public boolean isLocal() {
        return true;
    }


    @Override
    public String toString() {
        return "DocumentLink [targetSource=" + targetSource + ", super.toString()=" + super.toString() + "]";
    }
}
