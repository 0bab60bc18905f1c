/*
 * Lists the value types that a Column can declare for its database column.
 */
package cz.cuni.cbrecommender.database;

public enum DataType {
	
	STRING, INTEGER, DOUBLE, DATE, BOOLEAN;

}
