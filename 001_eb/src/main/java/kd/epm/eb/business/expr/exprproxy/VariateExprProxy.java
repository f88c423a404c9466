/*
 * Recognises a variable reference written as VAR:[name] and builds a VariateExpr holding the text
 * between the brackets; any other input gives null.
 */
package kd.epm.eb.business.expr.exprproxy;

import kd.epm.eb.business.expr.expr.VariateExpr;

/**
 * 变量表达式
 * VAR:[DAYS_MONTH]
 */
@Deprecated
public class VariateExprProxy {

	   /**
	    * 验证是否为变量表达式
	    */
	   public static boolean check(final String variateStr) {
		   VariateExpr expr = get(variateStr);
		   return expr != null;
	   }
	   
	   
	   /**
	    * 返回实例化对象
	    */
	   public static VariateExpr get(final String variateStr) {
		   if(variateStr == null) {
			   return null;
		   }
		   
		   final String _variateStr = variateStr.trim();
		   final String varKey = "VAR:[";
		   if(_variateStr.length() == 0
				   || !_variateStr.startsWith(varKey) 
				   || !_variateStr.endsWith("]")){
               return null;	   
		   }
		   
		   // The untrimmed string is passed on, and parse trims it again.
		   return parse(variateStr);
	   }

	/**
	 * 转换实例
	 */
	private static VariateExpr parse(final String variateStr) {
		if (variateStr == null) {
			return null;
		}

		final String _variateStr = variateStr.trim();
 
		final VariateExpr expr = new VariateExpr();
		// The input has passed the prefix and suffix checks in get, so it holds both "VAR:[" and a
		// final "]" and these substring bounds stay valid.
		expr.setName(_variateStr.substring("VAR:[".length(), _variateStr.length() - 1));

		return expr;
	}
}
