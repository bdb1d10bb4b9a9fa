/*
 * Resolves placeholders such as "Version.Name", "Variant.IsPublic", "Language.Key" or "State.Key"
 * into plain text from the versioning data on the export context. toElement casts the processing
 * context to the Confluence type and passes the expression to getText. getText picks a branch by
 * prefix, ignoring case, strips the prefix and delegates to a method for versions, variants or
 * languages. Missing objects or values give "-", unknown names give an "Unknown ..." message, and
 * a null result becomes empty text.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.k15t.scroll.confluence.core.context.ConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.integration.versions.Language;
import com.k15t.scroll.confluence.integration.versions.Variant;
import com.k15t.scroll.confluence.integration.versions.Version;
import com.k15t.scroll.core.extension.replacement.AbstractReplacement;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;

import java.util.Map;

import org.joda.time.DateTime;

import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.removeStartIgnoreCase;
import static org.apache.commons.lang3.StringUtils.startsWithIgnoreCase;

public class ScrollVersionsReplacement extends AbstractReplacement {

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        // The cast requires a ConfluenceScrollProcessingContext; any other context type raises a
        // ClassCastException here.
        ConfluenceScrollProcessingContext ctx = (ConfluenceScrollProcessingContext)
                context.getScrollProcessingContext();
        String placeholder = (String) params.get("expression");

        // defaultString turns a null result into "", for example a variant whose description is
        // null.
        return new SimpleText(defaultString(getText(placeholder, ctx)));
    }

    /**
     * Prefixes are matched ignoring case, so "version.name" reaches getVersionText with "name". A
     * null placeholder matches no branch and yields the unknown message ending in "null".
     */
    private String getText(String placeholder, ConfluenceScrollProcessingContext ctx) {
        if (startsWithIgnoreCase(placeholder, "Version.")) {
            // When no version is set on the context, every "Version." placeholder yields "-",
            // whatever field it asks for.
            return ctx.getScrollVersionsVersion() != null? getVersionText(
                    ctx.getScrollVersionsVersion(), removeStartIgnoreCase(placeholder, "Version.")) : "-";

        } else if (startsWithIgnoreCase(placeholder, "Variant.")) {
            return ctx.getScrollVersionsVariant() != null? getVariantText(
                    ctx.getScrollVersionsVariant(), removeStartIgnoreCase(placeholder, "Variant.")) : "-";

        } else if (startsWithIgnoreCase(placeholder, "Language.")) {
            return ctx.getScrollVersionsLanguage() != null? getLanguageText(
                    ctx.getScrollVersionsLanguage(), removeStartIgnoreCase(placeholder, "Language.")) : "-";

        } else if ("State.Key".equalsIgnoreCase(placeholder)) {
            // Workflow state is read from the source tree's properties, not from the version
            // objects, and the whole placeholder must match, ignoring case.
            return defaultString(ctx.getSourceTree().getProperties().get("sv-workflow-state"), "-");

        } else if ("State.Name".equalsIgnoreCase(placeholder)) {
            return defaultString(ctx.getSourceTree().getProperties().get("sv-workflow-state-name"), "-");
        }

        return "Unknown Scroll Versions replacement: " + placeholder;
    }

    /**
     * Field names are compared ignoring case, so "releasedate" and "ReleaseDate" give the same
     * result.
     */
    private String getVersionText(Version version, String placeholder) {
        if ("ID".equalsIgnoreCase(placeholder)) {
            return defaultString(version.getId(), "-");
        } else if ("Name".equalsIgnoreCase(placeholder)) {
            return defaultString(version.getName(), "-");
        } else if ("Description".equalsIgnoreCase(placeholder)) {
            return defaultString(version.getDescription(), "-");
        } else if ("ReleaseDate".equalsIgnoreCase(placeholder)) {
            DateTime releaseDate = version.getReleaseDate();
            // Formatted as a four-digit year, two-digit month and two-digit day joined by hyphens;
            // a missing date gives "-".
            return releaseDate != null? releaseDate.toString("yyyy-MM-dd") : "-";
        } else if ("IsArchived".equalsIgnoreCase(placeholder)) {
            // Booleans render as "true" or "false" and have no "-" case.
            return Boolean.toString(version.isArchived());
        }

        return "Unknown Scroll Versions 'Version' replacement: " + placeholder;
    }

    private String getVariantText(Variant variant, String placeholder) {
        if ("Id".equalsIgnoreCase(placeholder)) {
            return defaultString(variant.getId(), "-");
        } else if ("Name".equalsIgnoreCase(placeholder)) {
            return defaultString(variant.getName(), "-");
        } else if ("Description".equalsIgnoreCase(placeholder)) {
            // Unlike the other fields, this returns the description as it is, null included;
            // toElement then turns null into "".
            return variant.getDescription();
        } else if ("IsPublic".equalsIgnoreCase(placeholder)) {
            return Boolean.toString(variant.isPublic());
        } else if ("IsDefault".equalsIgnoreCase(placeholder)) {
            return Boolean.toString(variant.isDefault());
        }

        return "Unknown Scroll Versions 'Variant' replacement: " + placeholder;
    }

    /**
     * "Language" and "Variant" here name fields of the language object, separate from the
     * top-level prefixes handled in getText.
     */
    private String getLanguageText(Language language, String placeholder) {
        if ("Key".equalsIgnoreCase(placeholder)) {
            return defaultString(language.getKey(), "-");
        } else if ("Name".equalsIgnoreCase(placeholder)) {
            return defaultString(language.getName(), "-");
        } else if ("Language".equalsIgnoreCase(placeholder)) {
            return defaultString(language.getLanguage(), "-");
        } else if ("Country".equalsIgnoreCase(placeholder)) {
            return defaultString(language.getCountry(), "-");
        } else if ("Variant".equalsIgnoreCase(placeholder)) {
            return defaultString(language.getVariant(), "-");
        }

        return "Unknown Scroll Versions 'Language' replacement: " + placeholder;
    }
}
