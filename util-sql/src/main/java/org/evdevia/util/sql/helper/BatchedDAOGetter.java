package org.evdevia.util.sql.helper;

import java.util.List;

/**
 * Reads the entities of one batch of ids; see QueryHelper.executeDAOGetter.
 */
public interface BatchedDAOGetter<T, L> {
	List<T> execute(List<L> ids);
}
