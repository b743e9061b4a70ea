/*
 * Builds a Swing window that charts stock prices and runs backtests, keeping each test's criteria,
 * tickers and frequency as JSON in .tst files and its results in MySQL tables. The ticker field
 * drives updateChart, which works out the date range, loads prices and annotations into the
 * LineChart and then refreshes the optional overlay series. The backtest dialog gathers checked
 * criteria into backtestTestData, saves them and hands them to BackTest.comboCriteria. The report
 * dialogs then let the user pick result rows, each named by a cid and a two-digit sltl, and
 * createPortFolio simulates each one into a wk_pfoliofinal table. listCidSltl, margin_stocks_value
 * and backtestTestData are shared state: charting, saving and explaining portfolios all read what
 * the last run or reload left there.
 */
package charting;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import xbrl.MysqlConnUtils;

public class ChartManager {
	/**
	 * Shared by getFromDateStr, getToDateStr and zoomOrUpdateChart, which all run from Swing
	 * listeners on the event thread. SimpleDateFormat keeps internal state, so any caller on
	 * another thread would need its own instance.
	 */
	private static SimpleDateFormat SDF_YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");

	private JFrame mainWindow;
	private JTextField jTxtTicker, jTxtStartDate, jTxtEndDate;
	private LineChart lineChart;
	private JLabel jLblstatusbar;
	private JPopupMenu chartDurationPopupMenu;
	private JPopupMenu moreChartDataPopupMenu;
	private JPopupMenu indicatorPopUpMenu = new JPopupMenu();
	private Map<String, String[]> indicatorTableColumnDetails = new HashMap<String, String[]>();
	private JCheckBoxMenuItem popupMenuFinancials, popupMenuItemYield, popupMenuItemRank, popupMenuItemSalesRank,
			popupMenuItemNetIncomeRank, indicatorMenuItems;
	/**
	 * Flipped by the Financials menu item on each click and read by showFinancialData; both it and
	 * the check item start unselected, so the two stay in step.
	 */
	private boolean financialDataToShow = false;

	/**
	 * Default folder for the .tst and .its file dialogs, and the folder that holds
	 * lastTestName.txt, which records the last test and ticker-list names.
	 */
	private String backtestSaveFolder = "c:/backtest/stocks/";
	/**
	 * Holds {margin percent, number of stocks, starting portfolio value}. The first two are part
	 * of every wk_pfoliofinal_m<margin>_s<stocks>_... table name, so savePFolios and
	 * getFromDateStr rebuild those names from this array and it must still hold the values that
	 * createPortFolio used. getMargin_NoOfStocks_pFolioVal writes into it in place; runPortfolios
	 * replaces it.
	 */
	public static int[] margin_stocks_value = {0,13,1000000};
	

	private JPanel criteriaPanel = new JPanel();
	private JPanel indicatorsPanel = new JPanel();
	/**
	 * Maps a criteria long name to seven columns taken from its backtest_tables row (result
	 * indexes 0,2,3,4,6,7,8). Readers use them by position: [0] the data table, [1] the charted
	 * column, [2] "S" for a stock criteria and anything else for market, [3] a category compared
	 * with sentiment/insider, [4] and [5] inputs to the moving-average and rank helpers, [6] an
	 * integer period. It is static, so every instance shares it.
	 */
	public static Map<String, String[]> btCriteria2TableColMap = new LinkedHashMap<String, String[]>();
	/**
	 * Checkbox to range field for each criteria row in criteriaPanel. The LinkedHashMap keeps
	 * insertion order, which collectBacktest walks to build criteriaOrder.
	 */
	Map<JCheckBox, JTextField> btAllCriterias = new LinkedHashMap<JCheckBox, JTextField>();

	/**
	 * Each of these four lists is rebuilt by collectBacktest. Index i of stockRanges is the range
	 * text for stockCriterias i, and likewise for the market pair.
	 */
	List<String> stockRanges = new ArrayList<String>();
	List<String> marketRanges = new ArrayList<String>();
	List<String> stockCriterias = new ArrayList<String>();
	List<String> marketCriterias = new ArrayList<String>();
	private JTextField txtTestTickers = new JTextField(25);
	private boolean txtTestTickersHasFileChooser = false;
	/**
	 * Name only, without folder, of the current .tst test file. It is set to null when the save
	 * dialog is cancelled, and runTestNow stops on that.
	 */
	private String backTestName = "test.tst";	
	/**
	 * Ticker-list file name. lastTestName.txt stores it as "<test>||<its>", and
	 * reloadBacktestFromJson rewrites it from the test name's prefix.
	 */
	private String itsFileName = "itsList.its";
	private JComboBox comboBacktestFrequency = new JComboBox(new String[] { "Monthly", "Weekly", "Quarterly", "Yearly" });
	/**
	 * Translates the frequency combo label into the day count passed to comboCriteria, for example
	 * "Weekly" gives 7.
	 */
	private static Map<String,Integer> frequencyName2NumberMap = new HashMap<String,Integer>();
	static{
		frequencyName2NumberMap.put("Monthly", 30);
		frequencyName2NumberMap.put("Weekly", 7);
		frequencyName2NumberMap.put("Quarterly", 90);
		frequencyName2NumberMap.put("Yearly", 360);
	}

	/**
	 * getMargin_NoOfStocks_pFolioVal strips the "%" and parses what is left, so "25%" becomes
	 * margin 25.
	 */
	private JComboBox backtestMargin = new JComboBox(new String [] { "0%", "25%","50%", "75%", "100%"});
	private JTextField backtestNoOfStocks = new JTextField( 10 );
	private JTextField backtestPFolioValue = new JTextField( 10 );
	
	JButton btnBacktest = new JButton("Run Test");
	/**
	 * Keys are "withinDetails", "attr_tickers", "attr_frequency" and "criteriaOrder", plus one key
	 * per selected criteria long name holding its range text such as "2,6".
	 */
	private Map<String, Object> backtestTestData = new HashMap<String, Object>();
	private List<String> backtestCriteriaOrder = new ArrayList<String>();
	/**
	 * Either null or [criteria name, count] as returned by withinFunction; it is also restored
	 * from a reloaded test.
	 */
	private List<String> withinDetails = null;
	Portfolio portfolio = new Portfolio();
	/**
	 * Tickers traded by the charted portfolios, loaded on the first arrow click after
	 * chartPortfolio clears it. The cursor starts at -1, so the first "next" lands on index 0.
	 */
	List<String> stocksInPortfolio = new ArrayList<String>();
	int currentlyChartingStockInPortfolio = -1;
	/**
	 * One "cid_sltl" entry per portfolio being charted, for example "1223_21". The cid's first
	 * half names the criteria used and its second half picks a range bucket for each.
	 */
	private List<String> listCidSltl = new ArrayList<String>();

	/**
	 * Builds the frame in border-layout order: the top bar at north, the chart at center and the
	 * status footer at south. criteriaPanel and indicatorsPanel get their buttons here only once;
	 * later dialogs show these same panels, so criteria rows added to them persist between
	 * openings.
	 */
	private void initUI() throws SQLException {
		mainWindow = new JFrame("Stock Charting");
		mainWindow.setSize(1100, 800);
		mainWindow.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				// Drops the chart's working tables before the process exits; closing the window is
				// the only exit path wired here.
				BackTest.dropTablesChartUI();
				System.exit(0);
			}
		});
		mainWindow.setLayout(new BorderLayout());

		initTopBarControls();

		this.lineChart = new LineChart("", "", "");
		mainWindow.add(lineChart, BorderLayout.CENTER);

		initFooter();
		
		try {
			initBacktestCriterias();
		} catch (SQLException e) { e.printStackTrace();}
		
		// This Filter button adds criteria rows with range fields to criteriaPanel; the Filter
		// button of the indicators panel below passes true and adds checkbox-only rows to
		// indicatorsPanel.
		JButton btnFilterCriterias = new JButton("Filter");
		btnFilterCriterias.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					filterTestIndicators(false);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		});
		criteriaPanel.add(btnFilterCriterias);
		JButton btnBuildCustom = new JButton("Build");
		btnBuildCustom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					buildNewCriteria();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		});
		criteriaPanel.add(btnBuildCustom);		
		criteriaPanel.setPreferredSize(new Dimension(600,300));
		
		JButton btnFilterIndicators = new JButton("Filter");
		btnFilterIndicators.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					filterTestIndicators(true);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		});
		indicatorsPanel.add(btnFilterIndicators);
		indicatorsPanel.setPreferredSize(new Dimension(600,300));
		mainWindow.setVisible(true);
	}

	private void initTopBarControls() {
		JPanel leftAlignedTopPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// "Ticker" is placeholder text that the focus listener clears and restores. Several
		// parsers later split this field on commas, semicolons, colons and spaces, so it may hold
		// several tickers or portfolio keys.
		jTxtTicker = new JTextField("Ticker", 6);
		jTxtTicker.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				String tickerText = jTxtTicker.getText();
				// A blank field gets its placeholder back. Otherwise the text becomes the tooltip,
				// so a long list stays readable.
				if (tickerText.trim().length() == 0)
					jTxtTicker.setText("Ticker");
				else
					jTxtTicker.setToolTipText(jTxtTicker.getText());
			}

			@Override
			public void focusGained(FocusEvent e) {
				String tickerText = jTxtTicker.getText();
				// Clears only the placeholder itself, compared case-insensitively, so tickers the
				// user typed survive a focus change.
				if (tickerText.trim().equalsIgnoreCase("Ticker")) {
					jTxtTicker.setText("");
				}
			}
		});
		jTxtTicker.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {}
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter opens the same duration menu as the Chart button; picking a duration both
				// sets the dates and redraws.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					chartDurationPopupMenu.show(jTxtTicker, 60, 0);
				}
			}
			@Override
			public void keyPressed(KeyEvent e) {}
		});
		chartDurationPopupMenu = new JPopupMenu();
		String[] durations = { "1 Year", "3 Years", "5 Years", "10 Years", "Maximum" };
		// Each item passes its own label to zoomOrUpdateChart, which matches on these exact
		// strings; renaming one here means changing it there too.
		for (String period : durations) {
			JMenuItem menu = new JMenuItem(period);
			menu.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					zoomOrUpdateChart(((JMenuItem) e.getSource()).getText());
				}
			});
			chartDurationPopupMenu.add(menu);
		}
		JButton btnGetChart = new JButton("Chart");
		btnGetChart.setMargin(new Insets(0, 0, 0, 0));
		btnGetChart.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				chartDurationPopupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});

		leftAlignedTopPanel.add(jTxtTicker);
		// These two fields are never placed in a panel. They carry the chart range:
		// zoomOrUpdateChart writes them and getFromDateStr/getToDateStr read them.
		jTxtStartDate = new JTextField(10);
		jTxtEndDate = new JTextField(10);
		leftAlignedTopPanel.add(btnGetChart);

		JPanel rightAlignedTopBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		moreChartDataPopupMenu = new JPopupMenu();
		popupMenuFinancials = new JCheckBoxMenuItem("Financials");
		popupMenuFinancials.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggles the flag instead of reading the check item's state. Both start false and
				// change on every click, so they stay equal.
				financialDataToShow = !financialDataToShow;
				showFinancialData();
			}
		});
		moreChartDataPopupMenu.add(popupMenuFinancials);
		
		JMenuItem menuIndicators = new JMenuItem("Indicators");
		menuIndicators.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chartIndicators();
			}
		});
		moreChartDataPopupMenu.add(menuIndicators);

		// All four overlay items call updateMoreDataInChart. That method re-reads every item's
		// state, so one click re-syncs all four series.
		popupMenuItemYield = new JCheckBoxMenuItem("Dividend Yield");
		popupMenuItemYield.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateMoreDataInChart();
			}
		});
		moreChartDataPopupMenu.add(popupMenuItemYield);
		popupMenuItemRank = new JCheckBoxMenuItem("Price Rank");
		popupMenuItemRank.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateMoreDataInChart();
			}
		});
		moreChartDataPopupMenu.add(popupMenuItemRank);
		popupMenuItemSalesRank = new JCheckBoxMenuItem("Sales Rank");
		popupMenuItemSalesRank.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateMoreDataInChart();
			}
		});
		moreChartDataPopupMenu.add(popupMenuItemSalesRank);

		popupMenuItemNetIncomeRank = new JCheckBoxMenuItem("NI Rank");
		popupMenuItemNetIncomeRank.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateMoreDataInChart();
			}
		});
		moreChartDataPopupMenu.add(popupMenuItemNetIncomeRank);
		

		JButton btnMoreData = new JButton("Options");
		btnMoreData.setMargin(new Insets(0, 0, 0, 0));
		btnMoreData.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				moreChartDataPopupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		leftAlignedTopPanel.add(btnMoreData);
		
		btnBacktest.setMargin(new Insets(0, 0, 0, 0));
		// Opens the backtest dialog through a mouse listener, not an action listener.
		btnBacktest.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showBacktestDialog();
			}
		});
		leftAlignedTopPanel.add(btnBacktest);
				
		
		JButton btnSavePfolios = new JButton("Save Portfolios");
		btnSavePfolios.setMargin(new Insets(0, 0, 0, 0));
		btnSavePfolios.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					savePFolios();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		});
		leftAlignedTopPanel.add(btnSavePfolios);		
		

		JButton btnRunPfolios = new JButton("Run Portfolios");
		btnRunPfolios.setMargin(new Insets(0, 0, 0, 0));
		btnRunPfolios.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					runPortfolios();
				} catch (SQLException e1) {  e1.printStackTrace(); }
			}
		});
		leftAlignedTopPanel.add(btnRunPfolios);		
		
		
		JPanel pnlPFolioStocks = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlPFolioStocks.setBackground(Color.LIGHT_GRAY);
		JButton btnPreviousPFolioStock = new JButton("<");
		btnPreviousPFolioStock.setMargin(new Insets(0, 0, 0, 0));
		btnPreviousPFolioStock.setToolTipText("Previous stock in portfolio");
		btnPreviousPFolioStock.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// The arrow buttons walk through the tickers of the portfolios currently
					// listed in listCidSltl; they do nothing until a portfolio has been built or
					// run.
					showStocksInPortfolio("previous");
				} catch (SQLException e1) {  e1.printStackTrace(); }
			}
		});
		pnlPFolioStocks.add(btnPreviousPFolioStock);	
		JButton btnNextPFolioStock = new JButton(">");
		btnNextPFolioStock.setMargin(new Insets(0, 0, 0, 0));
		btnNextPFolioStock.setToolTipText("Next stock in portfolio");
		btnNextPFolioStock.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					showStocksInPortfolio("next");
				} catch (SQLException e1) {  e1.printStackTrace(); }
			}
		});
		pnlPFolioStocks.add(btnNextPFolioStock);
		leftAlignedTopPanel.add(pnlPFolioStocks);
		
		JPanel topBar = new JPanel(new BorderLayout());
		topBar.add(leftAlignedTopPanel, BorderLayout.WEST);
		topBar.add(rightAlignedTopBar, BorderLayout.EAST);
		mainWindow.add(topBar, BorderLayout.NORTH);
	}
		
	/**
	 * Steps through the tickers traded by the charted portfolios and charts one at a time. It
	 * returns at once when no portfolio is selected. On first use it loads the distinct tickers
	 * for all listed cids from sl_tradereport_4x4. It then moves the cursor with wrap-around,
	 * charts that ticker, and builds a union query, one branch per cid, that pairs each entry row
	 * with its exit date so the chart can mark the trades.
	 */
	public void showStocksInPortfolio(String direction) throws SQLException{
		if(listCidSltl==null || listCidSltl.size()==0) return;

		if(null==stocksInPortfolio || stocksInPortfolio.size()==0){ //stocks in portfolio are not fetched yet.
			//get list of stocks in PFolio
			StringBuilder query = new StringBuilder("select its from sl_tradereport_4x4 where (c_id='"+listCidSltl.get(0).split("_")[0]+"'");
			for (int i = 1; i < listCidSltl.size(); i++) {
				query.append(" or c_id='"+listCidSltl.get(i).split("_")[0]+"'");
			}
			query.append(") group by its;");
			Connection conn = MysqlConnUtils.getConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(query.toString());
			System.out.println("all ITS in pfolio=" + query.toString());
			while (rs.next()) {
				stocksInPortfolio.add(rs.getString("its"));
			}
			rs.close();
			stmt.close();
			conn.close();
		}

		System.out.println("stocks in pfolio list:"+stocksInPortfolio);
		// Wrap-around: with 3 tickers, cursor 2 plus "next" becomes 3 and resets to 0, and cursor
		// 0 plus "previous" becomes -1 and goes to 2. From the starting -1, "previous" gives -2
		// and also lands on the last ticker.
		if(direction.equalsIgnoreCase("next")) currentlyChartingStockInPortfolio++; else currentlyChartingStockInPortfolio--;
		if(currentlyChartingStockInPortfolio<0) currentlyChartingStockInPortfolio = stocksInPortfolio.size()-1;
		else if(currentlyChartingStockInPortfolio>=stocksInPortfolio.size()) currentlyChartingStockInPortfolio = 0;
		
		System.out.println("currentlyChartingStockInPortfolio="+currentlyChartingStockInPortfolio+", "+stocksInPortfolio.get(currentlyChartingStockInPortfolio));
		jTxtTicker.setText(stocksInPortfolio.get(currentlyChartingStockInPortfolio));
		
		System.out.println("calling update chart..");
		updateChart();
		
		String ticker = stocksInPortfolio.get(currentlyChartingStockInPortfolio);
		// Only the first entry's sltl is read, and every branch of the union below uses it.
		String sltl = listCidSltl.get(0).split("_")[1];
		// Columns are named sl<first digit>tl<second digit>hp; for sltl "21" that is sl2tl1hp. The
		// join treats the first two characters of that value as a row offset, so the exit row is
		// the entry row plus that offset for the same ticker.
		StringBuffer sb = new StringBuffer("select t1.date entryDate, t2.date exitDate, t1.its, '"+ listCidSltl.get(0).split("_")[0] +"' cid, "
				+ "'"+sltl.substring(0,1)+sltl.substring(1,sltl.length())+"' sltl, "
				+ "sl"+sltl.substring(0,1)+"tl"+sltl.substring(1,sltl.length())+"hp hp "
				+ "\r from sl_tradeReport_4x4 t1 inner join slctslc_4x4_gl t2 on t1.row=t2.row-left(sl"+sltl.substring(0,1)+"tl"+sltl.substring(1,sltl.length())+"hp,2) "
				+ "\rand t1.its=t2.its"
				+ " where c_id='" + listCidSltl.get(0).split("_")[0] + "' and t1.its='"+ticker+"' ");
		for (int i = 1; i < listCidSltl.size(); i++) {
			sb.append("\r union \rselect t1.date entryDate, t2.date exitDate, t1.its,"
					+ "'" + listCidSltl.get(i).split("_")[0] + "' cid, "
							+ "'"+sltl.substring(0,1)+sltl.substring(1,sltl.length())+"' sltl,"
							+ "sl"+sltl.substring(0,1)+"tl"+sltl.substring(1,sltl.length())+"hp hp "
							+ "\r from sl_tradereport_4x4 t1 inner join slctslc_4x4_gl t2 on t1.row=t2.row-left(sl"+sltl.substring(0,1)+"tl"+sltl.substring(1,sltl.length())+"hp,2)"
							+ "\rand t1.its=t2.its"
							+ " where c_id='" + listCidSltl.get(i).split("_")[0] + "'  and t1.its='"+ticker+"'");
		}
		sb.append(";");
		String query = sb.toString();
		System.out.println("pfolioStockAnnotation query="+query);
		lineChart.PfolioStockAnnotation(ticker, query, listCidSltl);
	} //end of showStocksInPortfolio()
	
	
	/**
	 * Lists saved portfolios from backtest_pfolio_tables and rebuilds the ones the user selects.
	 * For each selected row it reloads the saved test JSON, reruns the test in saved mode, and
	 * simulates the portfolio with a starting value of 1000 and the margin and stock count read
	 * from the portfolio's name. All rebuilt portfolios are then charted together.
	 */
	public void runPortfolios() throws SQLException{
		//STEP 1: GET ALL PFOLIOS AND USER TO SELECT THE PFOLIOS [JOPTIONPANE]
		String query = "Select portfolio_name, `table_id` id, toolTip `Test Criteria`, symbolListName `Symbol List` from backtest_pfolio_tables;";
		Connection conn = MysqlConnUtils.getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(query);
		List<Object[]> recordsData = new ArrayList<>();
		while (rs.next()) {
			recordsData.add(new Object[] 
					{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
		}
		rs.close();
		Object[][] data = recordsData.toArray(new Object[][]{});
		Object[] columnNames = { "portfolio_name", "Id","Test Criteria","Symbol List" };
		JPanel listPanel = new JPanel();
		JTable table = new JTable(data, columnNames);
		table.setPreferredScrollableViewportSize(new Dimension(800, 300));
		table.setFillsViewportHeight(true);
		// A max width of 0 hides the name column, but getValueAt still reads it below because the
		// model keeps it.
		table.getColumnModel().getColumn(0).setMaxWidth(0);
		table.getColumnModel().getColumn(1).setMaxWidth(30);
		table.getColumnModel().getColumn(3).setMaxWidth(100);
		JScrollPane scrollPane = new JScrollPane(table);
		listPanel.add(scrollPane);
		int result = JOptionPane.showConfirmDialog(null, listPanel, "Portfolios..", javax.swing.JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION && table.getSelectedRowCount()>0) {
			int[] selectedRows = table.getSelectedRows();
			int pFolioVal = 1000;
			listCidSltl.clear();
			for (int rowNo = 0; rowNo  <  selectedRows.length; rowNo ++) {
				String pfolioName = (String)table.getValueAt(selectedRows[rowNo], 0);
				String tableId = (String)table.getValueAt(selectedRows[rowNo], 1);
				// Names are stored by savePFolios as
				// wk_pfoliofinal_m<margin>_s<stocks>_<cid>_<sltl>. For
				// "wk_pfoliofinal_m50_s10_1223_21" the split gives margin 50, stocks 10, cid
				// "1223" and sltl "21".
				String[] pfolioNameParts = pfolioName.split("_");
				query = "select test_attrs from backtest_pfolio_tables where table_id='"+tableId+"'";
				String testData = (String)MysqlConnUtils.getScaler(query, stmt);
				try{
					this.reloadBacktestFromJson(testData);
					int margin = Integer.parseInt(pfolioNameParts[2].substring(1));
					int noOfStocks = Integer.parseInt(pfolioNameParts[3].substring(1));		
					String cid = pfolioNameParts[4];
					String sltl = pfolioNameParts[5];
					// runTestNow truncates sl_tradeReport_4x4 and the other report tables before
					// running the test, so it must come before createPortFolio, which reads that
					// table.
					this.runTestNow(true);
					// Saved before the simulation so later table-name lookups in getFromDateStr
					// and savePFolios match the table createPortFolio is about to write.
					margin_stocks_value = new int[]{margin,noOfStocks,pFolioVal};
					this.createPortFolio(cid, sltl, margin, noOfStocks, pFolioVal);
					listCidSltl.add(cid+"_"+sltl);
				}catch(Exception e){e.printStackTrace();}
			}
			if (listCidSltl.size() > 0)
				this.chartPortfolio(listCidSltl);
		}
		stmt.close(); conn.close();
	}
	
	/**
	 * Shows the latest value of every charted portfolio and stores the rows the user selects. Each
	 * stored row holds the renumbered cid, the sltl, the ticker text, a copy of the test JSON cut
	 * down to the criteria that cid uses, and an explanation. The matching wk_pfoliofinal table is
	 * then copied to pfolio_<table_id> with a primary key on date.
	 */
	public void savePFolios() throws SQLException{
		if(null==listCidSltl || listCidSltl.size()==0){
			JOptionPane.showMessageDialog(new JPanel(), "No portfolio to save.", "Save Portfolios", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Object[][] data = new Object[listCidSltl.size()][];
		Object[] columnNames = {"CID","SLTL","PFolio-Value"};
		int i = 0;
		Connection conn = MysqlConnUtils.getConnection();
		Statement stmt = conn.createStatement();
		for(String cidSltl : listCidSltl){
			// The newest row's rounded pfolio value is the portfolio's final value. The table name
			// is rebuilt from margin_stocks_value, so it must still hold the margin and stock
			// count used when the table was created.
			String query = "select round(pfolio) from wk_pfolioFinal_m" + margin_stocks_value[0] + "_s" + margin_stocks_value[1] + "_" + cidSltl + " order by date desc limit 1 ;";
			Object lastPfolioData = MysqlConnUtils.getScaler(query,stmt);
			// Each row becomes [cid, sltl, value]: the two parts of the key plus the appended
			// value.
			data[i] = ArrayUtils.add(cidSltl.split("_"), lastPfolioData.toString());
			i++;
		}
		stmt.close(); conn.close();
		
		JPanel listPanel = new JPanel();
		JTable table = new JTable(data, columnNames);
		table.setPreferredScrollableViewportSize(new Dimension(300, 300));
		table.setFillsViewportHeight(true);
		table.setAutoCreateRowSorter(true);
		JScrollPane scrollPane = new JScrollPane(table);
		listPanel.add(scrollPane);
		int result = JOptionPane.showConfirmDialog(null, listPanel, "Save Portfolios..", javax.swing.JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			try {
				if(table.getSelectedRowCount()>0){
					int [] selectedRows = table.getSelectedRows();
					String pQuery = "insert into backtest_pFolio_tables (portfolio_name, its_list, fullcid, sltl, test_attrs, SymbolListName, toolTip) values (?,?,?,?,?,?,?);";
					String sQuery = "select max(table_id) from backtest_pFolio_tables";
					System.out.println(pQuery+ "\r"+sQuery);
					conn = MysqlConnUtils.getConnection();
					PreparedStatement pStmt = conn.prepareStatement(pQuery);
					Statement sStmt = conn.createStatement();
					String newCid1="", cid="", sltl="";
					int tableId=0;
					String testJson = JSonUtils.object2JsonString(backtestTestData);
					for(int rowNo = 0; rowNo <  selectedRows.length; rowNo ++){
						List<String> newCriteriaOrder = new ArrayList<String>();
						cid = (String)table.getValueAt(selectedRows[rowNo], 0); 
				    	// Renumbers the cid's first half so the saved test holds only the criteria
				    	// it uses. For cid "3141" with criteriaOrder [A,B,C], cid1 is "31",
				    	// newCriteriaOrder becomes [C,A], newCid1 "12" and tmpNewCid "1241".
				    	String cid1 = cid.substring(0, cid.length()/2);
				    	newCid1 = "";
						// The JSON is parsed again for every row, so replacing criteriaOrder for
						// one portfolio does not leak into the next.
						Map<String, Object> tmpTest = JSonUtils.json2Map(testJson);
						List<String> criteriaOrder = (List<String>)tmpTest.get("criteriaOrder");
						for(int cidIdx=0; cidIdx<cid1.length();cidIdx++){
							// Digits are 1-based positions in criteriaOrder, so each is one
							// character; more than nine criteria cannot be addressed this way.
							newCriteriaOrder.add(criteriaOrder.get(Integer.parseInt(cid1.substring(cidIdx,cidIdx+1))-1));
							newCid1 += (cidIdx+1);
						}
						String tmpNewCid = newCid1 + cid.substring(cid.length()/2);
						tmpTest.put("criteriaOrder", newCriteriaOrder);
						sltl = (String)table.getValueAt(selectedRows[rowNo], 1);
						// The stored name uses the renumbered cid, while the table copy below uses
						// the original cid, because that is the name the existing wk_pfoliofinal
						// table was created with.
						pStmt.setString(1, "wk_pfoliofinal_m" + margin_stocks_value[0] + "_"+"s" + margin_stocks_value[1] + "_" + tmpNewCid + "_" + sltl);
						pStmt.setString(2, txtTestTickers.getText());
						pStmt.setString(3, tmpNewCid);
						pStmt.setString(4, sltl);
						pStmt.setString(5, JSonUtils.object2JsonString(tmpTest));
						pStmt.setString(6, itsFileName);
						String testId = cid.substring(0, cid.length()/2);
						String tmpCid = cid.substring(cid.length()/2);
						String msg = getpFolioExplanation(tmpCid, sltl, testId);
						pStmt.setString(7, msg);
						pStmt.execute();
						
						// The largest table_id right after the insert is taken as the new row's id
						// and names the copy pfolio_<id>.
						ResultSet rs = sStmt.executeQuery(sQuery);
						if(rs.next()){
							tableId = rs.getInt(1);
							String copyQuery = "\rdrop table if exists pfolio_"+tableId+";"
								+"\r create table pfolio_"+tableId+" engine=myisam \rselect * from wk_pfoliofinal_m" + margin_stocks_value[0] + "_"+"s" + margin_stocks_value[1] + "_" + cid + "_" + sltl
									+" ; ALTER TABLE pfolio_"+tableId+" ADD PRIMARY KEY (DATE)"; //<-- key on `date` field.
							System.out.println("copyQuery="+copyQuery);
							sStmt.execute(copyQuery);
						}
						rs.close();
					}
					sStmt.close();pStmt.close(); conn.close();
				}
			} catch(Exception e){ e.printStackTrace(System.out); }
		}
	}
	
	public void initBacktestCriterias() throws SQLException {
	}	
	
	/**
	 * Reloads the last saved test, then shows the backtest dialog built from the long-lived ticker
	 * field, criteriaPanel and frequency combo. On OK it runs the test interactively, shows the
	 * report dialog and calls itself again, so the dialog keeps reopening, each time reloading the
	 * test just saved, until the user cancels.
	 */
	private void showBacktestDialog(){
		//get the last backtest information.
		File lastTestNameFile = new File(backtestSaveFolder+"lastTestName.txt");
		if(lastTestNameFile.exists()){
			try {
				// The file holds "<test>||<its>"; the pipes are escaped because split takes a
				// regex. With fewer than two parts the names stay as they were, but the current
				// test is still reloaded.
				String[] fileNames = FileSystemUtils.readTextFromFile2(lastTestNameFile.getAbsolutePath()).split("\\|\\|");
				if(fileNames.length>1){ backTestName = fileNames[0]; itsFileName = fileNames[1]; }
				System.out.println("reloading dialog:" + backTestName);
				reloadBacktest(backtestSaveFolder.trim() + backTestName.trim());
			} catch (IOException e1) { e1.printStackTrace(System.out); }			
		}
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setPreferredSize(new Dimension(1200, 1000));		
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.Y_AXIS));
		JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flowPanel.add(new JLabel("Tickers:"));
		flowPanel.add(txtTestTickers);
		// the field outlives the dialog, so its file chooser is added on the first opening only
		if (!txtTestTickersHasFileChooser) {
			txtTestTickersHasFileChooser = true;
			txtTestTickers.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// choseFile returns null when the dialog is cancelled, which the check below
					// skips.
					String file = choseFile(new CustomFilenameFilter(".its"));
					if(null!=file && file.trim().length()>0){
						File f = new File(file);
						if(f.exists()){
							itsFileName = f.getName();
							try {
								String text = FileSystemUtils.readTextFromFile2(file);
								System.out.println(text);
								txtTestTickers.setText(text);
							} catch (IOException ex) {ex.printStackTrace(System.out);	
							}
						}else{
							System.out.println("File doesn't exists: "+file);
						}
					}
				}
			});
		}
		
		JButton btnChoseFile = new JButton("Save");
		btnChoseFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// saveToFile returns null when the user cancels or declines to overwrite, and
				// itsFileName then keeps its old value.
				String fn = saveToFile(txtTestTickers.getText(),itsFileName);
				if(StringUtils.isNotBlank(fn)){
					File f = new File(fn);
					itsFileName = f.getName();
				}				
			}
		});
		flowPanel.add(btnChoseFile);
		
		btnPanel.add(flowPanel);		
		btnPanel.add(new JLabel("Options/Criterias:"));	
		btnPanel.add(criteriaPanel);
		
		flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flowPanel.add(new JLabel("Frequency:"));
		comboBacktestFrequency.setToolTipText("How often do you want to trade?");
		flowPanel.add(comboBacktestFrequency);			
		btnPanel.add(flowPanel);
		
		flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton btnReport = new JButton("Reports");
		btnReport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showInitialReportDialog();
			}
		});
		flowPanel.add(btnReport);
		JButton btnReloadBacktest = new JButton("Open Test");
		btnReloadBacktest.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reloadBacktest(null);
			}
		});
		flowPanel.add(btnReloadBacktest);
		btnPanel.add(flowPanel);

		panel.add(btnPanel, BorderLayout.CENTER);
		
		int result = JOptionPane.showConfirmDialog(null, btnPanel, "Backtest..", javax.swing.JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(result==JOptionPane.OK_OPTION)//run test	
		{
			// An interactive run asks for within details when two or more criteria are checked,
			// then saves the test before running it.
			runTestNow(false);
			// doClick fires only action listeners, and this button's handler is a mouse listener,
			// so the dialog is reopened by the explicit call below rather than by this click.
			btnBacktest.doClick();
			showInitialReportDialog();
			showBacktestDialog();
		} 
	}
		
	/**
	 * Shows the persistent indicatorsPanel. On OK, updateIndicators reads every checkbox in it,
	 * checked or not, to add or remove chart series.
	 */
	private void chartIndicators() {
		int result = JOptionPane.showConfirmDialog(null, indicatorsPanel, "Search indicators..", javax.swing.JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(result==JOptionPane.OK_OPTION){
			try { updateIndicators();
			} catch (SQLException e) {e.printStackTrace(); }
		} 
	}
	
	/**
	 * Searches backtest_tables by category, long-name words and moving-average length, then lets
	 * the user pick results. Each picked row is registered in btCriteria2TableColMap. When
	 * forIndicator is false it also gets a checkbox and range field in criteriaPanel; otherwise it
	 * gets a checkbox in indicatorsPanel. Empty inputs add no filter, so all three blank list
	 * every row.
	 */
	private void filterTestIndicators(boolean forIndicator) throws SQLException{
		JPanel filterPanel = new JPanel();
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(new JLabel("Moving Avg:"));
		JTextField mavg = new JTextField(6);
		panel.add(mavg); filterPanel.add(panel);
		Connection conn = MysqlConnUtils.getConnection();
		Statement stmt = conn.createStatement(); 
		List<String> categories = new ArrayList<String>();
		// The empty first entry stands for any category, because an empty value adds no clause.
		categories.add("");
		ResultSet rs = stmt.executeQuery("select category from backtest_tables group by category;");
		while(rs.next()){categories.add(rs.getString(1));}
		rs.close(); stmt.close();

		panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(new JLabel("Type:"));
		JPanel typePanel = new JPanel(new FlowLayout());
		JComboBox<String> type = new JComboBox<String>(categories.toArray(new String[]{}));
		typePanel.add(type);
		JTextField longNameSearch = new JTextField(20);
		typePanel.add(longNameSearch);		
		panel.add(typePanel);
		filterPanel.add(panel);
		int result = JOptionPane.showConfirmDialog(null, filterPanel, "Search indicators..", javax.swing.JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(result==JOptionPane.OK_OPTION){
			System.out.println("type selected="+type.getSelectedItem());
			String categoryTxt = (String)type.getSelectedItem();
			String longName = longNameSearch.getText();
			String mavgStr = mavg.getText();
			
			String [] searchCriteria = new String []{categoryTxt,longName,mavgStr};
			StringBuffer sb = new StringBuffer(); int cnt = 0;
			List<String> params = new ArrayList<String>();
			// Each non-empty input adds a clause, with "and" from the second on. Category blank,
			// name "price rank" and mavg "50" give " longName like ?  and  tableName like ?" with
			// parameters "%price%rank%" and "%mav%50%wk%", since each space in the name becomes a
			// SQL wildcard.
			for(int i=0; i<searchCriteria.length; i++){
				if(i==0 && searchCriteria[i].length()>0) { sb.append(" category = ? "); params.add(searchCriteria[i]); cnt++; }
				if(i==1 && searchCriteria[i].length()>0) {
					if(++cnt>1) sb.append("and ");
					sb.append(" longName like ? ");
					params.add("%"+searchCriteria[i].replaceAll(" ", "\\%")+"%");
				}
				if(i==2 && searchCriteria[i].length()>0) {
					if(++cnt>1) sb.append("and ");
					sb.append(" tableName like ?");
					params.add("%mav%"+searchCriteria[i]+"%wk%");
				}
			}
			String query = "select * from backtest_tables" + (cnt > 0 ? " where " + sb.toString() : "");
			System.out.println("indicator search query = "+query+" "+params);
			PreparedStatement pStmt = conn.prepareStatement(query);
			for(int i=0; i<params.size(); i++){ pStmt.setString(i+1, params.get(i)); }
			rs = pStmt.executeQuery(); 
			Map<String,String[]> dataMap = new HashMap<String, String[]>();
			List<String[]> dataList = new ArrayList<String[]>();
			ResultSetMetaData rsmd = rs.getMetaData();
			while(rs.next()){
				String[] recs = new String[rsmd.getColumnCount()];
				for(int i=1;i<=rsmd.getColumnCount();i++){ recs[i-1] = rs.getString(i); } 
				dataList.add(recs);
				// Keyed by the second column, which the result table shows as "Long Name". Rows
				// with a duplicate name overwrite earlier ones, so the last row wins.
				dataMap.put(rs.getString(2), recs);
			}
			rs.close(); pStmt.close();
			Object[][] data = new Object[dataList.size()][];
			for(int i=0;i<dataList.size();i++){
				data[i] = new String[]{dataList.get(i)[1],dataList.get(i)[2]};
			}
			Object[] columnNames = { "Long Name", "Data Type"};
			JPanel listPanel = new JPanel();
			JTable table = new JTable(data, columnNames);
			table.setPreferredScrollableViewportSize(new Dimension(800, 300));
			table.setFillsViewportHeight(true);
			JScrollPane scrollPane = new JScrollPane(table);
			listPanel.add(scrollPane);
			result = JOptionPane.showConfirmDialog(null, listPanel, "Filtered criterias..", javax.swing.JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if(result==JOptionPane.OK_OPTION && table.getSelectedRowCount()>0){
					int [] selectedRows = table.getSelectedRows();
					for(int rowNo = 0; rowNo <  selectedRows.length; rowNo ++){
						String criteriaLongName = (String)table.getValueAt(selectedRows[rowNo], 0); 
						System.out.println(criteriaLongName);
						String[] recDetails = dataMap.get(criteriaLongName);
						// Same seven-index pick as in reloadBacktestFromJson; keep the two in
						// step, because every reader indexes the seven-element array by position.
						btCriteria2TableColMap.put(criteriaLongName, new String[]{recDetails[0],recDetails[2],recDetails[3],recDetails[4],recDetails[6],recDetails[7],recDetails[8]});
						JCheckBox cb = new JCheckBox(criteriaLongName); cb.setSelected(true);
						if(!forIndicator){
							// New criteria default to the range "2,6", which getReportMessages
							// reads as bounds 2 and 6, giving three buckets.
							JTextField tb = new JTextField("2,6",4);
							btAllCriterias.put(cb, tb);
							JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
							flowPanel.add(cb); flowPanel.add(tb); criteriaPanel.add(flowPanel);
						}else{
							JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
							flowPanel.add(cb); indicatorsPanel.add(flowPanel);
						}
					}
					// Hiding and reshowing each panel makes Swing lay out and repaint the rows
					// just added.
					criteriaPanel.setVisible(false); criteriaPanel.setVisible(true);
					indicatorsPanel.setVisible(false); indicatorsPanel.setVisible(true);
				}
		}	
		// The connection stays open across both dialogs and is closed only here, also when the
		// first dialog was cancelled.
		conn.close();
	}
	
	
	/**
	 * Runs the configured backtest. It needs at least one checked criteria and non-blank tickers,
	 * and otherwise does nothing. With onlyRunSavedTest false it asks for within details and saves
	 * the test; with true it reuses the withinDetails loaded by reloadBacktestFromJson. It then
	 * clears the report tables, refreshes sentiment and insider indicator data when it is older
	 * than the ticker data, and hands everything to BackTest.comboCriteria.
	 */
	private void runTestNow(boolean onlyRunSavedTest){
		collectBacktest();
		if((stockCriterias.size()>0 || marketCriterias.size()>0) && txtTestTickers.getText().trim().length()>0){
			// A within rule needs at least two criteria; a single criteria always runs with
			// withinDetails null.
			if(stockCriterias.size()+marketCriterias.size()>1){
				if(!onlyRunSavedTest){
					String[] wnDetails = withinFunction(stockCriterias, marketCriterias);
					if(null!=wnDetails)
						withinDetails = Arrays.asList(wnDetails);
					else
						withinDetails = null;
				}
				
				if(null!=withinDetails) System.out.println("withinDetails="+withinDetails);
			} else withinDetails = null;

			if(!onlyRunSavedTest)
				saveBacktest();
			// saveBacktest sets backTestName to null when the save dialog is cancelled, so
			// cancelling there aborts the run.
			if(StringUtils.isBlank(backTestName)) return;
			
			BackTest bt = new BackTest();
			System.out.println("running backtest..");
			int freq = frequencyName2NumberMap.get(comboBacktestFrequency.getSelectedItem().toString());
			
			try {
				// These tables hold the previous run's results; createPortFolio and the report
				// dialogs read what the new run writes into them.
				MysqlConnUtils.executeQuery("truncate sl_tradeReport_4x4; truncate entryReport_id; truncate entryReport_all; truncate entryreport_year; truncate c_id_sltl_tradeReport;");
			} catch (SQLException e1) { e1.printStackTrace(); }
			List<String> allCriterias = new ArrayList<String>();
			allCriterias.addAll(stockCriterias);allCriterias.addAll(marketCriterias);
			for(String crit : allCriterias){
				String[] vals = ChartManager.btCriteria2TableColMap.get(crit);
				System.out.println("#crit="+crit+", vals1="+Arrays.toString(vals));
				if(vals[3].equalsIgnoreCase("sentiment") || vals[3].equalsIgnoreCase("insider")){
					try {
						StringBuffer sb = new StringBuffer();
						System.out.println("#txtTestTickers==" + txtTestTickers.getText());
						// Commas and semicolons become spaces before the split. Consecutive
						// separators give empty entries, which add an its='' term.
						String [] tickers = txtTestTickers.getText().replaceAll(",|;", " ").split(" ");
						sb.append(" where ");
						for(int i=0;i<tickers.length;i++){
							if(i>0) sb.append(" or t1.its='"+sqlLiteral(tickers[i])+"'");
							else sb.append("t1.its='"+sqlLiteral(tickers[i])+"'");
						}
						// The scratch table holds 0 when the tickers' newest wk_bp date is later
						// than the indicator table's newest date, and 1 otherwise. Only 0 triggers
						// the moving-average rebuild below.
						String query = "set @lastITSDate = (select max(date) from wk_bp t1 "+sb.toString()+"); \r"
								+ "set @lastIndicatorDate = (select max(date) from "+vals[0]+");"
								+ "\rdrop table if exists tmp_lastITSDate ;"
								+ "\r create table tmp_lastITSDate engine = myisam "
								+ "select case when @lastITSDate>@lastIndicatorDate then 0 else 1 end 'update=0';";
						
						MysqlConnUtils.executeQuery(query);
						query = "select * from tmp_lastITSDate;";
						int result = (Integer)MysqlConnUtils.getScaler(query);
						if(result==0){
							// Rebuilds the indicator from columns [4] and [5] with the integer
							// period in [6]; the scratch table is dropped only here, and otherwise
							// is replaced on the next run by its DROP IF EXISTS.
							MovingAverages.MovingAvgAndBelowHiAndAboveLo(vals[4], vals[5], Integer.parseInt(vals[6]), false, "mavg");
							MysqlConnUtils.executeQuery( "drop table if exists tmp_lastITSDate ;");
						}
					}catch(Exception e){ e.printStackTrace(System.out); }
				}
			}
			try {
				bt.comboCriteria(backTestName, txtTestTickers.getText(), stockCriterias.toArray(new String[]{}), marketCriterias.toArray(new String[]{}),
					stockRanges, marketRanges, freq, null==withinDetails?null:withinDetails.toArray(new String[]{}), onlyRunSavedTest);
				portfolio.fetchPriceDataForUniqueITS();
			} catch (SQLException e) { e.printStackTrace(); }
		}	
	}
	
	
	/**
	 * Asks which checked criteria the within rule applies to and a count from 0 to 26,
	 * preselecting the previous choice when one exists. Returns [name, count] as strings, or null
	 * on cancel; runTestNow then clears withinDetails.
	 */
	public String[] withinFunction(List<String> stockCriterias, List<String> marketCriterias){
		JPanel panel = new JPanel(new FlowLayout());
		List<String> allCriterias = new ArrayList<String>();
		allCriterias.addAll(stockCriterias);
		allCriterias.addAll(marketCriterias);
		JComboBox withinCriterias = new JComboBox<String>(allCriterias.toArray(new String [] {}));
		JComboBox howMany = new JComboBox<String>(new String[]{"0","1","2","3","4","5","6","7","8","9","10",
				"11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26"});
		if(null!=withinDetails && withinDetails.size()>1){
			withinCriterias.setSelectedItem(withinDetails.get(0));
			howMany.setSelectedItem(withinDetails.get(1));
		}
		panel.add(withinCriterias); panel.add(howMany);
		int result = JOptionPane.showConfirmDialog(null, panel, "Within Criteria Details..", javax.swing.JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(result==JOptionPane.OK_OPTION){
			return new String[]{withinCriterias.getSelectedItem().toString(),howMany.getSelectedItem().toString()};
		} else return null;
	}
	
	
	
	/**
	 * Defines a new rank criteria and registers it in backTest_tables so the Filter search can
	 * find it. "Rank Stock History" ranks through RankStockHistory using a period and indicator
	 * and names the table rank_its_<period>_<name>. "Rank Stocks Against Test Symbols" ranks
	 * through RankAgainstTestSymbols into rank_ITS_small_pop_<name>. Both store columnName 'rank'
	 * and category Technicals.
	 */
	public void buildNewCriteria() throws SQLException {
		JPanel panel = new JPanel(new FlowLayout());
		JPanel rankPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel indicatorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel criteriaTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));		
		
		JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		innerPanel.add(new JLabel("Group:"));
		JComboBox rankGroups = new JComboBox<String>(new String[] {
				"Rank Stock History", "Rank Stocks Against Test Symbols"});
		// The second group uses only the source table, formula and name, so its rank, indicator
		// and type panels are hidden; switching back shows them again.
		rankGroups.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JComboBox c = (JComboBox) e.getSource();
				rankPanel.setVisible(true); indicatorPanel.setVisible(true); criteriaTypePanel.setVisible(true);
				if (c.getSelectedIndex() == 1) {
					rankPanel.setVisible(false); indicatorPanel.setVisible(false); criteriaTypePanel.setVisible(false);
				}
			}
		});
		innerPanel.add(rankGroups);
		panel.add(innerPanel);
		
		criteriaTypePanel.add(new JLabel("Stock Type Criteria:")); 
		JCheckBox stockCriteriaType = new JCheckBox();
		stockCriteriaType.setSelected(true); 
		criteriaTypePanel.add(stockCriteriaType);
		panel.add(criteriaTypePanel);
		
		innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		innerPanel.add(new JLabel("Source table:"));
		JTextField srcTable = new JTextField(10);
		innerPanel.add(srcTable);
		panel.add(innerPanel);
		
		innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		innerPanel.add(new JLabel("Formula:"));
		JTextField formula = new JTextField(10); 
		innerPanel.add(formula);
		panel.add(innerPanel);
		
		innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		innerPanel.add(new JLabel("Formula Name:"));
		JTextField formulaName = new JTextField(10);
		innerPanel.add(formulaName);
		panel.add(innerPanel);
		
		rankPanel.add(new JLabel("Period to rank:"));
		JTextField period = new JTextField(10);
		rankPanel.add(period); 
		panel.add(rankPanel);
		
		indicatorPanel.add(new JLabel("Indicator"));
		JTextField indicator = new JTextField(10);
		indicatorPanel.add(indicator);		
		panel.add(indicatorPanel);
		
		int result = JOptionPane.showConfirmDialog(null, panel, "Ranking..", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			String tablePrefix = ""; 
			if (rankGroups.getSelectedIndex() == 0) {
				try {
					String marketOrStockIndicator = "m";
					if(stockCriteriaType.isSelected()) marketOrStockIndicator = "s";
					RankStockHistory.rankSpecific(srcTable.getText(), formula.getText(), formulaName.getText(),
							Integer.parseInt(period.getText()), indicator.getText().replace("'", "\\'"), marketOrStockIndicator);
					// For period 52 and name "myf" the table is rank_its_52_myf. updateIndicators
					// strips this same prefix to get back "myf".
					tablePrefix = "rank_its_" + period.getText()+"_";
				} catch (Exception e1) { e1.printStackTrace(); return; }
			} else {
				tablePrefix = "rank_ITS_small_pop_";
				RankAgainstTestSymbols.rankITSsmallPop(srcTable.getText(), formula.getText(), formulaName.getText());
			}
			
			String periodTxt = StringUtils.isBlank(period.getText())?"null":period.getText();
			String category = "Technicals";
			// INSERT IGNORE makes MySQL skip a row that collides with an existing unique key, so
			// defining the same criteria again leaves the old row in place.
			String query = "\rinsert ignore into backTest_tables (LongName,criteriaType,tableName,sourceTable,columnName, Formula, PeriodRanked, symbols, SymbolListName, Category) values " +
					"(?,?,?,?,'rank',?,?,?,?,?);";
			System.out.println("period at insert to custom table=="+periodTxt);
			try {
				Connection conn = MysqlConnUtils.getConnection();
				PreparedStatement pStmt = conn.prepareStatement(query);
				pStmt.setString(1, formulaName.getText());
				pStmt.setString(2, stockCriteriaType.isSelected()?"stock":"market");
				pStmt.setString(3, tablePrefix + formulaName.getText());
				pStmt.setString(4, srcTable.getText());
				pStmt.setString(5, formula.getText());
				// Only the second group can reach this with a blank period, because the first
				// needs a parseable one; the column then stores NULL.
				if(StringUtils.isBlank(period.getText())) pStmt.setNull(6, Types.NULL); else pStmt.setString(6, period.getText());
				// Line breaks are removed so a ticker list loaded from a file is stored as one
				// line.
				pStmt.setString(7, txtTestTickers.getText().replaceAll("[\r\n]",""));
				pStmt.setString(8, itsFileName);
				pStmt.setString(9, category);
				pStmt.execute();
				pStmt.close(); conn.close();
			} catch (SQLException e1) { e1.printStackTrace();	
			}
		}
	}

	/**
	 * Loads a test file, asking for one when none is given; cancel returns. backTestName is
	 * updated before the existence check, so a missing file still changes it, and the method then
	 * returns without loading.
	 */
	public void reloadBacktest(String file) {
		System.out.println("reloadBacktest file:"+file);
		if(StringUtils.isBlank(file))
			file = this.choseFile(new CustomFilenameFilter(".tst"));
		if(StringUtils.isBlank(file)) return;

		if (StringUtils.isNotBlank(file)) {
			File f = new File(file);
			backTestName = f.getName();
			if (!f.exists()) return;
		}
		try {
			String txt = FileSystemUtils.readTextFromFile2(file.trim());
			System.out.println("loading test json:"+txt);
			reloadBacktestFromJson(txt);
		} catch (Exception e) {	e.printStackTrace(System.out);	}

	}

	/**
	 * Replaces the current test with one parsed from JSON. It clears both criteria maps and
	 * removes the row panels from criteriaPanel; the Filter and Build buttons are not JPanels and
	 * stay. It then reads the listed criteria from backtest_tables in saved order and rebuilds one
	 * checked row per criteria with its saved range. Finally it restores the tickers and frequency
	 * and derives itsFileName from the test name.
	 */
	public void reloadBacktestFromJson(String txt) throws JsonParseException, JsonMappingException, IOException, SQLException {
		backtestTestData = JSonUtils.json2Map(txt);
		withinDetails = (List<String>) backtestTestData.get("withinDetails");
		backtestCriteriaOrder = (List<String>) backtestTestData.get("criteriaOrder");
		System.out.println(backtestCriteriaOrder);
		btAllCriterias.clear();
		btCriteria2TableColMap.clear();

		Component[] criteriaPanelChildren = criteriaPanel.getComponents();
		for (Component c : criteriaPanelChildren) {
			if (c.getClass().getName().contains("JPanel")) {
				criteriaPanel.remove(c);
			}
		}
		
		Connection conn = MysqlConnUtils.getConnection();
		StringBuilder query = new StringBuilder("select * from backtest_tables where ");
		for (int i = 0; i<backtestCriteriaOrder.size(); i++) {
			if(i>0) query.append(" or ");
			query.append(" longName = ? ");
		}
		// Two names give "longName = ? or longName = ? order by field(longName, ?, ?)". Parameters
		// 1..n fill the WHERE and n+1..2n fill FIELD, so rows come back in criteriaOrder order and
		// the panel keeps the saved sequence.
		query.append(" order by field(longName" + StringUtils.repeat(", ?", backtestCriteriaOrder.size()) + ")");
		PreparedStatement pStmt = conn.prepareStatement(query.toString());
		for (int i = 0; i<backtestCriteriaOrder.size(); i++) {
			pStmt.setString(i+1, backtestCriteriaOrder.get(i));
			pStmt.setString(i+1+backtestCriteriaOrder.size(), backtestCriteriaOrder.get(i));
		}
		ResultSet rs = pStmt.executeQuery();
		ResultSetMetaData rsmd = rs.getMetaData();
		while (rs.next()) {
			String longName = rs.getString("longName");
			String[] recDetails = new String[rsmd.getColumnCount()];
			for (int i = 1; i <= rsmd.getColumnCount(); i++) { recDetails[i - 1] = rs.getString(i); }
			btCriteria2TableColMap.put(longName, new String[] {
					recDetails[0], recDetails[2], recDetails[3],recDetails[4],recDetails[6],recDetails[7], recDetails[8] });
			JCheckBox cb = new JCheckBox(longName);
			cb.setSelected(true);
			
			// The saved range is stored under the criteria's long name; a name without an entry
			// gets an empty field.
			JTextField tb = new JTextField((String) backtestTestData.get(longName), 6);
			btAllCriterias.put(cb, tb);
			JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flowPanel.add(cb);
			flowPanel.add(tb);
			criteriaPanel.add(flowPanel);
		}
		rs.close(); pStmt.close(); conn.close();
		criteriaPanel.setVisible(false);
		System.out.println("its hidden now");
		criteriaPanel.setVisible(true);
		System.out.println("displayed back again..");

		if (backtestTestData.containsKey("attr_tickers"))
			txtTestTickers.setText((String) backtestTestData.get("attr_tickers"));
		if (backtestTestData.containsKey("attr_frequency"))
			comboBacktestFrequency.setSelectedItem(backtestTestData.get("attr_frequency"));
		// saveBacktest names tests "<its stem>_<table>_<table>.tst", so the text before the first
		// "_" restores the stem. "tech_rank_a.tst" gives "tech", without the .its extension.
		if(backTestName.indexOf("_")>=0){
			itsFileName = backTestName.substring(0, backTestName.indexOf("_"));
			System.out.println("itsFileName after reload "+ itsFileName+":"+backTestName);
		}
	}

	/**
	 * Rebuilds backtestTestData and the four criteria/range lists from the panel's checked rows. A
	 * criteria goes to the stock lists when its column [2] equals "S" in any case, and to the
	 * market lists otherwise. criteriaOrder is set to stock criteria then market criteria. The
	 * 1-based digits in a cid's first half index this order, and getpFolioExplanation and
	 * savePFolios decode them against it. Returns "_<table>" for each checked criteria, which
	 * saveBacktest uses to build the file name.
	 */
	public String collectBacktest() {
		backtestTestData.clear();
		backtestTestData.put("withinDetails", withinDetails);
		backtestTestData.put("attr_tickers",txtTestTickers.getText());
		backtestTestData.put("attr_frequency",comboBacktestFrequency.getSelectedItem().toString());
		stockRanges = new ArrayList<String>();
		marketRanges = new ArrayList<String>();
		stockCriterias = new ArrayList<String>();
		marketCriterias = new ArrayList<String>();
		String fileName = "";
		for (JCheckBox cb : btAllCriterias.keySet()) {
			if (cb.isSelected()) {
				backtestTestData.put(cb.getText(), (btAllCriterias.get(cb).getText().trim()));
				String[] details = btCriteria2TableColMap.get(cb.getText());
				fileName += "_"+ details[0];
				if(details[2].equalsIgnoreCase("S")) {
					stockRanges.add(btAllCriterias.get(cb).getText().trim());
					stockCriterias.add(cb.getText());
				}
				else { marketRanges.add(btAllCriterias.get(cb).getText().trim());	marketCriterias.add(cb.getText()); }
			} else
				backtestTestData.remove(cb.getText());
		}
		// The list is refilled in place because the same object is also stored under
		// "criteriaOrder"; reloadBacktestFromJson replaces it with the parsed list instead.
		backtestCriteriaOrder.clear();
		backtestCriteriaOrder.addAll(stockCriterias);
		backtestCriteriaOrder.addAll(marketCriterias);
		backtestTestData.put("criteriaOrder", backtestCriteriaOrder);
		return fileName;
	}

	/**
	 * Names the test from the ticker-list stem and the checked criteria tables. "tech.its" with
	 * tables rank_a and rank_b gives "tech_rank_a_rank_b.tst". It then writes the JSON through a
	 * save dialog and records "<test>||<its>" in lastTestName.txt for the next showBacktestDialog.
	 */
	public void saveBacktest() {
		String itsFn = itsFileName;
		if(itsFn.indexOf(".")>0)
			itsFn = itsFn.substring(0, itsFn.indexOf("."));
		// collectBacktest runs again here, after runTestNow has asked for within details, so the
		// saved JSON holds the new withinDetails.
		String fileName = itsFn+collectBacktest();
		// Removes spaces, commas, slashes, semicolons, colons and line breaks so table names such
		// as "a,b" cannot break the file name.
		fileName = fileName.replaceAll("[ ,\\/;:\r\n]", "") +".tst"; 
		
		try {
			String testData = JSonUtils.object2JsonString(backtestTestData);
			System.out.println("testData: " + testData);
			backTestName = saveToFile(testData,fileName);
			if(StringUtils.isNotBlank(backTestName)){
				File f = new File(backTestName);
				backTestName = f.getName();
			}
			FileSystemUtils.writeToAsciiFile(backtestSaveFolder+"lastTestName.txt", backTestName+"||"+itsFileName);
		} catch (Exception e) {	e.printStackTrace(System.out); }
	}

	/**
	 * Opens an AWT file dialog in backtestSaveFolder. A CustomFilenameFilter's extension is also
	 * preset as a "*<extn>" file pattern. Returns the directory joined with the chosen name, or
	 * null when nothing was picked.
	 */
	public String choseFile(FilenameFilter fnFilter) {
		FileDialog fd = new FileDialog(this.mainWindow, "Choose a file",FileDialog.LOAD);
		fd.setDirectory(backtestSaveFolder);
		if(fnFilter instanceof CustomFilenameFilter){
			fd.setFile("*"+((CustomFilenameFilter)fnFilter).extn);
		}
		if(null!=fnFilter)
			fd.setFilenameFilter(fnFilter);
		fd.setVisible(true); String filename = null == fd.getFile() ? null : fd.getDirectory() + fd.getFile();
		return filename;
	}
	
	/**
	 * Writes contents to a file chosen in a save dialog that starts at
	 * backtestSaveFolder/fileName. Returns the absolute path, or null on cancel or when the user
	 * answers No to replacing an existing file. Closing that prompt without answering is not No,
	 * so the file is still replaced.
	 */
	public String saveToFile(String contents, String fileName ){
		JFileChooser fileChooser = new JFileChooser();
		fileName = StringUtils.defaultIfEmpty(fileName, "");
		fileChooser.setSelectedFile(new File(backtestSaveFolder, fileName));
		fileChooser.setDialogTitle("Specify a file to save");
		int userSelection = fileChooser.showSaveDialog(this.mainWindow);
		if (userSelection == JFileChooser.APPROVE_OPTION) {
			File fileToSave = fileChooser.getSelectedFile();
			if(fileToSave.exists()){
				int result = JOptionPane.showConfirmDialog(null, "Want to replace file: "+fileToSave.getName()+"?", "File already exists..", JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE);
				if(result==JOptionPane.NO_OPTION) return null;
			}
			System.out.println("Save as file: " + fileToSave.getAbsolutePath());
			FileSystemUtils.writeToAsciiFile(fileToSave.getAbsolutePath(), contents);
			return fileToSave.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * Report picker; the Percent Gain/Loss button shows the "price" report and the Trade Reports
	 * button shows the trade report. The dialog's own result is not read.
	 */
	public void showInitialReportDialog(){
		JPanel panel = new JPanel(new BorderLayout());
		JPanel btnPanel = new JPanel(new GridLayout(0, 1));
		btnPanel.add(new JLabel("Report Types:"));
		JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton btnEntryReport = new JButton("Percent Gain/Loss");
		btnEntryReport.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				List<String> reportTypes = new ArrayList<String>(); reportTypes.add("price"); 
				showReportTable(reportTypes);
			}});
		flowPanel.add(btnEntryReport);
		JButton btnTradeReport = new JButton("Trade Reports");
		btnTradeReport.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				try { showTradeReport(); } catch (SQLException e1) { e1.printStackTrace();	}
			}});
		flowPanel.add(btnTradeReport); 
		btnPanel.add(flowPanel);
		panel.add(btnPanel, BorderLayout.NORTH);
		JOptionPane.showConfirmDialog(null, panel, "Backtest..", javax.swing.JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);		
	}
	
	/**
	 * Shows the "Trade" report, explaining each selected row in the status line. On OK with rows
	 * selected it asks for margin, stock count and starting value. It then simulates one portfolio
	 * per selected row, keyed by the row's cid and sltl, and charts them together.
	 */
	private void showTradeReport() throws SQLException{				
		List<String> reportTypes = new ArrayList<String>(); reportTypes.add("Trade"); 
		JPanel panel = new JPanel(new BorderLayout());
		
		Map<JTable, Object[][]> table2DataMap = this.showTableInPanel(reportTypes,panel);
		// showTableInPanel always returns a single-entry map, so its only key is the report table.
		JTable table = (JTable)table2DataMap.keySet().toArray()[0];
		
		JLabel statusText = new JLabel("status=");
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.add(statusText,BorderLayout.SOUTH);
		panel.add(statusPanel, BorderLayout.SOUTH);
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				int viewRow = table.getSelectedRow();
				if (viewRow < 0) {
					statusText.setText("view row < 0");
					System.out.println("view row < 0");
				} else {
					// Rows are sortable through the auto row sorter, so the view index is
					// converted before reading the model.
					int modelRow = table.convertRowIndexToModel(viewRow);
					String cid = (String)table.getModel().getValueAt(modelRow, 0);
					String testId = cid.substring(0, cid.length()/2);
					cid = cid.substring(cid.length()/2);				
					String msg = getpFolioExplanation(cid,(String)table.getModel().getValueAt(modelRow, 1),testId);
					statusText.setText(msg);
				}
			}
		});			
		
		int result = JOptionPane.showConfirmDialog(null, panel, "Initial Trade Results. Click OK to generate portfolio", javax.swing.JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION && table.getSelectedRowCount()>0) {
			//get the cid, sltl for selected trades
				int [] selectedRows = table.getSelectedRows();
				margin_stocks_value = getMargin_NoOfStocks_pFolioVal();
				listCidSltl.clear();
				for(int rowNo = 0; rowNo <  selectedRows.length; rowNo ++){
					// getValueAt on the table takes view indexes, which matches the view indexes
					// that getSelectedRows returns.
					String fullCid = (String)table.getValueAt(selectedRows[rowNo], 0); 
			    	String sltl = (String)table.getValueAt(selectedRows[rowNo], 1);
			    	listCidSltl.add(fullCid+"_"+ sltl);
					createPortFolio(fullCid,sltl,margin_stocks_value[0],margin_stocks_value[1],margin_stocks_value[2]);
				}
				chartPortfolio(listCidSltl);
		}

	}
		
		
	
	/**
	 * Resets the portfolio ticker cache and cursor, then puts the keys into the ticker field
	 * joined by commas, so ["1223_21","34_11"] becomes "1223_21,34_11". updateChart treats every
	 * token shaped like digit_digit as a portfolio.
	 */
	public void chartPortfolio(List<String> cidSltl){
		stocksInPortfolio.clear();
		currentlyChartingStockInPortfolio = -1;
		String tix = "";
		if(null!=cidSltl)
			for(String key : cidSltl){
				tix += ","+ key;
			}
		if(tix.length()>1)tix = tix.substring(1);
		jTxtTicker.setText(tix);
		
		this.updateChart();
	}

	/**
	 * Asks for margin, portfolio value and stock count. The value and count fields are reset to
	 * "1,000,000" and "10" on every call, and the answers are read whatever button closes the
	 * dialog. Commas are stripped before parsing, and non-numeric text throws
	 * NumberFormatException. The shared array is updated in place and returned.
	 */
	public int[] getMargin_NoOfStocks_pFolioVal(){
		JPanel btnPanel = new JPanel(new GridLayout(0, 1));
		JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flowPanel.add(new JLabel("Margin"));
		backtestMargin.setToolTipText("How much do you wish to borrow. 50% margin means you borrow $0.50 for every $1 in stock you own.");
		flowPanel.add(backtestMargin);
		btnPanel.add(flowPanel);

		flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flowPanel.add(new JLabel("Portfolio Value"));
		backtestPFolioValue.setText("1,000,000");
		flowPanel.add(backtestPFolioValue);
		btnPanel.add(flowPanel);
		
		flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		backtestNoOfStocks.setToolTipText("Enter the maximum number of stocks you will own at any given time. If 10 stocks then the portfolio will own approximately 10% in each stock.");
		flowPanel.add(new JLabel("# of Stocks"));
		backtestNoOfStocks.setText("10");
		flowPanel.add(backtestNoOfStocks);
		btnPanel.add(flowPanel);
		JOptionPane.showConfirmDialog(null, btnPanel, "Trade report: #stocks, size and margin..", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
		String val = backtestMargin.getSelectedItem().toString().replace("%", "").trim();
		margin_stocks_value[0] = Integer.parseInt(val);
		margin_stocks_value[1] = Integer.parseInt(backtestNoOfStocks.getText().trim());
		margin_stocks_value[2] = Integer.parseInt(backtestPFolioValue.getText().replaceAll(",", "").trim());
		return margin_stocks_value;
	}
	
	/**
	 * Turns a cid into readable text. Each digit of testId is a 1-based position in criteriaOrder,
	 * and the matching digit of cid picks that criteria's bucket message. The sltl digits pick the
	 * stop-loss and trailing stop-loss percentages. With criteriaOrder [A,B], testId "12", cid
	 * "23" and sltl "21" the text is A's second message, B's third, "Stop loss=7%." and "Trailing
	 * stop loss=7%."
	 */
	public String getpFolioExplanation(String cid, String sltl,String testId){
		String[] slExpl = {"3","7","12","15",};String[] tslExpl = {"7","12","17","22"};
		System.out.println("getpFolioExplanation testId="+testId);
		List<String> criteriaOrderOrg = (List<String>)backtestTestData.get("criteriaOrder");
		List<String> criteriaOrder = new ArrayList<String>();
		for(int p=0; p<testId.length(); p++){
			String critName = criteriaOrderOrg.get(Integer.parseInt(testId.substring(p, p+1))-1);
			criteriaOrder.add(critName);
		}
		System.out.println("getpFolioExplanation criteriaOrder="+criteriaOrder+", cid="+ cid +", sltl="+ sltl+", criteriaOrder="+criteriaOrder);
		StringBuilder sb = new StringBuilder(); 
		System.out.println("criteriaOrder.size="+criteriaOrder.size());
		for (int i = 0; i < criteriaOrder.size(); i++) {
			String criteria = criteriaOrder.get(i);			
			int cidChar = Integer.parseInt(cid.substring(i, i+1))-1;
			sb.append(criteria);
			// getReportMessages returns one more message than the range has bounds, so "2,6"
			// allows bucket digits 1 to 3.
			String[] rangeMsgs = getReportMessages((String) backtestTestData.get(criteria));
			System.out.println("rangeMsgs="+Arrays.toString(rangeMsgs)+", cidChar="+cidChar+", criteria="+criteria+", range="+ (String) backtestTestData.get(criteria));
			sb.append(rangeMsgs[cidChar]).append(" ");
		}
		// Report rows without a stop-loss pass null and get no stop-loss text.
		if(StringUtils.isNotBlank(sltl)){
			sb.append("Stop loss=").append(slExpl[Integer.parseInt(sltl.substring(0,1))-1]).append("%. ");
			sb.append("Trailing stop loss=").append(tslExpl[Integer.parseInt(sltl.substring(1,2))-1]).append("%. ");
		}
		return sb.toString();
	}
	
	/**
	 * Simulates an equal-weight portfolio over the trades of one cid. It walks the trades by date
	 * and row, logging buys (bs 1) and sells (bs -1) in tmp_BuySell_<cid>_<sltl>. Before each
	 * entry it sells positions whose exit date has come and credits their gain. It buys when fewer
	 * than noOfStocks positions are open, cash is positive and the ticker is not already held. SQL
	 * then turns the log into daily cash and stock value in
	 * wk_pfoliofinal_m<margin>_s<stocks>_<cid>_<sltl>. In the code shown, margin only shapes that
	 * table name.
	 */
	public void createPortFolio(String fullCid, String sltl, int margin, int noOfStocks, int pFolioVal) throws SQLException{
		double cash= pFolioVal;
		// The primary key (entryRow, bs) together with INSERT IGNORE keeps at most one buy and one
		// sell per entry row.
		String q = "\rDROP TABLE IF EXISTS tmp_BuySell_"+ fullCid + "_" + sltl + ";"
				+ "\r CREATE TABLE tmp_BuySell_"+ fullCid + "_" + sltl +" ( "
				+ "\rbs tinyint(2) DEFAULT -3, "		
				+ "\rdate date default null, \rITS varchar(15) DEFAULT NULL, "	
				+"\rentryRow bigint(15) DEFAULT -1,\rentryPrice decimal(18,3) DEFAULT NULL,\rentryDate date DEFAULT NULL,\rexitDate date DEFAULT NULL"
				+ ",\rhp int(6) DEFAULT NULL"
				+ ",\r purchaseAmt int(11) DEFAULT NULL,\rGL decimal(15,2) DEFAULT NULL,\rCash int(11) DEFAULT NULL,"
				+ "\rPRIMARY KEY (entryRow,bs),\rkey (its),\rkey (entryRow) \r"
				+ ") ENGINE=myisam DEFAULT CHARSET=latin1;";
		MysqlConnUtils.executeQuery(q);
		
		portfolio.fetchPriceDataForUniqueITS();
		//order by date, row
		int sl= Integer.parseInt(sltl.substring(0,1)), tl= Integer.parseInt(sltl.substring(1));
		String query = "select 1 bs, c_id,row entryRow,left(date,10) entryDate,its,bp_last entryPrice, sl"+ sl +"tl"+tl+"gl gl, sl"+ sl +"tl"+tl+"hp hp from "
				+ "sl_tradereport_4x4 where c_id="+fullCid +" order by date,row;";
		Connection conn = MysqlConnUtils.getConnection();
		Statement stmt = conn.createStatement();
		Statement stmt2 = conn.createStatement();
		stmt.execute(query); 
		ResultSet rs = stmt.executeQuery(query);
		//purchases rows: <k,v>:=<exitDate_its,v>
		SortedMap<String,String []> purchases = new TreeMap<String,String []>();
		List<String[]> allRecords = new ArrayList<String[]>();
		double totalStockValue = 0; int exitRow = 0;
		while(rs.next()){
			String entryDate = rs.getString("entryDate"); double hp = rs.getDouble("hp");
			if(purchases.size()>0) {
				// Uses >=, so positions exiting on the entry date are sold before the buy and
				// their cash is available for it.
				while(purchases.size()>0 && entryDate.compareTo(purchases.firstKey().substring(0, purchases.firstKey().indexOf("_")))>=0) { //sell purchases whose exitDate<=entryDate
					//sell the stock
					String minSaleDate = purchases.firstKey(); 
					String[] vals = purchases.get(minSaleDate);
					double purchaseAmt = Double.parseDouble(vals[3]);
					double gl = Double.parseDouble(vals[4]);
					// gl is a fraction: purchaseAmt 100000 with gl 0.12 returns 112000 to cash.
					cash += purchaseAmt*(1+gl);
					String qry = "insert ignore into tmp_BuySell_"+ fullCid + "_" + sltl +"(bs,date,its,entryRow,entryPrice,entryDate,exitDate,hp,purchaseAmt,GL,cash) VALUES (" +
							"-1,'"+vals[5]+"','"+vals[6]+"',"+vals[1]+","+vals[9]+",'"+vals[0]+"','"+vals[5]+"',"+(Integer.parseInt(vals[2])-Integer.parseInt(vals[1]))+","+vals[3]+","+vals[4]+""
							+","+cash+");";
					MysqlConnUtils.executeQuery(qry);
					purchases.remove(minSaleDate);
					allRecords.add(vals);
				} 
			}
			if(purchases.size()<noOfStocks && cash>0) { //purchase a stock
				String its = rs.getString("its"); 
				
				boolean itsExist = false;
				// Scans every field of each open position's record for the ticker, which blocks a
				// second position in the same stock.
				for(String[] vals : purchases.values()){
					if(ArrayUtils.contains(vals, its)){ itsExist = true; break; }
				}
				if(!itsExist){
					double gl; String exitDate; boolean exitDateTriggerMet = true;
					// Below 53 the exit row is the entry row plus the rounded holding period, and
					// its date comes from slctslc_4x4_gl. Otherwise Portfolio supplies the exit,
					// read from result index 5 (row), 4 (gl), 7 (date) and 8, where "0" marks the
					// exit trigger as not met.
					if(hp<53){
						exitRow = (int)(rs.getInt("entryRow") + Math.round(hp));
						gl = rs.getDouble("GL");
						ResultSet rs2 = stmt2.executeQuery("select left(date,10) exitDate from slctslc_4x4_gl where row="+exitRow);
						rs2.next();
						exitDate = rs2.getString("exitDate"); rs2.close();
					} else {
						String[] exitDateRecord = portfolio.getSaleDateIfMoreThan1Year(its, entryDate, rs.getDouble("entryPrice"), fullCid,rs.getInt("entryRow"),sl,tl);
						exitRow = Integer.parseInt(exitDateRecord[5]);
						gl = Double.parseDouble(exitDateRecord[4]);
						exitDate = exitDateRecord[7];
						if(exitDateRecord[8].equals("0")) exitDateTriggerMet = false;
					}
					// Open positions are revalued at the entry date so the new position's size
					// reflects the whole portfolio, not its cost.
					totalStockValue=0;
					for(String [] vals : purchases.values()){
						totalStockValue += portfolio.getCurrentStockValue(vals[6], Integer.parseInt(vals[1]), entryDate, Double.parseDouble(vals[3]));
					}
					// Cash 400000 plus open positions worth 650000 with noOfStocks 10 buys 105000,
					// leaving 295000 cash.
					double purchaseAmt = (1/(double)noOfStocks) * (cash + totalStockValue); //buy a stock  
					cash -= purchaseAmt; totalStockValue += purchaseAmt;
					//enterDate, entryRow, exitRow, purchaseAmt, gl, exitDate, its, cashLeft, totalStockValue, entryPrice , exitDateTriggerMet
					String[] vals = new String[]{entryDate,rs.getString("entryRow"),exitRow+"",purchaseAmt+"",gl+"",exitDate,its,cash+"",totalStockValue+"",rs.getString("entryPrice")+"", (exitDateTriggerMet?"1":"0")};
					// A position is tracked for later sale and logged only when an exit date is
					// known.
					if(null!=exitDate){ 
						purchases.put(exitDate+"_"+its,vals);
						String qry = "insert ignore into tmp_BuySell_"+ fullCid + "_" + sltl +"(bs,date,its,entryRow,entryPrice,entryDate,exitDate,hp,purchaseAmt,GL,cash) VALUES (" +
								"1,'"+vals[0]+"','"+vals[6]+"',"+vals[1]+","+vals[9]+",'"+vals[0]+"','"+vals[5]+"',"+(Integer.parseInt(vals[2])-Integer.parseInt(vals[1]))+","+vals[3]+","+""+vals[4]+""
								+","+cash+");";
						MysqlConnUtils.executeQuery(qry);
					}
				}
			}
		} //end while-rs.next()
		rs.close(); stmt.close(); stmt2.close(); conn.close();
		//sell the remaining stocks whose exit trigger was met; one bought and left on the same last date stays (valued on its exit row)
		for(String[] vals : purchases.values()) {
			if(vals[10].equals("1") && !vals[5].equals(vals[0])){
				cash += Double.parseDouble(vals[3])*(1+Double.parseDouble(vals[4]));
				String qry = "insert ignore into tmp_BuySell_"+ fullCid + "_" + sltl +"(bs,date,its,entryRow,entryPrice,entryDate,exitDate,hp,purchaseAmt,GL,cash) VALUES (" +
						"-1,'"+vals[5]+"','"+vals[6]+"',"+vals[1]+","+vals[9]+",'"+vals[0]+"','"+vals[5]+"',"+(Integer.parseInt(vals[2])-Integer.parseInt(vals[1]))+","+vals[3]+","+vals[4]+""
						+","+cash+");";
				System.out.println("last sale="+qry);
				MysqlConnUtils.executeQuery(qry);
			}
		}
			
		// Cash series: buys are numbered by date with cash descending, so the last buy of a day
		// holds its lowest, end-of-day cash. Sells are numbered with cash ascending, so the last
		// sell of a day holds its highest. Each day's last row goes into the prep table keyed by
		// date. The sell insert is IGNORE, so a day that also has a buy keeps the buy's cash,
		// which is right because sells run before buys in the loop above. Cash is then carried
		// forward over the wk_bp dates of the ticker 'ibm'.
		StringBuffer sb = new StringBuffer();
		// Stock value: each bought position is joined to its price rows from entry to entry+hp and
		// valued at purchaseAmt times price over entry price, so 100000 bought at 50 is worth
		// 110000 at 55. The exit row counts only for a position ending on the last available date
		// with no sell row; all others stop the row before exit.
		sb.append("\rset @endDate = (select max(date) from slctslc_4x4_gl);    "
				+ "\rset @row = 0;      \r"
						+ "\rDROP TABLE IF EXISTS tmp_buySellCashBalance_"+fullCid+"_"+sltl+";   "
						+ "\rCREATE TABLE tmp_buySellCashBalance_"+fullCid+"_"+sltl+" ENGINE=memory    "
						+ "\rSELECT @row:=@row+1 row,t1.*    FROM TMP_BUYSELL_"+fullCid+"_"+sltl+" t1    where bs=1    order by date,bs,cash desc;       "
				+ "\r\rDROP TABLE IF EXISTS tmp_EndingCashBalancePrep_"+fullCid+"_"+sltl+";   \rcreate table tmp_EndingCashBalancePrep_"+fullCid+"_"+sltl+" engine=memory   "
				+ "\rselect t2.cash,t1.date from (SELECT MAX(ROW) maxRow,date \rFROM tmp_buySellCashBalance_"+fullCid+"_"+sltl+" GROUP BY DATE) t1 inner join "
						+ "tmp_buySellCashBalance_"+fullCid+"_"+sltl+" t2   on t1.maxrow=t2.row and t1.date=t2.date;   "
								+ "\rALTER TABLE tmp_EndingCashBalancePrep_"+fullCid+"_"+sltl+" ADD primary KEY (DATE);      "
		+ "\r\rset @row=0;   "											
		+ "\r\rDROP TABLE IF EXISTS tmp_buySellCashBalance_"+fullCid+"_"+sltl+";   "
		+ "\rCREATE TABLE tmp_buySellCashBalance_"+fullCid+"_"+sltl+" ENGINE=memory   "
		+ "\rSELECT @row:=@row+1 row,t1.* FROM TMP_BUYSELL_"+fullCid+"_"+sltl+" t1   where bs=-1   order by exitdate,bs,cash;       "
		+ "\rinsert ignore into tmp_EndingCashBalancePrep_"+fullCid+"_"+sltl+"   \rselect t2.cash,t1.date from (\rSELECT MAX(ROW) maxRow,date "
																									+ "\rFROM tmp_buySellCashBalance_"+fullCid+"_"+sltl+" GROUP BY DATE) t1 inner join "
		+ "tmp_buySellCashBalance_"+fullCid+"_"+sltl+" t2   on t1.maxrow=t2.row and t1.date=t2.date;     "
		+ " \r\rset @prevCash = 0;    "
		+ "\r\rDROP TABLE IF EXISTS tmp_EndingCashBalance_"+fullCid+"_"+sltl+";    \rcreate table tmp_EndingCashBalance_"+fullCid+"_"+sltl+" engine=memory    "											
		+ "\r\rselect t1.date,t2.cash from (\r   select T1.DATE,    "
		+ "\r(select max(a.date) dt from tmp_EndingCashBalancePrep_"+fullCid+"_"+sltl+" a \rwhere a.date<=t1.date and t1.its='ibm' ) dt "
		+ "  from \rwk_bp T1    where T1.its='ibm' and t1.date>=\r(select min(date) from tmp_EndingCashBalancePrep_"+fullCid+"_"+sltl+") ) t1   "
		+ "\rinner join tmp_EndingCashBalancePrep_"+fullCid+"_"+sltl+" t2 on t1.dt=t2.date;   "
		+ "\rALTER TABLE tmp_EndingCashBalance_"+fullCid+"_"+sltl+" ADD KEY (DATE);      "
		+ "\r\rDROP TABLE IF EXISTS tmp_totalStockValue_"+fullCid+"_"+sltl+";   \rcreate table tmp_totalStockValue_"+fullCid+"_"+sltl+" engine=memory   " 											
		+ " \rselect t1.row, t1.date,sum(curVal) totalStockVal from ("
		+ "\rselect t2.row, t2.date"
		+ "\r,case when (t1.entryRow<=t2.row and t2.row<(t1.entryRow+t1.hp) ) or \r(t1.entryRow<=t2.row and t2.row<=(t1.entryRow+t1.hp) and exitDate=@endDate and t1.entryRow not in (select entryRow from TMP_BUYSELL_"+fullCid+"_"+sltl+" where bs=-1) )   "
		+ "\rthen ((t2.bp_last-t1.entryPrice)/t1.entryPrice)*purchaseAmt+purchaseAmt    else 0   end curVal   "
		+ "\rfrom TMP_BUYSELL_"+fullCid+"_"+sltl+" t1 "
		+ "\rinner join slctslc_4x4_gl t2    "
		+ "\ron t1.its=t2.its and t1.entryRow<=t2.row and t2.row<=(t1.entryRow+t1.hp)   "
		+ "\rwhere bs=1 ) t1 group by date;   "
		+ "\rALTER TABLE tmp_totalStockValue_"+fullCid+"_"+sltl+" ADD KEY (DATE);         "
		+ "\r\rDROP TABLE IF EXISTS wk_pfoliofinal_m"+margin+"_s"+noOfStocks+"_"+fullCid+"_"+sltl+"; "
		+ "\rCREATE TABLE wk_pfoliofinal_m"+margin+"_s"+noOfStocks+"_"+fullCid+"_"+sltl+" ENGINE=myisam    "
		+ "\rSELECT t1.date   "
		+ "\r,case when totalStockval is null then 0 else totalStockval end ttlStockVal   "
		+ "\r,CASH   "
		+ "\r,case when totalStockVal is null then cash else (cash+totalStockVal) end pfolio   FROM "
		+ "\rtmp_EndingCashBalance_"+fullCid+"_"+sltl+" T1 left join tmp_totalStockValue_"+fullCid+"_"+sltl+" t2 on t1.date=t2.date;\r"
		+ "ALTER TABLE  wk_pfoliofinal_m"+margin+"_s"+noOfStocks+"_"+fullCid+"_"+sltl+" CHANGE PFOLIO PFOLIO BIGINT(15),CHANGE TTLSTOCKVAL TTLSTOCKVAL BIGINT(15);\r");
		// Everything above runs as one multi-statement call. The final table left-joins daily cash
		// to stock value, using cash alone on days with no open position, and stores pfolio and
		// ttlStockVal as BIGINT.
		MysqlConnUtils.executeQuery(sb.toString());                           
	} //end of createPortFolio()
	
	
	/**
	 * Shows the "price" report, grouping columns 2-7 and 8-13 under two headings, and explains the
	 * selected row in the status line. These rows have no stop-loss, so the explanation omits it.
	 */
	public void showReportTable(List<String> reportTypes){
		JPanel panel = new JPanel(new BorderLayout());
		Map<JTable, Object[][]> table2DataMap = this.showTableInPanel(reportTypes,panel);
		JLabel statusText = new JLabel("status=");
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.add(statusText,BorderLayout.SOUTH);
		panel.add(statusPanel, BorderLayout.SOUTH);

		JTable table = GroupableTable.getGroupedColumnHeadingsTable(
				table2DataMap.keySet().iterator().next(), new String[][]{
						{"Average Percent Change","2","3","4","5","6","7"},
						{"Average Relative Strength","8","9","10","11","12","13"}
				});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				int viewRow = table.getSelectedRow();
				if (viewRow < 0) {
					statusText.setText("view row < 0");
				} else {
					int modelRow = table.convertRowIndexToModel(viewRow);
					String cid = (String)table.getModel().getValueAt(modelRow, 0);
					String testId = cid.substring(0, cid.length()/2);
					cid = cid.substring(cid.length()/2);				
					String msg = getpFolioExplanation(cid,null,testId);
					statusText.setText(msg);
				}
			}
		});			
        JOptionPane.showConfirmDialog (null, panel,"Backtest Report", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Builds one message per bucket for a comma-separated range: bounds b1..bn give n+1 messages.
	 * When the first bound's text ends in "0" the bounds are read as ranks, adding 1 and
	 * multiplying by 10: "0,5" gives " bottom 10.0%. ", " between 10.0% and60.0%. " and " top
	 * 40.0%. ". Otherwise they are plain values: "2,6" gives " less than 2.0. ", " between 2.0 and
	 * 6.0. " and " greater than 6.0.".
	 */
	private String[] getReportMessages(String criteriaRange) {
		String[] ranges = criteriaRange.split(",");
		System.out.println("criteriaRange=="+criteriaRange);
		String[] salesMsgs = new String[ranges.length+1];
		String range0 = ranges[0];
		double prevBound = 0, rankOrVal = 0; int rankOrValMultiplier = 1;
		if(range0.substring(range0.length()-1).equals("0")){
			rankOrVal = 1; rankOrValMultiplier = 10; 
			prevBound = Double.parseDouble(ranges[0])+ rankOrVal;
			salesMsgs[0] = " bottom "+(prevBound*rankOrValMultiplier)+"%. ";
			for(int i=0;i<ranges.length-1;i++){
				double nextBound = Double.parseDouble(ranges[i+1])+ rankOrVal;
				salesMsgs[i+1] = " between "+(prevBound*rankOrValMultiplier) + "% and"+(nextBound*rankOrValMultiplier) + "%. ";
				prevBound = nextBound;
				System.out.println("salesMsg= between "+(prevBound*rankOrValMultiplier) +"% and "+(nextBound*rankOrValMultiplier)+" %. ");
			}
			salesMsgs[salesMsgs.length-1] = " top "+(10-(Double.parseDouble(ranges[ranges.length-1])+ rankOrVal))*rankOrValMultiplier+"%. ";
			System.out.println("salesMsgs= top "+(10-(Double.parseDouble(ranges[ranges.length-1])+ rankOrVal))*rankOrValMultiplier+"%. ");
		}else{	
			prevBound = Double.parseDouble(ranges[0])+ rankOrVal;
			salesMsgs[0] = " less than "+(prevBound*rankOrValMultiplier)+". ";
			for(int i=0;i<ranges.length-1;i++){
				double nextBound = Double.parseDouble(ranges[i+1])+ rankOrVal;
				salesMsgs[i+1] = " between "+(prevBound*rankOrValMultiplier) + " and "+(nextBound*rankOrValMultiplier) + ". ";
				prevBound = nextBound;System.out.println("salesMsg= between "+(prevBound*rankOrValMultiplier) +" and "+(nextBound*rankOrValMultiplier)+". ");
			}
			salesMsgs[salesMsgs.length-1] = " greater than "+(Double.parseDouble(ranges[ranges.length-1])+ rankOrVal)*rankOrValMultiplier+".";
			System.out.println("salesMsgs= greater than "+(Double.parseDouble(ranges[ranges.length-1])+ rankOrVal)*rankOrValMultiplier+"%.");
		}
		return salesMsgs;
	}
	
	/**
	 * Loads report data for the given types and builds a sortable, filterable table inside panel,
	 * with the report title above it. When the data map holds several entries the last one wins.
	 * When the query fails, the defaults give one empty row with no columns. Returns a one-entry
	 * map from the table to its data.
	 */
	private Map<JTable,Object[][]> showTableInPanel(List<String> reportTypes,JPanel panel){
		Object[][] data = { new Object[0] };
		Object[] columnNames = new Object[] {};
		String title = "";
		try {
			Map<String, Object[]> tables = ChartDataHelper.getReportData(reportTypes);
			for (String t : tables.keySet()) {
				title = t;
				Object[] tableData = tables.get(t);
				columnNames = (Object[]) tableData[0];
				data = (Object[][]) tableData[1];
			}
		} catch (SQLException e) {e.printStackTrace(System.out); }

		JTable table = new JTable(data, columnNames);
		table.setPreferredScrollableViewportSize(new Dimension(1200, 800));
		table.setFillsViewportHeight(true);
		table.setAutoCreateRowSorter(true);

		// Attaches an auto-choice filter row to the table's header; the constructor is enough, so
		// the object is not kept.
		new TableFilterHeader(table,AutoChoices.ENABLED);
		/* Add the table to a scrolling pane */
		JScrollPane scrollPane = new JScrollPane(table);

		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filterPanel.add(new JLabel(title));
		filterPanel.add(new JLabel("Filter"));
		JComboBox colNames = new JComboBox(columnNames);
		filterPanel.add(colNames);
		JButton btnFilterData = new JButton("Filter Data");
		filterPanel.add(btnFilterData);
		panel.add(filterPanel, BorderLayout.NORTH);
		panel.add(scrollPane);
		
		Map<JTable,Object[][]> table2DataMap = new HashMap<JTable, Object[][]>();
		table2DataMap.put(table,data);
		return table2DataMap;
	}
		
	/**
	 * Shows or hides the financial block on the chart. When the flag is on it calls the financials
	 * procedure for the first ticker token and sends "header value" lines to the chart. If the
	 * call fails, whatever lines were read are still shown.
	 */
	private void showFinancialData() {
		if (!financialDataToShow) {
			lineChart.removeFinancialData();
			return;
		}
		String its = jTxtTicker.getText();
		if (its.trim().length() > 0) {
			// Only the first token of a multi-ticker or portfolio list is looked up; a blank field
			// is passed through as it is.
			its = its.split("[, ;:]")[0];
		}
		String query = "call financials(?)";
		System.out.println("F/S:" + query + " " + its);
		
		StringBuffer sb = new StringBuffer(); 
		Connection conn = null; 
		PreparedStatement stmt = null;
		try {
			conn = MysqlConnUtils.getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(1, its);
			ResultSet rs = stmt.executeQuery();
			
			sb.append("\n");
			while (rs.next()) {	
				sb.append(rs.getString("header"));
				sb.append(rs.getString("value")); sb.append("\n");
			}		
		} catch (Exception e) { e.printStackTrace(System.out); 
		} finally { try { if(null!=stmt) stmt.close(); if(null!=conn) conn.close(); 
			} catch(Exception e){ e.printStackTrace(System.out); } } 
		System.out.println(sb); 
		lineChart.removeFinancialData();
		lineChart.showFinancialData(sb.toString());
	}

	/**
	 * Redraws everything for the ticker field. The date range is worked out first, because
	 * getFromDateStr may move the start to the latest first date among the tokens. Plain tickers
	 * get insider and dividend markers. Tokens shaped like "1223_21" get buy/sell markers from
	 * their tmp_buySell table. The overlay series are refreshed last.
	 */
	private void updateChart() {
		String fromDate = getFromDateStr();
		String toDate = getToDateStr();		
		lineChart.clearAnnotations();
		lineChart.removeFinancialData(); 
		this.showFinancialData();
		lineChart.setPriceDataSet(jTxtTicker.getText(), fromDate, toDate);
		//set all its annotation - insider and dividend.
		String[] tickers = jTxtTicker.getText().split("[,;: ]");
		for(String its : tickers){
			// ".+\d_\d.+" needs at least two characters on each side with digits touching the "_",
			// so "1223_21" matches and "AAPL" does not.
			if(!its.matches(".+\\d_\\d.+")){
				lineChart.addAnnoInsider(its,fromDate,toDate);
				lineChart.addAnnoDividend(its,fromDate,toDate);
			} else if(its.matches(".+\\d_\\d.+")){
				// The label uses the table's its column, so a sell with gl 0.123 reads "<ticker>
				// Gain: 12%", with round applied to the percentage.
				lineChart.addAnnotation(its, "select date,'"+sqlLiteral(its)+"',"
						+ "case when gl>0 then concat(its,' Gain: ',round(gl*100),'%') else concat(its,' Loss: ',round(gl*100),'%') end value"
						+ ", case when bs=-1 then 'sell' else 'buy' end sp "
						+ "from "+sqlIdentifier("tmp_buySell_"+its)+";");
				System.out.println(("add anno query=select date,'"+sqlLiteral(its)+"',"
						+ "case when gl>0 then concat(its,' Gain: ',round(gl*100),'%') else concat(its,' Loss: ',round(gl*100),'%') end value"
						+ ", case when bs=-1 then 'sell' else 'buy' end sp "
						+ "from "+sqlIdentifier("tmp_buySell_"+its)+";"));
			}
		}
		updateMoreDataInChart();
	}
	
	/**
	 * Starts from the start-date field, or from one year before today when it is blank. Each
	 * token's earliest date goes into TMP_MINDATE and the maximum is returned, so the chart starts
	 * at the latest of the candidate date and every token's first date. If the queries fail, the
	 * candidate date is returned unchanged.
	 */
	private String getFromDateStr(){
		String fromDateStr= null;
		if(null!=jTxtStartDate.getText() && jTxtStartDate.getText().trim().length()>0){
			fromDateStr = jTxtStartDate.getText().trim();
		} else {
			Calendar yearAgo = Calendar.getInstance(); 
			yearAgo.set(Calendar.YEAR, yearAgo.get(Calendar.YEAR)-1);
			fromDateStr = SDF_YYYYMMDD.format(yearAgo.getTime());
		}
		//start from the latest of fromDate and each ticker's first date.
		String[] tickers = jTxtTicker.getText().split("[,;: ]");
		
		StringBuffer sb = new StringBuffer("\rDROP TABLE IF EXISTS TMP_MINDATE; \r CREATE TABLE TMP_MINDATE ENGINE=MYISAM select '"+ sqlLiteral(fromDateStr) +"' DATE; "
				+ "\r\rALTER TABLE TMP_MINDATE CHANGE DATE DATE DATE DEFAULT '1901-01-01';");
		for(String its : tickers){
			sb.append("\rINSERT IGNORE INTO TMP_MINDATE ");
				// pfolio_<n> tokens are saved portfolio copies queried by table name, which the
				// regex limits to letters, digits and "_". Plain tickers read stockdata, and
				// portfolio keys read the wk_pfolioFinal table named from margin_stocks_value.
				if(its.matches("(?i)(pfolio_\\d{1,})")) {
					sb.append("\r(select min(date) from "+its+");");
				} else if(!its.matches(".+\\d_\\d.+"))
					sb.append("\r(select min(date) from stockdata where its='"+sqlLiteral(its)+"');");
				else
					sb.append("\r(select min(date) from " + sqlIdentifier("wk_pfolioFinal_m" + margin_stocks_value[0] + "_s" + margin_stocks_value[1] + "_" + its) + ");");
		}
		try {
			MysqlConnUtils.executeQuery(sb.toString());
			Object startDt = MysqlConnUtils.getScaler("SELECT MAX(DATE) FROM TMP_MINDATE;");
			fromDateStr = startDt.toString();
		} catch (SQLException e) { e.printStackTrace();	}
		return fromDateStr ;
	}
	
	/**
	 * Today's date, unless the end-date field holds text, which is then used as typed.
	 */
	private String getToDateStr(){
		String toDateStr = SDF_YYYYMMDD.format(Calendar.getInstance().getTime());
		if(null!=jTxtEndDate.getText() && jTxtEndDate.getText().trim().length()>0){
			toDateStr = jTxtEndDate.getText().trim();
		} 
		return toDateStr;
	}

	/**
	 * Makes text fit inside single quotes for MySQL. Backslashes are doubled first, so a backslash
	 * in the value cannot escape the doubled quote: "O'Neil" becomes "O''Neil".
	 */
	private static String sqlLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Wraps a name in backticks and doubles any backtick inside it, so a table name built from
	 * user text stays one identifier.
	 */
	static String sqlIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	private void initFooter() {
		this.jLblstatusbar = new JLabel("Status: ");
		this.jLblstatusbar.setPreferredSize(new Dimension(-1, 22));
		this.jLblstatusbar.setBorder(LineBorder.createGrayLineBorder());
		JPanel footer = new JPanel(new BorderLayout());
		footer.add(jLblstatusbar, BorderLayout.SOUTH);
		mainWindow.add(footer, BorderLayout.SOUTH);
	}
	/**
	 * Sets the start date back by the chosen span, or to the start of the epoch year for
	 * "Maximum". It clears the end date so the range runs to today, then redraws. An unknown label
	 * leaves the start at today.
	 */
	private void zoomOrUpdateChart(String zoomPeriod) {
		Calendar startDt = Calendar.getInstance();
		if (zoomPeriod.equalsIgnoreCase("Maximum")) {
			startDt.set(1970, 0, 1);
		} else if (zoomPeriod.equalsIgnoreCase("10 Years")) {
			startDt.set(Calendar.YEAR, startDt.get(Calendar.YEAR) - 10);
		} else if (zoomPeriod.equalsIgnoreCase("5 Years")) {
			startDt.set(Calendar.YEAR, startDt.get(Calendar.YEAR) - 5);
		} else if (zoomPeriod.equalsIgnoreCase("3 Years")) {
			startDt.set(Calendar.YEAR, startDt.get(Calendar.YEAR) - 3);
		} else if (zoomPeriod.equalsIgnoreCase("1 Year")) {
			startDt.set(Calendar.YEAR, startDt.get(Calendar.YEAR) - 1);
		}
		jTxtStartDate.setText(SDF_YYYYMMDD.format(startDt.getTime()));
		jTxtEndDate.setText("");
		updateChart();
	}

	/**
	 * Syncs chart series with indicatorsPanel: every checkbox found in its row panels is
	 * processed, checked or not. Each one's table and column come from btCriteria2TableColMap. For
	 * rank_its tables other than rank_its_small it first checks that the first ticker has rows and
	 * inserts them through RankStockHistory if not. Checked boxes add a series keyed by table
	 * name, unchecked ones remove it, and the Y1 axis is reset when none is checked.
	 */
	private void updateIndicators() throws SQLException {
		System.out.println("updateIndicators called.");
		Component[] criteriaPanelChildren = indicatorsPanel.getComponents();
		List<JCheckBox> selectedIndicators = new ArrayList<JCheckBox>();
		for(Component c : criteriaPanelChildren){
			System.out.println(c.getClass().getName());
			if(c.getClass().getName().contains("JPanel")){
				JPanel jp = (JPanel)c;
				Component[] cbs = jp.getComponents();
				for(Component c1 : cbs){
					System.out.println("c1.type="+c1.getClass().getName());
					if(c1.getClass().getName().contains("JCheckBox")){
						JCheckBox cb = (JCheckBox)c1;
						selectedIndicators.add(cb);
						System.out.println("indicator CB: "+cb.getText());
						String[] vals = ChartManager.btCriteria2TableColMap.get(cb.getText());
						System.out.println("vals2="+Arrays.toString(vals));	
					}
				}
			}
		}
		
		String[] tickers = jTxtTicker.getText().split("[,;: ]");
		String fromDate = getFromDateStr();
		String toDate = getToDateStr();		
		String query = "";
		boolean resetY1Axis = true;
		String queryAppend = "";
		// split never returns null or an empty array for this field, so tickers[0] always exists,
		// though it may be empty text.
		if(null!=tickers && tickers.length>0)
			queryAppend = "and its='"+sqlLiteral(tickers[0])+"'";
		for(JCheckBox item : selectedIndicators) { 
			String[] vals = ChartManager.btCriteria2TableColMap.get(item.getText());
			System.out.println("item.getName()="+item.getName()+", text="+item.getText()+", vals3="+Arrays.toString(vals));
			if(null==vals) {System.out.println( ChartManager.btCriteria2TableColMap); }
			query = "select date,"+vals[1]+" from "+vals[0]+" where date>='"+sqlLiteral(fromDate)+"' and date<='"+sqlLiteral(toDate)+"' and "+vals[1]+" is not null ";
			if(vals[0].toLowerCase().startsWith("rank_its") && !vals[0].toLowerCase().startsWith("rank_its_small")){
				String isTickerinTable = query + " and its='"+sqlLiteral(tickers[0])+"'";
				try (Connection conn = MysqlConnUtils.getConnection(); Statement stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(isTickerinTable)) {
					if(!rs.next()){
						System.out.println("vals1: " + vals[1] + " vals5:"+vals[5] + " vals6: "+vals[6]  + " vals2: " + vals[2]+" item.getText(): "+item.getText()+" vals4:"+vals[4] + " ticker: "+tickers[0] );
						// Strips "rank_its_<period>_" to get back the formula name given in
						// buildNewCriteria, so rank_its_52_myf with period "52" gives "myf".
						RankStockHistory.insertSymbol(vals[0].replaceFirst("(?i)^rank_its_"+vals[6]+"_", ""),vals[5],Integer.parseInt(vals[6]),vals[2],item.getText(),vals[4],tickers[0]);					
					}
				}
			}
			// Only stock-type indicators are filtered to the first ticker; market ones chart the
			// whole column.
			if(vals[2].equalsIgnoreCase("s"))
				query += queryAppend;
			System.out.println("indicator query="+query+"vals[0],[1]"+vals[0]+","+vals[1]);
			if(item.isSelected()) {
				lineChart.addChartData(vals[1],query,vals[0],false); //on JCheckBoxMenuItem selection
				resetY1Axis = false;
			} else
				lineChart.removeChartData(vals[0]);
		}
		if(resetY1Axis)
			lineChart.resetY1Axis();
	}
	
	/**
	 * Adds or removes four overlays for the first ticker: dividend yield, price rank, sales rank
	 * and net-income rank. Series are keyed by ticker plus a suffix, so changing the ticker and
	 * toggling off removes only the current ticker's series. The Y1 axis is reset when no overlay
	 * is selected.
	 */
	private void updateMoreDataInChart() {
		boolean isYield = popupMenuItemYield.isSelected();
		boolean isRank = popupMenuItemRank.isSelected();
		boolean isSalesRank = popupMenuItemSalesRank.isSelected();
		boolean isNetIncomeRank = popupMenuItemNetIncomeRank.isSelected();
		String[] tickers = jTxtTicker.getText().split("[,;: ]");
		String fromDate = getFromDateStr();
		String toDate = getToDateStr();		
		String query = "", uniqueMappingKey = "";
		// ey is scaled by 100 to chart as a percentage.
		query = "select date,ey*100 as ey from wk_rank_ey where its='" + sqlLiteral(tickers[0]) + "' and date>='" + sqlLiteral(fromDate) + "' and date<='" + sqlLiteral(toDate) + "' and ey is not null ";
		uniqueMappingKey = tickers[0]+"ey";
		if(isYield)
			lineChart.addChartData("ey",query,uniqueMappingKey,false); //on JCheckBoxMenuItem selection
		else lineChart.removeChartData(uniqueMappingKey);

		// The other three queries lowercase the ticker; the yield query uses it as typed.
		query = "select date,rank52 from wk_rank where date>='"+sqlLiteral(fromDate)+"' and date<='"+sqlLiteral(toDate)+"' and its='"+sqlLiteral(tickers[0].toLowerCase())+"' and rank52 is not null;";
		uniqueMappingKey = tickers[0]+" 1yr RS";
		if(isRank)
			lineChart.addChartData("rank52",query,uniqueMappingKey,false);
		else lineChart.removeChartData(uniqueMappingKey);

		query = "select date,rank from q_sales_rank where date>='"+sqlLiteral(fromDate)+"' and date<='"+sqlLiteral(toDate)+"' and its='"+sqlLiteral(tickers[0].toLowerCase())+"' ;";
		uniqueMappingKey = tickers[0]+" Sales Rank";
		if(isSalesRank)
			lineChart.addChartData("Rank",query,uniqueMappingKey,false); 
		else lineChart.removeChartData(uniqueMappingKey);			

		query = "select date,rank from q_ni_rank where date>='"+sqlLiteral(fromDate)+"' and date<='"+sqlLiteral(toDate)+"' and its='"+sqlLiteral(tickers[0].toLowerCase())+"' ;";
		uniqueMappingKey = tickers[0]+" Net Income Rank";
		if(isNetIncomeRank)
			lineChart.addChartData("Rank",query,uniqueMappingKey,false);
		else lineChart.removeChartData(uniqueMappingKey);

		boolean resetY1Axis = !isYield && !isRank && !isSalesRank && !isNetIncomeRank;
		if(resetY1Axis)
			lineChart.resetY1Axis();
	}

	/**
	 * Builds and shows the window. The program keeps running while the frame is open and stops
	 * through the window listener.
	 */
	public static void main(String[] args) throws SQLException {
		ChartManager cm = new ChartManager();
		cm.initUI();
	}
	
	/**
	 * Pairs a stored value with a display label; toString returns the label, so a JComboBox shows
	 * the label while getValue keeps the value. It is an inner class, so creating one needs a
	 * ChartManager instance.
	 */
	public class ComboItem
	{
	    private String value;
	    private String label;

	    public ComboItem(String value, String label)
	    {
	        this.value = value;
	        this.label = label;
	    }

	    public String getValue()
	    {
	        return value;
	    }

	    public String getLabel()
	    {
	        return label;
	    }

	    @Override
	    public String toString()
	    {
	        return label;
	    }
	}	
}
