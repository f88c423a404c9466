/*
 * Turns one statement into a postfix token list and, through getExpr, into an expression tree.
 * parse scans the text one character at a time in look. getOperandStr cuts out the next operand,
 * and readOperand turns it into a typed expression through the first proxy whose check accepts it.
 * readOperation maps the operator characters that follow to operator objects, placed by the stack
 * rules of ParseBase2RPN. Each parse clears both stacks first, so one instance can serve several
 * statements, but its tokens must be read before the next parse.
 */
package kd.epm.eb.business.expr.parse;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.BooleanExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FormulaExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NameExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.expr.StringExpr;
import kd.epm.eb.business.expr.expr.TernaryOperExpr;
import kd.epm.eb.business.expr.expr.VariateExpr;
import kd.epm.eb.business.expr.exprproxy.AndExprProxy;
import kd.epm.eb.business.expr.exprproxy.ConditionExpr2Proxy;
import kd.epm.eb.business.expr.exprproxy.ConditionExprProxy;
import kd.epm.eb.business.expr.exprproxy.FormulaExprProxy;
import kd.epm.eb.business.expr.exprproxy.FunctionExprProxy;
import kd.epm.eb.business.expr.exprproxy.MemberExprProxy;
import kd.epm.eb.business.expr.exprproxy.MemberGroupExprProxy;
import kd.epm.eb.business.expr.exprproxy.NumberExprProxy;
import kd.epm.eb.business.expr.exprproxy.OrExprProxy;
import kd.epm.eb.business.expr.exprproxy.TernaryOperProxy;
import kd.epm.eb.business.expr.exprproxy.VariateExprProxy;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.AddOper;
import kd.epm.eb.business.expr.oper.AssignmentOper;
import kd.epm.eb.business.expr.oper.DivOper;
import kd.epm.eb.business.expr.oper.EqualOper;
import kd.epm.eb.business.expr.oper.GreaterEqualOper;
import kd.epm.eb.business.expr.oper.GreaterThanOper;
import kd.epm.eb.business.expr.oper.LeftParentheses;
import kd.epm.eb.business.expr.oper.LessEqualOper;
import kd.epm.eb.business.expr.oper.LessthanOper;
import kd.epm.eb.business.expr.oper.LogicAndOper;
import kd.epm.eb.business.expr.oper.LogicOrOper;
import kd.epm.eb.business.expr.oper.ModOper;
import kd.epm.eb.business.expr.oper.MultiplyOper;
import kd.epm.eb.business.expr.oper.NotEqualOper;
import kd.epm.eb.business.expr.oper.SubOper;
import kd.epm.eb.business.expr.utils.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;

/**
 * 表达式的逆波兰表达式解析
 * 
 */
public class Parse2RPN extends ParseBase2RPN {

	/**
	 * Holds the trimmed text being scanned; point is the index of the next character to read, so
	 * point == length means the input is used up.
	 */
	private String formulaStr = null;

	private int length = 0;

	private int point = 0;
	/**
	 * 当前读入的字符
	 */
	private char look;

	/**
	 * 判断是运算符还是运算数
	 */
	private boolean isOperation = false;

	/**
	 * Helper that classifies characters as white space or operator characters and converts
	 * characters and text before they are examined.
	 */
	private ParseUtils utils = new ParseUtils();

	/**
	 * The text handed to the constructor, parsed by parse().
	 */
	private String script;

	/**
	 * With this constructor script stays null, so the no-argument parse() fails in init; call
	 * parse(String) instead.
	 */
	public Parse2RPN() {
	}

	public Parse2RPN(String script) {
		this.script = script;
	}

	/**
	 * Parses the text given to the constructor.
	 */
	public void parse() throws ParseException {
		parse(script);
	}

	@Override
	public void parse(String formulaStr) throws ParseException {
		init(formulaStr);
		// The converted text is used only for the ternary test and readTernary; the scan below
		// reads the field set by init, converting each character in getChar.
		formulaStr = utils.qj2bj(formulaStr);
		if (TernaryOperProxy.check(formulaStr)) {
			readTernary(formulaStr);
			//解析完三元，则表达式已经读取完
			point = length;
			// With point at length, getChar sets look to '\0', so the loop below is skipped and
			// the TernaryOperExpr is the statement's only token.
			getChar();
		}

		// Each round reads one operand, possibly empty, then at most one operator or parenthesis.
		// isOperation is set true before an operator character so that a following '-' can be read
		// as a sign, and false before a parenthesis.
		while (look != '\0') {
			readOperand();
			if (utils.isOperation(look) || look == '(' || look == ')') {
				if (utils.isOperation(look)) {
					isOperation = true;
				} else {
					isOperation = false;
				}
				// 如果是运算符，则读取运算符
				readOperation(look);
			}
		}
		// 最后将剩余的运算符放入栈1
		push2S1();
	}

	/**
	 * Never returns normally: it always throws ParseException carrying the text, which is why
	 * callers can end on it.
	 */
	public void Expected(String c) throws ParseException {
		throw new ParseException(" cannot Parse, sorry : " + c);
	}

	/**
	 * Blank or null input throws before any state changes; otherwise both stacks are cleared and
	 * the first character is loaded, so no tokens remain from an earlier statement.
	 */
	private void init(String formulaStr) throws ParseException {
		if (formulaStr == null || formulaStr.trim().length() == 0) {
			Expected(" formulaStr is null!");
		} else {
			this.formulaStr = formulaStr.trim();
			this.point = 0;
			this.length = this.formulaStr.length();
		}
		this.getOperator().clear();
		this.getOperand().clear();
		getChar();
	}

	/**
	 * Each character is converted with utils.toDBC before any comparison, so every check below
	 * sees the converted form.
	 */
	protected void getChar() {
		if (this.point == this.length) {
			this.look = (char) 0;
			return;
		}
		this.look = formulaStr.charAt(this.point++);
		this.look = utils.toDBC(this.look);
	}

	protected void SkipWhite() {
		while (utils.IsWhite(this.look)) {
			getChar();
		}
	}

	/**
	 * Consumes x and any white space after it, leaving look on the next significant character; any
	 * other character throws. Because of that skip, '= =' is read as '==' and '< >' as '<>'.
	 */
	protected void match(char x) throws ParseException {
		if (this.look != x) {
			Expected("" + x + "");
		} else {
			getChar();
			SkipWhite();
		}
	}

	/**
	 * 逆波兰表达式转换成表达式树
	 */
	@Override
	public IExpress getExpr() throws ParseException {
		// Reads the same live token stack that parse filled, so it must come after parse and
		// before the next call to it.
		ExprParse exprParse = new ExprParse(getTokens());
		return exprParse.parse();
	}

	/**
	 * Dispatches on the first character only; two-character operators are completed by the handler
	 * looking at look, and any other character is ignored here.
	 */
	protected void readOperation(char c) throws ParseException {
		if ('+' == c) {
			add();
		} else if ('-' == c) {
			sub();
		} else if ('*' == c) {
			multiply();
		} else if ('/' == c) {
			div();
		} else if ('%' == c) {
			mod();
		} else if ('=' == c) {
			assignment();
		} else if ('>' == c) {
			greaterThan();
		} else if ('<' == c) {
			lessThan();
		} else if ('(' == c) {
			leftParentheses();
		} else if (')' == c) {
			rightParentheses();
		} else if ('&' == c) {
			and();
		} else if ('|' == c) {
			or();
		} 
	}

	/**
	 * +
	 * 
	 * @throws ParseException
	 */
	protected void add() throws ParseException {
		match('+');
		pushCheck2S2(new AddOper());
	}

	/**
	 * -
	 * 
	 * @throws ParseException
	 */
	protected void sub() throws ParseException {
		match('-');
		pushCheck2S2(new SubOper());
	}

	/**
	 * *
	 * 
	 * @throws ParseException
	 */
	protected void multiply() throws ParseException {
		match('*');
		pushCheck2S2(new MultiplyOper());
	}

	/**
	 * /
	 * 
	 * @throws ParseException
	 */
	protected void div() throws ParseException {
		match('/');
		pushCheck2S2(new DivOper());
	}

	/**
	 * %
	 * 
	 * @throws ParseException
	 */
	protected void mod() throws ParseException {
		match('%');
		pushCheck2S2(new ModOper());
	}

	/**
	 * =
	 * 
	 * @throws ParseException
	 */
	protected void assignment() throws ParseException {
		match('=');
		if (look == '=') {
			equal();
		} else {
			pushCheck2S2(new AssignmentOper());
		}
	}

	/**
	 * ==
	 * 
	 * @throws ParseException
	 */
	protected void equal() throws ParseException {
		match('=');
		pushCheck2S2(new EqualOper());
	}

	/**
	 * >
	 * 
	 * @throws ParseException
	 */
	protected void greaterThan() throws ParseException {
		match('>');
		if (look == '=') {
			greaterEqual();
		} else {
			pushCheck2S2(new GreaterThanOper());
		}
	}

	/**
	 * >=
	 * 
	 * @throws ParseException
	 */
	protected void greaterEqual() throws ParseException {
		match('=');
		pushCheck2S2(new GreaterEqualOper());
	}

	/**
	 * <
	 * 
	 * @throws ParseException
	 */
	protected void lessThan() throws ParseException {
		match('<');
		if (look == '=') {
			lessEqual();
		} else if (look == '>') {
			// '<' followed by '>' is the not-equal operator, tested after '<=' so that it is not
			// read as less-than.
			notEqual();
		} else {
			pushCheck2S2(new LessthanOper());
		}
	}

	/**
	 * <=
	 * 
	 * @throws ParseException
	 */
	protected void lessEqual() throws ParseException {
		match('=');
		pushCheck2S2(new LessEqualOper());
	}

	/**
	 * <>
	 * 
	 * @throws ParseException
	 */
	protected void notEqual() throws ParseException {
		match('>');
		pushCheck2S2(new NotEqualOper());
	}

	/**
	 * &
	 * 
	 * @throws ParseException
	 */
	protected void and() throws ParseException {
		match('&');
		if (look == '&') {
			logicAnd();
		} else {
			// A single '&' is rejected with a localized message rather than read as an operator;
			// only '&&' is accepted, and likewise only '||' in or().
			throw new ParseException(
					ResManager.loadKDString("不支持&操作符，请使用逻辑与&&", "Parse2RPN_0",
							"epm-eb-business", new Object[0]));
		}
	}

	/**
	 * &&
	 * 
	 * @throws ParseException
	 */
	protected void logicAnd() throws ParseException {
		match('&');
		pushCheck2S2(new LogicAndOper());
	}

	/**
	 * |
	 * 
	 * @throws ParseException
	 */
	protected void or() throws ParseException {
		match('|');
		if (look == '|') {
			logicOr();
		} else {
			throw new ParseException(
					ResManager.loadKDString("不支持|操作符，请使用逻辑或||",
							"Parse2RPN_1", "epm-eb-business", new Object[0]));
		}
	}

	/**
	 * ||
	 * 
	 * @throws ParseException
	 */
	protected void logicOr() throws ParseException {
		match('|');
		pushCheck2S2(new LogicOrOper());
	}

	/**
	 * 读取左括号
	 * 
	 * @throws ParseException
	 */
	protected void leftParentheses() throws ParseException {
		match('(');
		// Pushed without a precedence check, so it stays on the operator stack as the stop point
		// for the matching ')'.
		push2S2(new LeftParentheses());
	}

	/**
	 * 读取右括号, 并运算括号内的运算
	 * 
	 * @throws ParseException
	 */
	protected void rightParentheses() throws ParseException {
		match(')');
		// Operators pushed since the matching '(' move to the token list, and the '(' itself is
		// dropped.
		pushS22S1ByRightP();
	}

	/**
	 * 读入一个运算数
	 * 
	 * @throws ParseException
	 */
	protected void readOperand() throws ParseException {
		// Operand kinds are tried in a fixed order and the first proxy whose check accepts the
		// text wins, so reordering these branches changes how overlapping forms are read; anything
		// unmatched becomes a NameExpr.
		SkipWhite();
		String _operand = getOperandStr();
		// An empty operand, as after '(' or a sign rewind, adds nothing and leaves isOperation as
		// it was.
		if (_operand == null || _operand.length() == 0) {
		} else {
			if (ConditionExprProxy.check(_operand)) {
				readCondition(_operand);
			} else if (ConditionExpr2Proxy.check(_operand)) {
				readCondition2(_operand);
			} else if (MemberExprProxy.check(_operand)) {
				readMember(_operand);
			} else if (MemberGroupExprProxy.check(_operand)) {
				readMemberGroup(_operand);
			} else if (AndExprProxy.check(_operand)) {
				readAnd(_operand);
			} else if (OrExprProxy.check(_operand)) {
				readOr(_operand);
			} else if (FunctionExprProxy.check(_operand)) {
				readFunction(_operand);
			} else if (VariateExprProxy.check(_operand)) {
				readVariate(_operand);
			} else if (FormulaExprProxy.check(_operand)) {
				readFormula(_operand);
			} else if (NumberExprProxy.check(_operand)) {
				readNumeric(_operand);
			}else if ("true".equalsIgnoreCase(_operand) || "false".equalsIgnoreCase(_operand)) {
				readBoolean(_operand);
			}else if (_operand.length() > 1 && _operand.startsWith("'") && _operand.endsWith("'")) {
				readString(_operand);
			} else if (MdxMemberExpr.check(_operand)) {
				// a business rule member item, MBR:[key]
				getOperand().add(MdxMemberExpr.of(_operand));
			} else {
				readName(_operand);
			}
			// After an operand, a following '-' is read as subtraction, not as a sign.
			isOperation = false;
		}
	}

	/**
	 * Leading '(' characters are consumed as operators first. Characters are then collected until
	 * an operator character appears at nesting depth zero outside quotes, or until an unopened
	 * ')'. With '*' as an operator character, 'SUM(a+b)*2' yields 'SUM(a+b)' and leaves look on
	 * '*'.
	 */
	protected String getOperandStr() throws ParseException {
		int brace = 0;
		int bracket = 0;
		int parenthes = 0;
		int strCount = 0;

		StringBuilder str = new StringBuilder();
		// 读取括号
		while (this.look == '(') {
			// 读取左括号
			if (this.look == '(') {
				leftParentheses();
			}
		}

		// The counters are still zero here, so this reduces to: an operand can start only on a
		// non-operator character.
		boolean check = brace > 0 || bracket > 0 || parenthes > 0 ? true : !utils.isOperation(this.look);
		boolean isSub=false;
		int backpoint=-1;
		// 处理负号
		if (this.look == '-' && this.isOperation) {
			check = true;
			backpoint=point;
			isSub=true;
		}
		while (check && look != '\0') {
			if (look == '(') {
				parenthes++;
			}
			if (look == ')') {
				parenthes--;
			}
			if (look == '[') {
				bracket++;
			}
			if (look == ']') {
				bracket--;
			}
			if (look == '{') {
				brace++;
			}
			if (look == '}') {
				brace--;
			}
			if (look == '"' || look == '\'') {
				strCount++;
			}
			// Any two quote marks, of either kind, close a quoted run.
			if (strCount >= 2) {
				strCount = 0;
			}
			// A closing ']' or '}' with no opener is an error; a ')' with no opener ends the
			// operand and stays unread, so it is handled as a closing parenthesis.
			if (brace < 0 || bracket < 0) {
				Expected("" + look);
			}
			if (parenthes < 0) {
				// 括号不匹配报错，这里忽略
				break;
			}
			str.append(look);

			getChar();
			check = brace > 0 || bracket > 0 || parenthes > 0 || strCount > 0 ? true : !utils.isOperation(this.look);
		}
		// Skipping white space here leaves look on the operator that follows the operand.
		SkipWhite();
		if(isSub) {
			// Only text that NumberExprProxy accepts keeps the sign; for '2*-x' the text '-x'
			// fails, so an empty operand comes back.
			if(NumberExprProxy.check(str.toString().trim())) {
				return str.toString().trim();
			}else {
				// Rewinds point and look back to the '-', so the '-' is read as
				// subtraction next.
				this.point=backpoint;
				this.look='-';
				return "";
			}
		}
		return str.toString().trim();
	}

	protected void readTernary(String functionStr) throws ParseException {
		// Each read method converts the text with its proxy and appends the result to the token
		// list; a null result from the proxy throws ParseException with the text in the message.
		TernaryOperExpr expr = TernaryOperProxy.get(functionStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error function!" + functionStr);
		}
	}

	/**
	 * 读取逻辑表达式条件
	 * 
	 * @param functionStr
	 * @throws ParseException
	 */
	protected void readCondition(String functionStr) throws ParseException {
		// Handles the form that ConditionExprProxy accepts; readCondition2 handles the
		// ConditionExpr2Proxy form, and both yield a ConditionExpr.
		ConditionExpr expr = ConditionExprProxy.get(functionStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error function!" + functionStr);
		}
	}

	/**
	 * 读取逻辑表达式条件
	 * 
	 * @param functionStr
	 * @throws ParseException
	 */
	protected void readCondition2(String functionStr) throws ParseException {
		ConditionExpr expr = ConditionExpr2Proxy.get(functionStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error function!" + functionStr);
		}
	}

	/**
	 * 读取逻辑与表达式
	 * 
	 * @param functionStr
	 * @throws ParseException
	 */
	protected void readAnd(String functionStr) throws ParseException {
		// Yields a FunctionExpr as readFunction does, but through AndExprProxy; readOr does the
		// same through OrExprProxy.
		FunctionExpr expr = AndExprProxy.get(functionStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error function!" + functionStr);
		}
	}

	/**
	 * 读取逻辑或表达式
	 * 
	 * @param functionStr
	 * @throws ParseException
	 */
	protected void readOr(String functionStr) throws ParseException {
		FunctionExpr expr = OrExprProxy.get(functionStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error function!" + functionStr);
		}
	}

	/**
	 * 将函数表达式放入输出栈
	 * 
	 * @throws ParseException
	 */
	protected void readFunction(String functionStr) throws ParseException {
		FunctionExpr funExpr = FunctionExprProxy.get(functionStr);
		if (funExpr != null) {
			getOperand().add(funExpr);
		} else {
			Expected("error function!" + functionStr);
		}
	}

	/**
	 * 读入成员表达式
	 * 
	 * @throws ParseException
	 */
	protected void readMember(String functionStr) throws ParseException {
		MemberExpr expr = MemberExprProxy.get(functionStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error function!" + functionStr);
		}
	}

	/**
	 * 读入成员组表达式
	 * 
	 * @throws ParseException
	 */
	protected void readMemberGroup(String functionStr) throws ParseException {
		MemberGroupExpr expr = MemberGroupExprProxy.get(functionStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error function!" + functionStr);
		}

	}

	/**
	 * 读取变量
	 * 
	 * @param variateStr
	 * @throws ParseException
	 */
	protected void readVariate(String variateStr) throws ParseException {
		VariateExpr expr = VariateExprProxy.get(variateStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error variate!" + variateStr);
		}
	}

	protected void readFormula(String formulaStr) throws ParseException {
		FormulaExpr expr = FormulaExprProxy.get(formulaStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error formula!" + formulaStr);
		}
	}

	/**
	 * 读取数字
	 * 
	 * @param numericStr
	 * @throws ParseException
	 */
	protected void readNumeric(String numericStr) throws ParseException {
		NumberExpr expr = NumberExprProxy.get(numericStr);
		if (expr != null) {
			getOperand().add(expr);
		} else {
			Expected("error numeric!" + numericStr);
		}
	}

	/**
	 * 读取布尔
	 * 
	 * @param booleanStr
	 * @throws ParseException
	 */
	protected void readBoolean(String booleanStr) throws ParseException {
		// No proxy is involved: readOperand has already matched true or false in any letter case,
		// and the text is passed on unchanged.
		getOperand().add(new BooleanExpr(booleanStr));
	}

	/**
	 * 读取字符串
	 * 
	 * @param stringStr
	 * @throws ParseException
	 */
	protected void readString(String stringStr) throws ParseException {
		getOperand().add(new StringExpr(stringStr));
	}
	
	/**
	 * 读取名称
	 * 
	 * @param nameStr
	 * @throws ParseException
	 */
	protected void readName(String nameStr) throws ParseException {
		// Fallback for operand text that no earlier check accepted, so it never fails.
		getOperand().add(new NameExpr(nameStr));
	}
}
