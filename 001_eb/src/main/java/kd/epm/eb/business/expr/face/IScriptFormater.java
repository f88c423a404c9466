/*
 * Contract for reformatting a formula script; parse failures surface as ParseException.
 */
package kd.epm.eb.business.expr.face;

import kd.epm.eb.business.expr.ParseException;

public interface IScriptFormater {

	/**
	 * 格式化公式
	 */
	public String formatScript(String script) throws ParseException;
}
