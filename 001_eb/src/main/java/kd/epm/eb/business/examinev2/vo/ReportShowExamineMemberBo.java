/*
 * Carries what one audited member's cell shows in the drill-through view: the member's name,
 * number, key, data set id, the dimension-to-member map that locates the cell, and the displayed
 * value. The value is typed Object so it can hold any kind of value. ReportShowExamineRow files
 * these objects by memberKey.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * 穿透界面审核成员的格子上的数据
 */
public class ReportShowExamineMemberBo implements Serializable {
    /***成员名称*/
    private String name;
    /***成员编码*/
    private String number;
    /***成员key*/
    private String memberKey;
    /***数据集id*/
    private Long dataSetId;
    /**维度到成员的映射*/
    private Map<String,String> dimToMemMap;
    /***审核格子显示数据*/
    private Object value;


    /**
     * dimToMemMap and value are left null here and must be filled through their setters before
     * they are read.
     */
    public ReportShowExamineMemberBo(String name, String number, String memberKey, Long dataSetId) {
        this.name = name;
        this.number = number;
        this.memberKey = memberKey;
        this.dataSetId = dataSetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Map<String, String> getDimToMemMap() {
        return dimToMemMap;
    }

    /**
     * The map is stored by reference, so later changes the caller makes to it show through this
     * object.
     */
    public void setDimToMemMap(Map<String, String> dimToMemMap) {
        this.dimToMemMap = dimToMemMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
