/*
 * Base type for recommenders: subclasses compute predictions, and storeTopNRecommendations
 * persists a computed list in rc_recommended_objects. That method opens its own connection,
 * deletes the user's earlier rows, then inserts one row per recommended object, so after it runs
 * the table holds only the latest list for that user.
 */
package cz.cuni.cbrecommender.recommender_algorithms;

import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.recommender_algorithms.data.RecommendedObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public abstract class RecommenderAlgorithm {

	public abstract List<RecommendedObject> computeTopNRecommendations(String userId, int numberOfPredictions, int trainSetlimit) throws Exception;

	public abstract List<RecommendedObject> getAllPredictionsByRatingDesc(String userId, int trainSetlimit) throws Exception;

	/**
	 * Each call to executeUpdate inserts one row. An empty list leaves the user with no rows,
	 * because the delete has already run.
	 */
	public void storeTopNRecommendations(String userId, List<RecommendedObject> recomendedBooks) throws ClassNotFoundException, SQLException{

		Connection con = DatabaseConnection.connectToDB();
		
		String removePreviousRecommendationQuery = "DELETE FROM rc_recommended_objects WHERE user_id = ?";
		PreparedStatement removeStatement = con.prepareStatement(removePreviousRecommendationQuery);
		removeStatement.setObject(1, userId, Types.OTHER);
		removeStatement.executeUpdate();
		removeStatement.close();
		
		String createNewRecommendation = "INSERT INTO rc_recommended_objects (user_id, object_id, possible_rating) VALUES (?, ?, ?)";
		PreparedStatement statement = con.prepareStatement(createNewRecommendation);
		for (RecommendedObject ro : recomendedBooks){
			statement.setObject(1, userId, Types.OTHER);
			statement.setObject(2, ro.getObjectId(), Types.OTHER);
			// The predicted rating is bound as its String form with Types.OTHER, leaving the
			// conversion to the database.
			statement.setObject(3, String.valueOf(ro.getPredictedRating()), Types.OTHER);
			statement.executeUpdate();
		}

		statement.close();
		con.close();
	}
}
