/*
 * Maps an XHTML table onto a model Table with header, footer and body sections, created in that
 * order before any row is built. Rows from bare tr, thead, tfoot and tbody children go one by one
 * through buildRow and buildCells. These insert filler cells for positions covered by a colspan or
 * by a rowspan from the row above. The widest row sets the table's column count, and repairTable
 * then pads shorter rows with empty cells. A tablelayout processing instruction placed right
 * before the table is then removed from the parent and applied. On rejection, the contents of the
 * caption and cells are built straight into the parent.
 */
package com.k15t.scroll.core.builder.impl;

import com.google.common.collect.Sets;
import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Constants;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.annotation.HTMLClassAttribute;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Table;
import com.k15t.scroll.core.model.extension.PIElement;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jdom.Attribute;
import org.jdom.Element;

public class HTMLTableElementBuilder extends AbstractBuilder {

    /**
     * Instruction types that extractProcessingInstruction will consume; applyProcessingInstruction
     * acts on tablelayout alone.
     */
    private static final Set<String> APPLICABLE_PI_TYPES = Sets.newHashSet("tablelayout");
    // largest colspan value honoured by the HTML table model
    private static final int MAX_COLSPAN = 1000;
    /**
     * Must match the whole style attribute, ignoring case: one width declaration with an integer
     * or decimal number and a px or % unit, optionally ending in a semicolon. For example "width:
     * 120.5px;" gives group 1 "120.5" and group 2 "px", while "width:50%; color:red" fails because
     * of the second declaration.
     */
    private static final Pattern WIDTH_STYLE_PATTERN =
            Pattern.compile("(?i)\\s*width:\\s*(\\d+|\\d+\\.\\d*|\\d*\\.\\d+)\\s*(px|%)\\s*(?:;\\s*|$)");

    // ----------------------------------------------------------------------------------------------------

    public HTMLTableElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "table".equals(htmlElement.getName());
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isTableAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {

        String idValue = htmlElement.getAttributeValue("id");
        Table table;

        // create <table>
        Element captionElement = htmlElement.getChild("caption", Constants.XHTML_NAMESPACE);
        // getChild returns the first caption child in the XHTML namespace, and its descendant text
        // becomes the table title; a table without a caption gets a null title.
        if (captionElement == null) {
            table = new Table(idValue, null);
        } else {
            table = new Table(idValue, HTMLUtil.getDecendantsText(captionElement, false));
        }
        copyCssClasses(htmlElement, table);
        addContent(parent, table);

        // create <thead>
        Table.Header header = new Table.Header();
        // Sections are added as header, footer, body whatever the source order. The table already
        // sits in the parent at this point, so the predecessor lookups in buildCells and
        // extractProcessingInstruction both see this layout.
        table.addContentElement(header);

        // create <tfoot>
        Table.Footer footer = new Table.Footer();
        table.addContentElement(footer);

        // create <tbody>
        Table.Body body = new Table.Body();
        table.addContentElement(body);

        // build rows of all sections and column groups
        boolean firstRow = true;
        // firstRow tracks bare tr children only. The first one goes to the header if all its
        // children are th, and later ones go to the body unless buildRow promotes them. Earlier
        // thead, tfoot or colgroup children do not clear the flag, and children with other names,
        // such as caption, are skipped.
        for (Element tableElement : getChildren(htmlElement)) {

            if ("tr".equals(tableElement.getName())) {
                if (firstRow && isLegalHeaderRow(tableElement)) {
                    buildRow(context, table, header, header, tableElement);
                } else {
                    buildRow(context, table, header, body, tableElement);
                }
                firstRow = false;

            } else if ("thead".equals(tableElement.getName())) {
                buildRows(context, table, header, header, tableElement);

            } else if ("tfoot".equals(tableElement.getName())) {
                buildRows(context, table, header, footer, tableElement);

            } else if ("tbody".equals(tableElement.getName())) {
                buildRows(context, table, header, body, tableElement);

            } else if ("colgroup".equals(tableElement.getName())) {
                buildColGroups(table, tableElement);
            }
        }

        // Padding must wait until every row is built, since the column count is the widest row
        // across all sections. Example: with a widest row of 4 cells, a body row of 2 cells
        // receives 2 empty 1x1 cells.
        repairTable(table.getNumberOfColumns(), header);
        repairTable(table.getNumberOfColumns(), body);
        repairTable(table.getNumberOfColumns(), footer);

        PIElement piElement = extractProcessingInstruction(table);
        if (piElement != null) {
            applyProcessingInstruction(table, piElement);
        }
    }

    /**
     * Every element of the group is cast to Table.Row, so a section must hold rows alone. A row
     * already holding colNum or more cells gets nothing, because the missing count is then zero or
     * negative.
     */
    protected void repairTable(int colNum, com.k15t.scroll.core.model.Element group) throws BuilderException {
        for (com.k15t.scroll.core.model.Element groupElement : group.getContent()) {
            Table.Row row = (Table.Row) groupElement;
            int missingCellCount = colNum - row.getContentSize();
            for (int i = 0; i < missingCellCount; i++) {
                Table.Cell cell = new Table.Cell(null, 1, 1, false, false);
                addContent(row, cell);
            }
        }
    }

    /**
     * Looks for a tablelayout instruction directly before the table, either standing alone or as
     * the sole content of a paragraph. The instruction, or the whole paragraph, is removed from
     * the parent so it does not show in the output, and the instruction is returned. Any other
     * predecessor, or none, yields null and leaves the parent unchanged.
     */
    @Nullable
    private PIElement extractProcessingInstruction(Table table) {
        PIElement piElement;

        com.k15t.scroll.core.model.Element predecessor = table.getPredecessor();
        if (predecessor == null) {
            piElement = null;
        } else if (predecessor instanceof PIElement && APPLICABLE_PI_TYPES.contains(((PIElement) predecessor).getType())) {
            piElement = (PIElement) predecessor;
            predecessor.getParent().getContent().remove(predecessor);
        } else if (predecessor instanceof Para
                && predecessor.getContentSize() == 1
                && predecessor.getContent().get(0) instanceof PIElement
                && APPLICABLE_PI_TYPES.contains(((PIElement) predecessor.getContent().get(0)).getType())) {
            piElement = (PIElement) predecessor.getContent().get(0);
            predecessor.getParent().getContent().remove(predecessor);
        } else {
            piElement = null;
        }
        return piElement;
    }

    /**
     * A tablelayout instruction adds the scroll-table-layout class and replaces any columns taken
     * from colgroup elements with the comma-separated widths parameter. Example: "100px,,20%"
     * gives a 100 pixel column, an undefined one and a 20 percent one.
     */
    private void applyProcessingInstruction(Table table, PIElement piElement) {
        if ("tablelayout".equals(piElement.getType())) {
            table.addAnnotation(new HTMLClassAttribute("scroll-table-layout"));

            String widths = (String) piElement.getParameterMap().get("widths");
            if (StringUtils.isNotEmpty(widths)) {
                table.getColgroup().clear();
                String[] widthArray = widths.split(",");
                for (String width : widthArray) {
                    addColGroupEntry(table, width);
                }
            }

            String style = (String) piElement.getParameterMap().get("style");
            // StringUtils.replace and trim pass null through, so a missing style parameter fails
            // the isNotBlank check; a style made only of display:none; also leaves nothing to set.
            style = StringUtils.trim(StringUtils.replace(style, "display:none;", ""));
            if (StringUtils.isNotBlank(style)) {
                table.setStyle(style);
            }
        }
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {

        if (recover(context, parent, htmlElement)) {
            return;
        }

        // The table is flattened. Caption content and the content of each td or th is built into
        // the parent in document order. Those cells can sit in rows directly under the table or
        // inside thead, tfoot or tbody. Colgroup and other children are ignored.
        for (Element tableElement : getChildren(htmlElement)) {
            if ("caption".equals(tableElement.getName())) {
                addChildren(context, parent, tableElement);

            } else if ("thead".equals(tableElement.getName()) || "tfoot".equals(tableElement.getName())
                    || "tbody".equals(tableElement.getName())) {
                for (Element htmlRowElement : getChildren(tableElement)) {
                    if ("tr".equals(htmlRowElement.getName())) {
                        for (Element htmlCellElement : getChildren(htmlRowElement)) {
                            if ("td".equals(htmlCellElement.getName()) || "th".equals(htmlCellElement.getName())) {
                                addChildren(context, parent, htmlCellElement);
                            }
                        }
                    }
                }
            } else if ("tr".equals(tableElement.getName())) {
                for (Element htmlCellElement : getChildren(tableElement)) {
                    if ("td".equals(htmlCellElement.getName()) || "th".equals(htmlCellElement.getName())) {
                        addChildren(context, parent, htmlCellElement);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private List<Element> getChildren(Element htmlElement) {
        // Returns child elements in any namespace, unlike the named overload below, which keeps
        // XHTML children alone.
        return htmlElement.getChildren();
    }

    private List<Element> getChildren(Element htmlElement, String name) {
        return htmlElement.getChildren(name, Constants.XHTML_NAMESPACE);
    }

    // ----------------------------------------------------------------------------------------------------

    private boolean isLegalHeaderRow(Element row) {
        // A row without child elements is not a header row; otherwise one td among th cells is
        // enough to make the result false.
        if (row.getChildren().size() == 0) {
            return false;
        }

        boolean result = true;
        for (Element child : getChildren(row)) {
            if (child != null) {
                result &= "th".equals(child.getName());
            }
        }
        return result;
    }

    private void buildRow(ScrollProcessingContext context, Table table, com.k15t.scroll.core.model.Element headerSection,
                          com.k15t.scroll.core.model.Element targetSection, Element htmlRowElement) throws BuilderException {
        // The row moves to the header when all of these hold: the target is another section, both
        // sections are still empty, and all of its children are th. That way the first all-th row
        // of a tbody or tfoot becomes the header when no header row exists yet.
        Table.Row row = new Table.Row(htmlRowElement.getAttributeValue("id"));

        if (headerSection != targetSection
                && headerSection.getContentSize() == 0 && targetSection.getContentSize() == 0
                && isLegalHeaderRow(htmlRowElement)) {
            addContent(headerSection, row);
        } else {
            addContent(targetSection, row);
        }
        copyCssClasses(htmlRowElement, row);

        // The row must already be in its section, because buildCells finds the row above as the
        // second-last element there.
        buildCells(context, row, htmlRowElement);
        int numberOfColumns = row.getContentSize();

        // The count includes filler cells. A row left with no cells, such as a tr without td or th
        // children and no rowspan from above, is removed.
        if (numberOfColumns == 0) {
            targetSection.getContent().remove(row);
        } else if (numberOfColumns > table.getNumberOfColumns()) {
            table.setNumberOfColumns(numberOfColumns);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private void buildRows(ScrollProcessingContext context, Table table, com.k15t.scroll.core.model.Element headerSection,
                           com.k15t.scroll.core.model.Element targetSection, Element htmlTableSection) throws BuilderException {

        // Children are passed to buildRow without a name check, so a non-tr child is handled as a
        // row and is dropped if it yields no cells.
        for (Element htmlRowElement : getChildren(htmlTableSection)) {
            buildRow(context, table, headerSection, targetSection, htmlRowElement);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private void buildColGroups(Table table, Element colGroupElement) {
        // NumberUtils.toInt falls back to 1 when span is missing or not a number, so only an
        // explicit span above 1 counts.
        boolean isSpannedColGroup = NumberUtils.toInt(colGroupElement.getAttributeValue("span"), 1) > 1;
        boolean colGroupHasStyle = colGroupElement.getAttributeValue("style") != null;

        // col groups with explicit definition of more than one column or col definition elements with styles
        // can't be mapped to a single definition
        if (!isSpannedColGroup && !colGroupHasStyle) {
            List<Table.Col> cols = new ArrayList<>();

            // Cols are only collected in this loop and added to the table afterwards, so the early
            // return for a spanned col discards the whole group.
            for (Element colElement : getChildren(colGroupElement, "col")) {
                boolean isSpannedCol = NumberUtils.toInt(colElement.getAttributeValue("span"), 1) > 1;
                // cols with explicit definition of more than one column can't be mapped either
                if (isSpannedCol) {
                    // in this case all col definitions are useless
                    return;
                }

                String style = StringUtils.defaultString(colElement.getAttributeValue("style"));
                Matcher matcher = WIDTH_STYLE_PATTERN.matcher(style);

                // create a col for undefined width
                if (!matcher.matches()) {
                    cols.add(new Table.Col(null, Table.METRIC_NONE));
                    continue;
                }

                // The number is read as a double and truncated, so width:33.9% gives 33 percent.
                int value = NumberUtils.createDouble(matcher.group(1)).intValue();
                // unit: 0 = px, 1 = %
                int unit = "px".equalsIgnoreCase(matcher.group(2)) ? Table.METRIC_PIXEL : Table.METRIC_PERCENTAGE;
                cols.add(new Table.Col(value, unit));
            }

            // only write back col definitions if all the cols could be parsed
            for (Table.Col col : cols) {
                table.addColGroupItem(col);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private void buildCells(ScrollProcessingContext context, Table.Row row, Element htmlRowElement) throws BuilderException {
        // The row above is at index size minus 2 because the current row is already last in its
        // section. For a section's first row, the search walks back through the preceding sections
        // and takes the last row of the nearest one that has a row. previousRowInSameSection then
        // turns false, so createRowSpannedCell cuts rowspans that cross into this section.
        com.k15t.scroll.core.model.Element tableSection = row.getParent();

        Table.Row previousRow = null;
        boolean previousRowInSameSection = true;
        int indexOfPreviousRow = tableSection.getContentSize() - 2;
        if (indexOfPreviousRow >= 0) {
            previousRow = (Table.Row) tableSection.getContent().get(indexOfPreviousRow);
        } else {
            previousRowInSameSection = false;
            while (previousRow == null && (tableSection = tableSection.getPredecessor()) != null) {
                previousRow = (Table.Row) tableSection.getLastChild();
            }
        }

        List<Element> htmlCellElements = getChildren(htmlRowElement);
        // A tr with no child elements still continues each cell above whose rowspan is above 1,
        // keeping those columns covered.
        if (htmlCellElements.isEmpty() && previousRow != null) {
            for (int i = 0; i < previousRow.getContentSize(); i += 1) {
                Table.Cell cellAbove = (Table.Cell) previousRow.getContent().get(i);
                if (cellAbove.getRowspan() > 1) {
                    addContent(row, createRowSpannedCell(cellAbove, !previousRowInSameSection));
                }
            }
        }

        for (Element htmlCellElement : htmlCellElements) {
            boolean isStandardCell = "td".equals(htmlCellElement.getName());
            boolean isHeaderCell = "th".equals(htmlCellElement.getName());

            // evaluate type of cell
            if (isStandardCell || isHeaderCell) {

                // Before each new cell, positions still covered by a rowspan from above get
                // continuation cells. Filling starts at the current position and stops at the
                // first cell above with rowspan 1, so the new cell lands after spans that begin
                // further left.
                if (previousRow != null) {
                    int cellPosition = row.getContentSize();
                    for (int i = cellPosition; i < previousRow.getContentSize(); i += 1) {
                        Table.Cell cellAbove = (Table.Cell) previousRow.getContent().get(i);
                        if (cellAbove.getRowspan() > 1) {
                            addContent(row, createRowSpannedCell(cellAbove, !previousRowInSameSection));
                        } else {
                            break;
                        }
                    }
                }

                // determine attribute values for col and row span
                int colspan = 1;
                Attribute colspanAttribute = htmlCellElement.getAttribute("colspan");
                if (colspanAttribute != null) {
                    // Colspan is capped at MAX_COLSPAN but has no lower bound; a value of 0 or
                    // less gives one cell. A non-numeric colspan or rowspan makes Integer.parseInt
                    // throw NumberFormatException.
                    colspan = Math.min(Integer.parseInt(colspanAttribute.getValue()), MAX_COLSPAN);
                } // default is 1

                int rowspan = 1;
                Attribute rowspanAttribute = htmlCellElement.getAttribute("rowspan");
                if (rowspanAttribute != null) {
                    rowspan = Integer.parseInt(rowspanAttribute.getValue());
                } // default is 1

                // create original cell
                Table.Cell cell = new Table.Cell(htmlCellElement.getAttributeValue("id"), colspan, rowspan, false,
                        false, isHeaderCell);
                copyCssClasses(htmlCellElement, cell);
                addContent(row, cell);

                // build sub elements
                addChildren(context, cell, htmlCellElement);

                // create colspanned cells
                for (int i = 1; i < colspan; i++) {
                    // Each extra column gets a cell flagged as colspanned, with a colspan that
                    // counts down; colspan 3 yields cells with colspan 3, 2 and 1.
                    Table.Cell spannedCell = new Table.Cell(null, colspan - i, rowspan, true, cell.isRowspanned());
                    addContent(row, spannedCell);
                }
            } // ignore if type is not supported
        }

        // Remaining positions of the row above are filled after the last source cell. A
        // non-colspanned cell above with rowspan over 1 continues across its columns, while any
        // other non-colspanned cell gets one empty 1x1 cell. Colspanned cells above are skipped
        // because the branch for their leading cell has already handled them.
        if (previousRow != null) {
            int position = row.getContentSize();
            for (int j = position; j < previousRow.getContentSize(); j++) {
                Table.Cell cell = (Table.Cell) previousRow.getContent().get(j);

                if (!cell.isColspanned()) {
                    // createModel matching colspanned or regular cell, according to previous cell's colspan attribute
                    if (cell.getRowspan() > 1) {
                        int colspan = cell.getColspan();
                        int rowspan = cell.getRowspan();

                        // row span of all cells decrease by one, colspan below cell are only paid with flagged cells
                        for (int i = 0; i < colspan; i += 1) {
                            // Example: a cell above with colspan 2 and rowspan 3 yields a colspan
                            // 2 cell and a colspanned colspan 1 cell, both flagged rowspanned with
                            // rowspan 2.
                            boolean isColSpanned = (i != 0);
                            Table.Cell spannedCell =
                                    new Table.Cell(null, colspan - i, rowspan - 1, isColSpanned, true);
                            addContent(row, spannedCell);
                        }
                    } else {
                        Table.Cell spannedCell = new Table.Cell(null, 1, 1, false, false);
                        addContent(row, spannedCell);
                    }
                } // else to be skipped
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private Table.Cell createRowSpannedCell(Table.Cell cellAbove, boolean crossesSectionBoundary) {
        // The new cell continues cellAbove one row down, with the same colspan and colspanned flag
        // and a rowspan one smaller. Across a section boundary, cellAbove is cut to rowspan 1 and
        // the new cell is left unflagged. For example, a header cell with rowspan 3 becomes
        // rowspan 1, and the body gets a rowspan 2 cell that later body rows continue.
        int rowSpan = cellAbove.getRowspan() - 1;
        int colSpan = cellAbove.getColspan();
        boolean isColSpanned = cellAbove.isColspanned();
        boolean isRowSpanned = true;

        if (crossesSectionBoundary) {
            cellAbove.setRowspan(1);
            isRowSpanned = false;
        }

        return new Table.Cell(null, colSpan, rowSpan, isColSpanned, isRowSpanned);
    }

    // ----------------------------------------------------------------------------------------------------

    // unit: 0 = px, 1 = %, 2 = relative (*), 3 = undefined
    public static void addColGroupEntry(Table table, String width) {
        // Parses one widths entry. Blank gives an undefined column, digits with optional px give
        // pixels, digits with % a percentage, and digits with * a relative width. Example: " 200 "
        // gives 200 pixels and "3*" relative 3. Other forms such as 12.5px or auto add no entry,
        // so later entries shift one column left.
        width = StringUtils.trim(width);
        if (StringUtils.isBlank(width)) {
            table.addColGroupItem(null, Table.METRIC_NONE);
        } else if (width.matches("[0-9]+(?:px)?")) {
            width = StringUtils.removeEnd(width, "px");
            table.addColGroupItem(Integer.parseInt(width), Table.METRIC_PIXEL);
        } else if (width.matches("[0-9]+%")) {
            table.addColGroupItem(Integer.parseInt(width.substring(0, width.length() - 1)), Table.METRIC_PERCENTAGE);
        } else if (width.matches("[0-9]+\\*")) {
            table.addColGroupItem(Integer.parseInt(width.substring(0, width.length() - 1)), Table.METRIC_RELATIVE);
        }
    }
}
