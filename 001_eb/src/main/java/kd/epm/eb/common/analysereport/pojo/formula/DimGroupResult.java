/*
 * Carries one dimension group's value and how to show it. FormulaNode reads values through
 * getToCalculateResult and writes totals back with setResult, so one object can act both as an
 * input and as a running total.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;

/**
 * 维度组的取值结果：数值（带格式、是否带单位）或成员/文本值。
 */
public class DimGroupResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object result;
    /**
     * Starts as FALSE, but the four-argument constructor stores whatever it is given, null
     * included.
     */
    private Boolean hasUnit = Boolean.FALSE;
    private DimGroupTypeEnum dimGroupType;
    private DimGroupDataFormat dataFormat;

    public DimGroupResult() {
    }

    public DimGroupResult(Object result) {
        this.result = result;
    }

    public DimGroupResult(Object result, Boolean hasUnit, DimGroupTypeEnum dimGroupType, DimGroupDataFormat dataFormat) {
        this.result = result;
        this.hasUnit = hasUnit;
        this.dimGroupType = dimGroupType;
        this.dataFormat = dataFormat;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Boolean getHasUnit() {
        return hasUnit;
    }

    public DimGroupTypeEnum getDimGroupType() {
        return dimGroupType;
    }

    public DimGroupDataFormat getDataFormat() {
        return dataFormat;
    }

    /**
     * 参与计算的数值：数值结果原样返回，可转成数字的文本按数字返回，其他（成员、空）为 null。
     */
    public BigDecimal getToCalculateResult() {
        if (result instanceof BigDecimal) {
            return (BigDecimal) result;
        }
        if (result instanceof Number) {
            // Going through toString keeps the printed digits, e.g. Integer 42 gives 42 and Double
            // 0.1 gives 0.1 rather than its exact binary value.
            return new BigDecimal(result.toString());
        }
        // Blank or whitespace-only text skips parsing and yields null; other text is trimmed
        // first, so " 12.5 " gives 12.5.
        if (result instanceof String && !((String) result).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) result).trim());
            } catch (NumberFormatException e) {
                // Text that is not a number, such as a member code, counts as having no value
                // instead of failing.
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DimGroupResult{result=" + result + ", hasUnit=" + hasUnit + ", dimGroupType=" + dimGroupType
                + ", dataFormat=" + dataFormat + '}';
    }
}
