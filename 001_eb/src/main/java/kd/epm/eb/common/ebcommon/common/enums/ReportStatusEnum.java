/*
 * Maps each stored status letter to a localized name. status() returns the raw letter, and getName
 * builds the resource key from it, such as ReportStatusEnum_A.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 费用预算表实例（eb_reportentity.reportstatus）的编制状态。
 */
public enum ReportStatusEnum {

    /** 未编制 */
    UNWEAVE("A", "未编制"),
    /** 编制中 */
    WEAVING("B", "编制中");

    private final String status;
    private final String name;

    ReportStatusEnum(String status, String name) {
        this.status = status;
        this.name = name;
    }

    public String status() {
        return status;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ReportStatusEnum_" + status, "epm-eb-common");
    }
}
