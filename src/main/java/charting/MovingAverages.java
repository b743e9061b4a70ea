/*
 * Builds weekly indicator tables in MySQL from market source tables and records each derived,
 * ranked table as a row in backtest_tables. A driver walks fixed lists of source columns and turns
 * each column into a moving-average table by generating, running and then dropping a throwaway
 * stored procedure. It then ranks that table over several periods through RankMarketHistory and
 * inserts a catalog row describing the ranked result. A staleness check compares source and output
 * dates, per ticker, to decide whether a per-ticker output needs rebuilding. Data passes between
 * steps through scratch MyISAM tables and session user variables set inside multi-statement
 * scripts.
 */
package charting;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import xbrl.MysqlConnUtils;

/**
 * Holds only static methods and no fields, so calls share data only through database tables.
 */
public class MovingAverages {

	/**
	 * Returns true when tableToCheck is missing or its latest date is older than sourceTable's
	 * latest date, and false when the output is up to date.
	 */
	public static boolean regenerateMarketRankTableOrNot(String sourceTable, String tableToCheck) throws SQLException
	{
		try (Connection conn = MysqlConnUtils.getConnection()) {
		DatabaseMetaData metadata = conn.getMetaData();
		  // A row from getTables means a table with that name exists; no row skips straight to the
		  // final return true.
		  ResultSet rs = metadata.getTables(null, null, tableToCheck, null);
		if (rs.next()) {
		 
		  Statement stmt = conn.createStatement();
		  // Both maxima go into session variables, and the verdict lands in a one-row scratch
		  // table. If the output table has no dates its max is null, so the row says 'regenerate'.
		  // If the source has no dates and the output has some, the comparison is null and the row
		  // says 'updated'.
		  String query = "\rset @maxDateSourceData = (select max(date) from " + sourceTable + "); " 
							+ "\rset @maxDateOutPutTable = (select max(date) from " + tableToCheck + ");"
							+ "\rDROP TABLE IF EXISTS TMP_MARKET_DATE_CHECK;"
							+ "\rCREATE TABLE TMP_MARKET_DATE_CHECK ENGINE=MYISAM"
							+ "\rselect case when @maxDateSourceData>@maxDateOutPutTable or @maxDateOutPutTable is null then 'regenerate' else 'updated' end regenerate;";
  
		System.out.println("#query=" + query);
		stmt.execute(query);
		 
		   query = "SELECT * FROM TMP_MARKET_DATE_CHECK;";
		  System.out.println("#query=" + query);
		   // Reads back the single verdict row written by the script above, using the same
		   // statement and connection.
		   rs = stmt.executeQuery(query);
		  
		   if (rs.next()) {
		     if(rs.getString("regenerate").equalsIgnoreCase("regenerate"))
		     {
		      System.out.println("regenerate is true");
		      System.out.println("#query=" + query);
		      return true;
		     }
		        else
		        {
		         
		         return false;
		        }
		    
		    }
	   }
	   // Also reached if the verdict table came back empty, so that case is treated like a missing
	   // table and asks for regeneration.
	   System.out.println("#table does not Exist");
	   return true;
		}
	 }
	
	/**
	 * Returns true if the per-ticker output table is missing, lacks a ticker that should be
	 * present, trails the source for some ticker, or has no backtest_tables entry; otherwise
	 * false.
	 */
	public static boolean regenerateOrNotStock(String sourceTable, String sourceTableColumn, String tableToCheck, int periodToMeasure) throws SQLException
	{
		Connection conn = MysqlConnUtils.getConnection();  
		DatabaseMetaData metadata = conn.getMetaData();
		  ResultSet rs = metadata.getTables(null, null, tableToCheck, null);
		if (rs.next()) {
		 
		  Statement stmt = conn.createStatement();

		  // @maxDate is the newest source date among tickers listed in tmp_backtest_its. The list
		  // keeps only tickers with a non-null value at least periodToMeasure weeks before that
		  // date, so tickers with a shorter history are not checked for presence.
		  String query = "set @maxDate = (select max(date) from " + sourceTable + " t1 inner join tmp_backtest_its t2 on t1.its=t2.its);\r"
					+ "\rDROP TABLE IF EXISTS tmp_its_listToCheck; \rCREATE TABLE tmp_its_listToCheck ENGINE=MYISAM "
					+ "\rselect t2.its from "+ sourceTable + " t1 inner join tmp_backtest_its t2 on t1.its=t2.its "
					+ "\rwhere t1.date<=date_sub(@maxDate, interval " + periodToMeasure + " week) and " + sourceTableColumn + " is not null group by t2.its;  "
					+ "\rALTER TABLE tmp_its_listToCheck ADD KEY (ITS);";
		  // The scratch tables are ordinary MyISAM tables rather than TEMPORARY ones, so the
		  // statement on conn can read them whichever connection the helper uses.
		  MysqlConnUtils.executeQuery(query);
		  // Left join against the output's distinct tickers, keeping only unmatched rows. Any
		  // returned row is a listed ticker absent from tableToCheck.
		  query = "select * from (select t1.its,t2.its its2 from tmp_its_listToCheck t1 \rleft join (select its from " + tableToCheck + " group by its) t2 on t1.its=t2.its ) \r"
			+ "t2 where its2 is null;";
		  rs = stmt.executeQuery(query);
		while (rs.next()) {
		
		       
		       // The where clause already forces its2 to null, so the first row returned triggers
		       // regeneration.
		       if(rs.getString("its2")==null)
		     {
		      System.out.println("#its2==null - regenerate is true");
		      System.out.println("#its2 == null query=" + query);
		      return true;
		     }
		    
		    }
		// Builds one row per ticker holding the latest date already written to the output table.
		query = "DROP TABLE IF EXISTS TMP_ITS_MAX_DATE;\r"
			+ "CREATE TABLE TMP_ITS_MAX_DATE ENGINE=MYISAM\r"
			+ "SELECT MAX(DATE) DATE,ITS FROM " + tableToCheck + " GROUP BY ITS;\r"
			+ "ALTER TABLE TMP_ITS_MAX_DATE ADD KEY (DATE), ADD KEY (ITS);\r";
		MysqlConnUtils.executeQuery(query);
		 
		  // Counts source rows dated after their ticker's latest output date. For example, a
		  // source with one newer week for one ticker gives cnt=1 and forces a rebuild.
		  query = "SELECT count(*) cnt FROM " + sourceTable + " T1 INNER JOIN TMP_ITS_MAX_DATE T2 ON T1.ITS=T2.ITS\r"
		  	+ "WHERE T1.DATE>T2.DATE;\r";
		  rs = stmt.executeQuery(query);
		  
		   if (rs.next()) {
		     if(rs.getInt("cnt")>0)
		     {
		      
		      System.out.println("(last date is greater in sourceTable) -- cnt>0");
		      
		      return true;
		     }
			int cnt = 0;
			// When the output is current, a missing catalog entry for the table still forces a
			// rebuild.
			query = "select count(*) cnt from backtest_tables where tableName ='" + tableToCheck + "';";
			rs.close();
			rs = stmt.executeQuery(query);
			// count(*) yields exactly one row, so cnt ends as that count.
			while(rs.next())
			{
				cnt = rs.getInt("cnt");
			}
		        if(cnt==0)
			{
				return true;
			}
		      else
		      {
		         
		         return false;
		      }
		   }
		   
	   }
	   // Reached only when the output table does not exist, since every path inside the branch
	   // above returns.
	   System.out.println("#table does not Exist");
	   return true;
	 }
	
	// Builds a stored procedure that writes the moving average, the distance above the low or the
	// distance below the high of a column into its own table, then runs and drops it.
	public static void MovingAvgAndBelowHiAndAboveLo(String sourceTable, String sourceTableColumn, int periodOfCalc, boolean tickerInSourceTable, String mavgOrAboveLoOrBelowHi) throws SQLException {
		StringBuffer sb = new StringBuffer();
			String its = "";
			if(tickerInSourceTable)
			{its = ",its";}
			// Output name depends on the mode. With column pc_ttl and periodOfCalc 5, "mavg" gives
			// pc_ttl_Mavg5wk, while "llv" ignores the column and "hhv" uses both the source table
			// and the column.
			String finalTable = "";
			if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("mavg"))
			{finalTable = sourceTableColumn + "_Mavg"+ periodOfCalc + "wk";}
			if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("llv"))
			{finalTable = sourceTable + "_above"+ periodOfCalc + "wkLLV";}
			if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("hhv"))
			{finalTable = sourceTable + "_" + sourceTableColumn + "_below"+ periodOfCalc + "wkHHV";
			System.out.println("#finalTable=" + finalTable);}
			// Without a ticker there is no staleness check, so the table is dropped and rebuilt on
			// every call.
			boolean regenerate = true;
			if(tickerInSourceTable)
			{	
				regenerate = regenerateOrNotStock(sourceTable, sourceTableColumn, finalTable, periodOfCalc);
			}
					
		
			if (regenerate) {
				
				String columnName = "";
					if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("llv"))
					{columnName = "aboveLLV";}
					else if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("hhv"))
					{columnName = "belowHHV";}
					else if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("mavg"))
					{columnName = "mavg";}
					// The primary key is date, plus its when tickers are present, so the later
					// INSERT IGNORE skips rows whose key already exists.
					sb.append("\r\rDROP TABLE IF EXISTS " + finalTable + "; " + "\rCREATE TABLE "
							+ finalTable + " ( " + "\r`date` date NOT NULL DEFAULT '1901-01-01', ");
					if (tickerInSourceTable) {
						sb.append("\r`its` varchar(10) default '',");
					}
					sb.append("\r`" + columnName + "` decimal(8,3) DEFAULT NULL,");
					if (tickerInSourceTable) {
						sb.append("\rKEY (ITS),");
					}
					// The sentinel '1x' starts @prevIts at a value that should not match a real
					// ticker, so the first row takes the reset branch.
					sb.append("\rKEY(DATE),\r" + "PRIMARY KEY (`date`" + its + ")" + "\r) ENGINE=myisam DEFAULT CHARSET=latin1; "
							+ "\r\rset @prevIts = '1x'; \r");

				// Slots 1 to periodOfCalc hold the current and previous values of the column. Slot
				// 1 is the newest.
				for (int i = 1; i <= periodOfCalc; i++) {
					sb.append("\rSET @prev" + sourceTableColumn + i + "=null;");
				}

				String t1Its = "";
				if (tickerInSourceTable) {
					t1Its = ",t1.its";
				}
				
				String formulaName = "";
				if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("mavg"))
				{formulaName = "MAvg";}
				else if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("llv"))
				{formulaName = "aboveLLV";}
				else if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("hhv"))
				{formulaName = "belowHHV";}
				
				
				
				sb.append("\r\rINSERT IGNORE INTO " + finalTable + "\rselect date" + t1Its + "," + formulaName + " from (" +
				 "\rSELECT date" + t1Its + ",");

				// Without a ticker the per-ticker reset is wrapped in an SQL comment
				String caseWhenBegin1 = "/*";
				String caseWhenBegin2 = "*/\r";
				String caseWhenEnd = "";
				if (tickerInSourceTable) {
					caseWhenBegin1 = "@prev" + sourceTableColumn;
					caseWhenBegin2 = ":=case when @prevIts = t1.its THEN ";
					caseWhenEnd = "ELSE NULL END ";
				}
				
					// Slots shift from the highest index down, so each slot copies its neighbour
					// before that neighbour is overwritten. With periodOfCalc 3 this gives
					// prev3:=prev2, then prev2:=prev1, and later prev1:=current. In ticker mode, a
					// change of ticker sets every shifted slot to NULL instead.
					for (int i = (periodOfCalc); i >= 2; i--) 
					{
					  sb.append("\r" + caseWhenBegin1 + i + caseWhenBegin2 + "round((@prev" + sourceTableColumn + i + 
						":=@prev" + sourceTableColumn + (i - 1) + "),3) " + caseWhenEnd + "prev" + sourceTableColumn + i + ",");
					}

			
				// Rows must be read in date order, per ticker when tickers are present, because
				// the slots carry values from one row to the next.
				String itsQuery = "FROM " + sourceTable + " order by date ";
				String prevIts = "";
				if (tickerInSourceTable) {
					itsQuery = " FROM tmp_backtest_its t1 inner join " + sourceTable + " t2 on t1.its=t2.its order by t1.its,t2.date";
					// This assignment follows the window columns in the select list, so the ticker
					// comparisons in a row see the previous row's ticker.
					prevIts = ",@prevITS:=t1.its";
				}
			  
				 // Stores the current value into slot 1 and also outputs it under the column's own
				 // name.
				 sb.append("\rround((@prev" + sourceTableColumn + "1" + ":=" + sourceTableColumn + "),3) " + sourceTableColumn);
				
				if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("mavg"))
				{
					 
					 // Averages the current value with slots 2 to N, which at this point hold the
					 // previous N−1 rows. With N=3 and values 4, 6, 8 (current 8), the result is
					 // (6+4+8)/3 = 6.000.
					 sb.append(",\rROUND((("); 
					 for (int i = 2; i <= periodOfCalc; i++) 
					 {
					  sb.append("@prev" + sourceTableColumn + i + "+");
					 }
					 sb.append(sourceTableColumn + ")/" + periodOfCalc + "\r),3)\r" + formulaName);
				}
				else if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("llv"))
				{
					
					 // This is the fractional distance above the window low. With a window of 10,
					 // 8, 12 and current value 12, LEAST is 8, giving (12−8)/8 = 0.500.
					 sb.append(",\rCASE WHEN @prev" + sourceTableColumn + periodOfCalc + " IS NOT NULL THEN ROUND((("
						+ sourceTableColumn + "-LEAST("); 
					 for (int i = 2; i <= periodOfCalc; i++) 
					 {   
					  sb.append("@prev" + sourceTableColumn + i + ",");
					 }
					 sb.append(sourceTableColumn + "))/LEAST("); 
					 for (int i = 2; i <= periodOfCalc; i++) 
					 {   
					  sb.append("@prev" + sourceTableColumn + i + ",");
					 }
					 sb.append(sourceTableColumn + ")),3) else NULL end \r" + formulaName);
				}
				
				else if(mavgOrAboveLoOrBelowHi.toLowerCase().equals("hhv"))
				{
					
					// This is the fractional distance below the window high. With a window of 10,
					// 8, 12 and current value 10, GREATEST is 12, giving (12−10)/12 = 0.167 after
					// rounding.
					sb.append(",\rCASE WHEN @prev" + sourceTableColumn + periodOfCalc + " IS NOT NULL THEN ROUND((("
						+ "greatest("); 
					 for (int i = 2; i <= periodOfCalc; i++) 
					 {   
					  sb.append("@prev" + sourceTableColumn + i + ",");
					 }
					 sb.append(sourceTableColumn + ")-" + sourceTableColumn + ")/greatest("); 
					 for (int i = 2; i <= periodOfCalc; i++) 
					 {   
					  sb.append("@prev" + sourceTableColumn + i + ",");
					 }
					 sb.append(sourceTableColumn + ")),3) else NULL end \r" + formulaName);
				}
				
				// The outer filter drops rows whose oldest slot is still null. That removes the
				// first N−1 rows of the table, or of each ticker.
				sb.append(prevIts + "\r" + itsQuery + ") T1 where prev" + sourceTableColumn + periodOfCalc + " IS NOT NULL;");
				
				// Any leftover tmp1 is dropped before creation, so an earlier failed run cannot
				// block this one.
				String dropCreateProc = "drop procedure if exists tmp1;\rCreate Procedure tmp1()\r\rBegin\r\r";
				String endProcedure = "\rend;\r";
				 
				MysqlConnUtils.executeQuery(dropCreateProc + sb.toString() + endProcedure + "\r call tmp1;");
				 
				MysqlConnUtils.executeQuery("\r\r DROP PROCEDURE IF EXISTS tmp1;");
			}
		}

	/**
	 * Category comes from the first matching substring in tableName, checked in order. With no
	 * match, category stays null and Java string concatenation writes the text 'null' into the
	 * row.
	 */
	public static void insertIntoBacktestIndicatorTableInMysql(String tableName, String longTableName, String columnName,
			String marketOrStockIndicator, String sourceTable, String sourceTableFormulaOrColumn, int period) throws SQLException {

		String category = null;
		if (tableName.toLowerCase().contains("sb_")) {
			category = "Insider";
		}

		else if (tableName.toLowerCase().contains("advdecl")) {
			category = "Technicals";
		}

		else if (tableName.toLowerCase().contains("sales") || tableName.toLowerCase().contains("net income")) {
			category = "Financials";
		}
		else if(tableName.toLowerCase().contains("pc_"))
		{category = "Sentiment";}
		else if(tableName.toLowerCase().contains("bp_"))
		{category = "Technicals";}
		 

		// All values are spliced into the SQL text. INSERT IGNORE leaves an existing row in place
		// when the key already exists.
		StringBuffer sb = new StringBuffer("insert ignore into backtest_tables (tablename,longname,columnName,"
			+ "marketOrStockIndicator,category,sourceTable,formula,periodRanked) values('" + tableName + "','" + longTableName + "','" + columnName + "','"
			+ marketOrStockIndicator + "','" + category + "','" + sourceTable + "','" + sourceTableFormulaOrColumn + "','" + period + "');");
		MysqlConnUtils.executeQuery(sb.toString());

	}
	
	public static void updateMarketData() throws SQLException, IOException
	{
		// The catalog is emptied and fully repopulated on each run.
		String sqlquery = "truncate backtest_tables;";
		
		MysqlConnUtils.executeQuery(sqlquery);
		// Fixed rows for tables that are ranked elsewhere. Each select supplies eleven values in
		// backtest_tables column order.
		String insertPreRankedTables= "insert ignore into backTest_tables\r" +
				"select 'quarterly_rank_sales', '5 yr weigthed sales growth ranked against all US listed','yoygRank','s','Fundamentals', '','quarterly_rank_sales','sales_rank','','','';\r" +
				"insert ignore into backTest_tables\r" + 
				"select 'quarterly_rank_ni', '5 yr weigthed net income growth ranked against all US listed stocks','yoygRank','s','Fundamentals','','quarterly_rank_ni','ni_rank','','','';\r" + 
				"insert ignore into backTest_tables\r" + 
				"SELECT 'WK_RANK', '1 Week Price Rank','RANK1','s','Technicals','','WK_RANK','rank1','','','';\r" + 
				"insert ignore into backTest_tables\r" + 
				"SELECT 'WK_RANK', '2 Week Price Rank','RANK2','s','Technicals','','WK_RANK','rank2','','','';\r" + 
				"insert ignore into backTest_tables\r" + 
				" SELECT 'WK_RANK', '4 Week Price Rank','RANK4','s','Technicals','','WK_RANK','rank4','','','';\r" + 
				"insert ignore into backTest_tables\r" + 
				"SELECT 'WK_RANK', '8 Week Price Rank','RANK8','s','Technicals','','WK_RANK','rank8','','','';\r" + 
				"insert ignore into backTest_tables\r" + 
				"SELECT 'WK_RANK', '13 Week Price Rank','RANK13','s','Technicals','','WK_RANK','rank13','','','';\r" + 
				"insert ignore into backTest_tables\r" + 
				"SELECT 'WK_RANK', '17 Week Price Rank','RANK17','s','Technicals','','WK_RANK','rank17','','','';\r" + 
				"insert ignore into backTest_tables \r" + 
				"SELECT 'WK_RANK', '21 Week Price Rank','RANK21','s','Technicals','','WK_RANK','rank21','','','';\r" + 
				"insert ignore into backTest_tables \r" + 
				"SELECT 'WK_RANK', '26 Week Price Rank','RANK26','s','Technicals','','WK_RANK','rank26','','','';\r" + 
				"insert ignore into backTest_tables \r" + 
				"SELECT 'WK_RANK', '32 Week Price Rank','RANK32','s','Technicals','','WK_RANK','rank32','','','';\r" + 
				"insert ignore into backTest_tables \r" + 
				"SELECT 'WK_RANK', '39 Week Price Rank','RANK39','s','Technicals','','WK_RANK','rank39','','','';\r" + 
				"insert ignore into backTest_tables \r" + 
				"SELECT 'WK_RANK', '45 Week Price Rank','RANK45','s','Technicals','','WK_RANK','rank45','','','';\r" + 
				"insert ignore into backTest_tables \r" + 
				"SELECT 'WK_RANK', '52 Week Price Rank','RANK52','s','Technicals','','WK_RANK','rank52','','','';";
		MysqlConnUtils.executeQuery(insertPreRankedTables);
		 
		
		String sourceTable = "";
		int mavg[] = { 2, 5, 10, 20, 30, 50 };
		sourceTable = "i_wk_calc";

		String[] sourceTableColName = { 
				"sb_is10_", 
				"sb_isd_",
				"sb_isdis10_", 
				"sb_isdisot_",
				"sb_iso_", 
				"sb_isois10_", 
				"sb_isoisd_", 
				"sb_isoisdis10_",
				"sb_isot_"}; 
		String[] val = { "100k", "500k", "1m" };
		int[] period = { 150, 300, 450 };
 
		String insiderTypeLongName ="";
		// Nine insider prefixes, three value sizes and six averaging lengths make 162
		// moving-average tables, each ranked over three periods.
		for (int a = 0; a < sourceTableColName.length; a++) {
			for (int b = 0; b < val.length; b++) {
				for (int c = 0; c < mavg.length; c++) {
		 
					MovingAvgAndBelowHiAndAboveLo(sourceTable, sourceTableColName[a] + val[b], mavg[c], false, "mavg");
					 
					// Picks the readable insider type that prefixes the catalog long name.
					if (sourceTableColName[a] == "sb_is10_")
						insiderTypeLongName = ("10% Owner ");
					else if(sourceTableColName[a] == "sb_isd_")
						insiderTypeLongName = ("Director ");
					else if(sourceTableColName[a] == "sb_isdis10_")
						insiderTypeLongName=("Director & 10% Owner ");
					else if(sourceTableColName[a] == "sb_isdisot_")
						insiderTypeLongName = ("Director & Other ");
					else if(sourceTableColName[a] == "sb_iso_")
						insiderTypeLongName = ("Officer ");
					else if(sourceTableColName[a] == "sb_isois10_")
						insiderTypeLongName = ("Officer & 10% Owner ");
					else if(sourceTableColName[a] == "sb_isoisd_")
						insiderTypeLongName = ("Officer & Director ");
					else if(sourceTableColName[a] == "sb_isoisdis10_")
						insiderTypeLongName = ("Officer, Director & 10% Owner ");
					else if(sourceTableColName[a] == "sb_isot_")
						insiderTypeLongName = ("Other ");
		 
					
					 
					for (int d = 0; d < period.length; d++) {
						// The moving-average table name is rebuilt here with a lowercase "_mavg"
						// and passed as both the table and the name argument.
						RankMarketHistory.rankMarketDataForPeriod(sourceTableColName[a] + val[b] + "_mavg" + mavg[c] + "wk", "mavg",
								sourceTableColName[a] + val[b] + "_mavg" + mavg[c] + "wk", period[d]);

						// For example, prefix sb_iso_, size 1m, length 5 and period 150 give the
						// name rank_market_per150_sb_iso_1m_mavg5wk, which contains "sb_" and is
						// filed as Insider.
						insertIntoBacktestIndicatorTableInMysql("rank_market_per"	+ period[d] + "_" + sourceTableColName[a] + val[b] + "_mavg" + mavg[c] + "wk", "insider: " +insiderTypeLongName + mavg[c] + "wk mavg ranked over " + period[d] + " wks",
						"rank", "m", sourceTableColName[a] + val[b] + "_mavg" + mavg[c] + "wk", "mavg", period[d]);

					}
					 
				}
			}
		}
		sourceTable = "o_wk_calc";
		String[] sourceTableColName2 = { "pc_ttl", "pc_lessThan1Mo", 
				"pc_lessThan2Mo", 
				"pc_lessThan3Mo",
				"pc_lessThan6Mo",
				"pc_lessThan12Mo",
				"pc_3to6Mo", 
				"pc_6to12mo"};
		
		for (int a = 0; a < sourceTableColName2.length; a++) {
			for (int c = 0; c < mavg.length; c++) {

				MovingAvgAndBelowHiAndAboveLo(sourceTable, sourceTableColName2[a], mavg[c], false, "mavg");
				 
				for (int d = 0; d < period.length; d++) {
					RankMarketHistory.rankMarketDataForPeriod(sourceTableColName2[a] + "_mavg" + mavg[c] + "wk", "mavg",
							sourceTableColName2[a] + "_mavg" + mavg[c] + "wk", period[d]);

					insertIntoBacktestIndicatorTableInMysql("rank_market_per" + period[d] + "_" + sourceTableColName2[a] + "_mavg" + mavg[c] + "wk",
						mavg[c] + sourceTableColName2[a].toLowerCase().replace("pc_lessthan", " wk mavg ranked over " + period[d] + " wks. Put:Call Ratio w/ expiry Less Than ")
							.toLowerCase().replace("pc_3to6mo", " wk mavg ranked over " + period[d] + " wks. Put:Call Ratio w/ expiry betwen 3 and 6 mo")
							.toLowerCase().replace("pc_6to12mo", " wk mavg ranked over " + period[d] + " wks. Put:Call Ratio w/ expiry betwen 6 and 12 mo")
							.replace("pc_ttl", " wk mavg ranked over " + period[d] + " wks. Total Put:Call Ratio"),
						"rank", "m", sourceTableColName2[a] + "_mavg" + mavg[c] + "wk", "mavg", period[d]);
				}
			}
		}
		// Runs the stored procedure o_wk_cboe before the table of that name is read as a source
		// below.
		MysqlConnUtils.executeQuery("call o_wk_cboe;");
		sourceTable = "o_wk_cboe";
		String[] sourceTableColName3 = { "pc_equity"};
		for (int a = 0; a < sourceTableColName3.length; a++) {
			for (int c = 0; c < mavg.length; c++) {

				MovingAvgAndBelowHiAndAboveLo(sourceTable, sourceTableColName3[a], mavg[c], false, "mavg");
				 
				for (int d = 0; d < period.length; d++) {
					RankMarketHistory.rankMarketDataForPeriod(sourceTableColName3[a] + "_mavg" + mavg[c] + "wk", "mavg",
							sourceTableColName3[a] + "_mavg" + mavg[c] + "wk", period[d]);

					insertIntoBacktestIndicatorTableInMysql("rank_market_per" + period[d] + "_" 
							+ sourceTableColName3[a]
							+ "_mavg" + mavg[c] + "wk",
							mavg[c] + "wk mavg ranked over " + period[d] + " wks" + sourceTableColName3[a].replace("pc_equity", " CBOE Equity Put:Call Ratio"),
							 
							"rank", "m",
							sourceTableColName3[a] + "_mavg" + mavg[c] + "wk", "mavg", period[d]);
				}
			}
		}
		// These catalog names contain "advdecl" once lowercased and are filed as Technicals; the
		// put:call names above contain "pc_" and are filed as Sentiment.
		sourceTable = "ad_wk_calc";
		 
		String[] sourceTableColName4 = { "advDeclRatio", "advDeclVolRatio" };
		for (int a = 0; a < sourceTableColName4.length; a++) {
			for (int c = 0; c < mavg.length; c++) {

				MovingAvgAndBelowHiAndAboveLo(sourceTable, sourceTableColName4[a], mavg[c], false, "mavg");
				 
				for (int d = 0; d < period.length; d++) {
					RankMarketHistory.rankMarketDataForPeriod(sourceTableColName4[a] + "_mavg" + mavg[c] + "wk", "mavg",
							sourceTableColName4[a] + "_mavg" + mavg[c] + "wk", period[d]);
 
					insertIntoBacktestIndicatorTableInMysql("rank_market_per" + period[d] + "_" + sourceTableColName4[a] + "_mavg" + mavg[c] + "wk",
							mavg[c] + "wk mavg ranked over " + period[d] + " wks." + sourceTableColName4[a].replaceAll("advDeclRatio", " Advance:Decline Ratio")
							.replace("advDeclVolRatio", "Advance:Decline Volume Ratio"),
							"rank", "m",
							sourceTableColName4[a] + "_mavg" + mavg[c] + "wk", "mavg", period[d]);
				}
			}
		}
	}
	
	/**
	 * Runs the whole rebuild; command-line arguments are ignored.
	 */
	public static void main(String[] args) throws SQLException, IOException {updateMarketData();}
}
