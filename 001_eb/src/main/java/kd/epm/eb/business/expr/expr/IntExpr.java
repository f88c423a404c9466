/*
 * Integer constant node holding a BigInteger, evaluated as a BigDecimal and reported as Number.
 * Its text, OLAP text and cache key are all the decimal digits of the value, or empty when no
 * value is set.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.utils.ExprUtils;

/**
 * Integer expression
 */
public class IntExpr extends AbstractExpr {

	private BigInteger value = null;

	/**
	 * Get the value type value
	 * @return Integer type
	 */
	public BigInteger getValue() {
		return value;
	}

	/**
	 * Set the value type
	 * @param value integer type
	 */
	public void setValue(BigInteger value) {
		this.value = value;
	}

	public IntExpr() {
		super();
	}

	public IntExpr(BigInteger value) {
		super();
		this.value = value;
	}

	@Override
	public String toString() {
		if(value != null) {
			return value.toString();
		}
		// A null value yields empty text, which is also the cache key.
		return "";
	}
	/**
	 * Generate Olap-related expression text
	 */
	@Override
	public String toOlap(){
		if(value != null) {
			return value.toString();
		}
		return "";
	}

	/**
	 * Evaluates to a BigDecimal of scale 0, so 42 becomes 42 with no fraction digits.
	 */
	@Override
	public Object doCalc(Evaluator evaluator) {
		// A null value fails here.
		return new BigDecimal(value);
	}

	@Override
	public String getCacheKey() {
		return toString();
	}

	@Override
	public Type getReturnType() {
		return Type.Number;
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		// Unlike toString, a null value throws here.
		ExprUtils.appendStringPanel(env,panels, value.toString());
		return panels;
	}
}
