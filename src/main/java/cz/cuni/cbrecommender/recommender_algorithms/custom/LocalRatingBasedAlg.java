/*
 * Recommends objects a user has not rated, using average ratings per attribute value kept in one
 * table for each attribute, named after the attribute with a "_rating" suffix. computePredictions
 * first refreshes those tables for every attribute through computeLocalRatings (create the table
 * if needed, optionally clear the user's rows, aggregate, then update or insert). It then runs one
 * generated query that left-joins each table to the objects table and scores each object as a
 * weighted mean. Both public entry points share that path and differ only in whether the result
 * count is limited.
 */
package cz.cuni.cbrecommender.recommender_algorithms.custom;

import cz.cuni.cbrecommender.database.AttributeType;
import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.database.ObjectAttribute;
import cz.cuni.cbrecommender.database.ObjectsRatingTable;
import cz.cuni.cbrecommender.database.ObjectsTable;
import cz.cuni.cbrecommender.recommender_algorithms.RecommenderAlgorithm;
import cz.cuni.cbrecommender.recommender_algorithms.data.RecommendedObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class LocalRatingBasedAlg extends RecommenderAlgorithm{


	@Override
	public List<RecommendedObject> getAllPredictionsByRatingDesc(String userId, int trainSetlimit) throws Exception {

		// A null count adds no LIMIT, so every candidate object comes back in descending order of
		// predicted rating.
		return computePredictions(userId, null, trainSetlimit);
	}
	
	@Override
	public List<RecommendedObject> computeTopNRecommendations(String userId, int numberOfPredictions, int trainSetlimit) throws Exception{

		return computePredictions(userId, numberOfPredictions, trainSetlimit);
	}

	private List<RecommendedObject> computePredictions(String userId, Integer numberOfPredictions, Integer trainSetlimit) throws Exception {
		
		List<RecommendedObject> predList = new ArrayList<RecommendedObject>();
		
		// The connection is closed by try-with-resources; statements inside are closed by hand.
		try (Connection con = DatabaseConnection.connectToDB()) {

			// Local ratings must be refreshed first, because the recommendation query below reads
			// the _rating tables they fill.
			for (ObjectAttribute attr : ObjectsTable.getAttributes()){
				computeLocalRatings(con, userId, attr, trainSetlimit);
			}
			
			String recommendationsQuery = buildRecommendationQuery(userId, numberOfPredictions, trainSetlimit, con);
			

			PreparedStatement statement = con.prepareStatement(recommendationsQuery);
			// Every ? in the generated recommendation query is a user id: one per attribute join,
			// plus one in the rated-objects subquery.
			bindUserId(statement, userId);
			ResultSet rs = statement.executeQuery();
		
			// Rows arrive sorted by possible_rating descending, so predList is highest first.
			while (rs.next()){
				RecommendedObject rb = new RecommendedObject();
				rb.setObjectId(rs.getString("object_id"));
				rb.setPredictedRating(rs.getDouble("possible_rating"));
				rb.setUserId(userId);

				predList.add(rb);
			}
			statement.close();
		}
		
		return predList;
	}

	/**
	 * Binds the same user id to every placeholder, using the count reported by the driver's
	 * parameter metadata. It only suits queries whose parameters are all user ids.
	 */
	private static void bindUserId(PreparedStatement statement, String userId) throws SQLException {
		int count = statement.getParameterMetaData().getParameterCount();
		for (int i = 1; i <= count; i++){
			statement.setObject(i, userId, Types.OTHER);
		}
	}

	/**
	 * Builds one SELECT from per-attribute fragments collected in parallel builders, each joined
	 * by its separator only after the first entry. The join order of the placeholders does not
	 * matter, because bindUserId binds the same value to all of them.
	 */
	private String buildRecommendationQuery(String userId, Integer numberOfPredictions, Integer trainSetlimit, Connection con) throws SQLException {
		
		StringBuilder sbUserIdCol = new StringBuilder();
		StringBuilder sbLocAttrCols = new StringBuilder();
		StringBuilder sbRatingdividend = new StringBuilder();
		StringBuilder sbRatingdivider = new StringBuilder();
		StringBuilder sbLeftJoinTables = new StringBuilder();
		StringBuilder sbAttrCondition = new StringBuilder();
		
		for (ObjectAttribute attr : ObjectsTable.getAttributes()){
			
			if (sbUserIdCol.length() > 0){
				sbUserIdCol.append(", ");
			}
			sbUserIdCol.append(attr.getName() + "_rating.user_id");

			if (sbLocAttrCols.length() > 0){
				sbLocAttrCols.append(", ");
			}
			sbLocAttrCols.append(attr.getName() + "_rating.rating AS " + attr.getName() + "_rat, " + attr.getFullColumnName());


			if (sbRatingdividend.length() > 0){
				sbRatingdividend.append(" + ");
			}
			// Each attribute contributes rating × weight × repeat. An unmatched attribute counts
			// as rating 4 with repeat 1. Example: attribute A with weight 1, matched with rating 5
			// and repeat 2, gives 10; attribute B with weight 0.5, unmatched, gives 4 × 0.5 × 1 =
			// 2; the dividend is 12.
			sbRatingdividend.append("COALESCE(" + attr.getName() + "_rating.rating, 4) * " + attr.getWeight() + " * (CAST(COALESCE(" + attr.getName() + "_rating.repeat, 1) AS double precision))");
			
			if (sbRatingdivider.length() > 0){
				sbRatingdivider.append(" + ");
			}
			// Sums the repeats with the same default of 1. In the example it is 2 + 1 = 3, so
			// possible_rating is 12 / 3 = 4.
			sbRatingdivider.append("COALESCE(" + attr.getName() + "_rating.repeat,1)");

			
			if (attr.getType().equals(AttributeType.NOMINAL)){
				// Nominal values are compared as text on both sides, because the _rating column is
				// text while the object column may have another type.
				sbLeftJoinTables.append(new StringBuilder().append(" LEFT JOIN ").append(attr.getName()).append("_rating ON ")
						.append("CAST(").append(attr.getName()).append("_rating.")
						.append(attr.getShortColumnName()).append(" AS text) = CAST(").append(attr.getFullColumnName()).append(" AS text) AND ")
						.append(attr.getName()).append("_rating.user_id = ?").toString());
				if (sbAttrCondition.length() > 0){
					sbAttrCondition.append(" OR ");
				}
				// Any attribute that matched lets the object in; the conditions are joined with
				// OR.
				sbAttrCondition.append(attr.getName() + "_rating." + attr.getShortColumnName() + " is not null");

			}
			else if (attr.getType().equals(AttributeType.NUMERIC)){
				
				// Numeric values join on their bucket. With rounding 10, an object value of 1993
				// gives 199 × 10 = 1990, which must equal the stored value.
				sbLeftJoinTables.append(" LEFT JOIN " + attr.getName() + "_rating ON "
						+ attr.getName() + "_rating." + attr.getShortColumnName() + " = CAST(" + attr.getFullColumnName() + "/" + attr.getRounding() + " as integer) * " + attr.getRounding() + " AND "
						+ attr.getName() + "_rating.user_id = ?");

				if (sbAttrCondition.length() > 0){
					sbAttrCondition.append(" OR ");
				}
				sbAttrCondition.append(attr.getName() + "_rating." + attr.getShortColumnName() + " is not null");
			}
		}
		
		// The joins match only this user's rows, so the first non-null user_id is the user
		// whenever any attribute matched.
		String userIdCol = "COALESCE(" + sbUserIdCol.toString() + ") AS userid";
		String objectIdCol = ObjectsTable.getIdColumn().getFullName() + " AS object_id";
		String locAttrCols = sbLocAttrCols.toString();
		String possibleRatCol = "(" + sbRatingdividend.toString() + ") / (" + sbRatingdivider + ") AS possible_rating";
		
		String getRatedObjectsQuery =
		"SELECT " + ObjectsRatingTable.getObjectIdColumn().getFullName() +
		" FROM " + ObjectsRatingTable.getTableName() +
		" WHERE " + ObjectsRatingTable.getUserIdColumn().getFullName() + " = ?" +
		" ORDER BY " + ObjectsRatingTable.getDateColumn().getFullName() + " ASC";

		// With a limit, only the user's earliest trainSetlimit ratings by date are excluded, so
		// objects rated later can appear among the predictions.
		if (trainSetlimit > 0){
			getRatedObjectsQuery += " LIMIT " + trainSetlimit;
		}

		String selectClause = userIdCol + ", " + objectIdCol + ", " + locAttrCols  + ", " + possibleRatCol;

		String fromClause = ObjectsTable.getTableName() + sbLeftJoinTables.toString();
		
		// Keeps objects with at least one matched attribute that are not among the excluded rated
		// objects and whose removed flag is not true (NULL passes).
		String whereClause = "(" + sbAttrCondition.toString() + ")" +
		" AND" +
		" NOT " + ObjectsTable.getIdColumn().getFullName() + " = ANY(" + getRatedObjectsQuery + ")" +
		" AND " + ObjectsTable.getTableName() + ".removed IS NOT TRUE";

		String getRecommendationsQuery =
		"SELECT " + selectClause +
		" FROM " + fromClause +
		" WHERE " + whereClause +
		" ORDER BY possible_rating  DESC";

		if (numberOfPredictions != null){
			getRecommendationsQuery += " LIMIT " + numberOfPredictions;
		}
		
		return getRecommendationsQuery;
	}
	
	/**
	 * Refreshes one attribute's _rating table for the user. The table must exist before the delete
	 * and before storeLocalRatings reads it.
	 */
	private void computeLocalRatings(Connection con, String userId, ObjectAttribute attr, int trainSetlimit) throws SQLException{

		String attribute = attr.getName();
		
		//Create a new attribute table if doesn't exist
		createTableIfNotExists(con, attr);
		
		// With a training limit, the user's old rows are cleared so the table holds only values
		// from the training subset. Without a limit, existing rows are updated or added to and
		// never deleted.
		if (trainSetlimit > 0){
			String removeLocalRatingsQuery = new StringBuilder().append("DELETE FROM ").append(attribute).append("_rating")
					.append(" WHERE user_id = ?").toString();
			PreparedStatement statement = con.prepareStatement(removeLocalRatingsQuery);
			statement.setObject(1, userId, Types.OTHER);
			statement.executeUpdate();
			statement.close();
		}
		
		String localRatQuery = buildLocalRatingsQuery(userId, attr, trainSetlimit);
		
		storeLocalRatings(con, userId, attr, localRatQuery);
	}

	private String buildLocalRatingsQuery(String userId, ObjectAttribute attr, int trainSetlimit) {
		
		String getRatedObjects = "";
		// The subquery takes the user's earliest trainSetlimit ratings by date and adds a second
		// user-id placeholder.
		if (trainSetlimit > 0){
			getRatedObjects = "(SELECT * FROM " + ObjectsRatingTable.getTableName() +" WHERE " + ObjectsRatingTable.getUserIdColumn().getFullName() + " = ?"
				+ " ORDER BY " + ObjectsRatingTable.getDateColumn().getFullName() + " ASC LIMIT " + trainSetlimit + ") rob";
		}
		else{
			// Without a limit the whole ratings table is used; the outer WHERE still restricts it
			// to the user.
			getRatedObjects = ObjectsRatingTable.getTableName() + " rob";
		}
		// count is the number of rated objects per value and rating is the sum of their ratings.
		// Objects whose attribute is NULL are filtered out.
		String subSelectClause = new StringBuilder().append("SUM(1) AS count, SUM(rob.")
								.append(ObjectsRatingTable.getRatingColumn().getShortName()).append(") AS rating,")
								.append(" rob.").append(ObjectsRatingTable.getUserIdColumn().getShortName()).toString();
		
		String subFromClause = getRatedObjects + ", " + ObjectsTable.getTableName();
		
		String subWhereClause = new StringBuilder().append("rob.").append(ObjectsRatingTable.getObjectIdColumn().getShortName())
								.append(" = ").append(ObjectsTable.getIdColumn().getFullName()).append(" AND")
								.append(" rob.").append(ObjectsRatingTable.getUserIdColumn().getShortName()).append(" = ?").append(" AND ")
								.append(attr.getFullColumnName()).append(" IS NOT NULL ").toString();

		// "value" is the select alias, so numeric attributes group by bucket rather than by raw
		// value.
		String subGroupClause = "value, rob." + ObjectsRatingTable.getUserIdColumn().getShortName();
		
		// Example: three rated objects of one value with ratings 5, 4 and 3 give count 3, rating
		// 12, avg_rate 4.
		String selectClause = new StringBuilder().append("t.").append(ObjectsRatingTable.getUserIdColumn().getShortName()).append(", t.value")
							.append(", (t.rating/t.count) AS avg_rate, t.count AS count").toString();

		if (attr.getType().equals(AttributeType.NOMINAL)){
			subSelectClause += ", " + attr.getFullColumnName() + " AS value";
		}
		else if (attr.getType().equals(AttributeType.NUMERIC)){
			subSelectClause += ", CAST(" + attr.getFullColumnName() + "/" + attr.getRounding() +  " as integer)*" + attr.getRounding() + " AS value";
		}

		String getLocalRatQuery = 
				" SELECT " + selectClause + 
				" FROM (SELECT " + subSelectClause +
				"       FROM " + subFromClause + 
				"       WHERE " + subWhereClause + 
				"       GROUP BY " + subGroupClause + ") t";
		
		return getLocalRatQuery;
	}

	/**
	 * For each aggregated (value, avg_rate, count) row, looks up the user's existing row for that
	 * value. It updates the row by id when the rating or repeat differs, and inserts a new row
	 * when none exists.
	 */
	private void storeLocalRatings(Connection con, String userId, ObjectAttribute attr, String getLocalRatQuery) throws SQLException {
		PreparedStatement statement = con.prepareStatement(getLocalRatQuery);
		bindUserId(statement, userId);
		ResultSet rs = statement.executeQuery();
		
		while(rs.next()){
			Double valueRating = rs.getDouble("avg_rate");
			Integer valueRepeat = rs.getInt("count");
			String attributeValue = rs.getString("value");

			String localRatingQuery = new StringBuilder().append("SELECT id, user_id, ").append(attr.getShortColumnName()).append(", rating, repeat")
					.append(" FROM ").append(attr.getName()).append("_rating")
					.append(" WHERE user_id = ?")
					.append(" AND ").append(attr.getShortColumnName()).append(" = ? ")
					.toString();

			PreparedStatement statementExist = con.prepareStatement(localRatingQuery);
			statementExist.setObject(1, userId, Types.OTHER);
			statementExist.setObject(2, attributeValue, Types.OTHER);
			ResultSet rsExist = statementExist.executeQuery();
			
			// isBeforeFirst is true only when the lookup returned a row; the unique (user_id,
			// value) constraint allows at most one.
			if (rsExist.isBeforeFirst()){
				rsExist.next();
				
				// Exact equality of both numbers skips the UPDATE when nothing changed.
				boolean isTheSame = valueRating.equals(rsExist.getDouble("rating")) && valueRepeat.equals(rsExist.getInt("repeat"));
				if(!isTheSame){		

					String updateRowSQL = new StringBuilder().append("UPDATE ").append(attr.getName())
							.append("_rating SET rating = ").append(valueRating).append(",").
							append(" repeat = ").append(valueRepeat).append(" WHERE id = ").append(rsExist.getInt("id")).toString();
					
					Statement statementUpdate = con.createStatement();
					statementUpdate.executeUpdate(updateRowSQL);
					statementUpdate.close();
				}
			}
			else{
				// The rating and repeat are written into the SQL text; only the user id and the
				// value are bound.
				String insertSQL = new StringBuilder().append("INSERT INTO ").append(attr.getName()).append("_rating (user_id, ")
						.append(attr.getShortColumnName()).append(", rating, repeat)").append(" VALUES (")
						.append("?, ?, ").append(valueRating).append(", ").append(valueRepeat).append(")").toString();
						

				PreparedStatement statementInsert = con.prepareStatement(insertSQL);
				statementInsert.setObject(1, userId, Types.OTHER);
				statementInsert.setObject(2, attributeValue, Types.OTHER);
				statementInsert.executeUpdate();
				statementInsert.close();
			}
			statementExist.close();
		}
		statement.close();
	}

	private void createTableIfNotExists(Connection con, ObjectAttribute attr) throws SQLException {
		// Nominal values are stored as text and numeric buckets as double precision, matching the
		// comparisons used in the recommendation joins.
		String columnType = " text";
		
		if (attr.getType().equals(AttributeType.NUMERIC)){
			columnType = " double precision";
		}
		
		// The table name and value column come from the attribute. The UNIQUE (user_id, value)
		// constraint keeps one row per user and value, and user_id references rc_users.
		String createLocalRatingTableQuery = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(attr.getName()).append("_rating")
			.append(" (id bigserial NOT NULL,")
			.append(" user_id integer,")
			.append(" ").append(attr.getShortColumnName()).append(columnType).append(", ")
			.append(" rating double precision,")
			.append(" repeat integer,")
			.append(" CONSTRAINT ").append(attr.getName()).append("_rating_pk PRIMARY KEY (id),")
			.append(" CONSTRAINT ").append(attr.getName()).append("_rating_us_fk FOREIGN KEY (user_id)")
			.append(" \tREFERENCES rc_users (id) MATCH SIMPLE")
			.append(" \tON UPDATE NO ACTION ON DELETE NO ACTION,").append("CONSTRAINT ").append(attr.getName())
			.append("_rating_uniq UNIQUE (user_id, ")
			.append(attr.getShortColumnName()).append("))").toString();

		Statement statement = con.createStatement();
		statement.executeUpdate(createLocalRatingTableQuery);
		statement.close();
	}

}
