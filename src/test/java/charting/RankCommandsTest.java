/*
 * Integration tests of the rank builders in RankMarketHistory, RankStockHistory and
 * RankAgainstTestSymbols. Each runs on a small hand-made table with known values, and results are
 * read back as "key:rank" strings. Each test drops and recreates the tables it uses, and sets
 * tmp_backtest_its to the tickers under test where that applies. One test checks that a failing
 * SQL script surfaces to the caller as an SQLException.
 */
package charting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import xbrl.MysqlConnUtils;

class RankCommandsTest {

	/**
	 * Both columns are read as text, so ranks compare as their printed form.
	 */
	static List<String> rows(String query) throws Exception {
		List<String> out = new ArrayList<String>();
		try (Connection conn = MysqlConnUtils.getConnection(); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) out.add(rs.getString(1) + ":" + rs.getString(2));
		}
		return out;
	}

	@Test
	void marketRankCountsTheEarlierValuesBelowOverThePeriod() throws Exception {
		MysqlConnUtils.executeQuery("drop table if exists test_mkt; create table test_mkt (date date, v double);"
				+ "insert into test_mkt values ('2020-01-03',5),('2020-01-10',3),('2020-01-17',4),('2020-01-24',1),('2020-01-31',6),('2020-02-07',2);");
		// With period 3, a date's rank is round(100 × the window's values below it / 3), the
		// window being that date and the two before it. For 2020-01-31, value 6 beats 4 and 1,
		// giving 67. The first two dates have no full window and get no row.
		RankMarketHistory.rankMarketDataForPeriod("test_mkt", "v", "testv", 3);
		assertEquals(List.of("2020-01-17:33", "2020-01-24:0", "2020-01-31:67", "2020-02-07:33"),
				rows("select date, rank from rank_market_per3_testv order by date"));
	}

	@Test
	void stockRankRanksEachTestTickerAgainstItsOwnHistoryAndRegistersIt() throws Exception {
		MysqlConnUtils.executeQuery("drop table if exists test_stk; create table test_stk (its varchar(10), date date, v double);"
				+ "insert into test_stk select 'AAA', date_add('2020-01-03', interval seq week), elt(seq+1,5,3,4,1,6,2) from seq_0_to_5;"
				+ "insert into test_stk select 'BBB', date_add('2020-01-03', interval seq week), seq from seq_0_to_4;"
				+ "insert into test_stk select 'CCC', date_add('2020-01-03', interval seq week), seq from seq_0_to_5;"
				+ "drop table if exists tmp_backtest_its; create table tmp_backtest_its (ITS varchar(10)); insert into tmp_backtest_its values ('AAA'),('BBB');"
				+ "drop table if exists rank_its_3_testv; delete from backtest_tables where tableName='rank_its_3_testv';");
		RankStockHistory.rankSpecific("test_stk", "v", "testv", 3, "test value", "s");
		// A ticker's first row is its fourth date. AAA's 1, 6, 2 give 0, 67, 33, as in the market
		// case, and BBB's 3, 4 give 67, 67. CCC has no rows because it isn't in tmp_backtest_its.
		assertEquals(List.of("AAA:0", "AAA:67", "AAA:33", "BBB:67", "BBB:67"),
				rows("select its, rank from rank_its_3_testv order by its, date"));
		// The table is registered with " Rank" added to the long name and with the given indicator
		// 's'.
		assertEquals(List.of("test value: Rank:s"),
				rows("select longName, marketOrStockIndicator from backtest_tables where tableName='rank_its_3_testv'"));
	}

	@Test
	void aRankScriptThatFailsIsReportedToTheCaller() throws Exception {
		MysqlConnUtils.executeQuery("drop table if exists test_bad; create table test_bad (its varchar(10), date date, v double);"
				+ "drop table if exists rank_its_3_testbad, rank_its_small_pop_testbad, rank_market_per3_testbad;");
		// test_bad has no rows and no column no_col, so each builder's script fails in the
		// database.
		assertThrows(SQLException.class, () -> RankStockHistory.rankSpecific("test_bad", "no_col", "testbad", 3, "bad", "s"));
		assertThrows(SQLException.class, () -> RankStockHistory.insertSymbol("testnone", "v", 3, "s", "bad", "test_bad", "AAA"));
		assertThrows(SQLException.class, () -> RankAgainstTestSymbols.rankITSsmallPop("test_bad", "no_col", "testbad"));
		assertThrows(SQLException.class, () -> RankMarketHistory.rankMarketDataForPeriod("test_bad", "no_col", "testbad", 3));
	}

	@Test
	void smallPopulationRankRanksTheTestTickersPerDateFromTheFirstWellFilledDate() throws Exception {
		MysqlConnUtils.executeQuery("drop table if exists test_pop; create table test_pop (its varchar(10), date date, v double);"
				+ "insert into test_pop values ('AAA','2020-01-03',1),('AAA','2020-01-10',3),('BBB','2020-01-10',1),('CCC','2020-01-10',2),"
				+ "('DDD','2020-01-10',9),('AAA','2020-01-17',1),('BBB','2020-01-17',2);"
				+ "drop table if exists tmp_backtest_its; create table tmp_backtest_its (ITS varchar(10)); insert into tmp_backtest_its values ('AAA'),('BBB'),('CCC');"
				+ "drop table if exists rank_its_small_pop_testv;");
		RankAgainstTestSymbols.rankITSsmallPop("test_pop", "v", "testv");
		// Only the tickers in tmp_backtest_its are ranked, so DDD is left out, and 2020-01-03,
		// with AAA alone, gets no rows. On each later date, rank = 100 × position / count: on
		// 2020-01-10, BBB, CCC and AAA give 33, 67, 100, and on 2020-01-17, AAA and BBB give 50,
		// 100.
		assertEquals(List.of("BBB:33", "CCC:67", "AAA:100", "AAA:50", "BBB:100"),
				rows("select its, rank from rank_its_small_pop_testv order by date, rank"));
	}
}
