-- The database of the charting and backtesting program: the input tables that data loaders
-- outside this program fill, the tables the program fills, and the procedures it calls.

-- Input tables (its = ticker; weekly dates are the week's last trading day)
CREATE TABLE stockdata (its varchar(15) NOT NULL, date date NOT NULL, bp_last double,
  PRIMARY KEY (its, date)) ENGINE=MyISAM;
CREATE TABLE wk_bp (its varchar(15) NOT NULL, date date NOT NULL, bp_hi double, bp_lo double, bp_last double,
  PRIMARY KEY (its, date), KEY (date)) ENGINE=MyISAM;
CREATE TABLE slctslc_4x4 (`row` int NOT NULL, date date NOT NULL, its varchar(15) NOT NULL,
  bp_hi double, bp_lo double, bp_last double,
  PRIMARY KEY (`row`), UNIQUE KEY (its, date), KEY (date)) ENGINE=MyISAM;
CREATE VIEW slcTSLC_4x4_GL AS SELECT `row`, date, its, bp_hi, bp_lo, bp_last FROM slctslc_4x4;
CREATE TABLE wk_calc_f (its varchar(15) NOT NULL, date date NOT NULL, BP_Hi double, BP_Lo double, BP_Last double,
  PPP double, PPP4 double, PPP13 double, PPP26 double, PPP39 double, PPP52 double,
  PRIMARY KEY (its, date), KEY (date)) ENGINE=MyISAM;
CREATE TABLE wk_rank_f (its varchar(15) NOT NULL, date date NOT NULL,
  RANK1 double, RANK4 double, RANK13 double, RANK26 double, RANK39 double, RANK52 double,
  PRIMARY KEY (its, date), KEY (date)) ENGINE=MyISAM;
CREATE TABLE wk_calc (its varchar(15) NOT NULL, date date NOT NULL, ppp52 double,
  PRIMARY KEY (its, date)) ENGINE=MyISAM;
CREATE TABLE wk_rank (its varchar(15) NOT NULL, date date NOT NULL, rank1 int, rank2 int, rank4 int, rank8 int,
  rank13 int, rank17 int, rank21 int, rank26 int, rank32 int, rank39 int, rank45 int, rank52 int,
  PRIMARY KEY (its, date), KEY (date)) ENGINE=MyISAM;
CREATE TABLE wk_rank_ey (its varchar(15) NOT NULL, date date NOT NULL, ey double,
  PRIMARY KEY (its, date)) ENGINE=MyISAM;
CREATE TABLE q_sales_rank (its varchar(15) NOT NULL, date date NOT NULL, `rank` int,
  PRIMARY KEY (its, date)) ENGINE=MyISAM;
CREATE TABLE q_ni_rank (its varchar(15) NOT NULL, date date NOT NULL, `rank` int,
  PRIMARY KEY (its, date)) ENGINE=MyISAM;
CREATE TABLE quarterly_rank_sales (its varchar(15) NOT NULL, date date NOT NULL, yoygRank int,
  PRIMARY KEY (its, date), KEY (date)) ENGINE=MyISAM;
CREATE TABLE quarterly_rank_ni (its varchar(15) NOT NULL, date date NOT NULL, yoygRank int,
  PRIMARY KEY (its, date), KEY (date)) ENGINE=MyISAM;
CREATE TABLE i_wk_calc (date date NOT NULL,
  sb_is10_100k double, sb_is10_500k double, sb_is10_1m double,
  sb_isd_100k double, sb_isd_500k double, sb_isd_1m double,
  sb_isdis10_100k double, sb_isdis10_500k double, sb_isdis10_1m double,
  sb_isdisot_100k double, sb_isdisot_500k double, sb_isdisot_1m double,
  sb_iso_100k double, sb_iso_500k double, sb_iso_1m double,
  sb_isois10_100k double, sb_isois10_500k double, sb_isois10_1m double,
  sb_isoisd_100k double, sb_isoisd_500k double, sb_isoisd_1m double,
  sb_isoisdis10_100k double, sb_isoisdis10_500k double, sb_isoisdis10_1m double,
  sb_isot_100k double, sb_isot_500k double, sb_isot_1m double,
  PRIMARY KEY (date)) ENGINE=MyISAM;
CREATE TABLE o_wk_calc (date date NOT NULL, pc_ttl double, pc_lessThan1Mo double, pc_lessThan2Mo double,
  pc_lessThan3Mo double, pc_lessThan6Mo double, pc_lessThan12Mo double, pc_3to6Mo double, pc_6to12mo double,
  PRIMARY KEY (date)) ENGINE=MyISAM;
CREATE TABLE o_cboe (date date NOT NULL, pc_equity double, PRIMARY KEY (date)) ENGINE=MyISAM;
CREATE TABLE ad_wk_calc (date date NOT NULL, advDeclRatio double, advDeclVolRatio double,
  PRIMARY KEY (date)) ENGINE=MyISAM;
CREATE TABLE insider_trades (its varchar(15) NOT NULL, date date NOT NULL, note varchar(255),
  KEY (its, date)) ENGINE=MyISAM;
CREATE TABLE dividends (its varchar(15) NOT NULL, date date NOT NULL, dividend double,
  KEY (its, date)) ENGINE=MyISAM;
CREATE TABLE financials_data (its varchar(15) NOT NULL, line int NOT NULL, header varchar(100), value varchar(100),
  PRIMARY KEY (its, line)) ENGINE=MyISAM;

-- The program's own tables
CREATE TABLE backtest_tables (tableName varchar(100) NOT NULL, longName varchar(255), columnName varchar(50) NOT NULL,
  marketOrStockIndicator varchar(1) DEFAULT 's', category varchar(50), criteriaType varchar(20),
  sourceTable varchar(100), formula text, periodRanked varchar(10), symbols text, SymbolListName varchar(255),
  PRIMARY KEY (tableName, columnName)) ENGINE=MyISAM;
CREATE TABLE backtest_pfolio_tables (table_id int NOT NULL AUTO_INCREMENT, portfolio_name varchar(255),
  its_list text, fullcid varchar(50), sltl varchar(2), test_attrs text, SymbolListName varchar(255), toolTip text,
  PRIMARY KEY (table_id)) ENGINE=MyISAM;
CREATE TABLE entryreport_id (cid varchar(50), c_id double NOT NULL, Type varchar(20), date date, trades int,
  PPP double, PPP4 double, PPP13 double, PPP26 double, PPP39 double, PPP52 double,
  RANK1 double, RANK4 double, RANK13 double, RANK26 double, RANK39 double, RANK52 double,
  PRIMARY KEY (c_id)) ENGINE=MyISAM;
CREATE TABLE entryreport_year LIKE entryreport_id;
ALTER TABLE entryreport_year DROP PRIMARY KEY, ADD PRIMARY KEY (c_id, date);
CREATE TABLE entryReport_all LIKE entryreport_id;
CREATE TABLE sl_tradereport_4x4 (c_id double NOT NULL, `row` int NOT NULL, date date, its varchar(15), bp_last double,
  sl1tl1gl double, sl1tl1hp int, sl1tl2gl double, sl1tl2hp int, sl1tl3gl double, sl1tl3hp int, sl1tl4gl double, sl1tl4hp int,
  sl2tl1gl double, sl2tl1hp int, sl2tl2gl double, sl2tl2hp int, sl2tl3gl double, sl2tl3hp int, sl2tl4gl double, sl2tl4hp int,
  sl3tl1gl double, sl3tl1hp int, sl3tl2gl double, sl3tl2hp int, sl3tl3gl double, sl3tl3hp int, sl3tl4gl double, sl3tl4hp int,
  sl4tl1gl double, sl4tl1hp int, sl4tl2gl double, sl4tl2hp int, sl4tl3gl double, sl4tl3hp int, sl4tl4gl double, sl4tl4hp int,
  PRIMARY KEY (c_id, `row`)) ENGINE=MyISAM;
CREATE TABLE c_id_sltl_tradeReport (cid varchar(50), c_id double NOT NULL, date date, trades int, sltl varchar(2) NOT NULL,
  `Gain Loss` double, `Weeks Held` double, PRIMARY KEY (c_id, sltl)) ENGINE=MyISAM;

-- Backtest procedures: eTestDayFilter, eTestUniversal, eTestuniversalQuery, eTestEntryReports,
-- eTestC_IdAutoSelect, sl_tradeReport_4x4, c_id_sltl_tradeReport_4x4 and their _WN twins
DELIMITER //
DELIMITER ;

-- Procedure o_wk_cboe: the weekly averages of o_cboe
DELIMITER //
CREATE PROCEDURE o_wk_cboe()
BEGIN
  DROP TABLE IF EXISTS o_wk_cboe;
  CREATE TABLE o_wk_cboe (date date NOT NULL, pc_equity double, PRIMARY KEY (date)) ENGINE=MyISAM;
  INSERT INTO o_wk_cboe SELECT max(date), avg(pc_equity) FROM o_cboe GROUP BY yearweek(date);
END //
DELIMITER ;

-- Procedure financials: a ticker's financial statement lines
DELIMITER //
CREATE PROCEDURE financials(IN ticker varchar(15))
BEGIN
  SELECT header, value FROM financials_data WHERE its = ticker ORDER BY line;
END //
DELIMITER ;
