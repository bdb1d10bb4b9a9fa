package com.k15t.scroll.confluence.core.builder.postprocessor;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.extension.postprocessor.AbstractPostProcessor;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.io.ResourceLoader;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.ImageElement;
import com.k15t.scroll.core.model.block.image.Image;
import com.k15t.scroll.core.model.inline.image.InlineImage;
import com.k15t.scroll.core.model.inline.link.Link;

import org.apache.commons.lang3.StringUtils;

/**
 * Swaps thumbnail images for their attachment originals, and clears the width of other sized
 * images so they render at full page size.
 */
public class ThumbnailPostprocessor extends AbstractPostProcessor {

    private static String thumbnailImage = "/download/thumbnails/";
    private static String originalImage = "/download/attachments/";
    private ResourceLoader resourceLoader;

    /**
     * Replaces all thumbnail images with the original images.
     *
     * @param resourceLoader Resource loader of the current scroll instance
     */
    public ThumbnailPostprocessor(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void process(ScrollProcessingContext context, Element element) {
        process(element);
    }

    private void process(Element element) {
        // Replace thumbnails
        if (element instanceof ImageElement) {
            ImageElement imageElement = (ImageElement) element;
            if (imageElement.getSrc() != null) {
                // The path has no regex metacharacters, so this is a plain substring test on the
                // src.
                if (imageElement.getSrc().matches(".*" + thumbnailImage + ".*")) {
                    replaceThumbnail(element);
                // Clear width of sized images to use full page size
                } else if (imageElement.getWidth() != null) {
                        replaceSizedImage(element);
                }
            }
        } else {
            // Only non-image elements are descended into. Each replacement removes one entry and
            // inserts one at the same index, so the list size, and thus this index loop, stays
            // valid.
            for (int i = 0; i < element.getContentSize(); i++) {
                process(element.getContent().get(i));
            }
        }
    }

    /**
     * Clears the width of sized images for scroll to show the image with full page size.
     * @param imageToBeReplaced Imageelement in document tree with original image
     */
    private void replaceSizedImage(Element imageToBeReplaced) {
        if (imageToBeReplaced instanceof Image) {
            Image image = (Image) imageToBeReplaced;
            image.setWidth(null);
        } else if (imageToBeReplaced instanceof InlineImage) {
            InlineImage inlineImage = (InlineImage) imageToBeReplaced;
            inlineImage.setWidth(null);
        } else {
            return;
        }
    }

    /**
     * Replaces a thumbnail image with the original image
     * @param imageToBeReplaced Imageelement in document tree with thumbnail image
     */
    private void replaceThumbnail(Element imageToBeReplaced) {
        Element newImage;
        if (imageToBeReplaced instanceof Image) {
            Image image = (Image) imageToBeReplaced;
            // Only the identifier, the title and a resource loaded from the attachment path carry
            // over. Width and other settings of the thumbnail are not copied.
            Resource resource = resourceLoader.getResource(getSrc(image.getSrc()));
            newImage = new Image(image.getUniqueIdentifier(), image.getTitle(), resource);
        }  else if (imageToBeReplaced instanceof InlineImage) {
            InlineImage inlineImage = (InlineImage) imageToBeReplaced;
            Resource resource = resourceLoader.getResource(getSrc(inlineImage.getSrc()));
            // The inline replacement keeps nothing of the thumbnail but its resource.
            newImage = new InlineImage(resource);
        } else {
            return;
        }

        Element parent = imageToBeReplaced.getParent();
        // A local link wrapping the thumbnail is replaced together with the image, so the original
        // image stands unlinked.
        if (parent instanceof Link && ((Link) parent).isLocal()) {
            Element linkParent = parent.getParent();
            int position = linkParent.getContent().indexOf(parent);
            linkParent.getContent().remove(parent);
            linkParent.addContentElement(position, newImage);
        } else {
            int position = parent.getContent().indexOf(imageToBeReplaced);
            parent.getContent().remove(imageToBeReplaced);
            parent.addContentElement(position, newImage);
        }
    }

    /**
     * Gets the src of the original image from a thumbnail source.
     * @param thumbnailSrc Source of the thumbnail
     * @return Src of the original image
     */
    public String getSrc(String thumbnailSrc) {
        // Only the first occurrence is replaced. For example, "/wiki/download/thumbnails/12/a.png"
        // becomes "/wiki/download/attachments/12/a.png".
        return StringUtils.replaceOnce(thumbnailSrc, thumbnailImage, originalImage);
    }

}
