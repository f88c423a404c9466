/*
 * Carries the dimension facts a member F7 works from, built either empty or from model, dimension
 * and member entity, with view and business model set afterwards through setters. Two derived
 * checks read the fields: one for a business model and one for a system dimension.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 成员F7的基础维度信息：体系、维度、成员实体、视图和业务模型，随表单参数（Base64）传入并缓存在页面。
 */
public class BaseDataInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modelId;
    private long dimId;
    private String dimNumber;
    /** 成员所在的实体（维度成员实体或视图成员实体） */
    private String memberKey;
    /**
     * Stays 0 until setViewId is called, since neither constructor sets it.
     */
    private long viewId;
    /** 是否基础视图（直接列出维度成员） */
    private boolean baseView = true;
    /**
     * Boxed so it can be null; both null and 0 count as no business model in isExistBusModel.
     */
    private Long busModelId;

    public BaseDataInfo() {
    }

    /**
     * Leaves viewId at 0, baseView true and busModelId null.
     */
    public BaseDataInfo(long modelId, long dimId, String dimNumber, String memberKey) {
        this.modelId = modelId;
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.memberKey = memberKey;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public boolean isBaseView() {
        return baseView;
    }

    public void setBaseView(boolean baseView) {
        this.baseView = baseView;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    /** 是否带业务模型 */
    public boolean isExistBusModel() {
        // The null test must come first: comparing a null Long with 0L unboxes it and throws
        // NullPointerException.
        return busModelId != null && busModelId != 0L;
    }

    /** 是否系统预置维度 */
    public boolean isSysDim() {
        // A null dimension number returns false without calling SysDimensionEnum.include.
        return dimNumber != null && SysDimensionEnum.include(dimNumber, false);
    }
}
