// Stand-in for the host (Confluence) that loads the plug-in: reads the built plug-in jar, creates the host's services
// and the plug-in's Spring context, registers the plug-in's modules, loads sample content and serves it all over HTTP.
package host;

import com.atlassian.bandana.InMemoryBandanaManager;
import com.atlassian.config.lifecycle.events.ApplicationStoppingEvent;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultXmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.DefaultXmlOutputFactoryProvider;
import com.atlassian.confluence.content.render.xhtml.ViewRenderer;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.InMemoryContentPropertyManager;
import com.atlassian.confluence.core.persistence.InMemoryAnyTypeDao;
import com.atlassian.confluence.importexport.resource.DelegatorDownloadResourceManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.xhtml.DefaultMacroManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.InMemoryAttachmentManager;
import com.atlassian.confluence.pages.InMemoryPageManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.summary.HtmlEncoder;
import com.atlassian.confluence.security.InMemoryPermissionManager;
import com.atlassian.confluence.security.trust.DefaultTrustedTokenFactory;
import com.atlassian.confluence.setup.settings.InMemorySettingsManager;
import com.atlassian.confluence.spaces.InMemorySpaceManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceDescriptionManager;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.InMemoryUserAccessor;
import com.atlassian.confluence.util.i18n.InMemoryI18NBeanFactory;
import com.atlassian.confluence.xhtml.api.DefaultXhtmlContent;
import com.atlassian.event.api.DefaultEventPublisher;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.InMemoryPluginAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.Resources;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.plugin.metadata.InMemoryPluginMetadataManager;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.module.SpringModuleFactory;
import com.atlassian.plugin.osgi.factory.ManifestBundle;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.plugin.web.descriptors.WeightedDescriptor;
import com.atlassian.plugin.web.descriptors.WeightedDescriptorComparator;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.V2Renderer;
import com.atlassian.renderer.v2.V2SubRenderer;
import com.atlassian.renderer.v2.components.MacroRendererComponent;
import com.atlassian.renderer.v2.components.RendererComponent;
import com.atlassian.renderer.v2.macro.MacroManager;
import com.atlassian.renderer.v2.plugin.RendererComponentModuleDescriptor;
import com.atlassian.sal.api.DefaultApplicationProperties;
import com.atlassian.sal.api.message.DefaultI18nResolver;
import com.atlassian.sal.api.pluginsettings.InMemoryPluginSettingsFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.DefaultTransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.DefaultUserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.VelocityTemplateRenderer;
import com.atlassian.upm.api.license.UnlicensedPluginLicenseManager;
import com.atlassian.user.User;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

/**
 * Loads the plug-in as the host does and serves it: {@code Host <plug-in jar> <directory of its libraries>}. The
 * system properties host.port (default 8090) and host.baseUrl (default http://localhost:PORT/confluence) say where.
 */
public class Host {

    private static final Logger logger = LoggerFactory.getLogger(Host.class);

    /** Where the host renders macros in the storageToView chain: lighter transformers work on storage format. */
    private static final int MACRO_RENDERING_WEIGHT = 500;

    final GenericApplicationContext hostContext = new GenericApplicationContext();
    final GenericXmlApplicationContext pluginContext = new GenericXmlApplicationContext();
    /** The element of each module of the plug-in, by complete key. */
    final Map<String, Element> moduleElements = new LinkedHashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    /** The texts of the host's i18n resolver: the plug-in's and those of the other plug-ins' stand-ins. */
    final Properties texts = new Properties();
    final String baseUrl;
    final File jar;
    URLClassLoader classLoader;
    OsgiPlugin plugin;
    private Server server;

    private final InMemoryAnyTypeDao store = new InMemoryAnyTypeDao();
    private final InMemoryUserAccessor userAccessor = new InMemoryUserAccessor();
    private final InMemorySpaceManager spaceManager = new InMemorySpaceManager(store);
    private final InMemoryAttachmentManager attachmentManager = new InMemoryAttachmentManager(store);
    private final DefaultEventPublisher eventPublisher = new DefaultEventPublisher();
    private final InMemoryPluginAccessor pluginAccessor = new InMemoryPluginAccessor(eventPublisher);
    private final DefaultMacroManager xhtmlMacroManager = new DefaultMacroManager();
    private final Map<String, com.atlassian.renderer.v2.macro.Macro> wikiMacros = new ConcurrentHashMap<>();
    private final List<RendererComponent> rendererComponents = new CopyOnWriteArrayList<>();
    private ViewRenderer viewRenderer;
    private VersionsStandIn scrollVersions;
    private WorkflowsStandIn workflows;

    private Host(File jar, String baseUrl) {
        this.jar = jar;
        this.baseUrl = baseUrl;
    }

    public static void main(String[] args) throws Exception {
        Host host = start(new File(args[0]), new File(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("The host serves the plug-in on " + host.baseUrl);
        host.server.join();
    }

    /**
     * Loads the plug-in jar with the libraries of the directory and serves it on the port and base URL of the system
     * properties.
     */
    public static Host start(File jar, File libDir) throws Exception {
        int port = Integer.getInteger("host.port", 8090);
        Host host = new Host(jar, System.getProperty("host.baseUrl", "http://localhost:" + port + "/confluence"));
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            host.load(libDir);
            host.serve(port);
        } finally {
            thread.setContextClassLoader(previous);
        }
        return host;
    }

    /** Publishes ApplicationStoppingEvent, then stops serving and closes the plug-in's and the host's contexts. */
    public void stop() {
        eventPublisher.publish(new ApplicationStoppingEvent());
        try {
            server.stop();
        } catch (Exception e) {
            logger.warn("Could not stop the server.", e);
        }
        pluginContext.close();
        hostContext.close();
    }

    public ApplicationContext getHostContext() {
        return hostContext;
    }

    public ApplicationContext getPluginContext() {
        return pluginContext;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    private void load(File libDir) throws Exception {
        List<URL> urls = new ArrayList<>(Collections.singletonList(jar.toURI().toURL()));
        File[] libs = libDir.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(libs);
        for (File lib : libs) {
            urls.add(lib.toURI().toURL());
        }
        // One class loader over the plug-in jar and its libraries, with the host's loader as its
        // parent, so the plug-in can load every host class. Confluence loads a plug-in as an OSGi
        // bundle that sees only the packages it imports.
        classLoader = new URLClassLoader(urls.toArray(new URL[0]), Host.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(classLoader);
        Element root;
        Manifest manifest;
        List<Resource> springXml = new ArrayList<>();
        try (JarFile jarFile = new JarFile(jar)) {
            manifest = jarFile.getManifest();
            root = new SAXReader().read(jarFile.getInputStream(jarFile.getEntry("atlassian-plugin.xml"))).getRootElement();
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                if (entry.getName().matches("META-INF/spring/[^/]+\\.xml")) {
                    springXml.add(new UrlResource("jar:" + jar.toURI() + "!/" + entry.getName()));
                }
            }
        }
        createHostServices(root);
        loadSampleContent();
        loadPlugin(root, manifest, springXml);
    }

    /** The host's services under the names the plug-in looks them up by, with the texts of the plug-in's i18n resources. */
    private void createHostServices(Element root) throws IOException {
        for (Element resource : elements(root, "resource")) {
            if ("i18n".equals(resource.attributeValue("type"))) {
                String bundle = resource.attributeValue("location");
                try (InputStream in = classLoader.getResourceAsStream(bundle.replace('.', '/') + ".properties")) {
                    texts.load(in);
                }
                bean("i18NBeanFactory", new InMemoryI18NBeanFactory(bundle));
            }
        }
        InMemorySettingsManager settingsManager = new InMemorySettingsManager(store);
        settingsManager.getGlobalSettings().setBaseUrl(baseUrl);
        DefaultApplicationProperties applicationProperties = new DefaultApplicationProperties();
        applicationProperties.setBaseUrl(baseUrl);
        InMemoryPageManager pageManager = new InMemoryPageManager(store);
        InMemoryPermissionManager permissionManager = new InMemoryPermissionManager(userAccessor);
        DefaultXhtmlContent xhtmlContent = new DefaultXhtmlContent(xhtmlMacroManager, pageManager, attachmentManager,
                settingsManager);
        viewRenderer = new ViewRenderer(xhtmlContent);
        V2Renderer wikiRenderer = new V2Renderer(rendererComponents);
        MacroManager macroManager = wikiMacros::get;

        bean("anyTypeDao", store);
        bean("settingsManager", settingsManager);
        bean("pageManager", pageManager);
        bean("spaceManager", spaceManager);
        bean("attachmentManager", attachmentManager);
        bean("contentPropertyManager", new InMemoryContentPropertyManager());
        bean("spaceDescriptionManager", (SpaceDescriptionManager) id -> (SpaceDescription) store.getByIdAndType(id,
                SpaceDescription.class));
        bean("userAccessor", userAccessor);
        bean("permissionManager", permissionManager);
        bean("bandanaManager", new InMemoryBandanaManager());
        bean("eventPublisher", eventPublisher);
        bean("pluginAccessor", pluginAccessor);
        hostContext.registerAlias("pluginAccessor", "pluginController");
        bean("pluginMetadataManager", new InMemoryPluginMetadataManager(Collections.<String>emptyList()));
        bean("xhtmlMacroManager", xhtmlMacroManager);
        bean("macroManager", macroManager);
        bean("xhtmlContent", xhtmlContent);
        bean("viewRenderer", viewRenderer);
        bean("wikiStyleRenderer", (WikiStyleRenderer) (renderContext, wiki) -> wikiRenderer.render(wiki, renderContext));
        bean("xmlEventReaderFactory", new DefaultXmlEventReaderFactory());
        bean("xmlOutputFactoryProvider", new DefaultXmlOutputFactoryProvider());
        bean("downloadResourceManager", new DelegatorDownloadResourceManager(store, attachmentManager));
        // Confluence creates a server ID for each installation. Here the ID is one fixed text,
        // which is also the application ID given to the trusted-token factory on the next line.
        bean("confluenceSidManager", (ConfluenceSidManager) () -> "HOST-STAND-IN-0001");
        bean("trustedTokenFactory", new DefaultTrustedTokenFactory("HOST-STAND-IN-0001"));
        // Every space gets the sidebar theme, whatever its key. In Confluence an administrator
        // chooses the theme globally or for each space.
        bean("themeManager", (ThemeManager) spaceKey -> new SidebarTheme());
        // The date format is fixed here. In Confluence an administrator sets it.
        bean("formatSettingsManager", (FormatSettingsManager) () -> "MMM dd, yyyy");
        // Every user gets the JVM's default locale. Confluence uses the language the user chose,
        // or else the site's default.
        bean("localeManager", (LocaleManager) user -> Locale.getDefault());
        // the services of other plug-ins (SAL, template renderer, UPM) that the plug-in imports
        bean("applicationProperties", applicationProperties);
        bean("transactionTemplate", new DefaultTransactionTemplate());
        bean("i18nResolver", new DefaultI18nResolver(texts));
        bean("salUserManager", new DefaultUserManager(userAccessor, permissionManager));
        bean("pluginSettingsFactory", new InMemoryPluginSettingsFactory());
        bean("templateRenderer", new VelocityTemplateRenderer());
        // No licence is ever installed here, so the plug-in always finds none. UPM gives the
        // licence an administrator entered for the plug-in.
        bean("pluginLicenseManager", new UnlicensedPluginLicenseManager());
        hostContext.refresh();
        ContainerManager.setApplicationContext(hostContext);
        xhtmlMacroManager.registerMacro("code", new Macro() { // the host's own code macro: the body as preformatted text
            @Override
            public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
                // Parameters such as the language are ignored and nothing is highlighted; the body
                // is only HTML-encoded. Confluence's code macro highlights the code.
                return "<pre class=\"code\">" + new HtmlEncoder().encodeText(body) + "</pre>";
            }

            @Override
            public BodyType getBodyType() {
                return BodyType.PLAIN_TEXT;
            }

            @Override
            public OutputType getOutputType() {
                return OutputType.BLOCK;
            }
        });
        HostMacros.register(xhtmlMacroManager, attachmentManager, baseUrl);
        rendererComponents.add(new MacroRendererComponent(macroManager, new V2SubRenderer(wikiRenderer)));
    }

    private void bean(String name, Object service) {
        hostContext.getBeanFactory().registerSingleton(name, service);
    }

    /**
     * Users and a space with its page tree from sample/space.xml, as content that was there before the plug-in, and the
     * stand-ins of the other plug-ins that the plug-in talks to.
     */
    private void loadSampleContent() throws Exception {
        // Users, spaces and pages are read from sample/space.xml on every start. Confluence keeps
        // its users and content in its database.
        Element sample = new SAXReader().read(Host.class.getResource("/sample/space.xml")).getRootElement();
        for (Element user : elements(sample, "user")) {
            userAccessor.addUser(user.attributeValue("name"), user.attributeValue("fullName"), user.attributeValue("email"),
                    Boolean.parseBoolean(user.attributeValue("administrator")));
            passwords.put(user.attributeValue("name"), user.attributeValue("password"));
        }
        scrollVersions = VersionsStandIn.install(this, sample);
        workflows = WorkflowsStandIn.install(this);
        for (Element spaceElement : elements(sample, "space")) {
            Space space = new Space(spaceElement.attributeValue("key"));
            space.setName(spaceElement.attributeValue("name"));
            spaceManager.addSpace(space);
            User creator = userAccessor.getUser(spaceElement.attributeValue("creator"));
            for (Element pageElement : elements(spaceElement, "page")) {
                Page page = addPage(space, creator, pageElement);
                if (space.getHomePage() == null) {
                    space.setHomePage(page);
                }
            }
        }
    }

    private Page addPage(Space space, User creator, Element element) throws IOException {
        Page page = new Page();
        page.setSpace(space);
        page.setTitle(element.attributeValue("title"));
        page.setBodyAsString(element.attributeValue("body") == null ? ""
                : new String(read("/sample/" + element.attributeValue("body")), StandardCharsets.UTF_8));
        for (String label : element.attributeValue("labels", "").split("\\s+")) {
            if (!label.isEmpty()) {
                page.addLabel(new Label(label));
            }
        }
        page.setCreator(creator);
        page.setLastModifier(creator);
        page.setCreationDate(new Date());
        page.setLastModificationDate(page.getCreationDate());
        store.save(page);
        for (Element revision : elements(element, "revision")) { // an older revision: a copy of the page, but its body
            Page old = new Page();
            old.setSpace(space);
            old.setTitle(page.getTitle());
            old.setBodyAsString(revision.attributeValue("body") == null ? ""
                    : new String(read("/sample/" + revision.attributeValue("body")), StandardCharsets.UTF_8));
            old.setCreator(creator);
            old.setLastModifier(creator);
            old.setCreationDate(page.getCreationDate());
            old.setLastModificationDate(page.getCreationDate());
            old.setVersion(page.getVersion());
            old.setOriginalVersion(page);
            page.setVersion(page.getVersion() + 1);
            store.save(old);
        }
        for (Element property : elements(element, "property")) {
            hostContext.getBean(ContentPropertyManager.class).setTextProperty(page, property.attributeValue("key"),
                    property.attributeValue("value"));
        }
        for (Element attachmentElement : elements(element, "attachment")) {
            Attachment attachment = new Attachment();
            attachment.setFileName(attachmentElement.attributeValue("file"));
            attachment.setContentType(attachmentElement.attributeValue("contentType"));
            attachment.setCreator(creator);
            page.addAttachment(attachment);
            try (InputStream in = Host.class.getResourceAsStream("/sample/" + attachment.getFileName())) {
                attachmentManager.saveAttachment(attachment, null, in);
            }
        }
        for (Element child : elements(element, "page")) {
            page.addChild(addPage(space, creator, child));
        }
        return page;
    }

    /**
     * Creates a descriptor for each module of the types the host knows and the plug-in's Spring context as a child of the
     * host's, with the declared components; then, through that context, the descriptors of the plug-in's own module
     * types for their modules. Then enables the modules and the plug-in and runs the pending upgrade tasks.
     */
    private void loadPlugin(Element root, Manifest manifest, List<Resource> springXml) throws Exception {
        Element info = root.element("plugin-info");
        plugin = new OsgiPlugin(root.attributeValue("key"), root.attributeValue("name"),
                new PluginInformation(info.elementTextTrim("version"), info.element("vendor").attributeValue("name")),
                classLoader, new ManifestBundle(manifest), Resources.fromXml(root));
        pluginAccessor.addPlugin(plugin);
        // Through this parent context, the plug-in's beans can see every host bean. Confluence
        // hands a plug-in only the services it imports with component-import and the host
        // components that are exported to plug-ins.
        pluginContext.setParent(hostContext);
        pluginContext.setClassLoader(classLoader);
        pluginContext.load(springXml.toArray(new Resource[0]));
        ModuleFactory moduleFactory = new SpringModuleFactory(pluginContext.getDefaultListableBeanFactory());
        pluginContext.getBeanFactory().registerSingleton("moduleFactory", moduleFactory);
        Map<String, String> moduleTypes = new HashMap<>();
        for (Element moduleType : elements(root, "module-type")) {
            moduleTypes.put(moduleType.attributeValue("key"), moduleType.attributeValue("class"));
        }
        for (Element element : elements(root, null)) {
            String type = element.getName();
            if (element.attributeValue("key") == null || moduleTypes.containsKey(type)) {
                continue; // plugin-info, resource; the plug-in's own module types come below
            }
            addModule(element, "web-resource".equals(type) ? new WebResourceModuleDescriptor(moduleFactory)
                    : "renderer-component".equals(type) ? new RendererComponentModuleDescriptor(moduleFactory)
                    : new HostModuleDescriptor(moduleFactory));
            if ("component".equals(type)) {
                pluginContext.registerBeanDefinition(element.attributeValue("key"),
                        new RootBeanDefinition(element.attributeValue("class")));
            } else if ("component-import".equals(type)) {
                // This only checks that the host has exactly one bean of the interface; getBean
                // throws if there is none or more than one. Nothing is imported, because the
                // parent context set above already exposes the host's beans.
                hostContext.getBean(classLoader.loadClass(element.attributeValue("interface"))); // the service must be there
            }
        }
        pluginContext.refresh();
        for (Element element : elements(root, null)) {
            if (moduleTypes.containsKey(element.getName())) {
                addModule(element, (ModuleDescriptor<?>) pluginContext.getAutowireCapableBeanFactory()
                        .createBean(classLoader.loadClass(moduleTypes.get(element.getName()))));
            }
        }
        enableModules();
        eventPublisher.register(this);
        pluginAccessor.enablePlugin(plugin.getKey());
        runUpgradeTasks();
    }

    private void addModule(Element element, ModuleDescriptor<?> descriptor) {
        descriptor.init(plugin, element);
        plugin.addModuleDescriptor(descriptor);
        moduleElements.put(descriptor.getCompleteKey(), element);
    }

    /**
     * Macros go to the macro managers, transformers into the view renderer's chain (after the workflows stand-in),
     * renderer components into the wiki renderer.
     */
    private void enableModules() {
        List<WeightedDescriptor> transformers = new ArrayList<>();
        List<RendererComponentModuleDescriptor> components = new ArrayList<>();
        for (ModuleDescriptor<?> descriptor : plugin.getModuleDescriptors()) {
            Element element = moduleElements.get(descriptor.getCompleteKey());
            String name = element.attributeValue("name");
            switch (element.getName()) {
                case "macro":
                case "xhtml-macro":
                    registerMacro(name, descriptor.getModule());
                    break;
                case "transformer":
                    if ("storageToView".equals(element.attributeValue("chain"))) {
                        transformers.add((WeightedDescriptor) descriptor);
                    }
                    break;
                case "renderer-component":
                    components.add((RendererComponentModuleDescriptor) descriptor);
                    break;
                default:
            }
        }
        transformers.sort(new WeightedDescriptorComparator());
        List<Transformer> storageTransformers = new ArrayList<>(Collections.singletonList(workflows));
        List<Transformer> viewTransformers = new ArrayList<>();
        for (WeightedDescriptor transformer : transformers) {
            (transformer.getWeight() < MACRO_RENDERING_WEIGHT ? storageTransformers : viewTransformers)
                    .add((Transformer) ((ModuleDescriptor<?>) transformer).getModule());
        }
        viewRenderer.setStorageTransformers(storageTransformers);
        viewRenderer.setViewTransformers(viewTransformers);
        components.sort(new WeightedDescriptorComparator());
        for (RendererComponentModuleDescriptor component : components) {
            rendererComponents.add(rendererComponents.size() - 1, component.getModule());
        }
    }

    private void registerMacro(String name, Object macro) {
        if (macro instanceof com.atlassian.renderer.v2.macro.Macro) {
            wikiMacros.put(name, (com.atlassian.renderer.v2.macro.Macro) macro);
            xhtmlMacroManager.registerWikiMacro(name, (com.atlassian.renderer.v2.macro.Macro) macro);
        } else if (macro instanceof Macro) {
            xhtmlMacroManager.registerMacro(name, (Macro) macro);
        }
    }

    /**
     * A macro module of any plugin that is enabled (again) registers its macro under its name, in place of a macro of
     * the same name.
     */
    @EventListener
    public void onModuleEnabled(PluginModuleEnabledEvent event) {
        if (event.getModule() instanceof HostModuleDescriptor) {
            registerMacro(event.getModule().getName(), event.getModule().getModule());
        }
    }

    /** Runs the plug-in's upgrade tasks above the build number in its plugin settings, in order, and records each. */
    private void runUpgradeTasks() throws Exception {
        PluginSettings settings = hostContext.getBean(PluginSettingsFactory.class).createGlobalSettings();
        String buildKey = plugin.getKey() + ":build";
        List<PluginUpgradeTask> tasks = new ArrayList<>(pluginContext.getBeansOfType(PluginUpgradeTask.class).values());
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            Object build = settings.get(buildKey);
            if (plugin.getKey().equals(task.getPluginKey())
                    && (build == null || task.getBuildNumber() > Integer.parseInt(build.toString()))) {
                logger.info("Upgrade task {}: {}", task.getBuildNumber(), task.getShortDescription());
                // The messages that doUpgrade returns are ignored, and the build number is
                // recorded anyway. SAL treats returned messages as errors: it stops upgrading and
                // does not record that build.
                task.doUpgrade();
                settings.put(buildKey, String.valueOf(task.getBuildNumber()));
            }
        }
    }

    /** Serves the REST modules, the plug-in's servlets and the host's own pages under the base URL's path. */
    private void serve(int port) throws Exception {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath(new URI(baseUrl).getPath());
        handler.addFilter(new FilterHolder(new HostServlet.SignIn(this)), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (ModuleDescriptor<?> descriptor : plugin.getModuleDescriptors()) {
            Element element = moduleElements.get(descriptor.getCompleteKey());
            if ("rest".equals(element.getName())) {
                ServletHolder holder = new ServletHolder(HostRest.servlet(this, element));
                holder.setInitOrder(1);
                handler.addServlet(holder,
                        "/rest" + element.attributeValue("path") + "/" + element.attributeValue("version") + "/*");
            } else if ("servlet".equals(element.getName())) {
                for (Element urlPattern : elements(element, "url-pattern")) {
                    handler.addServlet(new ServletHolder((Servlet) descriptor.getModule()),
                            "/plugins/servlet" + urlPattern.getTextTrim());
                }
            }
        }
        handler.addServlet(new ServletHolder(scrollVersions), VersionsStandIn.PATH);
        handler.addServlet(new ServletHolder(new HostServlet(this)), "/");
        // Binds only to the loopback interface, so other machines cannot reach the server.
        // Confluence's connector listens on all interfaces by default.
        server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(handler);
        server.start();
    }

    /** Installs and enables another plug-in that the plug-in talks to; its stand-in is in this package. */
    void installPlugin(String key, String name, String version) {
        pluginAccessor.addPlugin(new OsgiPlugin(key, name, new PluginInformation(version, "Stand-in"),
                Host.class.getClassLoader(), new ManifestBundle(new Manifest()), new Resources(Collections.emptyList())));
        pluginAccessor.enablePlugin(key);
    }

    static byte[] read(String resource) throws IOException {
        try (InputStream in = Host.class.getResourceAsStream(resource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The theme of every space: the one with the sidebar, shown where the space sidebar plugin is enabled. */
    public static class SidebarTheme implements Theme {

        public boolean hasSpaceSideBar() {
            return true;
        }
    }

    /** The child elements of the name, or all of them for null. */
    @SuppressWarnings("unchecked")
    static List<Element> elements(Element parent, String name) {
        return name != null ? parent.elements(name) : parent.elements();
    }
}
