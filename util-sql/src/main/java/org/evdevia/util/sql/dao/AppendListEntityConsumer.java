/*
 * Collects each consumed entity by appending it to the caller's list, which getList returns as
 * that same instance.
 */
package org.evdevia.util.sql.dao;

import java.util.List;

public class AppendListEntityConsumer<T> implements IEntityConsumer<T> {
    final List<T> list;

    public AppendListEntityConsumer(List<T> list) {
        this.list = list;
    }

    @Override
    public void consumeEntity(T entity) throws Exception {
        list.add(entity);
    }

    public synchronized List<T> getList() {
        return list;
    }
}
