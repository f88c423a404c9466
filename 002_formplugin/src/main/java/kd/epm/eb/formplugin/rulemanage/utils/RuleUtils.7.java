package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {
    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
     * 规则发布
     */
    public static List<RuleReleaseChangePojo> release(Collection<Long> ruleIdLongCollection) {
        //检查待发布的规则
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        // Model and control range are read from the first id only, and every later query and graph
        // update uses them. All ids are assumed to share that model and range.
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fmodel", "fbizctrlrangeid"})
                .whereEqual("fid", ruleIdLongCollection.iterator().next()).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = new HashMap<>(16);
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus", "frulebatch"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        // Ids that no longer exist are dropped silently; the method fails only when none are
        // found.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        //校验规则正确性
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLongCollection));
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // Validation runs first and may throw, so nothing is written when a rule is invalid.
        checkAndReorganize(null, modelPojo);
        // Rules locked by another user block the release; locks held by the current user are
        // ignored.
        LambdaUtils.run(() -> {
            //检测互斥信息
            String mutexMessageString = getMutexMessageString(Lists.newArrayList(ruleIdLongCollection));
            if (StringUtils.isBlank(mutexMessageString)) {
                return;
            }
            throw new KDBizException(mutexMessageString);
        });
        // Rules are grouped by number with any trailing ".edit" removed, so "A" and "A.edit" fall
        // together. Releasing both would make each delete the other, so any group larger than one
        // is rejected.
        List<List<EbBizruleset>> groupEbBizrulesetList = ebBizrulesetList.stream()
                .collect(Collectors.groupingBy(item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit")))
                .values().stream().filter(item -> item.size() > 1).collect(Collectors.toList());
        //检测是否存在同组规则
        if (CollectionUtils.isNotEmpty(groupEbBizrulesetList)) {
            String messageString = groupEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> itemEbBizrulesetList.stream().map(EbBizruleset::getNumberString).collect(Collectors.joining(",", "[", "]")))
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1为同组规则", "DynamicEntryEntityUtils_8", "epm-eb-formplugin", messageString));
        }
        // Any rule already in enabled status fails the whole release rather than being skipped.
        List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        //检测是否存在发布状态的规则
        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
            String contentString = enableEbBizrulesetList.stream().map(EbBizruleset::getNumberString).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1已是发布状态", "DynamicEntryEntityUtils_9", "epm-eb-formplugin", contentString));
        }
        //删除已存在的规则
        List<EbBizruleset> needDeleteEbBizrulesetList = LambdaUtils.get(() -> {
            Set<String> needDeleteRuleNumberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                        }
                        return addEditSuffixString(item.getNumberString());
                    }).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(needDeleteRuleNumberStringSet)) {
                return null;
            }
            // Both the counterpart numbers and the released numbers are matched, but rows being
            // released are excluded by id. So for "A.edit" this finds the published "A" (and any
            // other "A.edit"), and for "A" it finds "A.edit". The search is limited to the first
            // rule's model and control range.
            List<EbBizruleset> _needDeleteEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{"fid", "fnumber"})
                    .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", Sets.union(needDeleteRuleNumberStringSet,
                            ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet())))
                    .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                    .toRowList();
            if (CollectionUtils.isEmpty(_needDeleteEbBizrulesetList)) {
                return null;
            }
            Set<Long> _needDeleteRuleIdLongSet = _needDeleteEbBizrulesetList.stream()
                    .map(item -> item.getIdLong()).collect(Collectors.toSet());
            log.info("Delete rule:" + JsonUtils.getJsonString(_needDeleteRuleIdLongSet));
            //删除规则
            deleteRule(firstEbBizruleset.getModelLong(), _needDeleteRuleIdLongSet);
            return _needDeleteEbBizrulesetList;
        });
        //复原编辑状态的规则
        LambdaUtils.run(() -> {
            for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                RuleReleaseChangePojo ruleReleaseChangePojo = new RuleReleaseChangePojo();
                ruleReleaseChangePojo.setInputRuleIdLong(ebBizruleset.getIdLong());
                ruleReleaseChangePojo.setInputRuleNumberString(ebBizruleset.getNumberString());
                // Output id starts equal to the input id and is replaced only when an edit copy
                // takes over an original id.
                ruleReleaseChangePojo.setOutputRuleIdLong(ebBizruleset.getIdLong());
                ruleReleaseChangePojoMap.put(ruleReleaseChangePojo.getInputRuleIdLong(), ruleReleaseChangePojo);
                //更新为发布状态
                OrmBuilder.clazz(EbBizruleset.class)
                        .setSqlString("fstatus=?,fnumber=?")
                        .param(Lists.newArrayList(EbBizrulesetStatusEnum.ENABLE.getDbStatusString(),
                                StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit")))
                        .whereEqual("fid", ebBizruleset.getIdLong())
                        .update();
            }
            if (CollectionUtils.isEmpty(needDeleteEbBizrulesetList)) {
                return;
            }
            // Only deleted originals (not stray edit copies) can hand their id to an edit copy.
            // toMap throws on duplicate numbers, which the model and range filter is expected to
            // prevent.
            Map<String, EbBizruleset> ebBizrulesetMap = needDeleteEbBizrulesetList.stream()
                    .filter(item -> !item.getNumberString().endsWith(".edit"))
                    .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
            if (MapUtils.isEmpty(ebBizrulesetMap)) {
                return;
            }
            List<EbBizruleset> editEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> item.getNumberString().endsWith(".edit"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(editEbBizrulesetList)) {
                return;
            }
            //更新互相引用的公式中的编辑状态的规则
            for (EbBizruleset ebBizruleset : editEbBizrulesetList) {
                // The edit copy's number minus ".edit" keys into the map of non-edit rows being
                // deleted; a miss means no published original existed, so the edit copy simply
                // keeps its own id.
                EbBizruleset originEbBizruleset = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit"));
                if (originEbBizruleset == null) {
                    continue;
                }
                RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ebBizruleset.getIdLong());
                // The caller learns that this input rule now lives under the original's id, so
                // references held by id stay valid after release.
                ruleReleaseChangePojo.setOutputRuleIdLong(originEbBizruleset.getIdLong());
                // The edit copy takes over the deleted original's id; this only works because the
                // original row was already deleted above, otherwise the id would collide.
                OrmBuilder.clazz(EbBizruleset.class)
                        .setColumnString("fid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fid", ebBizruleset.getIdLong())
                        .update();
                // Formula accounts and rule functions are re-pointed to the reused id in the same
                // step, so they keep following the rule row.
                OrmBuilder.clazz(EbBizruleformulaacc.class)
                        .setColumnString("fruleid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fruleid", ebBizruleset.getIdLong())
                        .update();
                OrmBuilder.clazz(EbRulefunction.class)
                        .setColumnString("fruleid")
                        .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                        .whereEqual("fruleid", ebBizruleset.getIdLong())
                        .update();
                //更新成员引用关系
                List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(originEbBizruleset.getIdLong()));
                List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(originRuleManageRowPojoList);
                if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                    continue;
                }
                QuoteSave.get().save(memberQuoteDaoList);
            }
            // These are the pre-release ids of the edit copies; their member quotes are removed
            // below because the quotes were just re-saved under the original id.
            Set<Long> needDeleteRuleIdLongSet = editEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
            mainSubUpdateSign(firstEbBizruleset.getModelLong(), needDeleteRuleIdLongSet);
            //删除已有的成员关系
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                    new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
        });
        //删除规则批次中未发布的规则
        LambdaUtils.run(() -> {
            // Zero or null batch ids mean the rule is in no batch.
            List<EbBizruleset> ruleBatchEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                return;
            }
            Set<Long> ruleBatchIdLongSet = ruleBatchEbBizrulesetList.stream()
                    .map(item -> item.getRulebatchLong()).collect(Collectors.toSet());
            // Every not-enabled rule in a touched batch is deleted, including rules that were
            // never part of this release.
            for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
                OrmBuilder.clazz(EbBizruleset.class)
                        .whereEqual("frulebatch", ruleBatchIdLong)
                        .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE)
                        .delete();
            }
        });
        //重新计算规则执行顺序以及模板规则引用关系
        LambdaUtils.run(() -> {
            // The rule list is read after all writes so overlap checks and the graph see the
            // released state.
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), Boolean.TRUE, null);
            checkScopeOfApplicationOverlap(ruleDtoList);
            Set<Long> affectedRuleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(needDeleteEbBizrulesetList)) {
                // Deleted ids are included so the graph drops edges pointing at them.
                affectedRuleIdLongSet.addAll(needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));
            }
            RuleGraphService.getInstance().updateGraphByBizCtrlRange(firstEbBizruleset.getBizctrlrangeidLong(), ruleDtoList, affectedRuleIdLongSet, firstEbBizruleset.getModelLong());
            // The trace id is captured on the request thread and set again in the pool thread, so
            // logs of the background reassignment join the same trace.
            String traceId = RequestContext.getOrCreate().getTraceId();
            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(firstEbBizruleset.getBizctrlrangeidLong());
            });
        });
        // One entry per found input rule; ids not found in the database have no entry.
        return new ArrayList<>(ruleReleaseChangePojoMap.values());
    }

    /**
     * 取消发布
     */
    public static void cancelRelease(Collection<Long> ruleIdLongCollection) {
        //检测待取消发布的规则
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待取消发布的规则为空", "RuleManagePlugin3_26", "epm-eb-formplugin"));
        }
        // As in release, model and control range come from the first id only.
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fmodel", "fbizctrlrangeid"})
                .whereEqual("fid", firstRuleIdLong)
                .getTarget();
        // Unlike release, a missing first rule is reported with its id.
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("未找到ID为%1的规则", "RuleManagePlugin3_34", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongCollection)));
        }
        // Rules already not enabled are skipped; the call fails only when none of the found rules
        // were enabled.
        ebBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("所选的规则已是未发布状态", "RuleManagePlugin3_33", "epm-eb-formplugin"));
        }
        Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream().map(item -> ObjUtils.getLong(item.getIdLong())).collect(Collectors.toSet());
        //取消发布
        OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fstatus"})
                .param(ObjUtils.getObjectArray(EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString()))
                .whereIn("fid", enableRuleIdLongSet)
                .update();
        //更新规则执行顺序以及模板规则引用关系
        RuleGraphService.getInstance().updateGraphByBizCtrlRange(firstEbBizruleset.getBizctrlrangeidLong(), enableRuleIdLongSet, firstEbBizruleset.getModelLong());
        String traceId = RequestContext.getOrCreate().getTraceId();
        // Template reassignment runs asynchronously, so it may finish after this method returns.
        EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(firstEbBizruleset.getBizctrlrangeidLong());
        });
    }

    /**
     * 获取规则互斥提示信息
     */
    public static String getMutexMessageString(List<Long> ruleIdLongList) {
        // Returns null, not an empty string, when there are no conflicts.
        List<MutexPojo> mutexPojoList = getRuleMutexPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(mutexPojoList)) {
            return null;
        }
        RequestContext requestContext = RequestContext.get();
        long currUserIdLong = requestContext.getCurrUserId();
        // The current user's own locks do not count as conflicts, so a user may release rules they
        // are editing.
        List<MutexPojo> notCurrentUserMutexPojoList = mutexPojoList.stream()
                .filter(item -> currUserIdLong != item.getUserIdLong()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notCurrentUserMutexPojoList)) {
            return null;
        }
        // One message per conflicting rule, joined with commas.
        return notCurrentUserMutexPojoList.stream()
                .map(item -> ResManager.loadResFormat("%1正在被%2编辑", "RuleManagePlugin3_29", "epm-eb-formplugin", item.getParamString(), item.getUserNameString()))
                .collect(Collectors.joining(","));
    }

    /**
     * 获取规则互斥集合
     */
    public static List<MutexPojo> getRuleMutexPojoList(List<Long> ruleIdLongList) {
        // Lock keys are the rule ids under the "RULE_MUTEX_KEY_STRING" prefix;
        // setRuleMutexPojoList must build keys the same way or lookups will miss.
        return LockUtils.getMutexList(LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * 设置规则互斥集合
     */
    public static List<MutexPojo> setRuleMutexPojoList(Map<Long/*ruleIdLong*/, String/*numberNameString*/> ruleIdAndNumberMap) {
        // Every lock records the current user, which getMutexMessageString compares against to
        // tell own locks from others.
        RequestContext requestContext = RequestContext.get();
        List<MutexPojo> mutexPojoList = ruleIdAndNumberMap.entrySet().stream()
                .map(item -> {
                    MutexPojo mutexPojo = new MutexPojo();
                    mutexPojo.setOriginKeyString(ObjUtils.getString(item.getKey()));
                    mutexPojo.setKeyString(LockUtils.getPrefixKeyString("RULE_MUTEX_KEY_STRING", mutexPojo.getOriginKeyString()));
                    mutexPojo.setUserIdLong(requestContext.getCurrUserId());
                    mutexPojo.setUserNameString(requestContext.getUserName());
                    // The value is the display text used as %1 in the "being edited" message.
                    mutexPojo.setParamString(item.getValue());
                    return mutexPojo;
                }).collect(Collectors.toList());
        return LockUtils.setMutexList(mutexPojoList);
    }
}
