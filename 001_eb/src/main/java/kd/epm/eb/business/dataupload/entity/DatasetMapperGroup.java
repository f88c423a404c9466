/*
 * Mutable holder pairing a source dataset id and the account members taken from it with a target
 * dataset id. The no-argument constructor leaves all three null, and the setters fill them later.
 */
package kd.epm.eb.business.dataupload.entity;

import java.util.List;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 根据数据集过滤 组装数据集和科目之间的关系
 */
public class DatasetMapperGroup {

    //原数据集
    private Long srcDatasetId;
    //原数据集对应的科目
    private List<Member> srcAccountMembers;
    //目标数据集
    private Long tarDatasetId;

    public DatasetMapperGroup() {
    }

    /**
     * Stores the list reference as given, so later changes to the caller's list show through
     * getSrcAccountMembers.
     */
    public DatasetMapperGroup(Long srcDatasetId, List<Member> srcAccountMembers, Long tarDatasetId) {
        this.srcDatasetId = srcDatasetId;
        this.srcAccountMembers = srcAccountMembers;
        this.tarDatasetId = tarDatasetId;
    }

    public Long getSrcDatasetId() {
        return srcDatasetId;
    }

    public void setSrcDatasetId(Long srcDatasetId) {
        this.srcDatasetId = srcDatasetId;
    }

    public List<Member> getSrcAccountMembers() {
        return srcAccountMembers;
    }

    public void setSrcAccountMembers(List<Member> srcAccountMembers) {
        this.srcAccountMembers = srcAccountMembers;
    }

    public Long getTarDatasetId() {
        return tarDatasetId;
    }

    public void setTarDatasetId(Long tarDatasetId) {
        this.tarDatasetId = tarDatasetId;
    }
}
