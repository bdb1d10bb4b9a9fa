// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.transaction.TransactionCallback.
package com.atlassian.sal.api.transaction;

/** Work to be done in a transaction. */
public interface TransactionCallback<T> {

    T doInTransaction();
}
