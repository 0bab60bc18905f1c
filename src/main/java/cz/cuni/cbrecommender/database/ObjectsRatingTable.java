/*
 * Holds the fixed layout of the ratings table: its name and one Column per field. The user-group
 * query builds its SQL from these instead of from literal names.
 */
package cz.cuni.cbrecommender.database;

public class ObjectsRatingTable {
	
	private static final String TABLE_NAME = "rc_objects_rating";
	
	/**
	 * Each Column is built once as a static constant. Every getter returns the same shared
	 * instance, and each carries this table's name for qualified names.
	 */
	private static final Column ID_COLUMN = new Column("id", DataType.INTEGER, TABLE_NAME);
	private static final Column USER_ID_COLUMN = new Column("user_id", DataType.INTEGER, TABLE_NAME);
	private static final Column OBJECT_ID_COLUMN = new Column("object_id", DataType.INTEGER, TABLE_NAME);
	private static final Column RATING_COLUMN = new Column("rating", DataType.DOUBLE, TABLE_NAME);
	private static final Column DATE_COLUMN = new Column("date", DataType.DATE, TABLE_NAME);
	
	public static String getTableName() {
		return TABLE_NAME;
	}
	
	public static Column getIdColumn() {
		return ID_COLUMN;
	}

	public static Column getUserIdColumn() {
		return USER_ID_COLUMN;
	}

	public static Column getObjectIdColumn() {
		return OBJECT_ID_COLUMN;
	}

	public static Column getRatingColumn() {
		return RATING_COLUMN;
	}

	public static Column getDateColumn() {
		return DATE_COLUMN;
	}
	
}
