/*
 * Collects the members to query for one dataset, grouped by dimension and kept in insertion order
 * by a linked map. addScope replaces a dimension's whole set with the caller's set. addMember adds
 * one number and creates the set if it is absent.
 */
package kd.epm.eb.business.examinev2.domain;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 勾稽关系数据查询器
 */
public class ExamineDataQuery {

    private Long datasetId;

    private Map<String, Set<String>> queryScopes = Maps.newLinkedHashMap();

    public ExamineDataQuery(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Set<String>> getQueryScopes() {
        return queryScopes;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void addScope(String dimNumber, Set<String> memNumbers) {
        queryScopes.put(dimNumber, memNumbers);
    }

    public void addMember(String dimNumber, String memNumber) {
        queryScopes.computeIfAbsent(dimNumber, v -> new HashSet<>(16)).add(memNumber);
    }

}
