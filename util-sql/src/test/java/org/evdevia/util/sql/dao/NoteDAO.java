/*
 * DAO for note(id, text) with String ids; Note is a bare holder without setText. Both fill methods
 * read and bind by column position, id first and then text.
 */
package org.evdevia.util.sql.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.evdevia.util.sql.SQLDialect;
import org.evdevia.util.sql.SQLStatementGenerator;

/**
 * The test's DAO over note(id, text) with String ids.
 */
public class NoteDAO extends AbstrIdDAO<NoteDAO.Note> {
	public static class Note {
		private String id;
		private String text;

		public Note() {
		}

		public Note(String id, String text) {
			this.id = id;
			this.text = text;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getText() {
			return text;
		}
	}

	public NoteDAO(String threadLocalKey) {
		// The id-then-text column order given here is the order that the positions in both fill
		// methods depend on.
		super(Note.class, "id", "note", "id", "text");
		setThreadLocalKey(threadLocalKey);
		setGenerator(new SQLStatementGenerator(SQLDialect.H2));
	}

	@Override
	protected Note fillDtoFromResultSet(ResultSet rs) throws SQLException {
		return new Note(rs.getString(1), rs.getString(2));
	}

	@Override
	protected void fillPreparedStatementFromDto(PreparedStatement st, Note dto) throws SQLException {
		st.setString(1, dto.getId());
		st.setString(2, dto.getText());
	}
}
