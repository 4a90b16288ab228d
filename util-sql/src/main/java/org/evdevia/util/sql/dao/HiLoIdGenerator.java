/*
 * Hi-lo generator whose stored hi starts at, and advances by, the block size and is itself the id
 * base.
 */
package org.evdevia.util.sql.dao;

public class HiLoIdGenerator extends AbstractHiLoIdGenerator {

    @Override
    protected Long getInitialHiValue() {
    	return getBlockSize();
    }

    @Override
    protected Long getHiStepSize() {
        return getBlockSize();
    }

    @Override
    protected Long getBaseId() {
        return getHiValue();
    }
}
