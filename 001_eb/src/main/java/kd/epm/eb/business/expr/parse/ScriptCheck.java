/*
 * Script check whose check returns false for every input, touching neither argument.
 */
package kd.epm.eb.business.expr.parse;

import java.util.List;

import kd.epm.eb.business.expr.face.IScriptCheck;

public class ScriptCheck extends BaseScriptCheck {

	@Override
	public boolean check(String script, List<IScriptCheck> checks) {
		return false;
	}

}
