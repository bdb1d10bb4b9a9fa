package com.k15t.scroll.confluence.plugins.pageselection;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.k15t.scroll.confluence.core.builder.ConfluenceSource;
import com.k15t.scroll.confluence.services.permission.ScrollPermissionManager;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Page selection strategies determine the pages that are included within the export. In most cases, the respective
 * condition for export is defined by the structure of the pages and their meta-data.
 * <p/>
 * Each page selection strategy may declare configuration properties that need to be configured by the user. This
 * allows to support different business use cases.
 *
 * 该抽象类实现了 PageSelectionStrategy 接口, 定义了抽象方法 getPageTreeImpl
 *
 */
public abstract class AbstractPageSelectionStrategy implements PageSelectionStrategy {

    @Autowired
    private PageManager pageManager;

    @Autowired
    private ScrollPermissionManager scrollPermissionManager;

    @Autowired
    private ContentPropertyManager contentPropertyManager;

    protected String typeIdentifier;


    /**
     * Ids of the selected pages.
     */
    protected Set<Long> selectedPages = new HashSet<>();

    /**
     * Entry point for page selection computation. This method is final.
     * <p/>
     * The following operations will be performed:
     * <ul>
     * <li>Load the full root source and check the export permissions for this page. Fail if permission is not
     * given.</li>
     * <li>Call {@link #getPageTreeImpl(Source)} with the basic root source.</li>
     * <li>{@link #selectedPages} will be cleared.</li>
     * <li>Recursively process the page tree, add page ids to {@link #selectedPages} and set the parents of the
     * children.</li>
     * </ul>
     *
     * @param rootSource root source with at least the source id (page id) and title set
     * @return updated root source with all selected sources
     */
    @Override
    public final Source getPageTree(Source rootSource) {
        //当前根节点的页面
        AbstractPage page = this.pageManager.getAbstractPage(Long.parseLong(rootSource.getId()));
        // The root's export permission is checked before any tree is built, so no strategy ever
        // works from a root the current user may not export. A denied root throws
        // SecurityException instead of returning an empty tree.
        if (this.hasExportPermissions(page)) {
            // The caller's rootSource is used only for its id. The strategy gets a fresh source
            // built from the loaded page by createRootSource.
            Source result = this.getPageTreeImpl(this.createRootSource(page));
            //清空选择的页面
            this.selectedPages.clear();
            // This walk alone fills selectedPages, so isSelected reflects only the tree returned
            // by the last getPageTree call.
            this.processRecursively(result);
            return result;
        } else {
            throw new SecurityException("User doesn't have export permissions for root page.");
        }
    }

    /**
     * Creates a source for the root page of this page tree.
     * <p/>
     * May be overwritten in order to enrich the source with additional properties.
     *
     * @param page the root page (fully loaded instance)
     * @return created source
     */
    protected Source createRootSource(AbstractPage page) {
        return createSource(page);
    }

    /**
     * Creates the source for the given page.
     * <p/>
     * May be overwritten in order to enrich the source with additional properties.
     *
     * @param page the page (fully loaded instance)
     * @return created source
     */
    protected Source createSource(AbstractPage page) {
        return ConfluenceSource.createWithContentProperties(contentPropertyManager, page);
    }

    /**
     * Determines if the current user (!) is allowed to access the page content for export purposes.
     *
     * @param page a page
     * @return {@code true} if access to page is allowed for export purposes
     */
    protected boolean hasExportPermissions(AbstractPage page) {
        // The check is made for whichever user is bound to the current thread, not for any user
        // stored on the strategy.
        User user = AuthenticatedUserThreadLocal.getUser();
        return this.scrollPermissionManager.hasExportPermissions(user, page);
    }

    /**
     * Determines the sources of the given page tree.
     *
     * @param rootSource root page of the tree
     * @return the updated root page
     */
    protected abstract Source getPageTreeImpl(Source rootSource);

    /**
     * Recursively adds the selected pages. Afterwards, all children will be set to their real parents.
     * 递归的添加选择的页面，并且，后续的 children 将会被设置以真实的 parents
     * @param source current source.
     */
    private void processRecursively(Source source) {
        //如果当前 source 不为空
        if (source != null) {

            // Only ConfluenceSource nodes are recorded. Other Source types are still walked, but
            // isSelected never reports them. The id must parse as a long.
            if (source instanceof ConfluenceSource) {
                Long pageId = Long.parseLong(source.getId());
                //添加所有的 页面ID
                selectedPages.add(pageId);
            }

            //有子页面
            if (source.getChildren() != null) {
                //遍历子页面
                for (Source child : source.getChildren()) {
                    //处理子页面
                    this.processRecursively(child);
                    //设置子页面的父页面
                    child.setParent(source);
                }
            }
        }
    }

    @Override
    public boolean isSelected(Source source) {
        // Matching is by page id, not by instance. A different source object with the same id
        // counts as selected.
        if (source instanceof ConfluenceSource) {
            Long pageId = Long.parseLong(source.getId());
            return this.selectedPages.contains(pageId);
        } else {
            return false;
        }
    }

    /**
     * Determines if this strategy is valid in the current context. E.g. if it is valid to be used for a @  -Macro on a
     * specific page.
     *
     * @param rootSource the root page of the export
     * @return true if this strategy is allowed in the given context
     */
    @Override
    public boolean isEnabledForExportContext(Source rootSource) {
        // By default a strategy is allowed everywhere. Subclasses override this to restrict it.
        return true;
    }

    @Override
    public void setTypeIdentifier(String typeIdentifier) {
        this.typeIdentifier = typeIdentifier;
    }

    @Override
    public String getTypeIdentifier() {
        return typeIdentifier;
    }

    /**
     * List of properties in format "propertyname" or "propertyname:propertytype".
     * Valid types are: string, tree, html.
     *
     * @return list of properties, may return an empty list when no configuration properties
     * are allowed, must not be null
     */
    @Override
    public List<String> getConfigurationProperties() {
        // Returns a new empty list on each call, so the result is never null and callers may
        // modify it.
        return new ArrayList<>(0);
    }
}
