package com.k15t.scroll.pdf.services.domain.impl;

import com.k15t.scroll.core.model.block.HtmlFormattedProgramListing;
import com.k15t.scroll.core.model.inline.Footnote;
import com.k15t.scroll.core.model.inline.link.AttachmentLink;
import com.k15t.scroll.text.model.template.StaticResource;
import com.k15t.scroll.text.renderer.AbstractTextRenderer;
import com.k15t.scroll.text.renderer.DefaultTextRenderer;
import com.k15t.scroll.text.services.domain.impl.AbstractTextTemplateFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This class returns templates for PDF rendering, adding renderers for {@link AttachmentLink} and
 * {@link HtmlFormattedProgramListing} and the PDF specific static resources.
 */
@Component
public class PdfTextTemplateFactory extends AbstractTextTemplateFactory {

    /** path prefix for templates depending on export context */
    private static final String TEMPLATE_PATH_PREFIX = "com/k15t/scroll/pdf/template/";

    /** path of the default settings */
    private static final String DEFAULT_TEMPLATE_PATH = TEMPLATE_PATH_PREFIX + "settings.json";

    @Override
    protected String getTemplatePath() {
        // The prefix ends with "/", so appending a file name gives a full path, such as
        // com/k15t/scroll/pdf/template/link-attachment.vm.
        return TEMPLATE_PATH_PREFIX;
    }

    @Override
    protected String getDefaultJaxbTemplateJsonPath() {
        // This resolves to com/k15t/scroll/pdf/template/settings.json.
        return DEFAULT_TEMPLATE_PATH;
    }

    /**
     * @return a map of AbstractTextRenderers for blocks and inline elements
     */
    @Override
    protected Map<Class<?>, AbstractTextRenderer> createRendererMap() {
        // Starts from the base map, so put adds these renderers or replaces any base renderer
        // for the same class.
        Map<Class<?>, AbstractTextRenderer> renderers = super.createRendererMap();

        renderers.put(AttachmentLink.class, new DefaultTextRenderer("default", getTemplatePath() + "link-attachment.vm", templateRenderer));
        renderers.put(HtmlFormattedProgramListing.class, new DefaultTextRenderer("default", getTemplatePath() + "html-formatted-program-listing.vm", templateRenderer));
        renderers.put(Footnote.class, new DefaultTextRenderer("default", getTemplatePath() + "footnote.vm", templateRenderer));
        return renderers;
    }

    /**
     * @return a map of template part names to the classes they resolve to.
     */
    @Override
    protected Map<String, Class<?>> createTemplatePartLookupMap() {
        Map<String, Class<?>> templatePartLookupMap = super.createTemplatePartLookupMap();
        // The lookup key is "html-formatted-programlisting" without the extra hyphen, unlike the
        // template file name "html-formatted-program-listing.vm". The key must be used exactly as
        // written.
        templatePartLookupMap.put("html-formatted-programlisting", HtmlFormattedProgramListing.class);
        return templatePartLookupMap;
    }

    @Override
    protected Collection<StaticResource> getDefaultStaticResources() {
        // reference the default resources here
        List<StaticResource> resources = new ArrayList<>();
        // An ArrayList keeps insertion order, so moving these lines changes the order in which the
        // resources are returned.
        addResource(resources, "css/common-page.css");
        addResource(resources, "css/common-marginboxes.css");
        addResource(resources, "css/common-tools.css");
        addResource(resources, "css/common-contentstyle.css");
        addResource(resources, "css/common-intropages.css");
        addResource(resources, "css/common-heading-numbering.css");
        addResource(resources, "css/common-toc-numbering.css");
        addResource(resources, "css/tools/add-targetpage-to-link.css");
        addResource(resources, "css/tools/add-url-to-link.css");

        addResource(resources, "images/icons/accept.png");
        addResource(resources, "images/icons/delete.png");
        addResource(resources, "images/icons/error.png");
        addResource(resources, "images/icons/information.png");
        addResource(resources, "images/icons/info.png");
        addResource(resources, "images/icons/note.png");
        addResource(resources, "images/icons/tip.png");
        addResource(resources, "images/icons/warning.png");
        addResource(resources, "images/icons/checkbox-checked.png");
        addResource(resources, "images/icons/checkbox-unchecked.png");
        return resources;
    }

    @Override
    protected Collection<StaticResource> getMandatoryStaticResources() {
        // reference the mandatory resources here
        List<StaticResource> resources = new ArrayList<>();
        // This stylesheet is kept out of the default list, so it is returned by
        // getMandatoryStaticResources rather than getDefaultStaticResources.
        addResource(resources, "css/syntax-highlighting.css");
        return resources;
    }
}
