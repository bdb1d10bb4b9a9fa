/*
 * Builds a table-of-contents tree from export events for pages and for sections that are not
 * headings. The first element that has an id becomes the root. Each later one is attached under
 * its nearest Page or Section ancestor, or, for a top-level element, under the entry of its
 * source's parent page. Entries are indexed by id in entryMap, and each child's level is one more
 * than its parent's. The deepest level reached is kept in maxPageLevel.
 */
package com.k15t.scroll.text.exporter.helper;

import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.divisions.DivisionElement;
import com.k15t.scroll.core.model.divisions.Heading;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.model.divisions.Section;
import com.k15t.scroll.core.util.LinkUtil;
import com.k15t.scroll.text.exporter.ExportEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TocHelper implements ExportEventHandler {

    protected final Log logger = LogFactory.getLog(getClass());

    private Map<String, Entry> entryMap = new HashMap<String, Entry>();

    private Entry rootEntry;

    private int maxPageLevel = 0;

    private int maxSectionLevel = 0;

    /**
     * The condition below groups as Page or (Section and not Heading): every Page is handled,
     * while a Section is handled only if it is not a Heading. Other elements are ignored.
     */
    @Override
    public void handleElement(final ScrollProcessingContext context,
                              final Element element) {

        // only handle pages and sections, but not headings
        if (element instanceof Page || element instanceof Section && !(element instanceof Heading)) {

            logger.debug("Handling export event for element " + element.getClass().getSimpleName());

            DivisionElement divisionElement = (DivisionElement) element;

            Entry entry = new Entry(divisionElement.getUniqueIdentifier(), divisionElement.getTitle(), context.getCurrentSource());

            if (entry.getId() == null) {
                //skip, if entry has no id
                return;
            }

            // An id that has already been recorded is ignored, so the first event for an id
            // decides its title, source and position in the tree.
            if (entryMap.get(entry.getId()) == null) {

                // Root selection depends on call order: whatever qualifying element arrives first
                // becomes the root, and its level stays 0.
                if (entryMap.isEmpty()) {
                    rootEntry = entry;
                    entryMap.put(entry.getId(), entry);

                } else {

                    // If no Page or Section ancestor is found and the element still has a parent,
                    // neither branch below runs and the entry is not recorded.
                    String parentKey = findParent(divisionElement);

                    // The parent must already be in entryMap, which requires it to have been
                    // handled earlier. Otherwise the method fails with a RuntimeException that has
                    // no message.
                    if (StringUtils.isNotEmpty(parentKey)) {

                        if (entryMap.get(parentKey) != null) {
                            addEntry(entry, parentKey);
                        } else {
                            throw new RuntimeException();
                        }

                    } else if (element.getParent() == null) {

                        //attach to the entry of the source's parent page
                        parentKey = LinkUtil.getPageId(context.getCurrentSource().getParent());
                        if (StringUtils.isNotEmpty(parentKey)
                                && entryMap.get(parentKey) != null) {

                            // Marks the entry as the top element of a new source, which is placed
                            // under the page entry of that source's parent.
                            entry.setSource(true);
                            addEntry(entry, parentKey);

                        } else {
                            throw new RuntimeException();
                        }
                    }
                }
            }
        }
    }

    /**
     * Climbs recursively past elements that are neither Page nor Section and returns the id of the
     * first ancestor that is one. Because Heading counts as a Section here, a heading can be
     * returned as the parent. Returns null at the top of the tree.
     */
    private String findParent(Element element) {
        Element parent = element.getParent();

        if (parent != null) {
            if (parent instanceof Page
                    || parent instanceof Section) {

                return parent.getUniqueIdentifier();
            } else {
                return findParent(parent);
            }
        }

        return null;
    }

    /**
     * The level is set by addChild from the parent's level at the moment of the call, for example
     * 0 → 1 → 2, and maxPageLevel keeps the largest value seen.
     */
    private void addEntry(Entry entry, String parentKey) {

        entryMap.put(entry.getId(), entry);
        entryMap.get(parentKey).addChild(entry);

        if (entry.getLevel() > maxPageLevel) {
            maxPageLevel = entry.getLevel();
        }
    }

    public Entry getRootEntry() {
        return rootEntry;
    }

    public int getMaxPageLevel() {
        return maxPageLevel;
    }

    public int getMaxSectionLevel() {
        return maxSectionLevel;
    }

    public static class Entry {

        final String id;
        final String title;
        final Source source;

        List<Entry> children = new ArrayList<Entry>();
        int level = 0;
        boolean isSource = false;

        public Entry(final String id, final String title, final Source source) {
            this.id = id;
            this.title = title;
            this.source = source;
        }

        /**
         * The child's level is fixed when it is added. Changing the parent's level later does not
         * update children that are already attached.
         */
        public void addChild(Entry entry) {
            children.add(entry);
            entry.setLevel(level + 1);
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public List<Entry> getChildren() {
            return children;
        }

        public Source getSource() {
            return source;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public boolean isSource() {
            return isSource;
        }

        public void setSource(boolean source) {
            isSource = source;
        }
    }
}
