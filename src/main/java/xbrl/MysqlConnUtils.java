package xbrl;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connections to the database named in db.properties; a system property of the same name
 * (db.url, db.user, db.password) takes its place.
 */
public class MysqlConnUtils {

	private static final Properties SETTINGS = new Properties();
	static {
		try (InputStream in = MysqlConnUtils.class.getResourceAsStream("/db.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("db.properties cannot be read", e);
		}
	}

	private static String setting(String name) {
		return System.getProperty("db." + name, SETTINGS.getProperty(name));
	}

	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(setting("url"), setting("user"), setting("password"));
		} catch (SQLException e) {
			throw new IllegalStateException("no connection to " + setting("url"), e);
		}
	}

	/**
	 * Runs a script of one or more statements and reads every result, so an error in any
	 * statement is thrown.
	 */
	public static void executeQuery(String script) throws SQLException {
		try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
			boolean isResultSet = stmt.execute(script);
			while (isResultSet || stmt.getUpdateCount() != -1)
				isResultSet = stmt.getMoreResults();
		}
	}

	public static Object getScaler(String query) throws SQLException {
		try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
			return getScaler(query, stmt);
		}
	}

	/** The first column of the first row, or null when there is no row. */
	public static Object getScaler(String query, Statement stmt) throws SQLException {
		try (ResultSet rs = stmt.executeQuery(query)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
