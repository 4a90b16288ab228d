/*
 * Hi-lo generator whose stored hi counts blocks, stepping by one from 1, with ids based at hi
 * times block size.
 */
package org.evdevia.util.sql.dao;

public class HibernateHiLoIdGenerator extends AbstractHiLoIdGenerator {

    @Override
    protected Long getInitialHiValue() {
        return 1L;
    }

    @Override
    protected Long getHiStepSize() {
        return 1L;
    }

    @Override
    protected Long getBaseId() {
        return getHiValue() * getBlockSize();
    }
}
