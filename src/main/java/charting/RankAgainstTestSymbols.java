package charting;

import java.sql.SQLException;

import xbrl.MysqlConnUtils;

public class RankAgainstTestSymbols {
	/**
	 * only ranks from the first date on which more than 70% of the maximum number
	 * of tickers is active; earlier dates are dropped from the rank,
	 * the source data is retained
	 * 
	 * Uses tmp_backtest_its
	 * 
	 * @param dataTable
	 * @param columnOrFormula
	 * @param columnOrFormulaName
	 * @throws SQLException
	 */
	public static void rankITSsmallPop(String dataTable, String columnOrFormula, String columnOrFormulaName)
			throws SQLException {
		String tableToCheck = "rank_its_small_pop_"+ columnOrFormulaName;
		boolean regenerate = MovingAverages.regenerateOrNotStock(dataTable, columnOrFormula, tableToCheck, 0);
		System.out.println("rankITSsmall pop regenerate=" + regenerate);
		if (regenerate) {
			/**
			 * step 1: insert all the data from dataTable into a tmp table
			 */
			StringBuilder sb = new StringBuilder(
					"set @row = 0; set @prevITS = '1x'; set @prevDate = '2099-01-01'; set @rowCount =1; \r\n\r\n"
							+ "DROP TABLE IF EXISTS RANK_ITS_SUBSET;");
			// The right join keeps only tickers listed in tmp_backtest_its. Tickers without data
			// produce nulls, which the not-null filter removes.
			sb.append(new StringBuilder("\r\n" + "" + "CREATE TABLE RANK_ITS_SUBSET ENGINE=MEMORY \r\n")
					.append("select t1.date,t1.its,round((").append(columnOrFormula).append("),4) ")
					.append(columnOrFormulaName).append(" from ").append("").append(dataTable).append(" t1 ")
					.append("right join tmp_backtest_its t2 on t1.its=t2.its").append("\r\n where ").append("round((")
					.append(columnOrFormula).append("),4) is not null;").toString());
			// decimal(18,4) matches the 4-place rounding applied in the select.
			sb.append("\r" + "ALTER TABLE RANK_ITS_SUBSET ADD KEY (ITS), ADD KEY (DATE), CHANGE " + columnOrFormulaName
					+ " " + columnOrFormulaName + " decimal(18,4);");
			/**
			 * step 2: determine count of its per date;
			 * 		delete dates prior to the first date where count exceeds some percentage of maximum
			 */
			//remove data before the first date where itscount > .7 of the max count
			sb.append("\r\r"
					+ "DROP TABLE IF EXISTS tmp_ITSCount;\r"
					+ "CREATE TABLE `tmp_ITSCount` (\r"
					+ "`itsCount` double NOT NULL DEFAULT '0', \r"
					+ "`date` date NOT NULL DEFAULT '1900-01-01', \r"
					+ "Primary key (date) ) ENGINE=MEMORY DEFAULT CHARSET=latin1;"
					);
			
			
			sb.append("\r\r"
					+ "INSERT IGNORE INTO tmp_ITSCount \r\n"
					+ "select count(*) itsCount, date from RANK_ITS_SUBSET t1 group by date;"
					);
			sb.append("\r\n"+"alter table tmp_ITSCount add key (date);");
			
			sb.append("\r\r"
					+ "set @maxCount = (SELECT MAX(itsCount) from tmp_ITSCount); \r"
					+ "set @deletePriorDate = (select min(date) from tmp_ITSCount where itsCount>@maxCount*.7);  \r\r"
					+ "delete from tmp_ITSCount where date<@deletePriorDate; \r\n"
					+ "delete from RANK_ITS_SUBSET where date<@deletePriorDate;");
					
			sb.append("\r\r" + "DROP TABLE IF EXISTS rank_ITS_small_pop_" + columnOrFormulaName + ";");
			sb.append("\r\n" + "CREATE TABLE rank_ITS_small_pop_" + columnOrFormulaName + " (  \r\n"
					+ "`rank` int(11) DEFAULT NULL,\r\n" + "`Date` DATE NOT NULL DEFAULT '1900-01-01',\r\n"
					+ "`its` varchar(10) NOT NULL DEFAULT '',\r\n" + "`" + columnOrFormulaName
					+ "` double DEFAULT NULL, \r\n" + "PRIMARY KEY (DATE,ITS), \r\n" + "KEY (ITS), \r\n" + "KEY (DATE)\r\n"
					+ ") ENGINE=myisam DEFAULT CHARSET=latin1;");

			// After the deletion this is the cutoff date itself. If tmp_ITSCount is empty it is
			// null, and the date filter then matches nothing.
			sb.append("\r\r" + "set @minStart = (select min(date) from tmp_ITSCount) ;");

			// The rank relies on user variables evaluated row by row in ORDER BY order (date, then
			// ascending value). The first row of each date reloads @rowcount from tmp_ITSCount.
			sb.append("\r\r" + "INSERT IGNORE INTO rank_ITS_small_pop_" + columnOrFormulaName + " \r\n"
					+ "SELECT CASE WHEN @prevDate = st.date THEN ((@row := @row + 1) / @rowcount )*100");
			sb.append("\r" + "ELSE ((@row := 1) / (@rowcount := (SELECT dc.ITScount FROM tmp_ITSCount dc "
					+ "WHERE dc.Date = st.Date)))*100 END rank" + "\r"
					+ ", @prevDate := st.Date AS Date, its, " + columnOrFormulaName + " "
					+ "FROM RANK_ITS_SUBSET st" + " \r\n"
					+ "WHERE " + columnOrFormulaName + " is not null ");
			sb.append(" and st.date>=@minStart \r\n" + "ORDER BY st.Date, " + "st." + columnOrFormulaName + ";");

			sb.append("\r\r" + "DROP TABLE IF EXISTS RANK_ITS_SUBSET; "
					+"\rDROP TABLE IF EXISTS tmp_ITSCount; ");

			String query = sb.toString();
			try {
				// All statements go in one call. An SQLException is printed and passed on to the caller.
				MysqlConnUtils.executeQuery(query);
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}

	}

	public static void main(String[] args) throws SQLException {

		
		RankAgainstTestSymbols.rankITSsmallPop("wk_calc", "ppp52","ppp52");

	}

}
