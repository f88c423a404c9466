/*
 * Base for member reference checks: subclasses report which of a CheckQuote's ids are referenced
 * and build a result with a message, while this class supplies the shared helpers. getChildren
 * widens the checked ids with child members once per CheckQuote, and buildMsgInfo turns a map from
 * referenced id to resource type to resource ids into one message line per member, naming members
 * through the model cache or a query and resources through a query. The three register maps are
 * static, so every checker shares the same instances.
 */
package kd.epm.eb.business.quote;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 成员引用检查的基类：一次检查（被引用的成员ID）与带提示的检查结果，以及各检查共用的模型缓存、子成员展开、提示拼接。
 */
public abstract class AbstractQuoteCheck {

    protected static final Log log = LogFactory.getLog(AbstractQuoteCheck.class);

    /**
     * 按成员类型注册的、须直接查表检查的业务表（通用 / 预算模型 / 统一模型）。
     * 每项：[0] 资源类型, [1] 实体编码, [2] 表, [3] 主表, [4] 自定义类, [5] 字段, [6] 主键, [7] 检查方式。
     * 本构建中引用关系都记在引用表里（见 QuoteCheck），没有表在此注册。
     */
    private static final Map<Integer, List<Object[]>> REGISTER = new HashMap<>();
    private static final Map<Integer, List<Object[]>> REG_EB = new HashMap<>();
    private static final Map<Integer, List<Object[]>> REG_MBG = new HashMap<>();

    /**
     * 返回被引用的成员ID
     */
    public abstract Set<Long> checkQuote(@NotNull CheckQuote checkQuote);

    /**
     * 返回检查结果：是否被引用，以及引用说明
     */
    public abstract QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote);

    /**
     * Returns the static map itself, not a copy, so an entry added through it is seen by every
     * checker in the process.
     */
    protected Map<Integer, List<Object[]>> getRegister() {
        return REGISTER;
    }

    protected Map<Integer, List<Object[]>> getRegEb() {
        return REG_EB;
    }

    protected Map<Integer, List<Object[]>> getRegMbg() {
        return REG_MBG;
    }

    /**
     * Gets the model's cache from ModelCacheContext, creating it when absent; getChildren and
     * member naming both read dimensions from it.
     */
    protected IModelCacheHelper getModelCache(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * 需要校验子成员时，把所检查成员的全部下级成员并入检查范围（只做一次）。
     */
    protected void getChildren(@NotNull CheckQuote checkQuote) {
        // Only member-type checks with checkChild set widen their ids, and initChild stops a
        // second call from expanding the already widened set again.
        if (!checkQuote.isCheckChild() || checkQuote.isInitChild()
                || checkQuote.getMemberType() != MemberTypeEnum.MEMBER.getType()) {
            return;
        }
        Dimension dimension = getModelCache(checkQuote.getModelId()).getDimension(checkQuote.getDimensionId());
        if (dimension != null) {
            Set<Long> childIds = new LinkedHashSet<>();
            // Collects into a LinkedHashSet so a child reached from two checked members is added
            // once, in first-seen order.
            for (Member member : dimension.getMemberByIds(checkQuote.getMemberIds())) {
                for (Member child : member.getChildren(true)) {
                    childIds.add(child.getId());
                }
            }
            // Widens the CheckQuote's own id collection in place, so later queries on it include
            // the children.
            checkQuote.getMemberIds().addAll(childIds);
        }
        // Marked done even when the dimension is not in the cache, so the expansion is not
        // retried.
        checkQuote.setInitChild(true);
    }

    /**
     * One query per call, filtered by id in the given ids and returning only the requested fields.
     */
    protected DynamicObjectCollection loadMap(String entityNumber, String fields, Collection<Long> ids) {
        return QueryServiceHelper.query(entityNumber, fields, new QFilter("id", "in", ids).toArray());
    }

    /**
     * 拼接引用提示：每个被引用的成员一行，列出引用它的各类单据。
     *
     * @param memberIds   被引用的ID -> 提示中显示的成员ID
     * @param resourceMap 被引用的ID -> 资源类型 -> 资源ID
     */
    protected void buildMsgInfo(@NotNull CheckQuote checkQuote, StringBuilder str, int memberType,
                                Map<Long, Long> memberIds, Map<Long, Map<Integer, Set<Long>>> resourceMap) {
        // Names are looked up for the display ids, which are the values of memberIds, not its
        // keys.
        Map<Long, String> memberNames = getMemberNames(checkQuote, memberType, memberIds.values());
        for (Map.Entry<Long, Map<Integer, Set<Long>>> entry : resourceMap.entrySet()) {
            Long showId = memberIds.get(entry.getKey());
            // Resources keyed by an id missing from memberIds, or with no resources, produce no
            // line.
            if (showId == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (Map.Entry<Integer, Set<Long>> resource : entry.getValue().entrySet()) {
                // Unknown resource indexes are skipped rather than failing the whole message.
                MemberQuoteResourceEnum resourceEnum = MemberQuoteResourceEnum.getEnumByIndex(resource.getKey());
                if (resourceEnum == null) {
                    continue;
                }
                if (line.length() > 0) {
                    line.append("；");
                }
                line.append(getResourceName(resourceEnum)).append("：")
                        .append(String.join("、", getResourceNames(resourceEnum, resource.getValue())));
            }
            // If every resource type was unknown, the member gets no line at all.
            if (line.length() == 0) {
                continue;
            }
            if (str.length() > 0) {
                str.append("\r\n");
            }
            // Example: showId 101 named Revenue, referenced by a template whose number and name
            // are T01 and Plan, gives “Revenue”被引用，报表模板：T01 Plan; if no name was found, the id 101
            // itself is shown.
            str.append(String.format("“%s”被引用，%s", memberNames.getOrDefault(showId, String.valueOf(showId)), line));
        }
    }

    private Map<Long, String> getMemberNames(CheckQuote checkQuote, int memberType, Collection<Long> ids) {
        Map<Long, String> names = new LinkedHashMap<>(ids.size());
        if (ids.isEmpty()) {
            return names;
        }
        // Plain members are named from the cached dimension of checkQuote; the other types are
        // read from their own entity.
        if (memberType == MemberTypeEnum.MEMBER.getType()) {
            Dimension dimension = getModelCache(checkQuote.getModelId()).getDimension(checkQuote.getDimensionId());
            if (dimension != null) {
                for (Member member : dimension.getMemberByIds(ids)) {
                    names.put(member.getId(), member.getName());
                }
            }
            return names;
        }
        String entityNumber = null;
        if (memberType == MemberTypeEnum.DIMENSION.getType()) {
            entityNumber = "epm_dimension";
        } else if (memberType == MemberTypeEnum.VARIABLE.getType()) {
            entityNumber = "eb_periodvariable";
        } else if (memberType == MemberTypeEnum.VIEW.getType()) {
            entityNumber = MemberQuoteResourceEnum.DimView.getEntityNumber();
        } else if (memberType == MemberTypeEnum.BUSINESS_MODEL.getType()) {
            entityNumber = MemberQuoteResourceEnum.BusinessModel.getEntityNumber();
        } else if (memberType == MemberTypeEnum.DATASET.getType()) {
            entityNumber = "eb_dataset";
        }
        // Any other member type matches no entity, so the map stays empty and the caller falls
        // back to the ids.
        if (entityNumber != null) {
            for (DynamicObject obj : loadMap(entityNumber, "id, name", ids)) {
                names.put(obj.getLong("id"), obj.getString("name"));
            }
        }
        return names;
    }

    private List<String> getResourceNames(MemberQuoteResourceEnum resource, Set<Long> resourceIds) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Every id is first mapped to itself, so ids the query does not return still appear, and
        // the LinkedHashMap keeps the set's iteration order.
        Map<Long, String> names = new LinkedHashMap<>();
        for (Long id : resourceIds) {
            names.put(id, String.valueOf(id));
        }
        for (DynamicObject obj : loadMap(resource.getEntityNumber(), "id, number, name", resourceIds)) {
            String number = obj.getString("number");
            String name = obj.getString("name");
            // Label rule: number T01 and name Plan give T01 Plan; an empty or null name gives the
            // number alone; a null number gives the name alone.
            names.put(obj.getLong("id"), name == null || name.isEmpty() ? number : (number == null ? name : number + " " + name));
        }
        return new java.util.ArrayList<>(names.values());
    }

    private String getResourceName(MemberQuoteResourceEnum resource) {
        switch (resource) {
            case Template: return "报表模板";
            case BizRule: return "业务规则";
            case Examine: return "勾稽关系";
            case OffsetRule: return "反写规则";
            case TaskList: return "任务清单";
            case RollInit: return "滚动规则";
            case Scheme: return "编报方案";
            case BusinessModel: return "业务模型";
            case DimView: return "维度视图";
            case ViewMember: return "视图成员";
            case BGCONTROLRECORD: return "预算控制记录";
            case AnalysisCanvas: return "分析画布";
            case VersionCopy: return "版本复制";
            case ExamineGroup: return "勾稽分组";
            case ExecAnalyseScheme: return "执行分析方案";
            case RPTTEMPLATE: return "分析报告模板";
            case Integration_Mapping: return "集成映射";
            case BizRuleList: return "规则清单";
            // Types without a label here show their enum constant name.
            default: return resource.name();
        }
    }
}
