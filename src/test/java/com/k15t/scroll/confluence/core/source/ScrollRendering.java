package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.PageManager;

import host.HostTests;
import host.PluginObjects;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.springframework.context.ApplicationContext;

import java.util.Collections;

import static host.PluginObjects.bean;
import static host.PluginObjects.call;
import static host.PluginObjects.callStatic;
import static host.PluginObjects.create;

/**
 * Renders and builds a sample page of the started host as the render and build steps of an export by the sample user
 * "user" do: through the plug-in's DelegatingSourceRenderer and the PageBuilder of its BuilderManager, with an export's
 * processing context and monitor on the thread.
 */
public final class ScrollRendering {

    private static final String PROCESSING_CONTEXT = "com.k15t.scroll.confluence.core.builder.ScrollProcessingContextThreadLocal";
    private static final String MONITOR = "com.k15t.scroll.core.builder.MonitorThreadLocal";

    private ScrollRendering() {
    }

    /** The processing context (DefaultConfluenceScrollProcessingContext) of an export of the page of DOC alone. */
    public static Object context(String title) throws Exception {
        ApplicationContext hostContext = HostTests.host().getHostContext();
        Object source = callStatic("com.k15t.scroll.confluence.core.builder.ConfluenceSource", "createWithContentProperties",
                hostContext.getBean(ContentPropertyManager.class), hostContext.getBean(PageManager.class).getPage("DOC", title));
        Object context = create("com.k15t.scroll.confluence.core.context.DefaultConfluenceScrollProcessingContext");
        call(context, "setBuilderConfig", builderConfig(false, false));
        call(context, "setSourceTree", source);
        call(context, "setSourceMap", Collections.singletonMap(call(source, "getId"), source));
        call(context, "setCurrentSource", source);
        return context;
    }

    /** A DefaultBuilderConfig that processes toc and children macros or not, without postprocessors. */
    public static Object builderConfig(boolean processTocMacros, boolean processChildrenMacros) throws Exception {
        Object builderConfig = create("com.k15t.scroll.core.builder.impl.DefaultBuilderConfig");
        call(builderConfig, "setProcessTocMacros", processTocMacros);
        call(builderConfig, "setProcessChildrenMacros", processChildrenMacros);
        return builderConfig;
    }

    /** The page of the context's current source rendered for Scroll with its builder configuration (a RenderedSource). */
    public static Object render(Object context) throws Exception {
        return inExport(context, () -> call(bean("com.k15t.scroll.confluence.core.source.DelegatingSourceRenderer"),
                "renderSource", call(context, "getCurrentSource"), call(context, "getBuilderConfig")));
    }

    /** The page of the context's current source, rendered and built into its model (a Page). */
    public static Object build(Object context) throws Exception {
        Object renderedSource = render(context);
        return inExport(context, () -> call(call(bean("com.k15t.scroll.confluence.core.builder.BuilderManager"), "getBuilder",
                call(context, "getBuilderConfig")), "build", context, renderedSource, false));
    }

    /** The page rendered for Scroll, processing toc and children macros, as HTML. */
    public static String html(String title) throws Exception {
        Object context = context(title);
        call(context, "setBuilderConfig", builderConfig(true, true));
        return new XMLOutputter(Format.getRawFormat().setLineSeparator("\n")).outputString((Element) call(render(context), "getContent"));
    }

    private static Object inExport(Object context, PluginObjects.Call call) throws Exception {
        return PluginObjects.asRequestOf("user", () -> {
            callStatic(PROCESSING_CONTEXT, "setContext", context);
            callStatic(MONITOR, "setMonitor", create("com.k15t.scroll.core.builder.NullMonitor"));
            try {
                return call.call();
            } finally {
                callStatic(MONITOR, "destroy");
                callStatic(PROCESSING_CONTEXT, "destroy");
            }
        });
    }
}
