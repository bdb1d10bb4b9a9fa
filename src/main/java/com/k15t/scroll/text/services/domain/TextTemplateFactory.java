/*
 * Converts text templates between the model and their JAXB REST form, turns resources into JAXB
 * resources, and builds templates either from plugin module resource descriptors or by stencil
 * name. The interface fixes only the signatures; implementations supply the conversions.
 */
package com.k15t.scroll.text.services.domain;

import com.atlassian.plugin.elements.ResourceDescriptor;
import com.k15t.scroll.core.io.ClassLoaderHelper;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.text.model.template.TextTemplate;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbResource;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface TextTemplateFactory {

    TextTemplate createTextTemplate(JaxbTextTemplate jaxbTemplate);

    JaxbTextTemplate createJaxbTextTemplate(TextTemplate textTemplate);

    JaxbResource createJaxbResource(Resource attachmentResource);

    /**
     * Builds a template from plugin module resources, keyed by name in both maps. The template
     * settings may be null.
     */
    TextTemplate createPluginModuleTextTemplate(String name,
                                                String id,
                                                Map<String, ResourceDescriptor> parts, Map<String, ResourceDescriptor> renderers,
                                                List<ResourceDescriptor> staticFiles,
                                                @Nullable ResourceDescriptor templateSettings,
                                                ClassLoaderHelper classLoaderHelper,
                                                boolean includeDefaultStaticResources);

    /**
     * Takes a stencil name and returns a TextTemplate; how names map to templates is left to the
     * implementation.
     */
    TextTemplate getTemplateStencil(String stencilName);
}
