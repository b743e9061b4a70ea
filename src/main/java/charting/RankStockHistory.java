/*
 * Ranks each ticker's indicator value against that ticker's own earlier values over a rolling
 * window, by generating MySQL scripts. When regenerateOrNotStock allows, rankSpecific rebuilds the
 * rank table and a source table limited to the tickers in tmp_backtest_its. It then appends the
 * ranking SQL from rankSingleStockHistoryEngine, records each ticker's first ranked date, and
 * registers the table in backtest_tables. insertSymbol reuses the same engine to add one ticker to
 * tables that rankSpecific has already created, so it must run afterwards with the same period and
 * name. escapeLiteral quotes the string values spliced into SQL literals.
 */
package charting;

import java.io.IOException;
import java.sql.SQLException;

import xbrl.MysqlConnUtils;

public class RankStockHistory {

	/**
	 * rank for a certain period
	 * 
	 * @param dataTable
	 *            table containing all the data needed to run the complex formula
	 * @param formula
	 *            - a formula or underlying datable reference that the rank will be run on.
	 * @param columnOrFormulaName the
	 * name of the formula (this is also the column reference of the formula on the datatable
	 * @param periodToMeasureRank
	 * @param indicatorLongName 
	 * @param marketOrStockIndicator - enter M or S
	 * @throws SQLException
	 */
	public static void rankSpecific(String dataTable, String formula, String columnOrFormulaName,
			int periodToMeasureRank, String indicatorLongName, String marketOrStockIndicator) throws SQLException, IOException {
		// This name also forms the mindate_ table built below, so both tables share the prefix
		// rank_its_<period>_<name>.
		String tableToCheck ="rank_its_"+ periodToMeasureRank + "_" + columnOrFormulaName;
		boolean regenerate = MovingAverages.regenerateOrNotStock(dataTable, formula, tableToCheck,periodToMeasureRank);
		System.out.println("rankSpecific regenerate=" + regenerate);
		if (regenerate) {
			StringBuilder sb = new StringBuilder("\r" + "DROP TABLE IF EXISTS `rank_its_" + periodToMeasureRank
					+ "_" + columnOrFormulaName + "`;");

			sb.append("\r" + "CREATE TABLE `rank_its_" + periodToMeasureRank + "_" + columnOrFormulaName + "` (\r"
					+ "`DATE` date NOT NULL DEFAULT '1900-01-01',");

			sb.append("\r  `ITS` varchar(10) NOT NULL DEFAULT '',\r" + "  `RANK` int(11) DEFAULT NULL,\r" + "  `"
					+ columnOrFormulaName + "` decimal(18,4) DEFAULT NULL"
					+ "\r, primary key (date,its), \rkey (date), \rkey (its)"
					+ "\r) ENGINE=MyISAM DEFAULT CHARSET=latin1;\r");

			// The right join keeps only tickers listed in tmp_backtest_its. Rows it adds without
			// source data have a null formula, and the not-null filter removes them.
			sb.append("drop table if exists Rank_ITS_" + periodToMeasureRank + "_" + columnOrFormulaName + "_sourceData;"
					+ "\r" + " create table Rank_ITS_" + periodToMeasureRank + "_" + columnOrFormulaName
					+ "_sourceData engine=myisam " + "\rselect t1.date,t1.its," + formula + " " + columnOrFormulaName
					+ " from " + dataTable + " t1" + " right join tmp_backtest_its t2 on t1.its=t2.its where ROUND((" + formula + "),4) is not null;" + "\r"
					+ " alter table Rank_ITS_" + periodToMeasureRank + "_" + columnOrFormulaName
					+ "_sourceData add primary key(date,its), change " + columnOrFormulaName + " "
					+ columnOrFormulaName + " DECIMAL(18,4);");

			/**
			 * actually run the ranks
			 */
			sb.append(RankStockHistory.rankSingleStockHistoryEngine(columnOrFormulaName, periodToMeasureRank, marketOrStockIndicator, indicatorLongName
					,null));
			
			
			//record the minimum date per ticker here
			sb.append("\r" + "DROP TABLE IF EXISTS mindate_" + tableToCheck + ";"
					
					+ "\rCREATE TABLE mindate_" + tableToCheck

					+ " ENGINE=MYISAM "
					+ "\rselect MIN(DATE) mindate,its  from " + "rank_its_" + periodToMeasureRank + "_" 
					+ columnOrFormulaName + " group by its;\r"
					+ "\rinsert ignore into backtest_tables(tablename,longname,columnName,marketOrStockIndicator,category,periodranked,sourceTable,formula) \r" 
					+ "select 'rank_its_" + periodToMeasureRank + "_" + columnOrFormulaName
					+ "','" + escapeLiteral(indicatorLongName) + ": Rank" + "', 'Rank' ,'"
					+ escapeLiteral(marketOrStockIndicator) + "','Technicals'," + "'"+periodToMeasureRank + "','"
					+ escapeLiteral(dataTable) + "','" +  escapeLiteral(formula) + "'"
					+ ";");
			// The whole script runs in one call. An SQLException is printed and then rethrown to
			// the caller.
			try {
				System.out.println("@rankStockHistory");
				MysqlConnUtils.executeQuery(sb.toString());

			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}

	}


	private static String rankSingleStockHistoryEngine(String columnOrFormulaName,
			int periodToMeasureRank, String marketOrStockIndicator,
			String indicatorLongName,String ticker) {
		StringBuffer sb = new StringBuffer("\r set @rn = 0; set @prevITS = 'x1';\r");
		for (int i = 1; i < periodToMeasureRank; i++) {
			sb.append("set @p" + i + " = null;");
		}
		sb.append(
				"\r\r" + "insert ignore into rank_its_" + periodToMeasureRank + "_" + columnOrFormulaName + " " + "\rselect date,its, ((r1");

		for (int i = 2; i < periodToMeasureRank; i++) {
			sb.append("+r" + i);
		}
		// @rn restarts at 0 on each new ticker. This works because rows arrive ordered by its and
		// then date, and @prevITS still holds the previous row's ticker until the end of the
		// select list assigns it.
		sb.append(")/" + periodToMeasureRank + ")*100 rank," + columnOrFormulaName + " from " + "\r"
				+ "(select @rn:=case when @prevITS=its then @rn+1 else 0 end rn,");


		// Rows with rn 0..N-1, which are the first N rows of each ticker, get -1 and are dropped,
		// so by the first ranked row every @pi holds that ticker's own earlier values. With N=3
		// and values 10, 12, 11, 15, only 15 is ranked: it is above 11 and 12, which gives
		// (2/3)*100, stored as 67.
		for (int i = 1; i < periodToMeasureRank; i++) {
			sb.append("\r" + "case when @rn<=" + (periodToMeasureRank - 1) 
					+ " then -1 when @prevITS=its and @rn>"
					+ (periodToMeasureRank - 1) + " and " + columnOrFormulaName + ">@p" + i
					+ "  then 1 else 0 end r" + i + ",");
		}
		for (int i = periodToMeasureRank - 1; i > 1; i--) {
			sb.append("\r@p" + i + ":=@p" + (i - 1) + " p" + i + ",");
		}
		// When a ticker is given, the engine filters the source table to that ticker alone, and
		// the ticker is escaped before it goes into the literal.
		String addIts = ticker==null?"":" where its ='" + escapeLiteral(ticker)+ "' ";
		sb.append("@p1:=round(" + columnOrFormulaName + ",4) " + columnOrFormulaName + ",date,@prevITS:=its its \r"
				+ "from Rank_ITS_" + periodToMeasureRank + "_" + columnOrFormulaName + "_sourceData " + (ticker==null?"":addIts) + " order by its,date) t1" + "\r"
				+ " where r" + (periodToMeasureRank - 1) + " !=-1;");

		return sb.toString();
	}

	/**
	 * inserts the symbol's source data and ranks it
	 * @param columnOrFormulaName
	 * @param formula
	 * @param periodToMeasureRank
	 * @param marketOrStockIndicator
	 * @param indicatorLongName
	 * @param dataTable
	 * @param ticker
	 */
	public static void insertSymbol(String columnOrFormulaName,
			String formula, int periodToMeasureRank,
			String marketOrStockIndicator, String indicatorLongName,
			String dataTable, String ticker) throws SQLException {
		// Appends the ticker's rows to the existing source table without the tmp_backtest_its
		// join. Insert ignore skips any date and ticker pair already present, and the rank rows
		// are added the same way, so existing ranks stay. The mindate table and the
		// backtest_tables entry are left untouched.
		StringBuffer sb = new StringBuffer("INSERT IGNORE INTO " );

			sb.append("Rank_ITS_" + periodToMeasureRank + "_" + columnOrFormulaName + "_sourceData \r "
					+ "select t1.date,t1.its," + formula + " " + columnOrFormulaName + " from " + dataTable
					+ " t1 where ROUND((" + formula + "),4) is not null "
					+ " and its='" + escapeLiteral(ticker) + "'"
					+ ";");

		/**
		 * actually run the ranks
		 */
		sb.append(RankStockHistory.rankSingleStockHistoryEngine(columnOrFormulaName, 
				periodToMeasureRank, marketOrStockIndicator, indicatorLongName,ticker));
		try {
			MysqlConnUtils.executeQuery(sb.toString());

		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
		
	}

	/**
	 * Doubles backslashes and single quotes so the value stays inside a single-quoted MySQL
	 * literal; for example, a'b becomes a''b. A null input is returned as null, which string
	 * concatenation writes as the text null.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	public static void main(String[] args) throws SQLException, IOException {
	}

}
