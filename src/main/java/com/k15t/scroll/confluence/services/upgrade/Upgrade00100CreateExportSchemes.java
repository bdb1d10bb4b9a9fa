/*
 * Creates export schemes for the customizable templates, first at global scope and then in every
 * space, as a SAL plugin upgrade task. doUpgrade opens one transaction and calls
 * createExportSchemesForExistingTemplates, which reads the bundled default scheme once and passes
 * it to createExportSchemesForSpace for each scope. For each scope, that method checks that the
 * current user has administration rights and lists the templates. For each customizable template
 * it then builds an all-descendants scheme. Only Scroll Office and Scroll PDF also get a page-only
 * scheme. Each new scheme is a copy of the default scheme with a new template id, name and
 * description.
 */
package com.k15t.scroll.confluence.services.upgrade;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.services.domain.DomainObjectCreateException;
import com.k15t.scroll.confluence.services.domain.DomainObjectFactory;
import com.k15t.scroll.confluence.services.exportscheme.ExportSchemeManager;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.services.template.TemplateDescriptor;
import com.k15t.scroll.confluence.services.template.TemplateManager;
import com.k15t.scroll.confluence.services.template.TemplateType;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class Upgrade00100CreateExportSchemes implements PluginUpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(Upgrade00100CreateExportSchemes.class);

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private ExportSchemeManager exportSchemeManager;

    @Autowired
    private TemplateManager templateManager;

    @Autowired
    private DomainObjectFactory domainObjectFactory;

    @Autowired
    private SpaceManager spaceManager;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private I18NBeanFactory i18nBeanFactory;

    @Autowired
    private PermissionManager permissionManager;

    @Override
    public int getBuildNumber() {

        // SAL runs an upgrade task only when its build number is higher than the one stored for
        // the plugin, so this value sets when and in what order this task runs.
        return 100;
    }

    @Override
    public String getShortDescription() {

        return scrollProductInfoProvider.getShortPluginKey() + ": Create Export Schemes";
    }

    @Override
    public String getPluginKey() {

        return scrollProductInfoProvider.getPluginKey();
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {

        logger.info("Running upgrade task: " + getShortDescription());

        // Every exception is caught inside the callback, so the callback always returns normally.
        // Schemes already stored before a failure are kept, and doUpgrade itself never reports the
        // error.
        transactionTemplate.execute(new TransactionCallback<Void>() {

            @Override
            public Void doInTransaction() {

                try {
                    createExportSchemesForExistingTemplates();

                } catch (Exception e) {
                    logger.error("An unexpected error occurred while creating export schemes:", e);
                }
                return null;
            }
        });

        // A null result hands no messages back to the upgrade framework, even when errors were
        // logged above.
        return null;
    }

    /**
     * Generate alldescendants and optionally also pageonly export schemes for all templates from core, office and pdf.
     */
    public void createExportSchemesForExistingTemplates() throws IllegalArgumentException, IOException,
            DomainObjectCreateException {

        // This scheme is the source for every scheme created below. Its settings are copied, and
        // only the id, the template, the texts and, for page-only schemes, the page selection are
        // changed.
        ExportScheme defaultExportScheme = exportSchemeManager.getExportScheme("bundled_default");
        // A null space key stands for the global scope. It is handled before the individual
        // spaces.
        createExportSchemesForSpace(null, defaultExportScheme);

        for (Space space : spaceManager.getAllSpaces()) {
            createExportSchemesForSpace(space.getKey(), defaultExportScheme);
        }
    }

    private void createExportSchemesForSpace(String spaceKey, ExportScheme defaultExportScheme) {

        // Used only in log messages, so global runs are labelled "<global>" instead of showing an
        // empty key.
        String logSpaceKey = StringUtils.isBlank(spaceKey) ? "<global>" : spaceKey;

        // The check uses the user bound to the current thread. Without administration rights the
        // whole scope is skipped, and no schemes are created for any of its templates.
        if (!isAdministratorInSpace(spaceKey)) {
            logger.warn("Current user '" + AuthenticatedUserThreadLocal.getUsername() +
                    "' has no administration permissions in space '" + logSpaceKey +
                    "', skipping export scheme generation for this space. This is not a critical" +
                    " problem since administrators can manually create them using the Export" +
                    " Scheme management screen in the global / space administration.");
            return;
        }

        logger.info("Creating export schemes for space with key: " + logSpaceKey);

        I18NBean i18nBean = getI18nBean();
        List<TemplateDescriptor> templates = Collections.emptyList();

        try {
            // If listing fails, the method returns before the loop, so a broken scope creates
            // nothing but does not stop the other spaces.
            templates = templateManager.getTemplates(getPluginKey(), spaceKey);

        } catch (Exception e) {
            logger.error("Could not retrieve template list for space '" + logSpaceKey + "'.", e);
            return;
        }

        for (TemplateDescriptor template : templates) {

            // Only templates stored in the database get schemes. Each store call has its own try
            // block, so a failure for one template or one scheme kind does not stop the rest.
            if (template.getType() == TemplateType.CustomizableTemplate) {
                // skip plugin templates
                // customizable templates get stored in the database

                logger.info("Creating alldescendants export scheme for template " + template);
                try {
                    ExportScheme allDescendants = createAllDescendantsExportScheme(template, defaultExportScheme,
                            i18nBean);
                    exportSchemeManager.storeNewExportScheme(spaceKey, allDescendants);

                } catch (Exception e) {
                    logger.error("Could not create alldescendants export scheme in space '" + logSpaceKey +
                            "' and template '" + template + "'.", e);
                }

                // The page-only variant is created only when the short plugin key is exactly
                // "scroll-office" or "scroll-pdf".
                if (isScrollOfficeOrScrollPdf()) {
                    logger.info("Creating pageonly export scheme for template " + template);
                    try {
                        ExportScheme pageOnly = createPageOnlyExportScheme(template, defaultExportScheme, i18nBean);
                        exportSchemeManager.storeNewExportScheme(spaceKey, pageOnly);

                    } catch (Exception e) {
                        logger.error("Could not create pageonly export scheme in space '" + logSpaceKey +
                                "' and template '" + template + "'.", e);
                    }
                }
            }
        }
    }

    private boolean isAdministratorInSpace(String spaceKey) {

        // A non-blank key is checked against that space's ADMINISTER permission. A blank or null
        // key is checked against application-wide ADMINISTER.
        if (StringUtils.isNotBlank(spaceKey)) {
            // single space administration

            Space space = spaceManager.getSpace(spaceKey);
            return permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.ADMINISTER,
                    space);

        } else {
            // global administration

            return permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.ADMINISTER,
                    PermissionManager.TARGET_APPLICATION);
        }
    }

    /**
     * The default scheme is converted to its JAXB form so its fields can be overwritten. The
     * result is then turned back into a domain object through the same factory, which can fail
     * with DomainObjectCreateException.
     */
    private ExportScheme createAllDescendantsExportScheme(TemplateDescriptor template,
                                                          ExportScheme defaultExportScheme, I18NBean i18nBean) throws
            DomainObjectCreateException {

        JaxbExportScheme
                result =
                domainObjectFactory.createJaxbExportScheme(defaultExportScheme);
        // Clearing the id makes the copy a new scheme instead of a second reference to the default
        // scheme's id.
        result.id = null;
        result.exporter.templateId = template.getId();

        String[] name = { template.getName() };
        // The template name is the only argument passed to the message text.
        result.name = i18nBean.getText(getI18nKey("exportscheme.template.alldescendants.name"), name);
        // A result that is empty or still contains the key text counts as unresolved. For example,
        // a template named "Report" then gets the name "Report (with child pages)".
        if (StringUtils.isEmpty(result.name) ||
                StringUtils.contains(result.name, "exportscheme.template.alldescendants.name")) {
            result.name = template.getName() + " (with child pages)";
        }

        result.description = i18nBean.getText(getI18nKey("exportscheme.template.alldescendants.desc"), name);
        if (StringUtils.isEmpty(result.description) ||
                StringUtils.contains(result.description, "exportscheme.template.alldescendants.desc")) {
            result.description = "Exports this page and its children with template ''" + template.getName() + "''.";
        }

        return domainObjectFactory.createExportScheme(result);
    }

    private boolean isScrollOfficeOrScrollPdf() {

        return "scroll-office".equals(scrollProductInfoProvider.getShortPluginKey()) ||
                "scroll-pdf".equals(scrollProductInfoProvider.getShortPluginKey());
    }

    /**
     * Built the same way as the all-descendants scheme, except for the message keys, the fallback
     * texts and the page selection strategy.
     */
    private ExportScheme createPageOnlyExportScheme(TemplateDescriptor template, ExportScheme defaultExportScheme,
                                                    I18NBean i18nBean) throws DomainObjectCreateException {

        JaxbExportScheme
                result =
                domainObjectFactory.createJaxbExportScheme(defaultExportScheme);
        result.id = null;
        result.exporter.templateId = template.getId();

        String[] name = { template.getName() };
        result.name = i18nBean.getText(getI18nKey("exportscheme.template.pageonly.name"), name);
        if (StringUtils.isEmpty(result.name) ||
                StringUtils.contains(result.name, "exportscheme.template.pageonly.name")) {
            result.name = template.getName() + " (only this page)";
        }

        result.description = i18nBean.getText(getI18nKey("exportscheme.template.pageonly.desc"), name);
        if (StringUtils.isEmpty(result.description) ||
                StringUtils.contains(result.description, "exportscheme.template.pageonly.desc")) {
            result.description = "Exports only this page with template ''" + template.getName() + "''.";
        }

        // Replaces the copied strategy with this plugin's page-only module. For example, plugin
        // key "p" gives the complete key "p:pageonly".
        result.pageSelectionStrategy.completeKey = scrollProductInfoProvider.getPluginKey() + ":" + "pageonly";
        return domainObjectFactory.createExportScheme(result);
    }

    private String getI18nKey(String suffix) {

        // Prefixes the product-specific i18n prefix, so the same suffix gives a different key in
        // each product.
        return scrollProductInfoProvider.getI18nKeyPrefix() + suffix;
    }

    private I18NBean getI18nBean() {

        String localeKey = settingsManager.getGlobalSettings().getGlobalDefaultLocale();
        // An empty global default locale falls back to "en_EN". LocaleUtils then parses a value
        // such as "de_DE" into language "de" and country "DE", and throws IllegalArgumentException
        // on a malformed value.
        localeKey = StringUtils.defaultIfEmpty(localeKey, "en_EN");
        Locale defaultLocale = LocaleUtils.toLocale(localeKey);

        return i18nBeanFactory.getI18NBean(defaultLocale);
    }

}
