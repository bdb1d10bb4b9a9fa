// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.BodyContent.
package com.atlassian.confluence.core;

/** The body of a content entity with its format. */
public class BodyContent {

    String body;
    private BodyType bodyType;

    public BodyContent(String body, BodyType bodyType) {
        this.body = body;
        this.bodyType = bodyType;
    }

    public String getBody() {
        return body;
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }
}
