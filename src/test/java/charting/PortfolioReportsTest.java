/*
 * Integration tests of ChartDataHelper's reports and of ChartManager's portfolio building, its
 * reload from saved JSON and its wording of criteria buckets. A single @BeforeAll seed truncates
 * the shared tables and loads eight weeks of prices for three tickers. It also loads four trades
 * for c_id 1222, one entry-report row and one trade-report row, so every test reads this common
 * data. Portfolio tables are read back as a date plus three whole numbers and compared as strings.
 */
package charting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xbrl.MysqlConnUtils;

/** Reports, the portfolio built from known trades, a saved portfolio rebuilt, the bucket wording. */
class PortfolioReportsTest {

	/**
	 * Saved test settings: the tickers, one bucket boundary per criterion, and criteriaOrder,
	 * which fixes the order in which criteria are applied and worded.
	 */
	static final String TEST = "{\"attr_tickers\":\"aaa bbb ccc\",\"Sales Rank\":\"0\",\"Price Rank 52\":\"6\","
			+ "\"criteriaOrder\":[\"Price Rank 52\",\"Sales Rank\"]}";

	@BeforeAll
	static void seed() throws Exception {
		// weekly rows of three tickers; ibm gives the calendar
		StringBuilder rows = new StringBuilder();
		// Weekly prices for aaa, bbb and ccc over eight weeks from 2020-01-03. hi, lo and last
		// each get the same value.
		double[][] last = { { 10, 10, 12, 12.5, 12, 12, 12, 12 }, { 19, 20, 21, 22, 21, 23, 24, 25.2 },
				{ 50, 50, 50, 50, 50, 40, 40, 40 } };
		for (int t = 0; t < 3; t++)
			for (int w = 0; w < 8; w++)
				rows.append(rows.length() > 0 ? "," : "").append("(" + (100 * t + w + 1) + ",'2020-01-03'+interval " + w
						+ " week,'" + "abc".substring(t, t + 1).repeat(3) + "'," + last[t][w] + "," + last[t][w] + "," + last[t][w] + ")");
		MysqlConnUtils.executeQuery("truncate slctslc_4x4; truncate wk_bp; truncate sl_tradereport_4x4;"
				+ "truncate entryreport_id; truncate c_id_sltl_tradeReport; truncate backtest_tables;"
				+ "drop table if exists tmp_backtest_its; create table tmp_backtest_its (ITS varchar(15) primary key);"
				+ "insert into tmp_backtest_its values ('aaa'),('bbb'),('ccc');"
				+ "insert into slctslc_4x4 (row,date,its,bp_hi,bp_lo,bp_last) values " + rows + ";"
				+ "insert into wk_bp select 'ibm',date,1,1,1 from slctslc_4x4 where its='aaa';"
				// aaa exits by its stop on row 4, bbb is held to the data's end (hp 53), ccc's data ends on its
				// exit row 208, aaa enters again on the last date
				+ "insert into sl_tradereport_4x4 (c_id,row,date,its,bp_last,sl4tl4gl,sl4tl4hp) values "
				+ "(1222,1,'2020-01-03','aaa',10,0.25,3),(1222,102,'2020-01-10','bbb',20,0.25,53),(1222,205,'2020-01-31','ccc',50,-0.2,3),(1222,8,'2020-02-21','aaa',12,0,0);"
				+ "insert into entryreport_id values ('1222',1222,'criteria','2020-01-31',3,1,2,3,4,5,6,61,62,63,64,65,66);"
				+ "insert into c_id_sltl_tradeReport values ('1222',1222,'2020-01-31',3,'44',10,3.7);"
				+ "insert into backtest_tables (tableName,longName,columnName) values ('quarterly_rank_sales','Sales Rank','yoygRank'),"
				+ "('wk_rank','Price Rank 52','rank52');");
	}

	/**
	 * Columns 2 to 4 are read with getLong, so each row compares as a date plus whole numbers.
	 */
	static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = MysqlConnUtils.getConnection(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next())
				rows.add(rs.getString(1) + " " + rs.getLong(2) + " " + rs.getLong(3) + " " + rs.getLong(4));
		}
		return rows;
	}

	@Test
	void bothReportsStartWithTheCidAsTextAndKeepTheirColumns() throws Exception {
		// Index 0 holds the header names, and index 1 holds the data rows as Object[][].
		Object[] price = ChartDataHelper.getReportData(Arrays.asList("price")).get("Entry Report");
		assertEquals("[c_id, trades, PPP, PPP4, PPP13, PPP26, PPP39, PPP52, RANK1, RANK4, RANK13, RANK26, RANK39, RANK52, Type, date]",
				Arrays.toString((Object[]) price[0]));
		Object[] row = ((Object[][]) price[1])[0];
		// The c_id arrives as the text "1222". The PPP and RANK columns arrive as doubles from the
		// seeded row, for example PPP=1.0 and RANK52 at index 13 = 66.0.
		assertEquals("1222", row[0]);
		assertEquals(1.0, row[2]);
		assertEquals(66.0, row[13]);
		Map<String, Object[]> trade = ChartDataHelper.getReportData(Arrays.asList("Trade"));
		assertEquals("[c_id, sltl, date, trades, Gain Loss, Weeks Held]", Arrays.toString((Object[]) trade.get("Trade Report")[0]));
		assertEquals("[1222, 44, 2020-01-31, 3, 10.0, 3.7]", Arrays.toString(((Object[][]) trade.get("Trade Report")[1])[0]));
	}

	@Test
	void portfolioOfKnownTradesHoldsItsCashAndStocksEachWeek() throws Exception {
		// The table name wk_pfoliofinal_m0_s2_1222_44 encodes these arguments: 0, 2, the c_id and
		// the sltl. The run starts with 1000 in cash.
		new ChartManager().createPortFolio("1222", "44", 0, 2, 1000);
		// aaa 500 bought; bbb 500 bought with the rest; aaa sold at +25% (625); ccc bought for (625+525)/2;
		// on the last date ccc sold at -20% (460) and bbb at 25.2 (630); aaa bought for (50+460+630)/2
		assertEquals(Arrays.asList("2020-01-03 500 500 1000", "2020-01-10 1000 0 1000", "2020-01-17 1125 0 1125",
				"2020-01-24 550 625 1175", "2020-01-31 1100 50 1150", "2020-02-07 1035 50 1085", "2020-02-14 1060 50 1110",
				"2020-02-21 570 570 1140"),
				rows("select date, ttlStockVal, cash, pfolio from wk_pfoliofinal_m0_s2_1222_44 order by date"));
	}

	@Test
	void savedPortfolioIsReloadedAndRebuiltAfterTheWindowCloses() throws Exception {
		ChartManager cm = new ChartManager();
		cm.createPortFolio("1222", "44", 0, 2, 1000);
		// what Save Portfolios stores: the row and the copy pfolio_<id>
		int id;
		// The generated table_id names the pfolio_<id> copy made below.
		try (Connection conn = MysqlConnUtils.getConnection(); PreparedStatement pStmt = conn.prepareStatement(
				"insert into backtest_pfolio_tables (portfolio_name, fullcid, sltl, test_attrs) values (?,?,?,?)",
				Statement.RETURN_GENERATED_KEYS)) {
			pStmt.setString(1, "wk_pfoliofinal_m0_s2_1222_44");
			pStmt.setString(2, "1222");
			pStmt.setString(3, "44");
			pStmt.setString(4, TEST);
			pStmt.execute();
			ResultSet keys = pStmt.getGeneratedKeys();
			keys.next();
			id = keys.getInt(1);
		}
		MysqlConnUtils.executeQuery("drop table if exists pfolio_" + id + "; create table pfolio_" + id
				+ " select * from wk_pfoliofinal_m0_s2_1222_44");
		// Dropping the UI tables removes the working portfolio, as the null from show tables
		// confirms, so the rerun must rebuild it.
		BackTest.dropTablesChartUI();
		assertEquals(null, MysqlConnUtils.getScaler("show tables like 'wk_pfoliofinal_m0_s2_1222_44'"));

		// Run Portfolios' steps
		String[] parts = ((String) MysqlConnUtils.getScaler("select portfolio_name from backtest_pfolio_tables where table_id=" + id)).split("_");
		cm = new ChartManager();
		// Reloading the JSON restores the criteria and their boundaries before the rebuild.
		cm.reloadBacktestFromJson((String) MysqlConnUtils.getScaler("select test_attrs from backtest_pfolio_tables where table_id=" + id));
		cm.createPortFolio(parts[4], parts[5], Integer.parseInt(parts[2].substring(1)), Integer.parseInt(parts[3].substring(1)), 1000);
		String cols = "select date, ttlStockVal, cash, pfolio from ";
		// The rebuilt weekly rows must match the saved copy row for row.
		assertEquals(rows(cols + "pfolio_" + id + " order by date"), rows(cols + "wk_pfoliofinal_m0_s2_1222_44 order by date"));
		// the rerun keeps the saved order of the criteria, which the c_id's digits follow
		assertEquals("_wk_rank_quarterly_rank_sales", cm.collectBacktest());
		// With sltl "44" the stop-loss sentences are appended. With null or "", as below, they are
		// left out.
		assertEquals("Price Rank 52 greater than 6.0. Sales Rank top 90.0%.  Stop loss=15%. Trailing stop loss=22%. ",
				cm.getpFolioExplanation("22", "44", "12"));
	}

	@Test
	void bucketsOfOneBoundaryAreWordedAsPercentWhenItEndsIn0ElseAsValues() throws Exception {
		ChartManager cm = new ChartManager();
		cm.reloadBacktestFromJson(TEST);
		// "11" picks the lower side of each boundary and "22" the upper side. Sales Rank, whose
		// boundary is "0", is worded as a percent (bottom 10.0%, top 90.0%), while Price Rank 52's
		// boundary of 6 is worded as a value.
		assertEquals("Price Rank 52 less than 6.0.  Sales Rank bottom 10.0%.  ", cm.getpFolioExplanation("11", null, "12"));
		assertEquals("Price Rank 52 greater than 6.0. Sales Rank top 90.0%.  ", cm.getpFolioExplanation("22", "", "12"));
	}
}
