// Stand-in for the versions plug-in (com.k15t.scroll.scroll-platform) that the plug-in talks to: its REST calls for
// the page tree of a version and variant, and for a version and a variant, answered from the sample content.
package host;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import org.codehaus.jackson.map.ObjectMapper;
import org.dom4j.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves, under /rest/scroll-versions/1.0, GET export-pagetree?pageId&amp;versionId&amp;variantId&amp;pageSelectionStrategyId
 * (the page and, unless the strategy is the page only, its descendants that the user may view and that belong to the
 * version and the variant), versions/{space}/{id} and variant/{space}/{id} (404 for unknown ones). The versions and
 * variants of a space are the elements of its {@code <versions>} in the sample; a page belongs to the versions and the
 * variants of its content properties versions.version and versions.variant (comma-separated; all without one), and has
 * the workflow state of versions.state, whose name is the i18n text versions.state.KEY.
 */
class VersionsStandIn extends HttpServlet {

    static final String PLUGIN_KEY = "com.k15t.scroll.scroll-platform";
    static final String PATH = "/rest/scroll-versions/1.0/*";

    private final Host host;
    /** The JSON of each version and variant, by "versions/SPACE/ID" and "variant/SPACE/ID". */
    private final Map<String, Map<String, Object>> entities = new HashMap<>();

    private VersionsStandIn(Host host, Element sample) {
        this.host = host;
        for (Element space : Host.elements(sample, "space")) {
            for (Element versions : Host.elements(space, "versions")) {
                for (Element element : Host.elements(versions, null)) {
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("id", element.attributeValue("id"));
                    json.put("name", element.attributeValue("name"));
                    json.put("description", element.attributeValue("description"));
                    if ("version".equals(element.getName())) {
                        json.put("releaseDate", element.attributeValue("releaseDate"));
                        json.put("archived", Boolean.parseBoolean(element.attributeValue("archived")));
                        entities.put("versions/" + space.attributeValue("key") + "/" + json.get("id"), json);
                    } else if ("variant".equals(element.getName())) {
                        json.put("public", Boolean.parseBoolean(element.attributeValue("public")));
                        json.put("default", Boolean.parseBoolean(element.attributeValue("default")));
                        entities.put("variant/" + space.attributeValue("key") + "/" + json.get("id"), json);
                    } else {
                        host.texts.setProperty("versions.state." + element.attributeValue("key"), element.attributeValue("name"));
                    }
                }
            }
        }
    }

    /** Installs and enables the plug-in with the versions and variants of the sample; gives its REST servlet. */
    static VersionsStandIn install(Host host, Element sample) {
        host.installPlugin(PLUGIN_KEY, "Versions", "2.5.0");
        return new VersionsStandIn(host, sample);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo().substring(1);
        Object json = entities.get(path);
        if ("export-pagetree".equals(path)) {
            Page root = host.hostContext.getBean(PageManager.class).getPage(Long.parseLong(req.getParameter("pageId")));
            json = root != null && visible(root, req) ? tree(root, req,
                    !String.valueOf(req.getParameter("pageSelectionStrategyId")).endsWith(":pageonly")) : null;
        }
        if (json == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("application/json;charset=UTF-8");
        new ObjectMapper().writeValue(resp.getOutputStream(), json);
    }

    private Map<String, Object> tree(Page page, HttpServletRequest req, boolean descendants) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("pageId", page.getIdAsString());
        json.put("displayTitle", page.getDisplayTitle());
        json.put("pageKey", property(page, "com.k15t.scroll.versions.scroll-page-key"));
        json.put("scrollPageId", property(page, "com.k15t.scroll.versions.scroll-page-id"));
        json.put("permaLink", host.baseUrl + page.getUrlPath());
        String state = property(page, "versions.state");
        if (state != null) {
            json.put("workflowState", state);
            json.put("workflowStateI18nKey", "versions.state." + state);
        }
        List<Map<String, Object>> children = new ArrayList<>();
        for (Page child : descendants ? page.getSortedChildren() : new ArrayList<Page>()) {
            if (visible(child, req)) {
                children.add(tree(child, req, true));
            }
        }
        json.put("children", children);
        return json;
    }

    /** Whether the user may view the page and it belongs to the version and variant asked for. */
    private boolean visible(Page page, HttpServletRequest req) {
        return host.hostContext.getBean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(),
                Permission.VIEW, page)
                && belongs(property(page, "versions.version"), req.getParameter("versionId"))
                && belongs(property(page, "versions.variant"), req.getParameter("variantId"));
    }

    private static boolean belongs(String ids, String id) {
        return ids == null || id == null || Arrays.asList(ids.split(",")).contains(id);
    }

    private String property(Page page, String key) {
        return host.hostContext.getBean(ContentPropertyManager.class).getTextProperty(page, key);
    }
}
