/*
 * Records wall-clock start and end times of render, build and export phases for each Source in a
 * tree, plus an initial and a final step, and renders them as a text table. Log methods fill
 * per-source entries that getEntry creates on demand, keyed by source id. initSourceTree must be
 * called before toString or getOverallDurationMillis, since both walk the tree. Subtree totals and
 * depth are computed lazily once, on the first of those calls, so timings logged afterwards do not
 * change the aggregates.
 */
package com.k15t.scroll.confluence.util;

import com.k15t.scroll.core.builder.Source;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for detailed timestamps of source trees for performance measuring.
 */
public class TimestampLog {

    private final static int INDENT_FACTOR = 2; // 2 spaces of indent
    /**
     * Minimum cell width; longer values are written in full, not cut.
     */
    private final static int CELL_SIZE = 10;
    private final static int SPACING = 2; // number of spaces between columns

    private Source sourceTree;
    /**
     * Keyed by Source id, so two sources with the same id share one entry.
     */
    private final Map<String, LogEntry> entries = new HashMap<String, LogEntry>();
    /**
     * Zero marks that the tree has not been scanned yet; a scanned tree always has depth at least
     * 1.
     */
    private int maxDepth = 0;
    /**
     * Step timestamps default to 0, so a step that was never logged reports 0 ms.
     */
    private long initialStepStart;
    private long initialStepStop;
    private long finalStepStart;
    private long finalStepStop;

    public void initSourceTree(Source sourceTree) {
        this.sourceTree = sourceTree;
    }

    @Override
    public String toString() {
        // tree info is collected lazily on first use
        collectTreeInfoIfNecessary();

        StringWriter writer = new StringWriter();

        try {
            renderHeader(writer, maxDepth);
            recurse(writer, sourceTree, maxDepth, 0);
        } catch (IOException e) {
            Logger logger = LoggerFactory.getLogger(getClass());
            logger.debug("Couldn't write to a StringWriter, WTF ???", e);
        }

        writer.append("Page selection step took " + getInitialStepMillis() + " milliseconds.\n");
        writer.append("Final step took " + getFinalStepMillis() + " milliseconds.");
        return writer.toString();
    }

    private void collectTreeInfoIfNecessary() {
        // collectTreeInfo returns at least 1, so the scan runs only once per instance.
        if (maxDepth == 0) {
            maxDepth = collectTreeInfo(sourceTree);
        }
    }

    /**
     * @param source tree element to scan for detailed info
     * @return tree depth
     */
    private int collectTreeInfo(Source source) {
        LogEntry entry = getEntry(source);
        // Own time is the sum of the three phase durations; a phase never logged has 0 for start
        // and end and adds nothing.
        entry.aggregatedMillis = entry.renderEnd - entry.renderStart + entry.buildEnd - entry.buildStart + entry.exportEnd - entry.exportStart;
        int childDepth = 0;
        for (Source child : source.getChildren()) {
            childDepth = Math.max(childDepth, collectTreeInfo(child));
            // The child's total already includes its own subtree, so each node ends up with the
            // time of its whole subtree.
            entry.aggregatedMillis += getEntry(child).aggregatedMillis;
        }

        // A leaf returns 1; a root whose child has one child returns 3.
        return childDepth + 1;
    }

    private void recurse(Writer writer, Source source, int maxDepth, int currentDepth) throws IOException {
        renderEntry(writer, getEntry(source), maxDepth, currentDepth);
        for (Source child : source.getChildren()) {
            recurse(writer, child, maxDepth, currentDepth + 1);
        }
    }

    private void renderHeader(Writer writer, int maxDepth) throws IOException {
        String[] headers = new String[5];
        headers[0] = StringUtils.rightPad("Aggregated", CELL_SIZE);
        headers[1] = StringUtils.rightPad("Render", CELL_SIZE);
        headers[2] = StringUtils.rightPad("Build", CELL_SIZE);
        headers[3] = StringUtils.rightPad("Export", CELL_SIZE);
        headers[4] = StringUtils.rightPad("Page title", CELL_SIZE);

        for (int cellNum = 1; cellNum <= headers.length; cellNum++) {
            String header = headers[cellNum - 1];
            writer.write(header);
            if (cellNum < headers.length) {
                // The gap after each header is maxDepth times 2 plus 2 spaces, so a tree of depth
                // 3 gets 8 spaces between columns.
                addPadding(writer, (maxDepth * INDENT_FACTOR) + SPACING);
            }
        }
        writer.write("\n");
    }

    private void renderEntry(Writer writer, LogEntry entry, int maxDepth, int currentDepth) throws IOException {
        // Each row is shifted right by 2 spaces per level: the root by 0, a grandchild by 4.
        addPadding(writer, currentDepth * INDENT_FACTOR);

        String[] cells = new String[5];
        cells[0] = format(entry.aggregatedMillis);
        cells[1] = format(entry.renderEnd - entry.renderStart);
        cells[2] = format(entry.buildEnd - entry.buildStart);
        cells[3] = format(entry.exportEnd - entry.exportStart);
        // The title is the last cell and is written without padding.
        cells[4] = entry.name;

        for (int cellNum = 1; cellNum <= cells.length; cellNum++) {
            String cell = cells[cellNum - 1];
            writer.write(cell);
            if (cellNum < cells.length) {
                addPadding(writer, (maxDepth * INDENT_FACTOR) + SPACING);
            }
        }
        writer.write("\n");
    }

    private String format(long millis) {
        // 42 becomes "42 ms" padded with spaces to 10 characters.
        return StringUtils.rightPad(Long.toString(millis) + " ms", CELL_SIZE);
    }

    private void addPadding(Writer writer, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            writer.write(' ');
        }
    }

    public long getInitialStepMillis() {
        return initialStepStop - initialStepStart;
    }

    public long getFinalStepMillis() {
        return finalStepStop - finalStepStart;
    }

    /**
     * Adds the initial step, the root's aggregated subtree time and the final step; with 100, 2000
     * and 50 ms that is 2150.
     */
    public long getOverallDurationMillis() {
        collectTreeInfoIfNecessary();
        LogEntry entry = entries.get(sourceTree.getId());
        if (entry != null) {
            return getInitialStepMillis() + entry.aggregatedMillis + getFinalStepMillis();
        } else {
            return 0;
        }
    }

    public void logRenderStart(Source source) {
        LogEntry entry = getEntry(source);
        entry.renderStart = System.currentTimeMillis();
    }

    public void logRenderEnd(Source source) {
        // The time is taken before the map lookup, so the lookup is not counted in the phase;
        // start methods read the clock after the lookup for the same reason.
        long time = System.currentTimeMillis();
        getEntry(source).renderEnd = time;
    }

    public void logBuildStart(Source source) {
        LogEntry entry = getEntry(source);
        entry.buildStart = System.currentTimeMillis();
    }

    public void logBuildEnd(Source source) {
        long time = System.currentTimeMillis();
        getEntry(source).buildEnd = time;
    }

    public void logExportStart(Source source) {
        LogEntry entry = getEntry(source);
        entry.exportStart = System.currentTimeMillis();
    }

    public void logExportEnd(Source source) {
        long time = System.currentTimeMillis();
        getEntry(source).exportEnd = time;
    }

    public void logInitialStepStart() {
        initialStepStart = System.currentTimeMillis();
    }

    public void logInitialStepStop() {
        initialStepStop = System.currentTimeMillis();
    }

    public void logFinalStepStart() {
        finalStepStart = System.currentTimeMillis();
    }

    public void logFinalStepStop() {
        finalStepStop = System.currentTimeMillis();
    }

    /**
     * The title is captured when the entry is first created, so later title changes of the source
     * do not show in the table.
     */
    private LogEntry getEntry(Source source) {
        LogEntry entry = entries.get(source.getId());
        if (entry == null) {
            entry = new LogEntry();
            entry.name = source.getTitle();
            entries.put(source.getId(), entry);
        }
        return entry;
    }

    /**
     * All timestamps start at 0, which the duration sums rely on for phases that were never
     * logged.
     */
    private class LogEntry {
        String name;
        long aggregatedMillis = 0;
        long renderStart = 0;
        long renderEnd = 0;
        long buildStart = 0;
        long buildEnd = 0;
        long exportStart = 0;
        long exportEnd = 0;
    }

}
