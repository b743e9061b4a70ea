/*
 * Builds and runs MySQL scripts that back-test combinations of stock and market criteria over a
 * list of tickers, then value a simulated portfolio. The SQL is assembled as strings in a fixed
 * order. A ticker table and a common start date come first, then one temp table per criterion
 * (tmp_fN for stock, tmp_mN for market), the joins that chain them, optional "within" rows, and
 * finally an E_TEST table plus stored procedure calls that write entry and trade reports.
 * comboCriteria enumerates criterion positions and calls runBackTest for each; only the first,
 * all-criteria run builds the tables, and later runs re-derive their results from the renamed
 * TMP_E_TEST. pfolioValue replays executed buys and sells in Java to track cash and position
 * amounts, then runs SQL that turns them into daily and weekly portfolio values.
 */
package charting;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import xbrl.MysqlConnUtils;

public class BackTest
{

	/**
	 * Maps a criterion name to its source: index 0 is the table name and index 1 is the column
	 * holding the criterion value. The field holds the same map object as
	 * ChartManager.btCriteria2TableColMap. A name missing from the map makes get return null, and
	 * the [0] or [1] access then throws NullPointerException.
	 */
	private Map<String, String[]> Criterias2TableColumnNames = ChartManager.btCriteria2TableColMap;

	/**
	 * Returns SQL that recreates tmp_backtest_its with one row per ticker in itsStr. Every later
	 * table is filtered by joining to it.
	 */
	public String createTickerTable(String itsStr)
	{
		StringBuilder sb = new StringBuilder();
		// The ticker table is dropped and recreated on each run, so only this run's tickers remain
		// in it.
		sb.append("set max_heap_table_size = 5096*5096*5096;\r" +//
				"SET @MAXDATE = (SELECT MAX(DATE) FROM slcTSLC_4x4_GL);\r\r" +//
				"DROP TABLE IF EXISTS tmp_backtest_its;");
		sb.append("\rCREATE TABLE `tmp_backtest_its` "//
				+ "( \r`ITS` varchar(15) NOT NULL DEFAULT '', \r" //
				+ "PRIMARY KEY (ITS) \r" //
				+ ") ENGINE=myisam DEFAULT CHARSET=latin1; \r");

		sb.append("\rINSERT IGNORE INTO tmp_backtest_its (ITS) VALUES ");
		// Runs of spaces become commas, one pass folds ",," to ",", and the result is split on
		// comma, semicolon, colon or space. Example: "IBM  MSFT;AAPL" becomes "IBM,MSFT;AAPL" and
		// then splits into IBM, MSFT and AAPL. Blank pieces left by other separator mixes are
		// skipped below.
		String[] itss = itsStr.replaceAll("[ ]+", ",").replaceAll(",,", ",").split("[,;: ]");
		for (int i = 0; i < itss.length; i++)
		{
			if (!StringUtils.isBlank(itss[i]))
			{
				// The builder ends with ')' only after a value tuple has been written, because the
				// header ends with "VALUES ". This puts a comma before every tuple except the
				// first. When every piece is blank, no tuple follows VALUES.
				if (sb.charAt(sb.length() - 1) == ')')
					sb.append(",");
				// Backslashes and single quotes are doubled so the ticker text stays inside the
				// MySQL string literal. Because ITS is the primary key and the statement is INSERT
				// IGNORE, a repeated ticker is stored once.
				sb.append("('").append(itss[i].trim().replace("\\", "\\\\").replace("'", "''")).append("')");
			}
		}
		sb.append(";");
		return sb.toString();
	}

	public String getStartDateOfTest(String[] stockFormulas, String[] marketFormulas, String tickers)
	{
		String tableName = "";
		StringBuilder sb = new StringBuilder();
		StringBuilder sbDt = new StringBuilder("\r SET @startDate = (select GREATEST('1900-01-01', ");
		int criteriaNo = 0;
		for (int i = 0; i < stockFormulas.length; i++)
		{
			tableName = Criterias2TableColumnNames.get(stockFormulas[i])[0];
			sb.append("\r SET @MINDATE" + criteriaNo + " = (SELECT MIN(DATE) mindate FROM " + tableName + " T1 ");
			sb.append(" where ");
			// Commas and semicolons become spaces and the string is split on single spaces. Each
			// piece, including an empty one left by adjacent separators, adds one its= term to an
			// OR chain. Only stock criteria are limited to the tickers; market tables are scanned
			// whole.
			String[] symbols = tickers.replaceAll(",|;", " ").split(" ");
			for (int c = 0; c < symbols.length; c++)
			{
				String symbol = symbols[c].replace("\\", "\\\\").replace("'", "''");
				if (c > 0)
					sb.append(" or t1.its='" + symbol + "'");
				else
					sb.append("t1.its='" + symbol + "'");
			}
			sb.append(");");

			// criteriaNo runs across both loops, so market variables continue the numbering after
			// the stock ones. No comma is needed before the first variable because the GREATEST
			// list already ends with a comma after '1900-01-01'.
			if (criteriaNo > 0)
				sbDt.append(",");
			sbDt.append("@MINDATE" + criteriaNo);
			criteriaNo++;
		}

		for (int i = 0; i < marketFormulas.length; i++)
		{
			tableName = Criterias2TableColumnNames.get(marketFormulas[i])[0];
			sb.append("\r SET @MINDATE" + criteriaNo + " = (SELECT MIN(DATE) FROM " + tableName + " T1); ");

			if (criteriaNo > 0)
				sbDt.append(",");
			sbDt.append("@MINDATE" + criteriaNo);
			criteriaNo++;
		}

		sbDt.append("));");
		sb.append(sbDt);

		// id is the date without dashes followed by the ticker, for example 2010-01-08 and IBM
		// give 20100108IBM. tmp_fN builds ID the same way, so the ID joins in entryTestAllCriteria
		// line up. MySQL user variables ignore case, so @STARTDATE here is the @startDate set
		// above.
		sb.append("\r\rDROP TABLE IF EXISTS TMP_CALC_RANK;\r"//
				+ "CREATE TABLE TMP_CALC_RANK ENGINE=MYISAM\r"//
				+ "SELECT t1.date,t1.its,concat(replace(t1.date,'-',''),t1.its) id \r"//
				+ ",t1.BP_Hi,t1.BP_Lo,t1.BP_Last\r"//
				+ ", PPP, PPP4, PPP13, PPP26, PPP39, PPP52 \r" //
				+ ", RANK1, RANK4, RANK13, RANK26, RANK39, RANK52 \r"//
				+ "from wk_calc_f t1 inner join tmp_backtest_its T2 inner join wk_rank_f T3\r"//
				+ "ON T1.ITS=T2.ITS and t2.its=t3.its and t1.date=t3.date\r"//
				+ "WHERE T1.DATE>=@STARTDATE and t3.date>=@startDate;\r"//
				+ "ALTER TABLE TMP_CALC_RANK ADD KEY (DATE), ADD KEY (ITS), add primary key(id);\r");

		return sb.toString();
	}

	/**
	 * Returns SQL for tmp_f<formulaNumber>. Each row holds a date, a ticker, the criterion value
	 * as column F<formulaNumber>, and an ID. formulaNumber is 1-based, matching the TMP_F1, TMP_F2
	 * names that joinStockTables expects.
	 */
	public String createTmpStockFormulaTable(int formulaNumber, String tableName, String column, String tickers)
	{
		System.out.println("#creating createTmpStockFormulaTable");
		StringBuilder sb = new StringBuilder();
		sb.append("\rDROP TABLE IF EXISTS tmp_f" + formulaNumber);
		sb.append("; \rCREATE TABLE `tmp_f" + formulaNumber + "` (");
		sb.append("\r`DATE` date DEFAULT '1900-01-01', \r`ITS` varchar(20) DEFAULT NULL,");
		// ID holds the 8-digit date plus the ticker, built by the CONCAT in the INSERT below. It
		// is the key every stock join matches on.
		sb.append("\r`F" + formulaNumber + "` double DEFAULT NULL,\r `ID` varchar(20) NOT NULL DEFAULT '',");
		sb.append("\rPRIMARY KEY (`ID`) \r" + ") ENGINE=MYISAM DEFAULT CHARSET=latin1; \r");
		String caseWhen = column;
		// rank columns are bucketed by tens, with the top bucket folded into the one below it
		if (column.toLowerCase().contains("rank"))
			caseWhen = "case when FLOOR(T1." + column + "/10) <10 then FLOOR(T1." + column + "/10) ELSE FLOOR(T1."
					+ column + "/10)-1 END";
		// Bucketing example: a rank of 57 gives FLOOR(5.7) = 5. A rank of 100 gives FLOOR = 10,
		// which is not below 10, so it becomes 9 and shares the bucket of 90 to 99. Any column
		// whose name contains "rank", in any case, is bucketed this way.
		sb.append("\rINSERT IGNORE INTO TMP_F" + formulaNumber + "\r SELECT T1.DATE,T1.ITS," + caseWhen + " \r");
		sb.append("F" + formulaNumber + ",CONCAT(REPLACE(DATE,'-',''),T1.ITS) ID  \r");
		// The right join is limited by the WHERE clause, which requires a non-null t1 date, ticker
		// and value. Only tickers of the test that have data from @startDate on produce rows.
		// INSERT IGNORE keeps the first row for an ID that repeats.
		sb.append(" FROM " + tableName + " T1 RIGHT JOIN tmp_backtest_its T2 \r" + "ON T1.ITS=T2.ITS ");
		sb.append(" where t1.date>=@startDate and t1.date is not null and t1.its is not null and t1." + column
				+ " is not null; \r");
		return sb.toString();
	}

	/**
	 * Returns SQL for a date-keyed market table with no ticker column. Its number follows the
	 * stock formulas: market formula 1 with three stock formulas becomes tmp_m4 with column M4.
	 * Bucketing here applies only when the column name equals "rank" ignoring case.
	 */
	public String createTmpMarketFormulaTable(int formulaNumber, String tableName, String column, int stockFormulaSize)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\rDROP TABLE IF EXISTS tmp_m" + (formulaNumber + stockFormulaSize));
		sb.append("; \rCREATE TABLE `tmp_m" + (formulaNumber + stockFormulaSize) + "` (");
		sb.append("\r`DATE` date DEFAULT '1900-01-01',");
		sb.append("\r`M" + (formulaNumber + stockFormulaSize) + "` DOUBLE DEFAULT NULL,");
		sb.append("\rPRIMARY KEY (`date`) \r" + ") ENGINE=MYISAM DEFAULT CHARSET=latin1; \r");
		// DATE is the primary key, so INSERT IGNORE keeps a single value per date.
		sb.append("\rINSERT IGNORE INTO TMP_m" + (formulaNumber + stockFormulaSize));

		// rank columns are bucketed by tens, with the top bucket folded into the one below it
		String caseWhen = column;
		if (column.toLowerCase().equals("rank"))
			caseWhen = "case when FLOOR(T1." + column + "/10) <10 then FLOOR(T1." + column + "/10) ELSE FLOOR(T1."
					+ column + "/10)-1 END";

		sb.append("\r SELECT T1.DATE," + caseWhen + "\r");
		sb.append("  FROM " + tableName
				+ " t1 where t1.date>=@startDate and t1.date is not null and " + "t1." + column
				+ " is not null;\r");

		return sb.toString();
	}

	/**
	 * Returns SQL that chains inner joins on ID. JoinStockTables2 is TMP_F1 joined with TMP_F2,
	 * and each JoinStockTablesN adds FN to the previous table. The first join always names TMP_F1
	 * and TMP_F2, so callers use this only with two or more stock formulas. Example: four formulas
	 * give JoinStockTables2, 3 and 4, and the last one holds F1 to F4. Only ticker-dates that have
	 * a value for every formula survive.
	 */
	public String joinStockTables(int noOfStockFormula)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\r\rDROP TABLE IF EXISTS JoinStockTables2;");
		sb.append("\rCREATE TABLE JoinStockTables2 engine=MYISAM ");
		sb.append("\r SELECT T1.*,T2.F2 FROM TMP_F1 T1 INNER JOIN TMP_F2 T2 ON  T1.ID=T2.ID;");
		sb.append("\r\rALTER TABLE JoinStockTables2 ADD PRIMARY KEY (ID), ADD KEY (DATE), ADD KEY (ITS);");
		if (noOfStockFormula > 2)
		{
			for (int i = 3; i <= noOfStockFormula; i++)
			{
				sb.append("\r\rDROP TABLE IF EXISTS JoinStockTables" + i + ";");
				sb.append("\rCREATE TABLE JoinStockTables" + i + " engine=MYISAM ");
				sb.append("\r SELECT T1.*, T2.F" + i + " FROM JoinStockTables" + (i - 1)
						+ " T1 INNER JOIN TMP_F" + i + " T2 ON  T1.ID=T2.ID;");
				sb.append("\r\rALTER TABLE JoinStockTables" + i
						+ " ADD PRIMARY KEY (ID), ADD KEY (DATE), ADD KEY (ITS);");
			}
		}
		return sb.toString();
	}

	/**
	 * Same chaining for market tables, joined on DATE, with numbers offset by the stock count.
	 * Example: two stock and three market formulas give JoinMarketTables2 = TMP_M3 joined with
	 * TMP_M4, then JoinMarketTables3 adds M5. Needs at least two market formulas.
	 */
	public String joinMarketTables(int noOfMarketFormula, int stockFormulaSize)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("\rDROP TABLE IF EXISTS JoinMarketTables2;");
		sb.append("\rCREATE TABLE JoinMarketTables2 engine=MYISAM ");
		sb.append("\r SELECT T1.*,T2.M" + (stockFormulaSize + 2) + " FROM TMP_M" + (stockFormulaSize + 1)
				+ " T1 INNER JOIN TMP_M" + (stockFormulaSize + 2) + " T2 ON  T1.DATE=T2.DATE;");
		sb.append("\r\rALTER TABLE JoinMarketTables2 ADD PRIMARY KEY (DATE);");

		if (noOfMarketFormula > 2)
		{
			for (int i = 3; i <= noOfMarketFormula; i++)
			{
				sb.append("\rDROP TABLE IF EXISTS JoinMarketTables" + i + ";");
				sb.append("\rCREATE TABLE JoinMarketTables" + i + " engine=MYISAM ");
				sb.append("\r SELECT T1.*,T2.M" + (i + stockFormulaSize) + " FROM JoinMarketTables"
						+ (i - 1) + " T1 INNER JOIN TMP_M" + (i + stockFormulaSize)
						+ " T2 ON  T1.DATE=T2.DATE;");
				sb.append("\r\rALTER TABLE JoinMarketTables" + i
						+ " ADD PRIMARY KEY (DATE);");
			}
		}
		return sb.toString();
	}

	/**
	 * Picks the single table or the last chain table on each side and inner joins them on DATE, so
	 * every ticker row gets the market values of its date. Example: two stock and one market
	 * formula join JoinStockTables2 with tmp_m3 and add T2.M3.
	 */
	public String joinStockandMarketTables(int noOfMarketFormula, int noOfStockFormula)
	{
		String marketTableName = noOfMarketFormula == 1 ? "tmp_m" + (noOfStockFormula + 1) : "JoinMarketTables"
				+ noOfMarketFormula;
		String stockTableName = noOfStockFormula == 1 ? "tmp_f1" : "JoinStockTables" + noOfStockFormula;

		StringBuilder sb = new StringBuilder();
		sb.append("\r\rDROP TABLE IF EXISTS joinStockandMarketTables;");
		sb.append("\rCREATE TABLE joinStockandMarketTables engine=MYISAM ");
		sb.append("\r SELECT T1.* ");
		for (int i = 1; i <= noOfMarketFormula; i++)
		{
			// market columns are numbered after the stock columns
			sb.append(",T2.M" + (i + noOfStockFormula));
		}
		sb.append(" FROM " + stockTableName + " T1 INNER JOIN " + marketTableName
				+ " T2 ON  T1.DATE=T2.DATE;");
		sb.append("\r\rALTER TABLE joinStockandMarketTables ADD KEY (ID),ADD KEY(ITS), ADD KEY (DATE);");
		return sb.toString();
	}

	/**
	 * Returns a select-list fragment that assigns the bucket number both to the user variable
	 * @<criteria> and to an output column of the same name. Each range value is an upper bound,
	 * tested in the given order, so a value takes the number of the first bound it does not
	 * exceed; values above every bound get count+1. Example: F1 with "10" and " 20" gives CASE
	 * WHEN F1 <=10 THEN 1 WHEN F1 <=20 THEN 2 ELSE 3 END. BigDecimal writes "1e2" as 100 and
	 * throws NumberFormatException on non-numeric text.
	 */
	public String criteriaRange(String criteria, String[] rangeValue)
	{
		// With no bounds, values up to 9 get bucket 1. A CASE without ELSE yields NULL for
		// anything larger.
		if (rangeValue.length < 1)
			// no ranges given: a single bucket for values up to 9
			return "\r, @" + criteria + ":= CASE when " + criteria + " <=9 then 1 end " + criteria;
		String query1 = "\r, @" + criteria + " := CASE";
		int i;
		for (i = 0; i < rangeValue.length; i++)
			query1 += " WHEN " + criteria + " <=" + new BigDecimal(rangeValue[i].trim()).toPlainString() + " THEN " + (i + 1);
		query1 += " ELSE " + (i + 1) + " END " + criteria;
		return query1;
	}

	/**
	 * Returns SQL that builds E_TEST, plus E_TEST_WN when within is set, from the joined criterion
	 * table and TMP_CALC_RANK. It then calls the report procedures, copies their rows into the
	 * entry and trade report tables, and keeps E_TEST as TMP_E_TEST. Bucket columns are F1.., M..
	 * and c1..cN, and c_id joins testId with the bucket numbers.
	 */
	public String entryTestAllCriteria(int noOfStockFormula, int noOfMarketFormula, List<String> stockRanges,
			List<String> marketRanges, String testId, int frequency, boolean within)
	{
		int loopCount = 1;
		String wn = "";
		String tableName = null;
		String tableNameWO = null;
		String selectBegin = "";
		String groupBy = "";

		if (within)
			loopCount = 2;
		StringBuilder sb = new StringBuilder();
		String[] withinTableSuffix =
		{ "", "_WN" };

		// The loop runs once, or twice when within is set. The second pass uses suffix _WN, reads
		// tmp_WithinHoldingPen, and wraps the select in an outer query grouped per ticker and
		// date.
		for (int lc = 1; lc <= loopCount; lc++)
		{
			wn = withinTableSuffix[lc - 1];
			if (wn.length() > 0)
			{
				selectBegin = "\rSELECT * FROM (";
				groupBy = "\r) t1 group by its,date ";
			}

			// Market-only tables have neither ID nor ticker, so rows are matched to TMP_CALC_RANK
			// by date alone, giving each ticker's row for that date.
			String tmpJoinITS = " T1.ID=T2.ID ";
			// without stock formulas there is no ID column, so join by date
			if (noOfStockFormula < 1)
				tmpJoinITS = " T1.DATE=T2.DATE";

			sb.append("\r\rDROP TABLE IF EXISTS E_TEST" + wn + ";");
			sb.append("\rCREATE TABLE E_TEST" + wn + " ENGINE=MYISAM " + selectBegin + " \rSELECT T1.DATE,T2.ITS ");

			String cid = "";
			int cidCount = 0;
			int s = 0;
			for (s = 1; s <= noOfStockFormula; s++)
			{
				cidCount++;
				cid += ",@F" + s + " c" + cidCount;
				// A formula with no entry in the range list, or a blank entry, gets the default
				// single bucket from criteriaRange.
				String rangeStr = stockRanges.size() > s - 1 ? stockRanges.get(s - 1) : null;
				String[] range = StringUtils.isBlank(rangeStr) ? new String[0] : rangeStr.split(",");
				sb.append(criteriaRange("F" + s, range));
			}

			if (noOfMarketFormula >= 1)
			{
				for (int t = 1; t <= noOfMarketFormula; t++)
				{
					cidCount++;
					// After the stock loop, s equals noOfStockFormula + 1, so t + s - 1 equals t +
					// noOfStockFormula. This matches the M numbering of
					// createTmpMarketFormulaTable.
					cid += ",@M" + (t + s - 1) + " c" + cidCount;
					String rangeStr = marketRanges.size() > t - 1 ? marketRanges.get(t - 1) : null;
					String[] range = StringUtils.isBlank(rangeStr) ? new String[0] : rangeStr.split(",");
					sb.append(criteriaRange("M" + (t + s - 1), range));
				}
			}

			String tmpFcid = "";
			for (s = 1; s <= noOfStockFormula; s++)
				tmpFcid += ",@F" + s;
			String tmpMcid = "";
			// This loop appends the @M variables to tmpFcid, after the @F ones, so the concat
			// below sees every criterion while tmpMcid stays empty.
			for (s = 1 + noOfStockFormula; s <= noOfMarketFormula + noOfStockFormula; s++)
				tmpFcid += ",@M" + s;

			// c_id is testId followed by each bucket number. Example: testId "12" with F1 in
			// bucket 3 and F2 in bucket 1 gives "1231", stored later as a double.
			sb.append(cid + ",concat(" + testId + tmpFcid + tmpMcid + ") c_id "//
					+ " ,BP_Hi,BP_Lo,BP_Last\r"
					+ ", PPP, PPP4, PPP13, PPP26, PPP39, PPP52\r"//
					+ ", RANK1, RANK4, RANK13, RANK26, RANK39, RANK52 "//
					+ " from ");

			// The source table mirrors what runBackTest created: a lone tmp_f1 or tmp_m1, the last
			// stock or market chain table, or the stock-market join. tableNameWO keeps this
			// non-within name so it can be dropped after the reports.
			if (wn.length() > 0)
				tableName = "tmp_WithinHoldingPen";
			else
			{
				if (noOfStockFormula == 1 && noOfMarketFormula == 0)
					tableName = "tmp_f1";
				else if (noOfStockFormula == 0 && noOfMarketFormula == 1)
					tableName = "tmp_m1";
				else if (noOfStockFormula > 1 && noOfMarketFormula == 0)
					tableName = "joinStockTables" + noOfStockFormula;
				else if (noOfStockFormula == 0 && noOfMarketFormula > 1)
					tableName = "joinMarketTables" + noOfMarketFormula;
				else if (noOfStockFormula >= 1 && noOfMarketFormula >= 1)
					tableName = "joinStockandMarketTables";
				tableNameWO = tableName;
			}

			sb.append(tableName);
			sb.append(" T1 INNER JOIN TMP_CALC_RANK T2 " + "\rON " + tmpJoinITS);
			// Each within pass adds rows from several earlier dates for the same ticker and date.
			// Grouping by ticker, date and every c column keeps one row per distinct bucket
			// combination.
			if (wn.length() > 0)
			{
				// the within table holds several rows per its and date; group them back into one
				sb.append(groupBy);
				for (int i = 1; i <= testId.length(); i++)
					sb.append(" ,c" + i);
			}
			sb.append("; \rALTER TABLE E_TEST" + wn);
			// testId holds one digit per criterion, so its length equals the number of c columns.
			// Each c column is narrowed to tinyint(3), and C_ID becomes a double placed after ITS.
			for (int i = 1; i <= testId.length(); i++)
				sb.append(" change c" + i + " c" + i + " tinyint(3),");
			sb.append("CHANGE C_ID C_ID double AFTER ITS, ADD KEY (DATE,ITS), ADD KEY (DATE), ADD KEY (C_ID),ADD KEY (ITS); ");
		}

		// After the loop wn holds the suffix of the last pass. The procedure chain therefore uses
		// the _WN variants when within is set and the plain ones otherwise.
		sb.append("\rCALL eTestDayFilter" + wn + "(" + frequency + ");");
		sb.append("\rCALL eTestUniversal" + wn + "(4000); ");
		sb.append("\rCALL eTestuniversalQuery" + wn + "(5000); ");
		sb.append("\rCALL eTestEntryReports" + wn + "(); ");
		// c_id fills the first two columns of each report row. INSERT IGNORE skips rows that
		// repeat an existing key in the report tables.
		sb.append("\rinsert ignore into entryreport_id \rselect c_id,c_id, Type, `date`, trades" + "\r, PPP, PPP4, PPP13, PPP26, PPP39, PPP52 "//
				+ "\r, RANK1, RANK4, RANK13, RANK26, RANK39, RANK52 "//
				+ "\rfrom tmp_EntryReport_ID t1\r" + ";");
		sb.append("\rinsert ignore into entryreport_year\r select c_id, c_id, Type, `date`, trades "//
				+ "\r, PPP, PPP4, PPP13, PPP26, PPP39, PPP52 "//
				+ "\r, RANK1, RANK4, RANK13, RANK26, RANK39, RANK52 "//
				+ "\r from tmp_EntryReport_year t1;");
		sb.append("\rCall eTestC_IdAutoSelect" + wn + "(55);");
		sb.append("\rcall sl_tradeReport_4x4" + wn + "();");
		sb.append("\rCALL c_id_sltl_tradeReport_4x4" + wn + "();");
		sb.append("\rinsert ignore into c_id_sltl_tradeReport \rSELECT c_id,c_id,date,trades,sltl,`Gain Loss`,`Weeks Held` FROM tmp_c_id_sltl_tradeReport;");
		// E_TEST is renamed to TMP_E_TEST, which entryTestSubCombo reads to score smaller
		// combinations without rebuilding the criterion tables.
		sb.append("\rDROP TABLE IF EXISTS " + tableNameWO + ";" + "\r\rDROP TABLE IF EXISTS TMP_E_TEST; " + //
				"\rALTER TABLE E_TEST RENAME TMP_E_TEST; ");
		// keep the within E_TEST as well for later sub-combination tests
		if (within)
			sb.append("\r\rDROP TABLE IF EXISTS TMP_E_TEST" + wn + "; " + //
					"\rALTER TABLE E_TEST" + wn + " RENAME TMP_E_TEST" + wn + "; ");
		return sb.toString();
	}

	/**
	 * Returns SQL that rebuilds E_TEST from TMP_E_TEST using only the c columns named by the
	 * digits of testId, then runs the same procedure and report chain as entryTestAllCriteria.
	 * Example: testId "13" gives CONCAT(13,t1.c1,t1.c3) as c_id, followed by columns c1 and c3.
	 * The _WN tables are used only when the within column's number, with its F or M letter
	 * dropped, occurs in testId and testId has at least two digits. For example, "F2" with testId
	 * "23" uses _WN.
	 */
	public static String entryTestSubCombo(String testId, int frequency, boolean within, String withinCriteria)
	{
		StringBuffer sb = new StringBuffer();
		String wn = "";
		// only run within if the within criteria is part of this test together with others
		if (null != withinCriteria && testId.contains(withinCriteria.substring(1)) && testId.length() > 1)
			wn = "_WN";

		sb.append("\rset @row = 0; set @prevITS = '1x';\r");
		sb.append("\rDROP TABLE IF EXISTS E_TEST" + wn + "; " + //
				"\rCREATE TABLE E_TEST" + wn + " ENGINE=MYISAM " + //
				"\rSELECT t1.date,t1.its, CONCAT(" + testId);
		for (int i = 0; i < testId.length(); i++)
			sb.append(",t1.c" + testId.substring(i, i + 1));
		sb.append(") c_id ");
		for (int i = 0; i < testId.length(); i++)
			sb.append(",t1.c" + testId.substring(i, i + 1));
		sb.append("\r,t1.BP_Hi, t1.BP_Lo, t1.BP_Last \r"//
				+ ", PPP, PPP4, PPP13, PPP26, PPP39, PPP52 \r" //
				+ ", RANK1, RANK4, RANK13, RANK26, RANK39, RANK52 \r"//
				+ "from TMP_E_TEST" + wn + " t1; " + //
				"\rALTER TABLE E_TEST" + wn
				+ " ADD KEY (DATE,ITS), ADD KEY (DATE),ADD KEY(ITS), ADD KEY (C_ID),CHANGE C_ID C_ID double AFTER ITS;");
		sb.append("\rCALL eTestDayFilter" + wn + "(" + frequency + "); ");
		sb.append("\rCALL eTestUniversal" + wn + "(4000); ");
		sb.append("\rCALL eTestuniversalQuery" + wn + "(5000); ");
		sb.append("\rCALL eTestEntryReports" + wn + "(); ");
		sb.append("\rinsert ignore into entryreport_id \rselect c_id,c_id, Type, `date`, trades" //
				+ "\r, PPP, PPP4, PPP13, PPP26, PPP39, PPP52"//
				+ "\r, RANK1, RANK4, RANK13, RANK26, RANK39, RANK52 from tmp_EntryReport_ID t1\r" + ";");
		sb.append("\rinsert ignore into entryreport_year\r select c_id, c_id, Type, `date`, trades" //
				+ "\r, PPP, PPP4, PPP13, PPP26, PPP39, PPP52"//
				+ "\r, RANK1, RANK4, RANK13, RANK26, RANK39, RANK52 "//
				+ "from tmp_EntryReport_year t1; ");
		sb.append("\rCALL eTestC_IdAutoSelect" + wn + "(55);");
		sb.append("\rCALL sl_tradeReport_4x4" + wn + "();");
		sb.append("\rCALL c_id_sltl_tradeReport_4x4" + wn + "();");
		sb.append("\rinsert ignore into c_id_sltl_tradeReport \rSELECT c_id,c_id,date,trades,sltl,`Gain Loss`,`Weeks Held` FROM tmp_c_id_sltl_tradeReport;");
		return sb.toString();
	}

	public static String tradesInPFolio(int noOfStocks, String cid, String sltl, int pFolioSize)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\rset @cnt = 0.0; set @NoS = " + noOfStocks + ";");
		for (int i = 1; i <= noOfStocks; i++)
			sb.append("set @pID" + i + "=0; set @sl" + i + " = 0;");
		sb.append("set @rn:=0; \r\rdrop table if exists trades_in_pfolio_" + cid + "_" + sltl + ";");
		sb.append("\rcreate table trades_in_pfolio_" + cid + "_" + sltl + " engine=MYISAM "//
				+ "\r select @rn:=@rn+1 rn,cnt,bs,date,its,row");
		for (int i = 1; i <= noOfStocks; i++)
			sb.append(",pID" + i);
		sb.append(",hp,gl,c_id from (select bs,row,date,its,hp,gl,c_id");
		// The sl flags are computed before the pID shifts in the same select list, so they compare
		// the sold row against the ids as they stood before this row.
		for (int i = 1; i <= noOfStocks; i++)
			sb.append(",@sl" + i + ":=case when @pID" + i + "=row and bs=-1 then 1 else 0 end sl" + i);
		for (int i = noOfStocks; i > 1; i--)
		{
			sb.append("\r,@pID" + i + ":=case when @cnt<@NoS and bs=1 then @pID" + i + ":=@pID" + (i - 1) + " else @pID"
					+ i + " end pID" + i);
		}
		sb.append("\r,@pID1:=case when @cnt<@NoS and bs=1 then @pID1:=row else @pID1 end pID1");
		// A buy when the portfolio is full sets @cnt to noOfStocks + 0.01 instead of adding one,
		// and such a buy does not enter a slot. Example with noOfStocks 2: two buys make @cnt 2,
		// and a third makes it 2.01. A sell of a held row then makes it 1.01, which is below 2, so
		// the next buy is accepted.
		sb.append("\r,round((@cnt:=case when bs=1 and @cnt<@NoS then @cnt+1 when bs=1 and @cnt=@NoS then " + noOfStocks
				+ ".01 when bs=-1 and (row=@pID1 ");
		for (int i = 2; i <= noOfStocks; i++)
			sb.append(" or row=@pID" + i);
		sb.append(") then @cnt-1 else @cnt end),2) cnt ");
		// when a position is sold, shift the following position ids one slot down
		int cntr = 1;
		// For each slot i whose sl flag is set, every later id moves up one slot and the last slot
		// becomes 0. Example with three slots, where the sale matches pID1: pID1 takes pID2, pID2
		// takes pID3, and pID3 becomes 0. The r columns exist only to carry these assignments.
		for (int i = noOfStocks; i > 0; i--)
		{
			for (int j = i; j <= noOfStocks; j++)
			{
				// THIS FILLS 0 IF COLUMN IS LAST POSITION
				if ((noOfStocks - j) == 0)
					sb.append("\r,case when @sl" + i + "=1 then @pID" + j + ":=0 end r" + (cntr++));
				else
					sb.append("\r,case when @sl" + i + "=1 then @pID" + j + ":=@pID" + (j + 1) + " end r" + (cntr++));
			}
		}
		sb.append(" \rfrom tmp_trades_in_pfolio_" + cid + "_" + sltl + " t1 order by t1.date,bs \r"//
				+ ") t1 where row=pid1");
		for (int i = 2; i <= noOfStocks; i++)
			sb.append(" or row=pid" + i);
		sb.append(";" + "\r\rALTER TABLE trades_in_pfolio_" + cid + "_" + sltl + " CHANGE ROW ROW INT(11);");
		System.out.println(sb.toString());
		return sb.toString();
	}

	/**
	 * Returns SQL that adds, for each slot of each kept row, the entry price of the slot's row and
	 * that ticker's price on the row's date, both from slcTSLC_4x4_GL. gl<i> is their relative
	 * change rounded to 3 places. Example: entry 50 and current 55 give 0.1. A slot whose id
	 * matches no row gets NULL prices and so a NULL gl.
	 */
	public static String tradeExecution(int noOfStocks, String cid, String sltl, int pFolioSize)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\rDROP TABLE IF EXISTS trades_in_pfolio_executed_" + cid + "_" + sltl + "; "//
				+ "\rCREATE TABLE trades_in_pfolio_executed_" + cid + "_" + sltl + " ENGINE=MYISAM"
				+ "\rselect rn,cnt,bs,date,its,row,gl");
		for (int i = 1; i <= noOfStocks; i++)
			sb.append(",pid" + i + ",gl" + i);
		sb
				.append(",hp,c_id from (select t1.*");
		for (int i = 1; i <= noOfStocks; i++)
		{
			sb.append(",\r@entryPrice" + i + ":=(select bp_last from slcTSLC_4x4_GL t2 where pId" + i
					+ "=t2.row) entryPrice" + i
					+ ",\r@currentPrice" + i + ":=(select bp_last from slcTSLC_4x4_GL t2 where its="
					+ "(select its from slcTSLC_4x4_GL t2 where pId" + i + "=t2.row) and t1.date=t2.date) currentPrice" + i
					+ "\r,round(((@currentPrice" + i + "-@entryPrice" + i + ")/@entryPrice" + i + "),3) gl" + i);
		}
		sb.append("\r from trades_in_pfolio_" + cid + "_" + sltl + " t1 order by rn) t1;");

		sb.append("\r\rALTER TABLE trades_in_pfolio_executed_" + cid + "_" + sltl + " CHANGE ROW ROW INT(11), ADD KEY (ROW);");
		System.out.println(sb.toString());

		return sb.toString();
	}

	/**
	 * Reads trades_in_pfolio_executed_<cid>_<sltl> in rn order and tracks cash, starting from
	 * pFolioSize, together with the amount put into each open row. It then builds and runs one
	 * script. That script turns these amounts into daily stock value, cash segments and the weekly
	 * table wk_pfolioFinal_m<margin>_s<noOfStocks>_<cid>_<sltl>. Snapshots are keyed by date in
	 * insertion order; a later row on the same date replaces the earlier snapshot but keeps its
	 * place.
	 */
	public static void pfolioValue(int noOfStocks, String cid, String sltl, int pFolioSize) throws SQLException
	{
		Map<Date, TmpPfolioValue> date2PfolioValue = new LinkedHashMap<Date, TmpPfolioValue>();
		Map<Integer, Double> rowId2InvAmt = new HashMap<Integer, Double>();

		String query = tradesInPFolio(noOfStocks, cid, sltl, pFolioSize);
		query += tradeExecution(noOfStocks, cid, sltl, pFolioSize);
		double cash = pFolioSize;

		try (Connection conn = MysqlConnUtils.getConnection(); Statement stmt = conn.createStatement()) {
		query = "select * from trades_in_pfolio_executed_" + cid + "_" + sltl + " order by rn ;";
		ResultSet rs = stmt.executeQuery(query);
		double amt2Invest = 0;
		while (rs.next())
		{
			int rowId = rs.getInt("row");
			double ttlValueOfAllStocks = 0;
			if (rs.getInt("bs") == 1) // buy, enter new holding
			{
				// Slot 1 holds the row being bought, so only slots 2 and up count as already-held
				// positions. Each is valued at its invested amount times (1 + gl).
				for (int i = 2; i <= noOfStocks; i++)
				{
					int pid = rs.getInt("pID" + i);
					if (pid > 0 && rowId2InvAmt.containsKey(pid))
						ttlValueOfAllStocks += rowId2InvAmt.get(pid) * (rs.getDouble("gl" + i) + 1);
				}
				// Each buy targets an equal share of the whole portfolio, capped at the cash left.
				// Example with 4 stocks and 10000 cash: the first buy invests 2500 and leaves
				// 7500. If the next buy sees that position at gl 0.2, it is worth 3000, so the buy
				// invests (7500 + 3000) / 4 = 2625 and cash drops to 4875.
				amt2Invest = (1.0 / noOfStocks) * (cash + ttlValueOfAllStocks);
				amt2Invest = Math.min(amt2Invest, cash);
				cash -= amt2Invest;
				rowId2InvAmt.put(rowId, amt2Invest);
			}
			else
			// sell
			{
				// The sold row must have been bought earlier in this loop. Otherwise get returns
				// null and unboxing throws NullPointerException. Proceeds are the invested amount
				// times (1 + gl).
				double saleProceed = (1 + rs.getDouble("gl")) * rowId2InvAmt.get(rowId);
				cash += saleProceed;
				amt2Invest = 0;
				rowId2InvAmt.remove(rowId);
				for (int i = 2; i <= noOfStocks; i++)
				{
					int pid = rs.getInt("pID" + i);
					if (pid > 0 && rowId2InvAmt.containsKey(pid))
						ttlValueOfAllStocks += rowId2InvAmt.get(pid) * (rs.getDouble("gl" + i) + 1);
				}
			}
			// The constructor copies the map entries, so later buys and sells do not change
			// snapshots already stored.
			TmpPfolioValue tpv = new TmpPfolioValue(cash, rowId2InvAmt);
			date2PfolioValue.put(rs.getDate("date"), tpv);
		}
		rs.close();

		// pFolioValuePrep_<cid>_<sltl> gets one row per open position per snapshot date. Each row
		// holds the cash after that date's last trade and the amount invested in the position.
		StringBuilder sb = new StringBuilder("\rDROP TABLE IF EXISTS pFolioValuePrep_" + cid + "_" + sltl + " ; "//
				+ "\rCREATE TABLE pFolioValuePrep_" + cid + "_" + sltl + " ( "//
				+ " \r`ID` int(10) NOT NULL AUTO_INCREMENT,"//
				+ "\r `row` bigint(15) DEFAULT NULL," //
				+ "\r `date` date DEFAULT '1900-01-01',"//
				+ "\r`cash` decimal(15,2) DEFAULT NULL," //
				+ "\r`amount` decimal(15,2) DEFAULT NULL," //
				+ "\r PRIMARY KEY (`ID`), " //
				+ "\rKEY (`date`), " //
				+ "\rKEY (`row`) " //
				+ "\r) ENGINE=MYISAM DEFAULT CHARSET=latin1;\r");

		sb.append("\rINSERT IGNORE INTO pFolioValuePrep_" + cid + "_" + sltl + " (ROW,DATE,CASH,AMOUNT) VALUES ");
		int r = 0;
		for (Date dt : date2PfolioValue.keySet())
		{
			TmpPfolioValue tpv = date2PfolioValue.get(dt);

			for (Integer row : tpv.rowId2InvAmt.keySet())
			{
				if (r > 0)
					sb.append(",");

				// java.sql.Date.toString gives yyyy-mm-dd, which MySQL reads directly as a date
				// literal.
				sb.append("(" + row + ",'" + dt + "'," + tpv.cashEnding + "," + tpv.rowId2InvAmt.get(row) + ")");
				r++;
			}
		}
		// With no open holding there is no row to insert, so the INSERT is dropped and the comment
		// below ends the CREATE.
		if (r == 0)
			sb.setLength(sb.lastIndexOf(";\r\rINSERT IGNORE INTO pFolioValuePrep_"));

		// The SQL block comment sits before the "; " that follows it. That semicolon ends the
		// INSERT, or the CREATE when no INSERT was kept.
		sb.append("/*pFolioValuePrep_22_27 contains all open trades initial investment amount on each date there is a new trade and ending cash balance. Below gets entryPrice, entryDate, exitDate so I know periods to fetch and entryPrice to determine running GL. This produces start and end date for each trade*/");
		// Pairs each buy with the sell of the same row, and with the source trade row for the
		// entry price. The result gives every trade its ticker, entry date and price, sale date,
		// and entry and exit row.
		sb.append("; \rDROP TABLE if exists stocks_and_periods_toFetch_" + cid + "_" + sltl + ";"// 
				+ "\r CREATE TABLE stocks_and_periods_toFetch_" + cid + "_" + sltl
				+ " ENGINE=MYISAM " //
				+ "\rselect t1.date entryDate,t3.bp_last entryPrice,(select t2.date from trades_in_pfolio_executed_" + cid +"_"+ sltl + " t4 "//
				+ "\rwhere t4.bs=-1 and t4.row=t2.row) saleDate,t1.its,t1.row entryRow,t2.hp+t1.row exitRow,t2.hp "//
				+ "\rfrom trades_in_pfolio_executed_" + cid + "_" + sltl + " t1, trades_in_pfolio_executed_" + cid + "_" + sltl
				+ " t2, tmp_trades_in_pfolio_" + cid + "_" + sltl + " t3 "//
				+ "\rwhere t1.bs=1 and t3.bs=1 and t2.bs=-1 and t1.row=t2.row and t1.row=t3.row ; "//
				+ "\r\rALTER TABLE stocks_and_periods_toFetch_" + cid + "_" + sltl + " add key (entryRow), add key (exitRow), add key (its);");

		// get daily GL using [(currentPrice-EntryPrice)/EntryPrice] from the E_TEST result table
		String testId = cid.substring(0, cid.length() / 2);
		// testId is the first half of cid, which holds when c_id has one bucket digit per
		// criterion digit. Example: cid "1231" gives testId "12", and prices are read from
		// E_TEST_A_12. Each position gets a gl for every date from its entry date up to, but not
		// including, its sale date.
		sb.append("\rDROP TABLE if exists stocks_daily_GL_" + cid + "_" + sltl + "; " + //
				"\rCREATE TABLE stocks_daily_GL_" + cid + "_" + sltl + " ENGINE=MYISAM " //
				+ "\rselect date,round(((t2.bp_last-entryPrice)/entryPrice),3) gl,entryRow\r from stocks_and_periods_toFetch_" + cid + "_" + sltl + " t1 left join "
				+ "E_TEST_A_" + testId + " T2 "//
				+ "\ron t1.its=t2.its " //
				+ " where T1.ENTRYDATE<=t2.date AND T1.SALEDATE>t2.date; " //
				+ "\r\rALTER TABLE STOCKS_DAILY_GL_" + cid + "_" + sltl + " add key(entryRow);");

		// FIND VALUE OF ALL STOCKS PER DAY, BY MULTIPLYING $ AMOUNT * (1+GL) PER eachActivePosition
		sb.append("\rDROP TABLE if exists daily_ttlStockVal_" + cid + "_" + sltl + "; " + //
				"\rCREATE TABLE daily_ttlStockVal_" + cid + "_" + sltl + " engine=MYISAM " //
				+ "\rselect * from (select date, sum(stock) ttlStockVal from " //
				+ "\r( select date,round((1+gl)*amount) stock,row,amount "//
				+ "\rfrom stocks_daily_GL_" + cid + "_" + sltl + " t1 right join "//
				+ "(select row,amount from pFolioValuePrep_" + cid + "_" + sltl + " t1 group by row) t2 on "//
				+ "t1.EntryRow=t2.Row" + "\r) t1 group by date) t1;");

		// number the cash balances per date
		sb.append("\rSET @rn=0; "//
				+ "\rDROP TABLE IF EXISTS tmp_CashRN_" + cid + "_" + sltl + "; " //
				+ "\rCREATE TABLE tmp_CashRN_" + cid + "_" + sltl + " ENGINE=MYISAM "//
				+ "\rselect @rn:=@rn+1 rn,cash,date from (" + "\rselect CASH,DATE from pFolioValuePrep_" + cid + "_" + sltl
				+ "  group by date) t1;" //
				+ "\r\rALTER TABLE tmp_CashRN_" + cid + "_" + sltl + " ADD KEY (RN);");

		// repeat the last cash balance with a date far past the last price date
		sb.append("\rset @maxDate = date_add( (select max(date) from WK_BP), INTERVAL 3650 day); "//
				+ "\rset @rn = (select max(rn) from tmp_cashRN_" + cid + "_" + sltl + "); "//
				+ "\rset @cash = (select cash from tmp_cashRN_" + cid + "_" + sltl + " where @rn=rn); " //
				+ "\rset @rn = @rn+1; " //
				+ "\rinsert ignore into tmp_cashRN_" + cid + "_" + sltl + " values(@rn,@cash,@maxdate);");

		// cash balance segments between consecutive cash changes
		int margin = ChartManager.margin_stocks_value[0];

		// Each cash balance row is paired with the next one, giving a startDate to endDate
		// segment. The extra row added just above, dated 3650 days past the last WK_BP date,
		// closes the final segment.
		sb.append("\rDROP TABLE IF EXISTS tmp_Cash_" + cid + "_" + sltl + "; " //
				+ "\rCREATE TABLE tmp_Cash_" + cid + "_" + sltl + " ENGINE=MYISAM " //
				+ "\rselect t1.rn,t1.date startDate,t2.date endDate,t1.cash from tmp_CashRN_" + cid + "_" + sltl
				+ " t1 " //
				+ "\rinner join tmp_CashRN_" + cid + "_" + sltl + " t2 on t1.rn=t2.rn-1; " //
				+ "\r\rALTER TABLE tmp_Cash_" + cid + "_" + sltl + " ADD KEY (STARTDATE); ");

		// Each daily stock value takes the cash of the segment whose startDate it reaches and
		// whose endDate it has not reached. pFolio is stock value plus rounded cash.
		sb.append("\rDROP TABLE IF EXISTS wk_pfolio_" + cid + "_" + sltl + "; " //
				+ "\rCREATE TABLE wk_pfolio_" + cid + "_" + sltl + " ENGINE=MYISAM "//
				+ "\rselect rn,date,ttlStockVal,round(cash) cash, ttlStockVal+round(cash) pFolio,startDate,endDate "//
				+ "\rfrom daily_ttlStockVal_" + cid + "_" + sltl + " t1 "//
				+ "left join tmp_cash_" + cid + "_" + sltl + " t2 on "//
				+ "t1.date>=t2.startdate and t1.date<t2.endDate "//
				+ "\rwhere t1.date is not null and t2.startdate is not null;");

		// below finds holidays where there are non conforming dates. dates where endDate is 7/17 instead of 7/18. 
		// This causes tltStockVal to be split and not summed correct. This finds those instances and sums ttlStockVal
		// Typically near end date, when last trading dates dont pair - so 7.18.2014, 7.17.2014 and 7.15.2014 this will add ttlStockVal
		// and pair it with 7.18.2014 and add cash to get correct pfolio value. 
		sb.append("\r\n #Start Nonconforming Date Fix==> finds where there are non conforming dates:\r\n #dates where endDate is 7/17 instead of 7/18. This causes tltStockVal to be split and not summed correct. This finds those instances and sums ttlStockVal. Typically near end date, when last trading dates don't pair - so last week for example you can have 7.18.2014, 7.17.2014 and 7.15.2014. This will add ttlStockVal of these dates and pair it with 7.18.2014 and add cash to get correct pfolio value.\r\n");
		// Running through wk_pfolio, ttlStockVal is added onto the previous row's running sum when
		// the dates are less than 3 days apart. Rows are kept only if they fall on a Friday
		// (dayofweek 6), or on a Thursday more than 4 days after the previous row. Example: a
		// Thursday row followed by a Friday row one day later leaves the Friday holding both
		// values.
		sb.append("\rset @prevDate = '1800-01-01';set @prevTtl = 0; set @prevT = 0;" +//
				" \rDROP TABLE IF EXISTS wk_pfolioTMP_" + cid + "_" + sltl + " ;" +//
				"\rCREATE TABLE wk_pfolioTMP_" + cid + "_" + sltl + " engine=MYISAM " +//
				"\rselect date,ttlStockVal,cash,ttlStockVal+cash pfolio from (select " +//
				"\r@prevTtl:=case when datediff(date,@prevDate)<3 and date!='2001-09-10' then @prevTtl+ttlStockVal else ttlStockVal end ttlStockVal" +//
				"\r,datediff(date,@prevDate) ddif ,@prevDate:=date date,@prevT:=ttlStockVal ttl, cash,pFolio" +//
				" from wk_pfolio_" + cid + "_" + sltl + " ) t1  " +//
				"\rwhere dayofweek(date)=6 or (dayofweek(date)=5 and ddif>4) and date!='2001-09-10' ; " +//
				"\r\rALTER TABLE wk_pfolioTMP_" + cid + "_" + sltl + " CHANGE DATE DATE DATE;");
		// Rows are read newest first, and ddif counts the days back from the row read just before.
		// The first row compares with 9999-12-31, so it is always kept. A row exactly one day
		// older than the previous one is dropped; for example, a Thursday right before a kept
		// Friday.
		sb.append("\rSET @prevDt:='9999-12-31'; "//
				+ "\rDROP TABLE IF EXISTS wk_pfolioFinal_m" + margin + "_s" + noOfStocks + "_" + cid + "_" + sltl + " ;"//
				+ "\r CREATE TABLE wk_pfolioFinal_m" + margin + "_s" + noOfStocks + "_" + cid + "_" + sltl
				+ " engine=MYISAM " //
				+ "\rSELECT DATE,round(ttlStockVal) ttlStockVal,round(cash) cash, round(pfolio) pfolio "
				+ "from (SELECT DATEDIFF(@prevDt,date) ddif, ttlStockVal,cash" //
				+ "\r,pfolio,@prevDt:=date date from wk_pfolioTMP_" + cid + "_" + sltl + " order by date desc) t1 " //
				+ "\rWHERE ddif>1 or ddif=0; "//
				+ "\ralter table wk_pfolioFinal_m" + margin + "_s" + noOfStocks + "_" + cid + "_" + sltl + " change date date date;\r"
				+ " #<==end Nonconforming Date Fix\r\n");

		System.out.println(sb.toString());
		// The whole script goes through the statement in one execute call, after being printed.
		stmt.execute(sb.toString());
		}
	}

	/**
	 * Builds and runs the script for one criterion combination. With shouldRunAllCriteriasTest it
	 * creates the ticker, start date, criterion, join and within tables, then calls
	 * entryTestAllCriteria. Otherwise it only calls entryTestSubCombo, which reuses TMP_E_TEST.
	 * withinDetails[0] names the within criterion and withinDetails[1] is the number of earlier
	 * rows to combine with it.
	 */
	public void runBackTest(String testName, String tickers, String[] stockCriterias,
			String[] marketCriterias, List<String> stockRanges, List<String> marketRanges, int frequency,
			String testId, boolean shouldRunAllCriteriasTest, String[] withinDetails) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		String withinCriteriaIndex = null;
		if (null != withinDetails)
		{
			// The within criterion becomes its column name. Example: stock A and B with market C,
			// where C is the within criterion, gives index 0 in market and therefore "M3"; stock B
			// would give "F2".
			int idx = ArrayUtils.indexOf(stockCriterias, withinDetails[0]);
			if (idx < 0)
			{
				idx = ArrayUtils.indexOf(marketCriterias, withinDetails[0]);
				withinCriteriaIndex = "M" + (idx + 1 + stockCriterias.length);
			}
			else
				withinCriteriaIndex = "F" + (idx + 1);
		}
		boolean hasWithin = null != withinCriteriaIndex;

		if (shouldRunAllCriteriasTest)
		{

			sb.append(createTickerTable(tickers));
			sb.append(getStartDateOfTest(stockCriterias, marketCriterias, tickers));

			List<String> stockFormulas = new ArrayList<String>(Arrays.asList(stockCriterias));
			List<String> marketFormulas = new ArrayList<String>(Arrays.asList(marketCriterias));

			if (stockFormulas.size() >= 1)
			{
				for (int i = 0; i < stockFormulas.size(); i++)
				{
					String[] map = Criterias2TableColumnNames.get(stockFormulas.get(i));
					sb.append(createTmpStockFormulaTable(i + 1, map[0], map[1], tickers));
				}
			}
			// The name must match the last table the steps below create, since the within SQL
			// reads from it.
			String finalJoinedTableName = "";
			if (stockFormulas.size() + marketFormulas.size() == 1)
			{
				if (stockFormulas.size() == 1)
					finalJoinedTableName = "tmp_f1";
				else
					finalJoinedTableName = "tmp_m1";
			}
			else if (stockFormulas.size() < 1)
				finalJoinedTableName = "JoinMarketTables" + marketFormulas.size();
			else if (marketFormulas.size() < 1)
				finalJoinedTableName = "JoinStockTables" + stockFormulas.size();
			else
				finalJoinedTableName = "joinStockandMarketTables";

			if (stockFormulas.size() > 1)
				sb.append(joinStockTables(stockFormulas.size()));

			if (marketFormulas.size() >= 1)
			{
				for (int i = 0; i < marketFormulas.size(); i++)
				{
					String[] map = Criterias2TableColumnNames.get(marketFormulas.get(i));
					sb.append(createTmpMarketFormulaTable(i + 1, map[0], map[1], stockFormulas.size()));
				}
			}

			if (marketFormulas.size() > 1)
				sb.append(joinMarketTables(marketFormulas.size(), stockFormulas.size()));

			if (stockFormulas.size() >= 1 && marketFormulas.size() >= 1)
				sb.append(joinStockandMarketTables(marketFormulas.size(), stockFormulas.size()));

			// tmp_WithinHoldingPenPrep numbers rows in ticker and date order. Within a ticker the
			// number rises by 1; on a new ticker it jumps by 2000. A join on row + i with i below
			// 2000 therefore stays inside one ticker, and the its match in tmpITS2 also enforces
			// this.
			if (null != withinCriteriaIndex)
			{
				String addKey = ", add key (its), add key(id)";
				String row = "@row:=case when @prevITS=its then @row+1 else @row+2000 end row, @prevITS:=its its2 ";
				String tmpITS = ",t1.its ";
				String tmpITS2 = " and t1.its=t2.its ";
				String tmpITS3 = " its, ";
				String tmpID = ",t1.ID ";

				// market-only tables have no its or ID column
				if (!finalJoinedTableName.toLowerCase().contains("stock") && !finalJoinedTableName.contains("tmp_f"))
				{
					row = "@row:=@row+1 row";
					addKey = "";
					tmpITS = " ";
					tmpITS2 = " ";
					tmpITS3 = " ";
					tmpID = " ";
				}

				sb.append("\r\rset @row=0; set @prevITS='1x'; "
						+ "\rdrop table if exists tmp_WithinHoldingPenPrep; "
						+ "\rCREATE TABLE tmp_WithinHoldingPenPrep engine=myisam "
						+ "\rSELECT " + row + ",t1.* "
						+ "FROM " + finalJoinedTableName + " t1 " + "order by " + tmpITS3 + "date; "
						+ "\rALTER TABLE tmp_WithinHoldingPenPrep add key (row) " + addKey + ";" + "\r");

				// Lists every criterion column from t2 except the within criterion, which is read
				// from t1. Example: F1, F2 and M3 with within F2 give ",t2.F1,t1.F2,t2.M3".
				String withinSelectQuery = "";
				for (int i = 0; i < stockFormulas.size(); i++)
					withinSelectQuery += ",t2.F" + (i + 1);
				for (int i = 0; i < marketFormulas.size(); i++)
					withinSelectQuery += ",t2.M" + (stockFormulas.size() + i + 1);
				withinSelectQuery = withinSelectQuery.replace("t2." + withinCriteriaIndex, "t1." + withinCriteriaIndex);

				// The base rows take every criterion from the row itself, because each t2 is
				// rewritten to t1, and get WN 0.
				sb.append("\r\rdrop table if exists tmp_WithinHoldingPen; "
						+ "\rCREATE TABLE tmp_WithinHoldingPen engine=myisam "//
						+ "\rselect t1.row,t1.date" + tmpITS + tmpID + withinSelectQuery.replaceAll("t2", "t1") + ",0 WN  "
						+ "from tmp_WithinHoldingPenPrep t1;\r"
						+ "ALTER TABLE tmp_WithinHoldingPen ADD KEY(DATE)" + addKey + ";");

				int howMany = Integer.parseInt(withinDetails[1]);

				// For each i from 1 to howMany, a row is added that keeps the within criterion
				// from the current row and takes the other criteria from the row i places earlier,
				// with WN set to i. Example: howMany 2 gives up to three rows per ticker and date,
				// with WN 0, 1 and 2. E_TEST_WN later groups them.
				for (int i = 1; i <= howMany; i++)
				{
					sb.append("\rinsert ignore into tmp_WithinHoldingPen \rselect t1.row,t1.date" + tmpITS + tmpID
							+ withinSelectQuery + "," + i);
					sb.append(
							" from tmp_WithinHoldingPenPrep t1 \rinner join tmp_WithinHoldingPenPrep t2 on t1.row=(t2.row+"
									+ i + ") " + tmpITS2 + ";" + "\r");
				}
			}
			sb.append(entryTestAllCriteria(stockFormulas.size(), marketFormulas.size(), stockRanges, marketRanges,
					testId, frequency, hasWithin));
		}
		else
			sb.append(entryTestSubCombo(testId, frequency, hasWithin, withinCriteriaIndex));

		try
		{
			MysqlConnUtils.executeQuery(sb.toString());
		}
		catch (SQLException e)
		{
			// The error is printed to standard output and rethrown, so comboCriteria stops at the
			// first failing combination.
			e.printStackTrace(System.out);
			throw e;
		}
	}

	/**
	 * Returns every pair of distinct positions from 1 to max as ascending digit strings in
	 * lexicographic order. Example: max 4 gives 12, 13, 14, 23, 24, 34. comboCriteria reads one
	 * character per position, so positions stay single digits only while max is at most 9.
	 */
	public static List<String> get2LenCriterias(Integer max)
	{
		List<String> combis = new ArrayList<String>();
		for (int i = 1; i <= max; i++)
		{
			for (int j = i + 1; j <= max; j++)
				combis.add(i + "" + j);
		}
		return combis;
	}

	/**
	 * Same as get2LenCriterias for three positions. Example: max 4 gives 123, 124, 134, 234.
	 */
	public static List<String> get3LenCriterias(Integer max)
	{
		List<String> combis = new ArrayList<String>();
		for (int i = 1; i <= max; i++)
		{
			for (int j = i + 1; j <= max; j++)
			{
				for (int k = j + 1; k <= max; k++)
					combis.add(i + "" + j + "" + k);
			}
		}
		return combis;
	}

	/**
	 * Same pattern for four positions. Example: max 5 gives 1234, 1235, 1245, 1345, 2345.
	 */
	public static List<String> get4LenCriterias(Integer max)
	{
		List<String> combis = new ArrayList<String>();
		for (int i = 1; i <= max; i++)
		{
			for (int j = i + 1; j <= max; j++)
			{
				for (int k = j + 1; k <= max; k++)
				{
					for (int l = k + 1; l <= max; l++)
						combis.add(i + "" + j + "" + k + "" + l);
				}
			}
		}
		return combis;
	}

	/**
	 * Same pattern for five positions, one digit each, ascending.
	 */
	public static List<String> get5LenCriterias(Integer max)
	{
		List<String> combis = new ArrayList<String>();
		for (int i = 1; i <= max; i++)
		{
			for (int j = i + 1; j <= max; j++)
			{
				for (int k = j + 1; k <= max; k++)
				{
					for (int l = k + 1; l <= max; l++)
					{
						for (int m = l + 1; m <= max; m++)
							combis.add(i + "" + j + "" + k + "" + l + "" + m);
					}
				}
			}
		}
		return combis;
	}

	/**
	 * Same pattern for six positions, one digit each, ascending.
	 */
	public static List<String> get6LenCriterias(Integer max)
	{
		List<String> combis = new ArrayList<String>();
		for (int i = 1; i <= max; i++)
		{
			for (int j = i + 1; j <= max; j++)
			{
				for (int k = j + 1; k <= max; k++)
				{
					for (int l = k + 1; l <= max; l++)
					{
						for (int m = l + 1; m <= max; m++)
						{
							for (int n = m + 1; n <= max; n++)
								combis.add(i + "" + j + "" + k + "" + l + "" + m + "" + n);
						}
					}
				}
			}
		}
		return combis;
	}

	/**
	 * Returns the all-criteria string first, then each single position, then combinations of
	 * lengths 2 to max-1. Example: max 3 gives 123, 1, 2, 3, 12, 13, 23. The first entry matters
	 * because comboCriteria builds the shared tables only on the first run.
	 */
	public static List<String> getAllCriterias(Integer max)
	{
		// single criteria, then combinations of each length looked up by method name, with all criteria first
		List<String> combis = new ArrayList<String>();
		String all = "";
		for (int i = 1; i <= max; i++)
		{
			combis.add(i + "");
			all += i + "";
		}

		for (int i = 2; i < max; i++)
		{
			try
			{
				// The method for each length is found by name. For a length above 6 there is no
				// such method, so getMethod throws; the exception is printed and that length is
				// skipped.
				combis.addAll((List<String>) BackTest.class.getMethod("get" + i + "LenCriterias", Integer.class)
						.invoke(null, max));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// With a single criterion the only entry is "1", already present, so no full string is
		// added in front.
		if (all.length() > 1)
			combis.add(0, all);
		return combis;
	}

	/**
	 * Runs runBackTest once per entry of getAllCriterias, over the stock names followed by the
	 * market names. Only the first run, with every criterion, builds the tables. Each digit
	 * selects a name; a name found among the stock criteria goes to the stock side with the range
	 * at its stock index, and any other name goes to the market side. Example: stock A and B with
	 * market C and position "13" give stock [A] and market [C]. With onlyRunSavedTest, only the
	 * all-criteria run happens.
	 */
	public String[] comboCriteria(String backTestName, String tickers, String[] stockCriteriasOrg, String[] marketCriteriasOrg,
			List<String> stockRangesOrg, List<String> marketRangesOrg, int frequency, String[] withinDetails,
			boolean onlyRunSavedTest) throws SQLException
	{
		String[] allCritNames = new String[0];
		allCritNames = (String[]) ArrayUtils.addAll(allCritNames, stockCriteriasOrg);
		allCritNames = (String[]) ArrayUtils.addAll(allCritNames, marketCriteriasOrg);
		List<String> postionalCriterias = getAllCriterias(allCritNames.length);
		int combiCount = 0;
		for (String cPosition : postionalCriterias)
		{
			boolean isAllCriteriaTest = false;
			if (combiCount == 0)
				isAllCriteriaTest = true;
			combiCount++;

			String[] stockCriterias = new String[0];
			String[] marketCriterias = new String[0];
			List<String> stockRanges = new ArrayList<String>();
			List<String> marketRanges = new ArrayList<String>();
			boolean hasWithinCriteria = false;

			for (int p = 0; p < cPosition.length(); p++)
			{
				String critName = allCritNames[Integer.parseInt((cPosition.substring(p, p + 1))) - 1];
				// check from user criterias. Are they in stockCriterias? then add to stock. if not add to market
				int idx = ArrayUtils.indexOf(stockCriteriasOrg, critName);
				if (idx >= 0)
				{
					stockCriterias = (String[]) ArrayUtils.add(stockCriterias, critName);
					stockRanges.add(stockRangesOrg.get((idx)));
				}
				else
				{
					idx = ArrayUtils.indexOf(marketCriteriasOrg, critName);
					marketCriterias = (String[]) ArrayUtils.add(marketCriterias, critName);
					marketRanges.add(marketRangesOrg.get((idx)));
				}
			}

			runBackTest(backTestName, tickers, stockCriterias, marketCriterias,//
					stockRanges, marketRanges, frequency, cPosition, isAllCriteriaTest, withinDetails);

			if (onlyRunSavedTest && isAllCriteriaTest)
				break;

		}
		return allCritNames;
	}

	/**
	 * For each prefix, SHOW TABLES LIKE '<prefix>\_%' lists tables whose name continues with an
	 * underscore after the prefix. A DROP is collected for each of them, and all the drops run
	 * together in one execute. SQL errors are printed and not rethrown.
	 */
	public static void dropTablesChartUI()
	{
		String query = "show tables like ";
		StringBuffer sb = new StringBuffer();

		try (Connection conn = MysqlConnUtils.getConnection(); Statement stmt = conn.createStatement())
		{
			String[] patterns =
					{ "pfoliovalueprep",
							"pfoliovalueprep2",
							"wk_pfoliotmp",
							"wk_pfolio",
							"wk_pfoliofinal",
							"stocks_daily_gl",
							"trades_in_pfolio_executed",
							"trades_in_pfolio",
							"tmp_trades_in_pfolio",
							"tmp2_trades_in_pfolio",
							"tmp_cash",
							"tmp_cashrn",
							"daily_ttlstockval",
							"stocks_and_periods_tofetch",
							"tmp_buysell",
							"tmp_1yearplus3",
							"tmp_1yearplus2",
							"tmp_1yearplus",
							"tmp_totalstockvalue",
							"tmp_trades_more_than_year_duplicates",
							"tmp_tradeid",
							"tmp_trades_more_than_year_prep",
							"tmp_buysellcashbalance",
							"tmp_endingcashbalance",
							"tmp_endingcashbalanceprep" };

			for (String ptrn : patterns)
			{
				// Each result set is read to the end before the next query runs on the same
				// statement, which in JDBC closes the previous result set.
				ResultSet rs = stmt.executeQuery(query + "'" + ptrn + "\\_%';");
				while (rs.next())
					sb.append("\r DROP TABLE IF EXISTS " + rs.getString(1) + ";");
			}
			if (!sb.toString().isEmpty())
			{
				stmt.execute(sb.toString());
				System.out.println(sb.toString());

			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();

		}
	}

	/**
	 * Snapshot of the portfolio after the trades of one date: the cash left and the amount
	 * invested in each open row, keyed by row id.
	 */
	private static class TmpPfolioValue
	{
		public double cashEnding;
		public Map<Integer, Double> rowId2InvAmt = new HashMap<Integer, Double>();

		public TmpPfolioValue(double runningCash, Map<Integer, Double> rowId2InvAmtMap)
		{
			this.cashEnding = runningCash;
			for (Integer rowId : rowId2InvAmtMap.keySet())
				rowId2InvAmt.put(rowId, rowId2InvAmtMap.get(rowId));

		}
	}

	public static void main(String[] args) throws SQLException
	{
	}

}
