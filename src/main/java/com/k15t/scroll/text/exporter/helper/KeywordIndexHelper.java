/*
 * Collects index terms while export events arrive and builds a keyword tree with up to three
 * levels. Each element that carries IndextermAnnotations adds its primary term under the root,
 * then its secondary term under the primary and its tertiary term under the secondary. Each step
 * records a Topic that links back to the element's anchor on its source. Keys are compared by a
 * primary-strength Collator, so terms that differ only in case or accents share one node. The same
 * collator decides when an index section needs a new first-letter heading.
 */
package com.k15t.scroll.text.exporter.helper;

import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.exporter.ExportContext;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.annotation.IndextermAnnotation;
import com.k15t.scroll.core.model.divisions.DivisionElement;
import com.k15t.scroll.core.util.EncodingUtil;
import com.k15t.scroll.text.exporter.ExportEventHandler;

import java.text.Collator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeywordIndexHelper implements ExportEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(KeywordIndexHelper.class);

    /**
     * The two arrays are paired by position and used by createSortKey, so they must stay the same
     * length and in the same order.
     */
    private static final String[] SORT_KEY_SEARCH_LIST = new String[]{"ä", "ö", "ü", "Ä", "Ö", "Ü"};
    private static final String[] SORT_KEY_REPLACEMENTS = new String[]{"ae", "oe", "ue", "Ae", "Oe", "Ue"};
    private Keyword root;

    /**
     * Goes up by one for every Topic created, which means one annotation that has a primary,
     * secondary and tertiary term uses three numbers. Topics are later sorted by this number, so
     * they list in the order they were found.
     */
    private int currentOrderNumber = 0;

    private final ExportContext exportContext;
    private final Collator collator;

    public KeywordIndexHelper(final ExportContext exportContext) {
        this.exportContext = exportContext;
        // Primary strength ignores case and accent differences, so "apple", "Apple" and "äpple"
        // compare equal both as TreeMap keys and in requiresNewSection.
        collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        root = new Keyword(collator);
    }

    @Override
    public void handleElement(final ScrollProcessingContext context,
                              final Element element) {

        // Elements without index terms are skipped. For each annotation, actualParent moves down
        // one level per non-empty term, so a missing secondary term also stops the tertiary term
        // from being nested under it: the tertiary term is then placed directly under the primary.
        if (element.getAnnotations(IndextermAnnotation.class).size() > 0) {
            logger.debug("Handling element as it has indexterms.");
            Source source = context.getCurrentSource();

            for (IndextermAnnotation indextermAnnotation : element.getAnnotations(IndextermAnnotation.class)) {


                Keyword actualParent = addOrCreateAndReturn(root, indextermAnnotation.getPrimary(), indextermAnnotation.getTopicTitle(), element, source);
                if (StringUtils.isNotEmpty(indextermAnnotation.getSecondary())) {
                    actualParent = addOrCreateAndReturn(actualParent, indextermAnnotation.getSecondary(), indextermAnnotation.getTopicTitle(), element, source);
                }
                if (StringUtils.isNotEmpty(indextermAnnotation.getTertiary())) {
                    actualParent = addOrCreateAndReturn(actualParent, indextermAnnotation.getTertiary(), indextermAnnotation.getTopicTitle(), element, source);
                }
            }
        }
    }

    private Keyword addOrCreateAndReturn(Keyword parentKeyword,
                                         String keywordString,
                                         String topicTitle,
                                         Element element,
                                         Source source) {


        // A Topic is created on every call, including calls that only reuse an existing keyword,
        // so each term level points to the same element anchor.
        String anchorOnPage = element.getUniqueIdentifier();
        // use the title of the enclosing division element if no topic title is provided
        String title = StringUtils.isNotBlank(topicTitle) ? topicTitle : getCurrentDivisionElement(element).getTitle();

        Topic topic = new Topic(currentOrderNumber++, source, anchorOnPage, title, exportContext);

        // The lookup goes through the collator-ordered TreeMap, so a key that is only
        // collator-equal to an existing one reuses that node and keeps the first spelling as
        // keywordString. A topic that equals one already stored, meaning the same source id and
        // anchor, is dropped by the HashSet.
        String sortKey = createSortKey(keywordString);
        Keyword nestedKeyword;
        if (parentKeyword.getNestedKeywords().containsKey(sortKey)) {
            nestedKeyword = parentKeyword.getNestedKeywords().get(sortKey);
            nestedKeyword.addTopic(topic);
        } else {
            nestedKeyword = new Keyword(keywordString, topic, collator);
            parentKeyword.getNestedKeywords().put(sortKey, nestedKeyword);
        }
        return nestedKeyword;
    }

    /**
     * Walks up the parent chain until it reaches a DivisionElement, which supplies the fallback
     * title when the annotation has no topic title.
     */
    private DivisionElement getCurrentDivisionElement(final Element element) {

        if (element instanceof DivisionElement) {
            return (DivisionElement) element;
        } else {
            return getCurrentDivisionElement(element.getParent());
        }
    }

    /**
     * Expands umlauts into two-letter forms before sorting, for example "Übung" becomes "Uebung",
     * so it sorts as if written with "Ue" rather than next to "Ubung".
     */
    private String createSortKey(String input) {
        return StringUtils.replaceEach(input, SORT_KEY_SEARCH_LIST, SORT_KEY_REPLACEMENTS);
    }

    public SortedMap<String, Keyword> getNestedKeywords() {
        return root.getNestedKeywords();
    }

    /**
     * Returns true only when the two strings differ at primary strength: "a" against "Ä" gives
     * false, "a" against "b" gives true.
     */
    public boolean requiresNewSection(final String oldFirstChar,
                                      final String newFirstChar) {

        return !collator.equals(oldFirstChar, newFirstChar);
    }

    /**
     * Upper-cases the text that EncodingUtil.convertNonAscii returns for the input.
     */
    public String normalize(String input) {
        return StringUtils.upperCase(EncodingUtil.convertNonAscii(input));
    }

    public static class Keyword {

        private String keywordString;
        private TreeMap<String, Keyword> nestedKeywords;
        /**
         * A HashSet, so topics are de-duplicated by Topic.equals (source id plus anchor), while
         * their ordering comes only from getSortedTopics.
         */
        private Set<Topic> topics = new HashSet<>();

        private Keyword(final Collator collator) {
            nestedKeywords = new TreeMap<>(collator);
        }

        public Keyword(final String keywordString,
                       final Topic topic,
                       final Collator collator) {

            this(collator);
            this.keywordString = keywordString;
            this.topics.add(topic);
        }

        public void addTopic(final Topic topic) {
            this.topics.add(topic);
        }

        public SortedMap<String, Keyword> getNestedKeywords() {
            return nestedKeywords;
        }

        public String getKeywordString() {
            return keywordString;
        }

        /**
         * Builds a new TreeSet on each call, ordered by orderNumber through compareTo, so changes
         * to the returned set do not reach the keyword.
         */
        public SortedSet<Topic> getSortedTopics() {
            return new TreeSet<>(topics);
        }
    }

    public static class Topic implements Comparable<Topic> {

        private final int orderNumber;
        private final Source source;
        private final String anchorOnPage;
        private final String title;
        private final ExportContext exportContext;

        public Topic(final int orderNumber,
                     final Source source,
                     final String anchorOnPage,
                     final String title,
                     final ExportContext exportContext) {

            this.orderNumber = orderNumber;
            this.source = source;
            this.anchorOnPage = anchorOnPage;
            this.title = title;
            this.exportContext = exportContext;
        }

        public String getTitle() {
            return title;
        }

        public String createLink() {
            return exportContext.getLinkNamingStrategy().generateLinkString(source, anchorOnPage);
        }

        @Override
        public int compareTo(final Topic o) {
            // Orders by discovery number only, which is unrelated to equals. Sorting therefore
            // keeps discovery order, while identity in the HashSet depends on source id and
            // anchor.
            return Integer.valueOf(this.orderNumber).compareTo(o.orderNumber);
        }

        /**
         * Uses the same two fields as equals, the source id and anchor, so topics that point to
         * the same place collapse into one in the keyword's set.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((source.getId() == null) ? 0 : source.getId().hashCode());
            result = prime * result + ((anchorOnPage == null) ? 0 : anchorOnPage.hashCode());

            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Topic other = (Topic) obj;
            if (anchorOnPage == null) {
                if (other.anchorOnPage != null) {
                    return false;
                }
            } else if (!anchorOnPage.equals(other.anchorOnPage)) {
                return false;
            }
            if (source == null) {
                if (other.source != null) {
                    return false;
                }
            } else if (!source.getId().equals(other.source.getId())) {
                return false;
            }
            return true;
        }
    }
}
