/*
 * Gives each thread its own processing context and creates a
 * DefaultConfluenceScrollProcessingContext on first access. After destroy or setContext(null), the
 * next getContext call creates a fresh default context.
 */
package com.k15t.scroll.confluence.core.builder;

import com.k15t.scroll.confluence.core.context.ConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.core.context.DefaultConfluenceScrollProcessingContext;

public class ScrollProcessingContextThreadLocal {

    /**
     * The initial value is null, so getContext can detect a thread that has no context yet and
     * create one.
     */
    private static ThreadLocal<ConfluenceScrollProcessingContext> threadLocal = new ThreadLocal<ConfluenceScrollProcessingContext>() {
        @Override
        protected synchronized ConfluenceScrollProcessingContext initialValue() {
            return null;
    }};

    /**
     * Never returns null. A missing context is created and stored for the current thread.
     */
    public static ConfluenceScrollProcessingContext getContext() {
        ConfluenceScrollProcessingContext scrollProcessingContext = threadLocal.get();

        if (scrollProcessingContext == null) {
            scrollProcessingContext = new DefaultConfluenceScrollProcessingContext();
            threadLocal.set(scrollProcessingContext);
        }

        return scrollProcessingContext;
    }

    public static void setContext(ConfluenceScrollProcessingContext context) {
        threadLocal.set(context);
    }

    public static void destroy() {
        setContext(null);
    }

}
