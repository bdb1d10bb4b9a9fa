/*
 * Builds the plug-in's default text template outside the host and checks that the Velocity engine
 * the exporter uses can find and parse its template files. The descriptor element keyed
 * default-template is read from atlassian-plugin.xml on the test class path and passed to a
 * TextTemplateModuleDescriptor that holds a PdfTextTemplateFactory. That factory's
 * templateRenderer is replaced by one that merges through the engine and records each template
 * key. Ending each renderer the template has for the factory's element classes drives those
 * renders, whose distinct keys are counted. Finally, each static resource of the template must
 * open as a stream.
 */
package com.k15t.scroll.text.services.domain.impl;

import com.atlassian.plugin.Resources;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.k15t.scroll.confluence.templaterenderer.VelocityEngineFactory;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;
import com.k15t.scroll.pdf.services.domain.impl.PdfTextTemplateFactory;
import com.k15t.scroll.pdf.services.plugins.modules.TextTemplateModuleDescriptor;
import com.k15t.scroll.text.exporter.TextExportContext;
import com.k15t.scroll.text.model.template.DefaultTextTemplate;
import com.k15t.scroll.text.model.template.StaticResource;
import com.k15t.scroll.text.renderer.TextRenderer;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class AbstractTextTemplateFactoryTest {

    @Test
    public void defaultTemplateModuleFindsEveryTemplateFile() throws Exception {
        ClassLoader classLoader = getClass().getClassLoader();
        // The XPath picks whichever direct child of the root element carries
        // key="default-template", whatever the element's name.
        Element module = (Element) new SAXReader().read(classLoader.getResource("atlassian-plugin.xml"))
                .selectSingleNode("/atlassian-plugin/*[@key='default-template']");

        // renders with the engine the exporter uses and records every template that was found and parsed
        final VelocityEngine engine = VelocityEngineFactory.createEngine(classLoader, null);
        // A set, so a template rendered by several renderers counts once toward the expected
        // total.
        final Set<String> renderedLocations = new HashSet<>();
        AbstractTextTemplateFactory factory = new PdfTextTemplateFactory();
        factory.templateRenderer = new TemplateRenderer() {
            @Override
            public void render(String templateName, String templateKey, Map<String, Object> context, Writer writer) {
                // The template key, not the name, is handed to Velocity as the resource to load,
                // so the key must be a location the engine's loaders resolve.
                engine.mergeTemplate(templateKey, "UTF-8", new VelocityContext(context), writer);
                // Recorded only after the merge returns, so a template that Velocity cannot find
                // or parse throws and is never counted.
                renderedLocations.add(templateKey);
            }

            @Override
            public String render(String templateName, Map<String, Object> context) {
                // The test fails if any renderer reaches this overload; the path under test is
                // expected to use only the Writer variant.
                throw new UnsupportedOperationException();
            }
        };

        TextTemplateModuleDescriptor descriptor = new TextTemplateModuleDescriptor(null, factory);
        // The plug-in is given the test's class loader, so templates, settings.json and static
        // resources are looked up on the test class path rather than in a plug-in jar.
        descriptor.init(new OsgiPlugin("com.k15t.scroll.scroll-pdf", "PDF Export for Confluence", null, classLoader,
                null, new Resources(Collections.<ResourceDescriptor>emptyList())), module);
        DefaultTextTemplate template = (DefaultTextTemplate) descriptor.getModule();

        assertEquals("com.k15t.scroll.scroll-pdf:default-template", template.getId());
        // the static pages come from settings.json
        assertFalse(template.getStaticPages().isEmpty());

        // Every method of this proxy returns a new empty HashMap. Map getters therefore see empty
        // maps, void methods ignore the value, and a method with any other return type would fail
        // with ClassCastException.
        TextExportContext context = (TextExportContext) Proxy.newProxyInstance(classLoader, new Class<?>[] {TextExportContext.class},
                (proxy, method, args) -> new HashMap<String, Object>());
        // The HashSet removes duplicates, so each element class that several part names map to is
        // asked for its renderer once.
        for (Class<?> elementClass : new HashSet<>(factory.createTemplatePartLookupMap().values())) {
            TextRenderer renderer = template.getRenderer(elementClass);
            // Element classes the default template gives no renderer for are skipped.
            if (renderer != null) {
                // An empty Para and a throw-away writer suffice, because only the recorded
                // template keys are checked.
                renderer.end(new Para(null), new StringWriter(), context);
            }
        }
        // One count per distinct template key, so adding or removing a template file or renderer
        // means changing 24.
        assertEquals(24, renderedLocations.size());

        for (StaticResource staticResource : template.getStaticResources()) {
            // A null stream means the static resource is missing; try-with-resources skips closing
            // a null resource, so the assertion still reports the target location.
            try (InputStream in = staticResource.getResource().getContentAsStream()) {
                assertNotNull(staticResource.getTargetLocation(), in);
            }
        }
    }
}
