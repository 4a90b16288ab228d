/*
 * Stand-in for IPersistent of the maker's persistence API library, which no registry serves:
 * only the members that util-sql calls.
 */
package org.evdevia.persistence.api.dto;

/**
 * An entity with a numeric id.
 */
public interface IPersistent {
	Long getId();

	void setId(Long id);
}
