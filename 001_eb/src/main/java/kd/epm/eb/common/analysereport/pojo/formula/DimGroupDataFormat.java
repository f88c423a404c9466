/*
 * Format type and digit come only from the constructors and have no setters. Unit defaults to 0
 * and can be changed later.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;

/**
 * 维度组结果的显示格式：单位（金额的换算单位）、数值或比率、小数位数。
 */
public class DimGroupDataFormat implements Serializable {

    private static final long serialVersionUID = 1L;

    private int unit;
    private int digit;
    private DataFormatTypeEnum dataFormat;

    public DimGroupDataFormat(DataFormatTypeEnum dataFormat, int digit) {
        this.dataFormat = dataFormat;
        this.digit = digit;
    }

    public DimGroupDataFormat(int unit, DataFormatTypeEnum dataFormat, int digit) {
        // Delegates to the two-argument form and then sets unit, e.g. (3, RATE, 2) gives unit 3,
        // the RATE format and digit 2.
        this(dataFormat, digit);
        this.unit = unit;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getDigit() {
        return digit;
    }

    public DataFormatTypeEnum getDataFormat() {
        return dataFormat;
    }

    @Override
    public String toString() {
        // Produces text such as DimGroupDataFormat{unit=0, digit=2, dataFormat=RATE}.
        return "DimGroupDataFormat{unit=" + unit + ", digit=" + digit + ", dataFormat=" + dataFormat + '}';
    }
}
