// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.webresource.transformer.WebResourceTransformer.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;

import org.dom4j.Element;

/** Wraps a web resource being served so that its content is changed on the way out. */
public interface WebResourceTransformer {

    DownloadableResource transform(Element configElement, ResourceLocation location, String filePath,
            DownloadableResource nextResource);
}
