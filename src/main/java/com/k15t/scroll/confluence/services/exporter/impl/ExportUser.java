/*
 * An immutable User whose name, full name and email are fixed at construction, either copied from
 * another User or given directly. A shared anonymous instance is built on first request from two
 * localized texts and then reused.
 */
package com.k15t.scroll.confluence.services.exporter.impl;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.user.User;

/**
 * Template helper class for taking advantage of simple method access on (Confluence) objects behaves the same
 * as {@link ExportSpace}.
 */
public class ExportUser implements User {

    private final String name;

    private final String fullName;

    private final String email;

    private static ExportUser ANONYMOUS = null;


    public static ExportUser getAnonymousUser() {
        if (ANONYMOUS == null) {
            String anonymous = ConfluenceActionSupport.getTextStatic("anonymous.name");
            String user = ConfluenceActionSupport.getTextStatic("user.name");
            // The full name is the two texts joined by a space and the email is empty. The texts
            // are read only on the first call, so later calls return that first result.
            ANONYMOUS = new ExportUser(anonymous, anonymous + " " + user, "");
        }
        return ANONYMOUS;
    }


    public ExportUser(User user) {
        this.name = user.getName();
        this.fullName = user.getFullName();
        this.email = user.getEmail();
    }


    public ExportUser(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public String getFullName() {
        return fullName;
    }


    @Override
    public String getEmail() {
        return email;
    }


    @Override
    public String toString() {
        return "ExportUser [name=" + name + ", fullName=" + fullName + ", email=" + email + "]";
    }
}
