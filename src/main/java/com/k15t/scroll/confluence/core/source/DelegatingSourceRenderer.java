/*
 * Picks a renderer by checking whether the running Confluence version string starts with "3". It
 * builds a SourceRendererContext from four BuilderConfig flags and renders the source with it.
 * Renderer failures are rethrown as BuilderException with the original exception as cause.
 */
package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.util.GeneralUtil;
import com.k15t.scroll.core.builder.BuilderConfig;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.source.DefaultSourceRendererContext;
import com.k15t.scroll.core.source.RenderedSource;
import com.k15t.scroll.core.source.SourceRenderer;
import com.k15t.scroll.core.source.SourceRendererContext;
import com.k15t.scroll.core.source.SourceRendererException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelegatingSourceRenderer {

    @Autowired
    private Confluence4SourceRenderer confluence3SourceRenderer;

    @Autowired
    private Confluence4SourceRenderer confluence4SourceRenderer;


    public RenderedSource renderSource(Source source, BuilderConfig builderConfig) throws BuilderException {
        try {

            SourceRenderer sourceRenderer;
            // both fields hold the Confluence 4 renderer, which also handles wiki bodies.
            if (GeneralUtil.getVersionNumber().startsWith("3")) {
                sourceRenderer = confluence3SourceRenderer;
            } else {
                sourceRenderer = confluence4SourceRenderer;
            }

            // The arguments are passed in this order: children, toc, section and column as table,
            // numbered headings. The order must match the constructor parameters of
            // DefaultSourceRendererContext.
            SourceRendererContext sourceRendererContext = new DefaultSourceRendererContext(builderConfig.isProcessChildrenMacros(),
                builderConfig.isProcessTocMacros(), builderConfig.isProcessSectionColumnMacroAsTable(),
                builderConfig.isProcessNumberedHeadingsMacros());
            return sourceRenderer.render(source, sourceRendererContext);

        } catch (SourceRendererException e) {
            throw new BuilderException("Failed to render source.", e);
        }
    }
}
