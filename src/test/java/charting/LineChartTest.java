/*
 * Seeds data for ticker lctx: prices, a weekly portfolio table, a pfolio table, insider notes, a
 * dividend, a sales rank and financial lines. The tests then drive LineChart and read its plot
 * back. They check which table each price key reads and the date bounds, replacing and removing an
 * overlay on the second axis, note placement on series values, and showing and removing the
 * financial text box. The financials procedure's row order is checked directly.
 */
package charting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xbrl.MysqlConnUtils;

class LineChartTest {

	@BeforeAll
	static void seed() throws Exception {
		// The 2019-12-31 and 2020-02-03 prices fall outside January and test the date bounds.
		MysqlConnUtils.executeQuery("delete from stockdata where its='lctx';"
				+ "insert into stockdata values ('lctx','2019-12-31',9),('lctx','2020-01-02',10),('lctx','2020-01-03',11),('lctx','2020-01-06',12),('lctx','2020-02-03',13);"
				+ "drop table if exists wk_pfolioFinal_m0_s13_9871_44; create table wk_pfolioFinal_m0_s13_9871_44 (date date, ttlStockVal double, cash double, pfolio double);"
				+ "insert into wk_pfolioFinal_m0_s13_9871_44 values ('2020-01-03',600,400,1000),('2020-01-10',700,400,1100),('2020-03-06',800,400,1200);"
				+ "drop table if exists pfolio_9871; create table pfolio_9871 (date date, pfolio double);"
				+ "insert into pfolio_9871 values ('2020-01-17',50);"
				+ "delete from insider_trades where its='lctx'; insert into insider_trades values ('lctx','2020-01-04','CEO buys'),('lctx','2020-03-01','late');"
				+ "delete from dividends where its='lctx'; insert into dividends values ('lctx','2020-01-06',0.5);"
				+ "delete from q_sales_rank where its='lctx'; insert into q_sales_rank values ('lctx','2020-01-03',40),('lctx','2020-01-10',60);"
				+ "delete from financials_data where its='lctx';"
				+ "insert into financials_data values ('lctx',2,'EPS: ','1.5'),('lctx',1,'Revenue: ','100'),('lctx',3,'Debt: ','0');");
	}

	private static double value(TimeSeries series, String date) {
		// getValue returns null for a date with no item, so this helper is called only with dates
		// present in the series.
		return series.getValue(new Day(java.sql.Date.valueOf(date))).doubleValue();
	}

	@Test
	void tickerAndPortfolioSeriesBetweenTheDates() {
		// With margin 0 and 13, the key 9871_44 reads table wk_pfolioFinal_m0_s13_9871_44. The
		// field is static and keeps this value for later tests.
		ChartManager.margin_stocks_value = new int[] { 0, 13, 1000000 };
		LineChart chart = new LineChart("", "", "");
		// Both ',' and ';' split keys, giving three series in input order.
		chart.setPriceDataSet("lctx,9871_44;pfolio_9871", "2020-01-01", "2020-01-31");
		TimeSeriesCollection prices = (TimeSeriesCollection) chart.getChart().getXYPlot().getDataset(0);
		assertEquals(3, prices.getSeriesCount());
		assertEquals("pfolio_9871", prices.getSeriesKey(2));
		TimeSeries its = prices.getSeries("lctx");
		// Only 01-02, 01-03 and 01-06 lie between the dates.
		assertEquals(3, its.getItemCount());
		assertEquals(10, value(its, "2020-01-02"));
		assertEquals(12, value(its, "2020-01-06"));
		TimeSeries pfolio = prices.getSeries("9871_44");
		// Of the three portfolio rows, 01-03 and 01-10 fall in January; 03-06 does not.
		assertEquals(2, pfolio.getItemCount());
		assertEquals(1100, value(pfolio, "2020-01-10"));
		assertEquals(50, value(prices.getSeries("pfolio_9871"), "2020-01-17"));
	}

	@Test
	void overlayOnTheSecondAxisAddedAgainAndRemoved() {
		LineChart chart = new LineChart("", "", "");
		XYPlot plot = chart.getChart().getXYPlot();
		String query = "select date,rank from q_sales_rank where its='lctx' ;";
		chart.addChartData("Rank", query, "lctx Sales Rank", false);
		// Adding under the same key replaces the series, so one remains.
		chart.addChartData("Rank", query, "lctx Sales Rank", false);
		TimeSeriesCollection overlays = (TimeSeriesCollection) plot.getDataset(1);
		assertEquals(plot.getRangeAxis(1), plot.getRangeAxisForDataset(1));
		assertEquals(1, overlays.getSeriesCount());
		assertEquals(60, value(overlays.getSeries("lctx Sales Rank"), "2020-01-10"));
		chart.removeChartData("lctx Sales Rank");
		assertEquals(0, overlays.getSeriesCount());
		chart.resetY1Axis();
		assertNull(plot.getRangeAxis(1).getLabel());
	}

	@Test
	void notesFromTheTablesAndQueriesSitOnTheirSeries() {
		LineChart chart = new LineChart("", "", "");
		XYPlot plot = chart.getChart().getXYPlot();
		// Notes are placed on an existing price series, so the prices are loaded before any note
		// is added.
		chart.setPriceDataSet("lctx", "2020-01-01", "2020-01-31");
		chart.addAnnoInsider("lctx", "2020-01-01", "2020-01-31");
		chart.addAnnoDividend("lctx", "2020-01-01", "2020-01-31");
		// The columns are date, ticker, label and side; 'sell' marks the note as a sell.
		chart.addAnnotation("lctx", "select '2020-01-02' date,'lctx' its,'lctx Gain: 5%' value,'sell' sp;");
		chart.PfolioStockAnnotation("lctx", "select '2020-01-02' entryDate, '2020-01-06' exitDate, 'lctx' its,"
				+ " '1231' cid, '44' sltl, 2 hp;", Arrays.asList("1231_44"));
		List<String> notes = new ArrayList<>();
		for (XYAnnotation a : plot.getAnnotations()) {
			XYPointerAnnotation p = (XYPointerAnnotation) a;
			notes.add(p.getText() + "@" + p.getY());
		}
		// the Saturday note sits on Friday's close; the note after the end date is left out
		assertEquals(Arrays.asList("CEO buys@11.0", "Div 0.5@12.0", "lctx Gain: 5%@10.0", "in 1231_44@10.0",
				"out 1231_44 (2 wks)@12.0"), notes);
		chart.clearAnnotations();
		assertTrue(plot.getAnnotations().isEmpty());
	}

	@Test
	void financialsInLineOrderShownAndRemoved() throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection conn = MysqlConnUtils.getConnection();
				PreparedStatement stmt = conn.prepareStatement("call financials(?)")) {
			stmt.setString(1, "lctx");
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				sb.append(rs.getString("header")).append(rs.getString("value")).append("\n");
		}
		// The rows were inserted in order 2, 1, 3 but come back ordered by that number.
		assertEquals("Revenue: 100\nEPS: 1.5\nDebt: 0\n", sb.toString());
		LineChart chart = new LineChart("", "", "");
		XYPlot plot = chart.getChart().getXYPlot();
		chart.showFinancialData(sb.toString());
		// The financial box is the plot's only annotation.
		XYTitleAnnotation shown = (XYTitleAnnotation) plot.getAnnotations().get(0);
		assertEquals(sb.toString(), ((TextTitle) shown.getTitle()).getText());
		chart.removeFinancialData();
		assertTrue(plot.getAnnotations().isEmpty());
	}
}
