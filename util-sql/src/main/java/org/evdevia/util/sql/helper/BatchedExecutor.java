package org.evdevia.util.sql.helper;

import java.util.List;

/**
 * Works on one batch of ids; see QueryHelper.executeBatch.
 */
public interface BatchedExecutor<L> {
	void execute(List<L> ids);
}
