/*
 * Holds one model's examine relations in memory and indexes them three ways: by id, by number, and
 * by each template id the relation is distributed to. The constructor is private, so instances
 * come only from init, which creates the maps that addExamine and the getters rely on.
 * ExamineCacheContext fills one instance from the list it loads and keeps it in the thread cache,
 * so later lookups need no reload.
 */
package kd.epm.eb.business.examinev2.cache;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * 从redis取出所有勾稽关系放在缓存中
 * 作用域为线程
 */
public class ExamineCache {
    /**
     * Read by ExamineCacheContext to decide whether a request's existing cache can be reused for a
     * model.
     */
    protected final long modelId;

    /**
     * Id index; a second relation with the same id replaces the first.
     */
    private Map<Long, ExamineDto> examineDtoIdMap;
    /**
     * Number index; a repeated number also overwrites the earlier entry.
     */
    private Map<String, ExamineDto> examineDtoNumMap;
    /**
     * Template id to the relations distributed to it; one relation can appear under several
     * templates.
     */
    private Map<Long, Set<ExamineDto>> tempDisExamineMap;

    private ExamineCache(long modelId) {
        this.modelId = modelId;
    }

    public static ExamineCache init(long modelId, int examineSize) {
        ExamineCache examineCache = new ExamineCache(modelId);
        examineCache.examineDtoIdMap = Maps.newHashMapWithExpectedSize(examineSize);
        examineCache.examineDtoNumMap = Maps.newHashMapWithExpectedSize(examineSize);
        // Sized at 16 because the number of distinct templates is not known from examineSize.
        examineCache.tempDisExamineMap = Maps.newHashMapWithExpectedSize(16);
        return examineCache;
    }

    /**
     * 添加勾稽关系，并按分配的模板建立索引
     */
    public void addExamine(ExamineDto examineDto) {
        List<Long> disTempIds = examineDto.getDisTempIds();
        examineDtoIdMap.put(examineDto.getId(), examineDto);
        examineDtoNumMap.put(examineDto.getNumber(), examineDto);
        if (disTempIds != null) {
            for (Long disTempId : disTempIds) {
                // A linked set keeps each template's relations in the order they were added.
                Set<ExamineDto> examineDtos = tempDisExamineMap.computeIfAbsent(disTempId, v -> Sets.newLinkedHashSet());
                examineDtos.add(examineDto);
            }
        }
    }

    /**
     * 根据模板获取该模板下涉及的所有勾稽关系
     */
    public Set<ExamineDto> getExamineByTempId(Long templateId) {
        Set<ExamineDto> examineDtos = tempDisExamineMap.get(templateId);
        if (examineDtos == null) {
            // An empty immutable set is returned instead of null so callers can iterate directly;
            // when the template exists, the live internal set is returned.
            examineDtos = Collections.emptySet();
        }
        return examineDtos;
    }

    /**
     * 根据编码获取勾稽关系
     */
    public ExamineDto getExamineByNumber(String examineNumber) {
        // Returns null when the number is unknown.
        return examineDtoNumMap.get(examineNumber);
    }

    /**
     * 根据id获取勾稽关系
     */
    public ExamineDto getExamineById(Long examineId) {
        return examineDtoIdMap.get(examineId);
    }
}
