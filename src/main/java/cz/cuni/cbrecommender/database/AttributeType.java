/*
 * Marks an object attribute as numeric or nominal; ObjectsTable filters attributes by it.
 */
package cz.cuni.cbrecommender.database;

public enum AttributeType {
	
	NUMERIC,
	NOMINAL;

}
