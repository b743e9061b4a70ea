/*
 * Runs one query per requested report type and copies each result into column labels and rows of
 * objects, keyed by report title in the order requested. Only "price" (case ignored) selects the
 * entry report; any other type reads the trade report. All queries share one connection and one
 * statement. The connection is closed in the finally block, on success or failure.
 */
package charting;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xbrl.MysqlConnUtils;

/** Reads the backtest reports for the report dialogs. */
public class ChartDataHelper {

	/**
	 * For each report type ("price": the entry report, "Trade": the trade report) its title and
	 * {column names, rows}; the first column is the c_id as text.
	 */
	public static Map<String, Object[]> getReportData(List<String> types) throws SQLException {
		// A LinkedHashMap keeps titles in request order. Two non-price types, or a repeated type,
		// map to the same title, and the later result replaces the earlier one.
		Map<String, Object[]> tables = new LinkedHashMap<String, Object[]>();
		Connection conn = MysqlConnUtils.getConnection();
		try (Statement stmt = conn.createStatement()) {
			for (String type : types) {
				String query, title;
				if (type.equalsIgnoreCase("price")) {
					title = "Entry Report";
					query = "select cid c_id, trades, PPP, PPP4, PPP13, PPP26, PPP39, PPP52"
							+ ", RANK1, RANK4, RANK13, RANK26, RANK39, RANK52, Type, date from entryreport_id order by c_id;";
				} else {
					title = "Trade Report";
					query = "select cid c_id, sltl, date, trades, `Gain Loss`, `Weeks Held` from c_id_sltl_tradeReport order by c_id, sltl;";
				}
				// The statement is reused for every type, so each result set is closed before the
				// next query runs.
				ResultSet rs = stmt.executeQuery(query);
				ResultSetMetaData rsmd = rs.getMetaData();
				// getColumnLabel returns the alias, so the first heading reads "c_id", not "cid".
				Object[] columnNames = new Object[rsmd.getColumnCount()];
				for (int i = 1; i <= columnNames.length; i++)
					columnNames[i - 1] = rsmd.getColumnLabel(i);
				List<Object[]> rows = new ArrayList<Object[]>();
				while (rs.next()) {
					Object[] row = new Object[columnNames.length];
					for (int i = 1; i <= row.length; i++)
						row[i - 1] = rs.getObject(i);
					rows.add(row);
				}
				rs.close();
				// The value is {Object[] labels, Object[][] rows}. A query with no rows gives a
				// zero-length rows array.
				tables.put(title, new Object[] { columnNames, rows.toArray(new Object[][] {}) });
			}
		} finally {
			conn.close();
		}
		return tables;
	}
}
