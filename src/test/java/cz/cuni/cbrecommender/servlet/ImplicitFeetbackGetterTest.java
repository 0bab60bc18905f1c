/*
 * Posts feedback events to the servlet as user 1 and reads rc_implicit_feedback back in id order.
 * A second event with the same object, action and session replaces the stored value instead of
 * adding a row. A request with an empty or missing field stores nothing.
 */
package cz.cuni.cbrecommender.servlet;

import static cz.cuni.cbrecommender.TestData.call;
import static cz.cuni.cbrecommender.TestData.column;
import static cz.cuni.cbrecommender.TestData.connections;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.cuni.cbrecommender.TestData;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ImplicitFeetbackGetterTest {

	private final ImplicitFeetbackGetter servlet = new ImplicitFeetbackGetter();

	/**
	 * Each row is joined into one line so that a list of strings can check all fields at once.
	 */
	private static final String EVENTS =
			"SELECT user_id || ' ' || object_id || ' ' || action_id || ' ' || value || ' ' || session_id"
			+ " FROM rc_implicit_feedback ORDER BY id";

	@Before
	public void setUp() throws Exception {
		TestData.clear();
	}

	private void send(String objectId, String value, String action, String sessionId) throws Exception {
		call(servlet, "objectId", objectId, "value", value, "action", action, "sessionId", sessionId, "userId", "1");
	}

	@Test
	public void storesAnEventAndUpdatesTheSameActionOnTheSameObjectInTheSession() throws Exception {
		// The count is taken before any request, so a connection left open by the servlet shows as
		// growth.
		int connections = connections();
		send("3", "20", "1", "s1");
		assertEquals(Arrays.asList("1 3 1 20 s1"), column(EVENTS));

		send("3", "45", "1", "s1");
		// The value 45 replaces 20 in the same row; no second row appears.
		assertEquals(Arrays.asList("1 3 1 45 s1"), column(EVENTS));

		// another action, another object or another session makes a new row
		send("3", "2", "2", "s1");
		send("4", "10", "1", "s1");
		send("4", "15", "1", "s2");
		// Ordering by id keeps the updated first row first, ahead of the three rows added later.
		assertEquals(Arrays.asList("1 3 1 45 s1", "1 3 2 2 s1", "1 4 1 10 s1", "1 4 1 15 s2"), column(EVENTS));
		// every request closes its connection
		assertTrue(connections() <= connections);
	}

	@Test
	public void storesNothingWhenAFieldIsEmptyOrMissing() throws Exception {
		send("3", "", "1", "s1");
		// A null session id is rejected just like the empty value above.
		send("3", "20", "1", null);
		assertEquals(0, column(EVENTS).size());
	}

}
