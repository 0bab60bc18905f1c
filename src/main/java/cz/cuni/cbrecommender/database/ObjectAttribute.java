/*
 * Describes an object attribute: its name, the objects-table column that holds it, and its weight.
 * The constructor chosen fixes the kind. Those taking a rounding make it NUMERIC. The others make
 * it NOMINAL and leave the rounding at 0.
 */
package cz.cuni.cbrecommender.database;

/**
 * 
 * Description of object attribute
 *
 */
public class ObjectAttribute {
	
	private String name;
	private AttributeType type;
	/** database table column name */
	private String columnName;
	/** rounding for numeric attributes */
	private int rounding;
	/** weight of attribute; default value is 1.0 */
	private double weight = 1.0;
	
	public ObjectAttribute(String name, String columnName, int rounding) {
		this.name = name;
		this.type = AttributeType.NUMERIC;
		this.columnName = columnName;
		this.rounding = rounding;
	}
	
	public ObjectAttribute(String name, String columnName, int rounding, double weight) {
		this.name = name;
		this.type = AttributeType.NUMERIC;
		this.columnName = columnName;
		this.rounding = rounding;
		this.weight = weight;
	}
	
	/**
	 * Rounding keeps its default 0 and weight its default 1.0.
	 */
	public ObjectAttribute(String name, String columnName) {
		this.name = name;
		this.type = AttributeType.NOMINAL;
		this.columnName = columnName;
	}
	
	public ObjectAttribute(String name, String columnName, double weight) {
		this.name = name;
		this.type = AttributeType.NOMINAL;
		this.columnName = columnName;
		this.weight = weight;
	}
	
	public String getName() {
		return this.name;
	}
	
	public AttributeType getType() {
		return this.type;
	}
	
	/**
	 * Always qualifies with the objects table name, for example rc_objects.genre_id, so the column
	 * must belong to that table.
	 */
	public String getFullColumnName() {
		return ObjectsTable.getTableName()+"."+columnName;
	}
	
	public String getShortColumnName() {
		return columnName;
	}
	
	public int getRounding() {
		return this.rounding;
	}
	
	public double getWeight() {
		return weight;
	}

}
