package cz.cuni.cbrecommender.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseConnection {
	
	// string parameters are sent untyped, so the database converts them to the column types
	private static final String DB_URL = "jdbc:postgresql://localhost:5432/TESTDATA?stringtype=unspecified";
	private static final String DB_USER = "postgres";
	private static final String DB_PASSWORD = "<DB_PASSWORD>";
	private static final String DB_DRIVER = "org.postgresql.Driver";

	/**
	 * Throws the SQLException if the connection cannot be opened, so that callers see its cause.
	 */
	public static Connection connectToDB() throws SQLException {
		try {
			// Registers the driver with DriverManager. If the class is missing, the error is
			// printed and a connection is still attempted.
			Class.forName(DB_DRIVER);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
	}

	public static String getDbUser() {
		return DB_USER;
	}

	public static String getDbPassword() {
		return DB_PASSWORD;
	}

}
