/*
 * Rewrites tables in the document tree into flat image galleries when the first cell of their body
 * carries a CSS class containing "gallery-image". process walks the tree depth-first. For each
 * matching table, convertTableToList builds one Para, which takes the table's place in its parent.
 * Body rows are read in pairs: an image row, then a caption row. Each image is moved into the Para
 * with its own class, and a lone caption text becomes a TextAnnotation on that image.
 */
package com.k15t.scroll.confluence.core.builder.postprocessor;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.extension.postprocessor.AbstractPostProcessor;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.ImageElement;
import com.k15t.scroll.core.model.annotation.HTMLClassAttribute;
import com.k15t.scroll.core.model.annotation.TextAnnotation;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Table;
import com.k15t.scroll.core.model.inline.SimpleText;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GalleryMacroPostProcessor extends AbstractPostProcessor {

    private static final String GALLERY_TD_CLASS = "gallery-image";
    private static final String CONVERTED_GALLERY_CLASS = "macro-gallery";
    private static final String CONVERTED_GALLERY_IMAGE_CLASS = "macro-gallery-image";


    public void process(ScrollProcessingContext context, Element element) {
        if (element instanceof Table) {
            Table table = (Table) element;
            Table.Body body = findTableBody(table);
            if (body != null) {
                Table.Cell firstCell = findFirstCell(body);
                // Only the first cell of the first body row is checked. The rest of the table is
                // trusted to follow the paired-row layout, and convertTableToList throws if it
                // does not.
                if (firstCell != null && hasCssClass(firstCell, GALLERY_TD_CLASS)) {
                    Para p = convertTableToList(table);
                    Element parent = table.getParent();
                    int i = parent.getContent().indexOf(table);
                    // Uses set rather than remove and add, so the table's position is kept and the
                    // size of the parent's list does not change.
                    parent.getContent().set(i, p);
                    p.setParent(parent);
                    table.setParent(null);

                    // Returns without recursing, so the detached table's cells are never visited.
                    return;
                }
            }
        }

        for (Element e : element.getContent()) {
            process(context, e);
        }
    }

    private Para convertTableToList(Table table) {
        List<Element> rows = findTableBody(table).getContent();
        // Rows must come in image/caption pairs, e.g. 4 rows give pairs (0,1) and (2,3). With 3
        // rows an IllegalArgumentException is thrown and the tree is left unchanged.
        if (rows.size() % 2 != 0) {
            throw new IllegalArgumentException("Number of rows is not even");
        }

        // The Para reuses the table's identifier because it stands in for the table.
        Para galleryPara = new Para(table.getUniqueIdentifier());
        galleryPara.setParent(table.getParent());
        galleryPara.addAnnotation(new HTMLClassAttribute(CONVERTED_GALLERY_CLASS));

        for (int row = 0; row < rows.size(); row += 2) {
            Table.Row imgRow = (Table.Row) rows.get(row);
            Table.Row commentRow = (Table.Row) rows.get(row + 1);

            // Cells are paired by column index, so both rows of a pair need the same cell count.
            if (imgRow.getContentSize() != commentRow.getContentSize()) {
                throw new IllegalArgumentException("Number of cells in rows " + row + " and "
                    + Integer.toString(row + 1) + " is not equal.");
            }

            for (int column = 0; column < imgRow.getContentSize(); column++) {
                Table.Cell imgCell = (Table.Cell) imgRow.getContent().get(column);
                Table.Cell commentCell = (Table.Cell) commentRow.getContent().get(column);

                // Only a cell whose sole child is a Para whose sole child is an ImageElement
                // counts as a gallery image. Any other cell, and its caption cell, is skipped
                // without error.
                if (imgCell.getContentSize() == 1
                    && imgCell.getContent().get(0) instanceof Para
                    && ((Para) imgCell.getContent().get(0)).getContentSize() == 1
                    && ((Para) imgCell.getContent().get(0)).getContent().get(0) instanceof ImageElement) {

                    Element image = (Element) ((Para) imgCell.getContent().get(0)).getContent().get(0);
                    image.addAnnotation(new HTMLClassAttribute(CONVERTED_GALLERY_IMAGE_CLASS));
                    galleryPara.addContentElement(image);

                    if (commentCell.getContentSize() == 1 && commentCell.getContent().get(0) instanceof Para) {
                        Element commentPara = commentCell.getContent().get(0);
                        // A caption is attached only when the comment cell holds exactly one Para
                        // with exactly one SimpleText. Otherwise the image is kept without a
                        // TextAnnotation.
                        if (commentPara.getContentSize() == 1
                            && commentPara.getContent().get(0) instanceof SimpleText) {
                            SimpleText comment = (SimpleText) commentPara.getContent().get(0);
                            image.addAnnotation(new TextAnnotation(comment.getText()));
                        }
                    }
                }
            }
        }

        return galleryPara;
    }

    /**
     * Returns the first Body child, or null when the table has no content or no Body.
     */
    private Table.Body findTableBody(Table table) {
        if (table.getContent() != null) {
            for (Element element : table.getContent()) {
                if (element instanceof Table.Body) {
                    return (Table.Body) element;
                }
            }
        }

        return null;
    }

    /**
     * Returns null when the body is empty or its first child is not a Row, or when that row is
     * empty or starts with a non-Cell.
     */
    private Table.Cell findFirstCell(Table.Body tableBody) {
        if (tableBody.getContentSize() > 0 && tableBody.getContent().get(0) instanceof Table.Row) {
            Table.Row firstRow = (Table.Row) tableBody.getContent().get(0);
            if (firstRow.getContentSize() > 0 && firstRow.getContent().get(0) instanceof Table.Cell) {
                return (Table.Cell) firstRow.getContent().get(0);
            }
        }

        return null;
    }

    private boolean hasCssClass(Element element, String className) {
        for (HTMLClassAttribute anno : element.getAnnotations(HTMLClassAttribute.class)) {
            // This is a substring test on the whole class value, so "gallery-image wide" and
            // "my-gallery-images" both match, while a null class value does not.
            if (StringUtils.contains(anno.getClassValue(), className)) {
                return true;
            }
        }

        return false;
    }
}
