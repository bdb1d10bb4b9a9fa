// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.transaction.TransactionTemplate.
package com.atlassian.sal.api.transaction;

/** Runs callbacks in a transaction. */
public interface TransactionTemplate {

    <T> T execute(TransactionCallback<T> action);
}
