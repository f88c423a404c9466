/*
 * Recognises a formula of the form condition ? left : right and splits it into a TernaryOperExpr.
 * get rejects blank input and anything that does not match CONDITION_KEY. parse then walks the
 * trimmed string in three passes that share one index: up to the first '?', up to the first ':'
 * outside parentheses, and on to the end. ScriptParseUtils.prase parses each piece, and any
 * parentheses left open in the condition must be closed at the end of the right part.
 */
package kd.epm.eb.business.expr.exprproxy;

import java.util.List;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractProxy;
import kd.epm.eb.business.expr.expr.TernaryOperExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;

/**
 * 三目运算符
 * ? : (三目运算符逻辑)
 * 
 ** index >= 0 ? index :90
 */
@Deprecated
public class TernaryOperProxy extends AbstractProxy{
	
	/**
	 * The whole string must match, with text before '?', between '?' and ':', and after ':'. Since
	 * '.' does not match line breaks, a multi-line formula never matches.
	 */
	public static final String CONDITION_KEY = ".+\\?.+\\:.+";
	
	/**
	 * 验证是否为三目运算符逻辑
	 * @throws ParseException
	 */
	public static boolean check(final String formulaStr) throws ParseException {
		// A ParseException thrown by parse propagates instead of turning into false.
		TernaryOperExpr expr = get(formulaStr);
		return expr != null;
	}
	
	/**
	 * 返回实例化对象
	 * @throws ParseException
	 */
	public static TernaryOperExpr get(final String formulaStr) throws ParseException {
		if(formulaStr == null || formulaStr.trim().length() == 0) {
			return null;
		}
		
		final String _formulaStr = formulaStr.trim();
		final boolean match = _formulaStr.matches(CONDITION_KEY);
    	if(!match) {
    		return null;
    	}
    	
    	return parse(_formulaStr);
	}
	 
	/**
	 * 转换实例
	 * @throws ParseException 
	 */
	@SuppressWarnings("rawtypes")
	private static TernaryOperExpr parse(final String formulaStr) throws ParseException {
		if(formulaStr == null) {
			return null;
		}
		
		int index = 0;
		final int count = formulaStr.length();
		int conBracket = 0;
		int leftBracket = 0;
		int rightBracket = 0;
    	final StringBuilder conditionStr = new StringBuilder();
    	final StringBuilder leftStr = new StringBuilder();
    	final StringBuilder rightStr = new StringBuilder();
		
    	final ScriptParseUtils  utils = new ScriptParseUtils();
		final TernaryOperExpr expr = new TernaryOperExpr(); 
		 
		for(;index < count;index++) {
			final char _char = formulaStr.charAt(index);
			if(_char == '(') {
				conBracket++;
			}
			
			if(_char == ')') {
				conBracket--;
			}
    		
			if(_char == '?') {
				break;
			}
			conditionStr.append(_char);
		}
		
		//解析条件部分
    	if(conBracket < 0) {
    		throw new ParseException("error condition express : " + conditionStr);
    	}
    	
    	// One leading character is dropped for each unclosed '('. For "(a>0?1:2)" the condition
    	// text is "(a>0", conBracket is 1, and "a>0" is parsed. A null or empty result leaves the
    	// condition unset.
    	List<IExpress> exprs = utils.prase(conditionStr.substring(conBracket).trim());
        if(exprs != null && !exprs.isEmpty()) {
        	IExpress iExpress = exprs.get(0);
        	if(iExpress == null) {
        		throw new ParseException("error condition express : " + conditionStr);
        	}
        	expr.setCondition(iExpress);
        }
        
        //解析左值
        index++;//过滤 ?
        for(;index < count;index++) {
			final char _char = formulaStr.charAt(index);
			if(_char == '(') {
				leftBracket++;
			}
			
			if(_char == ')') {
				leftBracket--;
			}
    		
			// A ':' nested inside parentheses stays in the left part.
			if(leftBracket == 0 && _char == ':') {
				break;
			}
			leftStr.append(_char);
		}
        
        if(leftBracket != 0) {
    		throw new ParseException("error left express : " + leftStr);
    	}
		 
    	exprs = utils.prase(leftStr.toString().trim());
        if(exprs == null || exprs.isEmpty()) {        	  
        	throw new ParseException("error left express : " + leftStr);
        }else {
        	expr.setLefts(exprs);
        }
        
        
        //解析右值
        index++;//过滤:
        for(;index < count; index++) {
        	final char _char = formulaStr.charAt(index);
			if(_char == '(') {
				rightBracket++;
			}
			
			if(_char == ')') {
				rightBracket--;
			}
    		
			rightStr.append(_char);
		}
        
        // In the example, the right part "2)" gives rightBracket -1, which cancels conBracket 1.
        if(rightBracket + conBracket != 0) {
    		throw new ParseException("error ternary express : " + formulaStr);
    	}
		 
        // A negative rightBracket trims that many trailing characters, so "2)" becomes "2".
        exprs = utils.prase(rightStr.substring(0,rightStr.length() + rightBracket).trim());
        if(exprs == null || exprs.isEmpty()) {        	  
        	throw new ParseException("error right express : " + rightStr);
        }else {
        	expr.setRights(exprs);
        }
        
		return expr;
	}

}
