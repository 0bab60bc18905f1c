package cz.cuni.cbrecommender.ratings;

import static cz.cuni.cbrecommender.TestData.column;
import static cz.cuni.cbrecommender.TestData.sql;
import static cz.cuni.cbrecommender.TestData.value;
import static org.junit.Assert.assertEquals;

import cz.cuni.cbrecommender.TestData;
import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.util.DataPreparation;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class RatingManagerTest {

	private static final double DELTA = 1e-9;

	@Before
	public void setUp() throws Exception {
		TestData.clear();
		// 40 words each: a reading norm of 10 s
		sql("INSERT INTO rc_objects (id, name, description) SELECT g, 'Book', repeat('word ', 39) FROM generate_series(1, 4) g");
	}

	private static void event(int userId, int objectId, int actionId, double value, String sessionId) throws Exception {
		sql("INSERT INTO rc_implicit_feedback (user_id, object_id, action_id, value, session_id, date) VALUES ("
				+ userId + ", " + objectId + ", " + actionId + ", " + value + ", '" + sessionId + "', '2026-01-0" + objectId + " 10:00:00')");
	}

	private static double rating(int objectId) throws Exception {
		return Double.parseDouble(value("SELECT rating FROM rc_objects_rating WHERE user_id = 1 AND object_id = " + objectId));
	}

	@Test
	public void computesARatingForEveryPairByTheFormula() throws Exception {
		// mean of time on page 0.5, no actions 0 and scrolling 0.5
		event(1, 1, 1, 5, "s1");
		event(1, 1, 3, 0.25, "s1");
		// a copy: 2/3 + 1/3 of the mean of 1, 0 and 1
		event(1, 2, 4, 1, "s1");
		event(1, 2, 1, 20, "s1");
		event(1, 2, 3, 1, "s1");
		// a completed order
		event(1, 3, 5, 1, "s1");
		// an opening from search: 2/3 + 1/3 of a zero mean
		event(1, 4, 6, 1, "s1");

		new RatingManager().computeAllRatings();

		assertEquals(10.0 / 3, rating(1), DELTA);
		assertEquals((2.0 / 3 + 2.0 / 9) * 10, rating(2), DELTA);
		assertEquals(10.0, rating(3), DELTA);
		assertEquals(20.0 / 3, rating(4), DELTA);
		assertEquals("2026-01-01 10:00:00", value("SELECT to_char(date, 'YYYY-MM-DD HH24:MI:SS') FROM rc_objects_rating WHERE object_id = 1"));

		// the stored rating is updated, not repeated
		event(1, 1, 5, 1, "s2");
		new RatingManager().computeAllRatings();
		assertEquals(10.0, rating(1), DELTA);
		assertEquals(Arrays.asList("4"), column("SELECT COUNT(*) FROM rc_objects_rating"));
	}

	@Test
	public void computesTheComponentRatings() throws Exception {
		// actions per second of user 1: 0.2, 0.5 and 0.8; user 2 does 8 actions on object 1
		event(1, 1, 1, 10, "s1");
		event(1, 1, 2, 2, "s1");
		event(1, 2, 1, 10, "s1");
		event(1, 2, 2, 5, "s1");
		event(1, 3, 1, 10, "s1");
		event(1, 3, 2, 8, "s1");
		event(2, 1, 2, 8, "s1");
		event(3, 1, 1, 5, "s1");
		// scrolling sums 0.4 and 0.2 in two sessions: 0.3 on average
		event(1, 4, 3, 0.2, "s1");
		event(1, 4, 3, 0.2, "s1");
		event(1, 4, 3, 0.2, "s2");

		try (Connection con = DatabaseConnection.connectToDB()) {
			// the first rating counts the words that are not stored yet: 5 s of a 10 s norm
			assertEquals(0.5, TimeOnPageRating.getRatingByLinear(con, "3", "1"), DELTA);
			assertEquals("40", value("SELECT words_number FROM rc_objects WHERE id = 1"));
			assertEquals(1.0, TimeOnPageRating.getRatingByLinear(con, "1", "1"), DELTA);
			assertEquals(0.5, TimeOnPageRating.getRatingByArctan(con, "3", "1"), DELTA);
			assertEquals(Math.atan(5) / Math.PI + 0.5, TimeOnPageRating.getRatingByArctan(con, "1", "1"), DELTA);

			// against the median of 5 actions in 10 s
			assertEquals(0.2 / 0.5, NumberOfActionsRating.getRatingByMedian(con, "1", "1"), DELTA);
			assertEquals(1.0, NumberOfActionsRating.getRatingByMedian(con, "1", "3"), DELTA);
			// expected 5.75 + (5 - 5.75) + (5 - 5.75) = 4.25 actions
			assertEquals(2 / 4.25, NumberOfActionsRating.getRatingByBiases(con, "1", "1"), DELTA);
			assertEquals(1.0, NumberOfActionsRating.getRatingByBiases(con, "1", "3"), DELTA);

			assertEquals(0.6, ScrollingRating.getRating(con, "1", "4"), DELTA);
			assertEquals(0.0, CopyTextRating.getRating(con, "1", "4"), DELTA);
			assertEquals(0.0, CompliteTheOrderRating.getRating(con, "1", "4"), DELTA);
			assertEquals(0.0, OpeningFromSearchRating.getRating(con, "1", "4"), DELTA);
		}
	}

	@Test
	public void storesTheWordsNumberOfEveryObject() throws Exception {
		sql("INSERT INTO rc_objects (id, name, description) VALUES (5, 'Red fox', 'Runs, jumps; sleeps.')");

		DataPreparation.storeObjectWordsNumber();

		assertEquals(Arrays.asList("40", "40", "40", "40", "5"), column("SELECT words_number FROM rc_objects ORDER BY id"));
	}

}
