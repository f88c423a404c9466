/*
 * Builds an expression tree from a token list in postfix order, such as the list
 * ParseBase2RPN.getTokens returns. Each operand token is pushed onto a stack. Each operator pops
 * two entries, wraps them in a BinaryExpr and pushes that back, so the last entry on top is the
 * root.
 */
package kd.epm.eb.business.expr.parse;

import java.util.List;
import java.util.Stack;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractExpr;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.AbstractOper;

public class ExprParse {

	private final List<?> tokens;

	public ExprParse(List<?> tokens) {
		super();
		this.tokens = tokens;
	}

	/**
	 * 语法分析器
	 * 
	 * @return
	 * @throws ParseException
	 */
	public IExpress parse() throws ParseException {
		// A null or empty token list gives null rather than an exception.
		if (tokens == null || tokens.isEmpty()) {
			return null;
		}
		Stack<IExpress> stack = new Stack<IExpress>();
		int size = tokens.size();
		for (int i = 0; i < size; i++) {
			Object obj = tokens.get(i);
			// Operators are tested first; a token that is neither an AbstractOper nor one of the
			// expression types below is skipped.
			if (obj instanceof AbstractOper) {
				buildBinaryOp(stack, (AbstractOper) obj);
			} else if (obj instanceof FunctionExpr) {
				FunctionExpr funExpr = (FunctionExpr) obj;
				stack.push(funExpr);
			} else if (obj instanceof MemberExpr) {
				MemberExpr memExpr = (MemberExpr) obj;
				stack.push(memExpr);
			} else if (obj instanceof AbstractExpr) {
				AbstractExpr calcExpr = (AbstractExpr) obj;
				stack.push(calcExpr);
			}
		}
		// Only the top entry is returned, so a single operand such as [5] is itself the result; an
		// operator with fewer than two entries below it makes Stack.pop throw EmptyStackException.
		return stack.pop();
	}

	private void buildBinaryOp(Stack<IExpress> stack, AbstractOper operType) {
		BinaryExpr be = new BinaryExpr(operType);
		// The right operand is popped first because it was pushed last: tokens a b - give left a
		// and right b, that is a - b.
		be.setRight(stack.pop());
		be.setLeft(stack.pop());
		stack.push(be);
	}

}
