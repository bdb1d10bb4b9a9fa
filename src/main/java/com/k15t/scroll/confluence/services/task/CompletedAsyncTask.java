package com.k15t.scroll.confluence.services.task;

import com.k15t.scroll.confluence.model.task.AsyncTaskResult;
import com.k15t.scroll.confluence.model.task.TaskStatus;

/**
 * This class contains the result and status of an async task and holds the id of the remote user that started the task.
 */
class CompletedAsyncTask {

    // Fields

    private final TaskStatus status;
    /**
     * Null when the task's get() threw, because done() stores whatever result it obtained.
     */
    private final AsyncTaskResult asyncTaskResult;
    /**
     * Either a username or an anonymous session ID, matched as a string against the caller.
     */
    private final String userId;

    // Constructors

    public CompletedAsyncTask(TaskStatus status, AsyncTaskResult asyncTaskResult, String userId) {
        this.status = status;
        this.asyncTaskResult = asyncTaskResult;
        this.userId = userId;
    }

    // Public methods

    /**
     * Returns the username or session id that is allowed to access the task's state or result.
     */
    String getAuthorizedUser() {
        return userId;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public AsyncTaskResult getAsyncTaskResult() {
        return asyncTaskResult;
    }

}
