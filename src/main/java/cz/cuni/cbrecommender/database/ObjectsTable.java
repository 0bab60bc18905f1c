/*
 * Holds the layout of the objects table: its id and word-count columns, the text columns name and
 * description, and the attributes used in experiments. ATTRIBUTES is a public, reassignable static
 * array, and ExperimentLauncher overwrites it for each attribute combination. getAttributes,
 * getNominalAttributes and getNumericAttributes therefore all reflect whatever array was last
 * assigned.
 */
package cz.cuni.cbrecommender.database;

import java.util.LinkedList;
import java.util.List;

public class ObjectsTable {
	
	private static final String TABLE_NAME = "rc_objects";
	
	private static final Column ID_COLUMN = new Column("id", DataType.INTEGER, TABLE_NAME);
	private static final Column WORDS_NUMBER_COLUMN = new Column("words_number", DataType.INTEGER, TABLE_NAME);
	
	private static final Column NAME = new Column("name", DataType.STRING, TABLE_NAME);
	private static final Column DESCRIPTION = new Column("description", DataType.STRING, TABLE_NAME);
	private static final Column[] TEXT_COLUMNS = { NAME, DESCRIPTION };

	/**
	 * Genre and author are nominal, and author weighs 1.2 against the default 1.0. Price is
	 * numeric with rounding 100 and weight 1.0.
	 */
	private static final ObjectAttribute GENRE_ATTRIBUTE = new ObjectAttribute(
			"genre", "genre_id");
	private static final ObjectAttribute AUTHOR_ATTRIBUTE = new ObjectAttribute(
			"author", "author_id", 1.2);
	private static final ObjectAttribute PRICE_ATTRIBUTE = new ObjectAttribute(
			"price", "price", 100);
	public static ObjectAttribute[] ATTRIBUTES = { GENRE_ATTRIBUTE,
			AUTHOR_ATTRIBUTE, PRICE_ATTRIBUTE };

	public static Column[] getAllTextColumns() {
		return TEXT_COLUMNS;
	}

	public static ObjectAttribute[] getAttributes() {
		return ATTRIBUTES;
	}

	/**
	 * Builds a new list on each call by filtering getAttributes() and keeps array order. With the
	 * default array it yields genre and author, and getNumericAttributes yields price.
	 */
	public static List<ObjectAttribute> getNominalAttributes() {
		List<ObjectAttribute> nomAttrs = new LinkedList<ObjectAttribute>();
		for (ObjectAttribute oa : getAttributes()) {
			if (oa.getType().equals(AttributeType.NOMINAL)) {
				nomAttrs.add(oa);
			}
		}
		return nomAttrs;
	}

	public static List<ObjectAttribute> getNumericAttributes() {
		List<ObjectAttribute> numAttrs = new LinkedList<ObjectAttribute>();
		for (ObjectAttribute oa : getAttributes()) {
			if (oa.getType().equals(AttributeType.NUMERIC)) {
				numAttrs.add(oa);
			}
		}
		return numAttrs;
	}

	public static Column getIdColumn() {
		return ID_COLUMN;
	}

	public static Column getWordsNumberColumn() {
		return WORDS_NUMBER_COLUMN;
	}

	public static String getTableName() {
		return TABLE_NAME;
	}
	
}
