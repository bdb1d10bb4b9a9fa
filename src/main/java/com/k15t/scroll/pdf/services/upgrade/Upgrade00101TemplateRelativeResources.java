/*
 * Plugin upgrade task that rewrites stored template maps in place. doUpgrade collects every space
 * key, plus null for the global context. For each one it reads the template map string stored
 * under the product's Bandana key, passes it through upgradeTemplateMap and writes the result
 * back. upgradeTemplateMap finds each resource element with a regular expression rather than an
 * XML parser. It turns attachment resources into template relative resources named by the
 * attachment's file name and drops those whose attachment cannot be found. Contexts without a
 * String value are skipped, and the task returns no messages.
 */
package com.k15t.scroll.pdf.services.upgrade;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.google.common.collect.Lists;
import com.k15t.scroll.confluence.io.AttachmentResource;
import com.k15t.scroll.confluence.io.TemplateRelativeResource;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.util.AttachmentHelper;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Converts attachment resources in the stored template maps of all spaces and the global context into template
 * relative resources. Resources whose attachment no longer exists are removed.
 */
public class Upgrade00101TemplateRelativeResources implements PluginUpgradeTask {

    private static final Pattern RESOURCE_PATTERN = getTagPattern("resource");
    private static final Pattern TYPE_PATTERN = getTagPattern("type");
    private static final Pattern LOCATION_PATTERN = getTagPattern("location");

    private static final Logger logger = LoggerFactory.getLogger(Upgrade00101TemplateRelativeResources.class);

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;
    @Autowired
    private SpaceManager spaceManager;
    @Autowired
    private BandanaManager bandanaManager;
    @Autowired
    private AttachmentHelper attachmentHelper;

    /**
     * The lazy group ends the match at the nearest closing tag; e.g. '<Resource id="1">x</
     * resource >' yields 'x'. DOTALL lets the content span lines, and a nested element with the
     * same name ends the match at its inner closing tag. No boundary follows the name, so
     * '<typeName>' also opens a 'type' match.
     */
    private static Pattern getTagPattern(String name) {
        name = Pattern.quote(name);
        return Pattern.compile("<\\s*" + name + "[^>]*>(.*?)<\\s*/\\s*" + name + "\\s*>",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        logger.info("Running upgrade task: {}", getShortDescription());

        List<String> spaceKeys = collectSpaceKeys();
        int numSpaceKeys = spaceKeys.size();
        // The counter only feeds the progress log, which numbers contexts from 1.
        for (int i = 0; i < numSpaceKeys; i++) {
            String spaceKey = spaceKeys.get(i);
            String contextDescription = (spaceKey != null) ? ("context '" + spaceKey + "'") : "global context";
            logger.debug("Upgrading templates for {} ({}/{}).", new Object[]{contextDescription, i + 1, numSpaceKeys});

            BandanaContext bandanaContext = getBandanaContext(spaceKey);
            String templateMap = loadTemplateMap(bandanaContext);
            // The map is written back even when no resource in it changed.
            if (templateMap != null) {
                templateMap = upgradeTemplateMap(templateMap);
                storeTemplateMap(templateMap, bandanaContext);
            } else {
                logger.debug("No template map found for {}. Moving on.", contextDescription);
            }
        }

        logger.info("Finished upgrade task: {}.", getShortDescription());
        return Lists.newArrayList();
    }

    private List<String> collectSpaceKeys() {
        List<String> spaceKeys = Lists.newArrayList();
        List<Space> spaces = spaceManager.getAllSpaces();
        for (Space space : spaces) {
            spaceKeys.add(space.getKey());
        }
        // getBandanaContext maps this null entry to the global Bandana context, and the logs label
        // it 'global context'.
        spaceKeys.add(null); // for the global context
        return spaceKeys;
    }

    private BandanaContext getBandanaContext(String spaceKey) {
        // An empty key is treated like null, so it also reaches the global context.
        return StringUtils.isEmpty(spaceKey) ? ConfluenceBandanaContext.GLOBAL_CONTEXT : new ConfluenceBandanaContext(spaceKey);
    }

    @SuppressWarnings("NullableProblems")
    @Nullable
    private String loadTemplateMap(BandanaContext bandanaContext) {
        Object value = bandanaManager.getValue(bandanaContext, scrollProductInfoProvider.getTemplateBandanaKey(), false);
        // A missing or non-String value is reported as null, and the caller skips that context.
        return (value instanceof String) ? (String) value : null;
    }

    String upgradeTemplateMap(String content) {
        StringBuffer stringBuffer = new StringBuffer();
        Matcher resourceMatcher = RESOURCE_PATTERN.matcher(content);

        // Each appendReplacement copies the text between the previous match and this one, then the
        // replacement; appendTail afterwards adds whatever follows the last match.
        while (resourceMatcher.find()) {
            String resource = resourceMatcher.group(1);

            String type = getTagContent(resource, TYPE_PATTERN);
            String location = getTagContent(resource, LOCATION_PATTERN);
            // '$0' re-inserts the whole match, so resources of other types and malformed ones stay
            // exactly as they were.
            String replacement = "$0";

            if ((type != null) && (location != null)) {
                // After trimming, the type must equal the AttachmentResource canonical name
                // exactly, including case.
                if (AttachmentResource.class.getCanonicalName().equals(type)) {
                    logger.debug("Converting attachment resource \"{}\" to template relative resource.", location);

                    Attachment attachment = getAttachmentFromUrl(location);
                    if (attachment == null) {
                        logger.warn("Attachment for URL \"{}\" no longer present. Removing resource.", location);
                        // continue skips the shared appendReplacement below, which must run at
                        // most once per match.
                        resourceMatcher.appendReplacement(stringBuffer, "");
                        continue;
                    }

                    String escapedType = TemplateRelativeResource.class.getCanonicalName();
                    // The new location is the attachment's file name, not the URL, and it is
                    // XML-escaped; e.g. a file 'a&b.png' is stored as 'a&amp;b.png'.
                    String escapedLocation = StringEscapeUtils.escapeXml(attachment.getFileName());

                    replacement = "<resource><type>" + escapedType + "</type><location>" + escapedLocation
                            + "</location></resource>";
                    // Quoting stops '$' and '\' in file names from being read by appendReplacement
                    // as group references or escapes.
                    replacement = Matcher.quoteReplacement(replacement);
                }
            } else {
                logger.warn("XML for resource not as expected. Skipping.");
            }

            resourceMatcher.appendReplacement(stringBuffer, replacement);
        }

        resourceMatcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    private String getTagContent(String content, Pattern tagPattern) {
        Matcher matcher = tagPattern.matcher(content);
        if (!matcher.find()) {
            return null;
        }

        String resolvedValue = matcher.group(1);
        // Only the first element with the tag is read, and surrounding whitespace, including line
        // breaks from formatted XML, is trimmed.
        return (resolvedValue != null) ? StringUtils.trim(resolvedValue) : null;
    }

    /**
     * Package-private and non-final, so it can be overridden; the lookup itself is left entirely
     * to the AttachmentHelper.
     */
    Attachment getAttachmentFromUrl(String url) {
        return attachmentHelper.getAttachmentFromUrl(url);
    }

    private void storeTemplateMap(String templateMap, BandanaContext bandanaContext) {
        bandanaManager.setValue(bandanaContext, scrollProductInfoProvider.getTemplateBandanaKey(), templateMap);
    }

    @Override
    public int getBuildNumber() {
        // SAL uses this build number to order upgrade tasks and to decide whether this one has
        // already run for the plugin.
        return 101;
    }

    @Override
    public String getShortDescription() {
        return scrollProductInfoProvider.getShortPluginKey() + ": Template Relative Resources";
    }

    @Override
    public String getPluginKey() {
        return scrollProductInfoProvider.getPluginKey();
    }
}
