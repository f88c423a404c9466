package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A metric member of a row or column partition, with how its values are shown: decimal places and sign.
 */
public interface IMetricDimMmeber extends IDimensionMember {

    int getDecimalnum();

    void setDecimalnum(int decimalnum);

    /**
     * The sign setting is a plain string; the default implementation keeps it as given, null
     * included.
     */
    String getSign();

    void setSign(String sign);
}
