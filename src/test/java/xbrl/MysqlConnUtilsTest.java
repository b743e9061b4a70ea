/*
 * Checks that MysqlConnUtils.executeQuery runs a mixed script that creates a stored procedure and
 * then calls it.
 */
package xbrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MysqlConnUtilsTest {

	@Test
	void runsAScriptThatCreatesAProcedureAndCallsIt() throws Exception {
		// The script mixes ';' and '\r' separators, and the procedure body holds its own
		// semicolons. A sum of 3 shows both inserts inside the procedure ran.
		MysqlConnUtils.executeQuery("drop table if exists tmp_conn_test; create table tmp_conn_test (n int);"
				+ "drop procedure if exists tmp1;\rCreate Procedure tmp1()\r\rBegin\r\r"
				+ "insert into tmp_conn_test values (1); insert into tmp_conn_test values (2);\rend;\r call tmp1;");
		assertEquals(3, ((Number) MysqlConnUtils.getScaler("select sum(n) from tmp_conn_test")).intValue());
		MysqlConnUtils.executeQuery("drop procedure tmp1; drop table tmp_conn_test;");
	}
}
