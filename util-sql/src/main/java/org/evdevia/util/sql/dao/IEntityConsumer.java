/*
 * Callback that receives entities one at a time and may throw any exception.
 */
package org.evdevia.util.sql.dao;

public interface IEntityConsumer<T> {
    void consumeEntity(T entity) throws Exception;
}
