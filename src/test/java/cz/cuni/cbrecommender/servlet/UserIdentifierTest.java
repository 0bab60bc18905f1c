package cz.cuni.cbrecommender.servlet;

import static cz.cuni.cbrecommender.TestData.call;
import static cz.cuni.cbrecommender.TestData.column;
import static cz.cuni.cbrecommender.TestData.connections;
import static cz.cuni.cbrecommender.TestData.sql;
import static cz.cuni.cbrecommender.TestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.cuni.cbrecommender.TestData;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class UserIdentifierTest {

	private final UserIdentifier servlet = new UserIdentifier();

	@Before
	public void setUp() throws Exception {
		TestData.clear();
	}

	@Test
	public void identifiesVisitorsByCookie() throws Exception {
		assertEquals("1", call(servlet, "cookie", "ErrorValue", "user_ip", "10.0.0.1", "user_agent", "firefox"));
		// the servlet keeps one connection for the recommendations, made by the first request
		int connections = connections();
		sql("INSERT INTO rc_recommended_objects (user_id, object_id, possible_rating) VALUES (1, 7, 9), (1, 8, 8)");

		// a known cookie keeps the user and takes the visitor's new ip and agent
		assertEquals("1 7 8", call(servlet, "cookie", "1", "user_ip", "10.0.0.2", "user_agent", "chrome"));
		assertEquals("10.0.0.2 chrome", value("SELECT ip || ' ' || user_agent FROM rc_users WHERE id = 1"));

		// an unknown cookie makes a new user
		assertEquals("2", call(servlet, "cookie", "99", "user_ip", "10.0.0.3", "user_agent", "chrome"));
		assertTrue(connections() <= connections);
	}

	@Test
	public void identifiesVisitorsWithoutCookieByIpAndAgent() throws Exception {
		assertEquals("1", call(servlet, "user_ip", "10.0.0.1", "user_agent", "firefox"));
		sql("INSERT INTO rc_recommended_objects (user_id, object_id, possible_rating) VALUES (1, 7, 9)");
		assertEquals("1 7", call(servlet, "user_ip", "10.0.0.1", "user_agent", "firefox", "cookie", ""));

		// two users behind the same ip and agent: not identified, unless cookies can tell them apart
		sql("INSERT INTO rc_users (ip, user_agent) VALUES ('10.0.0.1', 'firefox')");
		assertEquals("Not identify", call(servlet, "user_ip", "10.0.0.1", "user_agent", "firefox"));
		assertEquals("3", call(servlet, "user_ip", "10.0.0.1", "user_agent", "firefox", "cookie_enabled", "true"));
	}

	@Test
	public void ratesTheViewedObjectAndStoresTheTopTen() throws Exception {
		sql("INSERT INTO rc_users (ip, user_agent) VALUES ('10.0.0.1', 'firefox')",
			"INSERT INTO rc_objects (id, name, description, genre_id, author_id, price)"
				+ " SELECT g, 'Book', 'Text', 1, g, 100 FROM generate_series(1, 13) g",
			"INSERT INTO rc_implicit_feedback (user_id, object_id, action_id, value, session_id, date)"
				+ " VALUES (1, 1, 5, 1, 's1', '2026-01-01 10:00:00')");

		assertEquals("1", call(servlet, "session_user_id", "1", "object_id", "1"));

		assertEquals("10", value("SELECT rating FROM rc_objects_rating WHERE user_id = 1 AND object_id = 1"));
		// the genre of object 1 is rated 10, and 12 objects share it
		assertEquals(10, column("SELECT object_id FROM rc_recommended_objects WHERE user_id = 1").size());
		assertEquals(Arrays.asList("1"), column("SELECT DISTINCT user_id FROM rc_recommended_objects"));
	}

}
