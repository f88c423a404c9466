package kd.epm.eb.business.expr.parse;

import java.util.List;

import kd.epm.eb.business.expr.face.IScriptCheck;

/**
 * Base for script syntax checks; check reports whether the script passes and fills the given list
 * with the problems found.
 */
public abstract class BaseScriptCheck {

	/**
	 * 脚本语法检查
	 * 
	 * @param script
	 * @param checkErrors
	 * @return
	 */
	public abstract boolean check(String script, List<IScriptCheck> checkErrors);

}
