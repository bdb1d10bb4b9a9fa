/*
 * Holds one Monitor per thread. getMonitor never returns null, because it installs a NullMonitor
 * on first use for a thread that has none.
 */
package com.k15t.scroll.core.builder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorThreadLocal {

    private final static Logger logger = LoggerFactory.getLogger(MonitorThreadLocal.class);

    private static ThreadLocal<Monitor> monitorThreadLocal =
            new ThreadLocal<Monitor>() {
                protected synchronized Monitor initialValue() {
                    return null;
                }
            };


    public static Monitor getMonitor() {
        if (monitorThreadLocal.get() == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Monitor was not yet set for current thread, returning a NullMonitor");
            }

            // Stored, not just returned, so later calls on this thread get the same instance.
            setMonitor(new NullMonitor());
        }

        return monitorThreadLocal.get();
    }


    public static void setMonitor(Monitor monitor) {
        monitorThreadLocal.set(monitor);
    }


    /**
     * Clears this thread's monitor, so the next getMonitor installs a fresh NullMonitor.
     */
    public static void destroy() {
        monitorThreadLocal.set(null);
    }
}
