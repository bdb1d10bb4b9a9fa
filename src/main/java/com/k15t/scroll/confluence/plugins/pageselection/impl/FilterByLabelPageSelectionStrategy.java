/*
 * Builds the export tree from the descendants of the root page, keeping only pages whose labels
 * pass the configured rules. setLabelRules parses a rule string into lowercased included and
 * excluded label sets, and buildSourceTree checks both sets while it walks the sorted children of
 * each page. A page with an excluded label, or lacking every included label when any are set, is
 * left out, but its children are still examined and attach to the nearest kept ancestor or the
 * root. Pages without export permission are dropped together with their whole subtree.
 */
package com.k15t.scroll.confluence.plugins.pageselection.impl;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.LabelUtil;
import com.k15t.scroll.confluence.plugins.pageselection.AbstractPageSelectionStrategy;
import com.k15t.scroll.core.builder.Source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Includes all descendants of the given page. Not allowed labels exclude a page, but children pages may get included.
 * Allowed labels work like an OR condition.
 *
 */
public class FilterByLabelPageSelectionStrategy extends AbstractPageSelectionStrategy {

    private static final Logger logger = LoggerFactory.getLogger(FilterByLabelPageSelectionStrategy.class);

    @Autowired
    private PageManager pageManager;

    /**
     * A rule starting with this prefix names a label to exclude; the prefix is stripped before the
     * label is stored.
     */
    private static final String NOT_CHAR = "^";

    private String labelRules;

    private Set<String> excludedLabels = new HashSet<>();

    private Set<String> includedLabels = new HashSet<>();


    @Override
    protected Source getPageTreeImpl(Source rootSource) {
        // The same source serves as both attach target and page to expand, so kept children of the
        // root hang directly under it.
        return this.buildSourceTree(rootSource, rootSource);
    }


    /**
     * Iterates through all descendants and refreshes the root source tree with actual hierarchy and all the selected
     * pages.
     *
     * @param parentSource parent source.
     * @param rootSource   root source.
     */
    protected Source buildSourceTree(Source rootSource, Source parentSource) {

        // Children are looked up from parentSource, but kept pages are attached to rootSource; the
        // two differ once a page has been skipped for its labels.
        AbstractPage page = this.pageManager.getAbstractPage(Long.parseLong(parentSource.getId()));

        if (page instanceof Page) {
            Page currentPage = (Page) page;
            Collection<Page> children = currentPage.getSortedChildren();

            for (Page child : children) {
                if (this.hasExportPermissions(child)) {
                    List<String> labels = convertToStringList(child.getLabels());

                    // Labels on both sides are lowercased, so matching ignores case, and an empty
                    // included set accepts any page that is not excluded. Example: with rules
                    // "export ^draft", a page labelled Draft fails, a page labelled EXPORT passes,
                    // and an unlabelled page fails.
                    boolean isValid = !CollectionUtils.containsAny(labels, this.excludedLabels)
                            && (this.includedLabels.isEmpty() || CollectionUtils.containsAny(labels, this.includedLabels));


                    if (isValid) {
                        Source childSource = this.createSource(child);
                        rootSource.addChild(childSource);

                        Source virtualRoot = this.createSource(child);
                        // The kept child becomes the attach target for its own descendants; the
                        // second source for the same page is only used to look up its children.
                        this.buildSourceTree(childSource, virtualRoot);

                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("page '" + child.getTitle() + "' has been excluded from export"
                                    + " due to its label(s).");
                        }

                        Source virtualRoot = this.createSource(child);
                        // The skipped page's children are still walked but attach to the current
                        // target, so with rules "^draft" a draft page A with an unlabelled child B
                        // puts B directly under A's parent.
                        this.buildSourceTree(rootSource, virtualRoot);
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No export permissions for page '" + child.getTitle() + "'.");
                    }
                }

            }
        }

        // The top-level call returns the root source; recursive calls ignore this value because
        // their children were already attached.
        return parentSource;
    }

    private List<String> convertToStringList(List<Label> labels) {
        List<String> labelsAsStrings = new ArrayList<>();

        for (Label l : labels) {
            labelsAsStrings.add(StringUtils.lowerCase(l.getName()));
        }

        return labelsAsStrings;
    }

    public String getLabelRules() {
        return labelRules;
    }

    /**
     * Sets the label rules (allowed and not allowed labels) for this tree.
     *
     * @param s may not be {@code null}, must be an empty string or follow this pattern:
     *          [[label[,]] ...]
     *          Example: "draft export approved"
     */
    public void setLabelRules(String s) {
        this.labelRules = s;

        // Both sets are cleared first so a later call replaces the earlier rules instead of adding
        // to them.
        this.excludedLabels.clear();
        this.includedLabels.clear();

        List<String> labelRulesList = LabelUtil.split(s);

        for (String labelRule : labelRulesList) {
            if (StringUtils.startsWith(labelRule, NOT_CHAR)) {
                // Example: "^Draft" stores "draft" as excluded, while "Approved" takes the branch
                // below and stores "approved" as included.
                this.excludedLabels.add(StringUtils.lowerCase(StringUtils.substringAfter(labelRule, NOT_CHAR)));

            } else {
                this.includedLabels.add(StringUtils.lowerCase(labelRule));
            }
        }
    }

    @Override
    public List<String> getConfigurationProperties() {
        List<String> result = new ArrayList<>(0);
        // The name matches the getLabelRules and setLabelRules pair.
        result.add("labelRules");
        return result;
    }
}
