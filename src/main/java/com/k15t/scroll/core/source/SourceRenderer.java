/*
 * Turns a Source into a RenderedSource, steered by context flags.
 */
package com.k15t.scroll.core.source;

import com.k15t.scroll.core.builder.Source;

public interface SourceRenderer {

    RenderedSource render(Source source, SourceRendererContext context) throws SourceRendererException;

}
