// Stand-in for the host's (SAL's) API: implementation of com.atlassian.sal.api.transaction.TransactionTemplate.
package com.atlassian.sal.api.transaction;

/** Runs the callback at once on the calling thread and returns its result (the in-memory host has no database). */
public class DefaultTransactionTemplate implements TransactionTemplate {

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
