// Stand-in for the host's (Confluence's) API: in-memory PageManager.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.persistence.InMemoryAnyTypeDao;

import java.util.Calendar;

/** Finds pages in the content store; the host start saves them there. */
public class InMemoryPageManager implements PageManager {

    private final InMemoryAnyTypeDao store;

    public InMemoryPageManager(InMemoryAnyTypeDao store) {
        this.store = store;
    }

    @Override
    public AbstractPage getAbstractPage(long id) {
        return (AbstractPage) store.getByIdAndType(id, AbstractPage.class);
    }

    @Override
    public Page getPage(long id) {
        return (Page) store.getByIdAndType(id, Page.class);
    }

    @Override
    public Page getPage(String spaceKey, String title) {
        for (Page page : store.findAll(Page.class)) {
            if (page.isLatestVersion() && spaceKey.equals(page.getSpaceKey()) && title.equals(page.getTitle())) {
                return page;
            }
        }
        return null;
    }

    /** The blog post with that title, created on the day of the given calendar. */
    @Override
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day, boolean eagerLoadComments) {
        // The eagerLoadComments flag is ignored here, whereas in Confluence it asks for the post's
        // comments to be loaded along with it.
        Calendar created = (Calendar) day.clone();
        for (BlogPost post : store.findAll(BlogPost.class)) {
            if (post.isLatestVersion() && spaceKey.equals(post.getSpaceKey()) && title.equals(post.getTitle())
                    && post.getCreationDate() != null) {
                created.setTime(post.getCreationDate());
                if (created.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                        && created.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                    return post;
                }
            }
        }
        return null;
    }

    @Override
    public AbstractPage getPageByVersion(AbstractPage page, int version) {
        AbstractPage current = page.getLatestVersion();
        if (current.getVersion() == version) {
            return current;
        }
        for (AbstractPage stored : store.findAll(AbstractPage.class)) {
            if (stored.getLatestVersion() == current && stored.getVersion() == version) {
                return stored;
            }
        }
        return null;
    }
}
