// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.links.linktypes.AbstractPageLink.
package com.atlassian.confluence.links.linktypes;

import com.atlassian.confluence.renderer.PageContext;

/** Links to pages; anchors in a page are scoped by its title. */
public class AbstractPageLink {

    /** For example page "My Page" and anchor "first step" give "MyPage-firststep". */
    public static String generateAnchor(PageContext context, String anchor) {
        String name = anchor.replaceAll("\\s", "");
        if (context.getEntity() == null || context.getEntity().getTitle() == null) {
            return name;
        }
        return context.getEntity().getTitle().replaceAll("\\s", "") + "-" + name;
    }
}
