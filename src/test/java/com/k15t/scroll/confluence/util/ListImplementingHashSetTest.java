package com.k15t.scroll.confluence.util;

import static org.junit.Assert.assertEquals;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.xhtml.api.DefaultXhtmlContent;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.k15t.scroll.confluence.core.macro.updater.AbstractMacroUpdater;
import com.k15t.scroll.confluence.core.macro.updater.DelegatingMacroDefinitionUpdater;
import com.k15t.scroll.confluence.core.macro.updater.RemovingMacroUpdater;
import com.k15t.scroll.confluence.core.macro.updater.RenamingMacroUpdater;

import java.util.Arrays;

import org.junit.Test;

/**
 * Macro updaters rewrite storage format: a renamed macro keeps its body, a removed one disappears.
 */
public class ListImplementingHashSetTest {

    private final XhtmlContent xhtmlContent = new DefaultXhtmlContent(null, null, null, null);
    private final ConversionContext conversionContext = new DefaultConversionContext(null);

    @Test
    public void updatersRenameAndRemoveMacros() throws Exception {
        String storage = "<p>a<ac:structured-macro ac:name=\"scroll-ignore\"><ac:rich-text-body><p>hidden</p>"
                + "</ac:rich-text-body></ac:structured-macro></p>"
                + "<ac:structured-macro ac:name=\"code\"><ac:parameter ac:name=\"language\">java</ac:parameter>"
                + "<ac:plain-text-body><![CDATA[x < y]]></ac:plain-text-body></ac:structured-macro>";
        DelegatingMacroDefinitionUpdater updater = new DelegatingMacroDefinitionUpdater(Arrays.<AbstractMacroUpdater>asList(
                new RemovingMacroUpdater("scroll-ignore"), new RenamingMacroUpdater("code", "scroll-pdf-code")));

        String result = ListImplementingHashSet.updateMacroDefinitions(xhtmlContent, storage, conversionContext, updater);

        assertEquals("<p>a</p>"
                + "<ac:structured-macro ac:name=\"scroll-pdf-code\"><ac:parameter ac:name=\"language\">java</ac:parameter>"
                + "<ac:plain-text-body><![CDATA[x < y]]></ac:plain-text-body></ac:structured-macro>", result);
    }
}
