package com.k15t.scroll.confluence.integration.versions;

import org.apache.commons.lang3.StringUtils;

/**
 * The page an export starts at, plus the Scroll Versions version, variant and language to export
 * it in. Each of the three may be blank.
 */
public class ScrollVersionsCoordinates {

    private final long confluencePageId;
    private final String versionId;
    private final String variantId;
    private final String languageKey;


    public ScrollVersionsCoordinates(long confluencePageId, String versionId, String variantId, String languageKey) {
        this.confluencePageId = confluencePageId;
        this.versionId = versionId;
        this.variantId = variantId;
        this.languageKey = languageKey;
    }

    /**
     * True when a Scroll Versions export was asked for, i.e. when a version, variant or language is
     * given.
     */
    public boolean hasValidCoordinates() {
        return hasVersionId() || hasVariantId() || hasLanguageKey();
    }

    public long getConfluencePageId() {
        return confluencePageId;
    }

    public boolean hasVersionId() {
        return StringUtils.isNotBlank(versionId);
    }

    public String getVersionId() {
        return versionId;
    }

    public boolean hasVariantId() {
        return StringUtils.isNotBlank(variantId);
    }

    public String getVariantId() {
        return variantId;
    }

    public boolean hasLanguageKey() {
        return StringUtils.isNotBlank(languageKey);
    }

    public String getLanguageKey() {
        return languageKey;
    }

    @Override
    public String toString() {
        return "ScrollVersionsCoordinates{" +
                "confluencePageId=" + confluencePageId +
                ", versionId='" + versionId + '\'' +
                ", variantId='" + variantId + '\'' +
                ", languageKey='" + languageKey + '\'' +
                '}';
    }
}
