/*
 * Oracle backup SQL: CREATE TABLE AS SELECT with a never-true filter copies only the columns.
 */
package kd.epm.eb.business.ebupgrades.constants;

public class OracleTableCreate implements ITableCreate {

	@Override
	public String getBackUpSql() {
		return "/*dialect*/ create table %s as select * from %s where 1 != 1";
	}
}
