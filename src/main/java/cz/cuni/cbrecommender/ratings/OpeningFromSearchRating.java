package cz.cuni.cbrecommender.ratings;

import java.sql.Connection;
import java.sql.SQLException;

public class OpeningFromSearchRating extends EventRating{
	
	public static Double getRating(Connection con, String userId, String objectId) throws SQLException {
		// A nonzero value switches RatingManager to the 2/3 + 1/3·average formula.
		return getImplicitFeedbackValue(con, userId, objectId, getOpeningFromSearchId());
	}	
}
