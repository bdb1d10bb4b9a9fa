// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.pages.Page.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

/** A page in a space's page tree. */
public class Page extends AbstractPage {

    private List<Page> children = new ArrayList<>();

    public void addChild(Page child) {
        children.add(child);
    }

    /** The child pages ordered by title. */
    public List<Page> getSortedChildren() {
        List<Page> sorted = new ArrayList<>(children);
        sorted.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getTitle(), b.getTitle()));
        return sorted;
    }

    @Override
    public String getUrlPath() {
        return isLatestVersion() && getSpace() != null
                ? "/display/" + getSpaceKey() + "/" + GeneralUtil.urlEncode(getTitle()) : super.getUrlPath();
    }
}
