package charting;

import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;

/** The chart in the centre of the window. */
public class LineChart extends ChartPanel {

	public LineChart(String title, String timeAxisLabel, String valueAxisLabel) {
		super(ChartFactory.createTimeSeriesChart(title, timeAxisLabel, valueAxisLabel, null));
	}

	public void setPriceDataSet(String tickers, String fromDate, String toDate) {}
	public void clearAnnotations() {}
	public void addAnnoInsider(String its, String fromDate, String toDate) {}
	public void addAnnoDividend(String its, String fromDate, String toDate) {}
	public void addAnnotation(String its, String query) {}
	public void PfolioStockAnnotation(String ticker, String query, List<String> listCidSltl) {}
	public void showFinancialData(String text) {}
	public void removeFinancialData() {}
	public void addChartData(String column, String query, String key, boolean flag) {}
	public void removeChartData(String key) {}
	public void resetY1Axis() {}
}
