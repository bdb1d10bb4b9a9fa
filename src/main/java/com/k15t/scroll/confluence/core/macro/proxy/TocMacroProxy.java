package com.k15t.scroll.confluence.core.macro.proxy;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies the toc macro and renders it against the original page content, which is
 * taken from the conversion context, instead of the current page body.
 */
public class TocMacroProxy extends AbstractMacroProxy {

    /** The logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(TocMacroProxy.class);

    /** True whether the macro has been handled by this proxy instance. */
    private static final ThreadLocal<Boolean> isExecutedByProxy = new ThreadLocal<Boolean>();

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMacroName() {
        return "toc";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // We need a ThreadLocal truth indicator here due to the infinite loop condition
        if (Boolean.TRUE.equals(isExecutedByProxy.get())) {
            // A toc reached while this thread is already rendering one yields empty output.
            return "";
        }

        try {
            // Otherwise toc macros are resolved consequently and we generate an infinite loop
            isExecutedByProxy.set(Boolean.TRUE);

            ConversionContext adaptedConversionContext = createConversionContext(conversionContext);
            return super.execute(parameters, body, adaptedConversionContext);
        } finally {
            // Removing the flag in finally clears it even when rendering fails, so later toc
            // macros running on the same thread are not suppressed.
            isExecutedByProxy.remove();
        }
    }

    /**
     * Creates a conversion context for a clone of the page whose body is the original page content.
     *
     * @param original the original conversion context
     * @return a new instance of content context
     * @throws MacroExecutionException in case the content entity cannot be cloned
     */
    private ConversionContext createConversionContext(ConversionContext original) throws MacroExecutionException {
        ContentEntityObject clone = null;

        try {
            // The page entity is cloned so that replacing its body leaves the entity of the
            // original context unchanged.
            clone = (ContentEntityObject) original.getEntity().clone();
        } catch (CloneNotSupportedException e) {
            throw new MacroExecutionException("Could not adapt page object for TOC rendering.", e);
        }

        // Finalize those using a new default conversion context
        clone.setBodyAsString(original.getPropertyAsString("scroll-original-page-content"));
        // Output type and output device type are carried over from the original context, so the
        // toc renders for the same target.
        RenderContext renderContext = clone.toPageContext();
        renderContext.setOutputType(original.getOutputType());
        return new DefaultConversionContext(renderContext, original.getOutputDeviceType());
    }

}
