/*
 * Keeps render state for the current thread in a ThreadLocal: a rendered-for-Scroll flag, a map
 * from macro key to rendering strategy, and a source renderer context. Each setter creates the
 * per-thread Context on first use, so any setter can come first. Getters return a default when no
 * setter has run on the thread. destroy drops the whole Context, so later getters on that thread
 * see the defaults again.
 */
package com.k15t.scroll.confluence.core.builder.renderer;

import com.k15t.scroll.core.source.SourceRendererContext;

import java.util.HashMap;
import java.util.Map;

public class ScrollRenderContext {

    /**
     * Starts as null for every thread, so "no Context yet" is always the null check that each
     * accessor makes.
     */
    private static ThreadLocal<Context> scrollRenderContext = new ThreadLocal<Context>() {
        @Override
        protected synchronized Context initialValue() {
            return null;
        }
    };

    /**
     * Returns false when no setter has run on this thread, and after destroy.
     */
    public static boolean isRenderedForScroll() {
        if (scrollRenderContext.get() != null) {
            Context context = scrollRenderContext.get();
            return context.isRenderedForScroll();
        }
        return false;
    }

    public static void setRenderedForScroll() {
        Context context;
        if (scrollRenderContext.get() == null) {
            context = new Context();
        } else {
            context = scrollRenderContext.get();
        }
        context.setRenderedForScroll(true);
        scrollRenderContext.set(context);
    }

    /**
     * Clears the Context for this thread only. Without this call, a pooled thread would carry the
     * flag and maps into its next task.
     */
    public static void destroy() {
        scrollRenderContext.set(null);
    }

    /**
     * Without a Context this returns a new empty map that is not stored, so entries put into it
     * are lost. Call the setter first to keep a map.
     */
    public static Map<String, MacroRenderingStrategy> getMacroKeyMacroRenderingStrategyMap() {
        if (scrollRenderContext.get() != null) {
            Context context = scrollRenderContext.get();
            return context.getMacroKeyMacroRenderingStrategyMap();
        }
        return new HashMap<>();
    }

    public static void setMacroKeyMacroRenderingStrategyMap(Map<String, MacroRenderingStrategy> macroKeyMacroRenderingStrategyMap) {
        Context context;
        if (scrollRenderContext.get() == null) {
            context = new Context();
        } else {
            context = scrollRenderContext.get();
        }
        context.setMacroKeyMacroRenderingStrategyMap(macroKeyMacroRenderingStrategyMap);
        scrollRenderContext.set(context);
    }

    /**
     * Returns null when no Context exists, so callers must handle null.
     */
    public static SourceRendererContext getSourceRendererContext() {
        if (scrollRenderContext.get() != null) {
            Context context = scrollRenderContext.get();
            return context.getSourceRendererContext();
        }
        return null;
    }

    public static void setSourceRendererContext(SourceRendererContext sourceRendererContext) {
        Context context;
        if (scrollRenderContext.get() == null) {
            context = new Context();
        } else {
            context = scrollRenderContext.get();
        }
        context.setSourceRendererContext(sourceRendererContext);
        scrollRenderContext.set(context);
    }

}
