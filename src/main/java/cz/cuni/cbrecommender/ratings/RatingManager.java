/*
 * Computes a 0–10 rating for each distinct user-object pair in the implicit feedback and stores it
 * with the pair's latest feedback time in the ratings table. computeAllRatings opens one
 * connection and passes it to computeRating for each pair, and all the rating classes run their
 * queries on it. A nonzero order-completion value forces 10. Otherwise the time, action and
 * scrolling scores are averaged, and copying or opening from search lifts the result toward the
 * top.
 */
package cz.cuni.cbrecommender.ratings;

import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.database.ObjectsRatingTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RatingManager {
	
	public void computeAllRatings() throws ClassNotFoundException, SQLException{
		try (Connection con = DatabaseConnection.connectToDB()) {

			// Grouping returns each user-object pair once.
			String getUserObjectPairsQuery = "SELECT user_id, object_id FROM rc_implicit_feedback GROUP BY user_id, object_id";
			Statement statement = con.createStatement();
			ResultSet rs =  statement.executeQuery(getUserObjectPairsQuery);
			
			//processes all (user, object) pairs
			while(rs.next()){
				// computeRating reports its own SQL errors, so one failing pair does not stop the
				// loop.
				computeRating(rs.getString("user_id"), rs.getString("object_id"), con);
			}
		}
	}
	
	//computes rating for given (user, object) pair
	public void computeRating(String userId, String objectId, Connection con) {
		Double objectRating = null;
		
		try {
			Double compliteTheOrderRating = CompliteTheOrderRating.getRating(con, userId, objectId);
			
			// Order completion overrides every other signal.
			if (compliteTheOrderRating != null && !compliteTheOrderRating.equals(0.0)) {
				objectRating = 10.0;
			}
			else {
				Double timeOnPageRating = TimeOnPageRating.getRatingByLinear(con, userId, objectId);
				Double numberOfActionsRating = NumberOfActionsRating.getRatingByBiases(con, userId, objectId);
				Double scrollingRating = ScrollingRating.getRating(con, userId, objectId);
				Double copyTextRating = CopyTextRating.getRating(con, userId, objectId);
				Double openingFromSearchRating = OpeningFromSearchRating.getRating(con, userId, objectId);
				
				// Example: scores of 0.6, 0.9 and 1.0 average to 0.8.
				Double avgRating = (timeOnPageRating + numberOfActionsRating + scrollingRating) / 3.0; 
				
				if ((copyTextRating != null && !copyTextRating.equals(0.0)) || (openingFromSearchRating != null && !openingFromSearchRating.equals(0.0))) {
					// With copying or opening from search, the rating is at least 2/3 of 10. For
					// an average of 0.8 this gives (0.667 + 0.267) * 10 ≈ 9.33, against 8.0
					// without those signals.
					objectRating = (2.0/3.0 + 1.0/3.0*avgRating) * 10;
				}
				else {
					objectRating = avgRating * 10;
				}
			}
			
			Date ratingDate = getRatingDate(userId, objectId, con);
			storeObjectRating(userId, objectId, objectRating, ratingDate, con);
			
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	
	private Date getRatingDate(String userId, String objectId, Connection con) throws SQLException {
		Timestamp rd = null;
		
		// MAX always returns one row; the pair came from this table, so the date is set.
		String objectRatingQuery = "SELECT MAX(date) as date FROM rc_implicit_feedback WHERE user_id = ? AND object_id = ?;";
		PreparedStatement statement = con.prepareStatement(objectRatingQuery);
		statement.setString(1, userId);
		statement.setString(2, objectId);
		ResultSet rs =  statement.executeQuery();
		if(rs.isBeforeFirst()){
			rs.next();
			rd = rs.getTimestamp("date");
		}
		statement.close();
		
		return rd;
	}
	
	//stores ratings to db or update old rating
	private void storeObjectRating(String userId, String objectId, Double objectRating,  Date ratingDate, Connection con) throws SQLException {
		
		//klauzule pro SELECT dotaz
		String selectClause = ObjectsRatingTable.getIdColumn().getFullName() + ", " 
				+ ObjectsRatingTable.getUserIdColumn().getFullName() + ", " 
				+ ObjectsRatingTable.getObjectIdColumn().getFullName() + ", " 
				+ ObjectsRatingTable.getRatingColumn().getFullName() + ", " 
				+ ObjectsRatingTable.getDateColumn().getFullName();

		//klauzule pro SELECT dotaz
		String fromClause = ObjectsRatingTable.getTableName();
	
		//klauzule pro SELECT dotaz
		String whereClause = ObjectsRatingTable.getUserIdColumn().getFullName() + " = ? AND " 
				+ ObjectsRatingTable.getObjectIdColumn().getFullName() + " = ?";
	
		String objectRatingQuery = 	 "SELECT " + selectClause + " "
				+ "FROM " + fromClause + " " 
				+ "WHERE " + whereClause;

		PreparedStatement statement = con.prepareStatement(objectRatingQuery);
		statement.setString(1, userId);
		statement.setString(2, objectId);

		ResultSet rs =  statement.executeQuery();

		// An existing row is rewritten only if its rating or date differ; otherwise a new row is
		// inserted.
		if(rs.isBeforeFirst()){
			rs.next();

			Double currentRating = rs.getDouble(ObjectsRatingTable.getRatingColumn().getShortName());
			Date currentDate = rs.getDate(ObjectsRatingTable.getDateColumn().getShortName());
			
			//exist different rating data in DB
			if(!currentRating.equals(objectRating) || !currentDate.equals(ratingDate)){

				String updateClause = ObjectsRatingTable.getTableName();
				
				// The rating and formatted date are written into the SQL text. Only the ids are
				// bound, through whereClause's two placeholders at positions 1 and 2.
				String setClause =
										ObjectsRatingTable.getRatingColumn().getShortName() + " = " + objectRating  + ", "
									+ 	ObjectsRatingTable.getDateColumn().getShortName() + " = " + "'" + dateFormatter.get().format(ratingDate) + "'";
			
				String updateRowSQL = "UPDATE " + updateClause + " " 
									+ "SET " + setClause	 + " "
									+ "WHERE " + whereClause;
				
				PreparedStatement updateStatement = con.prepareStatement(updateRowSQL);
				updateStatement.setString(1, userId);
				updateStatement.setString(2, objectId);
				updateStatement.executeUpdate();
				updateStatement.close();
			}

			//if no rating data in DB create new
		} else {

			String insertClause = ObjectsRatingTable.getTableName() + " (" 
					+ ObjectsRatingTable.getUserIdColumn().getShortName() + ", " 
					+ ObjectsRatingTable.getObjectIdColumn().getShortName() + ", " 
					+ ObjectsRatingTable.getRatingColumn().getShortName() + ", "
					+ ObjectsRatingTable.getDateColumn().getShortName() + ")";
			
			// The two placeholders are the user and object ids, in the column order listed above.
			String valuesClause = "(?, ?, " +  objectRating  + ", " + "'" + dateFormatter.get().format(ratingDate) + "'" + ")";

			String createNewRating = "INSERT INTO " + insertClause + " VALUES " + valuesClause; 

			PreparedStatement insertStatement = con.prepareStatement(createNewRating);
			insertStatement.setString(1, userId);
			insertStatement.setString(2, objectId);
			insertStatement.executeUpdate();
			insertStatement.close();
		}
		// Closed only after the update or insert has finished with its result.
		statement.close();
	}	
	
	/**
	 * One instance a thread: SimpleDateFormat is not thread-safe, and the servlet's requests rate
	 * concurrently.
	 */
	private static ThreadLocal<SimpleDateFormat> dateFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
}
