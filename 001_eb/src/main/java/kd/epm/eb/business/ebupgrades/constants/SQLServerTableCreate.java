package kd.epm.eb.business.ebupgrades.constants;

public class SQLServerTableCreate implements ITableCreate {

	@Override
	public String getBackUpSql() {
		// SELECT INTO with a false predicate copies only the structure, as the interface note asks.
		return "/*dialect*/ select * into %s from %s where 1 = 0";
	}
}
