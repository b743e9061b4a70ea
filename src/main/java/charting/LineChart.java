package charting;

import java.awt.Color;
import java.awt.Font;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

import xbrl.MysqlConnUtils;

/**
 * The chart in the centre of the window: prices (one series per ticker or portfolio) on the
 * price axis, overlays (ranks, yield, indicators) on the second axis, notes as annotations.
 */
public class LineChart extends ChartPanel {

	private final TimeSeriesCollection prices = new TimeSeriesCollection();
	private final TimeSeriesCollection overlays = new TimeSeriesCollection();
	private final XYPlot plot;
	private final NumberAxis y1Axis = new NumberAxis();
	private XYTitleAnnotation financials;

	public LineChart(String title, String timeAxisLabel, String valueAxisLabel) {
		super(ChartFactory.createTimeSeriesChart(title, timeAxisLabel, valueAxisLabel, null));
		plot = getChart().getXYPlot();
		plot.setDataset(0, prices);
		y1Axis.setAutoRangeIncludesZero(false);
		plot.setRangeAxis(1, y1Axis);
		plot.setDataset(1, overlays);
		plot.mapDatasetToRangeAxis(1, 1);
		plot.setRenderer(1, new XYLineAndShapeRenderer(true, false));
	}

	/**
	 * One series per entry of tickers (split on [,;: ]) between the dates: pfolio_<n> from table
	 * pfolio_<n>, a <cid>_<sltl> key from its wk_pfolioFinal table, a ticker from stockdata.
	 */
	public void setPriceDataSet(String tickers, String fromDate, String toDate) {
		prices.removeAllSeries();
		for (String its : tickers.split("[,;: ]")) {
			if (its.isEmpty()) continue;
			String query;
			if (its.matches("(?i)(pfolio_\\d{1,})"))
				query = "select date, pfolio from `" + its + "` where date>=? and date<=? order by date";
			else if (its.matches(".+\\d_\\d.+"))
				query = "select date, pfolio from " + ChartManager.sqlIdentifier("wk_pfolioFinal_m" + ChartManager.margin_stocks_value[0]
						+ "_s" + ChartManager.margin_stocks_value[1] + "_" + its) + " where date>=? and date<=? order by date";
			else
				query = "select date, bp_last from stockdata where its=? and date>=? and date<=? order by date";
			TimeSeries series = new TimeSeries(its);
			try (Connection conn = MysqlConnUtils.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
				int i = 1;
				if (query.contains("its=?")) ps.setString(i++, its);
				ps.setString(i++, fromDate);
				ps.setString(i, toDate);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					series.addOrUpdate(new Day(rs.getDate(1)), rs.getDouble(2));
			} catch (SQLException e) {
				e.printStackTrace(System.out);
			}
			prices.addSeries(series);
		}
	}

	public void clearAnnotations() {
		plot.clearAnnotations();
	}

	public void addAnnoInsider(String its, String fromDate, String toDate) {
		addNotes(its, "select date, note from insider_trades where its=? and date>=? and date<=? order by date",
				fromDate, toDate, "", -Math.PI / 2, Color.BLUE);
	}

	public void addAnnoDividend(String its, String fromDate, String toDate) {
		addNotes(its, "select date, dividend from dividends where its=? and date>=? and date<=? order by date",
				fromDate, toDate, "Div ", Math.PI / 2, new Color(0, 128, 0));
	}

	private void addNotes(String its, String query, String fromDate, String toDate, String prefix, double angle,
			Color color) {
		try (Connection conn = MysqlConnUtils.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1, its);
			ps.setString(2, fromDate);
			ps.setString(3, toDate);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				mark(its, rs.getDate(1), prefix + rs.getString(2), angle, color);
		} catch (SQLException e) {
			e.printStackTrace(System.out);
		}
	}

	/** The query's rows (date, its, label, 'buy' or 'sell') as marks on series its. */
	public void addAnnotation(String its, String query) {
		try (Connection conn = MysqlConnUtils.getConnection(); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				boolean buy = "buy".equalsIgnoreCase(rs.getString(4));
				mark(its, rs.getDate(1), rs.getString(3), buy ? Math.PI / 2 : -Math.PI / 2, buy ? Color.GREEN.darker() : Color.RED);
			}
		} catch (SQLException e) {
			e.printStackTrace(System.out);
		}
	}

	/** The query's rows (entryDate, exitDate, its, cid, sltl, hp) as entry and exit marks on the ticker. */
	public void PfolioStockAnnotation(String ticker, String query, List<String> listCidSltl) {
		try (Connection conn = MysqlConnUtils.getConnection(); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				String cidSltl = rs.getString("cid") + "_" + rs.getString("sltl");
				Color color = Color.getHSBColor(listCidSltl.indexOf(cidSltl) / (float) listCidSltl.size(), 1f, 0.7f);
				mark(ticker, rs.getDate("entryDate"), "in " + cidSltl, Math.PI / 2, color);
				mark(ticker, rs.getDate("exitDate"), "out " + cidSltl + " (" + rs.getString("hp") + " wks)", -Math.PI / 2, color);
			}
		} catch (SQLException e) {
			e.printStackTrace(System.out);
		}
	}

	/** An arrow to the series its at date (its last value on or before the date). */
	private void mark(String its, Date date, String label, double angle, Color color) {
		TimeSeries series = prices.getSeries(its);
		if (date == null || series == null || series.isEmpty()) return;
		int i = series.getIndex(new Day(date));
		if (i < 0) i = Math.max(0, -i - 2);
		XYPointerAnnotation anno = new XYPointerAnnotation(label, new Day(date).getMiddleMillisecond(),
				series.getValue(i).doubleValue(), angle);
		anno.setPaint(color);
		anno.setArrowPaint(color);
		plot.addAnnotation(anno);
	}

	public void showFinancialData(String text) {
		TextTitle title = new TextTitle(text, new Font(Font.MONOSPACED, Font.PLAIN, 11));
		title.setTextAlignment(HorizontalAlignment.LEFT);
		title.setBackgroundPaint(new Color(255, 255, 255, 200));
		financials = new XYTitleAnnotation(0.01, 0.99, title, RectangleAnchor.TOP_LEFT);
		plot.addAnnotation(financials);
	}

	public void removeFinancialData() {
		if (financials != null) plot.removeAnnotation(financials);
		financials = null;
	}

	/**
	 * A series from the query's (date, column) rows on the second axis, kept under key (the
	 * previous one of that key is replaced). flag: every caller passes false; not used.
	 */
	public void addChartData(String column, String query, String key, boolean flag) {
		TimeSeries series = new TimeSeries(key);
		try (Connection conn = MysqlConnUtils.getConnection(); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next())
				series.addOrUpdate(new Day(rs.getDate(1)), rs.getDouble(column));
		} catch (SQLException e) {
			e.printStackTrace(System.out);
		}
		removeChartData(key);
		overlays.addSeries(series);
		y1Axis.setLabel(column);
	}

	public void removeChartData(String key) {
		TimeSeries series = overlays.getSeries(key);
		if (series != null) overlays.removeSeries(series);
	}

	/** The second axis without label and back to automatic range. */
	public void resetY1Axis() {
		y1Axis.setLabel(null);
		y1Axis.setAutoRange(true);
	}
}
