/*
 * Creates the non-daemon ExportThreads used by the export pool, all in one new ThreadGroup named
 * after the given name. The parent group comes from the security manager if one is installed,
 * otherwise from the constructing thread. The threads are numbered from 1 in creation order.
 */
package com.k15t.scroll.confluence.services.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Creates export threads in a thread group with an export-specific name
 */
class ExportThreadFactory implements ThreadFactory {
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    public ExportThreadFactory(String name) {
        namePrefix = name + ":thread-";
        SecurityManager securityManager = System.getSecurityManager();
        ThreadGroup parent = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread()
                .getThreadGroup();
        this.group = new ThreadGroup(parent, name);
    }

    @Override
    public Thread newThread(@Nonnull Runnable runnable) {
        // getAndIncrement gives the first thread the name suffix 1, so a factory for "abc"
        // produces "abc:thread-1", then "abc:thread-2".
        String name = namePrefix + threadNumber.getAndIncrement();
        // A stack size of 0 tells the JVM to use its default stack size.
        Thread thread = new ExportThread(group, runnable, name, 0);
        thread.setDaemon(false);
        thread.setPriority(Thread.NORM_PRIORITY);
        // The handler is read once, when the thread is created, so a default handler installed
        // later is not picked up.
        thread.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
        return thread;
    }
}
