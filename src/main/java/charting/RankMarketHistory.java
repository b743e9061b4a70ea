/*
 * Builds one MySQL script and runs it to rank each date of a market series against the values of
 * the dates before it, over a rolling window. rankMarketDataForPeriod copies the formula's
 * non-null values into a source table keyed by date. It then walks that table in date order, using
 * session variables as a shift register of earlier values, and inserts each date's rank into
 * rank_market_per<period>_<name>. The whole script becomes the body of a temporary stored
 * procedure and runs through a single call.
 */
package charting;

import java.io.IOException;
import java.sql.SQLException;

import xbrl.MysqlConnUtils;

public class RankMarketHistory {

	/**
	 * rank for a certain period
	 * 
	 * @param dataTable
	 *            table containing the source data used to run the ranks
	 * @param columnOrFormula
	 *            - a formula or underlying datable reference that the rank will be run on.
	 * @param columnOrFormulaName the
	 * name of the formula (this is also the column reference of the formula on the datatable
	 * @param PeriodToMeasureRank
	 * @throws SQLException
	 */
	public static void rankMarketDataForPeriod(String dataTable, String columnOrFormula, String columnOrFormulaName,
			int PeriodToMeasureRank) throws SQLException, IOException {

		boolean regenerate = MovingAverages.regenerateMarketRankTableOrNot(dataTable,
				"rank_Market_per" + PeriodToMeasureRank + "_" + columnOrFormulaName);

		System.out.println("#market tablename==== `rank_market_per" + PeriodToMeasureRank + "_" + columnOrFormulaName
				+ "`" + " regenerate=" + regenerate);
		regenerate = true;
		if (regenerate) {
			StringBuilder sb = new StringBuilder("\r" + "DROP TABLE IF EXISTS `rank_market_per" + PeriodToMeasureRank
					+ "_" + columnOrFormulaName + "`;");

			sb.append("\rCREATE TABLE `rank_market_" + "per" + PeriodToMeasureRank + "_" + columnOrFormulaName + "` (\r"
					+ "`DATE` date NOT NULL DEFAULT '1900-01-01',");

			sb.append(
					"\r" + "  `RANK` int(11) DEFAULT NULL,\r" + "  `" + columnOrFormula + "` double DEFAULT NULL\r, "
							+ "primary key (date)\r" + ") ENGINE=MyISAM DEFAULT CHARSET=latin1;\r");

			sb.append("drop table if exists Rank_Market_" + columnOrFormulaName + "_sourceData;" + "\r"
					+ " create table Rank_Market_" + columnOrFormulaName + "_sourceData engine=myisam "
					+ "\rselect t1.date," + columnOrFormula + " " + columnOrFormulaName + " from " + dataTable + " t1"
					+ " where " + columnOrFormula + " is not null;" + "\r" + " alter table Rank_Market_"
					+ columnOrFormulaName + "_sourceData add primary key(date), change " + columnOrFormulaName + " "
					+ columnOrFormulaName + " double;" + "\r set @rn = 0;" + "\r");
			// Clears @p1..@p(N-1), which hold the previous N-1 values with the newest in @p1. The
			// script needs N of at least 2, because r1 is always referenced below.
			for (int i = 1; i < PeriodToMeasureRank; i++) {
				sb.append("set @p" + i + " = null;");
			}
			sb.append("\r\r" + "insert ignore into rank_market_per" + PeriodToMeasureRank + "_" + columnOrFormulaName
					+ " " + "\rselect date, ((r1");

			for (int i = 2; i < PeriodToMeasureRank; i++) {
				sb.append("+r" + i);
			}
			// The rank divides the count of earlier values the current value exceeds by N, not
			// N-1, and the int RANK column stores it as a whole number. With N=4 and a value above
			// 2 of its 3 predecessors, rank = (2/4)*100 = 50.
			sb.append(")/" + PeriodToMeasureRank + ")*100 rank," + columnOrFormulaName + " from " + "\r"
					+ "(select @rn:=@rn+1 rn,");

			// Each r column compares the current value with @pi before the shift below overwrites
			// it, which relies on MySQL evaluating the select list left to right. The first N-1
			// rows (rn 1..N-1) get -1, and the outer where drops them.
			for (int i = 1; i < PeriodToMeasureRank; i++) {
				sb.append("\r" + "case when @rn<=" + (PeriodToMeasureRank - 1) + " then -1 when  @rn>"
						+ (PeriodToMeasureRank - 1) + " and " + columnOrFormulaName + ">@p" + i
						+ "  then 1 else 0 end r" + i + ",");
			}
			// Shifts from the oldest slot down, so each @pi takes @p(i-1) before that slot is
			// replaced. @p1 then takes the current rounded value.
			for (int i = PeriodToMeasureRank - 1; i > 1; i--) {
				sb.append("\r@p" + i + ":=@p" + (i - 1) + " p" + i + ",");
			}
			sb.append("@p1:=round(" + columnOrFormulaName + ",4) " + columnOrFormulaName + ",date \r"
					+ "from Rank_Market_" + columnOrFormulaName + "_sourceData order by date) t1" + "\r" + " where r"
					+ (PeriodToMeasureRank - 1) + " !=-1;");

			try {
				// The generated statements become the body of procedure tmp1, which is dropped,
				// recreated and called in the same batch.
				String dropCreateProc = "drop procedure if exists tmp1;" + "\rCreate Procedure tmp1()"
						+ "\r\rBegin" + "\r\r";
				String endProcedure = "\rend;\r";

				MysqlConnUtils.executeQuery(dropCreateProc + sb.toString() + endProcedure + " call tmp1;");

			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}

	}

	public static void main(String[] args) throws SQLException, IOException {
		RankMarketHistory.rankMarketDataForPeriod("pc_equity_mavg10wk", "MAvg", "mavg10cboe", 450);

	}

}
