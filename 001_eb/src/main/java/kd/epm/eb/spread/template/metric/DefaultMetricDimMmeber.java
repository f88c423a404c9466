/*
 * Adds decimal places and a sign to the plain template member. With only the implicit no-argument
 * constructor, every field, inherited ones included, is set through setters; decimalnum starts at
 * 0 and sign at null.
 */
package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.DefaultDimMember;

public class DefaultMetricDimMmeber extends DefaultDimMember implements IMetricDimMmeber {

    private static final long serialVersionUID = 1L;

    private int decimalnum;
    private String sign;

    @Override
    public int getDecimalnum() {
        return decimalnum;
    }

    @Override
    public void setDecimalnum(int decimalnum) {
        this.decimalnum = decimalnum;
    }

    @Override
    public String getSign() {
        return sign;
    }

    @Override
    public void setSign(String sign) {
        this.sign = sign;
    }
}
