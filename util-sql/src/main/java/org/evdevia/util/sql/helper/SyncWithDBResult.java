/*
 * Holds the outcome of QueryHelper.syncWithDatabase: the instances in the order of the new list,
 * with saved ones replaced by what saveBatch returned, and the ids whose delete failed both in the
 * batch and one by one.
 */
package org.evdevia.util.sql.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.evdevia.persistence.api.dto.IPersistent;

public class SyncWithDBResult<T extends IPersistent> {

	private List<T> instances;

	private Set<Long> notDeletableIds = new HashSet<>();

	public List<T> getInstances() {
		return instances;
	}

	public void setInstances(List<T> instances) {
		this.instances = instances;
	}

	public Set<Long> getNotDeletableIds() {
		return notDeletableIds;
	}

	public void setNotDeletableIds(Set<Long> notDeletableIds) {
		this.notDeletableIds = notDeletableIds;
	}

	public void addNotDeletableId(Long id) {
		this.notDeletableIds.add(id);
	}

}
