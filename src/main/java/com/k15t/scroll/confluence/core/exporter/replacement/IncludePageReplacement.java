/*
 * Turns an include expression such as "(12345)", "(KEY:Title)" or "(Title)" into the built content
 * of the named page. toElement first strips the parentheses with convertPageSpec. It then tries
 * three lookups in a fixed order: a numeric page ID, a space key and title split at a colon, and a
 * title in the space of the page being exported. The first non-null page is checked for export
 * permission for the current thread's user and then handed to buildPage from the base class; a
 * miss or a denial ends in a ReplacementException.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.scroll.confluence.services.permission.ScrollPermissionManager;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("UnusedDeclaration")
public class IncludePageReplacement extends AbstractPageBuildingReplacement {

    private static final Logger logger = LoggerFactory.getLogger(IncludePageReplacement.class);

    @Autowired
    private PageManager pageManager;

    @Autowired
    private ScrollPermissionManager scrollPermissionManager;

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        // The "expression" parameter must be a String; a null value fails the first bracket check
        // in convertPageSpec.
        String pageSpec = convertPageSpec((String) params.get("expression"));

        AbstractPage page = findPageByPageId(pageSpec);

        // Each fallback runs only when the previous lookup returned null, so the order sets
        // precedence: an all-digit spec is tried as an ID before anything else.
        if (page == null) {
            page = findPageBySpaceKeyAndPageTitle(pageSpec);
        }
        if (page == null) {
            page = findPageInCurrentSpace(pageSpec, context);
        }

        if (page != null) {
            // A page that is found but not exportable fails with its own message rather than
            // falling through to the not-found error below.
            if (scrollPermissionManager.hasExportPermissions(AuthenticatedUserThreadLocal.getUser(), page)) {
                return buildPage(page, context);
            } else {
                throw new ReplacementException("Included page cannot be exported by current user.");
            }
        }

        throw new ReplacementException("Could not retrieve page for pagespec '" + pageSpec + "'.");
    }

    /**
     * Example: "(KEY:Title)" becomes "KEY:Title"; "()" passes both bracket checks but leaves an
     * empty candidate and is rejected; null fails the first check.
     */
    private String convertPageSpec(String input) throws ReplacementException {
        if (!StringUtils.startsWith(input, "(")) {
            throw new ReplacementException("Page Spec must start with a '('.");
        }
        if (!StringUtils.endsWith(input, ")")) {
            throw new ReplacementException("Page Spec must end with a ')'.");
        }
        // Drops exactly the first and last character, so inner parentheses such as "((x))" leave
        // "(x)".
        String candidate = StringUtils.substring(input, 1, -1);
        if (StringUtils.length(candidate) == 0) {
            throw new ReplacementException("Page Spec must not be '()'.");
        }

        return candidate;
    }

    /**
     * A NumberFormatException is the normal outcome for non-numeric specs and is swallowed
     * silently. Other failures are logged at debug level. Both paths return null, so the next
     * lookup runs.
     */
    private AbstractPage findPageByPageId(String pageSpec) {
        try {
            return pageManager.getAbstractPage(Long.parseLong(pageSpec));
        } catch (NumberFormatException ignored) {
            // just do nothing, not in confi format <pageID>
        } catch (Exception e) {
            logger.debug("Could not resolve page with page ID '" + pageSpec + "'.", e);
        }
        return null;
    }

    private AbstractPage findPageBySpaceKeyAndPageTitle(String pageSpec) {
        // Only the first colon splits the spec: "KEY:Part:Two" gives space "KEY" and title
        // "Part:Two". Specs without a colon skip this lookup and return null.
        if (StringUtils.contains(pageSpec, ':')) {
            final String spaceKey = StringUtils.substringBefore(pageSpec, ":");
            final String pageTitle = StringUtils.substringAfter(pageSpec, ":");
            try {
                return pageManager.getPage(spaceKey, pageTitle);
            } catch (Exception e) {
                logger.debug("Could not resolve page for spaceKey '" + spaceKey + "' and " + "pageTitle '" + pageTitle
                        + "'.", e);
                logger.debug("Trying to load a page from the current space with name '" + pageSpec + "'.");
            }
        }
        return null;
    }

    /**
     * The whole spec is used as the title, so a spec with a colon that failed the previous lookup
     * is retried here as a literal title. The space key comes from the latest version of the page
     * named in the context.
     */
    private AbstractPage findPageInCurrentSpace(String pageTitle, ReplacementContext context) {
        // first, get the 'current' page.
        final AbstractPage currentPage = pageManager.getAbstractPage(Long.parseLong(context.getPage().getPageId()));
        try {
            // then, get the page in the same space with the given title
            return pageManager.getPage(currentPage.getLatestVersion().getSpaceKey(), pageTitle);
        } catch (Exception e) {
            logger.debug("Could not resolve page for spaceKey '" + currentPage.getLatestVersion().getSpaceKey() + "' "
                    + "and pageTitle '" + pageTitle + "'.", e);
            return null;
        }
    }

}
