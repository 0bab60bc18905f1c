package cz.cuni.cbrecommender.ratings;

import cz.cuni.cbrecommender.database.ObjectsTable;
import cz.cuni.cbrecommender.util.DataPreparation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class TimeOnPageRating extends EventRating {

	//The base value of a reasonable time spent on the page is set to 4 words per second.
	private static double AVERAGE_READING_SPEED = 4;
	
	/**
	 * Gets the rating of the time spent reading the single object on the website by a user. The time spent on page rating is based
	 * on the linear transformation of the time spent on the object, capped at 1.
	 * @param con the database connection
	 * @param userId the ID of the user
	 * @param objectId the ID of the object
	 * @return the time on page rating
	 * @throws SQLException
	 */
	public static Double getRatingByLinear(Connection con, String userId, String objectId) throws SQLException{
		
		Double timeOnPage = EventRating.getImplicitFeedbackValue(con, userId, objectId, EventRating.getTimeOnPageId());
		Double timeOnPageNorm = TimeOnPageRating.getTimeOnPageNorm(con, objectId);
		
		Double timeOnPageRating = 0.0;
		// Rating grows linearly up to the norm, e.g. 25 s on a 50 s norm gives 0.5; reaching or
		// passing the norm gives 1.0.
		if (timeOnPage < timeOnPageNorm){
			timeOnPageRating = timeOnPage / timeOnPageNorm;
		}
		else{
			timeOnPageRating = 1.0;
		}
		
		return timeOnPageRating;
	}
	
	/**
	 * Gets the rating of the time spent reading the single object on the website by a user. The time spent on page rating is based
	 * on the arctangent transformation of the time of the object.
	 * @param con the database connection
	 * @param userId the ID of the user
	 * @param objectId the ID of the object
	 * @return the time on page rating
	 * @throws SQLException
	 */
	public static Double getRatingByArctan(Connection con, String userId, String objectId) throws SQLException{
		
		Double timeOnPage = EventRating.getImplicitFeedbackValue(con, userId, objectId, EventRating.getTimeOnPageId());
		Double timeOnPageNorm = TimeOnPageRating.getTimeOnPageNorm(con, objectId);
		
		// Shifted arctangent puts half the norm at 0.5 and keeps results strictly between 0 and 1.
		// Time is in unscaled seconds, so with a 50 s norm, 25 s gives 0.5 and 35 s already gives
		// about 0.968.
		return Math.atan(timeOnPage - (timeOnPageNorm/2))/Math.PI + 0.5;
	}

	/**
	 * Gets the normalization parameter by which is divided the time spent on the page. It expects the number of the words for the objects set
	 * in the database for this purpose. If there is no value, it triggers the calculation of the words numbers of the objects.
	 * If the number of the words is not greater than 4, the norm value is set to the constant value of 1 second.
	 * @param con the database connection
	 * @param objectId the ID of the object
	 * @return the normalization value
	 * @throws SQLException
	 */
	private static Double getTimeOnPageNorm(Connection con, String objectId) throws SQLException{

		String wordsNumberQuery = "SELECT " + ObjectsTable.getWordsNumberColumn().getShortName()
				+ " FROM " + ObjectsTable.getTableName()
				+ " WHERE " + ObjectsTable.getIdColumn().getShortName() + " = ?";
		PreparedStatement statement = con.prepareStatement(wordsNumberQuery);
		statement.setObject(1, objectId, Types.OTHER);
		ResultSet rs = statement.executeQuery();
		
		// Assumes a row exists for objectId; reading a column from an empty result throws
		// SQLException.
		rs.next();
		// Default of 1 second keeps the divisor positive when the word count is absent or at most
		// 4.
		double timeOnPageNorm = 1.0;
		if (rs.getString(ObjectsTable.getWordsNumberColumn().getShortName()) != null && rs.getString(ObjectsTable.getWordsNumberColumn().getShortName()) != ""){			
			// Only counts above 4 words give a norm above 1 s, e.g. 10 words gives 2.5 s.
			if (rs.getInt(ObjectsTable.getWordsNumberColumn().getShortName()) > AVERAGE_READING_SPEED){
				timeOnPageNorm = rs.getInt(ObjectsTable.getWordsNumberColumn().getShortName()) / AVERAGE_READING_SPEED;
			}
		}
		else{
			// Reached when the object has no stored word count: it is counted and read again.
			DataPreparation.storeObjectWordsNumber();
			rs = statement.executeQuery();
			rs.next();
			if (rs.getInt(ObjectsTable.getWordsNumberColumn().getShortName()) > AVERAGE_READING_SPEED){
				timeOnPageNorm = rs.getInt(ObjectsTable.getWordsNumberColumn().getShortName()) / AVERAGE_READING_SPEED;
			}
		}
		statement.close();
		
		return timeOnPageNorm;
	}
	
}
