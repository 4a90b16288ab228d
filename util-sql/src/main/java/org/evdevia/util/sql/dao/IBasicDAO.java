package org.evdevia.util.sql.dao;

import java.util.Collection;
import java.util.List;

/**
 * Basic persistence for one DTO type. getAllForUpdate is optional and throws unless an
 * implementation overrides it.
 */
public interface IBasicDAO<DTO>
{
	
	DTO save(DTO dto);

	List<DTO> saveBatch(List<DTO> dtoList);

	int update(DTO dto);
	
	int[] updateBatch(Collection<DTO> dtoList);

	List<DTO> getAll();
	
	/// - *Postcondition*: The object models are locked against concurrent modification in the db until next commit
	default List<DTO> getAllForUpdate() {
		throw new UnsupportedOperationException();
	}


}
