/*
 * Holds one budget value cell: the dataset it belongs to, a member number for each dimension, and
 * the amount, with plain getters and setters.
 */
package kd.epm.eb.business.decompose.entity;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 预算数单元格：数据集、各维度成员编码与数值
 */
public class BgNumberCell {

    private Long datasetId;
    /**
     * Stored as passed in, not copied, so later changes to the caller's map show here.
     */
    private Map<String,String> memberMap;
    /**
     * BigDecimal keeps the amount as an exact decimal.
     */
    private BigDecimal value;

    public BgNumberCell(Long datasetId, Map<String, String> memberMap, BigDecimal value) {
        this.datasetId = datasetId;
        this.memberMap = memberMap;
        this.value = value;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String,String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String,String> memberMap) {
        this.memberMap = memberMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
