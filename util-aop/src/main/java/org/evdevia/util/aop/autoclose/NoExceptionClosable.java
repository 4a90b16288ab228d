package org.evdevia.util.aop.autoclose;

/**
 * An AutoCloseable whose close throws no checked exception.
 */
@FunctionalInterface
public interface NoExceptionClosable extends AutoCloseable {
    @Override
    void close();
}
