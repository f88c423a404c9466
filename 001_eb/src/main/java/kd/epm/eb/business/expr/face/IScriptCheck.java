/*
 * Contract for checking whether a formula script string is valid.
 */
package kd.epm.eb.business.expr.face;

public interface IScriptCheck {
	
	/**
	 * 验证脚本是否合法
	 */
	public boolean check(String script);

}
