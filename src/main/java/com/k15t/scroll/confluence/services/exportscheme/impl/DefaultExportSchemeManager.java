/*
 * Manages export schemes from four sources: a default "initial" scheme built in memory, bundled
 * schemes derived from this plugin's enabled template modules, saved schemes kept in a Bandana map
 * per space (or at global scope for a blank space key), and a per-space "last used" scheme
 * serialized with XStream into the HTTP session. The id decides the source: "INITIAL" (any case)
 * and ids starting with "bundled_" are read-only, ids ending in "-LASTUSED" go to the session, and
 * all others are parsed as composite ids naming a space and a map key. Saved schemes are changed
 * by loading the whole map, editing one entry and storing it back. initialize must run after
 * injection, before any load or store.
 */
package com.k15t.scroll.confluence.services.exportscheme.impl;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.plugin.CompositeModuleDescriptorPredicate;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.predicate.EnabledModulePredicate;
import com.atlassian.plugin.predicate.ModuleDescriptorPredicate;
import com.k15t.scroll.confluence.model.CompositeId;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.exportscheme.ExportSchemeDescriptor;
import com.k15t.scroll.confluence.plugins.modules.TemplateModuleDescriptor;
import com.k15t.scroll.confluence.services.admin.impl.AbstractAdminManager;
import com.k15t.scroll.confluence.services.domain.DomainObjectCreateException;
import com.k15t.scroll.confluence.services.domain.DomainObjectFactory;
import com.k15t.scroll.confluence.services.exportscheme.ExportSchemeManager;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.util.BandanaUtil;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.k15t.scroll.confluence.web.jaxb.JaxbExporter;
import com.k15t.scroll.confluence.web.jaxb.JaxbPageBuilder;
import com.k15t.scroll.confluence.web.jaxb.JaxbPageSelectionStrategy;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultExportSchemeManager extends AbstractAdminManager implements ExportSchemeManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultExportSchemeManager.class);

    /**
     * Matched case-insensitively by isInitialExportScheme, so "initial" also selects the default
     * scheme.
     */
    public static final String INITIAL_ID = "INITIAL";
    /**
     * Id part of a space's last used scheme; full ids look like "<spaceKey>-LASTUSED".
     */
    public static final String LAST_USED_ID = "LASTUSED";

    /**
     * Appended to the plugin key to form the Bandana key, which getSessionAttributeKey also uses
     * as its prefix.
     */
    public static final String BANDANA_KEY_SUFFIX = ".export-schemes";

    /**
     * Module key of the initial scheme's page selection strategy, qualified as
     * "<pluginKey>:alldescendants" in createJaxbExportScheme.
     */
    private static final String DEFAULT_PSS_MODULE_KEY = "alldescendants";

    @Autowired
    protected DomainObjectFactory domainObjectFactory;
    @Autowired
    protected BandanaManager bandanaManager;
    @Autowired
    protected PluginAccessor pluginAccessor;
    @Autowired
    protected ScrollProductInfoProvider scrollProductInfoProvider;
    @Autowired
    protected ScopedI18nHelper scopedI18nHelper;

    /**
     * Created in initialize and null before it, so loadMap and storeMap cannot work before
     * post-construction.
     */
    protected BandanaUtil<Map<String, JaxbExportScheme>> bandanaUtil;


    /**
     * Runs after field injection because getBandanaKey needs scrollProductInfoProvider and
     * BandanaUtil needs bandanaManager.
     */
    @PostConstruct
    public void initialize() {
        bandanaUtil = new BandanaUtil<>(getBandanaKey(), false, bandanaManager);
    }

    /**
     * This returns the bandana key for the data structure that stores 'saved' (non-default)
     * export schemes. The last used export scheme is stored in a session attribute whose
     * key is derived from this key.
     */
    protected String getBandanaKey() {
        return scrollProductInfoProvider.getPluginKey() + BANDANA_KEY_SUFFIX;
    }

    /**
     * Lists the saved schemes of the space (global ones for a blank key) and, for a non-blank key,
     * appends the session's last used scheme. Bundled and initial schemes are not part of this
     * list.
     */
    @Override
    public List<ExportSchemeDescriptor> listExportSchemes(String spaceKey, String exporterId) throws IOException {
        List<ExportSchemeDescriptor> result = new ArrayList<>();


        // loadMap returns an empty map when nothing is stored, so no null check is needed here.
        Map<String, JaxbExportScheme> map = loadMap(spaceKey);
        for (JaxbExportScheme exportScheme : map.values()) {
            result.add(new ExportSchemeDescriptor(
                    exportScheme.id, exportScheme.name, exportScheme.description));
        }

        if (StringUtils.isNotBlank(spaceKey)) {
            // For space "DOCS" this builds "DOCS-LASTUSED", which parseExportSchemeId splits into
            // space "DOCS" and id "LASTUSED". Nothing is added when there is no session or nothing
            // stored.
            ExportScheme lastUsed = loadLastUsedExportScheme(parseExportSchemeId(spaceKey + "-" + LAST_USED_ID));
            if (lastUsed != null) {
                result.add(getLastUsedExportSchemeDescriptor(lastUsed));
            }
        }


        return result;
    }

    /**
     * Parses the given export scheme id, making special provisions for last used
     * export scheme ids of the form "<SPACE>-LASTUSED".
     *
     * For such an id, everything before the suffix is taken as the space key.
     */
    protected CompositeId parseExportSchemeId(String id) {
        String suffix = "-" + DefaultExportSchemeManager.LAST_USED_ID;
        // Only the last occurrence of the suffix is cut, e.g. "MY-SPACE-LASTUSED" yields space
        // "MY-SPACE" and id "LASTUSED".
        if (StringUtils.endsWith(id, suffix)) {
            return new CompositeId(StringUtils.substringBeforeLast(id, suffix), DefaultExportSchemeManager.LAST_USED_ID);
        }

        // Every other id, including those made by CompositeId.generateNew, uses CompositeId's own
        // format.
        return CompositeId.parse(id);
    }

    /**
     * Each matching template module can contribute up to two descriptors, a primary and a
     * secondary one, each only when its id is non-blank. Names and descriptions are resolved from
     * message keys on every call.
     */
    @Override
    public List<ExportSchemeDescriptor> getBundledExportSchemeDescriptors() {
        List<ExportSchemeDescriptor> result = new ArrayList<>();

        Collection<ModuleDescriptor<Object>> localEnabledTemplates = findAllEnabledLocalTemplateModules();

        for (ModuleDescriptor<Object> moduleDescriptor : localEnabledTemplates) {
            // The cast holds because LocalTemplateModuleDescriptorPredicate admits only
            // TemplateModuleDescriptor instances.
            TemplateModuleDescriptor<?> templateDescriptor = (TemplateModuleDescriptor<?>) moduleDescriptor;
            if (StringUtils.isNotBlank(templateDescriptor.getExportSchemeId())) {
                result.add(new ExportSchemeDescriptor(
                        templateDescriptor.getExportSchemeId(),
                        scopedI18nHelper.getText(templateDescriptor.getExportSchemeNameKey()),
                        scopedI18nHelper.getText(templateDescriptor.getExportSchemeDescKey())
                ));
            }
            if (StringUtils.isNotBlank(templateDescriptor.getSecondaryExportSchemeId())) {
                result.add(new ExportSchemeDescriptor(
                        templateDescriptor.getSecondaryExportSchemeId(),
                        scopedI18nHelper.getText(templateDescriptor.getSecondaryExportSchemeNameKey()),
                        scopedI18nHelper.getText(templateDescriptor.getSecondaryExportSchemeDescKey())
                ));
            }
        }

        return result;
    }

    private Collection<ModuleDescriptor<Object>> findAllEnabledLocalTemplateModules() {
        // The enabled check and the local-template check are combined into one predicate and
        // passed to the plugin accessor.
        ModuleDescriptorPredicate<Object> enabled = new EnabledModulePredicate(pluginAccessor);
        ModuleDescriptorPredicate<Object> localTemplate = new LocalTemplateModuleDescriptorPredicate(scrollProductInfoProvider);

        ModuleDescriptorPredicate<Object> predicate =
                new CompositeModuleDescriptorPredicate<>(new ModuleDescriptorPredicate[]{enabled, localTemplate});

        return pluginAccessor.getModuleDescriptors(predicate);
    }

    protected ExportSchemeDescriptor getLastUsedExportSchemeDescriptor(ExportScheme lastUsed) {
        /* The default implementation just returns a descriptor for the last used export scheme with its stored
         * name and description. Subclasses may override this to add context information to the name and description.
         */
        return new ExportSchemeDescriptor(lastUsed.getId(), lastUsed.getName(), lastUsed.getDescription());
    }

    /**
     * Resolves the id in a fixed order: initial, bundled prefix, last used suffix, then the saved
     * map of the parsed space. Initial and bundled ids are handled before parsing because they are
     * not composite ids.
     */
    @Override
    public ExportScheme getExportScheme(String exportSchemeId) throws IllegalArgumentException, IOException {
        if (isInitialExportScheme(exportSchemeId)) {
            // A null exporter id lets the provider choose its default template.
            return getInitialExportScheme(null);
        }
        if (isBundledExportScheme(exportSchemeId)) {
            return loadBundledExportScheme(exportSchemeId);
        }

        CompositeId compositeId = parseExportSchemeId(exportSchemeId);

        if (isLastUsedExportScheme(compositeId)) {
            return loadLastUsedExportScheme(compositeId);
        }

        Map<String, JaxbExportScheme> map = loadMap(compositeId.getSpaceKey());
        JaxbExportScheme exportScheme = map.get(compositeId.getId());

        // An unknown saved id yields null rather than an exception.
        if (exportScheme == null) {
            return null;
        }

        try {
            return domainObjectFactory.createExportScheme(exportScheme);
        } catch (DomainObjectCreateException e) {
            // Conversion failures reach callers as IOException.
            throw new IOException(e);
        }
    }


    /**
     * Built fresh on every call, so the name and description text are resolved again each time.
     */
    protected ExportScheme getInitialExportScheme(String exporterId) throws IOException {
        JaxbExportScheme exportScheme = createJaxbExportScheme(exporterId);
        return convertToExportScheme(exportScheme);
    }

    /**
     * Defaults: the plugin's "alldescendants" strategy with an empty property map, heading
     * promotion plus children and TOC macro processing enabled, the plugin key as exporter id, and
     * the provider's default template for the given exporter id.
     */
    private JaxbExportScheme createJaxbExportScheme(String exporterId) {
        JaxbPageSelectionStrategy pss = new JaxbPageSelectionStrategy();
        pss.completeKey = scrollProductInfoProvider.getPluginKey() + ":" + DEFAULT_PSS_MODULE_KEY;
        pss.properties = new HashMap<>();

        JaxbPageBuilder pb = new JaxbPageBuilder();
        pb.enableHeadingPromotion = true;
        pb.processChildrenMacros = true;
        pb.processTocMacros = true;

        JaxbExporter ex = new JaxbExporter();
        ex.exporterId = scrollProductInfoProvider.getPluginKey();
        ex.templateId = scrollProductInfoProvider.getDefaultTemplateId(exporterId);

        return new JaxbExportScheme(INITIAL_ID, scopedI18nHelper.getText("exportscheme.bundled.default.name"),
                scopedI18nHelper.getText("exportscheme.bundled.default.desc"), pss, pb, ex, false);
    }

    private ExportScheme convertToExportScheme(JaxbExportScheme jaxbExportScheme) throws IOException {
        try {
            return domainObjectFactory.createExportScheme(jaxbExportScheme);
        } catch (DomainObjectCreateException e) {
            throw new IOException("Could not create default export scheme.", e);
        }
    }

    /**
     * Starts from the default scheme, gives it the requested bundled id, then overwrites name,
     * description, template and page selection strategy from the matching template module. If no
     * enabled module matches, the default's name and settings stay under the bundled id.
     */
    protected ExportScheme loadBundledExportScheme(String exportSchemeId) throws IOException {
        JaxbExportScheme exportScheme = createJaxbExportScheme(null);
        exportScheme.id = exportSchemeId;

        adaptExportSchemeForBundledTemplate(exportScheme);

        return convertToExportScheme(exportScheme);
    }

    /**
     * For each module the primary id is checked before the secondary one, and the first match ends
     * the search.
     */
    private void adaptExportSchemeForBundledTemplate(JaxbExportScheme exportScheme) {
        Collection<ModuleDescriptor<Object>> localEnabledTemplates = findAllEnabledLocalTemplateModules();
        for (ModuleDescriptor<Object> moduleDescriptor : localEnabledTemplates) {
            TemplateModuleDescriptor<?> templateDescriptor = (TemplateModuleDescriptor<?>) moduleDescriptor;
            if (isTemplateModuleForExportScheme(templateDescriptor, exportScheme.id)) {

                String exportSchemeNameKey = templateDescriptor.getExportSchemeNameKey();
                exportScheme.name = scopedI18nHelper.getText(exportSchemeNameKey);

                String exportSchemeDescKey = templateDescriptor.getExportSchemeDescKey();
                exportScheme.description = scopedI18nHelper.getText(exportSchemeDescKey);

                // The template module's complete key serves as the template id.
                String templateId = templateDescriptor.getCompleteKey();
                exportScheme.exporter.templateId = templateId;

                String pageSelectionStrategyKey = templateDescriptor.getExportSchemePageSelectionStategyKey();
                // A new strategy object replaces the default, so the default's empty property map
                // is not carried over.
                exportScheme.pageSelectionStrategy = new JaxbPageSelectionStrategy();
                exportScheme.pageSelectionStrategy.completeKey = pageSelectionStrategyKey;
                return;
            } else if (isTemplateModuleForSecondaryExportScheme(templateDescriptor, exportScheme.id)) {
                String exportSchemeNameKey = templateDescriptor.getSecondaryExportSchemeNameKey();
                exportScheme.name = scopedI18nHelper.getText(exportSchemeNameKey);

                String exportSchemeDescKey = templateDescriptor.getSecondaryExportSchemeDescKey();
                exportScheme.description = scopedI18nHelper.getText(exportSchemeDescKey);

                String templateId = templateDescriptor.getCompleteKey();
                exportScheme.exporter.templateId = templateId;

                String pageSelectionStrategyKey = templateDescriptor.getSecondaryExportSchemePageSelectionStategyKey();
                exportScheme.pageSelectionStrategy = new JaxbPageSelectionStrategy();
                exportScheme.pageSelectionStrategy.completeKey = pageSelectionStrategyKey;
                return;
            }
        }
    }

    private boolean isTemplateModuleForExportScheme(
            TemplateModuleDescriptor<?> templateDescriptor, String exportSchemeId) {
        return StringUtils.equals(templateDescriptor.getExportSchemeId(), exportSchemeId);
    }

    private boolean isTemplateModuleForSecondaryExportScheme(
            TemplateModuleDescriptor<?> templateDescriptor, String exportSchemeId) {
        return StringUtils.equals(templateDescriptor.getSecondaryExportSchemeId(), exportSchemeId);
    }

    /**
     * Requires admin permission on the space, generates a fresh composite id and returns it as a
     * string.
     */
    @Override
    public String storeNewExportScheme(String spaceKey, ExportScheme exportScheme)
            throws SecurityException, IllegalArgumentException {
        assertAdminPermissions(spaceKey);

        CompositeId compositeId = CompositeId.generateNew(spaceKey);
        // The id is set before put so the stored flat copy, built from this object, carries the
        // new id.
        exportScheme.setId(compositeId.toString());

        put(compositeId, exportScheme);

        return compositeId.toString();
    }

    /**
     * Initial and bundled ids are rejected first. A last used scheme goes to the session without
     * an admin check but needs a space key; any other scheme needs space admin permission and
     * replaces its map entry.
     */
    @Override
    public void updateExportScheme(ExportScheme exportScheme)
            throws SecurityException, IllegalArgumentException, UnsupportedOperationException {
        assertEditableExportScheme(exportScheme.getId());

        CompositeId compositeId = parseExportSchemeId(exportScheme.getId());

        if (isLastUsedExportScheme(compositeId)) {
            if (StringUtils.isBlank(compositeId.getSpaceKey())) {
                throw new UnsupportedOperationException("Cannot save last used export scheme at global level.");
            }
            storeLastUsedExportScheme(compositeId, exportScheme);
        } else {
            assertAdminPermissions(compositeId.getSpaceKey());
            put(compositeId, exportScheme);
        }
    }

    /**
     * synchronized keeps the load-modify-store sequence of put and remove from interleaving within
     * this instance, so concurrent calls do not drop each other's entries.
     */
    protected synchronized void put(CompositeId compositeId, ExportScheme exportScheme) {
        Map<String, JaxbExportScheme> map = loadMap(compositeId.getSpaceKey());

        // The map holds the flat Jaxb form, not the domain object.
        JaxbExportScheme flatExportScheme = domainObjectFactory.createJaxbExportScheme(exportScheme);

        map.put(compositeId.getId(), flatExportScheme);
        storeMap(compositeId.getSpaceKey(), map);
    }

    /**
     * Same routing as updateExportScheme: last used schemes are removed from the session, others
     * need space admin permission.
     */
    @Override
    public void deleteExportScheme(String exportSchemeId)
            throws SecurityException, IllegalArgumentException {
        assertEditableExportScheme(exportSchemeId);
        CompositeId compositeId = parseExportSchemeId(exportSchemeId);

        if (isLastUsedExportScheme(compositeId)) {
            removeLastUsedExportScheme(compositeId);
        } else {
            assertAdminPermissions(compositeId.getSpaceKey());
            remove(compositeId);
        }
    }

    /**
     * Same load-modify-store sequence and locking as put; removing an absent id still stores the
     * map.
     */
    protected synchronized void remove(CompositeId compositeId) {
        Map<String, JaxbExportScheme> map = loadMap(compositeId.getSpaceKey());
        map.remove(compositeId.getId());
        storeMap(compositeId.getSpaceKey(), map);
    }

    protected void assertEditableExportScheme(String exportSchemeId) throws IllegalArgumentException {
        if (isBundledExportScheme(exportSchemeId) || isInitialExportScheme(exportSchemeId)) {
            throw new IllegalArgumentException("Cannot modify bundled / initial export schemes.");
        }
    }

    /**
     * Any id with this prefix counts as bundled, whether or not a template module declares it.
     */
    private boolean isBundledExportScheme(String exportSchemeId) {
        return StringUtils.startsWith(exportSchemeId, "bundled_");
    }

    private boolean isInitialExportScheme(String exportSchemeId) {
        return INITIAL_ID.equalsIgnoreCase(exportSchemeId);
    }

    /**
     * A missing entry yields a new empty map that is only persisted once storeMap is called.
     */
    protected Map<String, JaxbExportScheme> loadMap(String spaceKey) {
        Map<String, JaxbExportScheme> result = bandanaUtil.load(getSpace(spaceKey));
        return result != null ? result : new HashMap<String, JaxbExportScheme>();
    }

    protected void storeMap(String spaceKey, Map<String, JaxbExportScheme> map) {
        bandanaUtil.store(map, getSpace(spaceKey));
    }

    /**
     * A blank key gives null, which loadMap and storeMap pass on as the Bandana scope for global
     * schemes.
     */
    protected Space getSpace(String spaceKey) {
        return StringUtils.isNotBlank(spaceKey) ? new Space(spaceKey) : null;
    }


    /**
     * Returns null when there is no session, no stored value, or the value cannot be read.
     * Unreadable data is removed from the session so later calls do not fail on it again.
     */
    protected ExportScheme loadLastUsedExportScheme(CompositeId compositeId) throws IOException {
        HttpSession session = getSession();
        if (session == null) {
            return null;
        }

        JaxbExportScheme persisted = null;
        try {
            // The attribute key depends only on the space key, so each session holds at most one
            // last used scheme per space.
            String serialized = (String) session.getAttribute(getSessionAttributeKey(compositeId.getSpaceKey()));
            if (StringUtils.isNotBlank(serialized)) {
                XStream xs = new XStream();
                // XStream is given JaxbExportScheme's class loader to resolve the serialized
                // classes.
                xs.setClassLoader(JaxbExportScheme.class.getClassLoader());
                persisted = (JaxbExportScheme) xs.fromXML(serialized);
            }
        } catch (Exception e) {
            logger.warn("Could not deserialize 'last used' export scheme, removing it from session.", e);
            session.removeAttribute(getSessionAttributeKey(compositeId.getSpaceKey()));
        }
        if (persisted == null) {
            return null;
        }

        try {
            return domainObjectFactory.createExportScheme(persisted);
        } catch (DomainObjectCreateException e) {
            throw new IOException(e);
        }
    }

    /**
     * Without a session nothing is stored. A conversion or serialization failure is logged and the
     * existing entry removed.
     */
    protected void storeLastUsedExportScheme(CompositeId compositeId, ExportScheme exportScheme) {
        HttpSession session = getSession();
        if (session == null) {
            return;
        }

        String serialized = null;
        try {
            JaxbExportScheme persistable = domainObjectFactory.createJaxbExportScheme(exportScheme);
            XStream xs = new XStream();
            xs.setClassLoader(JaxbExportScheme.class.getClassLoader());
            serialized = xs.toXML(persistable);
        } catch (Exception e) {
            logger.warn("Could not serialize 'last used' export scheme.", e);
            removeLastUsedExportScheme(compositeId);
        }
        session.setAttribute(getSessionAttributeKey(compositeId.getSpaceKey()), serialized);
    }

    protected void removeLastUsedExportScheme(CompositeId compositeId) {
        HttpSession session = getSession();
        if (session == null) {
            return;
        }
        session.removeAttribute(getSessionAttributeKey(compositeId.getSpaceKey()));
    }

    /**
     * getSession(false) never creates a session, so outside a request or without an existing
     * session every last used operation becomes a no-op.
     */
    protected HttpSession getSession() {
        return ServletContextThreadLocal.getRequest() != null ? ServletContextThreadLocal.getRequest().getSession(false) : null;
    }

    /**
     * For plugin key "p" and space "DOCS" this gives "p.export-schemes-DOCS".
     */
    protected String getSessionAttributeKey(String spaceKey) {
        return getBandanaKey() + "-" + spaceKey;
    }


    /**
     * Null-safe; only the id part is compared, so the space key does not matter.
     */
    protected boolean isLastUsedExportScheme(CompositeId compositeId) {
        return compositeId != null && StringUtils.equals(LAST_USED_ID, compositeId.getId());
    }

}
