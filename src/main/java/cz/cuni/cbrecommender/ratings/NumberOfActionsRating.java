/*
 * Turns a user's recorded action count on an object into a score from 0 to 1 by comparing it with
 * a reference, in one of two ways. getRatingByMedian compares actions per second with the median
 * rate over the user's sessions. getRatingByBiases compares the action count with an expected
 * count built from global, per-object and per-user averages. Both methods cap the score at 1 and
 * return 0 when the reference is zero.
 */
package cz.cuni.cbrecommender.ratings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NumberOfActionsRating extends EventRating {

	public static Double getRatingByMedian(Connection con, String userId, String objectId) throws SQLException {
		
		Double numberOfActions = getImplicitFeedbackValue(con, userId, objectId, getNumberOfActionsId());
		Double timeOnPage = getImplicitFeedbackValue(con, userId, objectId, getTimeOnPageId());
		// Both values are per-session averages. A time of 0.0 makes this Infinity or NaN; neither
		// is less than a nonzero median, so the score then becomes 1.0.
		Double numberOfActionsPerSec = numberOfActions/timeOnPage;
		
		
		// For each object and session of the user, the rate is the action sum divided by the time
		// sum, and NULLIF turns a zero time into null. Rows are numbered by rate, and the middle
		// row or rows are averaged. Example: 5 rows give floor(3) = ceil(3) = 3, so row 3; 4 rows
		// give floor(2.5) = 2 and ceil(2.5) = 3, so rows 2 and 3 are averaged.
		String numberOfActionsPerSecMedQuery =
				  "SELECT avg(result)"
				+ " FROM ("
				+ " SELECT result, row_number() OVER (ORDER BY result ), COUNT(*) OVER ()"
				+ " FROM("
				+ " SELECT"
				+ " SUM(case when i.action_id = "+ getTimeOnPageId() +" then value else 0 end) AS spentdime,"
				+ " SUM(case when i.action_id = "+ getNumberOfActionsId() +" then value else 0 end) AS actioncout,"
				+ " SUM(case when i.action_id = "+ getNumberOfActionsId() +" then value else 0 end) /"
				+ " NULLIF(SUM(case when i.action_id = "+ getTimeOnPageId() +" then value else 0 end), 0) AS result,"
				+ " i.user_id, i.object_id, i.session_id"
				
				+ " FROM rc_implicit_feedback i"
				
				+ " WHERE i.user_id = ?"
				+ " AND (action_id = "+ getTimeOnPageId() +" OR action_id = "+ getNumberOfActionsId() +")"
				
				+ " GROUP BY i.user_id, i.object_id, i.session_id"
				
				+ " ORDER BY result) s1"
				+ " ) s1"
				+ " WHERE row_number between floor((cast(count AS float8)-1)/2 + 1)"
				+ " AND ceil((cast(count AS float8)-1)/2 + 1)";
		
		PreparedStatement statement = con.prepareStatement(numberOfActionsPerSecMedQuery);
		statement.setString(1, userId);
		ResultSet rs =  statement.executeQuery();
		Double numberOfActionsPerSecMed = 0.0;
		
		if(rs.isBeforeFirst()){
			rs.next();
		
			// With no matching rows, AVG returns SQL NULL and getDouble reads it as 0.0, which
			// leads to a 0 score below.
			numberOfActionsPerSecMed = rs.getDouble(1);
		}
		statement.close();
		
		Double numberOfActionsRating = 0.0;
		
		if(numberOfActionsPerSecMed.equals(0.0)) {
			numberOfActionsRating = 0.0;
		}
		else if(numberOfActionsPerSec < numberOfActionsPerSecMed) {
			// Example: 0.2 actions/s against a median of 0.5 gives 0.4.
			numberOfActionsRating = (numberOfActionsPerSec / numberOfActionsPerSecMed);
		}
		else {
			numberOfActionsRating = 1.0;
		}
		
		return numberOfActionsRating;
	}

	public static Double getRatingByBiases(Connection con, String userId, String objectId) throws SQLException {
		
		Double numberOfActionsRating = 0.0; 

		Double numberOfActions = getImplicitFeedbackValue(con, userId, objectId, getNumberOfActionsId());
		Double avgNumberOfActions = getAvgNumberOfActions(con, null, null);
		Double avgNumberOfActionsObject = getAvgNumberOfActions(con, null, objectId);
		Double avgNumberOfActionsUser = getAvgNumberOfActions(con, userId, null);
		
		// Equal to the object average plus the user average minus the global average. Example: a
		// global average of 4, object 6 and user 3 give 5, so 2 actions score 0.4.
		Double numberOfActionsExpected = avgNumberOfActions + (avgNumberOfActionsObject-avgNumberOfActions) + (avgNumberOfActionsUser-avgNumberOfActions);
		
		// A zero or negative expectation yields 0 instead of dividing by it.
		if(numberOfActionsExpected.equals(0.0) || numberOfActionsExpected < 0.0) {
			numberOfActionsRating = 0.0;
		}
		else if(numberOfActions < numberOfActionsExpected) {
			numberOfActionsRating = (numberOfActions / numberOfActionsExpected);
		}
		else {
			numberOfActionsRating = 1.0;
		}
		
		return numberOfActionsRating;
	}

	/**
	 * A null user or object id drops that filter, so (null, null) gives the global average.
	 * Parameters are bound user first, then object, the same order in which
	 * buildAvgNumberOfActionsQuery appends its placeholders.
	 */
	private static Double getAvgNumberOfActions(Connection con, String userId,
			String objectId) throws SQLException {
		Double avgNumberOfActions = 0.0;
		
		String avgNumberOfActionsQuery = buildAvgNumberOfActionsQuery(userId, objectId);
		PreparedStatement statement = con.prepareStatement(avgNumberOfActionsQuery);
		int parameterIndex = 1;
		if(userId != null) {
			statement.setString(parameterIndex++, userId);
		}
		if(objectId != null) {
			statement.setString(parameterIndex++, objectId);
		}
		ResultSet rs =  statement.executeQuery();
		
		if(rs.isBeforeFirst()){
			rs.next();
		
			// No matching rows give a NULL average, which reads as 0.0.
			avgNumberOfActions = rs.getDouble(1);
		}
		statement.close();
				
		return avgNumberOfActions;
	}

	private static String buildAvgNumberOfActionsQuery(String userId, String objectId) {
		String avgNumberOfActionsQuery =
				"SELECT AVG(value)"
				+ " FROM rc_implicit_feedback"
				+ "\tWHERE action_id = "+ getNumberOfActionsId();
		
		//doplni user_id do dotazu, pokud je uveden
		if(userId != null)
		{
			avgNumberOfActionsQuery += " AND user_id = ?";
		}
		
		//doplni object_id do dotazu, pokud je uveden
		if(objectId != null)
		{
			avgNumberOfActionsQuery += " AND object_id = ?";
		}
		
		return avgNumberOfActionsQuery;
	}
}
