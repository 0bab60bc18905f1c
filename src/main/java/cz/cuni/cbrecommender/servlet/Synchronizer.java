/*
 * Creates, updates or flags as removed one row of the objects table, based on a single request.
 * doGet splits comma-separated column lists and " ;@; "-separated value lists, and requires each
 * list of names to have the same count as its values. synchronizeData then checks whether the id
 * exists: an existing row is either marked removed or updated, and an unknown id is inserted.
 * Column names are placed into the SQL text, so addObject and updateObject first pass them through
 * checkColumns, which compares them with the table's real columns. SQL errors produce status 500;
 * in every case the body is empty.
 */
package cz.cuni.cbrecommender.servlet;

import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.database.ObjectsTable;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/Synchronizer")
public class Synchronizer extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
	    response.setHeader("Cache-control", "no-cache, no-store");
	    response.setHeader("Pragma", "no-cache");
	    response.setHeader("Expires", "-1");
	    response.setHeader("Access-Control-Allow-Origin", "*");
	    response.setHeader("Access-Control-Allow-Methods", "POST");
	    response.setHeader("Access-Control-Allow-Headers", "Content-Type");
	    response.setHeader("Access-Control-Max-Age", "86400");

		String objectId = request.getParameter("objectId");
		String textColumnsInit = request.getParameter("text_columns");
		String textValuesInit = request.getParameter("text_values");
		String attributesInit = request.getParameter("attributes");
		String attributeValuesInit = request.getParameter("attribute_values");
		String removedInit = request.getParameter("removed");
		// parseBoolean gives true only for "true" in any letter case; a missing or other value
		// means false.
		boolean removed = Boolean.parseBoolean(removedInit);
		// Example: text_columns "title, body" becomes ["title", "body"], and text_values "Foo ;@;
		// Bar" becomes ["Foo", "Bar"]. Separators must match exactly, spaces included, so
		// "title,body" stays one entry and is later rejected by checkColumns.
		String[] textColumns = parseData(textColumnsInit, ", ");
		String[] attributes = parseData(attributesInit, ", ");
		String[] textValues = parseData(textValuesInit, " ;@; ");
		String[] attributeValues = parseData(attributeValuesInit, " ;@; ");
		// All four lists must be present, though they may be empty, and counts must pair up. A
		// mismatch skips the work silently and still returns an empty response.
		boolean allData = objectId != null && textColumns != null && attributes != null && textValues != null && attributeValues != null
							&& !objectId.equals("") && textColumns.length == textValues.length 
							&& attributes.length == attributeValues.length;
		if (allData) {
			try {
				synchronizeData(objectId, textColumnsInit, attributesInit, removed, 
										textColumns, attributes, textValues, attributeValues);
			} catch (SQLException e) {
				e.printStackTrace();
				// The status is 500, but the body stays empty.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		out.close();
	}

	private void synchronizeData(String objectId,
									String textColumnsInit, String attributesInit, boolean removed,
									String[] textColumns, String[] attributes, 
									String[] textValues, String[] attributeValues) throws SQLException {
		try (Connection con = DatabaseConnection.connectToDB()) {
			String getObjectId = "SELECT " + ObjectsTable.getIdColumn().getShortName() 
					+ " FROM " + ObjectsTable.getTableName() 
					+ " WHERE " + ObjectsTable.getIdColumn().getShortName() + " = ?";
			PreparedStatement statement = con.prepareStatement(getObjectId);
			statement.setString(1, objectId);
			ResultSet rs = statement.executeQuery();
			// isBeforeFirst is true only when the query returned at least one row, meaning the id
			// already exists.
			if (rs.isBeforeFirst()) {
				if (removed) {
					markObjectAsRemoved(con, removed, objectId);
				}
				else {
					updateObject(con, textColumns, attributes, textValues, attributeValues, objectId);
				}
			}
			else {
				// An unknown id is inserted even when removed is true; the removed flag is not
				// written on this path.
				addObject(con, textColumnsInit, attributesInit, textValues, attributeValues, objectId);
			}
		}
	}
	
	private void addObject(Connection con, String textColumnsInit, String attributesInit, 
							String[] textValues, String[] attributeValues, String objectId) throws SQLException {
		// The raw strings are split again here, which gives the same arrays doGet built. Positions
		// in these arrays must still line up with the value arrays.
		String[] textColumns = checkColumns(con, parseData(textColumnsInit, ", "));
		String[] attributes = checkColumns(con, parseData(attributesInit, ", "));
		// The id column comes first, so there is one more placeholder than there are names.
		// Example: two text columns and one attribute give four columns and "(?, ?, ?, ?)".
		StringBuilder columnsBuilder = new StringBuilder(ObjectsTable.getIdColumn().getShortName());
		StringBuilder placeholdersBuilder = new StringBuilder("?");
		for (int i = 0; i < textColumns.length; i++) {
			columnsBuilder.append(", ").append(textColumns[i]);
			placeholdersBuilder.append(", ?");
		}
		for (int i = 0; i < attributes.length; i++) {
			columnsBuilder.append(", ").append(attributes[i]);
			placeholdersBuilder.append(", ?");
		}
		
		String insertTableSQL = "INSERT INTO  " + ObjectsTable.getTableName() 
				+ "(" + columnsBuilder.toString() + ") "
				+ "VALUES" + "(" + placeholdersBuilder.toString() + ")";
		PreparedStatement statement = con.prepareStatement(insertTableSQL);
		// Binding follows the column order: objectId at 1, then text values from 2, then attribute
		// values. This relies on the equal counts checked in doGet.
		int index = 1;
		statement.setString(index++, objectId);
		for (int i = 0; i < textValues.length; i++) {
			statement.setString(index++, textValues[i]);
		}
		for (int i = 0; i < attributeValues.length; i++) {
			statement.setString(index++, attributeValues[i]);
		}
		statement.executeUpdate(); 
	}

	private String[] checkColumns(Connection con, String[] columns) throws SQLException {
		Set<String> known = new HashSet<String>();
		Statement statement = con.createStatement();
		// WHERE 1 = 0 returns no rows, but the metadata still lists every column of the table.
		ResultSet rs = statement.executeQuery("SELECT * FROM " + ObjectsTable.getTableName() + " WHERE 1 = 0");
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			// Names are lowercased with Locale.ROOT on both sides, so matching ignores case
			// whatever the server's locale is.
			known.add(meta.getColumnName(i).toLowerCase(Locale.ROOT));
		}
		rs.close();
		statement.close();
		// The result keeps the input's length and order, so each name still pairs with its value.
		// Names are trimmed but keep their original case.
		String[] checked = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i].trim();
			if (!known.contains(column.toLowerCase(Locale.ROOT))) {
				// A single unknown name aborts the whole sync before any row is written.
				throw new SQLException("Unknown column: " + column);
			}
			checked[i] = column;
		}
		return checked;
	}

	private void updateObject(Connection con, String[] textColumns, String[] attributes, String[] textValues, String[] attributeValues,
			String objectId) throws SQLException {
		String[] checkedTextColumns = checkColumns(con, textColumns);
		String[] checkedAttributes = checkColumns(con, attributes);
		StringBuilder setTextBuilder = new StringBuilder();
		for (int i = 0; i < checkedTextColumns.length; i++) {
			if (setTextBuilder.length() > 0) {
				setTextBuilder.append(", ");
			}
			setTextBuilder.append(checkedTextColumns[i])
						  .append(" = ?");
		}
		StringBuilder setAttributesBuilder = new StringBuilder();
		for (int i = 0; i < checkedAttributes.length; i++) {
			if (setAttributesBuilder.length() > 0) {
				setAttributesBuilder.append(", ");
			}
			setAttributesBuilder.append(checkedAttributes[i])
							    .append(" = ?");
		}
		// The extra comma joins the two lists only when both are non-empty. Example: "SET title =
		// ?, body = ?,color = ? WHERE id = ?".
		String updateRowSQL = "UPDATE " + 
				ObjectsTable.getTableName() + " SET " + setTextBuilder.toString()
				+ (setTextBuilder.length() > 0 && setAttributesBuilder.length() > 0 ? "," : "") + setAttributesBuilder.toString() 
				+ " WHERE id = ?";
		PreparedStatement statement = con.prepareStatement(updateRowSQL);
		int index = 1;
		for (int i = 0; i < textValues.length; i++) {
			statement.setString(index++, textValues[i]);
		}
		for (int i = 0; i < attributeValues.length; i++) {
			statement.setString(index++, attributeValues[i]);
		}
		// objectId binds the last placeholder, at position text count + attribute count + 1.
		statement.setString(index, objectId);
		statement.executeUpdate();
	}

	private void markObjectAsRemoved(Connection con, boolean removed, String objectId) throws SQLException {
		// Only the removed column is changed; removed is always true here because it is the only
		// case in which the caller gets here.
		String updateRowSQL = "UPDATE " + 
				ObjectsTable.getTableName() + " SET removed = ?"
				+ " WHERE id = ?";
		PreparedStatement statement = con.prepareStatement(updateRowSQL);
		statement.setBoolean(1, removed);
		statement.setString(2, objectId);
		statement.executeUpdate();
	}

	// Missing parameters yield null so that doGet can reject the request; an empty one is an empty list.
	private String[] parseData(String data, String separator) {
		if (data == null) {
			return null;
		}
		if (data.isEmpty()) {
			return new String[0];
		}
		// split treats the separator as a regex and drops trailing empty strings. For example,
		// "Foo ;@; " yields ["Foo"], so a trailing empty value disappears and can cause a count
		// mismatch.
		return data.split(separator);
	}
	
	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		doGet(request, response);
	}
}
