/*
 * Holds a snapshot of a page's metadata taken at construction, together with the export Source it
 * belongs to, and loads labels, excerpt and user full names only when asked. The Confluence
 * services are injected into fields after construction, as PageOverviewHelper does through
 * autowireBean, and the lazy methods depend on that. Labels and excerpt reload the page by its id
 * inside a transaction on each call instead of keeping the page object.
 */
package com.k15t.scroll.confluence.services.exporter.impl;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.k15t.scroll.core.builder.Source;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Represents a page. Allows to postpone the expensive loading of additional data until it is really necessary.
 */
public class DelegatingPage {

    protected final long pageId;

    protected final String spaceKey;

    protected final Date creationDate;

    protected final String creatorName;

    protected final Date lastModificationDate;

    protected final String lastModifierName;

    protected final int version;

    protected final String versionComment;

    protected final String urlPath;

    protected final Source source;

    @Autowired
    protected UserAccessor userAccessor;

    @Autowired
    protected PageManager pageManager;

    @Autowired
    protected TransactionTemplate transactionTemplate;


    public DelegatingPage(AbstractPage page, Source source) {
        this.pageId = page.getId();
        // The space key comes from the latest version, so a historical page version reports the
        // current page's space.
        this.spaceKey = page.getLatestVersion().getSpaceKey();
        // Dates are copied so that later changes to the page's Date objects do not show here; a
        // null date stays null.
        this.creationDate = page.getCreationDate() != null ? new Date(page.getCreationDate().getTime()) : null;
        this.creatorName = page.getCreatorName();
        this.lastModificationDate = page.getLastModificationDate() != null ? new Date(page.getLastModificationDate().getTime()) : null;
        this.lastModifierName = page.getLastModifierName();
        this.version = page.getVersion();
        this.versionComment = page.getVersionComment();
        this.urlPath = page.getUrlPath();
        this.source = source;
    }


    public Source getSource() {
        return source;
    }


    public String getTinyUrl() {
        TinyUrl tiny = new TinyUrl(pageId);
        // Short link path derived from the page id: '/x/' followed by the TinyUrl identifier.
        return "/x/" + tiny.getIdentifier();
    }


    public Date getCreationDate() {
        return creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public long getId() {
        return pageId;
    }

    public String getLastModifierName() {
        return lastModifierName;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getLastModifierFullName() {
        User user = userAccessor.getUser(lastModifierName);
        // Falls back to the stored user name when no user is found for it.
        return user != null ? user.getFullName() : lastModifierName;
    }

    public String getCreatorFullName() {
        User user = userAccessor.getUser(creatorName);
        return user != null ? user.getFullName() : creatorName;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public String getTitle() {
        // Title and display title both come from the Source, not from the page.
        return getDisplayTitle();
    }

    public String getDisplayTitle() {
        return source.getDisplayTitle();
    }

    public String getPermaLink() {
        // Null when the Source has no 'permaLink' property.
        return source.getProperties().get("permaLink");
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public List<String> getLabels() {
        // Each call reloads the page by id in a transaction; the result is not cached.
        return transactionTemplate.execute(new TransactionCallback<List<String>>() {
            @Override
            public List<String> doInTransaction() {
                List<Label> labels = getPage().getLabels();
                List<String> result = new ArrayList<String>(labels.size()) {

                    // renders the label names comma separated, without the surrounding brackets
                    @Override
                    public String toString() {
                        // Drops the first and last characters of the list's default text: labels
                        // 'a' and 'b' render as 'a, b', and an empty list renders as ''.
                        return StringUtils.substring(super.toString(), 1, -1);
                    }
                };

                for (Label label : labels) {
                    result.add(label.getName());
                }

                return result;
            }


        });
    }


    public String getExcerpt() {
        return transactionTemplate.execute(new TransactionCallback<String>() {
            @Override
            public String doInTransaction() {
                return getPage().getExcerpt();
            }

        });
    }

    private AbstractPage getPage() {
        return pageManager.getAbstractPage(pageId);
    }

}
