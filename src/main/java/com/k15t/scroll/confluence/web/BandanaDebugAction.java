/*
 * Lists and deletes Bandana key-value entries for one space, or for the global context, limited to
 * keys that start with "scroll." or "com.k15t.scroll.". The request fields spaceKey and bandanaKey
 * pick the context and the entry, list() fills data, and every operation reports its result
 * through feedbackMessage. Each operation that reads or changes storage first checks that the
 * current user is a super user, and throws SecurityException if not.
 */
package com.k15t.scroll.confluence.web;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Helps debugging of Bandana issues. Only allow this Action for Confluence admins!
 *
 */
public abstract class BandanaDebugAction extends ConfluenceActionSupport {

    private String spaceKey;
    private String bandanaKey;
    private String feedbackMessage = "";
    /**
     * Maps each key to String.valueOf of its stored value, so a null value shows as the text
     * "null".
     */
    private Map<String, String> data = new HashMap<String, String>();

    @Autowired private BandanaManager bandanaManager;
    @Autowired private SpaceManager spaceManager;
    @Autowired private ScrollProductInfoProvider scrollProductInfoProvider;


    public String list() {

        // This check comes before authorization, so an empty space key only sets a prompt and
        // reads nothing.
        if (StringUtils.isEmpty(this.spaceKey)) {
            feedbackMessage = "Please select a space.";
            return SUCCESS;
        }

        checkAuthorization();

        BandanaContext ctx = getBandanaContext();

        Iterable<String> keys = this.bandanaManager.getKeys(ctx);
        for (String key : keys) {
            if (StringUtils.startsWith(key, "scroll.") || StringUtils.startsWith(key, "com.k15t.scroll.")) {
                data.put(key, String.valueOf(bandanaManager.getValue(ctx, key, false)));
            }
        }

        return SUCCESS;
    }


    public String delete() {

        // Unlike list(), this method does not catch a missing spaceKey, so getBandanaContext
        // throws IllegalArgumentException.
        checkAuthorization();

        BandanaContext ctx = getBandanaContext();

        // Only keys with the Scroll prefixes are removed; StringUtils.startsWith returns false for
        // a null key, so a missing bandanaKey is refused rather than removed.
        if (StringUtils.startsWith(this.bandanaKey, "scroll.") || StringUtils.startsWith(this.bandanaKey, "com.k15t.scroll.")) {
            bandanaManager.removeValue(ctx, this.bandanaKey);
            feedbackMessage = "Deleted entry with key '" + this.bandanaKey + "'.";
        } else {
            feedbackMessage = "The key '" + this.bandanaKey + "' is not Scroll Exporter related. Did not delete data.";
        }

        return SUCCESS;
    }


    public String deleteAll() {

        checkAuthorization();

        BandanaContext ctx = getBandanaContext();

        Iterable<String> keys = this.bandanaManager.getKeys(ctx);
        for (String key : keys) {
            if (StringUtils.startsWith(key, "scroll.") || StringUtils.startsWith(key, "com.k15t.scroll.")) {
                bandanaManager.removeValue(ctx, key);
            }
        }

        // The same message is set even when no matching key existed.
        feedbackMessage = "Deleted all Scroll Exporter related data for Space '" + this.spaceKey + "'.";
        return SUCCESS;
    }


    private void checkAuthorization() {
        User user = AuthenticatedUserThreadLocal.getUser();
        // Any user who is not a super user gets an exception here, which aborts the action before
        // storage is touched.
        if (!getUserAccessor().isSuperUser(user)) {
            throw new SecurityException("Only confluence admins may access this action.");
        }
    }

    private BandanaContext getBandanaContext() {
        if (StringUtils.isEmpty(this.spaceKey)) {
            throw new IllegalArgumentException("No space key found");
        }

        // The literal "__GLOBAL" selects the global context; any other value builds a space
        // context without checking that the space exists.
        BandanaContext ctx = "__GLOBAL".equals(this.spaceKey)
            ? ConfluenceBandanaContext.GLOBAL_CONTEXT
            : new ConfluenceBandanaContext(spaceKey);

        if (ctx == null) {
            throw new IllegalArgumentException("Invalid spaceKey '" + this.spaceKey + " (use '__GLOBAL' for global context).");
        }

        return ctx;
    }

    public String getBandanaKey() {
        return bandanaKey;
    }

    public void setBandanaKey(String bandanaKey) {
        this.bandanaKey = bandanaKey;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getFeedbackMessage() {
        return feedbackMessage;
    }

    public void setFeedbackMessage(String feedbackMessage) {
        this.feedbackMessage = feedbackMessage;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public BandanaManager getBandanaManager() {
        return bandanaManager;
    }

    public SpaceManager getSpaceManager() {
        return spaceManager;
    }

    public ScrollProductInfoProvider getScrollProductInfoProvider() {
        return scrollProductInfoProvider;
    }


}
