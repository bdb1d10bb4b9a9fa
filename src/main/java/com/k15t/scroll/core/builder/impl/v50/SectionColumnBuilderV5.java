package com.k15t.scroll.core.builder.impl.v50;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.impl.HTMLTableElementBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Turns a section macro row into a table with a single body row and one cell per column macro.
 */
public class SectionColumnBuilderV5 extends AbstractBuilder {

    /**
     * XHTML namespace
     */
    private static final Namespace XHTML_NAMESPACE = Namespace.getNamespace("http://www.w3.org/1999/xhtml");

    /**
     * Pattern for extracting the width from the style attribute of the columns.
     */
    protected static final Pattern WIDTH_PATTERN = Pattern.compile("^(.*;)?\\s*width\\s*:\\s*(\\d*\\s*(%|px)).*$");

    public SectionColumnBuilderV5(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        if ("div".equals(htmlElement.getName())) {
            Set<String> classes = getCssClasses(htmlElement);
            if (classes.contains("sectionMacroRow")) {
                // A row div counts only when its direct parent is a section macro div.
                return isSectionMacroDiv(htmlElement.getParentElement());
            }
        }
        return false;
    }

    private boolean isSectionMacroDiv(Element htmlElement) {
        Set<String> parentClasses = getCssClasses(htmlElement);
        return parentClasses.contains("sectionMacro") || parentClasses.contains("sectionMacroWithBorder");
    }

    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isTableAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {
        Table table = new Table(htmlElement.getAttributeValue("id"), null);
        // The table takes the CSS classes of the section wrapper. The row's own classes go to the
        // table row below.
        copyCssClasses(htmlElement.getParentElement(), table);

        addContent(parent, table);

        Element row = htmlElement;
        List<Element> columns = getColumns(row);

        // each column contributes one element to the colgroup of the table
        for (Element column : columns) {
            String width = getWidth(column);
            // A column without a style, or without a matching width, adds a null width entry.
            HTMLTableElementBuilder.addColGroupEntry(table, width);
        }

        // there is only one row containing all the columns
        Table.Body body = new Table.Body();
        table.addContentElement(body);
        Table.Row tableRow = new Table.Row(row.getAttributeValue("id"));
        copyCssClasses(row, tableRow);
        body.addContentElement(tableRow);

        for (Element column : columns) {
            Table.Cell cell = new Table.Cell(column.getAttributeValue("id"), 1, 1, false, false, false);
            copyCssClasses(column, cell);
            addContent(tableRow, cell);
            addChildren(context, cell, column);
        }

        // The column count equals the number of columnMacro children, which is also the number of
        // colgroup entries and cells.
        table.setNumberOfColumns(columns.size());
    }

    /**
     * Returns a list of all the columns (div-Element) of the passed row (div-Element). The result list looks like <code>((col1, col2,
     * col3))</code>.
     *
     * @param rowElement the row
     * @return the list of columns
     */
    private List<Element> getColumns(Element rowElement) {
        // Only div children in the XHTML namespace are considered.
        List<?> children = rowElement.getChildren("div", XHTML_NAMESPACE);
        List<Element> result = new ArrayList<Element>(children.size());
        for (Object o : children) {
            Element column = (Element) o;
            // This is a substring test on the whole class attribute, and a missing attribute does
            // not match.
            if (StringUtils.contains(column.getAttributeValue("class"), "columnMacro")) {
                result.add(column);
            }
        }
        return result;
    }

    private String getWidth(Element element) {
        String style = element.getAttributeValue("style");
        return style != null ? extractWidth(style) : null;
    }

    /**
     * Extracts width values from a style attribute of a column by using {@link #WIDTH_PATTERN} for example <code>extractWidth("width: 33%;border:
     * none;")</code> will result in "33%".
     * <p/>
     * Note if the style contains a table width, e.g. style="width: 100%;" this will also be matched!
     *
     * @param style a string, must not be <code>null</code>
     * @return returns the extracted width value or <code>null</code>
     */
    private String extractWidth(String style) {
        Matcher matcher = WIDTH_PATTERN.matcher(style);
        return matcher.matches() ? StringUtils.remove(matcher.group(2), ' ') : null;
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {
        if (recover(context, parent, htmlElement)) {
            return;
        }

        Element row = htmlElement;
        List<Element> columns = getColumns(row);
        for (Element column : columns) {
            // When a table is not accepted, the column contents are flattened into the parent in
            // column order.
            addChildren(context, parent, column);
        }
    }
}
