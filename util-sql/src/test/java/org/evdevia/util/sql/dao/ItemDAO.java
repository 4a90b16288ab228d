/*
 * Maps item rows to Item objects for the tests. Reads take id and then name; writes bind name
 * alone or id and then name, following the insert column list that the constructor picks from
 * writeId. The three name queries share one condition with a single bind marker, which each caller
 * fills as parameter 1.
 */
package org.evdevia.util.sql.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.evdevia.util.sql.SQLDialect;
import org.evdevia.util.sql.SQLStatementGenerator;
import org.evdevia.util.sql.criteria.SQLCondition;
import org.evdevia.util.sql.criteria.SQLOrder;
import org.evdevia.util.sql.criteria.SQLValue;

/**
 * The test's DAO over item(id, name): with writeId, ids come from the DAO (an IdGenerator), else
 * from the database.
 */
public class ItemDAO extends AbstrIdDAO<Item> {
	private final boolean writeId;

	public ItemDAO(String threadLocalKey, boolean writeId) {
		// Both column arrays must stay in step with the two fill methods below, which read and
		// bind by position.
		super(Item.class, "id", "item", new String[] { "id", "name" },
				writeId ? new String[] { "id", "name" } : new String[] { "name" });
		this.writeId = writeId;
		setThreadLocalKey(threadLocalKey);
		setGenerator(new SQLStatementGenerator(SQLDialect.H2));
	}

	@Override
	protected Item fillDtoFromResultSet(ResultSet rs) throws SQLException {
		return new Item(rs.getLong(1), rs.getString(2));
	}

	@Override
	protected void fillPreparedStatementFromDto(PreparedStatement st, Item dto) throws SQLException {
		int i = 1;
		// Parameter positions follow the written column list: with writeId, id is 1 and name is 2;
		// without it, name is 1.
		if (writeId)
			st.setLong(i++, dto.getId());
		st.setString(i, dto.getName());
	}

	private static SQLCondition nameLike() {
		return SQLCondition.eq(SQLValue.tableColumn("item", "name"), SQLValue.INSERT_VALUE);
	}

	public List<Item> byName(String name, int offset, int count) {
		return getSubList(nameLike(), ps -> ps.setString(1, name),
				new SQLOrder[] { new SQLOrder(SQLValue.tableColumn("item", "id"), false) }, offset, count);
	}

	public long countByName(String name) {
		return getListSize(nameLike(), ps -> ps.setString(1, name));
	}

	public Item uniqueByName(String name) {
		// The full select is built for the condition and name is bound at position 1; the tests
		// show that no match gives null and several matches throw DAOException.
		return getUniqueWithSql(getSelectSqlForCondition(nameLike()), ps -> ps.setString(1, name));
	}
}
