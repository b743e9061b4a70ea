/*
 * Runs whole backtests through ChartManager and BackTest against seeded tables and checks the
 * entry and trade reports they fill. Seeding happens once and adds two tickers over 30 weeks to
 * the price, calc and rank tables. It also registers one stock and three market criteria in
 * backtest_tables. Each backtest test first clears the report tables, loads criteria from JSON and
 * collects them, then passes the collected criteria and ranges to comboCriteria.
 */
package charting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xbrl.MysqlConnUtils;

class BackTestRunTest {

	/**
	 * Clearing these tables before every run makes counts reflect only that test's backtest.
	 */
	static final String REPORTS = "truncate sl_tradeReport_4x4; truncate entryReport_id; truncate entryreport_year;"
			+ " truncate c_id_sltl_tradeReport;";

	@BeforeAll
	static void seed() throws Exception {
		// two tickers x 30 weeks; one stock criterion and three market criteria
		StringBuilder sb = new StringBuilder("truncate slctslc_4x4; truncate wk_calc_f; truncate wk_rank_f; truncate wk_rank;"
				+ "drop table if exists tmp_bt_week; create table tmp_bt_week engine=myisam select seq, t.n, t.its, date('2024-01-05')"
				+ " + interval seq week date, 50 + seq % 7 + t.n p from seq_0_to_29, (select 1 n, 'ibm' its union select 2, 'xyz') t;"
				+ "insert into slctslc_4x4 select 1000 * n + seq, date, its, p + 1, p - 1, p from tmp_bt_week;"
				+ "insert into wk_calc_f select its, date, p + 1, p - 1, p, 1, 2, 3, 4, 5, 6 from tmp_bt_week;"
				+ "insert into wk_rank_f select its, date, 50, 50, 50, 50, 50, 60 from tmp_bt_week;"
				+ "insert into wk_rank (its, date, rank4) select its, date, seq * 37 % 101 from tmp_bt_week;"
				+ "delete from backtest_tables where tableName in ('wk_rank', 'rank_market_bt1', 'rank_market_bt2', 'rank_market_bt3');"
				+ "insert into backtest_tables values ('wk_rank', 'Price rank 4', 'rank4', 's', 'price', '', 'wk_rank', '', '', '', '')");
		for (int m = 1; m <= 3; m++)
			sb.append(",('rank_market_bt" + m + "', 'Market " + m + "', 'rank', 'm', 'market', '', '', '', '', '', '')");
		for (int m = 1; m <= 3; m++)
			sb.append(";drop table if exists rank_market_bt" + m + "; create table rank_market_bt" + m + " engine=myisam"
					+ " select distinct date, seq * " + (m * 13) + " % 101 rank from tmp_bt_week");
		MysqlConnUtils.executeQuery(sb.toString());
	}

	static ChartManager reload(String json) throws Exception {
		MysqlConnUtils.executeQuery(REPORTS);
		ChartManager cm = new ChartManager();
		// reloadBacktestFromJson and then collectBacktest fill the criteria lists and ranges that
		// the tests pass on to comboCriteria.
		cm.reloadBacktestFromJson(json);
		cm.collectBacktest();
		return cm;
	}

	@Test
	void comboCriteriaFillsTheEntryAndTradeReports() throws Exception {
		ChartManager cm = reload("{\"criteriaOrder\":[\"Price rank 4\",\"Market 1\",\"Market 2\",\"Market 3\"],"
				+ "\"Price rank 4\":\"4\",\"Market 1\":\"5\",\"Market 2\":\"5\",\"Market 3\":\"5\"}");
		new BackTest().comboCriteria("t", "ibm,xyz", cm.stockCriterias.toArray(new String[0]),
				cm.marketCriterias.toArray(new String[0]), cm.stockRanges, cm.marketRanges, 7,
				new String[] { "Price rank 4", "2" }, false);

		// 15 combinations (those with the stock criterion on the _WN path) and the two baselines
		assertEquals("15", String.valueOf(MysqlConnUtils.getScaler(
				"select count(distinct left(cid, length(cid) / 2)) from entryreport_id where c_id not in (4000, 5000)")));
		// Both baselines enter every ticker-week: 2 tickers × 30 weeks = 60.
		assertEquals("60 all tickers|60 all entries", String.valueOf(MysqlConnUtils.getScaler("select group_concat(trades, ' ',"
				+ " Type order by c_id separator '|') from entryreport_id where c_id in (4000, 5000)")));
		// every c_id averages RANK52 60, so each is selected: all its entries have 16 exits
		assertEquals("0", String.valueOf(MysqlConnUtils.getScaler("select count(*) from entryreport_id t1 where trades !="
				+ " (select count(*) from sl_tradereport_4x4 t2 where t2.c_id=t1.c_id) or 16 !="
				+ " (select count(*) from c_id_sltl_tradeReport t3 where t3.c_id=t1.c_id and t3.trades=t1.trades)")));
	}

	@Test
	void withinTestOfMarketCriteriaAlonePairsEachWeekWithTheWeekBefore() throws Exception {
		ChartManager cm = reload("{\"criteriaOrder\":[\"Market 1\",\"Market 2\"],\"Market 1\":\"5\",\"Market 2\":\"5\"}");
		new BackTest().comboCriteria("t", "ibm,xyz", new String[0], cm.marketCriterias.toArray(new String[0]),
				cm.stockRanges, cm.marketRanges, 7, new String[] { "Market 1", "1" }, false);
		// each week pairs Market 1's bucket with Market 2's of that week and of the week before: 44 entries a ticker
		assertEquals("88", String.valueOf(MysqlConnUtils.getScaler("select sum(trades) from entryreport_id where cid like '12__'")));
	}

	@Test
	void tickersAfterALeadingSeparatorAreAllListed() throws Exception {
		// The leading space yields an empty first piece, and both tickers must still be listed.
		MysqlConnUtils.executeQuery(new BackTest().createTickerTable(" ibm, xyz"));
		assertEquals("ibm,xyz", MysqlConnUtils.getScaler("select group_concat(its order by its) from tmp_backtest_its"));
	}

	@Test
	void aFailingAllCriteriaScriptStopsTheCombinations() throws Exception {
		// The map is static, so these entries remain for later tests in the same run. "No table"
		// names a table that does not exist, and its failing script must surface as an
		// SQLException.
		ChartManager.btCriteria2TableColMap.put("No table", new String[] { "no_such_table", "rank", "s" });
		ChartManager.btCriteria2TableColMap.put("Market 1", new String[] { "rank_market_bt1", "rank", "m" });
		assertThrows(SQLException.class, () -> new BackTest().comboCriteria("t", "ibm", new String[] { "No table" },
				new String[] { "Market 1" }, List.of("5"), List.of("5"), 7, null, false));
	}
}
