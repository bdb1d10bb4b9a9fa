// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.pages.BlogPost.
package com.atlassian.confluence.pages;

/** A dated news entry of a space. */
public class BlogPost extends AbstractPage {
}
