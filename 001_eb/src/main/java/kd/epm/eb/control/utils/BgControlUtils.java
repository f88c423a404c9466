/*
 * Builds the text keys, table and index names, ledger tables and user messages used by budget
 * control. Member keys join the model id and one "dimension_member" pair per dimension, each
 * ending in "!". Key builders read members from an IBudgetBalance, IControlAmount or
 * BgControlRecord, and getParentMemberKey recurses to cover every ancestor combination. Ledger
 * records are summed per bill, member key and period so that control periods can be checked and
 * totalled. Control-dimension settings are loaded from eb_bgmcontroldimension and copied onto
 * BizModel objects. Control messages fill "{keyword}" placeholders in a stored or default template
 * with member numbers, names and amounts formatted for the current user.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 预算控制相关工具类
 *
 */
public class BgControlUtils {
    private static final Log log = LogFactory.getLog(BgControlUtils.class);

    /**
     * Turns the dimension's mapped field into a user-defined field name by replacing its first
     * "dim" with nothing and adding the "userdefined" prefix, so "dim3" gives "userdefined3".
     * Returns null when the dimension is null or has no mapped field.
     */
    public static String getEBUserDefined(Dimension dimension) {
        if (dimension == null || StringUtils.isEmpty(dimension.getFieldMapped())) {
            return null;
        }
        return "userdefined" + dimension.getFieldMapped().replaceFirst("dim", "");
    }

    /**
     * Same mapping as the overload above, for the cache-side Dimension type: "dim5" gives
     * "userdefined5", and a null dimension or empty mapped field gives null.
     */
    public static String getEBUserDefined(kd.epm.eb.common.cache.impl.Dimension dimension) {
        if (dimension == null || StringUtils.isEmpty(dimension.getFieldMapped())) {
            return null;
        }
        return "userdefined" + dimension.getFieldMapped().replaceFirst("dim", "");
    }

    /**
     * Placeholder keywords that expand to all user-defined dimension members at once.
     * replaceControlMessageKeywordArray checks this set so that, in the default template, an empty
     * expansion also removes the "，" after it.
     */
    public static Set<String> userDefinedAllDimKeywordSet = Sets.newHashSet("userdefineddim.all", "userdefineddim.all.number", "userdefineddim.all.name");

    /**
     * EB models derive the field from the dimension's mapped field. Other models look the
     * dimension number up in the scheme's user-defined map, which gives null when the number is
     * missing. A null model or scheme gives null before either path runs.
     */
    public static String getUserDefined(BizModel model, BgControlScheme controlScheme, Dimension dimension) {
        if (model == null || controlScheme == null) {
            return null;
        }
        String userDefined = null;
        if (model.isEBByModel()) {
            userDefined = getEBUserDefined(dimension);
        } else {
            userDefined = controlScheme.getUserDefendDimNumMap().get(dimension.getNumber());
        }
        return userDefined;
    }

    /**
     * Unlike the overload above there is no null check, so model must be non-null, and
     * controlScheme must be non-null for non-EB models.
     */
    public static String getUserDefined(BizModel model, BgControlScheme controlScheme, kd.epm.eb.common.cache.impl.Dimension dimension) {
        String userDefined = null;
        if (model.isEBByModel()) {
            userDefined = getEBUserDefined(dimension);
        } else {
            userDefined = controlScheme.getUserDefendDimNumMap().get(dimension.getNumber());
        }
        return userDefined;
    }

    /**
     * 根据控制参数和维度集合获取控制key
     *
     * @param param;
     * @param hasBudget
     * @param ignChangeType 是否忽略变更类型
     * @param ignPeriod     是否忽略期间
     * @param dimensions
     * @return
     */
    public static String getMemberKey(IBudgetBalance param, boolean hasBudget, boolean ignChangeType, boolean ignPeriod, Collection<Dimension> dimensions) {
        // The key starts with the model id and adds "number_member!" for each dimension in
        // iteration order. For example, model 10 with dimensions D1 (member M1) and D2 (no member)
        // gives "10!D1_M1!D2_!". A null param or an empty dimension collection gives null instead
        // of a key.
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();
        dataKey.append(param.getBizModel().getId()).append("!");
        Member member = null;
        String memberNumber = null;
        // Skipped dimensions add nothing at all, not even an empty pair, so keys built with and
        // without the ignore flags differ in length as well as content.
        for (Dimension dimension : dimensions) {
            if ((ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()))
                    || (ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()))) {
                continue;
            }
            member = param.getMember(hasBudget, dimension.getNumber());
            if (member != null) {
                memberNumber = member.getNumber();
                // With periods ignored, the budget period member is replaced by
                // BgPeriodUtils.getYear of its number, so every period under the same getYear
                // value shares one key.
                if (ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    memberNumber = BgPeriodUtils.getYear(memberNumber);
                }
            } else {
                // A missing member still adds its dimension with an empty member part, which keeps
                // the dimension positions stable across keys.
                memberNumber = "";
            }
            dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
        }
        return dataKey.toString();
    }

    /**
     * 根据控制参数和维度集合获取各级上级成员组合的控制key
     *
     * @param param;
     * @param hasBudget
     * @param ignChangeType 是否忽略变更类型
     * @param ignPeriod     是否忽略期间
     * @param dimensions
     * @param hasMembers    预算实体数据里的预算汇总维度成员
     * @return
     */
    public static Set<String> getParentMemberKey(IControlAmount param, boolean hasBudget, boolean ignChangeType, boolean ignPeriod, Collection<Dimension> dimensions,
                                                 Map<Long, Set<String>> hasMembers) {
        // Returns an empty set, never null, for null or empty input, so callers can iterate the
        // result directly.
        Set<String> parentMemberKeys = new HashSet<>();
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return parentMemberKeys;
        }

        // calcParentMemberKey reads dimensions by index, so a non-list collection is copied into a
        // list first. The iteration order of the collection fixes the order of pairs inside each
        // key.
        List<Dimension> _dimensions = null;
        if (dimensions instanceof List) {
            _dimensions = (List<Dimension>) dimensions;
        } else {
            _dimensions = new ArrayList<>(dimensions);
        }
        // One slot per dimension. Skipped dimensions leave their slot null, and the key builder
        // drops null slots.
        String[] members = new String[dimensions.size()];
        calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, _dimensions, 0, hasMembers);
        return parentMemberKeys;
    }

    /**
     * @param parentMemberKeys
     * @param members
     * @param param
     * @param hasBudget
     * @param ignChangeType
     * @param ignPeriod
     * @param dimensions
     * @param dimIndex
     * @param hasMembers       预算实体数据里的预算汇总维度成员
     */
    private static void calcParentMemberKey(Set<String> parentMemberKeys, String[] members, IControlAmount param, boolean hasBudget, boolean ignChangeType, boolean ignPeriod, List<Dimension> dimensions, int dimIndex, Map<Long, Set<String>> hasMembers) {
        // Base case: every dimension has been given a value, so the current slot contents form one
        // complete key. Each path through the recursion adds exactly one key, and the Set merges
        // identical keys.
        if (dimIndex >= dimensions.size()) {
            StringBuilder dataKey = new StringBuilder();
            dataKey.append(param.getBizModel().getId()).append("!");
            for (String member : members) {
                // Null slots belong to dimensions skipped by the change-type or period flags.
                if (member == null) {
                    continue;
                }
                dataKey.append(member).append("!");
            }
            parentMemberKeys.add(dataKey.toString());
        } else {
            Dimension dimension = dimensions.get(dimIndex);
            // Ignored change-type and period dimensions recurse to the next index without writing
            // their slot.
            if ((ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()))) {
                calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
            } else if ((ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()))) {
                calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
            } else {
                Member member = param.getMember(hasBudget, dimension.getNumber());
                // A missing member gives one branch with an empty member part, the same form
                // getMemberKey produces.
                if (member == null) {
                    members[dimIndex] = dimension.getNumber() + "_" + "";
                    calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
                } else {
                    // Budget periods never expand to ancestors. With periods ignored, the slot
                    // holds BgPeriodUtils.getYear of the member number; otherwise it holds the
                    // member number itself.
                    if (ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                        members[dimIndex] = dimension.getNumber() + "_" + BgPeriodUtils.getYear(member.getNumber());
                        calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
                    } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                        members[dimIndex] = dimension.getNumber() + "_" + member.getNumber();
                        calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
                    } else {
                        // Without a long number there is a single candidate: the member itself, at
                        // index 1.
                        String[] lns = new String[2];
                        lns[0] = dimension.getNumber();
                        lns[1] = member.getNumber();
                        int start = 1;
                        // The long number is split on "!" and gives one candidate per level. Index
                        // 0 is skipped unless the dimension is user-defined. For "D!A!A1" the
                        // candidates are A and A1, or D, A and A1 for a user-defined dimension.
                        if (!StringUtils.isEmpty(member.getLongNumber())) {
                            lns = member.getLongNumber().split("!");
                            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                                start = 0;
                            }
                        }
                        // One recursive branch is started per candidate that passes the filter, so
                        // the result is the cartesian product of each dimension's accepted
                        // candidates. When hasMembers is null every candidate passes. Otherwise
                        // the model's set must contain "dimension_candidate"; when it lacks an
                        // entry for every candidate, this path adds no key.
                        for (int l = start; l < lns.length; l++) {
                            //预算成员在预算实体里没有，直接跳过
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) || hasMembers == null
                                    || (hasMembers.get(param.getBizModel().getId()) != null && hasMembers.get(param.getBizModel().getId()).contains(dimension.getNumber() + "_" + lns[l]))) {
                                members[dimIndex] = dimension.getNumber() + "_" + lns[l];
                                calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * 根据控制参数和维度集合获取控制key
     *
     * @param param
     * @param hasBudget
     * @param dimensions
     * @return
     */
    public static String getCtrlKey(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions, boolean isOccupation) {
        // Builds the same "modelId!dim_member!" form as getMemberKey, except that period
        // dimensions hold the control setting's period. Returns null for a null param or empty
        // dimensions.
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();
        dataKey.append(param.getBizModel().getId()).append("!");

        for (Dimension dimension : dimensions) {
            Member member = param.getMember(hasBudget, dimension.getNumber());
            if (member == null) {
                // Every dimension must resolve to a member here. A missing one stops key building
                // with a business exception rather than adding an empty pair.
                throw new KDBizException("control getMemberKey error, member is null.");
            }
            String memberNumber = member.getNumber();
            // Period takes the setting's period code. Budget period combines BgPeriodUtils.getYear
            // of the member with that code, joined by "_", so the key carries both parts.
            if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
                memberNumber = getCtrlSetPeriodNumber(param.getSetting(), param.getBizTime(), isOccupation);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                memberNumber = BgPeriodUtils.getYear(memberNumber) + "_" + getCtrlSetPeriodNumber(param.getSetting(), param.getBizTime(), isOccupation);
            }
            dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
        }
        return dataKey.toString();
    }

    /**
     * 根据控制设置取控制期间
     *
     * @param setting
     * @param time
     * @return
     */
    private static String getCtrlSetPeriodNumber(BgControlSetting setting, Date time, boolean isOccupation) {
        // Reads the business time through CalendarHelper and prefixes the result by setting type:
        // "M" for month, "Q" for quarter, "HF" for half year and "FY" for year. A null setting or
        // time gives null, which then appears as the text "null" in the caller's key.
        if (setting == null || time == null) {
            return null;
        }
        CalendarHelper helper = new CalendarHelper();
        helper.setTime(time);
        // Month is the fallback, used when the setting type matches none of the branches below.
        String ctrlPeriodNumber = "M" + helper.getCurrentlyMonth();
        if (BgControlSettingTypeEnum.MONTH == setting.getSettingType()) {
            ctrlPeriodNumber = "M" + helper.getCurrentlyMonth();
        } else if (BgControlSettingTypeEnum.MONTH_ADDUP == setting.getSettingType()) {
            // For the cumulative types, an occupation keeps the month or quarter value. Otherwise
            // the same prefix is followed by the year value from CalendarHelper.
            if (isOccupation) {
                ctrlPeriodNumber = "M" + helper.getCurrentlyMonth();
            } else {
                ctrlPeriodNumber = "M" + helper.getCurrentlyYear();
            }
        } else if (BgControlSettingTypeEnum.QUARTER == setting.getSettingType()) {
            ctrlPeriodNumber = "Q" + helper.getCurrentlyQuarter();
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP == setting.getSettingType()) {
            if (isOccupation) {
                ctrlPeriodNumber = "Q" + helper.getCurrentlyQuarter();
            } else {
                ctrlPeriodNumber = "Q" + helper.getCurrentlyYear();
            }
        } else if (BgControlSettingTypeEnum.HALFYEAR == setting.getSettingType()) {
            ctrlPeriodNumber = "HF" + helper.getCurrentlyHalfYear();
        } else if (BgControlSettingTypeEnum.YEAR == setting.getSettingType()) {
            ctrlPeriodNumber = "FY" + helper.getCurrentlyYear();
        }

        return ctrlPeriodNumber;
    }

    /**
     * 根据控制参数和维度集合获取维度成员名称集合
     *
     * @param param;
     * @param hasBudget
     * @param dimensions
     * @return
     */
    public static String getMemberString(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions) {
        // Builds a readable "dimensionName_memberName" list joined by "!", using an empty name for
        // missing members. Returns null for a null param or empty dimensions.
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();
        Member member = null;
        String memberName = null;
        for (Dimension dimension : dimensions) {
            member = param.getMember(hasBudget, dimension.getNumber());
            if (member != null) {
                memberName = member.getName();
            } else {
                memberName = "";
            }
            dataKey.append(dimension.getName()).append("_").append(memberName).append("!");
        }
        // Removes only the final "!" separator, so two dimensions give "N1_A!N2_B".
        if (dataKey.length() > 0) {
            dataKey.setLength(dataKey.length() - "!".length());
        }
        return dataKey.toString();
    }

    /**
     * 根据控制参数和维度集合获取维度成员集合
     *
     * @param param;
     * @param hasBudget
     * @param dimensions
     * @return
     */
    public static Map<String, Member> getMemberMap(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions) {
        // Dimensions without a member are left out of the map instead of being mapped to null.
        // Null input gives null, not an empty map.
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }
        Map<String, Member> map = new HashMap<>();
        Member member = null;
        for (Dimension dimension : dimensions) {
            member = param.getMember(hasBudget, dimension.getNumber());
            if (member != null) {
                map.put(dimension.getNumber(), member);
            }
        }

        return map;
    }

    /**
     * 根据控制参数和维度集合获取控制key
     *
     * @param param;
     * @param hasBudget
     * @param dimensions
     * @return
     */
    public static String getMemberKey(IBudgetBalance param,
                                      boolean hasBudget,
                                      Collection<Dimension> dimensions,
                                      Set<String> ignDimNumbers,
                                      BgControlSetting setting,
                                      IControlParam controlParam,
                                      Map<Long, List<kd.epm.eb.common.cache.impl.Member>> oboMemberMap,
                                      List<Long> oboDims) {
        // Builds a key for a control setting: the ignored dimensions are dropped, user-defined
        // members may be replaced by the setting, and the account comes from the setting when one
        // is given. Returns null for a null param or empty dimensions.
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();
        dataKey.append(param.getBizModel().getId()).append("!");

        String memberNumber = null;
        String tmpNumber = null;
        Member member = null;
        for (Dimension dimension : dimensions) {
            memberNumber = null;
            // Ignored dimensions add no pair to the key.
            if (ignDimNumbers != null && ignDimNumbers.contains(dimension.getNumber())) {
                continue;
            }
            // User-defined dimensions always read the budget-side member, whatever hasBudget is,
            // and may be left without a member number.
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                member = param.getMember(true, dimension.getNumber());
                if (member != null) {
                    memberNumber = member.getNumber();
                }
                // A non-null number from the setting replaces the member. Under a group setting
                // with no such number, the key uses the dimension number as its member part, so
                // "D_D!" stands for the whole dimension.
                if (setting != null) {
                    tmpNumber = setting.getMemberNumber(param.getBizModel(), param.getControlScheme(), dimension, controlParam, oboMemberMap);
                    if (tmpNumber != null) {
                        memberNumber = tmpNumber;
                    } else if (IDUtils.isNotEmptyLong(setting.getGroupId())) {
                        //分组设置下，obo维度不参与拼接
                        if (CollectionUtils.isNotEmpty(oboDims) && oboDims.contains(dimension.getId())) {
                            continue;
                        }
                        memberNumber = dimension.getNumber();
                    }
                }
            } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                //有控制设置时取设置上的科目
                if (setting != null) {
                    memberNumber = setting.getAccountNumber();
                } else {
                    // Without a setting the budget-side account is used, and it must be non-null
                    // because getNumber is called on it directly.
                    memberNumber = param.getAccount(true).getNumber();
                }
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                // Entity always uses the budget-side member. Here, and in the branches below, the
                // member must exist because getNumber is called without a null check.
                memberNumber = param.getMember(true, dimension.getNumber()).getNumber();
            } else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
                memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
            } else {
                // Every remaining system or other dimension reads the member for the given
                // hasBudget side.
                memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
            }
            dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
        }
        return dataKey.toString();
    }

    /**
     * 根据控制参数和维度集合获取控制key
     *
     * @param record;
     * @param ignChangeType 是否忽略变更类型
     * @param dimensions
     * @return
     */
    public static String getMemberKey(BgControlRecord record, boolean ignChangeType, boolean ignPeriod, Collection<Dimension> dimensions) {
        // A model id of 0 counts as missing and gives null, just like a null record or an empty
        // dimension list.
        if (record == null || record.getModelId() == 0 || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();
        dataKey.append(record.getModelId()).append("!");
        String memberNumber = null;
        for (Dimension dimension : dimensions) {
            if ((ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) || (ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()))) {
                continue;
            }
            // Every dimension that is not skipped must have a member on the record. Budget period
            // is reduced through BgPeriodUtils.getYear when periods are ignored, matching the
            // IBudgetBalance overload, so ledger and request keys can be compared.
            memberNumber = record.getMember(dimension).getNumber();
            if (ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                memberNumber = BgPeriodUtils.getYear(memberNumber);
            }
            dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
        }
        return dataKey.toString();
    }

    public static String getBgControlRecordTable(Long cubeId, Long businessModelId) {
        // The table name is built from the business model id alone, so model 42 gives "t_eb_cr42".
        // cubeId does not change it.
        return "t_eb_cr" + businessModelId;

    }

    /**
     * @param cubeId
     * @param businessModelId
     * @return
     */
    @Deprecated
    public static String getBgControlRecordIndex(Long cubeId, Long businessModelId) {
        // Index names follow the same pattern: a fixed prefix plus the business model id.
        return "ix_eb_cr" + businessModelId;

    }

    /**
     * 控制记录关联单据字段索引
     *
     * @param cubeId
     * @param businessModelId
     * @return
     */
    public static String getBgControlRecordRefIndex(Long cubeId, Long businessModelId) {
        return "ix_eb_crr" + businessModelId;
    }

    /**
     * @param cubeId
     * @param businessModelId
     * @return
     */
    @Deprecated
    public static String getBgControlRecordEntityIndex(Long cubeId, Long businessModelId) {
        return "ix_eb_cre" + businessModelId;
    }

    /**
     * @param cubeId
     * @param businessModelId
     * @return
     */
    @Deprecated
    public static String getBgControlRecordOrgAccIndex(Long cubeId, Long businessModelId) {
        return "ix_eb_croa" + businessModelId;
    }

    /**
     * @param businessModelId
     * @return
     */
    public static String getBgControlRecordIndexNew(Long businessModelId) {
        // The current index names take only the business model id, so 42 gives "ix_eb_cn42".
        return "ix_eb_cn" + businessModelId;
    }

    public static String getBgControlRecordEntityIndexNew(Long businessModelId) {
        return "ix_eb_cne" + businessModelId;
    }

    public static String getBgControlRecordOrgAccIndexNew(Long businessModelId) {
        return "ix_eb_cnoa" + businessModelId;
    }

    public static boolean hasBgControlRecord(Long cubeId, Long bussnessModelId) {
        // A null or zero cube id returns true without any query. Otherwise the answer comes from
        // SqlBatchUtils.hasData on the model's ledger table.
        if (cubeId == null || cubeId == 0) {
            return true;
        }
        String controlTable = getBgControlRecordTable(cubeId, bussnessModelId);
        return SqlBatchUtils.hasData(controlTable);
    }

    public static boolean hasEbBgControlRecord(Long modelId) {
        if (modelId == null) {
            return false;
        }

        // Asks SqlBatchUtils.hasEbData about t_eb_bgcontrolrecord rows for the model. A null model
        // id gives false.
        return SqlBatchUtils.hasEbData("t_eb_bgcontrolrecord", modelId);
    }


    /**
     * 补控制记录表的关联单据索引
     *
     * @param cubeId
     * @param bussnessModleId
     * @param bgConDimSet
     */
    public static void checkBgControlRecordIndex(Long cubeId, Long bussnessModleId, DynamicObject bgConDimSet) {
        // bgConDimSet is only checked for null here; its content is not read.
        if (cubeId == null || cubeId == 0 || bussnessModleId == null || bussnessModleId == 0 || bgConDimSet == null) {
            return;
        }

        String controlTable = BgControlUtils.getBgControlRecordTable(cubeId, bussnessModleId);

        // 补关联单据字段索引
        String index = BgControlUtils.getBgControlRecordRefIndex(cubeId, bussnessModleId);
        // The index is created only when DB.exitsIndex reports that it is absent, so repeated
        // calls do not try to create it twice.
        if (!DB.exitsIndex(BgBaseConstant.epm, controlTable, index)) {
            StringBuilder sql = new StringBuilder();
            sql.append("create index ").append(index).append(" ON ").append(controlTable).append(" (frefbizid)");
            DB.execute(BgBaseConstant.epm, sql.toString());
        }
    }


    /**
     * 检查底表
     *
     * @param cubeId
     * @param bussnessModleId
     * @param bgConDimSet
     */
    public static void checkBgControlRecord(Long cubeId, Long bussnessModleId, DynamicObject bgConDimSet, List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions) {
        // Makes sure the model's ledger table exists with a column for each configured control
        // dimension. A table that has data is extended in place, and an empty one is dropped and
        // rebuilt. When the table already has data, userDefinedDimensions must be non-null because
        // its size is read.
        if (cubeId == null || cubeId == 0 || bussnessModleId == null || bussnessModleId == 0 || bgConDimSet == null) {
            return;
        }

        /*
         * 创建控制台账表
         */
        String controlTable = BgControlUtils.getBgControlRecordTable(cubeId, bussnessModleId);
        // The cache helper supplies the dimensions and the none members whose ids fill new
        // columns.
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(cubeId);
        if (SqlBatchUtils.hasTable(controlTable)) {
            // Existing rows must be kept, so new columns are added with ALTER TABLE instead of
            // recreating the table.
            if (SqlBatchUtils.hasData(controlTable)) {
                DynamicObjectCollection entries;
                //增加自定义维度的字段，取none成员ID
                if (userDefinedDimensions.size() > 0) {
                    StringBuilder alterSql = new StringBuilder();

                    for (kd.epm.eb.common.cache.impl.Dimension userDefinedDimension : userDefinedDimensions) {
                        alterSql.append("alter table ").append(controlTable)
                                .append(" add (").append(BgControlUtils.getUserDefinedIdField(userDefinedDimension))
                                .append(" bigint not null default 0);");
                    }
                    // All the ALTER statements, separated by ";", are sent in one execute call.
                    DB.execute(BgBaseConstant.epm, alterSql.toString());
                    //将老数据置为none成员ID
                    StringBuilder updateSql = new StringBuilder();
                    // The UPDATE has no WHERE clause, so every existing row gets the none member
                    // id of each new dimension instead of the default 0.
                    updateSql.append("update ").append(controlTable)
                            .append(" set ");

                    for (kd.epm.eb.common.cache.impl.Dimension userDefinedDimension : userDefinedDimensions) {
                        String noneNumber = userDefinedDimension.getNoneNumber();
                        // The none member must be present in the cache, because its id is read
                        // without a null check.
                        kd.epm.eb.common.cache.impl.Member member = cacheHelper.getMember(userDefinedDimension.getNumber(), noneNumber);
                        updateSql.append(BgControlUtils.getUserDefinedIdField(userDefinedDimension))
                                .append(" = ").append(member.getId()).append(",");
                    }

                    //再去逗号，追加;
                    updateSql.setLength(updateSql.length() - 1);
                    updateSql.append(";");
                    DB.execute(BgBaseConstant.epm, updateSql.toString());
                }

                //检查是否已加往来维度
                boolean hasIcId = false;
                // Only the internal company dimension gets special treatment here: the table gains
                // its column when the control-dimension entries list it.
                entries = bgConDimSet.getDynamicObjectCollection("entryentity");
                if (entries != null && !entries.isEmpty()) {
                    String dimensionNumber = null;
                    for (DynamicObject entry : entries) {
                        dimensionNumber = entry.getString("dimensionnumber");
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
                            hasIcId = true;
                            break;
                        }
                    }
                }

                if (hasIcId) {
                    String icField = BgControlRecordUtils.getBgMdRecordFields().get(SysDimensionEnum.InternalCompany.getNumber());
                    // The column is added only when missing, and its default is the none member
                    // id, so old rows point at that member.
                    if (!SqlBatchUtils.hasColumn(controlTable, icField)) {
                        Long defId = cacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getMember(cacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getNoneNumber()).getId();
                        DB.execute(BgBaseConstant.epm, "alter table " + controlTable + " add " + icField + " bigint not null default " + defId);
                    }
                }

                // A table with data is finished here; the create statements below run only for a
                // missing or just-dropped table.
                return;
            } else {
                // 空表直接删除后重建
                DB.execute(BgBaseConstant.epm, "drop table " + controlTable);
            }
        }

        // Reached when the ledger table did not exist or was empty and has just been dropped.
        StringBuilder sql = new StringBuilder();
        // 管控记录索引表
        if (!SqlBatchUtils.hasTable("t_eb_bgcontrolindex")) {
            // The shared bill-to-table index table is created once, with a lookup index on entity
            // number, bill id and table name.
            sql.append("create table ").append("t_eb_bgcontrolindex").append(" (")
                    .append("fid bigint default 0 not null,")
                    .append("fentityNumber nvarchar(80) not null default ' ', ")
                    .append("fbizid nvarchar(80) not null default ' ', ")
                    .append("ftable nvarchar(80) not null default ' ',")
                    .append("constraint pk_t_eb_bgcontrolindex primary key (fid))");
            DB.execute(BgBaseConstant.epm, sql.toString());

            sql.setLength(0);
            sql.append("create index ").append("ix_eb_bgcontrolindex").append(" ON ")
                    .append("t_eb_bgcontrolindex").append(" (fentitynumber, fbizid, ftable)");
            DB.execute(BgBaseConstant.epm, sql.toString());
        }

        // Fixed columns come first. All id columns default to 0 and text columns default to a
        // single space, so no column except the creation time can be null.
        sql.setLength(0);
        //控制记录表
        sql.append("create table ").append(controlTable).append(" (")
                .append("fid bigint not null default 0, fmodelid bigint not null default 0, ")
                .append("fentitynumber nvarchar(80) not null default ' ', fbizid nvarchar(80) not null default ' ',").append("fbiznumber nvarchar(80) not null default ' ', foperation  nvarchar(80) not null default ' ',")
                .append("freqorgunitid bigint not null default 0, forgunitid bigint not null default 0,")
                .append("freqaccountid bigint not null default 0, faccountid bigint not null default 0,")
                .append("fbgperiodid bigint not null default 0, fcurrencyid bigint not null default 0, fversionid bigint not null default 0,")
                .append("fatid bigint not null default 0, fctid bigint not null default 0, ")
                .append("fdtid bigint not null default 0, fmetricid bigint default 0 not null, ");

        //控制维度字段
        DynamicObjectCollection entries = bgConDimSet.getDynamicObjectCollection("entryentity");
        // User-defined dimensions add their fuserdefinedid column, and internal company adds its
        // mapped record field. Other control dimensions are served by the fixed columns.
        if (entries != null && !entries.isEmpty()) {
            String dimensionNumber = null;
            kd.epm.eb.common.cache.impl.Dimension dimension = null;
            for (DynamicObject entry : entries) {
                dimensionNumber = entry.getString("dimensionnumber");
                dimension = cacheHelper.getDimension(dimensionNumber);
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    sql.append(BgControlUtils.getUserDefinedIdField(dimension)).append(" bigint not null default 0, ");
                } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
                    sql.append(BgControlRecordUtils.getBgMdRecordFields().get(dimensionNumber)).append(" bigint not null default 0, ");
                }
            }
        }

        // The column list closes with the amount, creator and reference fields and the closing
        // parenthesis.
        sql.append("famount decimal(19,6) not null default 0, fcreatetime datetime, fcreatorid bigint not null default 0, ")
                .append("fruleid bigint not null default 0, frefbizid nvarchar(80) not null default ' ')");

        // Three indexes follow on the new table: by bill id, by entity number with bill number,
        // and by creation time with organization, account and budget period.
        DB.execute(BgBaseConstant.epm, sql.toString());
        //业务单据索引
        String index = BgControlUtils.getBgControlRecordIndex(cubeId, bussnessModleId);
        sql.setLength(0);
        sql.append("create index ").append(index).append(" ON ").append(controlTable).append(" (fbizid)");
        DB.execute(BgBaseConstant.epm, sql.toString());

        //实体单据索引
        String entityIndex = BgControlUtils.getBgControlRecordEntityIndex(cubeId, bussnessModleId);
        sql.setLength(0);
        sql.append("create index ").append(entityIndex).append(" ON ").append(controlTable).append(" (fentitynumber, fbiznumber)");
        DB.execute(BgBaseConstant.epm, sql.toString());
        //组织科目索引
        String oaIndex = BgControlUtils.getBgControlRecordOrgAccIndex(cubeId, bussnessModleId);
        sql.setLength(0);
        sql.append("create index ").append(oaIndex).append(" ON ").append(controlTable).append(" (fcreatetime, forgunitid, faccountid, fbgperiodid)");
        DB.execute(BgBaseConstant.epm, sql.toString());
    }

    /**
     * 取自定义维度的ID字段名，如fuserdefinedid1
     *
     * @param dimension
     * @return
     */
    public static String getUserDefinedIdField(kd.epm.eb.common.cache.impl.Dimension dimension) {
        // Builds the id column name by replacing the first "dim" with "userdefinedid" and adding
        // "f", so "dim2" gives "fuserdefinedid2". An empty mapped field gives null; dimension
        // itself must be non-null.
        String userDefined = null;
        if (StringUtils.isNotEmpty(dimension.getFieldMapped())) {
            userDefined = 'f' + dimension.getFieldMapped().replaceFirst("dim", "userdefinedid");
        }
        return userDefined;
    }

    /**
     * 取自定义维度的ID字段名，如fuserdefinedid1
     *
     * @param dimension
     * @return
     */
    public static String getUserDefinedIdField(Dimension dimension) {
        String userDefined = null;
        if (StringUtils.isNotEmpty(dimension.getFieldMapped())) {
            userDefined = 'f' + dimension.getFieldMapped().replaceFirst("dim", "userdefinedid");
        }
        return userDefined;
    }

    /**
     * 填充模型的控制维度信息
     *
     * @param model
     */
    public static void queryControlDimension(BizModel model) {
        // Wraps the model in a list and uses the collection version, which updates the model in
        // place.
        List<BizModel> models = new ArrayList<>();
        models.add(model);
        queryControlDimension(models);
    }

    /**
     * 填充模型的控制维度信息
     *
     * @param models
     */
    public static void queryControlDimension(Collection<BizModel> models) {
        // Fills each model's control manager id, business model id, views and control dimension
        // ids from matching eb_bgmcontroldimension records. Null or empty input does nothing.
        if (models == null || models.isEmpty()) {
            return;
        }

        Set<Long> modelSet = new HashSet<>(16);
        Map<String, BizModel> modelMap = Maps.newHashMapWithExpectedSize(models.size());

        // Lookup keys: EB models, and models with neither a start version nor a business model id,
        // use the model id alone. Others use "modelId!businessModelId", taking the start version's
        // business model first. For example, model 5 whose start version points at 7 gives "5!7".
        for (BizModel model : models) {
            if (model.isEBByModel()) {// eb场景，按模型ID
                modelMap.put(model.getId().toString(), model);
            } else if (model.getStartVersion() == null
                    && (model.getControlBusModelId() == null || model.getControlBusModelId() == 0)) {// 没有预算体系，按模型ID
                modelMap.put(model.getId().toString(), model);
            } else {
                // 按模型ID和预算体系ID，优先取起始版本上的预算体系
                if (model.getStartVersion() != null) {
                    modelMap.put(model.getId() + "!" + model.getStartVersion().getLong("bussmodel.id"), model);
                } else {
                    modelMap.put(model.getId() + "!" + model.getControlBusModelId(), model);
                }
            }

            modelSet.add(model.getId());
        }


        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "in", modelSet));

        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
        // Loads every control-dimension record for the collected model ids in one cached query,
        // before matching the records to models by key.
        Map<Object, DynamicObject> ctrlDims = BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension", fields, builder.toArrays());

        DynamicObject busModel = null;
        Long modelId = null;
        for (DynamicObject ctrlDim : ctrlDims.values()) {
            busModel = ctrlDim.getDynamicObject("businessmodel");
            modelId = ctrlDim.getDynamicObject("model").getLong("id");
            // Each record's key is built the same way, so a record with a business model matches
            // only a "modelId!businessModelId" entry. Records that match no model are skipped.
            String key = (busModel != null) ? (modelId + "!" + busModel.getLong("id")) : modelId.toString();

            BizModel model = modelMap.get(key);
            if (model == null) {
                continue;
            }

            // Only a record with a business model updates the model's business model id and loads
            // its views through BusinessModelServiceHelper.getViewIds.
            model.setControlManagerId(ctrlDim.getLong("id"));
            if (busModel != null) {
                model.setControlBusModelId(busModel.getLong("id"));
                //获取所有维度视图
                model.setView(BusinessModelServiceHelper.getViewIds(model.getControlBusModelId(), false));
            }


            // A record without entries leaves the model's control dimensions unchanged rather than
            // clearing them.
            DynamicObjectCollection entries = ctrlDim.getDynamicObjectCollection("entryentity");
            if (entries != null) {
                Set<Long> dims = Sets.newHashSetWithExpectedSize(entries.size());
                for (DynamicObject entry : entries) {
                    dims.add(entry.getLong("dimensionid"));
                }
                model.setControlDims(dims);
            }
        }
        return;
    }


    /**
     * EB models are keyed by model id. Others use "modelId@businessModelId", so a null business
     * model id gives "5@null".
     */
    public static String getSVKey(BizModel model) {
        String key;
        if (model.isEBByModel()) {
            key = String.valueOf(model.getId());
        } else {
            StringBuilder str = new StringBuilder();
            str.append(model.getId())
                    .append("@")
                    .append(model.getControlBusModelId());
            key = str.toString();
        }
        return key;
    }

    /**
     * 查询管控维度设置
     *
     * @param modelId        预算模型ID
     * @param bussmodelId 预算体系ID
     * @return
     */
    public static DynamicObject queryControlDimension(Long modelId, Long bussmodelId) {
        // Looks up one cached record by model and business model. A null or zero model id gives
        // null without a query.
        if (modelId == null || modelId == 0) {
            return null;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("businessmodel", "=", bussmodelId));
        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
        return BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", fields, builder.toArrays());

    }

    /**
     * 获取管控维度设置集合
     *
     * @param ctrlDim
     * @return
     */
    public static Set<Long> getControlDimension(DynamicObject ctrlDim) {
        // Collects the entry dimension ids into a set. A null record gives null, and a record
        // without entries gives an empty set.
        if (ctrlDim == null) {
            return null;
        }

        Set<Long> dims = new HashSet<>();
        DynamicObjectCollection entries = ctrlDim.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                dims.add(entry.getLong("dimensionid"));
            }
        }
        return dims;
    }

    /**
     * 获取预算模型使用的预算体系
     *
     * @param ctrlDim
     * @return
     */
    public static Long getControlDimensionBusModelId(DynamicObject ctrlDim) {
        if (ctrlDim == null) {
            return null;
        }
        // The record must have a business model set, because getLong is called on it directly.
        return ctrlDim.getDynamicObject("businessmodel").getLong("id");
    }

    /**
     * 获取业务单据对应的控制台账表集合
     *
     * @param entityNumber
     * @param bizId
     * @return
     */
    public static Set<String> getCRTable(String entityNumber, String bizId) {
        // Reads t_eb_bgcontrolindex, filled by createCRRecord, to find every ledger table that
        // holds rows for the bill. Null input gives an empty set, not null.
        Set<String> crTables = new HashSet<>();
        if (entityNumber == null || bizId == null) {
            return crTables;
        }

        String sql = "select ftable from t_eb_bgcontrolindex where fentityNumber = ? and fbizid = ?";
        try (DataSet rst = DB.queryDataSet("queryBizIndex", BgBaseConstant.epm, sql,
                new Object[]{entityNumber, bizId})) {
            for (Row row : rst) {
                crTables.add(row.getString("ftable"));
            }
        }
        return crTables;
    }

    /**
     * 获取预占记录在台帐中对应的预算流水
     *
     * @param table
     * @param bizId
     * @return
     */
    public static Set<String> getBizIds(String table, String bizId) {
        if (table == null || bizId == null) {
            return Collections.emptySet();
        }

        // The table name is concatenated into the SQL while bizId is bound as a parameter. The
        // linked set drops duplicate bill ids and keeps the order in which the rows come back.
        String sql = "select fbizid from " + table + " where frefbizid = ?";
        Set<String> bizIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryBizIds", BgBaseConstant.epm, sql,
                new Object[]{bizId});) {
            if (ds != null) {
                for (Row row : ds) {
                    bizIds.add(row.getString("fbizid"));
                }
            }
        }
        return bizIds;
    }

    /**
     * 创建一笔业务单据-->控制台账表关联记录
     *
     * @param entityNumber
     * @param bizId
     * @param crTables
     */
    public static void createCRRecord(String entityNumber, String bizId, String crTables) {
        if (entityNumber == null || bizId == null || crTables == null) {
            return;
        }

        // Each call inserts a new row with a fresh global id. Existing rows are not checked, so
        // the same link can appear more than once.
        String sql = "insert into t_eb_bgcontrolindex(fid,fentityNumber, fbizid, ftable) values (?,?,?,?)";
        DB.execute(BgBaseConstant.epm, sql, new Object[]{DBServiceHelper.genGlobalLongId(), entityNumber, bizId,
                crTables});
    }

    /**
     * 合并新增和已有台账记录，按单据、维度、期间汇总金额
     *
     * @param records
     * @param addNewOccupationRecordMap
     * @param hasCurrOccupation
     * @return
     */
    public static Map<String, Map<String, Map<String, BigDecimal>>> getRecordPeriod(Collection<BgControlRecord> records,
                                                                                    Map<String, BgControlRecord> addNewOccupationRecordMap,
                                                                                    boolean hasCurrOccupation,
                                                                                    Collection<String> bizIds,
                                                                                    String currBizId,
                                                                                    Map<String, Map<String, Map<String, BigDecimal>>> periodMap) {

        // Result nesting is bill id, then member key with periods ignored, then period number,
        // then summed amount. Existing and newly added occupation records are handled alike. A
        // periodMap passed in is updated in place and returned.
        List<BgControlRecord> _records = Lists.newArrayList();
        if (records != null) {
            _records.addAll(records);
        }
        if (addNewOccupationRecordMap != null) {
            _records.addAll(addNewOccupationRecordMap.values());
        }

        // With no records the given map, or a new empty one, is returned unchanged.
        if (periodMap == null) {
            periodMap = Maps.newHashMapWithExpectedSize(10);
        }
        if (_records.isEmpty()) {
            return periodMap;
        }
        String periodNumber;
        for (BgControlRecord record : _records) {
            //跳过执行记录
            if ("Execute".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                continue;
            }
            // In current-occupation mode, only records of currBizId with no reference bill are
            // kept, and currBizId must be non-null. Otherwise bizIds must be non-null.
            if (hasCurrOccupation) {
                //只取本单据且无关联单据的记录
                if (!currBizId.equals(record.getBizId()) || StringUtils.isNotEmpty(record.getRefBizId())) {
                    continue;
                }
            } else {
                //只取指定单据的记录
                if (!bizIds.contains(record.getBizId()) || !StringUtils.isEmpty(record.getRefBizId())) {
                    // A record passes when its own bill is listed and it has no reference bill, or
                    // when its reference bill is listed.
                    if (!bizIds.contains(record.getRefBizId())) {
                        continue;
                    }
                }
            }

            // EB models take the Period member and others the BudgetPeriod member. A record with
            // an occupation period uses that period number instead.
            if (record.getBizModel().isEBByModel()) {
                periodNumber = record.getMemberNumber(SysDimensionEnum.Period.getNumber());
            } else {
                periodNumber = record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
            }

            if (record.getOccPeriod() != null) {
                periodNumber = record.getOccPeriodNumber();
            }

            //有关联单据时按关联单据汇总
            String bizId = record.getBizId();
            // Rows linked to another bill are summed under that bill's id, so occupations and what
            // is recorded against them meet in one bucket.
            if (StringUtils.isNotEmpty(record.getRefBizId())) {
                bizId = record.getRefBizId();
            }

            // Records are summed per member key with periods ignored, so one period map covers
            // every period of the same member combination.
            Map<String, Map<String, BigDecimal>> billValues = periodMap.computeIfAbsent(bizId, f -> Maps.newHashMapWithExpectedSize(_records.size()));
            String ignorekey = record.getMemberKey(true);

            //最细的一层 期间金额
            Map<String, BigDecimal> periodNumbers = billValues.computeIfAbsent(ignorekey, f -> Maps.newHashMapWithExpectedSize(_records.size()));
            // Amounts add up per period. Two records of 100 and 50 with the same bill, key and
            // period give 150.
            BigDecimal summing = periodNumbers.computeIfAbsent(periodNumber, f -> BigDecimal.ZERO);
            summing = summing.add(record.getAmount());
            periodNumbers.put(periodNumber, summing);
        }

        return periodMap;
    }


    public static boolean isIncludePeriod(IControlParam controlParam, String dataKeyIgnPeriod, Map<String, Map<String, Map<String, BigDecimal>>> periodValueMap) {
        // Checks only the first level of the map for dataKeyIgnPeriod, then compares its keys with
        // the second element of each getBgPeriod entry. Null arguments give false.
        if (controlParam == null || dataKeyIgnPeriod == null || periodValueMap == null) {
            return false;
        }

        Map<String, Map<String, BigDecimal>> periodNumbers = periodValueMap.get(dataKeyIgnPeriod);
        if (periodNumbers == null || periodNumbers.isEmpty()) {
            return false;
        }

        // Returns true on the first control period present in the map and false when none of them
        // is.
        List<List<String>> periods = controlParam.getBgPeriod();
        String periodNum;
        for (List<String> period : periods) {
            periodNum = period.get(1);
            if (periodNumbers.containsKey(periodNum)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取预算占用数值
     *
     * @param controlParam
     * @param dataKeyIgnPeriod
     * @param periodValueMap
     * @return
     */
    public static Map<String, BigDecimal> getIncludePeriodValue(IControlParam controlParam, String dataKeyIgnPeriod, Map<String, Map<String, Map<String, BigDecimal>>> periodValueMap, Map<String, Set<String>> memberKeyMap) {
        // Adds up the inner maps of every control period found under dataKeyIgnPeriod, one total
        // per inner key. Periods P1 {a:10} and P2 {a:5, b:2} give {a:15, b:2}. Null arguments give
        // null, and a missing key gives an empty map.
        if (controlParam == null || dataKeyIgnPeriod == null || periodValueMap == null) {
            return null;
        }

        Set<String> refPeriodNum = null;
        Map<String, BigDecimal> billValues = Maps.newLinkedHashMap();

        Map<String, Map<String, BigDecimal>> periodNumbers = periodValueMap.get(dataKeyIgnPeriod);
        if (periodNumbers == null || periodNumbers.isEmpty()) {
            return billValues;
        }

        // When memberKeyMap is given, the period numbers that contributed are recorded under this
        // key, which is created if it is absent.
        if (memberKeyMap != null) {
            refPeriodNum = memberKeyMap.computeIfAbsent(dataKeyIgnPeriod, f -> Sets.newLinkedHashSet());
        }

        List<List<String>> periods = controlParam.getBgPeriod();
        String periodNum;
        BigDecimal occupation;
        Map<String, BigDecimal> _tmpValues;
        for (List<String> period : periods) {
            periodNum = period.get(1);
            _tmpValues = periodNumbers.get(periodNum);
            if (_tmpValues == null || _tmpValues.isEmpty()) {
                continue;
            }

            // The linked map keeps inner keys in the order they were first met.
            for (Map.Entry<String, BigDecimal> entry : _tmpValues.entrySet()) {
                occupation = billValues.computeIfAbsent(entry.getKey(), f -> BigDecimal.ZERO);
                occupation = occupation.add(entry.getValue());
                billValues.put(entry.getKey(), occupation);
            }

            if (refPeriodNum != null) {
                refPeriodNum.add(periodNum);
            }
        }
        return billValues;
    }

    /**
     * 移除起始版本上的预算体系与管控预算体系不一致的模型
     *
     * @param models
     */
    public static void checkBusinessModel(Collection<BizModel> models) {
        // Deduplicates by model id, then removes from the caller's collection each model whose
        // start version business model differs from its control business model. Models without a
        // control business model are kept.
        if (models == null || models.isEmpty()) {
            return;
        }
        //按模型ID去重
        Map<Long, BizModel> modelMap = Maps.newHashMapWithExpectedSize(models.size());
        for (BizModel model : models) {
            modelMap.put(model.getId(), model);
        }
        for (Map.Entry<Long, BizModel> map : modelMap.entrySet()) {
            BizModel value = map.getValue();
            if (value.getControlBusModelId() == null) {
                continue;
            }
            // The comparison is made as strings, and the start version must be non-null whenever a
            // control business model id is set.
            if (!value.getStartVersion().getString("bussmodel.id").equals(value.getControlBusModelId().toString())) {
                models.remove(map.getValue());
                continue;
            }
        }
    }

    /**
     * 获取管控规则结果描述信息
     *
     * @param causeMessageList 管控消息集合
     */
    public static String getControlResultCauseMessage(List<String> causeMessageList) {
        // Numbers each message "1.", "2." in list order and joins them without a separator. An
        // empty or null list gives "".
        StringBuilder message = new StringBuilder();
        if (CollectionUtils.isNotEmpty(causeMessageList)) {
            int i = 1;
            for (String causeMessage : causeMessageList) {
                message.append(i++).append(".");
                message.append(causeMessage);
            }
            // Removes the last character of the joined text.
            message.setLength(message.length() - 1);
        }
        return message.toString();
    }

    /**
     * 获取管控信息
     *
     * @param causeList   管控描述信息集合
     * @param entityNumber, 单据编号
     * @param typeNumber    消息类型编号
     * @return
     */
    public static String getControlMessage(List<IResultCause> causeList, String entityNumber, Boolean showBeyondMessage, String typeNumber) {
        // Builds the full control message: a title line, then one numbered line per distinct
        // cause. causeList must hold at least one cause, and showBeyondMessage must be non-null
        // because it is unboxed.
        StringBuilder message = new StringBuilder();

        // The template comes from bgc_controlmessage by bill number and message type. When no
        // record is found, the built-in title and content are used.
        QFilter qFilter = new QFilter("bill.number", "=", entityNumber);
        qFilter.and(new QFilter("messagetype", "=", typeNumber));
        DynamicObject controlMessage = QueryServiceHelper.queryOne("bgc_controlmessage", "messagetitle,messagecontent", qFilter.toArray());
        String messageTitle;
        String messageContent;
        boolean defaultMessageFlag = false;
        if (controlMessage != null) {
            messageTitle = controlMessage.getString("messagetitle");
            messageContent = controlMessage.getString("messagecontent");
            // A stored template equal to the built-in content is also marked as default, so empty
            // user-defined parts lose their trailing "，" the same way.
            if (messageContent.equals("{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；")) {
                defaultMessageFlag = true;
            }
        } else {
            messageTitle = getDefaultMessageTitle();
            messageContent = "{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；";
            defaultMessageFlag = true;
        }


        //排除重复数据
        List<IResultCause> distinctCause = causeList.stream()
                .collect(Collectors.collectingAndThen
                        (Collectors.toCollection(() ->
                                        new TreeSet<>(Comparator.comparing(o -> o.getControlParam().getMemberKeyByBudget()))),
                                ArrayList::new));


        // distinctCause holds the causes ordered by their budget member key, one per key. The
        // title placeholders are filled from the first of them.
        IControlParam controlParam = distinctCause.get(0).getControlParam();
        Map<String, String> userDefendDimNumMap = getControlUserDefinedDimNumMapByControlParam(controlParam);


        // substringsBetween gives null when there are no placeholders, and
        // replaceControlMessageKeywordArray then returns the text unchanged.
        String[] messageTitleArray = org.apache.commons.lang3.StringUtils.substringsBetween(messageTitle, "{", "}");
        messageTitle = replaceControlMessageKeywordArray(messageTitle, defaultMessageFlag, controlParam, userDefendDimNumMap, messageTitleArray);
        message.append(messageTitle).append("\r\n");

        String[] messageContentArray = org.apache.commons.lang3.StringUtils.substringsBetween(messageContent, "{", "}");
        boolean hasBeyondMessage = false;
        List<String> causeMessageList = new ArrayList<>(distinctCause.size());
        // When the template already has a {beyondmessage} placeholder, the extra exceeded-amount
        // text is not appended.
        if (null != messageContentArray) {
            hasBeyondMessage = ArrayUtils.contains(messageContentArray, "beyondmessage");
        }
        for (IResultCause resultCause : distinctCause) {
            controlParam = resultCause.getControlParam();
            userDefendDimNumMap = getControlUserDefinedDimNumMapByControlParam(controlParam);
            String replaceMessageContent = messageContent;
            replaceMessageContent = replaceControlMessageKeywordArray(replaceMessageContent, defaultMessageFlag, controlParam, userDefendDimNumMap, messageContentArray);

            // The extra text is added only when requested, when the exceeded amount is above zero,
            // and when the user's number format gives a non-empty string.
            if (!hasBeyondMessage && showBeyondMessage && controlParam.getBeyondBalanceValue().compareTo(BigDecimal.ZERO) > 0) {
                String value = bigDecimalFormatByInternetSet(controlParam.getBeyondBalanceValue());
                if (StringUtils.isNotEmpty(value)) {
                    replaceMessageContent = replaceMessageContent + ControlException.beyondBalanceValueMessage(value);
                }
            }
            causeMessageList.add(replaceMessageContent + "\r\n");
        }

        // 编号拼接各条消息
        message.append(getControlResultCauseMessage(causeMessageList));

        return message.toString();
    }

    //格式化金额展示
    private static String bigDecimalFormatByInternetSet(BigDecimal value) {
        // Formats with the current user's number format. A missing value, user format or number
        // formatter gives null, so a caller replacing a placeholder leaves it in place.
        FormatObject userFormat = InteServiceHelper.getUserFormat(UserUtils.getUserId());
        if (value == null || userFormat == null) {
            return null;
        }
        if (FormatFactory.get(FormatTypes.Number) == null || FormatFactory.get(FormatTypes.Number).getFormat(userFormat) == null) {
            return null;
        }
        return FormatFactory.get(FormatTypes.Number).getFormat(userFormat).format(value);
    }


    private static String replaceControlMessageKeywordArray(
            String controlMessage,
            boolean defaultMessageFlag,
            IControlParam controlParam,
            Map<String, String> userDefendDimNumMap,
            String[] controlMessageKeywordArray) {
        // Each placeholder found in the text is replaced by its resolved value.
        if (controlMessageKeywordArray != null) {
            for (String keyword : controlMessageKeywordArray) {
                String regex = "\\{" + keyword + "\\}";
                String replacement = getControlMessageReplacementByControlParam(keyword, controlParam, defaultMessageFlag, userDefendDimNumMap);
                // In the default template, an empty user-defined expansion removes its placeholder
                // and the "，" after it, so no empty segment remains between separators.
                if (defaultMessageFlag && userDefinedAllDimKeywordSet.contains(keyword) && StringUtils.isEmpty(replacement)) {
                    regex = regex + "，";
                }

                if (regex != null && replacement != null) {
                    // A null replacement leaves the placeholder in the text. The replacement is
                    // quoted so that "$" and "\" are inserted as plain text.
                    controlMessage = controlMessage.replaceAll(regex, Matcher.quoteReplacement(replacement));
                }
            }
        }
        return controlMessage;
    }

    /**
     * Resolves one placeholder for one control parameter. Member keywords read the BUDGET_MEMBER
     * map, and amount keywords use the BudgetBalance getters, with null amounts treated as zero.
     * controlParam must be a BudgetBalance, because it is cast without a check.
     */
    private static String getControlMessageReplacementByControlParam(String keyword, IControlParam controlParam, boolean defaultMessageFlag, Map<String, String> userDefendDimNumMap) {
        String replacement = null;
        String userDefinedDimNameSep = " - ";// 维度成员编码和维度成员名称分割
        String userDefinedDimNumberSep = "，";// 维度成员之间分割
        BizModel bizModel = controlParam.getBizModel();
        if (bizModel == null) {
            throw new KDBizException("model is null.");
        }
        boolean ebByModel = bizModel.isEBByModel();
        // Members are looked up by dimension number. A dimension missing from the map gives a null
        // replacement, which leaves its placeholder in place.
        Map<String, Member> budgetMemberMap = (Map<String, Member>) ((BudgetBalance) controlParam).get("BUDGET_MEMBER");
        StringBuilder sb = new StringBuilder();
        BigDecimal value = null;
        switch (keyword) {
            case "model.number":
                replacement = bizModel.getNumber();
                break;
            case "model.name":
                replacement = bizModel.getName();
                break;
            case "entity.number":
                replacement = getControlMessageReplacementByKeywordNumber(budgetMemberMap, SysDimensionEnum.Entity.getNumber());
                break;
            case "entity.name":
                replacement = getControlMessageReplacementByKeywordName(budgetMemberMap, SysDimensionEnum.Entity.getNumber());
                break;
            case "account.number":
                replacement = getControlMessageReplacementByKeywordNumber(budgetMemberMap, SysDimensionEnum.Account.getNumber());
                break;
            case "account.name":
                replacement = getControlMessageReplacementByKeywordName(budgetMemberMap, SysDimensionEnum.Account.getNumber());
                break;
            case "version.number":
                replacement = getControlMessageReplacementByKeywordNumber(budgetMemberMap, SysDimensionEnum.Version.getNumber());
                break;
            case "version.name":
                replacement = getControlMessageReplacementByKeywordName(budgetMemberMap, SysDimensionEnum.Version.getNumber());
                break;
            case "currency.number":
                replacement = getControlMessageReplacementByKeywordNumber(budgetMemberMap, SysDimensionEnum.Currency.getNumber());
                break;
            case "currency.name":
                replacement = getControlMessageReplacementByKeywordName(budgetMemberMap, SysDimensionEnum.Currency.getNumber());
                break;
            case "period.number":
                // For EB models the code is the year number and the period number joined by ".",
                // so year Y1 and period P1 give "Y1.P1". The name form joins the two names with no
                // separator.
                if (ebByModel) {
                    //控制期间取年度和期间拼接
                    replacement = controlParam.getYear(true).getNumber() + '.' + controlParam.getPeriod(true).getNumber();
                } else {
                    replacement = getControlMessageReplacementByKeywordNumber(budgetMemberMap, SysDimensionEnum.BudgetPeriod.getNumber());
                }
                break;
            case "period.name":
                if (ebByModel) {
                    //控制期间取年度和期间拼接
                    replacement = controlParam.getYear(true).getName() +  controlParam.getPeriod(true).getName();
                } else {
                    replacement = getControlMessageReplacementByKeywordName(budgetMemberMap, SysDimensionEnum.BudgetPeriod.getNumber());
                }
                break;
            case "changetype.number":
                replacement = getControlMessageReplacementByKeywordNumber(budgetMemberMap, SysDimensionEnum.ChangeType.getNumber());
                break;
            case "changetype.name":
                replacement = getControlMessageReplacementByKeywordName(budgetMemberMap, SysDimensionEnum.ChangeType.getNumber());
                break;
            case "audittrail.number":
                replacement = getControlMessageReplacementByKeywordNumber(budgetMemberMap, SysDimensionEnum.AuditTrail.getNumber());
                break;
            case "audittrail.name":
                replacement = getControlMessageReplacementByKeywordName(budgetMemberMap, SysDimensionEnum.AuditTrail.getNumber());
                break;
            case "userdefineddim.all":
            case "userdefineddim.all.number":
            case "userdefineddim.all.name":
                // The dimensions are walked in the order of userDefendDimNumMap. "all" gives
                // "number - name", ".number" gives the numbers, and ".name" gives the names, each
                // item followed by "，". Members (A, Alpha) and (B, Beta) give "A - Alpha，B -
                // Beta".
                sb.setLength(0);
                if ("userdefineddim.all.number".equals(keyword)) {// 自定义维度成员编码单独拼接
                    userDefinedDimNameSep = userDefinedDimNumberSep;
                }
                for (Map.Entry<String, String> entry : userDefendDimNumMap.entrySet()) {
                    if (budgetMemberMap.get(entry.getKey()) != null) {
                        if ("userdefineddim.all".equals(keyword) || "userdefineddim.all.number".equals(keyword)) {
                            if (StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getNumber())) {
                                sb.append(budgetMemberMap.get(entry.getKey()).getNumber()).append(userDefinedDimNameSep);
                            } else {
                                // An empty number or name puts back the placeholder with its
                                // literal braces.
                                sb.append("{").append(keyword).append("}").append(userDefinedDimNameSep);
                            }
                        }
                        if ("userdefineddim.all".equals(keyword) || "userdefineddim.all.name".equals(keyword)) {
                            if (StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getName())) {
                                sb.append(budgetMemberMap.get(entry.getKey()).getName()).append(userDefinedDimNumberSep);
                            } else {
                                sb.append("{").append(keyword).append("}").append(userDefinedDimNumberSep);
                            }
                        }
                    }
                }
                // Removes the final "，" only; an empty result stays "", which triggers the
                // separator removal in the default template.
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - userDefinedDimNumberSep.length());
                }
                replacement = sb.toString();
                break;
            case "budget":
                value = ((BudgetBalance) controlParam).getBudget() != null ? ((BudgetBalance) controlParam).getBudget() : BigDecimal.ZERO;
                break;
            case "realbudget":
                value = ((BudgetBalance) controlParam).getRealBudget() != null ? ((BudgetBalance) controlParam).getRealBudget() : BigDecimal.ZERO;
                break;
            case "actual.occupation":
                value = ((BudgetBalance) controlParam).getOccupation() != null ? ((BudgetBalance) controlParam).getOccupation() : BigDecimal.ZERO;
                break;
            case "actual.execute":
                value = ((BudgetBalance) controlParam).getExecute() != null ? ((BudgetBalance) controlParam).getExecute() : BigDecimal.ZERO;
                break;
            case "actual.actualchanges":
                value = ((BudgetBalance) controlParam).getActualChanges() != null ? ((BudgetBalance) controlParam).getActualChanges() : BigDecimal.ZERO;
                break;
            case "actual.budgetoccupation":
                value = ((BudgetBalance) controlParam).getBudgetOccupation() != null ? ((BudgetBalance) controlParam).getBudgetOccupation() : BigDecimal.ZERO;
                break;
            case "balance":
                value = controlParam.getBalance() != null ? controlParam.getBalance() : BigDecimal.ZERO;
                break;
            case "beyondmessage":
                value = controlParam.getBeyondBalanceValue() != null ? controlParam.getBeyondBalanceValue() : BigDecimal.ZERO;
                break;
            default:
                break;
        }
        // Every amount keyword is formatted with the user's number format, so a missing format
        // gives null and leaves its placeholder in the text.
        if (value != null) {
            replacement = bigDecimalFormatByInternetSet(value);
        }
        return replacement;
    }


    public static Map<String, String> getControlUserDefinedDimNumMapByControlParam(IControlParam controlParam) {
        // Maps user-defined dimension numbers to field names. Null input or a missing model gives
        // an empty map.
        Map<String, String> userDefendDimNumMap = new LinkedHashMap<>(16);
        if (controlParam == null || controlParam.getBizModel() == null) {
            return userDefendDimNumMap;
        }
        BgControlScheme controlScheme = controlParam.getControlScheme();
        if (controlScheme != null) {
            userDefendDimNumMap = controlScheme.getUserDefendDimNumMap();
        } else {
            //没有控制方案时按管控的自定义维度顺序生成
            BizModel bizModel = controlParam.getBizModel();
            // Without a control scheme, names follow list position, not the mapped field.
            // Dimensions mapped to dim1 and dim3 become "userdefined1" and "userdefined2".
            List<DynamicObject> controlDims = queryControlUserDefinedDimensionSortFieldMapped(bizModel.getId(), bizModel.getControlBusModelId());
            for (int i = 0; i < controlDims.size(); i++) {
                int index = i + 1;
                userDefendDimNumMap.put(controlDims.get(i).getString("number"), "userdefined" + index);
            }
        }
        return userDefendDimNumMap;
    }

    /**
     * 取维度成员编码
     *
     * @param budgetMemberMap 维度编码对应的成员
     * @param dimNumber       维度编码
     * @return 成员为空时返回null
     */
    private static String getControlMessageReplacementByKeywordNumber(Map<String, Member> budgetMemberMap, String dimNumber) {
        String replacement = null;
        // Returns the member number, or null when the map has no member for the dimension.
        if (budgetMemberMap.get(dimNumber) != null) {
            replacement = budgetMemberMap.get(dimNumber).getNumber();
        }

        return replacement;
    }

    /**
     * Returns the member name, or null when the map has no member for the dimension, which leaves
     * the placeholder in place.
     */
    private static String getControlMessageReplacementByKeywordName(Map<String, Member> budgetMemberMap, String dimNumber) {
        String replacement = null;
        if (budgetMemberMap.get(dimNumber) != null) {
            replacement = budgetMemberMap.get(dimNumber).getName();
        }
        return replacement;
    }

    public static String getDefaultMessageTitle() {
        // The localized default title, itself containing model number and name placeholders that
        // the caller fills in.
        return ResManager.loadKDString("预算体系（{model.number} - {model.name}）以下可用预算余额不足，请检查。",
                "ControlMessageSetPlugin_0", "epm-eb-formplugin");
    }

    /**
     * 查询预算模型分配的自定义控制维度按fieldMapped排序
     *
     * @param modelId
     * @param businessModelId
     * @return
     */
    public static List<DynamicObject> queryControlUserDefinedDimensionSortFieldMapped(Long modelId, Long businessModelId) {
        // Returns the model's non-system dimensions that are control dimensions, sorted by the
        // number in their mapped field.
        List<DynamicObject> userDefDims = new ArrayList<>(16);
        Set<Long> dimensionIdSet = new HashSet<>(16);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));

        // When the model has a business model, a missing business model id gives an empty list, as
        // does a missing control-dimension record.
        if (CommonUtils.hasBusinessModel(modelId)) {
            if (IDUtils.isEmptyLong(businessModelId)) {
                return userDefDims;
            }
            builder.add(new QFilter("businessmodel.id", "=", businessModelId));
            String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
            DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields,
                    builder.toArrays());

            if (ctrlDims == null || ctrlDims.isEmpty()) {
                return userDefDims;
            }
            for (DynamicObject ctrlDim : ctrlDims) {
                if (IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid"))) {
                    dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
                }
            }
            // Clearing the builder also drops the model filter. When no dimension ids were
            // collected, every non-system dimension matches the query.
            builder.clear();
            builder.add("issysdimension", "=", Boolean.FALSE);
            if (!dimensionIdSet.isEmpty()) {
                builder.add(new QFilter("id", "in", dimensionIdSet));
            }
        } else {
            builder.add("issysdimension", "=", Boolean.FALSE);
        }


        String selectField = "id,number,name,dseq,issysdimension,fieldmapped";
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", selectField, builder.toArray(), "dseq");
        // The sort reads the integer after the first three characters of fieldmapped, so "dim2"
        // comes before "dim12". Each fieldmapped must follow that pattern, or Integer.parseInt
        // throws.
        userDefDims = doc.stream().filter(k -> !k.getBoolean("issysdimension"))
                .sorted(Comparator.comparing(o -> Integer.parseInt(o.getString("fieldmapped").substring(3)))).collect(Collectors.toList());
        return userDefDims;
    }

}
