/*
 * Integration tests that reach the plug-in's page selection strategy modules by key through
 * PluginObjects, which calls their methods by name. tree() builds a source for a page id, asks the
 * strategy for its page tree as the given user and renders the result as one string with
 * describe(). This lets each case be checked with a single string comparison. enabled() asks the
 * referencedpages module whether a page can serve as its export context.
 */
package com.k15t.scroll.confluence.plugins.pageselection;

import host.HostTests;
import host.PluginObjects;

import org.junit.Test;

import java.util.List;

import static host.PluginObjects.call;
import static host.PluginObjects.create;
import static host.PluginObjects.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The plug-in's page selection strategy modules on the sample tree: Export samples with Draft (label draft), its child
 * Release notes (labels export and release_notes/version-1) and Export structure (the export structure of Getting
 * started with Installation, and Reference).
 */
public class PageSelectionStrategiesIT {

    @Test
    public void allDescendantsOrThePageOnlyForUsersWhoMayExportIt() throws Exception {
        // describe() puts children in brackets after their parent, separated by ", ".
        assertEquals("Export samples[Draft[Release notes], Export structure]", tree("user", "alldescendants", "Export samples", null));
        assertEquals("Export samples", tree("user", "pageonly", "Export samples", null));
        // Without a user, the page-only strategy must throw SecurityException; returning normally
        // reaches fail().
        try {
            tree(null, "pageonly", "Export samples", null);
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void pagesFilteredByLabelLeaveTheirChildrenToTheirParents() throws Exception {
        // "^draft" drops Draft, and its child Release notes moves up under the root. The root
        // stays in both results.
        assertEquals("Export samples[Release notes, Export structure]", tree("user", "filterbylabel", "Export samples", "^draft"));
        // With the rule "Export", Release notes is the only page that stays below the root.
        assertEquals("Export samples[Release notes]", tree("user", "filterbylabel", "Export samples", "Export"));
    }

    @Test
    public void referencedPagesAreTheLinksOfAnExportStructurePage() throws Exception {
        assertEquals("Export structure[Getting started[Installation], Reference]",
                tree("user", "referencedpages", "Export structure", null));
        // The module accepts the page holding an export structure and rejects the plain Export
        // samples page.
        assertTrue(enabled("Export structure"));
        assertFalse(enabled("Export samples"));
    }

    /** The titles of the tree the strategy selects for the page of DOC, as the user, with the label rules if given. */
    private static String tree(String user, String strategy, String rootTitle, String labelRules) throws Exception {
        Object pageSelectionStrategy = module(strategy);
        // Label rules are set only for the label-filter cases; the other strategies are used
        // without any.
        if (labelRules != null) {
            call(pageSelectionStrategy, "setLabelRules", labelRules);
        }
        Object root = create("com.k15t.scroll.core.builder.SimpleSource", id(rootTitle), null);
        // The strategy runs as a request of the given user, which is what the permission check in
        // the first test depends on.
        return describe(PluginObjects.asRequestOf(user, () -> call(pageSelectionStrategy, "getPageTree", root)));
    }

    private static boolean enabled(String rootTitle) throws Exception {
        Object root = create("com.k15t.scroll.core.builder.SimpleSource", id(rootTitle), null);
        return (Boolean) PluginObjects.asRequestOf("user", () -> call(module("referencedpages"), "isEnabledForExportContext", root));
    }

    /**
     * The page id is passed as a String, the form in which the tree and enabled methods give it to
     * the SimpleSource.
     */
    private static String id(String title) throws Exception {
        return String.valueOf(HostTests.pageId(title));
    }

    private static String describe(Object source) throws Exception {
        StringBuilder description = new StringBuilder((String) call(source, "getTitle"));
        List<?> children = (List<?>) call(source, "getChildren");
        // Children are added by recursion. The first opens "[", later ones add ", ", and the last
        // closes "]". For example, children A and B give "T[A, B]", and a page without children
        // stays "T".
        for (int i = 0; i < children.size(); i++) {
            description.append(i == 0 ? "[" : ", ").append(describe(children.get(i))).append(i == children.size() - 1 ? "]" : "");
        }
        return description.toString();
    }
}
