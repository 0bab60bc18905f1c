/*
 * Records implicit feedback events sent as request parameters into the rc_implicit_feedback table.
 * doPost hands over to doGet, which needs five non-empty parameters and then looks up the newest
 * row for the same user, session and action. If that row names the same object, its value and date
 * are overwritten; otherwise a new row is inserted. Repeated events on one object therefore
 * collapse into one row until another object appears. Nothing is written to the response body, and
 * SQL errors are only printed.
 */
package cz.cuni.cbrecommender.servlet;

import cz.cuni.cbrecommender.database.DatabaseConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/implicitfeetbackgetter")
public class ImplicitFeetbackGetter extends HttpServlet {
	private static final long serialVersionUID = 1L;
    
    public ImplicitFeetbackGetter() {
        super();
    }

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
	    response.setHeader("Cache-control", "no-cache, no-store");
	    response.setHeader("Pragma", "no-cache");
	    response.setHeader("Expires", "-1");
	    response.setHeader("Access-Control-Allow-Origin", "*");
	    response.setHeader("Access-Control-Allow-Methods", "POST");
	    response.setHeader("Access-Control-Allow-Headers", "Content-Type");
	    response.setHeader("Access-Control-Max-Age", "86400");

		String objectId = request.getParameter("objectId");
		String value = request.getParameter("value");
		String action = request.getParameter("action");
		String sessionId = request.getParameter("sessionId");
		String userId = request.getParameter("userId");
		String LastObjectId = null;
		String fedbackId = null;
		// If any of the five parameters is missing or empty, the database is not touched and an
		// empty response is returned.
		boolean allData = objectId != null && value != null && action != null && sessionId != null && userId != null
							&& !objectId.equals("") && !value.equals("") && !action.equals("")
							&& !sessionId.equals("") && !userId.equals("");
		if (allData) {
			try (Connection con = DatabaseConnection.connectToDB()) {
				// Ordering by id descending with LIMIT 1 selects the row with the highest id for
				// this user, session and action.
				String getLastObjectId = "SELECT id, object_id FROM " + "rc_implicit_feedback"
										+ " WHERE user_id = ?"
										+ " AND session_id = ?" 
										+ " AND action_id = ?"
										+ " ORDER BY id DESC LIMIT 1";
				
				PreparedStatement statement = con.prepareStatement(getLastObjectId);
				statement.setString(1, userId);
				statement.setString(2, sessionId);
				statement.setString(3, action);
				ResultSet rs = statement.executeQuery();
				// LIMIT 1 means this loop runs at most once; with no matching row both values stay
				// null and the insert branch is taken.
				while(rs.next()) {
					LastObjectId = rs.getString("object_id");
					fedbackId = rs.getString("id");
				}
				
				// Example: if the newest row for the triple has object_id "42", a request with
				// objectId "42" updates that row, while "43" inserts a new one. The check is plain
				// string equality, so "042" counts as a different object.
				if (LastObjectId != null && fedbackId != null && LastObjectId.equals(objectId)) {
					
					String updateRowSQL = "UPDATE " + 
											"rc_implicit_feedback" + " SET value = ?," + " date = ?" 
											+ " WHERE id = ?";
					PreparedStatement updateStatement = con.prepareStatement(updateRowSQL);
					updateStatement.setString(1, value);
					// The date is stored as text in the pattern yyyy-MM-dd HH:mm:ss, in the JVM's
					// default time zone.
					updateStatement.setString(2, dateFormatter.get().format(new Date()));
					updateStatement.setString(3, fedbackId);
					updateStatement.executeUpdate();
				}
				else {
					String insertTableSQL = "INSERT INTO " + 
											"rc_implicit_feedback" + "(user_id, object_id, action_id, value, session_id, date) "
											+ "VALUES" + "(?, ?, ?, ?, ?, ?)";
					PreparedStatement insertStatement = con.prepareStatement(insertTableSQL);
					insertStatement.setString(1, userId);
					insertStatement.setString(2, objectId);
					insertStatement.setString(3, action);
					insertStatement.setString(4, value);
					insertStatement.setString(5, sessionId);
					insertStatement.setString(6, dateFormatter.get().format(new Date()));
					insertStatement.executeUpdate(); 
				}
			}
			catch (SQLException e) {
				// The exception is swallowed, so the client still receives the normal empty
				// response.
				e.printStackTrace();
			}
		}
		out.close();
	}
	
	// one formatter a thread: SimpleDateFormat is not thread-safe and requests run in parallel
	private static ThreadLocal<SimpleDateFormat> dateFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat(
    "yyyy-MM-dd HH:mm:ss"));
	
	/**
	 * POST is handled exactly like GET, so parameters may come from the query string or from a
	 * form body.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		doGet(request, response);
	}
}
