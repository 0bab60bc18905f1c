package cz.cuni.cbrecommender.experiment;

import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.database.ObjectsRatingTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * 
 * Group of experiment users. A user is included in a group if number of rated
 * objects of the user satisfy conditions defined for the group.
 * 
 *          
 */
public class ExperimentalUsersGroup {

	/**
	 * Min number of rated objects of users for each user is included to the
	 * group.
	 */
	private int minNumberOfRatedObjects;

	/**
	 * Max number of rated objects of users for each user is included to the
	 * group. Represented in sql query by ... < maxNumberOfRatedObjects. If is 0
	 * there is no upper limit.
	 */
	private int maxNumberOfRatedObjects;

	/** experimental users in group */
	private ArrayList<ExperimentalUser> experimentalUsers = new ArrayList<ExperimentalUser>();

	public ExperimentalUsersGroup() {
		// Default group: users with at least 5 ratings and no upper limit.
		this(5);
	}

	/**
	 * @param minNumberOfRatedObjects
	 * @param maxNumberOfRatedObjects
	 */
	public ExperimentalUsersGroup(int minNumberOfRatedObjects,
			int maxNumberOfRatedObjects) {
		this.minNumberOfRatedObjects = minNumberOfRatedObjects;
		this.maxNumberOfRatedObjects = maxNumberOfRatedObjects;
		experimentalUsersInitialization();
	}

	/**
	 * @param minNumberOfRatedObjects
	 */
	public ExperimentalUsersGroup(int minNumberOfRatedObjects) {
		// maxNumberOfRatedObjects stays 0, which the query builder reads as no upper limit.
		this.minNumberOfRatedObjects = minNumberOfRatedObjects;
		experimentalUsersInitialization();
	}

	/**
	 * Runs during construction, so each group queries the database once. An SQLException fails the
	 * construction, so that no experiment runs on a group that is empty or partial.
	 */
	private void experimentalUsersInitialization() {
		try (Connection con = DatabaseConnection.connectToDB()) {
			Statement statement = con.createStatement();

			ResultSet rs = statement.executeQuery(buildExperimentalUsersListQuery());

			while (rs.next()) {
				String userId = rs.getString("user_id");
				int numberOfRatings = rs.getInt("count_rating");
				ExperimentalUser user = new ExperimentalUser(userId,
						numberOfRatings);
				experimentalUsers.add(user);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds sql query for experiment users selection
	 * 
	 * @return
	 */
	public String buildExperimentalUsersListQuery() {
		// Counts rows per user_id in the ratings table and keeps users whose count is in range.
		// For example, min 4 and max 10 give "... WHERE t.count_rating >= 4 AND t.count_rating <
		// 10".
		String selectClause = "t.count_rating, t."
				+ ObjectsRatingTable.getUserIdColumn().getShortName();
		String fromClause = "(SELECT COUNT(*) AS count_rating, "
				+ ObjectsRatingTable.getUserIdColumn().getShortName()
				+ " FROM " + ObjectsRatingTable.getTableName() + " GROUP BY "
				+ ObjectsRatingTable.getUserIdColumn().getShortName() + " ) t";
		String whereClause = "t.count_rating >= " + minNumberOfRatedObjects;
		// Zero means no upper limit. Any other max is exclusive, so adjacent groups such as 4-10
		// and 10-20 never share a user.
		if(maxNumberOfRatedObjects != 0) {
			whereClause += " AND t.count_rating < " + maxNumberOfRatedObjects;
		}
		String experimentalUsersListQuery = "SELECT " + selectClause + " FROM "
				+ fromClause + " WHERE " + whereClause;
		return experimentalUsersListQuery;
	}

	public int getMinNumberOfRatedObjects() {
		return minNumberOfRatedObjects;
	}

	public int getMaxNumberOfRatedObjects() {
		return maxNumberOfRatedObjects;
	}

	public ArrayList<ExperimentalUser> getExperimentalUsers() {
		return experimentalUsers;
	}

	/**
	 * The list is created at construction, so this is its size: 0 when no user qualified.
	 */
	public int getNumberOfUsers() {
		if (experimentalUsers != null) {
			return experimentalUsers.size();
		}
		return 0;
	}

}
