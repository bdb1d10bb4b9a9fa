// Stand-in for the workflows plug-in (com.comalatech.workflow) that the plug-in talks to: its helper in the default
// Velocity context, which answers the workflow state of a page from the page's content properties, and its step of the
// render chain, which renders a page's published revision where the request asks for it.
package host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.core.filters.ServletContextThreadLocal;

import org.springframework.util.FileCopyUtils;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

/**
 * The {@code workflowsHelper}: a page is in a workflow when it has the content property workflow.state (the state of
 * its latest revision); the revision that is published, if any, and its state are workflow.published-revision and
 * workflow.published-state. As a storage transformer, it renders the body of such a page from its published revision
 * where the request has hide-latest-version set and not skip-transform-to-published.
 */
public class WorkflowsStandIn implements Transformer {

    static final String PLUGIN_KEY = "com.comalatech.workflow";

    private final PageManager pageManager;
    private final ContentPropertyManager contentPropertyManager;

    private WorkflowsStandIn(PageManager pageManager, ContentPropertyManager contentPropertyManager) {
        this.pageManager = pageManager;
        this.contentPropertyManager = contentPropertyManager;
    }

    /** Installs and enables the plug-in, with its helper in the default Velocity context; gives the helper. */
    static WorkflowsStandIn install(Host host) {
        host.installPlugin(PLUGIN_KEY, "Workflows", "4.8.0");
        WorkflowsStandIn workflows = new WorkflowsStandIn(host.hostContext.getBean(PageManager.class),
                host.hostContext.getBean(ContentPropertyManager.class));
        MacroUtils.addContextItem(PLUGIN_KEY, "workflowsHelper", workflows);
        return workflows;
    }

    /** The page's published revision's body in place of the page's body, where the request asks for it. */
    @Override
    public String transform(Reader input, ConversionContext conversionContext) throws XhtmlException {
        String storage;
        try {
            storage = FileCopyUtils.copyToString(input);
        } catch (IOException e) {
            throw new XhtmlException(e);
        }
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        ContentEntityObject entity = conversionContext.getEntity();
        if (request == null || !Boolean.TRUE.equals(request.getAttribute("com.comala.workflows:hide-latest-version"))
                || Boolean.TRUE.equals(request.getAttribute("com.comala.workflows:skip-transform-to-published"))
                || !(entity instanceof AbstractPage) || !storage.equals(entity.getBodyAsString())) {
            return storage; // not asked for, or not the page's body
        }
        State published = stateForPage(entity.getIdAsString(), true);
        AbstractPage revision = published != null
                ? pageManager.getPageByVersion((AbstractPage) entity, published.getContentVersion()) : null;
        return revision != null ? revision.getBodyAsString() : storage;
    }

    /**
     * The state of the page's latest revision, or with publishedOnly that of its published revision where it has one;
     * null for a page that is in no workflow.
     */
    public State stateForPage(String pageId, boolean publishedOnly) {
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(pageId));
        String state = page != null ? contentPropertyManager.getTextProperty(page, "workflow.state") : null;
        if (state == null) {
            return null;
        }
        String published = contentPropertyManager.getTextProperty(page, "workflow.published-revision");
        return publishedOnly && published != null
                ? new State(contentPropertyManager.getTextProperty(page, "workflow.published-state"), Integer.parseInt(published))
                : new State(state, page.getVersion());
    }

    /** A state of a page revision. */
    public static class State {

        private final String name;
        private final int contentVersion;

        State(String name, int contentVersion) {
            this.name = name;
            this.contentVersion = contentVersion;
        }

        public String getName() {
            return name;
        }

        public int getContentVersion() {
            return contentVersion;
        }
    }
}
