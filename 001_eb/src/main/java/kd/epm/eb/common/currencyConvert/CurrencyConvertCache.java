package kd.epm.eb.common.currencyConvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The org ranges of the currency convert schemes. A scheme keeps its range as JSON, a list of
 * {"number": org member, "scope": range}; the members a range stands for are cached per model and
 * range text, so an edited range is read afresh.
 */
public class CurrencyConvertCache {

    /**
     * The entity the schemes and their range JSON are read from.
     */
    private static final String SCHEME_ENTITY = "eb_currencyconvertschem";

    private static final CurrencyConvertCache INSTANCE = new CurrencyConvertCache();

    /**
     * Keyed by model id and the exact range text. An edited range gets a new key, and the entry
     * for the old text stays in the map.
     */
    private final Map<String, List<Member>> rangeCache = new ConcurrentHashMap<>();

    private CurrencyConvertCache() {
    }

    public static CurrencyConvertCache getInstance() {
        return INSTANCE;
    }

    /**
     * For each of the given org numbers, the ids of the model's schemes whose range holds it; orgs in
     * no scheme's range are left out.
     */
    public Map<String, Set<String>> getSchemeIdFromCacheByModelIdAndCollection(Long modelId, Collection<String> entitys) {
        // Insertion-ordered, so orgs come out in the order they are first matched: by scheme, then
        // by range order.
        Map<String, Set<String>> result = new LinkedHashMap<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The schemes are queried on every call; only the members a range text stands for are
        // cached.
        DynamicObjectCollection schemes = QueryServiceHelper.query(SCHEME_ENTITY, "id,entityrang_tag",
                new QFilter("model", "=", modelId).toArray());
        // A null collection throws here. An empty one yields an empty result.
        Set<String> wanted = new HashSet<>(entitys);
        for (DynamicObject scheme : schemes) {
            String schemeId = String.valueOf(scheme.getLong("id"));
            for (Member member : getSchemeEntityRange(modelCache, scheme.getString("entityrang_tag"))) {
                if (wanted.contains(member.getNumber())) {
                    // A set per org, so a scheme that lists the same org in two ranges still adds
                    // its id once.
                    result.computeIfAbsent(member.getNumber(), k -> new HashSet<>(4)).add(schemeId);
                }
            }
        }
        return result;
    }

    /**
     * The org members a scheme's range stands for, each once, in range order.
     */
    public List<Member> getSchemeEntityRange(IModelCacheHelper modelCache, String entityRange) {
        if (entityRange == null || entityRange.trim().isEmpty()) {
            // A null or blank range yields an empty list, and nothing is cached for it.
            return new ArrayList<>(0);
        }
        // For example, model 10 and range text T give the key "10|T". The same text under another
        // model is cached apart.
        String key = modelCache.getModelobj().getId() + "|" + entityRange;
        // computeIfAbsent runs the load at most once per key, even with concurrent callers. The
        // copy keeps callers from changing the cached list, but the Member objects are shared.
        return new ArrayList<>(rangeCache.computeIfAbsent(key, k -> loadRange(modelCache, entityRange)));
    }

    private List<Member> loadRange(IModelCacheHelper modelCache, String entityRange) {
        // Keyed by member id so that overlapping ranges give each member once, at its first
        // position.
        Map<Long, Member> members = new LinkedHashMap<>(16);
        // Range text that is not a JSON array of objects makes this parse throw, and nothing is
        // cached for the key.
        List<JSONObject> ranges = JSON.parseArray(entityRange, JSONObject.class);
        for (JSONObject range : ranges) {
            List<Member> rangeMembers = ModelCacheServiceHelper.getMember(modelCache.getModelobj(),
                    SysDimensionEnum.Entity.getNumber(), range.getString("number"), range.getIntValue("scope"));
            for (Member member : rangeMembers) {
                // putIfAbsent keeps the first occurrence, so a later range does not move a member
                // already seen.
                members.putIfAbsent(member.getId(), member);
            }
        }
        return new ArrayList<>(members.values());
    }
}
