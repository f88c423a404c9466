/*
 * Each step pairs its position with a default caption and the form key of the page that edits it;
 * getName localizes the caption by the index.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 函数设置向导的步骤：序号（从 0 起，即在函数步骤中的下标）、名称和步骤页面。
 */
public enum FunctionStepEnum {
    /** 成员筛选 */
    MEMBERFILTER(0, "成员筛选", "eb_anarpt_memberfilter"),
    /** 排序方式 */
    SORTWAY(1, "排序方式", "eb_anarpt_sortway"),
    /** 展示设置 */
    SHOWSETTING(2, "展示设置", "eb_anarpt_showlayout");

    /**
     * Matches the step's position in the FunctionEnum step array, e.g. ORDER lists SORTWAY at
     * index 1.
     */
    private final int stepIndex;
    private final String name;
    private final String formKey;

    FunctionStepEnum(int stepIndex, String name, String formKey) {
        this.stepIndex = stepIndex;
        this.name = name;
        this.formKey = formKey;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public String getName() {
        return ResManager.loadKDString(name, "FunctionStepEnum_" + stepIndex, "epm-eb-common");
    }

    public String getFormKey() {
        return formKey;
    }
}
