/*
 * Creates CheckQuote parameter objects and view-reference rows for the quote tables. The four
 * build overloads all end in the one that takes a collection and a MemberTypeEnum. The single-ID
 * overloads wrap the ID in a set, and the overloads without a type default to MEMBER. buildView
 * turns a dimension-number to view-ID map into VIEW-type MemberQuoteDao rows for one resource.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 构造引用检查参数（{@link CheckQuote}）与视图引用信息。
 */
public class QuoteBuilder {

    private QuoteBuilder() {
    }

    /**
     * 检查一个维度成员的引用
     */
    public static CheckQuote build(Long modelId, Long dimensionId, Long memberId) {
        return build(modelId, dimensionId, memberId, MemberTypeEnum.MEMBER);
    }

    /**
     * 检查一批维度成员的引用
     */
    public static CheckQuote build(Long modelId, Long dimensionId, Collection<Long> memberIds) {
        return build(modelId, dimensionId, memberIds, MemberTypeEnum.MEMBER);
    }

    /**
     * 检查一个对象（成员、维度、视图、变量、规则、业务模型等，按类型）的引用
     */
    public static CheckQuote build(Long modelId, Long dimensionId, Long memberId, MemberTypeEnum memberType) {
        // A null memberId becomes an empty set rather than a set holding null, so the resulting
        // CheckQuote has no members to check.
        return build(modelId, dimensionId, memberId == null ? Collections.emptySet() : Collections.singleton(memberId), memberType);
    }

    /**
     * A null dimension ID is stored as 0L. The member IDs are copied into a new LinkedHashSet,
     * which drops duplicates but keeps first-seen order, so [5, 3, 5] becomes [5, 3]. A null
     * collection yields an empty set.
     */
    public static CheckQuote build(Long modelId, Long dimensionId, Collection<Long> memberIds, MemberTypeEnum memberType) {
        return new CheckQuote(modelId, dimensionId == null ? 0L : dimensionId,
                memberIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(memberIds), memberType);
    }

    /**
     * 单据对维度视图的引用：维度编码 -> 视图ID；未设视图或找不到维度的跳过。
     */
    public static List<MemberQuoteDao> buildView(Long modelId, Long datasetId, Map<String, Long> viewMap,
                                                 MemberQuoteResourceEnum resource, long resourceId, IModelCacheHelper modelCache) {
        List<MemberQuoteDao> quotes = new ArrayList<>();
        if (viewMap == null || viewMap.isEmpty()) {
            return quotes;
        }
        for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
            if (IDUtils.isNull(entry.getValue())) {
                continue;
            }
            // The map key is a dimension number and is looked up in the model cache. The row
            // stores that dimension's ID, not its number, and an unknown number adds no row.
            Dimension dimension = modelCache.getDimension(entry.getKey());
            if (dimension == null) {
                continue;
            }
            quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), entry.getValue(), MemberTypeEnum.VIEW,
                    resource, resourceId));
        }
        return quotes;
    }
}
