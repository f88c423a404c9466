/*
 * Reports which dimension members already have data in the multidimensional store, for MEMBER-type
 * checks only. queryDataMembers resolves the members through the model cache and picks the
 * datasets that use their dimension, optionally narrowed to one dataset. It asks
 * ShrekOlapServiceHelper which member numbers have data and maps the hits back to member ID and
 * name. checkQuote returns those IDs and checkQuoteResult turns the names into a message; both
 * remove the ModelCacheContext in finally.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 检查成员在多维数据库（各数据集的立方体）中是否已有数据。
 */
public class QuoteShrekDataCheck extends AbstractQuoteCheck {

    public static QuoteShrekDataCheck get() {
        return new QuoteShrekDataCheck();
    }

    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        try {
            return queryDataMembers(checkQuote).keySet();
        } finally {
            ModelCacheContext.remove();
        }
    }

    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        try {
            Map<Long, String> members = queryDataMembers(checkQuote);
            if (members.isEmpty()) {
                return QuoteCheckResult.PASS_RESULT;
            }
            StringBuilder str = new StringBuilder();
            for (String name : members.values()) {
                if (str.length() > 0) {
                    str.append("\r\n");
                }
                // Each member with data adds one line quoting its name, with lines separated by
                // CRLF and kept in the member order of the lookup.
                str.append(String.format("“%s”已有数据", name));
            }
            return new QuoteCheckResult(true, str.toString());
        } finally {
            ModelCacheContext.remove();
        }
    }

    /**
     * 有数据的成员：成员ID -> 成员名称
     */
    private Map<Long, String> queryDataMembers(CheckQuote checkQuote) {
        // Any type other than MEMBER, and an empty member set, returns an empty map, which both
        // callers treat as a pass.
        if (checkQuote.getMemberType() != MemberTypeEnum.MEMBER.getType() || checkQuote.getMemberIds().isEmpty()) {
            return Collections.emptyMap();
        }
        // getChildren runs before getMemberIds is read below, so the dimension lookup sees the
        // member set as it stands after that call.
        getChildren(checkQuote);
        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
        if (dimension == null) {
            return Collections.emptyMap();
        }
        // Only IDs found in the dimension yield Member objects, and if none are found there is
        // nothing to send to the store.
        List<Member> members = dimension.getMemberByIds(checkQuote.getMemberIds());
        if (members.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(checkQuote.getModelId(), "epm_model");
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimension.getNumber());
        // A dataset ID of null or 0 means every dataset holding the dimension is checked;
        // otherwise only the matching one is kept, so datasets 11 and 12 with dataset ID 12 leave
        // just 12.
        if (checkQuote.getDatasetId() != null && checkQuote.getDatasetId() != 0L) {
            datasets.removeIf(dataset -> !checkQuote.getDatasetId().equals(dataset.getId()));
        }
        if (datasets.isEmpty()) {
            return Collections.emptyMap();
        }
        List<String> numbers = new ArrayList<>(members.size());
        members.forEach(member -> numbers.add(member.getNumber()));
        // The store is queried by member number, not ID, so the numbers are collected first and
        // the answer is put in a set for lookups.
        Set<String> exist = new LinkedHashSet<>(ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), datasets,
                dimension.getNumber(), numbers));
        Map<Long, String> result = new LinkedHashMap<>();
        // Iterating the members rather than the returned numbers keeps the dimension's order and
        // restores each hit's ID and name.
        for (Member member : members) {
            if (exist.contains(member.getNumber())) {
                result.put(member.getId(), member.getName());
            }
        }
        return result;
    }
}
