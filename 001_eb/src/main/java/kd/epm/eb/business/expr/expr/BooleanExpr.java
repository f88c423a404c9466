/*
 * Constant true/false node that evaluates to its value and renders it as true/false in text, cache
 * key and panel, and as 1/0 in OLAP text.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.utils.ExprUtils;

/**
 * Bool expression
 */
public class BooleanExpr extends AbstractExpr {
	/**
	 * Defaults to true when built without an argument.
	 */
	private boolean value = true;

	public BooleanExpr() {
		super();
	}

	public BooleanExpr(boolean value) {
		super();
		this.value = value;
	}

	public BooleanExpr(String value) {
		super();
		// Only the text true, in any letter case, gives true; any other text, null included, gives
		// false.
		this.value = Boolean.parseBoolean(value);
	}

	@Override
	public String toString() {
		return value ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
	}

	@Override
	public String toOlap(){
		return value ? "1" : "0";
	}

	@Override
	public Type getReturnType() {
		return Type.Boolean;
	}

	@Override
	public Object doCalc(Evaluator evaluator) {
		return value;
	}

	@Override
	public String getCacheKey() {
		return toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		ExprUtils.appendStringPanel(env,panels, toString());
		return panels;
	}
}
