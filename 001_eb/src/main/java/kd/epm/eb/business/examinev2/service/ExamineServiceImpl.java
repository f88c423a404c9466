/*
 * Loads a model's enabled check relations from eb_examine and its check groups from
 * eb_examinecategory. It turns them into ExamineDto and ExamineGroup objects and keeps, per model,
 * one relation list and one id-to-group map in a distributed cache region. Readers go through
 * listExamineFromRedis and listExamineGroupByIds, which fill the cache on a miss. Code that
 * changes stored rows must then call the matching clear method, as copyExamine does. Member ranges
 * are stored as JSON lists of MemberCondition per dimension and are expanded into member numbers
 * with the model's member caches when loaded. The remaining public methods query the database
 * directly and bypass the cache.
 */
package kd.epm.eb.business.examinev2.service;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import org.apache.commons.lang3.StringUtils;

/**
 * 勾稽关系服务：从 eb_examine / eb_examinecategory 读出勾稽关系和勾稽分组，按体系缓存。
 */
public class ExamineServiceImpl {

    private static final String EXAMINE = "eb_examine";
    private static final String EXAMINE_GROUP = "eb_examinecategory";
    private static final String CACHE_REGION = "eb_examine";
    /**
     * Cache keys are these prefixes followed by the model id, so each model has its own entries,
     * for example examine_list_42 and examine_group_42. Both live in the one region named by
     * CACHE_REGION.
     */
    private static final String EXAMINE_KEY = "examine_list_";
    private static final String GROUP_KEY = "examine_group_";

    /**
     * The single shared instance holds no mutable fields; all shared state lives in the
     * distributed cache.
     */
    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    private ExamineServiceImpl() {
    }

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }

    private DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    /**
     * 体系下所有启用的勾稽关系，先读缓存，没有时从库里加载并放入缓存。
     */
    public List<ExamineDto> listExamineFromRedis(Long modelId) {
        // On a miss the list is built from the database and stored. A model with no enabled
        // relations stores an empty list rather than null, so later calls hit the cache instead of
        // querying again.
        String key = EXAMINE_KEY + modelId;
        ArrayList<ExamineDto> examineDtos = getCache().get(key);
        if (examineDtos == null) {
            examineDtos = loadExamines(modelId);
            getCache().put(key, examineDtos);
        }
        return examineDtos;
    }

    public List<ExamineDto> listExamineFromRedis(long modelId) {
        // Boxes the primitive id so both overloads build the same cache key and share one entry.
        return listExamineFromRedis(Long.valueOf(modelId));
    }

    public ExamineDto getExamineFromCache(Long modelId, Long examineId) {
        // Scans the cached list, filling the cache first if needed; an unknown or null examineId
        // yields null.
        for (ExamineDto examineDto : listExamineFromRedis(modelId)) {
            if (examineDto.getId().equals(examineId)) {
                return examineDto;
            }
        }
        return null;
    }

    public void clearExamineCache(Long modelId) {
        // Call after any change to the model's eb_examine rows; until the entry is removed,
        // readers keep getting the list loaded earlier.
        getCache().remove(EXAMINE_KEY + modelId);
    }

    public void clearExamineGroupCache(long modelId) {
        getCache().remove(GROUP_KEY + modelId);
        // 勾稽关系的范围含分组的范围
        clearExamineCache(modelId);
    }

    private ArrayList<ExamineDto> loadExamines(Long modelId) {
        // Only rows with status true are read, so disabled relations never reach the cache.
        DynamicObject[] examines = BusinessDataServiceHelper.load(EXAMINE,
                "id,number,name,formula,model,businessmodel,rangediminfo,maindimension,checkinfluence,failoverway,failoverval,ebtemplates",
                new QFilter("model", "=", modelId).and("status", "=", true).toArray());
        ArrayList<ExamineDto> examineDtos = new ArrayList<>(examines.length);
        for (DynamicObject examine : examines) {
            ExamineDto examineDto = new ExamineDto();
            examineDto.setId(examine.getLong("id"));
            examineDto.setNumber(examine.getString("number"));
            examineDto.setName(examine.getString("name"));
            examineDto.setFormulaStr(examine.getString("formula"));
            examineDto.setModelId(modelId);
            // 存的是主维度下拉的值“维度 id-维度编码”，检查取其维度编码
            String mainDimension = examine.getString("maindimension");
            // Keeps the text after the first hyphen, so "123-Entity" gives "Entity". With no
            // hyphen, indexOf returns -1 and the whole value is kept.
            examineDto.setMainDimension(mainDimension == null ? null : mainDimension.substring(mainDimension.indexOf('-') + 1));
            examineDto.setExamineBehaviorEnum(ExamineBehaviorEnum.getEnumsByValue(examine.getString("checkinfluence")));
            // getCheckType maps an empty or unknown failoverway to EXACT, so the check type is
            // never null.
            examineDto.setExamineCheckTypeEnum(getCheckType(examine.getString("failoverway")));
            BigDecimal tolerance = examine.getBigDecimal("failoverval");
            // A missing tolerance becomes zero so later comparisons never meet null.
            examineDto.setTolerance(tolerance == null ? BigDecimal.ZERO : tolerance);
            examineDto.setDisTempIds(new ArrayList<>(getTemplateIds(examine)));
            // businessmodel may come back as a loaded base-data object or as a raw id; getId
            // accepts both.
            Long bizModelId = getId(examine.get("businessmodel"));
            // 变量成员要到执行时按方案取值，先分开放
            Map<String, List<MemberCondition>> range = parseRange(examine.getString("rangediminfo"));
            // Each condition goes to vars or fixed under its own dimension, so a dimension with
            // both kinds appears in both maps. Only the fixed ones are expanded below.
            Map<String, List<MemberCondition>> fixed = new LinkedHashMap<>(range.size());
            Map<String, List<MemberCondition>> vars = new LinkedHashMap<>(range.size());
            for (Map.Entry<String, List<MemberCondition>> entry : range.entrySet()) {
                for (MemberCondition condition : entry.getValue()) {
                    (condition.isVariable() ? vars : fixed).computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(condition);
                }
            }
            examineDto.setVarConditions(vars);
            examineDto.setScopes(resolveRange(fixed, modelId, bizModelId));
            examineDtos.add(examineDto);
        }
        return examineDtos;
    }

    /** 成员范围条件展开为各维度的成员编码 */
    private static Map<String, Set<String>> resolveRange(Map<String, List<MemberCondition>> range, Long modelId, Long bizModelId) {
        // Returns early so an empty range never touches the model's member caches.
        if (range.isEmpty()) {
            return new HashMap<>(0);
        }
        return ExamineUtils.parseDimRangeStrToMap(range, MemberPropCacheService.getOrCreate(modelId),
                ModelCacheContext.getOrCreate(modelId), bizModelId);
    }

    private static ExamineCheckTypeEnum getCheckType(String value) {
        // Compares the stored text with each enum value in declaration order; null, empty or
        // unmatched text falls through to EXACT.
        for (ExamineCheckTypeEnum type : ExamineCheckTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return ExamineCheckTypeEnum.EXACT;
    }

    /**
     * Accepts a loaded base-data object, a number or text. Null or blank gives null, and
     * non-numeric text makes Long.valueOf throw NumberFormatException.
     */
    private static Long getId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        return Long.valueOf(value.toString());
    }

    private static Set<Long> getTemplateIds(DynamicObject examine) {
        // The linked set drops duplicate template ids while keeping entry order; entries whose
        // reference is empty are skipped.
        Set<Long> templateIds = new LinkedHashSet<>(16);
        DynamicObjectCollection templates = examine.getDynamicObjectCollection("ebtemplates");
        if (templates != null) {
            for (DynamicObject template : templates) {
                Long templateId = getId(template.get("fbasedataid"));
                if (templateId != null) {
                    templateIds.add(templateId);
                }
            }
        }
        return templateIds;
    }

    private static Map<String, List<MemberCondition>> parseRange(String rangeJson) {
        // Blank text, and JSON that parses to null, both yield an empty map, so callers iterate
        // without null checks.
        if (StringUtils.isBlank(rangeJson)) {
            return new LinkedHashMap<>(0);
        }
        Map<String, List<MemberCondition>> range = ObjectSerialUtil.parseObject(rangeJson,
                new TypeReference<LinkedHashMap<String, List<MemberCondition>>>() {
                }, new Feature[0]);
        return range == null ? new LinkedHashMap<>(0) : range;
    }

    /**
     * 勾稽关系id -> 分配的模板id
     */
    public Map<Long, Set<Long>> getExamineDisTemplate(Set<Long> examineIds) {
        // Ids with no stored row are absent from the result. Unlike the cached list, this read has
        // no status filter.
        Map<Long, Set<Long>> result = new HashMap<>(examineIds.size());
        DynamicObject[] examines = BusinessDataServiceHelper.load(EXAMINE, "id,ebtemplates",
                new QFilter("id", "in", examineIds).toArray());
        for (DynamicObject examine : examines) {
            result.put(examine.getLong("id"), getTemplateIds(examine));
        }
        return result;
    }

    /**
     * 体系下模板 id -> 名称
     */
    public Map<Long, String> getTemplateInfoMap(Long modelId) {
        // Queried on every call rather than cached.
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,name",
                new QFilter("model", "=", modelId).toArray());
        Map<Long, String> result = new HashMap<>(templates.size());
        for (DynamicObject template : templates) {
            result.put(template.getLong("id"), template.getString("name"));
        }
        return result;
    }

    /**
     * 勾稽关系编码 -> 标记颜色
     */
    public Map<String, String> getExamineSignColor(List<String> examineNumbers, Long modelId) {
        Map<String, String> result = new HashMap<>(16);
        // Skips the query for empty input. If several rows share a number, the last one read wins.
        if (examineNumbers == null || examineNumbers.isEmpty()) {
            return result;
        }
        DynamicObjectCollection examines = QueryServiceHelper.query(EXAMINE, "number,remarkcolor",
                new QFilter("model", "=", modelId).and("number", "in", examineNumbers).toArray());
        for (DynamicObject examine : examines) {
            result.put(examine.getString("number"), examine.getString("remarkcolor"));
        }
        return result;
    }

    /**
     * 复制勾稽关系：编码、名称加“_copy”后缀（重复时再加序号），其余照抄。
     */
    public void copyExamine(HashSet<Long> ids, Long modelId) {
        DynamicObject[] examines = BusinessDataServiceHelper.load(EXAMINE, "*", new QFilter("id", "in", ids).toArray());
        List<DynamicObject> copies = new ArrayList<>(examines.length);
        for (DynamicObject examine : examines) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(EXAMINE);
            for (Map.Entry<String, Object> value : examine.values().entrySet()) {
                // Every property except the primary key is copied, so each copy keeps its own key
                // instead of the source's.
                if (!"id".equalsIgnoreCase(value.getKey())) {
                    copy.set(value.getKey(), value.getValue());
                }
            }
            String number = examine.getString("number") + "_copy";
            String newNumber = number;
            // Tries A01_copy, then A01_copy1, A01_copy2 and so on until no row of the model has
            // that number; each try is one database query.
            for (int i = 1; QueryServiceHelper.exists(EXAMINE, new QFilter("model", "=", modelId).and("number", "=", newNumber).toArray()); i++) {
                newNumber = number + i;
            }
            copy.set("number", newNumber);
            // The name gets the same suffix as the number. For source A01 and new number
            // A01_copy2, the substring is _copy2, which is appended to the source name.
            copy.set("name", examine.getString("name") + newNumber.substring(examine.getString("number").length()));
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        // Cleared only after the save, so the next read reloads a list that includes the new rows.
        clearExamineCache(modelId);
    }

    /**
     * 按id取勾稽分组及其维度成员范围
     */
    public Set<ExamineGroup> listExamineGroupByIds(Long modelId, Set<Long> ids) {
        Set<ExamineGroup> result = new LinkedHashSet<>(16);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        String key = GROUP_KEY + modelId;
        // The model's whole id map is one cache entry, filled on a miss. Ids without a group are
        // skipped, and result order follows the iteration order of ids.
        HashMap<Long, ExamineGroup> groups = getCache().get(key);
        if (groups == null) {
            groups = loadExamineGroups(modelId);
            getCache().put(key, groups);
        }
        for (Long id : ids) {
            ExamineGroup group = groups.get(id);
            if (group != null) {
                result.add(group);
            }
        }
        return result;
    }

    private HashMap<Long, ExamineGroup> loadExamineGroups(Long modelId) {
        // Reads every group of the model with no status filter, including the entry rows that hold
        // per-dimension ranges.
        DynamicObject[] rows = BusinessDataServiceHelper.load(EXAMINE_GROUP, "id,name,model,businessModel,entryentity",
                new QFilter("model", "=", modelId).toArray());
        HashMap<Long, ExamineGroup> groups = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            ExamineGroup group = new ExamineGroup();
            group.setId(row.getLong("id"));
            group.setName(row.getString("name"));
            group.setBizModelId(getId(row.get("businessModel")));
            Map<String, List<MemberCondition>> rangeInfo = getDimMemberRange(row);
            group.setDimMemberRangeInfo(rangeInfo);
            // The group keeps both its raw conditions and their expansion to member numbers.
            group.setDimMemberRangeMap(resolveRange(rangeInfo, modelId, group.getBizModelId()));
            groups.put(group.getId(), group);
        }
        return groups;
    }

    /**
     * 分组分录的维度 -> 成员范围（成员范围 JSON 存在 memberscopejson）
     */
    private static Map<String, List<MemberCondition>> getDimMemberRange(DynamicObject group) {
        Map<String, List<MemberCondition>> rangeInfo = new LinkedHashMap<>(16);
        DynamicObjectCollection entries = group.getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return rangeInfo;
        }
        for (DynamicObject entry : entries) {
            String dimNumber = entry.getString("dimnumber");
            String scopeJson = entry.getString("memberscopejson");
            // Entries missing a dimension or range JSON are skipped, as are ranges that parse to
            // null or an empty list. Every key in the result therefore has at least one condition.
            if (StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(scopeJson)) {
                continue;
            }
            List<MemberCondition> members = ObjectSerialUtil.parseObject(scopeJson, new TypeReference<List<MemberCondition>>() {
            }, new Feature[0]);
            if (members != null && !members.isEmpty()) {
                rangeInfo.put(dimNumber, members);
            }
        }
        return rangeInfo;
    }

    /**
     * 分组id -> (维度编码 -> 成员范围显示文本)
     */
    public Map<Long, Map<String, String>> getExamineGroupDimMemberScope(Set<Long> ids) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // Reads the database directly, not the group cache; ids with no row are absent from the
        // result.
        DynamicObject[] rows = BusinessDataServiceHelper.load(EXAMINE_GROUP, "id,entryentity", new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            Map<String, String> scopes = new LinkedHashMap<>(16);
            for (Map.Entry<String, List<MemberCondition>> entry : getDimMemberRange(row).entrySet()) {
                String show = entry.getValue().toString();
                // Drops the first and last characters of the list's text; for a list text such as
                // [a, b] this leaves a, b.
                scopes.put(entry.getKey(), show.substring(1, show.length() - 1));
            }
            result.put(row.getLong("id"), scopes);
        }
        return result;
    }

    /**
     * 分组中设了成员范围的维度（列标识，小写）
     */
    public Set<String> getHasMemberScopeDim(Set<Long> groupIds) {
        Set<String> dims = new HashSet<>(16);
        for (Map<String, String> scopes : getExamineGroupDimMemberScope(groupIds).values()) {
            for (String dimNumber : scopes.keySet()) {
                // Keeps only dimension numbers that SysDimensionEnum.include accepts with its flag
                // set to true, lowercased. The set removes duplicates across groups.
                if (SysDimensionEnum.include(dimNumber, true)) {
                    dims.add(dimNumber.toLowerCase());
                }
            }
        }
        return dims;
    }

}
