/*
 * Names one table column with its data type and table, and joins the table and column names into a
 * qualified name.
 */
package cz.cuni.cbrecommender.database;

/**
 * 
 * Table Column
 *
 */
public class Column {
	
	private String columnName;
	private DataType dataType;
	private String tableName;
	
	public Column(String name, DataType dataType, String tableName) {
		this.columnName = name;
		this.dataType = dataType;
		this.tableName = tableName;
	}
	
	/**
	 * Gives "table.column", for example rc_objects_rating.user_id.
	 */
	public String getFullName() {
		return this.tableName+"."+this.columnName;
	}
	
	public String getShortName() {
		return this.columnName;
	}
	
	public DataType getDataType() {
		return this.dataType;
	}

}
