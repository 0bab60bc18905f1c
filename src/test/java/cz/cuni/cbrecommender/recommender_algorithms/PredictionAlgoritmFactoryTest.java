/*
 * Checks PredictionAlgoritmFactory for user 1, the only user made by setUp. prediction stores the
 * top N candidates in rc_recommended_objects, which STORED reads back, while testPrediction
 * returns its candidates as RecommendedObject lists. One test covers the attribute-based local
 * algorithm and one covers a nominal and a numeric Weka learner.
 */
package cz.cuni.cbrecommender.recommender_algorithms;

import static cz.cuni.cbrecommender.TestData.column;
import static cz.cuni.cbrecommender.TestData.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.cuni.cbrecommender.TestData;
import cz.cuni.cbrecommender.recommender_algorithms.data.RecommendedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PredictionAlgoritmFactoryTest {

	private final PredictionAlgoritmFactory factory = new PredictionAlgoritmFactory();

	/**
	 * Each stored row becomes the text "id rating", rounded to three places and ordered highest
	 * first, so whole rows can be compared as strings.
	 */
	private static final String STORED = "SELECT object_id || ' ' || round(possible_rating::numeric, 3)"
			+ " FROM rc_recommended_objects WHERE user_id = 1 ORDER BY possible_rating DESC";

	@Before
	public void setUp() throws Exception {
		TestData.clear();
		sql("INSERT INTO rc_users (ip, user_agent) VALUES ('10.0.0.1', 'firefox')");
	}

	private static List<String> ids(List<RecommendedObject> predictions) {
		List<String> ids = new ArrayList<String>();
		for (RecommendedObject ro : predictions) {
			ids.add(ro.getObjectId());
		}
		return ids;
	}

	@Test
	public void localRatingBasedAlgorithmScoresUnratedObjectsByTheirAttributes() throws Exception {
		// genre, author (weight 1.2), price (rounded down to 100s)
		sql("INSERT INTO rc_objects (id, genre_id, author_id, price, removed) VALUES (1, 1, 1, 150, NULL),"
				+ " (2, 2, 2, 950, NULL), (3, 1, 1, 120, NULL), (4, 2, 2, 990, false), (5, 1, 3, 500, NULL),"
				+ " (6, 3, 3, 700, NULL), (7, 1, 1, 120, true)",
			"INSERT INTO rc_objects_rating (user_id, object_id, rating, date) VALUES"
				+ " (1, 1, 10, '2026-01-01'), (1, 2, 2, '2026-01-02')");

		// With N = 2 only objects 3 and 5 are stored. Object 7 would score like object 3 but is
		// marked removed, and object 6 shares no genre, author or price band with a rated object.
		factory.prediction("1", RecommenderAlgorithmEnum.LOK_RATING_BASED, 2);

		// (10 + 10 * 1.2 + 10) / 3, then an unknown author and price count as 4: (10 + 4 * 1.2 + 4) / 3
		assertEquals(Arrays.asList("3 10.667", "5 6.267"), column(STORED));
		// Object 4 shares genre 2, author 2 and the 900 band with object 2, which is rated 2, so
		// it scores (2 + 2 * 1.2 + 2) / 3 = 2.133 and comes third.
		assertEquals(Arrays.asList("3", "5", "4"),
				ids(factory.testPrediction("1", RecommenderAlgorithmEnum.LOK_RATING_BASED, 0)));
		// trained on the oldest rating only, object 2 is a candidate that shares no rated value
		assertEquals(Arrays.asList("3", "5"),
				ids(factory.testPrediction("1", RecommenderAlgorithmEnum.LOK_RATING_BASED, 1)));
	}

	@Test
	public void wekaAlgorithmsPredictTheRatingsOfUnratedObjects() throws Exception {
		// the rating follows the genre: 3, 6 or 9; objects 9 to 12 are not rated
		sql("INSERT INTO rc_objects (id, genre_id, author_id, price) SELECT g, g % 3 + 1, g % 2 + 1, g * 80 FROM generate_series(1, 12) g",
			"INSERT INTO rc_objects_rating (user_id, object_id, rating, date)"
				+ " SELECT 1, g, (g % 3 + 1) * 3, timestamp '2026-01-01' + g * interval '1 day' FROM generate_series(1, 8) g");

		// a nominal class
		factory.prediction("1", RecommenderAlgorithmEnum.C45, 2);
		// An object's rating is (g % 3 + 1) * 3. Of the unrated objects 9 to 12, object 11 falls
		// in the genre rated 9 and object 10 in the genre rated 6, so these two are stored.
		assertEquals(Arrays.asList("11 9.000", "10 6.000"), column(STORED));

		// a numeric class, best first
		List<RecommendedObject> all = factory.testPrediction("1", RecommenderAlgorithmEnum.M5P, 0);
		// One prediction is returned for each of the four unrated objects, 9 to 12.
		assertEquals(4, all.size());
		assertEquals("11", all.get(0).getObjectId());
		for (int i = 1; i < all.size(); i++) {
			assertTrue(all.get(i - 1).getPredictedRating() >= all.get(i).getPredictedRating());
		}

		// the top N are the N best of all predictions
		factory.prediction("1", RecommenderAlgorithmEnum.M5P, 3);
		List<String> best = new ArrayList<String>();
		// The first three of the sorted list are formatted to three places, to match the rounding
		// in STORED.
		for (RecommendedObject ro : all.subList(0, 3)) {
			best.add(String.format("%.3f", ro.getPredictedRating()));
		}
		List<String> stored = new ArrayList<String>();
		for (String row : column(STORED)) {
			stored.add(row.split(" ")[1]);
		}
		assertEquals(best, stored);
	}

}
