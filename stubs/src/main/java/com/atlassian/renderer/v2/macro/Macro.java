// Stand-in for the host's (Confluence's) API: the wiki macro.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

/**
 * A macro of wiki markup.
 */
public interface Macro {

    boolean isInline();

    boolean hasBody();

    RenderMode getBodyRenderMode();

    String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;
}
