/*
 * Adapts the builder's Monitor callbacks to a TaskStatus: info, warn and error forward only the
 * message key and parameters, dropping the class and page id. It stores no messages itself, so
 * hasMessages reports false and getMessages returns null.
 */
package com.k15t.scroll.confluence.model.export;

import com.k15t.scroll.confluence.model.task.TaskStatus;
import com.k15t.scroll.core.builder.Monitor;

import java.util.Map;

/**
 * Forwards all build messages to the task status.
 */
public class TaskStatusMonitor implements Monitor {

    private final TaskStatus taskStatus;

    public TaskStatusMonitor(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    //################################################################################
    // Monitor Interface.
    //################################################################################

    public void info(Class<?> c, String pageId, String i18n, Object... parameters) {
        this.taskStatus.info(i18n, parameters);
    }

    public void warn(Class<?> c, String pageId, String i18n, Object... parameters) {
        this.taskStatus.warn(i18n, parameters);
    }

    public void error(Class<?> c, String pageId, String i18n, Object... parameters) {
        // Errors pass the ERROR status code, the value used elsewhere for failure.
        this.taskStatus.error(i18n, TaskStatus.ERROR, parameters);
    }

    public boolean hasMessages() {
        // Always false, because messages are kept in the task status rather than in this monitor.
        return false;
    }

    public Map<?, ?> getMessages() {
        return null;
    }
}
