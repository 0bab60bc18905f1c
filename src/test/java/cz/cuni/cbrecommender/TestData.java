package cz.cuni.cbrecommender;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cz.cuni.cbrecommender.database.DatabaseConnection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Fills the tables of the test database and calls the servlets with mocked requests.
 */
public class TestData {

	// empties every table, the local rating tables of LocalRatingBasedAlg included
	public static void clear() throws Exception {
		sql("DROP TABLE IF EXISTS genre_rating, author_rating, price_rating",
			"TRUNCATE rc_users, rc_objects, rc_objects_rating, rc_implicit_feedback, rc_recommended_objects RESTART IDENTITY");
	}

	public static void sql(String... statements) throws Exception {
		try (Connection con = DatabaseConnection.connectToDB(); Statement statement = con.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	// the first column of every row, as text
	public static List<String> column(String query) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection con = DatabaseConnection.connectToDB(); ResultSet rs = con.createStatement().executeQuery(query)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	public static String value(String query) throws Exception {
		List<String> values = column(query);
		return values.isEmpty() ? null : values.get(0);
	}

	// the open connections to the test database, once those just closed have left the server
	public static int connections() throws Exception {
		Thread.sleep(500);
		return Integer.parseInt(value("SELECT COUNT(*) FROM pg_stat_activity WHERE datname = 'TESTDATA'"));
	}

	// posts the name, value pairs to the servlet and returns its answer
	public static String call(HttpServlet servlet, String... parameters) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn("POST");
		for (int i = 0; i < parameters.length; i += 2) {
			when(request.getParameter(parameters[i])).thenReturn(parameters[i + 1]);
		}
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter answer = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(answer));
		servlet.service(request, response);
		return answer.toString().trim();
	}

}
