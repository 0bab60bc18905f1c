/*
 * Resolves a visitor to a user id in the rc_users table and replies with that id followed by the
 * ids of objects recommended for it. doGet takes the ids from request parameters. It uses
 * session_user_id when present; otherwise identifyUserID matches or creates a user from the cookie
 * value or the IP and user agent. When object_id is given, doGet then calls calculateRating and
 * makePrediction for that user. getRecommendations reuses one static connection, guarded by
 * synchronized. The other database methods each open and close their own connection.
 */
package cz.cuni.cbrecommender.servlet;

import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.ratings.RatingManager;
import cz.cuni.cbrecommender.recommender_algorithms.PredictionAlgoritmFactory;
import cz.cuni.cbrecommender.recommender_algorithms.RecommenderAlgorithmEnum;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/UserIdentifier")
public class UserIdentifier extends HttpServlet {
	private static final long serialVersionUID = 5151607001389725799L;
	/**
	 * Used and lazily reopened only by getRecommendations. It is shared by all requests and is
	 * never closed here.
	 */
	private static Connection con = null;
	
	private static Connection connectToDatabase() throws SQLException {
		return DatabaseConnection.connectToDB();
	}

	/**
	 * The method that identifies the users by various methods.
	 * 
	 * @param userIP - IP address of the user as a parameter from incoming request. 
	 * @param userAgent - user agent of the user as a parameter from incoming request. 
	 * @param cookieEnabled - the information if the user has enabled the cookies or not as a parameter from incoming request.
	 * @param cookieValue - the value of the cookie as a parameter from incoming request.
	 * @return a string with user identification number
	 */
	private static String identifyUserID(String userIP, String userAgent, String cookieEnabled, String cookieValue)  {
		// Stays null when an SQLException is caught or when no branch below assigns it, and doGet
		// then prints "Not identify".
		String userID = null;
		
		try (Connection con = connectToDatabase()) {
			
			/*
			 *  If the special error value is passed instead of cookie - new user is created
			 *   with userID as value of new Database index.
			 */
			
			if(cookieValue != null && cookieValue.equals("ErrorValue")) {
				// String.valueOf turns a missing parameter into the text "null", so that text is
				// what gets stored.
				String createNewUser = "INSERT INTO rc_users (ip, user_agent) VALUES (?, ?) RETURNING id";
				PreparedStatement statement = con.prepareStatement(createNewUser);
				statement.setString(1, String.valueOf(userIP));
				statement.setString(2, String.valueOf(userAgent));
				ResultSet rs = statement.executeQuery();
				rs.next();
				userID = rs.getString(1);
			} else if(cookieValue != null && !cookieValue.equals("")) {
				// A non-empty cookie is looked up by id. The user is updated in place or replaced
				// by a new row.
				userID = processingExistCookies(userIP, userAgent, cookieValue, con);
			} else {
				String getSameUserInfo = "SELECT id, ip, user_agent FROM rc_users WHERE ip = ?  AND user_agent = ?";
			
				String getResultSize = "SELECT COUNT(*) FROM rc_users WHERE ip = ?" + " AND user_agent = ?";
				
				// The match count picks the branch. For example, 1 reuses that row and 0 inserts a
				// new one. With 3 matches, a new row is inserted only when cookie_enabled is
				// "true"; otherwise userID stays null.
				PreparedStatement countStatement = con.prepareStatement(getResultSize);
				countStatement.setString(1, String.valueOf(userIP));
				countStatement.setString(2, String.valueOf(userAgent));
				ResultSet rsCount = countStatement.executeQuery();
				rsCount.next();
				int rsSize = rsCount.getInt(1);
				if(rsSize == 1) {
					PreparedStatement statement = con.prepareStatement(getSameUserInfo);
					statement.setString(1, String.valueOf(userIP));
					statement.setString(2, String.valueOf(userAgent));
					ResultSet rs = statement.executeQuery();
							rs.next();
							userID = rs.getString("id");
				} else if((rsSize > 1 && cookieEnabled != null && cookieEnabled.equals("true")) || rsSize == 0) {
					// RETURNING id makes the INSERT yield a result set, hence executeQuery rather
					// than executeUpdate.
					String createNewUser = "INSERT INTO rc_users (ip, user_agent) VALUES (?, ?) RETURNING id";
					PreparedStatement statement = con.prepareStatement(createNewUser);
					statement.setString(1, String.valueOf(userIP));
					statement.setString(2, String.valueOf(userAgent));
							ResultSet rs = statement.executeQuery();
							rs.next();
							userID = rs.getString(1);
				}
			}
		} catch (SQLException e) {
			// The error is only printed, so the method returns whatever userID held, normally
			// null.
			e.printStackTrace();
		}	
		return userID;
	}
	
	private static String processingExistCookies(String userIP, String userAgent, String cookieValue,
			Connection connection) throws SQLException {
		// Returned unchanged when the id exists, so a known cookie keeps its user.
		String userID = cookieValue;

		String getRecordByID = "SELECT id, ip, user_agent FROM rc_users WHERE id = ?";

		PreparedStatement recordStatement = connection.prepareStatement(getRecordByID);
		// the id is sent untyped so the database converts it like a quoted literal
		recordStatement.setObject(1, userID, Types.OTHER);
		ResultSet rs = recordStatement.executeQuery();
		// If cookie value is in DB 
		if (rs.isBeforeFirst()) {
			// isBeforeFirst returned true only because the query produced a row, so this next()
			// lands on the matching user.
			rs.next();
			String currentIP = rs.getString("ip");
			String currentAgent = rs.getString("user_agent");

			// IP and user agent are compared and updated separately, so only a changed column is
			// written.
			if (!currentIP.equals(userIP)) {
				String updateRowSQL = "UPDATE rc_users SET ip = ?" + " WHERE id = ?";
				PreparedStatement updateStatement = connection.prepareStatement(updateRowSQL);
				updateStatement.setString(1, String.valueOf(userIP));
				updateStatement.setObject(2, userID, Types.OTHER);
				updateStatement.executeUpdate();
			}
			if (!currentAgent.equals(userAgent)) {
				String updateRowSQL = "UPDATE rc_users SET user_agent = ?" + " WHERE id = ?";
				PreparedStatement updateStatement = connection.prepareStatement(updateRowSQL);
				updateStatement.setString(1, String.valueOf(userAgent));
				updateStatement.setObject(2, userID, Types.OTHER);
				updateStatement.executeUpdate();
			}
		} else {
			// An id not found in the table gets a fresh row, and its generated id replaces the
			// cookie value as the result.
			String createNewUser = "INSERT INTO rc_users (ip, user_agent) VALUES (?, ?) RETURNING id";

			PreparedStatement insertStatement = connection.prepareStatement(createNewUser);
			insertStatement.setString(1, String.valueOf(userIP));
			insertStatement.setString(2, String.valueOf(userAgent));
			ResultSet rsNew = insertStatement.executeQuery();
			rsNew.next();

			userID = rsNew.getString(1);
		}
		return userID;
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		// disable the page cache:
		response.setHeader("Cache-control", "no-cache, no-store");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "-1");
		// Cross-origin headers let pages on other origins call this endpoint; preflight results
		// may be cached for 86400 seconds.
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "POST");
		response.setHeader("Access-Control-Allow-Headers", "Content-Type");
		response.setHeader("Access-Control-Max-Age", "86400");
		
		String objectId = request.getParameter("object_id");
		String userIP = request.getParameter("user_ip");
		String userAgent = request.getParameter("user_agent");
		String cookieValue = request.getParameter("cookie");
		String sessionUserID = request.getParameter("session_user_id");
		String cookieEnabled = request.getParameter("cookie_enabled");

		// A non-empty session id skips identification entirely and is not checked against rc_users
		// here.
		if(sessionUserID !=null && !sessionUserID.equals("")) {			
			try {
			    // The reply is the id and the recommended ids separated by spaces, e.g. "12 4 7",
			    // HTML-escaped as one string.
			    out.println(escapeHtml(sessionUserID + " " + getRecommendations(sessionUserID)));
				
			} catch (SQLException e1) {
				e1.printStackTrace();
				// On failure no line is printed for the recommendations; only the status code
				// changes.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		
			if (objectId !=null && !objectId.equals("")) {
				 try {
					// Rating comes before prediction and both run on the request thread before
					// out.close(), including the 18-second wait in calculateRating. Their
					// exceptions are only printed.
					calculateRating(sessionUserID, objectId);
					makePrediction(sessionUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			sessionUserID = identifyUserID(userIP, userAgent, cookieEnabled, cookieValue);
			if(sessionUserID != null) {
				try {
				    out.println(escapeHtml(sessionUserID + " " + getRecommendations(sessionUserID)));					
				} catch (SQLException e1) {
					e1.printStackTrace();
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}

				if (objectId !=null && !objectId.equals("")) {
					 try {
						calculateRating(sessionUserID, objectId);
						makePrediction(sessionUserID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Reached when identifyUserID returned null, e.g. an SQL error or several IP/agent
				// matches without cookies enabled.
				out.println("Not identify");
			}
		} 
		out.close();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {

		// POST is handled exactly like GET, reading the same parameters.
		doGet(request, response);
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, e.g. "a<b" becomes "a&lt;b"; all
	 * other characters are copied as is.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	// synchronized: the requests' threads share the one connection
	private static synchronized String getRecommendations(String userId) throws SQLException {
		// Accumulates object ids joined by single spaces. It stays empty when the user has no
		// recommendations, e.g. rows with object_id 4 and 7 give "4 7".
		String recommendedObjectsId = "";
		
		// isValid(0) checks without a timeout. A closed or broken shared connection is replaced
		// before use.
		if(con == null || !con.isValid(0)) {
			con = connectToDatabase();
		}
		
		String recommendedObjectQuery = "SELECT id, user_id, object_id, possible_rating FROM rc_recommended_objects WHERE user_id = ?";
		
			PreparedStatement statement = con.prepareStatement(recommendedObjectQuery);
			statement.setObject(1, userId, Types.OTHER);
			ResultSet rs = statement.executeQuery();

			while (rs.next()) {
				if (recommendedObjectsId.equals("")) {
					recommendedObjectsId = recommendedObjectsId + rs.getString("object_id");
				}
				else {
					recommendedObjectsId = recommendedObjectsId + " " + rs.getString("object_id");
				}
			}
			statement.close();
		
		return recommendedObjectsId;
	}
	
	private static void calculateRating(String userId, String objectId) throws SQLException, InterruptedException {
		// Blocks the calling thread for 18 seconds before the feedback lookup.
		Thread.sleep(18000);
				
		if(objectId != null && userId != null && !objectId.equals("") && !userId.equals("")) {
			try (Connection con = DatabaseConnection.connectToDB()) {
				String objectRatingQuery = "SELECT * FROM rc_implicit_feedback WHERE user_id = ?" + " AND object_id = ?" + ";";		
				PreparedStatement statement = con.prepareStatement(objectRatingQuery);
				statement.setObject(1, userId, Types.OTHER);
				statement.setObject(2, objectId, Types.OTHER);
				ResultSet rs = statement.executeQuery();
				// computeRating is called only when at least one implicit-feedback row exists for
				// this user and object.
				if(rs.isBeforeFirst()) {
					RatingManager rm = new RatingManager();
					rm.computeRating(userId, objectId, con);
				}
			}
		}	
	}
	
	private static void makePrediction(String userId) throws Exception  {
		if(userId != null) {
			PredictionAlgoritmFactory pm = new PredictionAlgoritmFactory();
		// doGet calls this only with a non-empty id, right after calculateRating for the same
		// user.
		pm.prediction(userId, RecommenderAlgorithmEnum.LOK_RATING_BASED, 10);
		}

	}

}
