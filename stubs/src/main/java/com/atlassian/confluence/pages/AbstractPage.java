// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.pages.AbstractPage.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

/** Page-like content that lives in a space and carries labels. */
public abstract class AbstractPage extends ContentEntityObject {

    private Space space;
    private List<Label> labels = new ArrayList<>();

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space != null ? space.getKey() : null;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public void addLabel(Label label) {
        labels.add(label);
    }

    @Override
    public AbstractPage getLatestVersion() {
        return (AbstractPage) super.getLatestVersion();
    }
}
