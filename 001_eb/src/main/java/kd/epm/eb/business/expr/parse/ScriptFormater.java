/*
 * Prepares script text before parsing; formatScript removes block comments and returns null or
 * blank input unchanged.
 */
package kd.epm.eb.business.expr.parse;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.face.IScriptFormater;

public class ScriptFormater implements IScriptFormater {

	@Override
	public String formatScript(String script) throws ParseException {
		if (script == null || script.trim().length() == 0) {
			return script;
		}
		script = this.removeComments(script);

		return script;
	}

	/**
	 * 移除注释
	 * 
	 * <pre>
	 * 注释可以嵌套
	 * </pre>
	 * 
	 * @param script
	 * @return
	 */
	protected String removeComments(String script) {
		if (script == null || script.trim().length() == 0) {
			return script;
		}
		StringBuilder str = new StringBuilder();
		int cnt = 0;
		int count = script.length();
		for (int index = 0; index < count; index++) {
			char _char = script.charAt(index);
			if ((index + 1) < count && _char == '/' && script.charAt(index + 1) == '*') {
				cnt++;
				index++;
			}
			if (cnt == 0) {
				str.append(_char);
			}
			if ((index + 1) < count && _char == '*' && script.charAt(index + 1) == '/') {
				cnt--;
				index++;
			}
		}
		return str.toString();
	}

}
