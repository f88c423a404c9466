/*
 * Reworks budget amounts keyed by joined "dimension_member" pairs so that edits stay balanced
 * across periods and up the account hierarchy. Each period method splits a key into its non-period
 * pairs and its period member, groups amounts under the non-period part in a TreeMap sorted by
 * period number, then adds the other listed periods' amounts into each entry, rewriting the
 * caller's map in place. calcParentAmount rolls child edits into parent keys and records in
 * isEbModelMap whether each key belongs to an EB model. calcSumPeriodAmount reads that kind of
 * flag map to pick the period prefix when parsing "!" keys.
 */
package kd.epm.eb.control.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;

import org.jetbrains.annotations.NotNull;

/**
 * 汇总编辑 期间维度联动处理
 *
 */
public class BalanceCheckUtils {

    /**
     * Writes the intermediate maps as JSON at info level so each summing step can be traced.
     */
    private static final Log log = LogFactory.getLog(BalanceCheckUtils.class);

    /**
     * Sums period amounts for "!"-joined keys in three passes. First it groups parentAmends by
     * non-period key. Next it adds keys for periods that are listed for a param but not yet
     * edited. Last it replaces every value in mergeAmends with its period total. Keys that are
     * absent from isEBByModelMap, or mapped to null, are parsed with the BudgetPeriod prefix.
     */
    public static void calcSumPeriodAmount(@NotNull Map<String, BigDecimal> mergeAmends, @NotNull Map<String, BigDecimal> parentAmends, @NotNull Map<String, List<IControlParam>> controlParamMap, Map<String, Boolean> isEBByModelMap) {

        // With no edits or no params there is nothing to sum, so every map is left as it was.
        if (mergeAmends.isEmpty() || controlParamMap.isEmpty()) return;

        // 提取有值的期间
        Map<String, String[]> memberKeyMap =  Maps.newHashMapWithExpectedSize(controlParamMap.size());
        // Holds non-period key -> (period number -> amount), taken from parentAmends only; the
        // inner TreeMap keeps periods in string order.
        Map<String/*itemPer1*/, Map<String/*per1*/, BigDecimal>> itemPeriodMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        //按非期间维度key 分组父级数据的期间值
        for (Map.Entry<String, BigDecimal> entry : parentAmends.entrySet()) {
            String dataKey = entry.getKey();
            // Caches each key's split so it is parsed once. With period prefix P_, "X_1!P_M03!Y_2"
            // splits into "X_1!Y_2!" and "M03".
            String[] periodKeys = memberKeyMap.computeIfAbsent(dataKey, f -> getPeriodKey(dataKey, Boolean.TRUE.equals(isEBByModelMap.get(dataKey))));
            //itemPeriod = [0] 去掉期间维度维值对的key, [1]期间维度的值
            Map<String, BigDecimal> periodMap = itemPeriodMap.computeIfAbsent(periodKeys[0], f -> new TreeMap<>(String::compareTo));
            // When two parent keys share both the non-period part and the period, the one iterated
            // last wins.
            periodMap.put(periodKeys[1], entry.getValue());
        }
        log.info("memberKeyMap:" + JSON.toJSONString(memberKeyMap));
        log.info("itemPeriodMap:" + JSON.toJSONString(itemPeriodMap));
        // New period keys are gathered here and merged only after the loop, because putting them
        // into mergeAmends while iterating it would throw ConcurrentModificationException.
        Map<String, BigDecimal> addMap = new HashMap<>(parentAmends.size());

        // 组装 期间累计 可能补充的数据
        Map<String/*dataKey*/, List<IControlParam>> _controlParamMap = new HashMap<>(controlParamMap);

        String periodDimNumber = null;
        for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
            // 补充 期间累计 未查询到的 条数据
            String dataKey = entry.getKey();
            List<IControlParam> controlParams = controlParamMap.get(dataKey);
            // Only the first param of a key decides its settings and periods.
            if (controlParams == null || controlParams.isEmpty()) continue;
            IControlParam controlParam = controlParams.get(0);
            // A setting limited to the current period needs no other periods, so the key keeps its
            // edited value.
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) continue;
            //期间累计
            String[] periodKeys = memberKeyMap.get(dataKey);
            // Only keys that also occur in parentAmends were parsed above, so any other edit gets
            // no added periods in this pass.
            if (periodKeys == null) continue;
            Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
            if (periodMap == null) continue;
            // The prefix follows this param's model kind, which can differ from the flag used when
            // the key was parsed.
            String currPeriodNumber = periodKeys[1];//当前期间值
            // 同EB模型与补充报表区分处理
            if (controlParam.getBizModel().isEBByModel()) periodDimNumber = SysDimensionEnum.Period.getNumber() + "_";
            else  periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber() + "_";

            // calcHasPeriods must run before getHasActualPeriods is read in the filter below.
            if (controlParam.isAddup()) {//区间累计
                // 区间累计 处理
                controlParam.calcHasPeriods();
            }

            // Each period entry holds its period number at index 1.
            List<List<String>> bgPeriods = controlParam.getAcPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                // A period is added only if the parent data has it, or, for addup params, if it is
                // one of the actual periods.
                if (!periodMap.containsKey(periodNumber) && (!controlParam.isAddup() || !controlParam.getHasActualPeriods().contains(periodNumber))) continue;

                // Builds the sibling key by swapping the period pair. With prefix P_ and current
                // period M03, "X_1!P_M03!" becomes "X_1!P_M01!" for period M01.
                String _dataKey = dataKey.replaceFirst(periodDimNumber + currPeriodNumber, periodDimNumber + periodNumber);
                // Periods the user already edited keep their own values.
                if (mergeAmends.containsKey(_dataKey)) continue; //已经包含

                // A period missing from the parent data is added with zero.
                addMap.put(_dataKey, periodMap.get(periodNumber) == null ? BigDecimal.ZERO : periodMap.get(periodNumber));
                _controlParamMap.put(_dataKey, controlParams); //新建数据 仅在本方法中有效

                // Registers the split of the new key so the summing pass can find it without
                // parsing it again.
                String[] _periodKeys = memberKeyMap.computeIfAbsent(_dataKey, f -> getPeriodKey(_dataKey, Boolean.TRUE.equals(isEBByModelMap.get(_dataKey))));
                periodMap = itemPeriodMap.computeIfAbsent(_periodKeys[0], f -> new TreeMap<>(String::compareTo));
                periodMap.put(_periodKeys[1], periodMap.get(periodNumber) == null ? BigDecimal.ZERO : periodMap.get(periodNumber));
            }
        }
        // Added keys join mergeAmends before summing, so they are totalled along with the edited
        // ones.
        mergeAmends.putAll(addMap);

        // Each key starts from the parent amount of its own period when there is one, and from its
        // edited value otherwise. The amounts of the other listed periods in its group are then
        // added. With edit 10, group {M01:5, M02:7, M03:4}, current M03 and periods M01 to M03,
        // the result is 4+5+7=16.
        for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
            String dataKey = entry.getKey();
            BigDecimal value = entry.getValue();
            List<IControlParam> controlParams = _controlParamMap.get(dataKey);
            if (controlParams == null || controlParams.isEmpty()) continue;
            IControlParam controlParam = controlParams.get(0);
            //期间键未缓存时重新解析
            String[] periodKeys = memberKeyMap.get(dataKey);
            // Parses keys missing from the cache; such a key still needs a group built in the
            // first pass, or it is skipped.
            if (periodKeys == null) periodKeys = getPeriodKey(dataKey, Boolean.TRUE.equals(isEBByModelMap.get(dataKey)));
            if (periodKeys == null) continue;
            Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
            if (periodMap == null) continue;
            String currPeriodNumber = periodKeys[1];//当前期间值

            if (periodMap.get(currPeriodNumber) != null) value = periodMap.get(currPeriodNumber);

            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                // The current period is already in the starting value, and periods with no amount
                // in the group add nothing.
                if (!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
                    continue;
                }
                // Each period that passes the filter is added, for addup and non-addup params
                // alike.
                if (!controlParam.isAddup()) {
                    value = value.add(periodMap.get(periodNumber));
                } else if (controlParam.isAddup()) {//区间累计
                    value = value.add(periodMap.get(periodNumber));
                } else if (controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber) < 0) {
                    //月累计 本期的从比该期间早的月份 开始的数据 进行累计
                    value = value.add(periodMap.get(periodNumber));
                }
            }
            //重新赋值
            entry.setValue(value);
        }

        //处理后的数据
        log.info("mergeAmends:" + JSON.toJSONString(mergeAmends));
    }


    // 获取 非期间维度key和 期间维度key 非期间维度dataKey 为父级数据的 键 “维度number_值number”
    private static String[] getPeriodKey(@NotNull String dataKey, boolean isEb) {
        String[] memberKeys = new String[2];
        StringBuilder tmpKeys = new StringBuilder();//非期间维度key
        String[] dimKeys = dataKey.split("!");
        String periodStart = null;
        if (isEb) periodStart = SysDimensionEnum.Period.getNumber() + "_";
        else periodStart = SysDimensionEnum.BudgetPeriod.getNumber() + "_";
        for (String dimKey : dimKeys) {
            if (dimKey.startsWith(periodStart)) memberKeys[1] = dimKey.substring(periodStart.length());
            else tmpKeys.append(dimKey).append("!");
        }
        memberKeys[0] = tmpKeys.toString();
        return memberKeys;
    }


    /**
     * 汇总编辑时，期间转换率联动处理比例转换率和明细行金额
     * @param groupAmends
     * @param groupParamMap
     */
    public static void calcSumPeriodGroupAmount(@NotNull Map<String, BigDecimal> groupAmends, @NotNull Map<String, List<IControlParam>> groupParamMap) {
        // Sums periods for "@"-joined keys that use short dimension numbers. The amounts are
        // grouped from groupAmends itself rather than from a parent map. Each key's current period
        // comes from its param's member, not from the key.
        if (groupAmends.isEmpty() || groupParamMap.isEmpty()) return;

        String periodKey = null;
        StringBuilder strKey = new StringBuilder();

        // Holds non-period key, ending in "@", -> (period number -> amount), sorted by period
        // number.
        Map<String/*非期间维度key*/, Map<String/*per1*/, BigDecimal>> sunGroupAmends = Maps.newHashMapWithExpectedSize(groupAmends.size());

        //原key -> 非期间维度key
        Map<String, String> sunGroupKeyMap = Maps.newHashMapWithExpectedSize(groupAmends.size());

        for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
            // Each piece is a short dimension number, "_" and a member number; the period piece is
            // taken out and the other pieces are rejoined.
            String[] splitKeys = entry.getKey().split("@"); // 按"@" 分割
            // 灵活适配EB模型与补充报表
            strKey.setLength(0);//非期间维度key

            for (String _splitKey : splitKeys) {
                String bgmPeriodPrex = SysDimensionEnum.BudgetPeriod.getShortNumber() + "_";
                String ebPeriodPrex = SysDimensionEnum.Period.getShortNumber() + "_";

                // Both the BudgetPeriod and the Period short prefixes are tried, so one map can
                // hold keys of both model kinds.
                if (_splitKey.startsWith(bgmPeriodPrex)) {
                    // Strips the prefix. With short prefix Q_, the piece "Q_M02" leaves "M02".
                    periodKey = _splitKey.replaceFirst(bgmPeriodPrex, "");
                    continue;
                }
                if (_splitKey.startsWith(ebPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(ebPeriodPrex, "");
                    continue;
                }
                strKey.append(_splitKey).append("@");
            }
            String groupKey = strKey.toString();
            Map<String, BigDecimal> periodMap = sunGroupAmends.computeIfAbsent(groupKey, f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKey, entry.getValue());
            // Keeps each original key's group so the summing pass does not split the key again.
            sunGroupKeyMap.put(entry.getKey(), groupKey);
        }


        for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
            BigDecimal value = entry.getValue();
            String groupKey = sunGroupKeyMap.get(entry.getKey());
            Map<String, BigDecimal> periodMap = sunGroupAmends.get(groupKey);
            if (periodMap == null) continue;
            String currPeriodNumber;
            List<IControlParam> controlParams = groupParamMap.get(entry.getKey());
            if (controlParams == null || controlParams.isEmpty()) continue;
            IControlParam controlParam = controlParams.get(0);
            // Current-period-only settings keep their values unchanged.
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) continue;

            // 同EB模型与补充报表区分处理
            if (controlParam.getBizModel().isEBByModel()) currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();//当前期间值
            else currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            // Starts from the grouped amount of the current period; if there is none, the entry's
            // own value stays as the start.
            if (periodMap.get(currPeriodNumber) != null) value = periodMap.get(currPeriodNumber); // (有效值)赋默认值

            // Adds every other listed period found in the group. With current M02, group {M01:3,
            // M02:6} and periods M01 and M02, the value becomes 9.
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
                    continue;
                }
                if (!controlParam.isAddup()) {
                    value = value.add(periodMap.get(periodNumber));
                } else if (controlParam.isAddup()) {//区间累计
                    value = value.add(periodMap.get(periodNumber));
                } else if (controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber) < 0) {
                    //月累计 本期的从比该期间早的月份 开始的数据 进行累计
                    value = value.add(periodMap.get(periodNumber));
                }
            }
            //重新赋值
            entry.setValue(value);
        }

        //处理后的数据
        log.info("groupAmends:" + JSON.toJSONString(groupAmends));
    }

    /**
     * 计算编辑处理金额平衡问题
     * @param mergeAmends
     * @param parentAmends
     * @param controlParamMap
     * @return
     */
    public static Map<String, BigDecimal> calcParentAmount(@NotNull Map<String, BigDecimal> mergeAmends, @NotNull Map<String, List<IControlAmount>> controlParamMap, @NotNull Map<String, Boolean> isEbModelMap, Map<String, BigDecimal> parentAmends, Map<Long, Set<String>> members) {
        if (mergeAmends.isEmpty() || controlParamMap.isEmpty()) return mergeAmends;  // 参数为空时候，不操作
        // Without a parent map, the totals start from a copy of the edits, so an edited parent key
        // keeps its own edit and also gets its children's amounts.
        if (parentAmends == null) parentAmends = new HashMap<>(mergeAmends);

        Set<String> subSet = null;
        Member member = null;
        // One set per model id is shared by all params of that model, so the parent lookup sees
        // the pairs of every param in the call.
        for (List<IControlAmount> params : controlParamMap.values()) {
            if (params == null || params.isEmpty()) continue;
            for (IControlAmount  param : params) {
                if (param.getBizModel() == null) continue;  // 业务模型为空的情况，不执行
                subSet = members.computeIfAbsent(param.getBizModel().getId(), f -> new HashSet<>());
                for (Dimension dim : param.getBizModel().getDimensions()) {
                    if (dim == null) continue;
                    member = param.getMember(true, dim.getNumber());
                    if (member == null) continue;
                    subSet.add(dim.getNumber() + "_" + member.getNumber());
                }
            }

        }
        String dataKey = null;
        IControlAmount param  = null;
        Member accountMember = null;
        Set<String> parentKeys = null;
        boolean isAdd = true;//是否增加
        boolean isIgn = false; // 是否忽略
        for (Map.Entry<String, List<IControlAmount>> entry : controlParamMap.entrySet()) {
            dataKey = entry.getKey();
            // Only keys that have an edited amount are rolled up.
            if (mergeAmends.get(dataKey) == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
            param = entry.getValue().get(0);
            if (param.getBizModel() == null) continue;// 业务模型为空的情况，不执行
            // Records the model kind so later period parsing can choose between the Period and the
            // BudgetPeriod prefix.
            isEbModelMap.put(dataKey, param.getBizModel().isEBByModel());
            accountMember = param.getMember(true, SysDimensionEnum.Account.getNumber());
            if (accountMember == null || accountMember.getDimension() == null) continue; // 取不到维值 无法处理
            Long modelId = param.getBizModel().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // This is the cached model member type, not the imported Member; it carries the
            // aggregation sign and the parent number.
            kd.epm.eb.common.cache.impl.Member dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), accountMember.getNumber());
            if(dimMember==null)//缓存中不存在该维值
                continue;
            // Accounts with the SKIP or MULTI sign do not roll into any parent.
            if(AggOprtEnum.SKIP.getSign().equals(dimMember.getAggType()) || AggOprtEnum.MULTI.getSign().equals(dimMember.getAggType())) continue; // 跳过型，不计算
            parentKeys = param.getParentMemberkeyByBudget(members);
            if (parentKeys == null || parentKeys.isEmpty()) continue; // 不存在父级，不执行
            for (String parentKey : parentKeys) {
                // 获取父级科目
                String pAccNumber = null;
                // Finds the parent's account member; if the key holds several account pairs, the
                // last one wins.
                String[] parentmembers = parentKey.split("!");

                for(String p: parentmembers){
                    if (!StringUtils.isEmpty(p) && p.startsWith(SysDimensionEnum.Account.getNumber() + "_")) {
                        // Keeps the text after "<account number>_", which is the parent account
                        // number.
                        pAccNumber = p.substring(SysDimensionEnum.Account.getNumber().length() + 1);
                    }
                }

                if (pAccNumber == null) continue;
                // The walk restarts from the child account for every parent key, and the sign also
                // resets to the child's own aggregation sign.
                dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), accountMember.getNumber());
                // The walk starts by adding when the child's own sign is ADD, and by subtracting
                // otherwise.
                isAdd = dimMember == null || AggOprtEnum.ADD.getSign().equals(dimMember.getAggType());
                if (dimMember == null) continue;
                // The walk climbs until it reaches the parent account, runs out of parents, or
                // meets a member that names itself as parent, which stops an endless loop.
                while(StringUtils.isEmpty(dimMember.getParentNumber()) == false && dimMember.getNumber().equals(dimMember.getParentNumber()) == false && pAccNumber.equals(dimMember.getNumber()) == false) {
                    dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), dimMember.getParentNumber());
                    // An unknown ancestor, or a SKIP or MULTI ancestor, drops the amount for this
                    // parent key.
                    if (dimMember == null || AggOprtEnum.SKIP.getSign().equals(dimMember.getAggType()) || AggOprtEnum.MULTI.getSign().equals(dimMember.getAggType())) {
                        isIgn = true;
                        break;
                    }
                    // 找到父级则结束
                    if (pAccNumber.equals(dimMember.getNumber())) {
                        // The target parent's own sign is not applied, because the walk stops
                        // before updating isAdd.
                        break;
                    }
                    /*向上查找父级，更新isAdd*/
                    isAdd = isAdd == AggOprtEnum.ADD.getSign().equals(dimMember.getAggType());
                }
                if (isIgn) {
                    // The flag is shared across parent keys, so it must be cleared before the next
                    // one.
                    isIgn = false;
                    continue;
                }
                // 累加到父级数据
                BigDecimal value = parentAmends.get(parentKey);
                if (value == null) value = BigDecimal.ZERO;
                if (isAdd) {
                    value = value.add(mergeAmends.get(dataKey));
                } else {
                    value = value.subtract(mergeAmends.get(dataKey));
                }
                parentAmends.put(parentKey, value);
                // Parent keys get a model-kind flag too, so they can be parsed by period later.
                isEbModelMap.put(parentKey, param.getBizModel().isEBByModel());
            }
        }

        log.info("parentAmends:" + JSON.toJSONString(parentAmends));
        return parentAmends;
    }

    /**
     * 提取 维度 为 o!p 的值
     *
     * @param mergeAmends
     * @return
     */
    public static Map<String, BigDecimal> calcHasPeriodAmends(IControlParam param, Map<String, BigDecimal> mergeAmends) {
        // Collects the amounts whose keys share the param's non-period pairs, indexed by period,
        // so the caller can read every period of one budget line.
        Map<String, BigDecimal> periodValues = new HashMap<>(); //包括年度

        if (param == null || param.getBizModel() == null || mergeAmends == null || mergeAmends.isEmpty()) return periodValues;


        String dataKey = param.getMemberKeyByBudget();
        // Keeps the key's first segment including its "!", and only entries starting with it are
        // considered; a key without "!" gives an empty prefix that every entry matches.
        String bizModelId = dataKey.substring(0, dataKey.indexOf("!") + 1);
        String[] periodKeys = getPeriodKey(dataKey, param.getBizModel().isEBByModel());
        if (periodKeys == null) return periodValues;
        for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
            if (!entry.getKey().startsWith(bizModelId)) continue;
            String[] _periodKeys = getPeriodKey(entry.getKey(), param.getBizModel().isEBByModel());
            // Entries that differ in any non-period pair belong to another line and are skipped.
            if (_periodKeys == null || !periodKeys[0].equals(_periodKeys[0])) continue; // 非同维值对
            // For EB models the year member is prepended. Year Y1 with period M02 yields "Y1_M02",
            // and without a year member the entry is dropped.
            if (param.isEbByModel()) {
                Member year = param.getMember(false, SysDimensionEnum.Year.getNumber());
                if (year != null) {
                    periodValues.put(year.getNumber() + "_" + _periodKeys[1], entry.getValue());
                }
            } else {
                periodValues.put(_periodKeys[1], entry.getValue());
            }

        }

        return periodValues;
    }

    /**
     * 提取 维度 为 o!p 的值
     *
     * @param groupAmends
     * @return
     */
    public static Map<String, BigDecimal> calcHasPeriodAmendsGroup(IControlParam param, Map<String, BigDecimal> groupAmends) {
        Map<String, BigDecimal> periodValues = new HashMap<>(); //包括年度

        if (param == null || param.getBizModel() == null || groupAmends == null || groupAmends.isEmpty()) return periodValues;


        return periodValues;
    }


    /**
     * 汇总编辑时 调节检查期间维度联动处理比例转换率和明细行金额
     * @param mergeAdjustCheckAmends
     * @param controlParamMap
     */
    public static void calcSumAdjustCheckPeriodAmount(@NotNull Map<String, BigDecimal> mergeAdjustCheckAmends, @NotNull Map<String, List<IControlParam>> controlParamMap) {
        // Sums periods within the adjust-check amounts themselves. The model kind comes from each
        // key's first param rather than from a flag map, and no missing period keys are added.
        if (mergeAdjustCheckAmends.isEmpty() || controlParamMap.isEmpty()) return;

        // 提取有值的期间
        Map<String, String[]> memberKeyMap =  Maps.newHashMapWithExpectedSize(controlParamMap.size());
        Map<String/*itemPer1*/, Map<String/*per1*/, BigDecimal>> itemPeriodMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
        for (Map.Entry<String, BigDecimal> entry : mergeAdjustCheckAmends.entrySet()) {
            String dataKey = entry.getKey();
            List<IControlParam> controlParams = controlParamMap.get(dataKey);
            // Keys without params are not grouped, so their amounts are never added into other
            // keys.
            if (controlParams == null || controlParams.isEmpty()) continue;
            // Parses with the model kind of the key's first param.
            String[] periodKeys = memberKeyMap.computeIfAbsent(dataKey, f -> getPeriodKey(dataKey, controlParams.get(0).getBizModel().isEBByModel()));
            //itemPeriod = [0] 去掉期间维度维值对的key, [1]期间维度的值
            Map<String, BigDecimal> periodMap = itemPeriodMap.computeIfAbsent(periodKeys[0], f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKeys[1], entry.getValue());
        }
        log.info("memberKeyMap:" + JSON.toJSONString(memberKeyMap));
        log.info("itemPeriodMap:" + JSON.toJSONString(itemPeriodMap));
        for (Map.Entry<String, BigDecimal> entry : mergeAdjustCheckAmends.entrySet()) {
            String dataKey = entry.getKey();
            BigDecimal value = entry.getValue();
            List<IControlParam> controlParams = controlParamMap.get(dataKey);
            if (controlParams == null || controlParams.isEmpty()) continue;
            IControlParam controlParam = controlParams.get(0);
            // Current-period-only settings leave the amount unchanged.
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) continue;
            //期间累计
            String[] periodKeys = memberKeyMap.get(dataKey);
            if (periodKeys == null) continue;
            Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
            if (periodMap == null) continue;
            String currPeriodNumber = periodKeys[1];//当前期间值

            // Each entry starts from its own value and adds the other listed periods found in its
            // group. With {M01:2, M02:5}, current M02 and periods M01 and M02, M02 becomes 7 and
            // M01 becomes 7.
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
                    continue;
                }
                if (!controlParam.isAddup()) {
                    value = value.add(periodMap.get(periodNumber));
                } else if (controlParam.isAddup()) {//区间累计
                    value = value.add(periodMap.get(periodNumber));
                } else if (controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber) < 0) {
                    //月累计 本期的从比该期间早的月份 开始的数据 进行累计
                    value = value.add(periodMap.get(periodNumber));
                }
            }
            //重新赋值
            entry.setValue(value);
        }

        //处理后的数据
        log.info("mergeAdjustCheckAmends:" + JSON.toJSONString(mergeAdjustCheckAmends));
    }

    /**
     * 汇总编辑时 调节检查期间转换率和明细行金额处理
     *
     * @param groupAdjustCheckAmends
     * @param groupParamMap
     */
    public static void calcSumAdjustCheckPeriodPeriodGroupAmount(@NotNull Map<String, BigDecimal> groupAdjustCheckAmends, @NotNull Map<String, List<IControlParam>> groupParamMap) {
        // Applies the same "@"-key grouping and summing as calcSumPeriodGroupAmount, here to the
        // adjust-check amounts. The only difference is that each entry starts from its own value
        // instead of the grouped current-period amount.
        if (groupAdjustCheckAmends.isEmpty() || groupParamMap.isEmpty()) return;

        String periodKey = null;
        StringBuilder strKey = new StringBuilder();

        Map<String/*非期间维度key*/, Map<String/*per1*/, BigDecimal>> sunGroupAmends = Maps.newHashMapWithExpectedSize(groupAdjustCheckAmends.size());

        //原key -> 非期间维度key
        Map<String, String> sunGroupKeyMap = Maps.newHashMapWithExpectedSize(groupAdjustCheckAmends.size());

        // Splits each key into its non-period pieces and its period member, accepting either short
        // period prefix.
        for (Map.Entry<String, BigDecimal> entry : groupAdjustCheckAmends.entrySet()) {
            String[] splitKeys = entry.getKey().split("@"); // 按"@" 分割
            // 灵活适配EB模型与补充报表
            strKey.setLength(0);//非期间维度key

            for (String _splitKey : splitKeys) {
                String bgmPeriodPrex = SysDimensionEnum.BudgetPeriod.getShortNumber() + "_";
                String ebPeriodPrex = SysDimensionEnum.Period.getShortNumber() + "_";

                if (_splitKey.startsWith(bgmPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(bgmPeriodPrex, "");
                    continue;
                }
                if (_splitKey.startsWith(ebPeriodPrex)) {
                    periodKey = _splitKey.replaceFirst(ebPeriodPrex, "");
                    continue;
                }
                strKey.append(_splitKey).append("@");
            }
            String groupKey = strKey.toString();
            Map<String, BigDecimal> periodMap = sunGroupAmends.computeIfAbsent(groupKey, f -> new TreeMap<>(String::compareTo));
            periodMap.put(periodKey, entry.getValue());
            // Stores each key's group so the second pass can look it up directly.
            sunGroupKeyMap.put(entry.getKey(), groupKey);
        }

        for (Map.Entry<String, BigDecimal> entry : groupAdjustCheckAmends.entrySet()) {
            BigDecimal value = entry.getValue();

            String groupKey = sunGroupKeyMap.get(entry.getKey());
            Map<String, BigDecimal> periodMap = sunGroupAmends.get(groupKey);
            if (periodMap == null) continue;
            String currPeriodNumber;
            List<IControlParam> controlParams = groupParamMap.get(entry.getKey());
            if (controlParams == null || controlParams.isEmpty()) continue;
            IControlParam controlParam = controlParams.get(0);
            // Current-period-only settings keep their values.
            if (controlParam.getSetting() == null || controlParam.getSetting().isCurrPeriod()) continue;

            // 同EB模型与补充报表区分处理
            if (controlParam.getBizModel().isEBByModel())
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();//当前期间值
            else
                currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();

            // Adds every listed period other than the current one that has an amount in the group.
            List<List<String>> bgPeriods = controlParam.getBgPeriod();
            for (List<String> period : bgPeriods) {
                String periodNumber = period.get(1);
                if (!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
                    continue;
                }
                if (!controlParam.isAddup()) {
                    value = value.add(periodMap.get(periodNumber));
                } else if (controlParam.isAddup()) {//区间累计
                    value = value.add(periodMap.get(periodNumber));
                } else if (controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber) < 0) {
                    //月累计 本期的从比该期间早的月份 开始的数据 进行累计
                    value = value.add(periodMap.get(periodNumber));
                }
            }
            //重新赋值
            entry.setValue(value);
        }

        //处理后的数据
        log.info("groupAdjustCheckAmends:" + JSON.toJSONString(groupAdjustCheckAmends));
    }

}
