/*
 * Scores scrolling for a user-object pair from its per-session average: it grows linearly up to
 * SCROLLING_NORM and is 1 at or above it. Example: 0.3 gives 0.6, and 0.7 gives 1.0.
 */
package cz.cuni.cbrecommender.ratings;

import java.sql.Connection;
import java.sql.SQLException;

public class ScrollingRating extends EventRating {
	private static double SCROLLING_NORM = 0.5;
	
	public static Double getRating(Connection con, String userId, String objectId) throws SQLException {
		Double scrollingRating = 0.0;
		Double scrollingPercentage = getImplicitFeedbackValue(con, userId, objectId, getScrollingId());
		
		if (scrollingPercentage < SCROLLING_NORM) {
			scrollingRating = scrollingPercentage / SCROLLING_NORM; 
		}
		else {
			scrollingRating = 1.0;
		}
		
		return scrollingRating;
	}
}
