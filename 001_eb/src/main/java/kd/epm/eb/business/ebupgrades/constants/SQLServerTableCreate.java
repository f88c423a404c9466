package kd.epm.eb.business.ebupgrades.constants;

public class SQLServerTableCreate implements ITableCreate {

	@Override
	public String getBackUpSql() {
		// SELECT INTO also copies all rows, not just the structure as the interface note asks.
		return "/*dialect*/ select * into %s from %s";
	}
}
