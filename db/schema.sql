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
-- eTestDayFilter(days) and eTestDayFilter_WN(days) share this body; srcTable is E_TEST or E_TEST_WN.
-- E_TEST_DF keeps a row when it is the first of its c_id and ticker or lies at least days after
-- the row kept before it: each row points to the first row at least days later, and the kept rows
-- are the chain of these pointers from each first row. DISTINCT: a sub-combination's E_TEST_WN
-- repeats a c_id, ticker and date once per bucket of the criteria it leaves out.
CREATE PROCEDURE eTestDayFilterFrom(IN srcTable varchar(64), IN days int)
BEGIN
  DROP TABLE IF EXISTS tmp_eTestDF_src;
  SET @eTestDF_query = CONCAT('CREATE TABLE tmp_eTestDF_src (KEY (c_id, its, date)) ENGINE=MYISAM SELECT DISTINCT c_id, its, date, BP_Hi, BP_Lo, BP_Last',
    ', PPP, PPP4, PPP13, PPP26, PPP39, PPP52, RANK1, RANK4, RANK13, RANK26, RANK39, RANK52 FROM ', srcTable);
  PREPARE eTestDF_stmt FROM @eTestDF_query;
  EXECUTE eTestDF_stmt;
  DEALLOCATE PREPARE eTestDF_stmt;
  DROP TABLE IF EXISTS tmp_eTestDF_next;
  CREATE TABLE tmp_eTestDF_next (KEY (c_id, its, date)) ENGINE=MYISAM SELECT c_id, its, date, (SELECT t2.date FROM tmp_eTestDF_src t2
      WHERE t2.c_id = t1.c_id AND t2.its = t1.its AND t2.date > t1.date AND t2.date >= t1.date + INTERVAL days DAY
      ORDER BY t2.date LIMIT 1) nxt
    FROM tmp_eTestDF_src t1;
  DROP TABLE IF EXISTS E_TEST_DF;
  CREATE TABLE E_TEST_DF (date date, its varchar(15), c_id double, Type varchar(20) DEFAULT 'criteria',
    BP_Hi double, BP_Lo double, BP_Last double, PPP double, PPP4 double, PPP13 double, PPP26 double, PPP39 double,
    PPP52 double, RANK1 double, RANK4 double, RANK13 double, RANK26 double, RANK39 double, RANK52 double,
    KEY (c_id), KEY (date), KEY (its, date)) ENGINE=MYISAM;
  SET STATEMENT max_recursive_iterations = 100000 FOR
  INSERT INTO E_TEST_DF (date, its, c_id, BP_Hi, BP_Lo, BP_Last, PPP, PPP4, PPP13, PPP26, PPP39, PPP52,
      RANK1, RANK4, RANK13, RANK26, RANK39, RANK52)
    WITH RECURSIVE kept AS (SELECT c_id, its, MIN(date) date FROM tmp_eTestDF_src GROUP BY c_id, its
      UNION ALL SELECT n.c_id, n.its, n.nxt FROM kept k INNER JOIN tmp_eTestDF_next n
        ON n.c_id = k.c_id AND n.its = k.its AND n.date = k.date WHERE n.nxt IS NOT NULL)
    SELECT s.date, s.its, s.c_id, s.BP_Hi, s.BP_Lo, s.BP_Last, s.PPP, s.PPP4, s.PPP13, s.PPP26, s.PPP39, s.PPP52,
      s.RANK1, s.RANK4, s.RANK13, s.RANK26, s.RANK39, s.RANK52
    FROM kept k INNER JOIN tmp_eTestDF_src s ON s.c_id = k.c_id AND s.its = k.its AND s.date = k.date;
  DROP TABLE tmp_eTestDF_src, tmp_eTestDF_next;
END //
CREATE PROCEDURE eTestDayFilter(IN days int)
BEGIN
  CALL eTestDayFilterFrom('E_TEST', days);
END //
CREATE PROCEDURE eTestDayFilter_WN(IN days int)
BEGIN
  CALL eTestDayFilterFrom('E_TEST_WN', days);
END //

-- Baseline: every ticker of TMP_CALC_RANK on each date with a criteria entry, as c_id cid.
CREATE PROCEDURE eTestUniversal(IN cid double)
BEGIN
  INSERT INTO E_TEST_DF (date, its, c_id, Type, BP_Hi, BP_Lo, BP_Last, PPP, PPP4, PPP13, PPP26, PPP39, PPP52,
      RANK1, RANK4, RANK13, RANK26, RANK39, RANK52)
    SELECT t2.date, t2.its, cid, 'all tickers', t2.BP_Hi, t2.BP_Lo, t2.BP_Last, t2.PPP, t2.PPP4, t2.PPP13, t2.PPP26,
      t2.PPP39, t2.PPP52, t2.RANK1, t2.RANK4, t2.RANK13, t2.RANK26, t2.RANK39, t2.RANK52
    FROM (SELECT DISTINCT date FROM E_TEST_DF WHERE Type = 'criteria') t1 INNER JOIN TMP_CALC_RANK t2 ON t2.date = t1.date;
END //
CREATE PROCEDURE eTestUniversal_WN(IN cid double)
BEGIN
  CALL eTestUniversal(cid);
END //

-- Baseline: each distinct ticker and date of the criteria entries, as c_id cid.
CREATE PROCEDURE eTestuniversalQuery(IN cid double)
BEGIN
  INSERT INTO E_TEST_DF (date, its, c_id, Type, BP_Hi, BP_Lo, BP_Last, PPP, PPP4, PPP13, PPP26, PPP39, PPP52,
      RANK1, RANK4, RANK13, RANK26, RANK39, RANK52)
    SELECT DISTINCT date, its, cid, 'all entries', BP_Hi, BP_Lo, BP_Last, PPP, PPP4, PPP13, PPP26, PPP39, PPP52,
      RANK1, RANK4, RANK13, RANK26, RANK39, RANK52
    FROM E_TEST_DF WHERE Type = 'criteria';
END //
CREATE PROCEDURE eTestuniversalQuery_WN(IN cid double)
BEGIN
  CALL eTestuniversalQuery(cid);
END //

-- Per c_id, and per c_id and calendar year: last entry date, number of entries and the averages.
CREATE PROCEDURE eTestEntryReports()
BEGIN
  DROP TABLE IF EXISTS tmp_EntryReport_ID;
  CREATE TABLE tmp_EntryReport_ID ENGINE=MYISAM
    SELECT c_id, Type, MAX(date) date, COUNT(*) trades, AVG(PPP) PPP, AVG(PPP4) PPP4, AVG(PPP13) PPP13,
      AVG(PPP26) PPP26, AVG(PPP39) PPP39, AVG(PPP52) PPP52, AVG(RANK1) RANK1, AVG(RANK4) RANK4, AVG(RANK13) RANK13,
      AVG(RANK26) RANK26, AVG(RANK39) RANK39, AVG(RANK52) RANK52
    FROM E_TEST_DF GROUP BY c_id, Type;
  DROP TABLE IF EXISTS tmp_EntryReport_year;
  CREATE TABLE tmp_EntryReport_year ENGINE=MYISAM
    SELECT c_id, Type, MAX(date) date, COUNT(*) trades, AVG(PPP) PPP, AVG(PPP4) PPP4, AVG(PPP13) PPP13,
      AVG(PPP26) PPP26, AVG(PPP39) PPP39, AVG(PPP52) PPP52, AVG(RANK1) RANK1, AVG(RANK4) RANK4, AVG(RANK13) RANK13,
      AVG(RANK26) RANK26, AVG(RANK39) RANK39, AVG(RANK52) RANK52
    FROM E_TEST_DF GROUP BY c_id, Type, YEAR(date);
END //
CREATE PROCEDURE eTestEntryReports_WN()
BEGIN
  CALL eTestEntryReports();
END //

CREATE PROCEDURE eTestC_IdAutoSelect(IN minRank double)
BEGIN
  DROP TABLE IF EXISTS tmp_c_id_autoselect;
  CREATE TABLE tmp_c_id_autoselect (c_id double NOT NULL, PRIMARY KEY (c_id)) ENGINE=MYISAM
    SELECT c_id FROM tmp_EntryReport_ID WHERE RANK52 >= minRank;
END //
CREATE PROCEDURE eTestC_IdAutoSelect_WN(IN minRank double)
BEGIN
  CALL eTestC_IdAutoSelect(minRank);
END //

-- The exit of each entry of a selected c_id for stop loss sl 1..4 and trailing stop tl 1..4, by the
-- walk of Portfolio.getSaleDateIfMoreThan1Year over the entry row (k = 0) and at most 52 rows after
-- it: hhv is the highest of the entry price and the highs so far; llv restarts at the last price
-- on each new high and else follows the lows. The first row where (llv-hhv)/hhv is under the tl
-- percent or (llv-entry)/entry under the sl percent exits at its low (hp = k). Else the last row
-- walked gives gl from its last price, with hp = k when the ticker's data ends first and 53 when
-- all 52 weeks pass (createPortFolio walks on in Java).
CREATE PROCEDURE sl_tradeReport_4x4()
BEGIN
  DROP TABLE IF EXISTS tmp_sl_entry;
  CREATE TABLE tmp_sl_entry (KEY (row)) ENGINE=MYISAM
    SELECT DISTINCT e.c_id, s.row, s.date, s.its, s.bp_last FROM E_TEST_DF e
    INNER JOIN tmp_c_id_autoselect a ON a.c_id = e.c_id INNER JOIN slctslc_4x4 s ON s.its = e.its AND s.date = e.date;
  DROP TABLE IF EXISTS tmp_sl_walk;
  CREATE TABLE tmp_sl_walk (KEY (row, k)) ENGINE=MYISAM
    SELECT row, k, bp_lo, bp_last, entry, hhv,
      IF(grp = 0, LEAST(entry, MIN(v) OVER (PARTITION BY row, grp ORDER BY k)), MIN(v) OVER (PARTITION BY row, grp ORDER BY k)) llv
    FROM (SELECT row, k, bp_lo, bp_last, entry, GREATEST(prev, bp_hi) hhv, IF(bp_hi > prev, bp_last, bp_lo) v,
        SUM(bp_hi > prev) OVER (PARTITION BY row ORDER BY k) grp
      FROM (SELECT e.row, t.row - e.row k, t.bp_hi, t.bp_lo, t.bp_last, e.bp_last entry,
          GREATEST(e.bp_last, COALESCE(MAX(t.bp_hi) OVER (PARTITION BY e.row ORDER BY t.row
            ROWS BETWEEN UNBOUNDED PRECEDING AND 1 PRECEDING), e.bp_last)) prev
        FROM (SELECT DISTINCT row, its, bp_last FROM tmp_sl_entry) e
        INNER JOIN slctslc_4x4 t ON t.its = e.its AND t.row BETWEEN e.row AND e.row + 52) w1) w2;
  -- per entry row: the last k walked and the first k under each sl and each tl percent
  DROP TABLE IF EXISTS tmp_sl_first;
  CREATE TABLE tmp_sl_first ENGINE=MYISAM
    SELECT row, MAX(k) mk,
      MIN(IF((llv - entry) / entry < -0.03e0, k, NULL)) fs1, MIN(IF((llv - entry) / entry < -0.07e0, k, NULL)) fs2,
      MIN(IF((llv - entry) / entry < -0.12e0, k, NULL)) fs3, MIN(IF((llv - entry) / entry < -0.15e0, k, NULL)) fs4,
      MIN(IF((llv - hhv) / hhv < -0.07e0, k, NULL)) ft1, MIN(IF((llv - hhv) / hhv < -0.12e0, k, NULL)) ft2,
      MIN(IF((llv - hhv) / hhv < -0.17e0, k, NULL)) ft3, MIN(IF((llv - hhv) / hhv < -0.22e0, k, NULL)) ft4
    FROM tmp_sl_walk GROUP BY row;
  DROP TABLE IF EXISTS tmp_sl_exit;
  CREATE TABLE tmp_sl_exit (KEY (row)) ENGINE=MYISAM
    SELECT x.row, x.sl, x.tl, IF(x.tk IS NULL AND x.mk = 52, 53, w.k) hp,
      (IF(x.tk IS NULL, w.bp_last, w.bp_lo) - w.entry) / w.entry gl
    FROM (SELECT f.row, f.mk, s.seq sl, t.seq tl,
        NULLIF(LEAST(COALESCE(CASE s.seq WHEN 1 THEN fs1 WHEN 2 THEN fs2 WHEN 3 THEN fs3 ELSE fs4 END, 99),
          COALESCE(CASE t.seq WHEN 1 THEN ft1 WHEN 2 THEN ft2 WHEN 3 THEN ft3 ELSE ft4 END, 99)), 99) tk
      FROM tmp_sl_first f, seq_1_to_4 s, seq_1_to_4 t) x
    INNER JOIN tmp_sl_walk w ON w.row = x.row AND w.k = COALESCE(x.tk, x.mk);
  INSERT IGNORE INTO sl_tradereport_4x4
    SELECT e.c_id, e.row, e.date, e.its, e.bp_last,
      MAX(IF(sl = 1 AND tl = 1, gl, NULL)), MAX(IF(sl = 1 AND tl = 1, hp, NULL)), MAX(IF(sl = 1 AND tl = 2, gl, NULL)), MAX(IF(sl = 1 AND tl = 2, hp, NULL)),
      MAX(IF(sl = 1 AND tl = 3, gl, NULL)), MAX(IF(sl = 1 AND tl = 3, hp, NULL)), MAX(IF(sl = 1 AND tl = 4, gl, NULL)), MAX(IF(sl = 1 AND tl = 4, hp, NULL)),
      MAX(IF(sl = 2 AND tl = 1, gl, NULL)), MAX(IF(sl = 2 AND tl = 1, hp, NULL)), MAX(IF(sl = 2 AND tl = 2, gl, NULL)), MAX(IF(sl = 2 AND tl = 2, hp, NULL)),
      MAX(IF(sl = 2 AND tl = 3, gl, NULL)), MAX(IF(sl = 2 AND tl = 3, hp, NULL)), MAX(IF(sl = 2 AND tl = 4, gl, NULL)), MAX(IF(sl = 2 AND tl = 4, hp, NULL)),
      MAX(IF(sl = 3 AND tl = 1, gl, NULL)), MAX(IF(sl = 3 AND tl = 1, hp, NULL)), MAX(IF(sl = 3 AND tl = 2, gl, NULL)), MAX(IF(sl = 3 AND tl = 2, hp, NULL)),
      MAX(IF(sl = 3 AND tl = 3, gl, NULL)), MAX(IF(sl = 3 AND tl = 3, hp, NULL)), MAX(IF(sl = 3 AND tl = 4, gl, NULL)), MAX(IF(sl = 3 AND tl = 4, hp, NULL)),
      MAX(IF(sl = 4 AND tl = 1, gl, NULL)), MAX(IF(sl = 4 AND tl = 1, hp, NULL)), MAX(IF(sl = 4 AND tl = 2, gl, NULL)), MAX(IF(sl = 4 AND tl = 2, hp, NULL)),
      MAX(IF(sl = 4 AND tl = 3, gl, NULL)), MAX(IF(sl = 4 AND tl = 3, hp, NULL)), MAX(IF(sl = 4 AND tl = 4, gl, NULL)), MAX(IF(sl = 4 AND tl = 4, hp, NULL))
    FROM tmp_sl_entry e INNER JOIN tmp_sl_exit x ON x.row = e.row GROUP BY e.c_id, e.row;
END //
CREATE PROCEDURE sl_tradeReport_4x4_WN()
BEGIN
  CALL sl_tradeReport_4x4();
END //

-- Per selected c_id of this run and sltl '11'..'44': last entry date, trades, average gl in percent
-- and average weeks held.
CREATE PROCEDURE c_id_sltl_tradeReport_4x4()
BEGIN
  DROP TABLE IF EXISTS tmp_c_id_sltl_tradeReport;
  CREATE TABLE tmp_c_id_sltl_tradeReport ENGINE=MYISAM
    SELECT e.c_id, MAX(e.date) date, COUNT(*) trades, CONCAT(x.sl, x.tl) sltl, AVG(x.gl) * 100 `Gain Loss`,
      AVG(x.hp) `Weeks Held`
    FROM tmp_sl_entry e INNER JOIN tmp_sl_exit x ON x.row = e.row GROUP BY e.c_id, x.sl, x.tl;
END //
CREATE PROCEDURE c_id_sltl_tradeReport_4x4_WN()
BEGIN
  CALL c_id_sltl_tradeReport_4x4();
END //
DELIMITER ;

-- Procedure o_wk_cboe: the weekly averages of o_cboe
DELIMITER //
DELIMITER ;

-- Procedure financials: a ticker's financial statement lines
DELIMITER //
CREATE PROCEDURE financials(IN ticker varchar(15))
BEGIN
  SELECT header, value FROM financials_data WHERE its = ticker ORDER BY line;
END //
DELIMITER ;
