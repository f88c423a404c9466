/*
 * Parses a whole script into one expression tree per statement, in order. Block comments are
 * removed, Parse2Expr splits the text at semicolons outside braces, and one Parse2RPN turns each
 * statement into postfix tokens and then into a tree. The parser can be reused because each parse
 * clears its stacks. A ParseException from any statement ends the whole call.
 */
package kd.epm.eb.business.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.face.IParse;
import kd.epm.eb.business.expr.face.IScriptFormater;

/**
 * 执行脚本解析
 * 
 */
public class ScriptParseUtils {

	private IScriptFormater formater = new ScriptFormater();

	public ScriptParseUtils() {
	}

	/**
	 * 格式化并解析脚本 解析成逆波兰表达式节点列表
	 * 
	 * @param script
	 * @return
	 * @throws ParseException
	 */
	public List<IExpress> prase(String script) throws ParseException {
		List<IExpress> expres = new ArrayList<IExpress>(16);
		// A null or blank script gives an empty list, not null.
		if (script == null || script.trim().length() == 0) {
			return expres;
		}
		// 脚本格式化
		String _foramtStr = formater.formatScript(script);

		// 表达式解析器
		List<String> scripts = new ArrayList<String>();
		Parse2Expr parse = new Parse2Expr();
		// 脚本按语句解析为语句列表
		parse.parse(_foramtStr);
		scripts.addAll(parse.getExprs());
		String _script = null;
		IParse parse2rpn = new Parse2RPN();
		// 循环解析成逆波兰表达式节点列表
		int jn = scripts.size();
		for (int j = 0; j < jn; j++) {
			_script = scripts.get(j);
			parse2rpn.parse(_script);
			// getExpr must be read here, before the next parse clears the shared token stack.
			expres.add(parse2rpn.getExpr());
		}
		return expres;
	}

}
