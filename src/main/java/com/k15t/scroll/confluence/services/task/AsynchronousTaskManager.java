package com.k15t.scroll.confluence.services.task;

import com.k15t.scroll.confluence.model.task.AsyncTask;
import com.k15t.scroll.confluence.model.task.AsyncTaskResult;
import com.k15t.scroll.confluence.model.task.TaskStatus;

/**
 * Provides methods for running a long-running tasks (e.g. space exports) in a separate thread and allows polling the
 * task's state.
 */
public interface AsynchronousTaskManager {

    /**
     * Triggers the execution of the specified task in a separate thread. The result can be retrieved by using the method
     * {@link #getTaskResult(String)}. The progress and the current status can be polled with the method
     * {@link #getTaskStatus(String)}.
     *
     * @param asyncTask the task that should be executed; may not be null
     * @return A string that uniquely identifies the task and can be used for polling its status or result.
     */
    String startAsyncTask(AsyncTask asyncTask);

    /**
     * Retrieves the current state of the task with the specified ID.
     *
     * @param taskId the task's ID; must not be null
     * @return the current state
     * @throws SecurityException if the requesting user isn't allowed to access this task (according to The
     *                           {@link AsyncTask#getAuthorizedUser()})
     */
    TaskStatus getTaskStatus(String taskId) throws SecurityException;

    /**
     * Retrieves the final result of the task with the specified ID. The method won't block if the specified task has not
     * finished so far! Instead, an exception is thrown in this case.
     *
     * @param taskId the task's ID; must not be null
     * @return the result
     * @throws SecurityException     if the requesting user isn't allowed to access this task (according to The
     *                               {@link AsyncTask#getAuthorizedUser()})
     * @throws IllegalStateException if the task has not finished yet so no result is available at all
     */
    AsyncTaskResult getTaskResult(String taskId) throws SecurityException, IllegalStateException;

    /**
     * Cancels the task that has the specified task ID. If the task is already finished, the method does nothing.
     *
     * @param taskId the task's ID; must not be null
     * @throws SecurityException        if the requesting user isn't allowed to access this task (according to The {@link
     *                                  AsyncTask#getAuthorizedUser()})
     * @throws IllegalArgumentException if no task with the specified ID exists
     */
    void cancelTask(String taskId) throws SecurityException, IllegalArgumentException;

}
