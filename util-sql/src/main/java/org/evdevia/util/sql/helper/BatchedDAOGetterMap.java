package org.evdevia.util.sql.helper;

import java.util.List;
import java.util.Map;

/**
 * Reads the entities of one batch of ids by id; see QueryHelper.executeDAOGetter.
 */
public interface BatchedDAOGetterMap<T, L> {
	Map<L, T> execute(List<L> ids);
}
