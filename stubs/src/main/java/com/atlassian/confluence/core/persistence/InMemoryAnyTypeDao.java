// Stand-in for the host's (Confluence's) API: in-memory AnyTypeDao, the content store of the in-memory managers.
package com.atlassian.confluence.core.persistence;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Holds all content entities (pages, versions, attachments, descriptions) by id. */
public class InMemoryAnyTypeDao implements AnyTypeDao {

    private final Map<Long, ContentEntityObject> content = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    @Override
    public Object getByIdAndType(long id, Class<?> type) {
        Object object = content.get(id);
        return type.isInstance(object) ? object : null;
    }

    /** Stores the entity; one without an id gets the next free one. */
    public <T extends ContentEntityObject> T save(T entity) {
        if (entity.getId() == 0) {
            entity.setId(lastId.incrementAndGet());
        } else {
            lastId.accumulateAndGet(entity.getId(), Math::max);
        }
        content.put(entity.getId(), entity);
        return entity;
    }

    public void remove(ContentEntityObject entity) {
        content.remove(entity.getId());
    }

    public <T> List<T> findAll(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ContentEntityObject entity : content.values()) {
            if (type.isInstance(entity)) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }
}
