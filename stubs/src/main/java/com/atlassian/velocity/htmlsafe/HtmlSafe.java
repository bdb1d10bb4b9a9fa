// Stand-in for the host's (Atlassian Velocity html-safe library's) API: com.atlassian.velocity.htmlsafe.HtmlSafe.
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method whose result is already HTML and is not to be escaped. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HtmlSafe {
}
