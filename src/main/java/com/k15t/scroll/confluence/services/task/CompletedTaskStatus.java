/*
 * Freezes a TaskStatus into a read-only snapshot: the constructor copies every readable value from
 * the original once, and all mutator methods are then ignored. The snapshot always reports the
 * task as finished with 100 percent progress, whatever the original said, so a status read after
 * completion stays stable even if the live status object changes later.
 */
package com.k15t.scroll.confluence.services.task;

import com.k15t.scroll.confluence.model.task.TaskStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is an unmodifiable task status. It is not important whether the original status is immutable (the methods
 * do nothing!)
 */
class CompletedTaskStatus implements TaskStatus {

    // Fields

    private String message;
    private String taskId;
    private String stacktrace;
    private int status;
    private int totalWork;
    private Map<String, Object> metadata;

    // Constructors

    public CompletedTaskStatus(TaskStatus original) {
        this.taskId = original.getTaskId();
        this.message = original.getMessage();
        this.stacktrace = original.getStackTrace();
        this.status = original.getStatus();
        this.totalWork = original.getTotalWork();
        // The metadata map is copied into a new HashMap, so entries added to or removed from the
        // original map later do not show up here; the values themselves are shared, not cloned. A
        // null map in the original becomes an empty map.
        this.metadata = new HashMap<String, Object>();
        if (original.getMetadata() != null) {
            metadata.putAll(original.getMetadata());
        }
    }

    // Overridden methods

    @Override
    public void error(String message, int statusCode, Object... params) {
        // no op
    }

    @Override
    public void warn(String message, Object... params) {
        // no op
    }

    @Override
    public void info(String message, Object... params) {
        // no op
    }

    @Override
    public void setTotalWork(int totalWork) {
        // no op
    }

    @Override
    public void addWorkDone(int additionalWorkDone, int statusCode) {
        // no op
    }

    @Override
    public void setMessage(String message, int statusCode, Object... params) {
        // no op
    }

    @Override
    public void setCheckFailedMessage(Exception cause) {
        // no op
    }

    @Override
    public int getProgress() {
        // The progress is fixed at 100 rather than taken from the original, because this snapshot
        // is only created for a task that has ended.
        return 100;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public void setFinished() {
        // no op
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getStackTrace() {
        return stacktrace;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getWorkDone() {
        // The work done is reported as the total work, so a caller computing done divided by total
        // gets a complete task, which matches the fixed progress of 100.
        return totalWork;
    }

    @Override
    public int getTotalWork() {
        return totalWork;
    }

    @Override
    public Map<String, Object> getMetadata() {
        // The map returned is the internal copy itself, not a further copy.
        return metadata;
    }


}
