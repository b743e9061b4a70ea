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

	static List<String> rows(String query) throws Exception {
		List<String> out = new ArrayList<String>();
		try (Connection conn = MysqlConnUtils.getConnection(); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) out.add(rs.getString(1) + ":" + rs.getString(2));
		}
		return out;
	}

	@Test
	void marketRankCountsTheEarlierValuesBelowOverThePeriod() throws Exception {
		MysqlConnUtils.executeQuery("drop table if exists t6_mkt; create table t6_mkt (date date, v double);"
				+ "insert into t6_mkt values ('2020-01-03',5),('2020-01-10',3),('2020-01-17',4),('2020-01-24',1),('2020-01-31',6),('2020-02-07',2);");
		RankMarketHistory.rankMarketDataForPeriod("t6_mkt", "v", "t6v", 3);
		assertEquals(List.of("2020-01-17:33", "2020-01-24:0", "2020-01-31:67", "2020-02-07:33"),
				rows("select date, rank from rank_market_per3_t6v order by date"));
	}

	@Test
	void stockRankRanksEachTestTickerAgainstItsOwnHistoryAndRegistersIt() throws Exception {
		MysqlConnUtils.executeQuery("drop table if exists t6_stk; create table t6_stk (its varchar(10), date date, v double);"
				+ "insert into t6_stk select 'AAA', date_add('2020-01-03', interval seq week), elt(seq+1,5,3,4,1,6,2) from seq_0_to_5;"
				+ "insert into t6_stk select 'BBB', date_add('2020-01-03', interval seq week), seq from seq_0_to_4;"
				+ "insert into t6_stk select 'CCC', date_add('2020-01-03', interval seq week), seq from seq_0_to_5;"
				+ "drop table if exists tmp_backtest_its; create table tmp_backtest_its (ITS varchar(10)); insert into tmp_backtest_its values ('AAA'),('BBB');"
				+ "drop table if exists rank_its_3_t6v; delete from backtest_tables where tableName='rank_its_3_t6v';");
		RankStockHistory.rankSpecific("t6_stk", "v", "t6v", 3, "t6 value", "s");
		assertEquals(List.of("AAA:0", "AAA:67", "AAA:33", "BBB:67", "BBB:67"),
				rows("select its, rank from rank_its_3_t6v order by its, date"));
		assertEquals(List.of("t6 value: Rank:s"),
				rows("select longName, marketOrStockIndicator from backtest_tables where tableName='rank_its_3_t6v'"));
	}

	@Test
	void aRankScriptThatFailsIsReportedToTheCaller() throws Exception {
		MysqlConnUtils.executeQuery("drop table if exists t6_bad; create table t6_bad (its varchar(10), date date, v double);"
				+ "drop table if exists rank_its_3_t6bad, rank_its_small_pop_t6bad, rank_market_per3_t6bad;");
		assertThrows(SQLException.class, () -> RankStockHistory.rankSpecific("t6_bad", "no_col", "t6bad", 3, "bad", "s"));
		assertThrows(SQLException.class, () -> RankStockHistory.insertSymbol("t6none", "v", 3, "s", "bad", "t6_bad", "AAA"));
		assertThrows(SQLException.class, () -> RankAgainstTestSymbols.rankITSsmallPop("t6_bad", "no_col", "t6bad"));
		assertThrows(SQLException.class, () -> RankMarketHistory.rankMarketDataForPeriod("t6_bad", "no_col", "t6bad", 3));
	}

	@Test
	void smallPopulationRankRanksTheTestTickersPerDateFromTheFirstWellFilledDate() throws Exception {
		MysqlConnUtils.executeQuery("drop table if exists t6_pop; create table t6_pop (its varchar(10), date date, v double);"
				+ "insert into t6_pop values ('AAA','2020-01-03',1),('AAA','2020-01-10',3),('BBB','2020-01-10',1),('CCC','2020-01-10',2),"
				+ "('DDD','2020-01-10',9),('AAA','2020-01-17',1),('BBB','2020-01-17',2);"
				+ "drop table if exists tmp_backtest_its; create table tmp_backtest_its (ITS varchar(10)); insert into tmp_backtest_its values ('AAA'),('BBB'),('CCC');"
				+ "drop table if exists rank_its_small_pop_t6v;");
		RankAgainstTestSymbols.rankITSsmallPop("t6_pop", "v", "t6v");
		assertEquals(List.of("BBB:33", "CCC:67", "AAA:100", "AAA:50", "BBB:100"),
				rows("select its, rank from rank_its_small_pop_t6v order by date, rank"));
	}
}
