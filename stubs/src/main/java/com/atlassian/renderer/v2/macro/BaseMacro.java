// Stand-in for the host's (Confluence's) API: the base class of wiki macros.
package com.atlassian.renderer.v2.macro;

/**
 * The base class of wiki macros.
 */
public abstract class BaseMacro implements Macro {
}
