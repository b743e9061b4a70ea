/*
 * Integration tests against a live MySQL database through MysqlConnUtils. Each test seeds source
 * tables with an SQL script, calls MovingAverages or a stored procedure, then reads results back
 * one value at a time. Tables are truncated or dropped at the start of a test rather than
 * isolated, so tests share database state, including the backtest_tables registry. The tests cover
 * indicator registration, a weekly average built from daily put/call rows, and the two checks that
 * decide whether a rank table must be rebuilt.
 */
package charting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import xbrl.MysqlConnUtils;

class MovingAveragesTest {

	/**
	 * Gives the first value of the query's result as the driver typed it, so counts compare as
	 * Long (698L) and averages as their text.
	 */
	static Object scalar(String query) throws Exception { return MysqlConnUtils.getScaler(query); }

	@Test
	void updateMarketDataRegistersEveryIndicatorAndBuildsTheAverages() throws Exception {
		// seq_1_to_6 yields 1 to 6, so each weekly source gets six rows dated 2020-01-10 to
		// 2020-02-14, each holding its seq as the value.
		MysqlConnUtils.executeQuery("truncate i_wk_calc; truncate o_wk_calc; truncate ad_wk_calc; truncate o_cboe;"
				+ "insert into i_wk_calc (date, sb_is10_100k) select date_add('2020-01-03', interval seq week), seq from seq_1_to_6;"
				+ "insert into o_wk_calc (date, pc_ttl) select date_add('2020-01-03', interval seq week), seq from seq_1_to_6;"
				+ "insert into ad_wk_calc select date_add('2020-01-03', interval seq week), seq, seq from seq_1_to_6;"
				+ "insert into o_cboe select date_add('2020-01-03', interval seq day), seq from seq_1_to_6;");
		MovingAverages.updateMarketData();
		// The counts follow from the set of indicators updateMarketData registers: 698 in all, 14
		// of them marked 's'. Adding or removing an indicator changes both numbers.
		assertEquals(698L, scalar("select count(*) from backtest_tables"));
		assertEquals(14L, scalar("select count(*) from backtest_tables where marketOrStockIndicator='s'"));
		assertEquals("5 wk mavg ranked over 150 wks. Total Put:Call Ratio|Sentiment", scalar("select concat(longName,'|',category) "
				+ "from backtest_tables where tableName='rank_market_per150_pc_ttl_mavg5wk'"));
		assertEquals("Insider", scalar("select category from backtest_tables where tableName='rank_market_per450_sb_isot_1m_mavg50wk'"));
		// pc_ttl holds 1 to 6, and a 5-week window fits only twice: (1+2+3+4+5)/5=3 and
		// (2+3+4+5+6)/5=4.
		assertEquals("3.000,4.000", scalar("select group_concat(mavg order by date) from pc_ttl_mavg5wk"));
	}

	@Test
	void oWkCboeAveragesEachWeekOnItsLastDate() throws Exception {
		// The first three dates fall in one week and average (1+2+6)/3=3, stored on 2015-01-02,
		// the week's last date. 2015-01-05 and 2015-01-07 give (3+4)/2=3.5.
		MysqlConnUtils.executeQuery("truncate o_cboe; insert into o_cboe values ('2014-12-29',1),('2014-12-31',2),('2015-01-02',6),"
				+ "('2015-01-05',3),('2015-01-07',4); call o_wk_cboe;");
		assertEquals("2015-01-02:3,2015-01-07:3.5", scalar("select group_concat(date,':',pc_equity order by date) from o_wk_cboe"));
	}

	@Test
	void marketRankTableIsRebuiltWhenMissingOrOlderThanItsSource() throws Exception {
		MysqlConnUtils.executeQuery("drop table if exists test_src, test_chk; create table test_src (date date); insert into test_src values ('2020-01-03'),('2020-01-10');");
		// The check table doesn't exist yet, so a rebuild is needed.
		assertTrue(MovingAverages.regenerateMarketRankTableOrNot("test_src", "test_chk"));
		MysqlConnUtils.executeQuery("create table test_chk (date date); insert into test_chk values ('2020-01-10');");
		// Both tables' latest date is 2020-01-10, so nothing is stale.
		assertFalse(MovingAverages.regenerateMarketRankTableOrNot("test_src", "test_chk"));
		MysqlConnUtils.executeQuery("insert into test_src values ('2020-01-17');");
		// The source now runs to 2020-01-17, past the check table.
		assertTrue(MovingAverages.regenerateMarketRankTableOrNot("test_src", "test_chk"));
	}

	@Test
	void stockTableIsRebuiltWhenMissingUnregisteredOrOlderThanItsSource() throws Exception {
		// tmp_backtest_its lists the tickers under test. Deleting the registry row makes test_schk
		// start out unregistered.
		MysqlConnUtils.executeQuery("drop table if exists test_ssrc, test_schk, tmp_backtest_its; create table tmp_backtest_its (ITS varchar(10));"
				+ "insert into tmp_backtest_its values ('AAA'); create table test_ssrc (its varchar(10), date date, v double);"
				+ "insert into test_ssrc values ('AAA','2020-01-03',1),('AAA','2020-01-10',2); delete from backtest_tables where tableName='test_schk';");
		assertTrue(MovingAverages.regenerateOrNotStock("test_ssrc", "v", "test_schk", 1));
		MysqlConnUtils.executeQuery("create table test_schk (its varchar(10), date date); insert into test_schk values ('AAA','2020-01-10');");
		// Even with current data, a table that isn't registered in backtest_tables is still
		// rebuilt.
		assertTrue(MovingAverages.regenerateOrNotStock("test_ssrc", "v", "test_schk", 1));
		MysqlConnUtils.executeQuery("insert into backtest_tables (tableName, columnName) values ('test_schk','rank');");
		// Registered and as recent as its source for ticker AAA, so no rebuild.
		assertFalse(MovingAverages.regenerateOrNotStock("test_ssrc", "v", "test_schk", 1));
		MysqlConnUtils.executeQuery("insert into test_ssrc values ('AAA','2020-01-17',3);");
		assertTrue(MovingAverages.regenerateOrNotStock("test_ssrc", "v", "test_schk", 1));
		// Cleanup, since backtest_tables is shared with the other tests.
		MysqlConnUtils.executeQuery("delete from backtest_tables where tableName='test_schk';");
	}
}
