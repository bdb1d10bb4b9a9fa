// Stand-in for the host (Confluence) that loads the plug-in: its own pages (page view, attachment and web-resource
// downloads, the plug-in's xwork actions) and the sign-in of each request.
package host;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.importexport.resource.DelegatorDownloadResourceManager;
import com.atlassian.confluence.importexport.resource.DownloadResourceNotFoundException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.trust.DefaultTrustedTokenFactory;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.util.OgnlValueStack;

import org.dom4j.Element;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves /pages/viewpage.action?pageId=N (the rendered body with the web-items whose conditions pass),
 * /download/attachments/..., /download/thumbnails/... (the attachment's image), /download/resources/PLUGIN:MODULE/NAME
 * (with the module's transformations), the host's own images (/images/logo/confluence_48_white.png) and the plug-in's
 * xwork actions at /NAMESPACE/NAME.action; / leads to the home page of the first space.
 */
class HostServlet extends HttpServlet {

    private final Host host;
    private final Map<String, Element> actions = new HashMap<>();

    HostServlet(Host host) {
        this.host = host;
        for (Element module : host.moduleElements.values()) {
            if ("xwork".equals(module.getName())) {
                for (Element actionPackage : Host.elements(module, "package")) {
                    for (Element action : Host.elements(actionPackage, "action")) {
                        actions.put(actionPackage.attributeValue("namespace") + "/" + action.attributeValue("name"), action);
                    }
                }
            }
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        String action = path.endsWith(".action") ? path.substring(0, path.length() - ".action".length()) : null;
        try {
            // The root redirects to the home page of the first space SpaceManager lists, where
            // Confluence by default shows its dashboard; with no space at all, get(0) throws
            // IndexOutOfBoundsException instead of answering.
            if (path.isEmpty() || "/".equals(path)) {
                Space space = bean(SpaceManager.class).getAllSpaces().get(0);
                resp.sendRedirect(req.getContextPath() + "/pages/viewpage.action?pageId=" + space.getHomePage().getId());
            } else if ("/pages/viewpage.action".equals(path)) {
                viewPage(req, resp);
            } else if (path.matches("/download/(attachments|thumbnails)/.*")) {
                downloadAttachment(path, req, resp);
            } else if (path.startsWith("/download/resources/")) {
                downloadResource(path.substring("/download/resources/".length()), resp);
            } else if (path.startsWith("/images/") && bean(DelegatorDownloadResourceManager.class).matches(path)) {
                resp.setContentType(getServletContext().getMimeType(path));
                try (InputStream in = bean(DelegatorDownloadResourceManager.class).getResourceReader(null, path, null)
                        .getStreamForReading()) {
                    copy(in, resp.getOutputStream());
                }
            } else if (actions.containsKey(action)) {
                runAction(action.substring(0, action.lastIndexOf('/')), actions.get(action), req, resp);
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private void viewPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Page page = bean(PageManager.class).getPage(Long.parseLong(req.getParameter("pageId")));
        if (page == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!permitted(Permission.VIEW, page, resp)) {
            return;
        }
        String body = bean(Renderer.class).render(page.getBodyAsString(),
                new DefaultConversionContext(page.toPageContext()));
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(page.getTitle() + " - " + page.getSpace().getName()))
                .append("</title></head><body>\n<ul class=\"web-items\">\n");
        // Only the web-items of the plug-in under test are listed, all in one list whatever their
        // section, which is read only for the administration check; Confluence's page view also
        // shows its own items and those of other plug-ins, each placed by its section.
        for (ModuleDescriptor<?> descriptor : host.plugin.getModuleDescriptors()) {
            Element item = host.moduleElements.get(descriptor.getCompleteKey());
            if ("web-item".equals(item.getName()) && shouldDisplay(item, page)) {
                Map<String, Object> context = new HashMap<>();
                context.put("page", page);
                context.put("space", page.getSpace());
                Element link = item.element("link");
                String href = req.getContextPath() + bean(TemplateRenderer.class).renderFragment(link.getTextTrim(), context);
                String label = bean(I18nResolver.class).getText(item.element("label").attributeValue("key"));
                html.append("<li><a id=\"").append(escape(link.attributeValue("linkId"))).append("\" href=\"").append(escape(href))
                        .append("\">").append(escape(label)).append("</a></li>\n");
            }
        }
        html.append("</ul>\n<h1>").append(escape(page.getTitle())).append("</h1>\n<div class=\"wiki-content\">\n").append(body)
                .append("\n</div>\n<ul class=\"children\">\n");
        for (Page child : page.getSortedChildren()) {
            html.append("<li><a href=\"").append(req.getContextPath()).append("/pages/viewpage.action?pageId=")
                    .append(child.getId()).append("\">").append(escape(child.getTitle())).append("</a></li>\n");
        }
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().append(html).append("</ul>\n</body></html>\n");
    }

    /**
     * Administration sections are shown to administrators only; the item's condition, where it has one, decides (the
     * other way round with invert="true").
     */
    private boolean shouldDisplay(Element item, AbstractPage page) {
        User user = AuthenticatedUserThreadLocal.get();
        if (item.attributeValue("section").startsWith("system.admin")
                && !bean(PermissionManager.class).isConfluenceAdministrator(user)) {
            return false;
        }
        // Only a single condition element is read, so a conditions group of the descriptor is
        // ignored and the item is shown, where the plug-in framework combines the group's
        // conditions with AND or OR.
        Element condition = item.element("condition");
        if (condition == null) {
            return true;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("webInterfaceContext", new WebInterfaceContext() {
            @Override
            public AbstractPage getPage() {
                return page;
            }

            @Override
            public Space getSpace() {
                return page.getSpace();
            }

            @Override
            public User getUser() {
                return user;
            }
        });
        // The condition's init is never called, so the param elements under the condition never
        // reach it, unlike the plug-in framework, which passes them to init before it calls
        // shouldDisplay.
        BaseConfluenceCondition instance = (BaseConfluenceCondition) create(condition.attributeValue("class"),
                AutowireCapableBeanFactory.AUTOWIRE_NO);
        return instance.shouldDisplay(context) != Boolean.parseBoolean(condition.attributeValue("invert"));
    }

    /** /download/attachments/{content id}/{file name} (or thumbnails/...), for those who may view the content. */
    private void downloadAttachment(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String[] parts = path.split("/");
        ContentEntityObject content = (ContentEntityObject) bean(AnyTypeDao.class).getByIdAndType(Long.parseLong(parts[3]),
                ContentEntityObject.class);
        if (content == null || !permitted(Permission.VIEW, content, resp)) {
            if (content == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
            parameters.put(parameter.getKey(), parameter.getValue()[0]);
        }
        try (InputStream in = bean(DelegatorDownloadResourceManager.class)
                .getResourceReader(AuthenticatedUserThreadLocal.getUsername(), path, parameters).getStreamForReading()) {
            resp.setContentType(getServletContext().getMimeType(parts[parts.length - 1]));
            copy(in, resp.getOutputStream());
        } catch (DownloadResourceNotFoundException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** A resource of a web-resource module, through the transformers of the module's transformation for its extension. */
    private void downloadResource(String path, HttpServletResponse resp) throws IOException {
        String[] parts = path.split("/", 2);
        ModuleDescriptor<?> module = bean(PluginAccessor.class).getEnabledPluginModule(parts[0]);
        ResourceDescriptor resource = module instanceof WebResourceModuleDescriptor && parts.length == 2
                ? module.getResourceDescriptor("download", parts[1]) : null;
        if (resource == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        DownloadableResource downloadable = out -> {
            try (InputStream in = module.getPlugin().getResourceAsStream(resource.getLocation())) {
                copy(in, out);
            }
        };
        String extension = resource.getName().substring(resource.getName().lastIndexOf('.') + 1);
        for (Element transformation : Host.elements(host.moduleElements.get(module.getCompleteKey()), "transformation")) {
            if (extension.equals(transformation.attributeValue("extension"))) {
                for (Element transformer : Host.elements(transformation, "transformer")) {
                    ModuleDescriptor<?> transformerModule = bean(PluginAccessor.class)
                            .getEnabledPluginModule(module.getPluginKey() + ":" + transformer.attributeValue("key"));
                    downloadable = ((WebResourceTransformer) transformerModule.getModule()).transform(transformer,
                            new ResourceLocation(resource.getLocation(), resource.getName()), resource.getName(), downloadable);
                }
            }
        }
        resp.setContentType(getServletContext().getMimeType(resource.getName()) + ";charset=UTF-8");
        downloadable.streamResource(resp.getOutputStream());
    }

    /**
     * Creates the action through the plug-in's context, sets the request parameters on it (and the space of the "key"
     * parameter where it is SpaceAware), calls its method and renders the Velocity view of the result. Actions of the
     * /admin namespaces are for administrators.
     */
    private void runAction(String namespace, Element action, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (namespace.startsWith("/admin/") && !permitted(Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION, resp)) {
            return;
        }
        Object instance = create(action.attributeValue("class"), AutowireCapableBeanFactory.AUTOWIRE_BY_NAME);
        OgnlValueStack valueStack = new OgnlValueStack();
        ActionContext.setContext(new ActionContext(valueStack.getContext()));
        ServletActionContext.setRequest(req);
        ServletActionContext.setResponse(resp);
        valueStack.push(instance);
        for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
            valueStack.setValue(parameter.getKey(), parameter.getValue().length == 1 ? parameter.getValue()[0] : parameter.getValue());
        }
        if (instance instanceof SpaceAware) {
            SpaceAware spaceAware = (SpaceAware) instance;
            Space space = bean(SpaceManager.class).getSpace(req.getParameter("key"));
            if (space == null && spaceAware.isSpaceRequired()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No space with key " + req.getParameter("key"));
                return;
            }
            if (space != null && spaceAware.isViewPermissionRequired() && !permitted(Permission.VIEW, space, resp)) {
                return;
            }
            spaceAware.setSpace(space);
        }
        String result = (String) instance.getClass().getMethod(action.attributeValue("method", "execute")).invoke(instance);
        // Every matching result is rendered as a Velocity template from its text, whatever its
        // type attribute, so a redirect or other xwork result type is not followed as in
        // Confluence; the template sees only action and req, not the wider context Confluence
        // gives the views of its actions.
        for (Element view : Host.elements(action, "result")) {
            if (view.attributeValue("name").equals(result)) {
                Map<String, Object> context = new HashMap<>();
                context.put("action", instance);
                context.put("req", req);
                resp.setContentType("text/html;charset=UTF-8");
                bean(TemplateRenderer.class).render(view.getTextTrim(), context, resp.getWriter());
                return;
            }
        }
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /** Answers 401 with a basic-auth challenge to anonymous users and 403 to others without the permission. */
    private boolean permitted(Permission permission, Object target, HttpServletResponse resp) throws IOException {
        User user = AuthenticatedUserThreadLocal.get();
        if (bean(PermissionManager.class).hasPermission(user, permission, target)) {
            return true;
        }
        if (user == null) {
            SignIn.challenge(resp);
        } else {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        return false;
    }

    private Object create(String className, int autowireMode) {
        try {
            return host.pluginContext.getAutowireCapableBeanFactory()
                    .createBean(host.classLoader.loadClass(className), autowireMode, false);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T> T bean(Class<T> type) {
        return host.hostContext.getBean(type);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Signs the user of the request's basic-auth credentials in for its session, or the user of its trusted token (see
     * DefaultTrustedTokenFactory); a request without either is that of the user signed in to its session (anonymous
     * without one). Gives the request's thread what the host gives it: the plug-in's class loader, the request and a
     * fresh request cache.
     */
    static class SignIn implements Filter {

        private static final String TRUSTED_APP_ID = "X-Seraph-Trusted-App-ID";
        private static final String SESSION_USER = "host.user";

        private final Host host;

        SignIn(Host host) {
            this.host = host;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            String authorization = req.getHeader("Authorization");
            User user = null;
            if (authorization != null && authorization.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                        .split(":", 2);
                user = credentials.length == 2 && credentials[1].equals(host.passwords.get(credentials[0]))
                        ? host.hostContext.getBean(UserAccessor.class).getUser(credentials[0]) : null;
                if (user == null) {
                    challenge((HttpServletResponse) response);
                    return;
                }
                req.getSession().setAttribute(SESSION_USER, user); // signed in for the session, as by the host's login
            } else if (req.getHeader(TRUSTED_APP_ID) != null) { // a request of the host to itself for its user
                String username = host.hostContext.getBean(DefaultTrustedTokenFactory.class)
                        .getUsername(req.getHeader(TRUSTED_APP_ID), req.getHeader("X-Seraph-Trusted-App-Cert"));
                user = username != null ? host.hostContext.getBean(UserAccessor.class).getUser(username) : null;
                ((HttpServletResponse) response).setHeader("X-Seraph-Trusted-App-Status", user != null ? "OK" : "ERROR");
                if (user == null) {
                    challenge((HttpServletResponse) response);
                    return;
                }
            } else if (req.getSession(false) != null) {
                user = (User) req.getSession(false).getAttribute(SESSION_USER);
            }
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(host.classLoader);
            AuthenticatedUserThreadLocal.setUser(user);
            ServletContextThreadLocal.setRequest(req);
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.setUser(null);
                ServletContextThreadLocal.setRequest(null);
                RequestCacheThreadLocal.clearRequestCache();
                thread.setContextClassLoader(previous);
            }
        }

        static void challenge(HttpServletResponse resp) throws IOException {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }
    }
}
