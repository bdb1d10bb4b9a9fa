// Stand-in for the host's (Atlassian REST plugin's) API: com.atlassian.plugins.rest.common.security.AnonymousAllowed.
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a REST resource or method that may be called without logging in. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface AnonymousAllowed {
}
