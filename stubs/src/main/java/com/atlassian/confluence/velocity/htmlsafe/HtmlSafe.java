// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.velocity.htmlsafe.HtmlSafe.
package com.atlassian.confluence.velocity.htmlsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method whose result is already HTML and must not be escaped in templates. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HtmlSafe {
}
