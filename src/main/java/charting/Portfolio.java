package charting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import xbrl.MysqlConnUtils;

public class Portfolio {
	/**
	 * Per-ticker price records keyed by row number. Each inner map is a TreeMap, so rows iterate
	 * in ascending order. Layout: [0] row, [1] date, [2] bp_hi, [3] bp_lo, [4] bp_last.
	 */
	Map<String, Map<Integer, String[]>> itsRowId2RecordData = new HashMap<String, Map<Integer, String[]>>();
	/**
	 * The same record arrays as itsRowId2RecordData, keyed per ticker by the 10-character date
	 * string instead of the row.
	 */
	Map<String, Map<String, String[]>> itsDate2RecordData = new HashMap<String, Map<String, String[]>>();
	
	public static void getPortfolio(String c_id, int sl, int tl, int cash, 
			int noOfStocks) throws SQLException {
		int totalStockValue = 0;
		
		// The gain/loss and holding-period columns are chosen by sl and tl. For example, sl=4 and
		// tl=4 select sl4tl4gl and sl4tl4hp.
		String query = "select 1 bs, c_id,row,date,its,bp_last, sl" + sl + "tl" + tl + "gl gl, sl" + sl + "tl" + tl + "hp hp"
				+ " from sl_tradereport_4x4"
			+ " where c_id=?"
			+ " order by date,row;"
			;
		Connection conn = MysqlConnUtils.getConnection();
		PreparedStatement stmt = conn.prepareStatement(query);
		stmt.setString(1, c_id);
		stmt.execute();
		System.out.println("query=" + query);
		ResultSet rs = stmt.executeQuery();

		while (rs.next()) {
			if (cash > 0) {
				double purchaseAmt = (1.0 /noOfStocks *(cash+totalStockValue));
			}

		}
		rs.close();
		stmt.close();
		conn.close();

	}

	
	
	/**
	 * fetches the current value of the stock on a specific date
	 * @param tickerToPurchase
	 * @param purchaseRowId
	 * @param measureDate
	 * @param purchaseAmt
	 * @return
	 */
	public double getCurrentStockValue(String tickerToPurchase, int purchaseRowId,
			String measureDate, double purchaseAmt) {
		Map<Integer, String[]> itsData = this.itsRowId2RecordData.get(tickerToPurchase);
		String[] purchaseRecord = itsData.get(purchaseRowId);
		// Both maps must already be filled by fetchPriceDataForUniqueITS. An unknown ticker, row
		// or date gives null here and then a NullPointerException.
		String[] measureRecord = this.itsDate2RecordData.get(tickerToPurchase).get(measureDate);							
		
		double entryPrice = Double.parseDouble(purchaseRecord[4]);
		double lastPrice = Double.parseDouble(measureRecord[4]);
		// Example: entry 50 and last 55 give gl = 0.10, so 1000 invested returns 1100.
		double gl = (lastPrice-entryPrice)/entryPrice;
		
		return purchaseAmt* (1 + gl);
	}
	
	
	/**
	 * loads the price data, indexed by the row number and by the date. The row number is an indexed value
	 * of the date
	 * @throws SQLException
	 */
	public void fetchPriceDataForUniqueITS() throws SQLException {
		// The left join keeps tickers with no price rows. Their row comes back as nulls, so it is
		// stored under a null ticker with row 0.
		String query = "select t2.row ,left(t2.date,10) date,t2.its,t2.bp_hi,t2.bp_lo,t2.bp_last from tmp_backtest_its t1 " +
				"left join slctslc_4x4 t2  on t1.its=t2.its;";
		Connection conn = MysqlConnUtils.getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(query);

		while (rs.next()) {
			String its = rs.getString("its");			
			String[] rec = new String[] {rs.getString("row"), rs.getString("date"),  rs.getString("bp_hi"), rs.getString("bp_lo"), rs.getString("bp_last")};
			
			// index by the row id
			Map<Integer, String[]> rowId2RecordData = itsRowId2RecordData.get(its);
			if (rowId2RecordData == null) {
				rowId2RecordData = new TreeMap<Integer, String[]>();
				itsRowId2RecordData.put(its, rowId2RecordData);
			}
			// A repeated row number for the same ticker replaces the earlier record. The date map
			// below does the same for a repeated date.
			rowId2RecordData.put(rs.getInt("row"), rec);
			// index by the date
			Map<String, String[]> date2RecordData = itsDate2RecordData.get(its);
			if (null == date2RecordData) {
				date2RecordData = new HashMap<String, String[]>();
				itsDate2RecordData.put(its, date2RecordData);
			}
			date2RecordData.put(rs.getString("date"), rec); 
		}
		rs.close();
		stmt.close();
		conn.close();
		
	}
	/**
	 * walks forward from tradeId until the stop loss or the trailing stop loss is triggered
	 * or the data runs out, and returns everything about the trade
	 * @param ticker
	 * @param entryDate
	 * @param entryPrice
	 * @param c_id
	 * @param tradeId
	 * @param sl
	 * @param tl
	 * @return
	 * c_id, entry price, tradeId, exit price, gain/loss, row, ticker, date, exit trigger met (1/0)
	 * @throws SQLException 
	 */
	public String[] getSaleDateIfMoreThan1Year(String ticker, String entryDate, double entryPrice, String c_id, int tradeId, 
			int sl, int tl) throws SQLException {
		double tslPercent;
		double slpercent;
		Map<Integer, String[]> itsData = this.itsRowId2RecordData.get(ticker); // [0] row [1] date [2] bp_hi [3] bp_lo [4] bp_last
		slpercent = getSLCPercent(sl);
		tslPercent = getTSLCPercent(tl);
		
		String hhvDate = entryDate;
		String llvDate = entryDate;
		// Peak and trough both start at the entry price, so the peak only moves once a day's high
		// exceeds the entry.
		double hhv = entryPrice;
		double llv = entryPrice;
		double tmp;
		boolean exitTriggerMet = false;
		String[] record = itsData.get(tradeId); // single trading data record
		while (null != record) {
			tmp = Double.parseDouble(record[2]); // hi price for day
			if (tmp > hhv) {
				hhv=tmp;
				hhvDate = record[1]; // date of record
				// A new high restarts the trough at that day's last price, so the trailing
				// drawdown is measured only from the latest peak.
				llv = Double.parseDouble(record[4]);// last price
				llvDate = hhvDate;
			} else {
				// check against lo
				tmp = Double.parseDouble(record[3]); // lo price for day
				if (tmp < llv) {
					llv = tmp;
					llvDate = record[1]; // date of record
				}
			}
			// Example: peak 100 and trough 80 give -0.20. With tl=3 (-0.17) the trade exits.
			double tslMeasure = ((llv-hhv)/hhv);
			double slMeasure = ((llv-entryPrice)/entryPrice); // considers the loss off of entry price
			if ((tslMeasure< tslPercent) || (slMeasure < slpercent)) {
				exitTriggerMet = true;
				break;				
			}
			// Rows must be consecutive integers. The first missing row ends the walk.
			record = itsData.get(++tradeId);			
		}
		
		// if we exit loop and exit criteria not met, then last record is sale date
		// if exit criteria met, sale price is the day's lo price
		double gl=0;
		double exitPrice;
		if (exitTriggerMet) {
			// A triggered exit is priced at that day's low, not its last price.
			gl = (Double.parseDouble(record[3])-entryPrice)/entryPrice;
			exitPrice = Double.parseDouble(record[3]);
		} else { // not met, only return last data
			// tradeId is now one past the last row found, so it steps back to the final record.
			record = itsData.get(--tradeId);				
			gl = (Double.parseDouble(record[4])-entryPrice)/entryPrice;
			exitPrice= Double.parseDouble(record[4]);
			
		}

		/*
		result return array:
		c_id,
		entryPrice,
		tradeId,
		exitPrice,
		gl,
		row,
		its,
		date,
		exit trigger met (1/0)
		*/
		
		
		
		String[] result = new String[] { c_id, entryPrice+"",tradeId+"", exitPrice+"", gl+"", record[0], ticker,  record[1],
			exitTriggerMet? "1":"0"};
		return result;
	}

	/**
	 * Maps tl 1..4 to -0.07, -0.12, -0.17 and -0.22. Any other value gives 0, so any fall below
	 * the peak triggers an exit.
	 */
	public static double getTSLCPercent(int tl){
		double tslc =0;
		if (tl == 4) {
			tslc = -.22;
		}
		if (tl == 3) {
			tslc = -.17;
		}
		if (tl == 2) {
			tslc = -.12;
		}
		if (tl == 1) {
			tslc = -.07;
		}
		
		return tslc;
	}
	
	/**
	 * Maps sl 1..4 to -0.03, -0.07, -0.12 and -0.15. Any other value gives 0, so any trough under
	 * the entry price triggers an exit.
	 */
	public static double getSLCPercent(int sl){
		double slc = 0;
		if (sl == 4) {
			slc = -.15;
		}
		if (sl == 3) {
			slc = -.12;
		}
		if (sl == 2) {
			slc = -.07;
		}
		if (sl == 1) {
			slc = -.03;
		}
		return slc;
	}
	
	
	
	
	public static void main(String[] args) throws SQLException {
		new ChartManager().createPortFolio("1222", "44", 0, 5, 1000);
	}

}
