/*
 * Node for a two-operand operator, assignment included, that holds a left and a right expression
 * and renders, evaluates and checks them. The text forms (toString, toOlap, getShowString,
 * toPanel) share one bracketing rule, based on OperationType.comparePRI between this operator and
 * a child BinaryExpr's operator. init must run before doCalc: it initialises both children, builds
 * the cache key from theirs and fetches the calculator for the operator text, which doCalc applies
 * to the args pair. For assignments the left side is the target, so doCheck requires a member item
 * there and checkRuleEnlarge skips it.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.AbstractOper;
import kd.epm.eb.business.expr.oper.AddOper;
import kd.epm.eb.business.expr.oper.OperationType;
import kd.epm.eb.business.expr.oper.OrOper;
import kd.epm.eb.business.expr.utils.ExprUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;

import org.apache.commons.lang3.StringUtils;

public class BinaryExpr extends OperationExpr {
	/**
	 * The left expression
	 */
	private IExpress left = null;

	/**
	 * The right expression
	 */
	private IExpress right = null;
	
	/**
	 * Set by init and used by doCalc; null until init has run.
	 */
	private FunCalc funCalc;
	
	/**
	 * Holds {left, right}. It is built on the first init only, so later setLeft or setRight calls
	 * do not change what doCalc evaluates.
	 */
	IExpress[] args;

	private String cacheKey;
	
	/**
	 * Cached result of getShowString, filled on its first call.
	 */
	private String showString;

	/**
	 * Get the left expression
	 * @return left expression
	 */
	public IExpress getLeft() {
		return left;
	}

	/**
	 * Set the left expression
	 * @param left expression
	 */
	public void setLeft(IExpress left) {
		this.left = left;
	}

	/**
     * Get the right expression
	 * @return right expression
	 */
	public IExpress getRight() {
		return right;
	}

	/**
	 * Set the right expression
	 * @param right expression
	 */
	public void setRight(IExpress right) {
		this.right = right;
	}

	/**
	 * The operator is fixed at construction; operands are attached afterwards through setLeft and
	 * setRight.
	 */
	public BinaryExpr(AbstractOper operType) {
		super(operType);
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		if (this.left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) this.left;
			// The left child is bracketed only when comparePRI is positive; the right child below
			// is also bracketed when it returns 0. So if it returns 0 for the same operator,
			// (a-b)-c prints as a-b-c while a-(b-c) keeps its brackets.
			if (OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID()) > 0) {
				str.append("(" + this.left.toString() + ")");
			} else {
				str.append(this.left.toString());
			}
		} else {
			str.append(this.left.toString());
		}
		str.append(getOperType().getOper());
		if(getOperType().getSID() == OperationType.ASSIGNMENT_OP) {
			// right operand is appended without parentheses
			str.append(this.right.toString());
		}else if (this.right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) this.right;
			if (OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID()) >= 0) {
				str.append("(" + this.right.toString() + ")");
			} else {
				str.append(this.right.toString());
			}
		} else {
			str.append(this.right.toString());
		}
		return str.toString();
	}
	/**
	 * Generate expression text related to Olap and output
	 */
	@Override
	public String toOlap(){
		// Both operands are required here; either being null ends in a KDBizException with an
		// empty message.
		if(left == null || right == null){
			throw new KDBizException("");
		}
		StringBuilder str = new StringBuilder();
		if (this.left instanceof BinaryExpr) {
			BinaryExpr _left = (BinaryExpr) this.left;
			if (OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID()) > 0) {
				str.append("(").append(this.left.toOlap()).append(")");
			} else {
				str.append(this.left.toOlap());
			}
		} else {
			str.append(this.left.toOlap());
		}
		str.append(getOperType().getOper());
		if(getOperType().getSID() == OperationType.ASSIGNMENT_OP) {
			// right operand is appended without parentheses
			str.append(this.right.toOlap());
		}else if (this.right instanceof BinaryExpr) {
			BinaryExpr _right = (BinaryExpr) this.right;
			if (OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID()) >= 0) {
				str.append("(").append(this.right.toOlap()).append(")");
			} else {
				str.append(this.right.toOlap());
			}
		} else {
			str.append(this.right.toOlap());
		}
		return str.toString();
	}

	@Override
	public Object doCalc(Evaluator evaluator) {
		// funCalc is null until init runs, so calling this first throws a NullPointerException.
		return funCalc.calc(evaluator, args);
	}


	@Override
	public Type getReturnType() {
	    return super.getReturnType();
	}

	@Override
	public void init(Evaluator evaluator) {
	    if(args == null) {
	        args = new IExpress[] {left,right};
	    }
		// Children are initialised first because function and binary children only set their cache
		// keys during their own init, and the next line reads them.
		for (IExpress arg : args) {
			arg.init(evaluator);
		}
		// Example: children with keys A and B under operator + give the key A+B.
		cacheKey = left.getCacheKey() + getOperType().getOper() + right.getCacheKey();
		funCalc = evaluator.getFunCalc(getOperType().getOper(), args);
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {

	    List<ExprPanel> panels = Lists.newLinkedList();
		boolean leftAddParenthesis = false;
		boolean rightAddParenthesis = false;
        if (this.left instanceof BinaryExpr) {
            BinaryExpr _left = (BinaryExpr) this.left;
            leftAddParenthesis = OperationType.comparePRI(getOperType().getSID(), _left.getOperType().getSID()) > 0;
        }
        if(getOperType().getSID() != OperationType.ASSIGNMENT_OP) {
            if (this.right instanceof BinaryExpr) {
                BinaryExpr _right = (BinaryExpr) this.right;
                rightAddParenthesis = OperationType.comparePRI(getOperType().getSID(), _right.getOperType().getSID()) >= 0;
            }
        }

		// Add and or are drawn in prefix form with unbracketed operands, so a+b becomes +(a,b).
		// Other operators are drawn infix with the bracketing flags computed above.
		if(getOperType() instanceof AddOper || getOperType() instanceof OrOper) {
            ExprUtils.appendStringPanel(env,panels, getOperType().getOper());
            ExprUtils.appendStringPanel(env,panels, "(");
            ExprUtils.appendPartPanel(env,panels,false, left);
            ExprUtils.appendStringPanel(env,panels, ",");
            ExprUtils.appendPartPanel(env,panels,false, right);
            ExprUtils.appendStringPanel(env,panels, ")");
		}
		else {
            ExprUtils.appendPartPanel(env,panels, leftAddParenthesis, left);
            ExprUtils.appendStringPanel(env, panels, getOperType().getOper());
            ExprUtils.appendPartPanel(env,panels, rightAddParenthesis, right);
		}
		return panels;

	}

	@Override
	public void setPojo(FormulaPojo pojo) {
		// The pojo is passed to both operands, so both must be non-null.
		left.setPojo(pojo);
		right.setPojo(pojo);
	}

	@Override
	public String getCacheKey() {
		return cacheKey;
	}

	@Override
	public String getShowString(Evaluator evaluator) {
        // The text is built once and then returned as stored, ignoring the evaluator of later
        // calls; an empty result is rebuilt on each call.
        if(StringUtils.isEmpty(showString)) {
            StringBuilder str = new StringBuilder();
            if (this.left instanceof BinaryExpr
                    && OperationType.comparePRI(getOperType().getSID(),
                            ((BinaryExpr) this.left).getOperType().getSID()) > 0) {
                str.append("(").append(this.left.getShowString(evaluator)).append(")");
            } else {
                str.append(this.left.getShowString(evaluator));
            }
            str.append(getOperType().getOper());
            if (getOperType().getSID() == OperationType.ASSIGNMENT_OP) {
                // right operand is appended without parentheses
                str.append(this.right.getShowString(evaluator));
            } else if (this.right instanceof BinaryExpr
                    && OperationType.comparePRI(getOperType().getSID(),
                            ((BinaryExpr) this.right).getOperType().getSID()) >= 0) {
                str.append("(").append(this.right.getShowString(evaluator)).append(")");
            } else {
                str.append(this.right.getShowString(evaluator));
            }
            showString = str.toString();
        }
        return showString;
    }

	/**
	 * An assignment needs a member item on its left; the items of its right side are what the
	 * rule depends on.
	 */
	@Override
	public void doCheck(CheckEnvironment environment) {
		// For an assignment, the member check of the left item replaces its normal doCheck. Other
		// operators check the left side only when it is present.
		if (getOperType().getSID() == OperationType.ASSIGNMENT_OP) {
			if (!(left instanceof MdxMemberExpr)) {
				throw new ParseException("the left side of a rule must be a member item: " + left);
			}
			((MdxMemberExpr) left).checkItem(environment);
		} else if (left != null) {
			left.doCheck(environment);
		}
		if (right != null) {
			right.doCheck(environment);
		}
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		Set<String> dims = new HashSet<>(4);
		// The assignment target contributes no dimensions; the result is the union of the
		// dimensions from the remaining operands.
		if (getOperType().getSID() != OperationType.ASSIGNMENT_OP && left != null) {
			dims.addAll(left.checkRuleEnlarge(evaluator));
		}
		if (right != null) {
			dims.addAll(right.checkRuleEnlarge(evaluator));
		}
		return dims;
	}
}
