/*
 * Hides the most recently rated part of each user's ratings and gathers what an evaluation needs
 * to compare predictions against them. A percentage gives a hidden count and a visible count. The
 * hidden count limits a query for the user's newest rated object ids, and the visible count is
 * passed to the prediction factory. Subclasses implement getEvaluation to drive these helpers per
 * user; the helpers keep no shared state.
 */
package cz.cuni.cbrecommender.experiment.eval_methods;

import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.database.ObjectsRatingTable;
import cz.cuni.cbrecommender.experiment.ExperimentalUser;
import cz.cuni.cbrecommender.experiment.ExperimentalUsersGroup;
import cz.cuni.cbrecommender.recommender_algorithms.PredictionAlgoritmFactory;
import cz.cuni.cbrecommender.recommender_algorithms.RecommenderAlgorithmEnum;
import cz.cuni.cbrecommender.recommender_algorithms.data.RecommendedObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AlgorithmEvaluator {

	public abstract void getEvaluation(RecommenderAlgorithmEnum alg, Integer hidePercent, ExperimentalUsersGroup userGroup);
	
	protected int getHideObjectsNumber(ExperimentalUser user, Integer hidePercent){
		int allRatedObjectsNumber = user.getNumberOfRatedObject();
		// Dividing by 100.0 keeps the product from being truncated before rounding, and Math.round
		// rounds halves up: 7 ratings at 30% give 2.1, so 2 are hidden; 5 ratings at 50% give 2.5,
		// so 3 are hidden.
		return (int) Math.round((allRatedObjectsNumber * hidePercent)/100.0); 
	}
	
	protected int getVisibleObjectsNumber(ExperimentalUser user, Integer hidePercent){
		int allRatedObjectsNumber = user.getNumberOfRatedObject();
		// The visible count is the remainder, so hidden plus visible always equals the rated
		// count.
		return allRatedObjectsNumber - getHideObjectsNumber(user, hidePercent);
	}
	
	protected ArrayList<String> getHideObjects(ExperimentalUser user, int hideObjectsNumber){
		ArrayList<String> objectsId = new ArrayList<String>();
		String userId = user.getUserId();
		
		try (Connection con = DatabaseConnection.connectToDB()) {
		
			
			//query for the user's most recently rated objects
			String selectClause = ObjectsRatingTable.getUserIdColumn().getFullName() + ", " 
								+ ObjectsRatingTable.getObjectIdColumn().getFullName() + ", " 
								+ ObjectsRatingTable.getDateColumn().getFullName();
			String fromClause = ObjectsRatingTable.getTableName();
			String whereClause = ObjectsRatingTable.getUserIdColumn().getFullName() + " = ?";
			String orderClause = ObjectsRatingTable.getDateColumn().getFullName() + " DESC";
			
			// The limit is a plain int joined into the text, so only the user id needs binding. A
			// count of 0 gives LIMIT 0, which returns no rows and an empty list.
			String getHideObjectsQuery =  "SELECT " + selectClause + " " + "FROM " + fromClause + " " 
										+ "WHERE " + whereClause  + " " 
										+ "ORDER BY " + orderClause + " " 
										+ "LIMIT " + hideObjectsNumber;
			
			PreparedStatement statement = con.prepareStatement(getHideObjectsQuery);
			statement.setString(1, userId);
			
			ResultSet rs = statement.executeQuery();
			
			//container on data that are exists in DB
			while (rs.next()) {
				// The object id is read by its short column name, not its table-qualified name.
				String objectId = rs.getString(ObjectsRatingTable.getObjectIdColumn().getShortName());
				objectsId.add(objectId);
			}
			
		} catch (SQLException e) {
			// An SQL error stops the evaluation: a partial list would give false counts.
			throw new RuntimeException(e);
		} 
		
		// Printed without a trailing newline; the next output continues on the same line.
		System.out.print("\nHide objects for user "+ userId +": " + objectsId);
		return 	objectsId;
	}
	
	/**
	 * Passes the user id, algorithm and visible count to the factory's testPrediction; any
	 * exception it throws reaches the caller.
	 */
	protected  List<RecommendedObject> getAllObjectsPredictions(RecommenderAlgorithmEnum alg, ExperimentalUser user, int visibleObjectsNumber) throws Exception {
		String userID = user.getUserId();
		
		PredictionAlgoritmFactory pm = new PredictionAlgoritmFactory();
		return pm.testPrediction(userID, alg, visibleObjectsNumber);
	}
}
