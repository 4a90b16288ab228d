/*
 * Plain mutable test entity for item(id, name), with its Long id taken from the IPersistent
 * contract; the tests create items with a null id so that a DAO sets it.
 */
package org.evdevia.util.sql.dao;

import org.evdevia.persistence.api.dto.IPersistent;

public class Item implements IPersistent {
	private Long id;
	private String name;

	public Item() {
	}

	public Item(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return id + ":" + name;
	}
}
