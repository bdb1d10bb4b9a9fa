// Stand-in for the host's (Confluence's) API: com.atlassian.util.concurrent.Nullable.
package com.atlassian.util.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a parameter that may be null. */
@Documented
@Target(ElementType.PARAMETER)
public @interface Nullable {
}
