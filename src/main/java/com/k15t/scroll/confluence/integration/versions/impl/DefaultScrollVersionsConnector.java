/*
 * Fetches export data from a plugin's REST endpoints on this Confluence instance and turns it into
 * domain objects. getSourceTree builds a page-tree URL from the coordinates and the chosen page
 * selection strategy, downloads the JSON through loadFromRestResource, parses it into
 * JaxbExportPage nodes and converts them recursively into ConfluenceSource objects, checking the
 * current user's export permission on each page. getVersion and getVariant use the same download
 * path against other endpoints, while getLanguage is built locally from the key. The compatibility
 * methods check that a recent enough plugin is enabled and that the Confluence build number is not
 * on a rejected list.
 */
package com.k15t.scroll.confluence.integration.versions.impl;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.osgi.impl.Versions;
import com.atlassian.user.User;
import com.k15t.scroll.confluence.core.builder.ConfluenceSource;
import com.k15t.scroll.confluence.integration.versions.Language;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsConnector;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsCoordinates;
import com.k15t.scroll.confluence.integration.versions.Variant;
import com.k15t.scroll.confluence.integration.versions.Version;
import com.k15t.scroll.confluence.io.ResourceLoadingConfig;
import com.k15t.scroll.confluence.services.domain.DomainObjectFactory;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.io.ResourceLoadingConfigManager;
import com.k15t.scroll.confluence.services.io.impl.HttpClientResourceFactory;
import com.k15t.scroll.confluence.services.permission.ScrollPermissionManager;
import com.k15t.scroll.confluence.services.system.IllegalSystemStateException;
import com.k15t.scroll.confluence.util.ScrollPageUtil;
import com.k15t.scroll.confluence.web.jaxb.JaxbPageSelectionStrategy;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;
import com.k15t.scroll.core.io.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultScrollVersionsConnector implements ScrollVersionsConnector {

    private static final Logger logger = LoggerFactory.getLogger(DefaultScrollVersionsConnector.class);

    /**
     * Key looked up among enabled plugins only, so a disabled or absent plugin counts as
     * incompatible.
     */
    private static final String SCROLL_VERSIONS_PLUGIN_KEY = "com.k15t.scroll.scroll-platform";

    /** Scroll Versions minimum required version. */
    private static final String SCROLL_VERSIONS_COMPATIBLE_VERSION = "2.1";

    /** Confluence build numbers with broken trusted apps. */
    private static final int[] BROKEN_TRUSTED_APPS_CONFLUENCE_VERSIONS = {4532, 4726, 4727};

    /**
     * Each URL template is filled with the application base URL first; the versions and variants
     * templates then take the space key and the ID, in that order.
     */
    private static final String PAGETREE_URL = "%s/rest/scroll-versions/1.0/export-pagetree";

    private static final String VERSIONS_URL = "%s/rest/scroll-versions/1.0/versions/%s/%s";

    private static final String VARIANTS_URL = "%s/rest/scroll-versions/1.0/variant/%s/%s";

    /**
     * Handed to the resource factory as the socket timeout for every REST request made here.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 120000;

    @Autowired
    private HttpClientResourceFactory httpClientResourceFactory;

    @Autowired
    private ResourceLoadingConfigManager resourceLoadingConfigManager;

    @Autowired
    private ScrollPermissionManager scrollPermissionManager;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private PageManager pageManager;

    @Autowired
    private I18nResolver i18nResolver;

    @Autowired
    private PluginAccessor pluginAccessor;

    @Autowired
    private DomainObjectFactory domainObjectFactory;

    @Autowired
    private ContentPropertyManager contentPropertyManager;

    @Autowired
    private ScopedI18nHelper scopedI18nHelper;


    /**
     * An IOException from building the URL or downloading propagates as is, while malformed JSON
     * surfaces as the RuntimeException thrown by JaxbExportPage.parseFromJson.
     */
    @Override
    public Source getSourceTree(ScrollVersionsCoordinates scrollVersionsCoordinates, PageSelectionStrategy pageSelectionStrategy)
            throws IOException {
        logger.debug("Loading source tree from Scroll Versions.");

        String url = constructPageTreeUrl(scrollVersionsCoordinates, pageSelectionStrategy);
        String json = loadFromRestResource(url);
        JaxbExportPage pageTree = JaxbExportPage.parseFromJson(json);

        logger.debug("Scroll Versions provided the following source tree:\n{}", pageTree);
        return convertToSourceTree(pageTree);
    }

    /**
     * Query parameters are appended in a fixed order: pageId always, then versionId, variantId and
     * languageKey only when the coordinates have them, then the strategy ID and its JSON
     * properties. For example, page 123 with version v1 and nothing else yields the base URL plus
     * /rest/scroll-versions/1.0/export-pagetree?pageId=123&versionId=v1&pageSelectionStrategyId=<id>&pageSelectionStrategyProperties=<encoded
     * json>.
     */
    private String constructPageTreeUrl(ScrollVersionsCoordinates scrollVersionsCoordinates, PageSelectionStrategy pageSelectionStrategy)
            throws IOException {
        String restBaseUrl = String.format(PAGETREE_URL, applicationProperties.getBaseUrl());
        StringBuilder sb = new StringBuilder(restBaseUrl);
        sb.append("?pageId=");
        sb.append(scrollVersionsCoordinates.getConfluencePageId());
        if (scrollVersionsCoordinates.hasVersionId()) {
            sb.append("&versionId=");
            sb.append(scrollVersionsCoordinates.getVersionId());
        }
        if (scrollVersionsCoordinates.hasVariantId()) {
            sb.append("&variantId=");
            sb.append(scrollVersionsCoordinates.getVariantId());
        }
        if (scrollVersionsCoordinates.hasLanguageKey()) {
            sb.append("&languageKey=");
            sb.append(scrollVersionsCoordinates.getLanguageKey());
        }
        sb.append("&pageSelectionStrategyId=");
        sb.append(pageSelectionStrategy.getTypeIdentifier());
        sb.append("&pageSelectionStrategyProperties=");
        // The properties JSON is URL-encoded as UTF-8, since its braces, quotes and colons would
        // otherwise break the query string.
        sb.append(URLEncoder.encode(getConfigPropertiesAsJson(pageSelectionStrategy), "UTF-8"));

        return sb.toString();
    }

    /**
     * Converts the strategy into its JAXB form through the domain object factory and serializes
     * just its properties field to JSON with a fresh Jackson mapper.
     */
    private String getConfigPropertiesAsJson(PageSelectionStrategy pageSelectionStrategy) throws IOException {
        JaxbPageSelectionStrategy jaxbPageSelectionStrategy = domainObjectFactory.createJaxbPageSelectionStrategy(pageSelectionStrategy);
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(jaxbPageSelectionStrategy.properties);
    }

    /**
     * Recurses depth-first over the parsed tree, building one ConfluenceSource per node and
     * attaching converted children in their JSON order. pageId must be a decimal long, or
     * Long.parseLong throws NumberFormatException.
     */
    private Source convertToSourceTree(JaxbExportPage pageTree) {
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(pageTree.pageId));
        // Permission is checked on every node, so a single page anywhere in the tree that the user
        // may not export aborts the whole conversion with a SecurityException.
        if (!hasExportPermissions(page)) {
            throw new SecurityException("User doesn't have export permissions for page '" + pageTree.displayTitle
                    + "(id=" + pageTree.pageId + ")'.");
        }

        // The title comes from ScrollPageUtil given the content properties, the page and
        // displayTitle, rather than from displayTitle directly.
        String pageTitle = ScrollPageUtil.getScrollPageTitle(contentPropertyManager, page, pageTree.displayTitle);
        ConfluenceSource result = new ConfluenceSource(page, pageTitle, pageTree.pageKey, pageTree.scrollPageId);
        // Optional properties are set only when non-blank; the workflow state name stored is the
        // text resolved from its i18n key, not the key itself.
        if (StringUtils.isNotBlank(pageTree.workflowState)) {
            result.setProperty("sv-workflow-state", pageTree.workflowState);
        }
        if (StringUtils.isNotBlank(pageTree.workflowStateI18nKey)) {
            result.setProperty("sv-workflow-state-name", i18nResolver.getText(pageTree.workflowStateI18nKey));
        }
        if (StringUtils.isNotBlank(pageTree.permaLink)) {
            result.setProperty("permaLink", pageTree.permaLink);
        }
        // A node whose JSON has no children array becomes a leaf.
        if (pageTree.children != null) {
            for (JaxbExportPage child : pageTree.children) {
                result.addChild(convertToSourceTree(child));
            }
        }

        return result;
    }

    private boolean hasExportPermissions(AbstractPage page) {
        // Uses the user bound to the current request thread.
        User user = AuthenticatedUserThreadLocal.getUser();
        return scrollPermissionManager.hasExportPermissions(user, page);
    }

    @Override
    public Version getVersion(String spaceKey, String versionId) throws IOException {
        Version version = null;
        // A versionId of current, in any letter case, is answered locally with localized texts and
        // no REST call; any other ID is fetched from the versions endpoint for the space.
        if ("current".equalsIgnoreCase(versionId)) {
            logger.debug("Creating dummy version for currently published.");
            version = new Version("current", i18nResolver.getText("sv.common.words.Currently.Published"),
                    i18nResolver.getText("sv.common.words.currently.published.version"), null, false);
        }
        else {
            logger.debug("Loading version with ID '" + versionId + "' from Scroll Versions.");
            String url = String.format(VERSIONS_URL, applicationProperties.getBaseUrl(), spaceKey, versionId);
            String json = loadFromRestResource(url);
            version = Version.parseFromJson(json);
        }
        logger.debug("Scroll Versions returned version: {}", version);
        return version;
    }

    @Override
    public Variant getVariant(String spaceKey, String variantId) throws IOException {
        logger.debug("Loading variant with ID '" + variantId + "' from Scroll Versions.");
        String url = String.format(VARIANTS_URL, applicationProperties.getBaseUrl(), spaceKey, variantId);
        String json = loadFromRestResource(url);

        Variant variant = Variant.parseFromJson(json);
        logger.debug("Scroll Versions returned variant: {}", variant);
        return variant;
    }

    /**
     * Downloads the body at url as a UTF-8 string; the stream is closed in finally even if reading
     * fails, and closeQuietly tolerates the null left when no stream was obtained.
     */
    private String loadFromRestResource(String url) throws IOException {
        logger.debug("Loading data from url: " + url);
        List<Resource> resources = createResources(url);

        InputStream data = null;
        try {
            data = getRestInputStream(resources);
            String json = IOUtils.toString(data, "UTF-8");

            // The full response body is logged only at trace level.
            logger.trace(json);

            return json;
        }
        finally {
            IOUtils.closeQuietly(data);
        }
    }

    /**
     * Reuses the global resource loading config, except that a DIRECT type is replaced by AUTO
     * keeping the configured URL, so the factory never receives DIRECT from here; it returns a
     * list of candidate resources for the one URL.
     */
    private List<Resource> createResources(String url) {
        ResourceLoadingConfig config = resourceLoadingConfigManager.getConfig();
        if (config.getType() == ResourceLoadingConfig.Type.DIRECT) {
            config = new ResourceLoadingConfig(ResourceLoadingConfig.Type.AUTO, config.getConfiguredUrl());
        }
        return httpClientResourceFactory.createResources(url, config, DEFAULT_SOCKET_TIMEOUT);
    }

    /**
     * Tries the resources in list order and returns the first non-null stream; exceptions from
     * earlier attempts are collected but dropped if a later one succeeds. For example, with two
     * resources where the first throws and the second returns a stream, the second stream is
     * returned and the first exception is discarded.
     */
    private InputStream getRestInputStream(List<Resource> resources) throws IOException {
        InputStream input = null;
        List<Exception> exceptions = new ArrayList<Exception>(resources.size());
        for (Resource resource : resources) {
            try {
                input = resource.getContentAsStream();
                if (input != null) {
                    break;
                }
            }
            catch (Exception e) {
                exceptions.add(e);
            }
        }

        // With no stream, the error carries every collected stack trace; if none was collected,
        // because each resource returned null or the list was empty, a generic message is thrown
        // instead.
        if (input == null) {
            if (exceptions.size() > 0) {
                StringBuilder msg = new StringBuilder(
                        "Could not connect to the server, the original exceptions from connection attempts are:\n");
                for (Exception e : exceptions) {
                    msg.append(ExceptionUtils.getStackTrace(e));
                }
                throw new IOException(msg.toString());
            }
            else {
                throw new IOException("Could not load the data from Scroll Versions. Please see the log for further details.");
            }
        }
        return input;
    }

    @Override
    public Language getLanguage(String spaceKey, String languageKey) throws IOException {
        logger.debug("Creating language for key: " + languageKey);
        Locale locale = null;
        try {
            locale = LocaleUtils.toLocale(languageKey);
        }
        catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        logger.debug("Created language with locale: {}", locale);
        return Language.fromLocale(locale);
    }

    @Override
    public boolean isCompatibleScrollVersionsAvailable() {
        Plugin scrollVersions = pluginAccessor.getEnabledPlugin(SCROLL_VERSIONS_PLUGIN_KEY);
        if (scrollVersions != null) {
            com.atlassian.upm.osgi.Version compatible = Versions.fromString(SCROLL_VERSIONS_COMPATIBLE_VERSION);
            com.atlassian.upm.osgi.Version installed = Versions.fromPlugin(scrollVersions);
            return compatible.compareTo(installed) <= 0;
        }
        else {
            return false;
        }
    }

    @Override
    public void performCompatibilityCheck() throws IllegalSystemStateException {
        // The build number is parsed before either check, so a non-numeric build string throws
        // NumberFormatException ahead of them; the plugin check runs first, so an incompatible
        // plugin is reported even on a rejected build.
        int buildNumber = Integer.parseInt(GeneralUtil.getBuildNumber());

        if (!isCompatibleScrollVersionsAvailable()) {
            throw new IllegalSystemStateException(scopedI18nHelper.getText("ui.integration.sv.info.incompatible"));
        }

        if (ArrayUtils.contains(BROKEN_TRUSTED_APPS_CONFLUENCE_VERSIONS, buildNumber)) {
            throw new IllegalSystemStateException(
                    "Confluence versions 5.3.4 - 5.4.1 contain an error that prevents exporting of "
                            + "Scroll Versions enabled spaces. Please update at least to Confluence 5.4.2.");
        }
    }
}
