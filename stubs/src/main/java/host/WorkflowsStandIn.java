// Stand-in for the workflows plug-in (com.comalatech.workflow) that the plug-in talks to: its helper in the default
// Velocity context, which answers the workflow state of a page from the page's content properties.
package host;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;

/**
 * The {@code workflowsHelper}: a page is in a workflow when it has the content property workflow.state (the state of
 * its latest revision); the revision that is published, if any, and its state are workflow.published-revision and
 * workflow.published-state.
 */
public class WorkflowsStandIn {

    static final String PLUGIN_KEY = "com.comalatech.workflow";

    private final PageManager pageManager;
    private final ContentPropertyManager contentPropertyManager;

    private WorkflowsStandIn(PageManager pageManager, ContentPropertyManager contentPropertyManager) {
        this.pageManager = pageManager;
        this.contentPropertyManager = contentPropertyManager;
    }

    /** Installs and enables the plug-in, with its helper in the default Velocity context. */
    static void install(Host host) {
        host.installPlugin(PLUGIN_KEY, "Workflows", "4.8.0");
        MacroUtils.addContextItem(PLUGIN_KEY, "workflowsHelper", new WorkflowsStandIn(
                host.hostContext.getBean(PageManager.class), host.hostContext.getBean(ContentPropertyManager.class)));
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
