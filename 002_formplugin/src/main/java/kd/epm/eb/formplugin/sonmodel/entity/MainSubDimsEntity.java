/*
 * Holds one sub-model's id, number and member data in a two-level map. getRefMembersWithoutView
 * flattens that map by merging the inner sets under each outer key.
 */
package kd.epm.eb.formplugin.sonmodel.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 封装子模型及其维度成员数据的实体类
 */
public class MainSubDimsEntity {

    /**
     * 子模型ID
     */
    private Long dataId;

    /**
     * 子模型编码
     */
    private String dataNumber;

    /**
     * 成员数据
     */
    private Map<String,Map<Long, Set<String>>> RefMembers = new HashMap<>(16);

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getDataNumber() {
        return dataNumber;
    }

    public void setDataNumber(String dataNumber) {
        this.dataNumber = dataNumber;
    }

    public Map<String,Map<Long, Set<String>>> getRefMembers() {
        return RefMembers;
    }

    public void setRefMembers(Map<String,Map<Long, Set<String>>> refMembers) {
        RefMembers = refMembers;
    }

    /**
     * 获取无视图的维度成员
     */
    public Map<String, Set<String>> getRefMembersWithoutView(){

        Map<String, Set<String>> returns = new HashMap<>(16);

        Map<String,Map<Long, Set<String>>> refMembers = this.getRefMembers();

        // Null or empty member data yields a new empty map, not null.
        if (refMembers == null || refMembers.size() == 0){
            return returns;
        }

        // For example, {"A":{1:{x},2:{x,y}}} becomes {"A":{x,y}}, and duplicates across inner keys
        // collapse into one entry.
        for (Map.Entry<String,Map<Long, Set<String>>> refMemberEntry : refMembers.entrySet() ) {
            Set<String> refMember = new HashSet<>(16);
            Map<Long, Set<String>> viewMembers = refMemberEntry.getValue();
            // A null inner map under any key would throw NullPointerException here.
            for (Map.Entry<Long, Set<String>> viewMember : viewMembers.entrySet()) {
                refMember.addAll(viewMember.getValue());
            }
            returns.put(refMemberEntry.getKey(),refMember);
        }

        return returns;
    }

}
