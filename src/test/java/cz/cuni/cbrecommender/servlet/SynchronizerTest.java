/*
 * Sends object data to the Synchronizer servlet and reads rc_objects back. Column names come as
 * comma-separated lists and their values are split on " ;@; ". A later request for the same id
 * changes only the columns it names, and removed = true sets the flag. Requests with an unknown
 * column, mismatched counts, an empty id or a missing list leave the table unchanged.
 */
package cz.cuni.cbrecommender.servlet;

import static cz.cuni.cbrecommender.TestData.call;
import static cz.cuni.cbrecommender.TestData.column;
import static cz.cuni.cbrecommender.TestData.connections;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.cuni.cbrecommender.TestData;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SynchronizerTest {

	private final Synchronizer servlet = new Synchronizer();

	@Before
	public void setUp() throws Exception {
		TestData.clear();
	}

	private void send(String objectId, String textColumns, String textValues, String attributes,
			String attributeValues, String removed) throws Exception {
		call(servlet, "objectId", objectId, "text_columns", textColumns, "text_values", textValues,
				"attributes", attributes, "attribute_values", attributeValues, "removed", removed);
	}

	private List<String> objects() throws Exception {
		// concat_ws skips null columns, so unset fields drop out of the line; "5 Red fox 250" has
		// no description, genre or author.
		return column("SELECT concat_ws(' ', id, name, description, genre_id, author_id, price, removed)"
				+ " FROM rc_objects ORDER BY id");
	}

	@Test
	public void addsUpdatesAndRemovesAnObject() throws Exception {
		int connections = connections();
		send("5", "name, description", "Red fox ;@; Runs", "genre_id, author_id, price", "1 ;@; 2 ;@; 250", null);
		assertEquals(Arrays.asList("5 Red fox Runs 1 2 250"), objects());

		send("5", "name", "Blue fox", "price", "300", null);
		// Only name and price change; the description, genre and author stay from the first
		// request.
		assertEquals(Arrays.asList("5 Blue fox Runs 1 2 300"), objects());

		send("5", "name", "Blue fox", "price", "300", "true");
		// PostgreSQL prints the boolean true as "t".
		assertEquals(Arrays.asList("5 Blue fox Runs 1 2 300 t"), objects());
		// every request closes its connection
		assertTrue(connections() <= connections);
	}

	@Test
	public void changesNothingForUnknownColumnsOrIncompleteRequests() throws Exception {
		send("5", "name", "Red fox", "price", "250", null);

		// A column list naming anything other than a known column is refused as a whole.
		send("5", "name; DROP TABLE rc_users", "Blue fox", "price", "300", null);
		send("6", "name", "Cat", "colour", "black", null);
		// Two text values for one named column are a count mismatch.
		send("6", "name", "Cat ;@; Dog", "price", "300", null);
		send("", "name", "Cat", "price", "300", null);
		send("6", "name", "Cat", null, "300", null);
		// Only the first request was applied, so every later request changed nothing.
		assertEquals(Arrays.asList("5 Red fox 250"), objects());
	}

}
