/*
 * Integration tests that build small tables from seq_m_to_n sequence tables and call backtest
 * stored procedures: the day filter, baselines, entry reports, auto-select and the
 * stop-loss/trailing-stop trade reports. Each test reads its aggregated result back as a single
 * string through getScaler and compares it with worked values. The last test also checks the
 * procedure's exits against Portfolio's exit walk for the same rows.
 */
package charting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import xbrl.MysqlConnUtils;

class BackTestProceduresTest {

	/**
	 * Every price and rank column except RANK52 is the constant 1. Only date, ticker, c_id and
	 * RANK52 vary, and callers append RANK52 last.
	 */
	static final String PRICES = "1e0 BP_Hi, 1e0 BP_Lo, 1e0 BP_Last, 1e0 PPP, 1e0 PPP4, 1e0 PPP13, 1e0 PPP26, 1e0 PPP39, 1e0 PPP52,"
			+ " 1e0 RANK1, 1e0 RANK4, 1e0 RANK13, 1e0 RANK26, 1e0 RANK39, ";

	static String str(String query) throws Exception {
		// A missing row gives the text "null", and numbers compare as their SQL text, e.g. "19".
		return String.valueOf(MysqlConnUtils.getScaler(query));
	}

	@Test
	void dayFilterKeepsTheFirstRowAndRowsAtLeastDaysAfterTheLastKept() throws Exception {
		// weekly rows from 2024-01-05, the third one a Thursday; ticker b (c_id 12) starts later
		String rows = "select '2024-01-05' + interval seq week - interval (seq=2) day date, 'a' its, 11e0 c_id, " + PRICES
				+ "1e0 RANK52 from seq_0_to_19 union all select '2024-01-05' + interval seq week, 'b', 12e0, " + PRICES
				+ "1 from seq_3_to_19";
		// E_TEST_WN holds every row twice, because it is the union all of rows with itself.
		MysqlConnUtils.executeQuery("drop table if exists E_TEST, E_TEST_WN; create table E_TEST engine=myisam " + rows
				+ "; create table E_TEST_WN engine=myisam " + rows + " union all " + rows + "; call eTestDayFilter(7);");
		// With a 7-day gap, the Thursday 2024-01-18 is only 6 days after 2024-01-12 and is
		// dropped, leaving 19 of ticker a's 20 rows.
		assertEquals("19", str("select count(*) from E_TEST_DF where its='a'"));
		assertEquals("0", str("select count(*) from E_TEST_DF where date='2024-01-18'"));
		// the _WN twin shares the body; a c_id, ticker and date repeated in E_TEST_WN is kept once
		MysqlConnUtils.executeQuery("call eTestDayFilter_WN(30);");
		// A 30-day gap keeps 01-05, then 02-09 (35 days on; 02-02 is only 28), then 03-15 and
		// 04-19. The next date, 05-24, lies past the last row, 05-17.
		assertEquals("2024-01-05,2024-02-09,2024-03-15,2024-04-19",
				str("select group_concat(date order by date) from E_TEST_DF where its='a'"));
		// Ticker b starts at seq 3 (2024-01-26) and steps the same way, each gap 35 days.
		assertEquals("2024-01-26,2024-03-01,2024-04-05,2024-05-10",
				str("select group_concat(date order by date) from E_TEST_DF where c_id=12"));
	}

	@Test
	void baselinesEntryReportsAndAutoSelect() throws Exception {
		// tickers a, b, c on three dates; criteria entries: a on the first two dates (c_id 11), a on the first (12)
		MysqlConnUtils.executeQuery("drop table if exists TMP_CALC_RANK, E_TEST; create table TMP_CALC_RANK engine=myisam "
				+ "select '2023-12-29' + interval d.seq week date, elt(t.seq, 'a', 'b', 'c') its, " + PRICES
				+ "if(t.seq > 1, 54, 50 + 10 * d.seq) RANK52 from seq_0_to_2 d, seq_1_to_3 t;"
				+ "create table E_TEST engine=myisam select *, 11e0 c_id from TMP_CALC_RANK where its='a' and date<'2024-01-12'"
				+ " union all select *, 12 from TMP_CALC_RANK where its='a' and date='2023-12-29';"
				+ "call eTestDayFilter(7); call eTestUniversal(4000); call eTestuniversalQuery(5000); call eTestEntryReports();"
				+ "call eTestC_IdAutoSelect(55);");
		// Ticker a's RANK52 is 50, 60, 70 by week; b and c stay at 54. c_id 11 averages (50+60)/2
		// = 55 over 2 trades. Baseline 4000 takes all three tickers on the first two dates:
		// (50+54+54+60+54+54)/6 = 54.3333.
		assertEquals("11 criteria 2024-01-05 2 55.0000|12 criteria 2023-12-29 1 50.0000|4000 all tickers 2024-01-05 6 54.3333"
				+ "|5000 all entries 2024-01-05 2 55.0000", str("select group_concat(concat_ws(' ', c_id, Type, date, trades,"
						+ " round(RANK52, 4)) order by c_id separator '|') from tmp_EntryReport_ID"));
		// The year report splits baseline 4000's six trades into three per date.
		assertEquals("2023-12-29 3,2024-01-05 3", str("select group_concat(date, ' ', trades order by date)"
				+ " from tmp_EntryReport_year where c_id=4000"));
		// Only c_ids averaging 55 or more remain: 11 and 5000 at 55.0, not 12 at 50 or 4000 at
		// 54.3333.
		assertEquals("11,5000", str("select group_concat(c_id order by c_id) from tmp_c_id_autoselect"));
	}

	@Test
	void exitsByStopLossTrailingStopAfter52WeeksAndAtTheEndOfData() throws Exception {
		// (hi, lo, last) per week k: 'sl' falls from 100; 'tsl' peaks at 120 then stays at 105 for 60
		// weeks; 'end' stays near 100 and its data ends at k = 9
		MysqlConnUtils.executeQuery("truncate slctslc_4x4; insert into slctslc_4x4 "
				+ "select 100 + seq, '2020-01-03' + interval seq week, 'sl', elt(least(seq + 1, 4), 100, 100, 98, 92),"
				+ " elt(least(seq + 1, 4), 99, 96, 90, 84), elt(least(seq + 1, 4), 100, 97, 91, 85) from seq_0_to_9 "
				+ "union all select 200 + seq, '2020-01-03' + interval seq week, 'tsl', elt(least(seq + 1, 5), 100, 120, 119, 112, 106),"
				+ " elt(least(seq + 1, 5), 99, 115, 110, 104, 104), elt(least(seq + 1, 5), 100, 118, 111, 105, 105) from seq_0_to_63 "
				+ "union all select 300 + seq, '2020-01-03' + interval seq week, 'end', if(seq < 9, 101, 104), if(seq < 9, 99.5, 102),"
				+ " if(seq < 9, 100, 103) from seq_0_to_9;"
				+ "drop table if exists E_TEST_DF, tmp_c_id_autoselect, tmp_backtest_its;"
				+ "create table E_TEST_DF engine=myisam select date, its, 11e0 c_id from slctslc_4x4 where row in (100, 200, 300);"
				+ "create table tmp_c_id_autoselect engine=myisam select 11e0 c_id;"
				+ "create table tmp_backtest_its engine=myisam select distinct its from slctslc_4x4;"
				+ "truncate sl_tradereport_4x4; call sl_tradeReport_4x4(); call c_id_sltl_tradeReport_4x4();");
		// Row numbers count weeks within a ticker (100 + seq, 200 + seq, 300 + seq), and one entry
		// per ticker is taken at seq 0.
		String q = "select group_concat(its, ' ', sl1tl4hp, ' ', round(sl1tl4gl, 4), ' ', sl4tl4hp, ' ', round(sl4tl4gl, 4), ' ',"
				+ " sl1tl1hp, ' ', round(sl1tl1gl, 4), ' ', sl1tl2hp, ' ', round(sl1tl2gl, 4) order by row) from sl_tradereport_4x4";
		// The losses -0.04 and -0.16 for 'sl' equal the week-1 low 96 and the week-3 low 84
		// against the entry close 100. The 'tsl' gains 0.10 and 0.04 match the lows 110 and 104 of
		// weeks 2 and 3. Its 53-week exits and 'end''s exits at week 9 match the closes 105 and
		// 103.
		assertEquals("sl 1 -0.0400 3 -0.1600 1 -0.0400 1 -0.0400,tsl 53 0.0500 53 0.0500 2 0.1000 3 0.0400,"
				+ "end 9 0.0300 9 0.0300 9 0.0300 9 0.0300", str(q));
		// Sixteen sl/tl pairs give 16 rows. Pair 44's three trades average (3+53+9)/3 = 21.6667
		// weeks, and (-0.16+0.05+0.03)/3 gives -2.6667 in percent.
		assertEquals("16 3 21.6667 -2.6667", str("select concat_ws(' ', count(*), max(trades * (sltl='44')),"
				+ " round(max(`Weeks Held` * (sltl='44')), 4), round(min(if(sltl='44', `Gain Loss`, null)), 4))"
				+ " from tmp_c_id_sltl_tradeReport where c_id=11"));
		// every exit within the 52 weeks is the one Portfolio walks to from the same row
		Portfolio portfolio = new Portfolio();
		portfolio.fetchPriceDataForUniqueITS();
		try (Connection conn = MysqlConnUtils.getConnection(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select * from sl_tradereport_4x4")) {
			while (rs.next())
				for (int sl = 1; sl <= 4; sl++)
					for (int tl = 1; tl <= 4; tl++) {
						String[] exit = portfolio.getSaleDateIfMoreThan1Year(rs.getString("its"), rs.getString("date"),
								rs.getDouble("bp_last"), "11", rs.getInt("row"), sl, tl);
						int hp = rs.getInt("sl" + sl + "tl" + tl + "hp");
						// Holdings of 53 weeks or more are not compared, so only exits inside the
						// 52 weeks are checked.
						if (hp < 53) {
							// exit[5] is the exit row and exit[4] the gain, so the weeks held are
							// the exit row minus the entry row.
							assertEquals(Integer.parseInt(exit[5]) - rs.getInt("row"), hp);
							assertEquals(Double.parseDouble(exit[4]), rs.getDouble("sl" + sl + "tl" + tl + "gl"), 1e-12);
						}
					}
		}
	}
}
