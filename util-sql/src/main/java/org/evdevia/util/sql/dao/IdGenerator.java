/*
 * Supplies new ids one at a time, each returned as a Long.
 */
package org.evdevia.util.sql.dao;

public interface IdGenerator {
    
    Long generateNext();

}
