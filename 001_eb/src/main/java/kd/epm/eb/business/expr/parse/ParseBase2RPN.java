/*
 * Holds the two stacks of an infix-to-postfix conversion. operand collects the finished postfix
 * tokens and is what getTokens returns, while operator holds pending operators. push2S1 must run
 * last to flush what is still pending.
 */
package kd.epm.eb.business.expr.parse;

import java.util.List;
import java.util.Stack;

import kd.epm.eb.business.expr.face.IParse;
import kd.epm.eb.business.expr.oper.AbstractOper;
import kd.epm.eb.business.expr.oper.OperationType;

/**
 * 表达式的逆波兰表达式解析
 * 
 */
public abstract class ParseBase2RPN implements IParse {

	/**
	 * 操作数
	 */
	private Stack<Object> operand = new Stack<Object>();

	public Stack<Object> getOperand() {
		return operand;
	}

	/**
	 * 运算符栈
	 */
	private Stack<AbstractOper> operator = new Stack<AbstractOper>();

	public Stack<AbstractOper> getOperator() {
		return operator;
	}

	/**
	 * Returns the live operand stack itself.
	 */
	@Override
	public List<Object> getTokens() {
		return operand;
	}

	protected void push2S1() {
		while (!getOperator().isEmpty()) {
			getOperand().push(getOperator().pop());
		}
	}

	protected void push2S2(AbstractOper oper) {
		getOperator().push(oper);
	}

	/**
	 * Moves pending operators to the token list until it meets a SID 1 or SID 2 entry, or one for
	 * which comparePRI(incoming, top) is positive. That entry is put back and the incoming
	 * operator is pushed; an empty stack simply takes it.
	 */
	protected void pushCheck2S2(AbstractOper oper) {
		if (oper == null) {
			return;
		}
		AbstractOper _oper = null;
		while (!getOperator().isEmpty()) {
			_oper = getOperator().pop();
			// 左括号
			if (1 == _oper.getSID()) {
				getOperator().push(_oper);
				break;
			}
			// 赋值操作或优先级更高
			if (2 == _oper.getSID() || OperationType.comparePRI(oper.getSID(), _oper.getSID()) > 0) {
				getOperator().push(_oper);
				break;
			}
			getOperand().push(_oper);
		}
		getOperator().push(oper);
	}

	/**
	 * 当读取右括号时,运算其中括号的运算
	 */
	protected void pushS22S1ByRightP() {
		// With no SID 1 entry on the stack, the whole operator stack is moved.
		AbstractOper _oper = null;
		while (!getOperator().isEmpty()) {
			_oper = getOperator().pop();
			if (1 == _oper.getSID()) {
				break;
			}
			getOperand().push(_oper);
		}
	}
}
