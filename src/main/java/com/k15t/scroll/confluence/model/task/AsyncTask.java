/*
 * Callable task that produces an AsyncTaskResult and carries an id, a status object and an
 * authorized user.
 */
package com.k15t.scroll.confluence.model.task;

import java.util.concurrent.Callable;

public interface AsyncTask extends Callable<AsyncTaskResult> {

    TaskStatus getTaskStatus();

    String getId();

    void setId(String id);

    String getAuthorizedUser();

}
