/*
 * Builds link models from anchors that carry scroll link data attributes. The value of
 * data-scroll-link-type selects a document link, an attachment link or a default link. An
 * attachment resource comes from the resource loader and is wrapped so that it reports the
 * data-scroll-link-location value as its location. When no link can be made, the anchor's children
 * are added to the parent without a link around them.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.io.ResourceLoader;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.inline.link.AttachmentLink;
import com.k15t.scroll.core.model.inline.link.DocumentLink;
import com.k15t.scroll.core.model.inline.link.Link;
import com.k15t.scroll.core.util.HTMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.jdom.Element;

public class AnchorElementLinkBuilder extends AbstractBuilder {

  private final ResourceLoader resourceLoader;

  public AnchorElementLinkBuilder(List<AbstractBuilder> nestedBuilders, ResourceLoader resourceLoader) {
    super(nestedBuilders);
    this.resourceLoader = resourceLoader;
  }

  @Override
  public boolean matches(ScrollProcessingContext context, Element htmlElement) {
    // All four conditions must hold. data-scroll-link-id is not required, so a link may get a null
    // id.
    return "a".equals(htmlElement.getName())
        && HTMLUtil.hasAttribute("href", htmlElement)
        && HTMLUtil.hasAttribute("data-scroll-link-type", htmlElement)
        && HTMLUtil.hasAttribute("data-scroll-link-target", htmlElement);
  }

  @Override
  protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
    return ModelSpecification.isInlineElementAccepted(parent);
  }

  @Override
  protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
    Link link = createLink(context, htmlElement);
    // A null link, from an unknown type or an unparsable target, still keeps the anchor's content,
    // because the children then go to the parent.
    if (link != null) {
      copyCssClasses(htmlElement, link);
      addContent(parent, link);
      addChildren(context, link, htmlElement);
    } else {
      addChildren(context, parent, htmlElement);
    }
  }

  @Override
  protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
    if (recover(context, parent, htmlElement)) {
      return;
    }

    // When recover declines, a rejected anchor keeps only its children.
    addChildren(context, parent, htmlElement);
  }

  private Link createLink(ScrollProcessingContext context, Element htmlElement) {

    String type = htmlElement.getAttributeValue("data-scroll-link-type");
    String elementId = htmlElement.getAttributeValue("data-scroll-link-id");
    // The link is built from data-scroll-link-target. href is checked by matches but not read
    // here.
    String target = htmlElement.getAttributeValue("data-scroll-link-target");

    if ("document".equals(type)) {

      String targetSourceId = htmlElement.getAttributeValue("data-scroll-link-target-source-id");
      // A missing or unknown source id gives a null source, which is passed on to the DocumentLink
      // unchanged.
      Source targetSource = context.getSourceMap().get(targetSourceId);

      try {
        // The target must be a valid URI. For example, "a b" throws URISyntaxException, which
        // yields null, so the content is added to the parent without a link.
        return new DocumentLink(elementId, new URI(target), targetSource);
      } catch (URISyntaxException e) {
        return null;
      }

    } else if ("attachment".equals(type)) {

      String location = htmlElement.getAttributeValue("data-scroll-link-location");
      Resource attachmentResource = resourceLoader.getResource(target);
      return new AttachmentLink(elementId, target, new AttachmentResourceWithCustomLocation(attachmentResource, location));

    } else if ("default".equals(type)) {

      // Boolean.valueOf is true only for "true" in any letter case, so a missing attribute gives
      // false.
      boolean local = Boolean.valueOf(htmlElement.getAttributeValue("data-scroll-link-local"));
      return new Link(elementId, target, local);

    }

    // Any other type value, including null, yields no link.
    return null;
  }

  /**
   * Stream reads go to the delegate resource, while getLocation returns the value given at
   * construction, which may be null.
   */
  private static class AttachmentResourceWithCustomLocation implements Resource {

    private final Resource delegate;
    private final String customLocation;

    public AttachmentResourceWithCustomLocation(Resource delegate, String customLocation) {
      this.delegate = delegate;
      this.customLocation = customLocation;
    }

    @Override
    public InputStream getContentAsStream() throws IOException {
      return delegate.getContentAsStream();
    }

    @Override
    public String getLocation() {
      return customLocation;
    }

  }

}
