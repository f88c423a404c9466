/*
 * Reuses system dimension numbers as dimension type keys, so INTERCOMPANY's number equals that of
 * SysDimensionEnum.InternalCompany.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度类型：以系统维度的编码标识。
 */
public enum DimTypesEnum {

    /** 往来组织 */
    INTERCOMPANY(SysDimensionEnum.InternalCompany.getNumber());

    private final String number;

    DimTypesEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
