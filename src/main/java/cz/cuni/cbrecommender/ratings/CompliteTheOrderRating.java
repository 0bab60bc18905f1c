/*
 * Scores order completion for a user-object pair as its per-session average value, or 0 when no
 * session recorded it.
 */
package cz.cuni.cbrecommender.ratings;

import java.sql.Connection;
import java.sql.SQLException;

public class CompliteTheOrderRating extends EventRating {

	public static Double getRating(Connection con, String userId, String objectId) throws SQLException {
		return getImplicitFeedbackValue(con, userId, objectId, getCompletedTheOrderId());
	}
}
