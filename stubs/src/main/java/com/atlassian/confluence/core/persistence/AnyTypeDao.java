// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.persistence.AnyTypeDao.
package com.atlassian.confluence.core.persistence;

/** Looks stored objects up by id and type. */
public interface AnyTypeDao {

    Object getByIdAndType(long id, Class<?> type);
}
