/*
 * Gathers in one GET everything the export dialog needs for an exporter. It collects the enabled
 * page selection strategies, each flagged as usable or not for the given page, and the templates
 * for the exporter: global ones, plus the space's own when the space exists. It also sets the
 * current user's admin flags, any license problem message and whether a compatible Scroll Versions
 * is available. Each private helper reads one Confluence or plugin service and converts the result
 * into JAXB beans. Only a blank exporterKey is rejected; a missing pageId or spaceKey just narrows
 * the result.
 */
package com.k15t.scroll.confluence.web.rest;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.user.User;
import com.k15t.scroll.confluence.integration.comalaworkflows.ComalaWorkflowsUtil;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsConnector;
import com.k15t.scroll.confluence.license.LicenseProblemException;
import com.k15t.scroll.confluence.license.ScrollPluginLicenseManager;
import com.k15t.scroll.confluence.plugins.modules.PageSelectionStrategyModuleDescriptor;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.services.template.TemplateDescriptor;
import com.k15t.scroll.confluence.services.template.TemplateManager;
import com.k15t.scroll.confluence.web.jaxb.JaxbConfigurationProperty;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportDialogData;
import com.k15t.scroll.confluence.web.jaxb.JaxbPageSelectionStrategyDescriptor;
import com.k15t.scroll.confluence.web.jaxb.JaxbTemplateDescriptor;
import com.k15t.scroll.core.builder.SimpleSource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/export-dialog")
public class ExportDialogResource {

    private static final Logger logger = LoggerFactory.getLogger(ExportDialogResource.class);

    @Autowired
    private PageManager pageManager;
    @Autowired
    private SpaceManager spaceManager;
    @Autowired
    private PluginAccessor pluginAccessor;
    @Autowired
    private PermissionManager permissionManager;

    @Autowired
    private TemplateManager templateManager;

    @Autowired
    private ScopedI18nHelper scopedI18nHelper;
    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;
    @Autowired
    private ScrollPluginLicenseManager scrollPluginLicenseManager;
    @Autowired
    private ScrollVersionsConnector scrollVersionsConnector;
    @Autowired
    private RestResponseFactory responseFactory;

    @GET
    @AnonymousAllowed
    @Produces({
            MediaType.APPLICATION_JSON
    })
    public Response getExportDialogData(@QueryParam("spaceKey") final String spaceKey,
                                        @QueryParam("pageId") final Long pageId,
                                        @QueryParam("exporterKey") final String exporterKey) {

        logger.debug("Loading dialog data for space key '{}', page id '{}'.", spaceKey, pageId);

        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
            @Override
            public Response doAndCatch() {
                // exporterKey is required because every template lookup is keyed on it. Blank or
                // missing values get a 400 with the invalid-params message key.
                if (StringUtils.isBlank(exporterKey)) {
                    return responseFactory.badRequest("rest.resource.exportdialog.invalid.params");
                }

                // With no pageId, the page stays null and every strategy is later reported as
                // enabled.
                AbstractPage page = pageId != null ? pageManager.getAbstractPage(pageId) : null;

                JaxbExportDialogData data = new JaxbExportDialogData();
                data.pageSelectionStrategies = getPageSelectionStrategies(page);
                data.templates = getGlobalTemplates(exporterKey);
                data.isGlobalAdministrator = isGlobalAdministrator();

                // for an existing space, show it only if a compatible Comala Workflows version is installed
                data.showAdhocWorkflowsCheckBox = true;
                // For a blank key or an unknown space, the checkbox stays shown, no space
                // templates are added and the space-admin flag keeps the bean's default.
                if (StringUtils.isNotBlank(spaceKey)) {
                    Space space = spaceManager.getSpace(spaceKey);
                    if (space != null) {
                        // Space templates are appended after the global ones, so the list is
                        // ordered global first. This works because getSpaceTemplates returns a new
                        // ArrayList that can be extended.
                        data.templates.addAll(getSpaceTemplates(exporterKey, spaceKey));
                        data.isSpaceAdministrator = isSpaceAdministrator(space);
                        data.showAdhocWorkflowsCheckBox = ComalaWorkflowsUtil.isCompatibleVersionInstalled(pluginAccessor);
                    }
                }

                // Null here means the license check passed; otherwise it holds the problem text
                // for display.
                data.licenseMessage = getLicenseMessageIfAvailable();

                data.compatibleScrollVersionsAvailable = scrollVersionsConnector.isCompatibleScrollVersionsAvailable();

                return responseFactory.ok(data).build();
            }
        });
    }

    /**
     * Produces one entry per enabled PageSelectionStrategy module, in the order the plugin
     * accessor returns them.
     */
    private List<JaxbPageSelectionStrategyDescriptor> getPageSelectionStrategies(AbstractPage page) {
        List<PageSelectionStrategyModuleDescriptor> allDescriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(PageSelectionStrategyModuleDescriptor.class);
        List<JaxbPageSelectionStrategyDescriptor> result = new ArrayList<>();

        for (PageSelectionStrategyModuleDescriptor moduleDescriptor : allDescriptors) {
            result.add(createJaxbPageSelectionStrategyDescriptor(moduleDescriptor, page));
        }
        return result;
    }

    private JaxbPageSelectionStrategyDescriptor createJaxbPageSelectionStrategyDescriptor(PageSelectionStrategyModuleDescriptor moduleDescriptor, AbstractPage page) {
        // Without a page, the strategy counts as enabled. With a page, the module decides, given a
        // SimpleSource built from the page ID and a null second argument.
        boolean enabled = page == null || moduleDescriptor.getModule().isEnabledForExportContext(new SimpleSource(page.getIdAsString(), null));
        List<JaxbConfigurationProperty> properties = new ArrayList<>();
        for (String property : moduleDescriptor.getModule().getConfigurationProperties()) {
            properties.add(createJaxbConfigurationProperty(moduleDescriptor, property));
        }
        // The entry carries the localized label, the complete module key that identifies the
        // strategy, the enabled flag and the property descriptions.
        return new JaxbPageSelectionStrategyDescriptor(scopedI18nHelper.getText(moduleDescriptor.getI18nKey()), moduleDescriptor.getCompleteKey(), enabled, properties);
    }

    private JaxbConfigurationProperty createJaxbConfigurationProperty(PageSelectionStrategyModuleDescriptor moduleDescriptor, String property) {
        // The description key is built as prefix + "module." + module key + ".property." +
        // property + ".desc". For module key "tree" and property "depth", that gives
        // "<prefix>module.tree.property.depth.desc".
        String description = scopedI18nHelper.getText(scrollProductInfoProvider.getI18nKeyPrefix() + "module." + moduleDescriptor.getKey() + ".property." + property + ".desc");
        return new JaxbConfigurationProperty(property, description);
    }

    private List<JaxbTemplateDescriptor> getGlobalTemplates(String exporterKey) {
        // Passes a null space key to the template manager, which is how this class asks for the
        // non-space templates.
        return getSpaceTemplates(exporterKey, null);
    }

    private List<JaxbTemplateDescriptor> getSpaceTemplates(String exporterKey, String spaceKey) {
        List<JaxbTemplateDescriptor> result = new ArrayList<>();
        for (TemplateDescriptor desc : templateManager.getTemplates(exporterKey, spaceKey)) {
            result.add(new JaxbTemplateDescriptor(desc));
        }
        return result;
    }

    private boolean isSpaceAdministrator(Space space) {
        // An anonymous request has no user and is never reported as an administrator.
        User user = AuthenticatedUserThreadLocal.getUser();
        return user != null && permissionManager.hasPermission(user, Permission.ADMINISTER, space);
    }

    private boolean isGlobalAdministrator() {
        User user = AuthenticatedUserThreadLocal.getUser();
        return user != null && permissionManager.isConfluenceAdministrator(user);
    }

    private String getLicenseMessageIfAvailable() {
        // checkLicense signals a problem by throwing LicenseProblemException; its message becomes
        // the dialog's license text.
        try {
            scrollPluginLicenseManager.checkLicense();
            return null;
        } catch (LicenseProblemException e) {
            return e.getMessage();
        }
    }
}
