/*
 * Models a table as a Table holding Header, Body and Footer row blocks, which hold Rows of Cells,
 * plus Col entries giving width hints with a metric. On the first call for a table,
 * getWidthInPixel climbs from a cell to its Table, turns the colgroup hints into pixel widths and
 * stores them in the table's colwidths list. Later calls read that list. The computation also
 * rewrites colgroup, so numberOfColumns and the Cols must be set before the first width query to
 * take effect.
 */
package com.k15t.scroll.core.model.block;

import com.k15t.scroll.core.model.Element;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class Table extends FormalBlockElement {

    /**
     * Metric codes stored in Col; they decide whether a Col width is read as pixels, a percentage
     * or a relative weight. METRIC_NONE is turned into relative weight 1 when widths are computed.
     */
    public static final int METRIC_PIXEL = 0;
    public static final int METRIC_PERCENTAGE = 1;
    public static final int METRIC_RELATIVE = 2;
    public static final int METRIC_NONE = 3;

    /**
     * Column count used by getWidthInPixel to pad colgroup and to size fallback shares of the
     * width; it is not derived from the rows.
     */
    private int numberOfColumns;

    public Table(String uniqueIdentifierString, String title) {
        super(uniqueIdentifierString, title);
    }

    private String style = null;

    private java.util.List<Col> colgroup = new ArrayList<>();

    public void addColGroupItem(Integer width, int metric) {
        addColGroupItem(new Col(width, metric));
    }

    public void addColGroupItem(Col col) {
        colgroup.add(col);
    }

    /**
     * Pixel widths per column, in the same order as colgroup; empty until the first
     * getWidthInPixel call fills it, and not recomputed after that.
     */
    private java.util.List<Double> colwidths = new ArrayList<>();

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public void setNumberOfColumns(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }

    @Nullable
    public String getStyle() {
        return style;
    }

    public void setStyle(@Nullable String style) {
        this.style = style;
    }

    public java.util.List<Col> getColgroup() {
        return colgroup;
    }

    public java.util.List<Double> getColwidths() {
        return colwidths;
    }

    /**
     * True when the first cell of every body row is a head cell; a body without rows also gives
     * true, and a missing body gives false. Each body child is cast to Row and each row's first
     * child to Cell, so only those types may sit there.
     */
    public boolean hasVerticalHeader() {
        Body body = getBody();

        if (body != null) {
            for (Element e : body.getContent()) {
                Row row = (Row) e;

                if (!((Cell) row.getContent().get(0)).isHead()) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public Body getBody() {
        return getFirstChild(Body.class);
    }

    public Header getHeader() {
        return getFirstChild(Header.class);
    }

    public Footer getFooter() {
        return getFirstChild(Footer.class);
    }

    // A table counts as empty if it has no children or all of its children are empty.
    public boolean isEmpty() {
        if (getContentSize() == 0) {
            return true;
        }

        // Only direct children are checked: a Body holding one Row makes the table non-empty even
        // if that row has no cells.
        for (Element child : getContent()) {
            if (child.getContentSize() != 0) {
                return false;
            }
        }

        return true;
    }


    /**
     * Shared base for Header, Footer and Body. It passes a null identifier to Element, so row
     * blocks carry no identifier of their own.
     */
    private static abstract class RowBlock extends Element {

        protected RowBlock() {
            super(null);
        }


        public java.util.List<Row> getRows() {
            //noinspection unchecked
            return getChildren(Row.class);
        }
    }



    public static class Header extends RowBlock {

    }



    public static class Footer extends RowBlock {

    }



    public static class Body extends RowBlock {

    }



    public static class Row extends Element {

        public Row(String uniqueIdentifier) {
            super(uniqueIdentifier);
        }


        public java.util.List<Cell> getCells() {
            return getChildren(Cell.class);
        }
    }



    public static class Cell extends Element {

        int colspan;
        int rowspan;
        boolean isRowspanned;
        boolean isColspanned;
        boolean isHead;

        /**
         * Leaves isHead false; header cells, which hasVerticalHeader looks for, need the
         * six-argument form.
         */
        public Cell(String uniqueIdentifierString, int colspan, int rowspan, boolean isColspanned, boolean isRowSpanned) {
            super(uniqueIdentifierString);
            setColspan(colspan);
            setRowspan(rowspan);
            setRowspanned(isRowSpanned);
            setColspanned(isColspanned);
        }

        public Cell(String uniqueIdentifierString, int colspan, int rowspan, boolean isColspanned, boolean isRowSpanned, boolean isHead) {
            super(uniqueIdentifierString);
            setColspan(colspan);
            setRowspan(rowspan);
            setRowspanned(isRowSpanned);
            setColspanned(isColspanned);
            setHead(isHead);
        }

        /**
         * EXPERIMENTAL: computes the width of the cell in pixels based on the HTML table layout algorithm and colgroup 'hints'.
         * The algorithm is not complete, thus in some cases it won't compute correctly.
         */
        public double getWidthInPixel(double maxWidth) {
            // Works only for a cell inside a Row inside a row block inside a Table; any other
            // placement ends in the IllegalArgumentException at the end.
            if(getParent() != null && getParent() instanceof Row) {
                Row row = (Row) getParent();
                // The cell's position among its row's children is the index used to read
                // colwidths.
                int index = row.getContent().indexOf(this);

                if(row.getParent() != null && row.getParent().getParent() != null && row.getParent().getParent() instanceof Table) {
                    Table table = (Table) row.getParent().getParent();
                    java.util.List<Col> colgroup = table.getColgroup();

                    java.util.List<Double> colwidths = table.getColwidths();

                    //build colwidth list
                    if (colwidths.isEmpty()) {

                        // Pads colgroup with weight-1 relative columns so every declared column
                        // has a Col; this changes the table's own list, so the padding stays.
                        // Example: 3 columns with 2 Cols adds one Col(1, METRIC_RELATIVE).
                        if (table.getNumberOfColumns() > colgroup.size()) {

                            int diff = table.getNumberOfColumns()-colgroup.size();

                            for(int i = 0; i < diff; i++) {
                                colgroup.add(new Col(1, Table.METRIC_RELATIVE));
                            }
                        }

                        // Columns without a metric become relative weight 1 and share the leftover
                        // space with the other relative columns.
                        for (Col col : colgroup) {
                            if (col.getMetric() == Table.METRIC_NONE) {
                                col.setWidth(1);
                                col.setMetric(Table.METRIC_RELATIVE);
                            }
                        }

                        int relativeCount = 0;
                        int relativeSum = 0;

                        double availableWidth = maxWidth; //pixel

                        int percentageCount = 0;

                        //step #0 - determine all absolute widths & count relative columns
                        for (Col col : colgroup) {
                            if (Table.METRIC_PIXEL == col.getMetric()) {
                                colwidths.add((double)col.getWidth());
                                availableWidth -= col.getWidth();
                            } else if (Table.METRIC_PERCENTAGE == col.getMetric()) {
                                colwidths.add(null);//missing, will add this in a minute
                                percentageCount += 1;
                            } else {
                                colwidths.add(null);//we add null as filler so that we later on can replace this - at the end of this loop here, this list contains all fixed pixel values
                                relativeSum += col.getWidth();
                                relativeCount += 1;
                            }
                        }

                        // Percentages are taken of the width left after pixel columns, not of
                        // maxWidth; when that leftover is used up, a fallback base computed from
                        // maxWidth and the column count is used instead.
                        double percentageAvailableWidth = availableWidth;
                        if (availableWidth <= 0 && percentageCount > 0) {
                            percentageAvailableWidth = (double) maxWidth / (double) table.getNumberOfColumns() * (double) relativeCount;
                        }

                        if (percentageCount > 0) {
                            for (int i = 0; i < colgroup.size(); i++) {
                                if (Table.METRIC_PERCENTAGE == colgroup.get(i).getMetric()) {
                                    // Example: maxWidth 600 with a 100 px column leaves 500, so a
                                    // 50% column gets 500 / 100 * 50 = 250 px and 250 remain.
                                    double pixel =  percentageAvailableWidth / 100 * colgroup.get(i).getWidth();
                                    colwidths.set(i, pixel);
                                    availableWidth -= pixel;
                                }
                            }
                        }

                        //step #2 - convert relative col widths to absolute
                        double relativeAvailableWidth = availableWidth;
                        // When no width is left for relative columns, they get maxWidth /
                        // numberOfColumns each. That amount is charged to availableWidth, so the
                        // overflow correction below scales every column back down.
                        if (availableWidth <= 0 && relativeCount > 0) {
                            relativeAvailableWidth = (double) maxWidth / (double) table.getNumberOfColumns() * (double) relativeCount;
                            availableWidth -= relativeAvailableWidth;
                        }

                        if (relativeCount > 0) {
                            for (int i = 0; i < colgroup.size(); i++) {
                                if (Table.METRIC_RELATIVE == colgroup.get(i).getMetric()) {
                                    // Each relative column gets its weight's share of the
                                    // remaining width. Continuing the example with one padded
                                    // weight-1 column: 1 * 250 / 1 = 250, giving widths 100, 250
                                    // and 250, which fill the 600 px.
                                    double pixel = ((double)colgroup.get(i).getWidth() * relativeAvailableWidth) / (double)relativeSum;
                                    colwidths.set(i, pixel);
                                }
                            }
                        }

                        //step #3 - if the sum of all defined columns overflow the max width, correct this
                        if (availableWidth <= 0) {
                            // Here maxWidth - availableWidth equals the total of all column
                            // widths, so the factor scales them to fit maxWidth. Example: pixel
                            // columns 400 and 300 in 600 give availableWidth -100 and a factor of
                            // 600 / 700, yielding about 342.9 and 257.1.
                            double correctionFactor = maxWidth / (maxWidth - availableWidth);

                            for (int i = 0; i < colwidths.size(); i++) {
                                double originalValue = colwidths.get(i);
                                colwidths.set(i, originalValue * correctionFactor);
                            }
                        }
                    } //end if colwidths is empty

                    return (double) colwidths.get(index);
                }
            }

            throw new IllegalArgumentException();
        }

        public int getColspan() {
            return colspan;
        }

        public void setColspan(int colspan) {
            this.colspan = colspan;
        }

        public int getRowspan() {
            return rowspan;
        }

        public void setRowspan(int rowspan) {
            this.rowspan = rowspan;
        }

        public boolean isRowspanned() {
            return isRowspanned;
        }

        public void setRowspanned(boolean rowspanned) {
            isRowspanned = rowspanned;
        }

        public boolean isColspanned() {
            return isColspanned;
        }

        public void setColspanned(boolean colspanned) {
            isColspanned = colspanned;
        }

        public boolean isHead() {
            return isHead;
        }

        public void setHead(boolean head) {
            isHead = head;
        }
    }



    /**
     * BEWARE - the width attribute is interpreted depending on the metric: it stores the value as pixel, percentage or otherwise.
     */
    public static class Col {

        /**
         * Width in the unit chosen by metric: Col(50, METRIC_PERCENTAGE) means 50%, and Col(2,
         * METRIC_RELATIVE) means a weight of 2.
         */
        private Integer width;

        private int metric;

        public Col(Integer width, int metric) {
            this.width = width;
            this.metric = metric;
        }

        public Integer getWidth() {
            return width;
        }

        public int getMetric() {
            return metric;
        }

        /**
         * Private, so after construction only code inside Table, namely getWidthInPixel, changes a
         * Col.
         */
        private void setWidth(Integer width) {
            this.width = width;
        }

        private void setMetric(int metric) {
            this.metric = metric;
        }

        /**
         * Suffix matching the metric: % for percentages, * for relative weights, and nothing for
         * pixels, for METRIC_NONE or for any other code.
         */
        public String getMetricHtmlSymbol() {
            switch (this.metric) {
                case METRIC_PIXEL:
                    return "";
                case METRIC_PERCENTAGE:
                    return "%";
                case METRIC_RELATIVE:
                    return "*";
                default:
                    return "";
            }
        }
    }

}
