/*
 * Adds operations keyed by a Serializable id to the basic DAO: reading an object's id and id type,
 * fetching one or many objects, and deleting by id.
 */
package org.evdevia.util.sql.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface IIdDAO<DTO> extends IBasicDAO<DTO> {

	Serializable getId(DTO dto);
	
	Class<? extends Serializable> getIdClass();

	DTO get(Serializable id);

	List<DTO> getBatch(Serializable... ids);

	List<DTO> getBatch(Collection<? extends Serializable> ids);
	
	boolean delete(Serializable id);
	
	int [] deleteBatch(Collection<? extends Serializable> ids);

}
