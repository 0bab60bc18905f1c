/*
 * Holds the action ids used in the rc_implicit_feedback table, plus one shared query that every
 * rating subclass calls with its own action id. For a user, an object and an action, the query
 * averages the action's values over the sessions that logged it.
 */
package cz.cuni.cbrecommender.ratings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class EventRating {
	/**
	 * These values must match the action_id column in rc_implicit_feedback.
	 */
	private static final int TIME_ON_PAGE_ID = 1;
	private static final int NUMBER_OF_ACTIONS_ID = 2;
	private static final int SCROLLING_ID = 3;
	private static final int TEXT_COPYING_ID = 4;
	private static final int COMPLETED_THE_ORDER_ID = 5; 
	private static final int OPENING_FROM_SEARCH_ID = 6;
	
	protected static Double getImplicitFeedbackValue(Connection con, String userId, String objectId, int actionId) throws SQLException {
		Double impliciteFeedback = 0.0;
		
		// The inner query sums the action's values per session; the outer one divides the total by
		// the number of sessions. Example: sessions summing to 4 and 2 give 6 / 2 = 3.0.
		String impliciteFeedbackAvgQuery =
					  "SELECT"
					+ " SUM(t.value) as value_sum, COUNT(session_id) session_count, SUM(t.value)/COUNT(session_id) as avg" 
					+ " FROM("
						+ " SELECT SUM(value) as value, session_id"
						+ " FROM rc_implicit_feedback"
						+ " WHERE user_id = ? AND object_id = ?"
						+ " AND"
						+ " action_id  = ?"
						+ " GROUP BY session_id)"
					+ " t ";
		
		PreparedStatement statement = con.prepareStatement(impliciteFeedbackAvgQuery);
		statement.setString(1, userId);
		statement.setString(2, objectId);
		statement.setInt(3, actionId);
		ResultSet rs =  statement.executeQuery();
		
		// An aggregate with no GROUP BY returns exactly one row, so next() is not checked. With
		// zero sessions the result stays 0.0 instead of the row's null average.
		rs.next();		
		if(rs.getInt("session_count") > 0 ){
			
			impliciteFeedback = rs.getDouble("avg");
		}
		// Closing the statement also closes its result set.
		statement.close();
				
		return impliciteFeedback;
	}

	public static int getTimeOnPageId() {
		return TIME_ON_PAGE_ID;
	}

	public static int getNumberOfActionsId() {
		return NUMBER_OF_ACTIONS_ID;
	}

	public static int getScrollingId() {
		return SCROLLING_ID;
	}

	public static int getTextCopyingId() {
		return TEXT_COPYING_ID;
	}

	public static int getCompletedTheOrderId() {
		return COMPLETED_THE_ORDER_ID;	
	}
	
	public static int getOpeningFromSearchId() {
		return OPENING_FROM_SEARCH_ID;	
	}	
}
