/*
 * Holds the database schema version as one shared constant, currently 12.
 */
package com.obderex.db.schema;

public class Schema {
	public static final Integer DB_VERSION = 12;
}
