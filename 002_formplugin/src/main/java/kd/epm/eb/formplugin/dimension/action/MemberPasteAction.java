/*
 * Moves a previously cut dimension member, together with its whole subtree, under the member
 * currently selected in the dimension view. beforeAction reads the cut member from the page cache
 * key "cutMemberIds" and runs a chain of checks: same model and dimension, blocked system members,
 * references, no paste into its own subtree, and inner-organization conflicts for Entity. If they
 * pass, it shows a confirm box answered through "pasteMemberConfirmBack". doAction then runs
 * memberPaste, which rewrites long numbers, levels, parent and dseq, saves them in a new
 * transaction, and hands OLAP, data-lock, rule and permission syncing to a background task.
 * afterAction refreshes the hosting plugin and writes an operation log; the two number sets are
 * instance state filled by the recursive inner-org helpers during beforeAction.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockCacheHelper;
import kd.epm.eb.common.bgmddatalock.DataLockPageUserSelect;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.MembPermUpdate4CPHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.rulemanage.RuleUpdateServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 粘贴成员
 **/
public class MemberPasteAction extends MemberPermAction {

    /**
     * Long numbers of members marked as inner organizations on the selected member or its
     * ancestors, filled by validateNodeIsOnlyInnerOrg and checkUpInnerOrg; any non-empty content
     * counts as "target side has an inner org".
     */
    Set<String> upNodeNumberSet = new HashSet<>(16);
    /**
     * Long numbers of inner-organization members among the cut member and its descendants, filled
     * by validateNodeIsOnlyInnerOrg and checkDownInnerOrg.
     */
    Set<String> downNodeNumberSet = new HashSet<>(16);

    public MemberPasteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Always true: beforeAction ends in a confirm dialog, and its answer comes back through the
     * "pasteMemberConfirmBack" callback.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        // The parent class may already have rejected the action, so each check below runs only if
        // the flag is still set.
        super.beforeAction();
        if (!isBeforeAction()) {
            return;
        }
        // The cut member is kept in the page cache as a Base64-serialized DimManagerInfo; an empty
        // value means nothing was cut in this page.
        String cutMemberCache = getPageCache().get("cutMemberIds");
        if (StringUtils.isEmpty(cutMemberCache)) {
            // 判断openapi过来时 不满足条件直接抛错
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75", "epm-eb-formplugin"));
            }
            // UI callers get a tip and a cleared flag instead of an exception, so the confirm
            // dialog is never shown.
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimensionManagerList_18", "epm-eb-formplugin"));
            return;
        }
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        long selectMemberId = getDimInfo().getMember().getId();
        long parentId = getDimInfo().getMember().getParentId();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        String selectMemberNumber = getDimInfo().getMember().getNumber();
        // Everything about the source side (model, dimension, member, member model) is taken from
        // this deserialized snapshot, not re-read from the database.
        DimManagerInfo cutMember = SerializationUtils.deSerializeFromBase64(cutMemberCache);
        // 校验模型是否一致
        if (cutMember.getModel().getId() != modelId) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadResFormat("当前体系(%1)与剪切成员的体系(%2)不一致。", "DimensionManagerList_67", "epm-eb-formplugin", getDimInfo().getModel().getNumber(), cutMember.getModel().getNumber()));
            return;
        }
        // 校验创建维度是否一致
        if (cutMember.getDimension().getId() != dimensionId) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadResFormat("当前维度(%1)与剪切成员的维度(%2)不一致。", "DimensionManagerList_68", "epm-eb-formplugin", dimensionNumber, cutMember.getDimension().getNumber()));
            return;
        }
        // A "BudgetOccupation" member in the AuditTrail dimension may not receive children; here
        // the openapi case is detected through the view's page id rather than the business entity
        // number.
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber) && "BudgetOccupation".equals(getDimInfo().getMember().getNumber())) {
            String tip = ResManager.loadKDString("在途占用预算不允许新增下级。", "DimMemBaseAction_24", "epm-eb-cube");
            if ("openapi".equals(getView().getPageId())) {
                throw new KDBizException(tip);
            }
            getView().showTipNotification(tip);
            setBeforeAction(false);
            return;
        }
        // In the ChangeType dimension, a target whose parent is "ActualChanges" is refused; the
        // parent is resolved from the model cache, and a missing parent skips the check.
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)) {
            Member parentMember = getModelCache(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(), parentId);
            if (parentMember != null) {
                if ("ActualChanges".equals(parentMember.getNumber())) {
                    String tip = ResManager.loadKDString("实际数初始化下级不允许新增下级。", "DimensionManagerList_64", "epm-eb-formplugin");
                    if ("openapi".equals(getView().getPageId())) {
                        throw new KDBizException(tip);
                    }
                    getView().showTipNotification(tip);
                    setBeforeAction(false);
                    return;
                }
            }
        }
        // 判断成员是否被引用
        QuoteCheckResult quote = MemberQuote.get().checkQuoteDataResult(QuoteBuilder.build(modelId, dimensionId, selectMemberId));
        if (quote.isHasQuote()) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(quote.getMsg());
            }
            setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("维度成员已被引用，不可粘贴", "DimMemBaseAction_23", "epm-eb-cube"), quote.getMsg(), MessageTypes.Default);
            return;
        }
        // The trailing true makes the set include the cut member itself, so pasting onto the cut
        // member is caught by the same contains test as pasting onto any descendant.
        Set<Long> childrenIds = DimensionServiceHelper.getAllChildrenId(cutMember.getDimension().getMembermodel(), cutMember.getModel().getId(), cutMember.getDimension().getId(), cutMember.getMember().getId(), true);
        // 不可将成员移动到自身或自身下级成员下。
        if (childrenIds.contains(selectMemberId)) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("不可将成员移动到自身或自身下级成员下。", "DimensionManagerList_76", "epm-eb-formplugin"));
            }
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("不可将剪切成员粘贴到自身或自身下级成员下。", "DimMemBaseAction_9", "epm-eb-cube"));
            return;
        }

        // Only the Entity dimension carries the inner-organization flag, so the conflict check
        // runs for that dimension alone.
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
            if (validateNodeIsOnlyInnerOrg(modelId, selectMemberId, cutMember.getMember().getId(), childrenIds)) {
                if ("openapi".equals(getBizEntityNumber())) {
                    throw new KDBizException(ResManager.loadKDString("要移动的组织和移动后的上级组织中都存在内部组织，不允许移动。", "DimensionManagerList_77", "epm-eb-formplugin"));
                }
                setBeforeAction(false);
                getView().showTipNotification(ResManager.loadKDString("剪切的组织和被粘贴的组织中都存在内部组织，不允许粘贴。", "DimensionManagerList_65", "epm-eb-formplugin"));
                return;
            }
        }
        // For models that are not EB models, the inherited decompose/adjust check can veto the
        // paste; it handles its own messaging and only the flag is cleared here.
        IModelCacheHelper modelCache = getModelCache(modelId);
        if (!modelCache.getModelobj().isModelByEB()) {
            if (checkByDecomposeAdjust()) {
                setBeforeAction(false);
                return;
            }
        }
        // openapi调用且未通过前置校验时不弹出确认框
        if ("openapi".equals(getBizEntityNumber()) && !isBeforeAction()) {
            return;
        }
        String msg = ResManager.loadKDString("是否确定将剪切的成员及其所有下级成员粘贴为当前选择的成员的下级成员？", "DimensionManagerList_20", "epm-eb-formplugin");
        // The confirm listener routes the user's answer back to the plugin under
        // "pasteMemberConfirmBack", from where doAction is expected to run.
        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pasteMemberConfirmBack", getPlugin()));
    }

    @Override
    public void doAction() {
        // memberPaste runs only when the parent's doAction leaves the flag set.
        super.doAction();
        if (isDoAction()) {
            memberPaste();
        }
    }

    /**
     * Re-reads the cut member and repeats the reference check because time passes between the
     * confirm dialog and this call. Returns quietly, with only a stats entry, when there is
     * nothing to move or the cut member already sits directly under the target.
     */
    private void memberPaste() {
        String cutMemberCache = getPageCache().get("cutMemberIds");
        if (StringUtils.isEmpty(cutMemberCache)) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75", "epm-eb-formplugin"));
            }
            getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimMemBaseAction_41", "epm-eb-cube"));
            return;
        }
        DimManagerInfo cutMember = SerializationUtils.deSerializeFromBase64(cutMemberCache);
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        long selectMemberId = getDimInfo().getMember().getId();
        long cutMemberId = cutMember.getMember().getId();
        String cutEntityNumber = cutMember.getDimension().getMembermodel();
        String dimNum = getDimInfo().getDimension().getNumber();
        String oldLongNum = cutMember.getMember().getLongnumber();
        String newPLongNum = getDimInfo().getMember().getLongnumber();

        // The set includes the cut member, so a non-empty result is expected even for a leaf;
        // empty means the member no longer exists.
        Set<Long> childrenIds = DimensionServiceHelper.getAllChildrenId(cutEntityNumber, modelId, dimensionId, cutMemberId, true);
        if (childrenIds.isEmpty()) {
            getStats().addInfo("childrenIds is null.");
            return;
        }
        // Rows are sorted by level so parents precede children: the cut member, being the
        // shallowest row of its own subtree, lands at load[0], and the loop below can rely on
        // every parent already being rewritten.
        DynamicObject[] load = BusinessDataServiceHelper.load(cutEntityNumber, "id," + "number, longnumber, parent, level" + ", dseq, modifytime, modifier", new QFilter[]{new QFilter("id", "in", childrenIds)}, "level");
        if (load == null || load.length == 0) {
            getStats().addInfo("load is null.");
            return;
        }
        // 粘贴后，维度成员的层级，父子关系发生变化，提示引用成员。
        QuoteCheckResult quote = MemberQuote.get().checkQuoteDataResult(QuoteBuilder.build(modelId, dimensionId, selectMemberId));
        if (quote.isHasQuote()) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(quote.getMsg());
            }
            getView().showMessage(ResManager.loadKDString("维度成员已被引用，不可粘贴", "DimMemBaseAction_23", "epm-eb-cube"), quote.getMsg(), MessageTypes.Default);
            return;
        }

        // Rows are indexed by id so each child can find its parent's updated row in the same
        // array; memNumbers is collected here but not read later.
        Set<String> memNumbers = Sets.newHashSetWithExpectedSize(load.length);
        Map<Long, DynamicObject> memberMap = Maps.newHashMapWithExpectedSize(load.length);
        for (DynamicObject object : load) {
            memberMap.put(object.getLong("id"), object);
            String number = object.getString("number");
            memNumbers.add(number);
        }
        // The cut member must be among the loaded rows; if it is missing, the snapshot in the page
        // cache is stale.
        DynamicObject cutMemberObj = memberMap.get(cutMember.getMember().getId());
        if (cutMemberObj == null) {
            if ("openapi".equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75", "epm-eb-formplugin"));
            }
            getView().showTipNotification(ResManager.loadKDString("找不到剪切成员，请刷新后重试。", "DimensionManagerList_35", "epm-eb-formplugin"));
            return;
        }
        // A paste under the current parent changes nothing, so it stops before saving; the cut
        // cache entry is kept in that case.
        if (cutMemberObj.getDynamicObject("parent").getLong("id") == selectMemberId) {
            getStats().addInfo("cutMember parent is currMember.");
            return;
        }
        // 取剪切到的层级信息
        MemberInfo currMember = getDimInfo().getMember();
        // Example: target long number "A!B" at level 2 and cut number "X" give "A!B!X" at level 3
        // with parent B.
        cutMemberObj.set("longnumber", currMember.getLongnumber() + "!" + cutMemberObj.getString("number"));
        cutMemberObj.set("level", currMember.getLevel() + 1);
        cutMemberObj.set("parent", currMember.getId());
        // dseq is computed for a new child of the target, using the target dimension's member
        // model.
        cutMemberObj.set("dseq", DimensionServiceHelper.getDSeq(currMember.getId(), getDimInfo().getDimension().getMembermodel()));
        int size = load.length;
        // Starts at 1 because load[0] is the cut member, already moved. Each child reads its
        // parent's already-updated row from memberMap, so a child "Y" of the example "X" becomes
        // "A!B!X!Y" at level 4; parent and dseq of descendants stay unchanged.
        for (int i = 1; i < size; i++) {
            DynamicObject childObj = load[i];
            DynamicObject parentObj = memberMap.get(childObj.getDynamicObject("parent").getLong("id"));
            childObj.set("longnumber", parentObj.getString("longnumber") + "!" + childObj.getString("number"));
            childObj.set("level", parentObj.getInt("level") + 1);
        }

        // Saving the subtree and recalculating isleaf happen in one new transaction, so a failure
        // in either rolls back both and surfaces as a KDBizException with the original message.
        try (TXHandle tx = TX.requiresNew("pasteMember")) {
            try {
                SaveServiceHelper.save(load);
                // The old parent may have lost its last child and the target gains one, so the
                // leaf flag is refreshed for exactly these two ids.
                DimensionServiceHelper.updateIsLeafByParentId(new Long[]{cutMember.getMember().getParentId(), getDimInfo().getMember().getId()}, modelId, dimensionId, cutEntityNumber);
            } catch (Exception e) {
                log.error("member-paste-error:", e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // 二开不调用提示
        if (!"openapi".equals(getBizEntityNumber()) || isBeforeAction()) {
            // The notice is skipped only for openapi calls whose pre-checks failed.
            getView().showSuccessNotification(ResManager.loadKDString("粘贴成功。", "DimensionManagerList_36", "epm-eb-formplugin"));
        }
        // Clearing the cut entry means another paste needs a new cut.
        getPageCache().remove("cutMemberIds");
        // 异步同步多维数据、数据锁、规则及数据权限
        EBThreadPoolExecutor.executeOnce(() -> {
            if (getModelCache(modelId).getModelobj().isModelByEB()) {
                ShrekOlapServiceHelper.clearParentDataNullForEb(cutMember.getMember().getParentId(), cutMember.getDimension().getMembermodel());
            } else {
                syncOlapMembersWhenPaste(getDimInfo(), cutMember);
                // 粘贴后同步数据锁
                if (SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber())) {
                    syncDataLockWhenEntityParse(cutMember, getDimInfo());
                }
                RuleUpdateServiceImpl.getInstance().updateAfterMemberPaste(modelId, getDimInfo().getDimension().getId(), childrenIds);
            }
            // Permission data is moved using the cut member's old long number and the target's
            // long number, both captured before the save.
            MembPermUpdate4CPHelper.updateAfterMembCP(modelId, dimensionId, dimNum, cutMemberId, selectMemberId, 0L, oldLongNum, newPLongNum);
        }, "memberPaste");

    }

    @Override
    public void afterAction() {
        super.afterAction();
        // The refresh depends on which plugin hosts the action; the data-set list also switches
        // tab and clears its cache.
        if (getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).refreshMember();
        }
        if (getPlugin() instanceof DataSetListPlugin) {
            ((DataSetListPlugin) getPlugin()).refreshMembers();
            ((DataSetListPlugin) getPlugin()).setTab(true);
            ((DataSetListPlugin) getPlugin()).clearCache();
        }
        String opName = ResManager.loadKDString("维度成员粘贴", "MemberPasteAction_0", "epm-eb-formplugin");
        // The log names the target member, shown as "name-number", under the current dimension.
        String opDescription = ResManager.loadResFormat("维度-%1，粘贴维度成员及子成员-(%2)", "MemberPasteAction_1", "epm-eb-formplugin", getDimInfo().getDimension().getName(), getDimInfo().getMember().getName() + '-' + getDimInfo().getMember().getNumber());
        writeLog(opName, opDescription);
        // Runs the dimension check for the model and dimension once the paste is finished.
        CubeUtils.get().checkDimension(getDimInfo().getModel().getId(), getDimInfo().getDimension().getId());
    }

    /**
     * 判断选中节点及其上级与剪切节点及其下级中是否都存在内部组织
     *
     * @param memberId  选中节点
     * @param cutMemberId 剪切节点
     */
    private boolean validateNodeIsOnlyInnerOrg(Long modelId, Long memberId, Long cutMemberId, Set<Long> cutMemberIds) {
        boolean selectMemberInnerOrg;
        boolean cutMemberInnerOrg;
        String selectField = "id, isinnerorg, longnumber, number, name";
        Set<String> memberSet = new HashSet<>(16);
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("id", "=", memberId);
        // Ancestors are read from the model cache, while the selected member's own flag comes from
        // the database query below.
        Member member = getModelCache(modelId).getMember(SysDimensionEnum.Entity.getNumber(), memberId);
        checkUpInnerOrg(member, modelId);
        // queryOne is expected to find the member; its long number is both tested for the flag and
        // sent to the path check.
        DynamicObject selectMemberDy = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), selectField, builder.toArray());
        String selectLongNumber = selectMemberDy.getString("longnumber");
        memberSet.add(selectLongNumber);
        if (selectMemberDy.getBoolean("isinnerorg")) {
            upNodeNumberSet.add(selectLongNumber);
        }
        // True when the selected member or any ancestor reached by checkUpInnerOrg is an inner
        // organization.
        selectMemberInnerOrg = !upNodeNumberSet.isEmpty();
        builder.clear();
        builder.add("model", "=", modelId);
        builder.add("id", "=", cutMemberId);
        Member cutMember = getModelCache(modelId).getMember(SysDimensionEnum.Entity.getNumber(), cutMemberId);
        // Descendants are walked in the model cache; the cut member's own flag comes from the
        // query that follows.
        checkDownInnerOrg(cutMember, modelId);
        DynamicObject cutMemberDy = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), selectField, builder.toArray());
        String cutLongNumber = cutMemberDy.getString("longnumber");
        if (cutMemberDy.getBoolean("isinnerorg")) {
            downNodeNumberSet.add(cutLongNumber);
        }
        cutMemberInnerOrg = !downNodeNumberSet.isEmpty();

        // The set of ids includes the cut member, so a size above 1 means it has descendants; only
        // then is its long number sent to the path check.
        if (cutMemberIds.size() > 1) {
            memberSet.add(cutLongNumber);
        }

        // Both sides already have an inner organization, so the service call below is skipped.
        if (selectMemberInnerOrg && cutMemberInnerOrg) {
            return true;
        }
        // The service returns a flag per long number; the selected member's long number is always
        // in the request.
        Map<String, Boolean> map = MemberServiceHelper.checkEntityMembersPathInnerOrg(modelId, SysDimensionEnum.Entity.getMemberTreemodel(), memberSet);
        boolean selectBol = selectMemberInnerOrg || map.get(selectLongNumber);

        boolean cutBol;
        // A leaf cut member was never added to memberSet, so a missing entry counts as false and
        // only the descendant scan decides.
        if (map.get(cutLongNumber) == null) {
            cutBol = false || cutMemberInnerOrg;
        } else {
            cutBol = map.get(cutLongNumber) || cutMemberInnerOrg;
        }
        return selectBol && cutBol;
    }

    /**
     * 判断父节点及以上是否存在内部组织
     *
     * @param member  成员
     * @param modelId 模型
     */
    private void checkUpInnerOrg(Member member, Long modelId) {
        // Recursion stops once a long number has fewer than three "!" segments. Example: for
        // "R!A!B", parent "R!A" is checked and then the walk stops, so the top-level "R" is never
        // examined.
        String[] split = member.getLongNumber().split("!");
        int splitLength = split.length;
        if (splitLength < 3) {
            return;
        }
        Long parentId = member.getParentId();
        Member memb = getModelCache(modelId).getMember(SysDimensionEnum.Entity.getNumber(), parentId);
        // The flag is read from the cached member as text, so only the exact string "true" counts.
        String isinnerorg = memb.getPropertyValue("isinnerorg");
        if ("true".equals(isinnerorg)) {
            upNodeNumberSet.add(memb.getLongNumber());
        }
        checkUpInnerOrg(memb, modelId);
    }

    /**
     * 判断子孙节点中是否存在内部组织
     *
     * @param member  成员
     * @param modelId 模型
     */
    private void checkDownInnerOrg(Member member, Long modelId) {
        // Depth-first walk of the cached children; the member passed in is not tested itself, only
        // its descendants.
        List<Member> children = member.getChildren();
        int size = children.size();
        if (size == 0) {
            return;
        }
        for (Member child : children) {
            String isinnerorg = child.getPropertyValue("isinnerorg");
            if ("true".equals(isinnerorg)) {
                downNodeNumberSet.add(child.getLongNumber());
            }
            checkDownInnerOrg(child, modelId);
        }
    }

    /**
     * The cube config depends on whether the model is an EB model, and the model's data sets for
     * this dimension are looked up once and shared by both parent updates.
     */
    private void syncOlapMembersWhenPaste(DimManagerInfo currMember, DimManagerInfo cutMember) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(currMember.getModel().getId(), "epm_model");
        String entityNumber = currMember.getDimension().getMembermodel();
        String dimNum = currMember.getDimension().getNumber();
        ShrekConfig config;
        if (getModelCache(currMember.getModel().getId()).getModelobj().isModelByEB()) {
            config = ShrekConfigServiceHelper.getEBConfig();
        } else {
            config = ShrekConfigServiceHelper.getBgMDConfig();
        }
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimNum);
        Model modelInfo = Model.of(model);
        // Both the old parent, which lost a subtree, and the target, which gained it, get their
        // cube members rebuilt from the current children.
        updateParentDynamicCalc(cutMember.getMember().getParentId(), datasets, modelInfo, entityNumber, dimNum, config);
        updateParentDynamicCalc(currMember.getMember().getId(), datasets, modelInfo, entityNumber, dimNum, config);
    }

    /**
     * Reloads a parent and its direct children and pushes them to the OLAP cubes of the given data
     * sets. The Account dimension also reads each member's dataset field.
     */
    private void updateParentDynamicCalc(Long parentId, List<Dataset> datasets, Model model, String entityNumber, String dimNum, ShrekConfig config) {
        String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype";
        if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            selectFields = "id,number,dseq,dataset,aggoprt,isleaf,storagetype";
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectFields, new QFilter[]{new QFilter("id", "=", parentId)});
        List<DynamicObject> children = DimensionServiceHelper.queryChildren(selectFields, parentId, entityNumber);
        // When the parent is the Account root itself, the children are split by their dataset id
        // so each data set's cube receives only its own accounts; otherwise one update covers all
        // data sets.
        if (SysDimensionEnum.Account.getNumber().equals(dimNum) && SysDimensionEnum.Account.getNumber().equals(parent.getString("number"))) {
            for (Dataset dataset : datasets) {
                List<DynamicObject> filteredChildren = children.stream().filter(doj -> dataset.getId().equals(doj.getLong("dataset"))).collect(Collectors.toList());
                ShrekOlapServiceHelper.updateCubeMember(model, dataset, dimNum, Member.of(parent, filteredChildren, false), config);
            }
        } else {
            ShrekOlapServiceHelper.updateCubeMember(model, datasets, dimNum, Member.of(parent, children, false), config);
        }
    }

    /**
     * Copies data locks held by the old parent's ancestor chain onto the target Entity member for
     * each business model that uses the dimension, unless the target already has its own lock for
     * that key.
     */
    private void syncDataLockWhenEntityParse(DimManagerInfo cutMember, DimManagerInfo currMember) {
        long modelId = currMember.getModel().getId();
        //取对应的memberCache
        long currMemberId = currMember.getMember().getId();
        long cutParentId = cutMember.getMember().getParentId();
        IModelCacheHelper modelCacheHelper = this.getModelCache(modelId);
        Member currentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currMemberId);
        Member parentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), cutParentId);

        // Ancestors of the old parent; the list position is kept as a rank, and a lower rank wins
        // when several ancestors hold a lock for the same key.
        List<Member> allFather = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), 0L, parentMember.getNumber(), RangeEnum.ANCESTOR.getIndex());
        //将原父节点所有父节点number放入
        Map<String, Integer> fatherSortMap = new HashMap<>(16);
        for (int i = 0; i < allFather.size(); i++) {
            Member member = allFather.get(i);
            fatherSortMap.put(member.getNumber(), i);
        }

        // Each business model that references this dimension keeps its own data locks, so the work
        // below repeats per business model.
        List<Long> bizModelIdList = BusinessModelServiceHelper.getInstance().getRefBaseViewBizModelIdsByDimId(modelId, currMember.getDimension().getId());
        for (Long bizModelId : bizModelIdList) {
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("businessmodel", "=", bizModelId));
            //原父节点的所有上级节点及当前节点
            qFilter.and(new QFilter("entity", "in", fatherSortMap.keySet()).or(new QFilter("entity", "=", currentMember.getNumber())));
            DataLockPageUserSelect tryKey = null;
            //key:dataLockPageUserSelect(唯一索引)，value：父节点在上级列表中的序号及对应的periodinteger
            Map<DataLockPageUserSelect, Pair<Integer, Integer>> collectMap = new HashMap<>(16);
            boolean needskip = false;
            // Rows are ordered by year, version, datatype and audittrail, so all rows of one lock
            // key arrive together, and needskip is reset each time the key changes.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("bgmdDataLockBuildCache", "bgmd_datalock", "year,version,datatype,audittrail,entity,periodinteger", qFilter.toArray(),
                    "year,version,datatype,audittrail")) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long yearId = next.getLong("year");
                    Long versionId = next.getLong("version");
                    Long datatypeId = next.getLong("datatype");
                    Long audittrailId = next.getLong("audittrail");
                    DataLockPageUserSelect currentKey = new DataLockPageUserSelect(yearId, versionId, datatypeId, audittrailId);
                    if (tryKey == null || !tryKey.equals(currentKey)) {
                        needskip = false;
                        tryKey = currentKey;
                    }
                    if (!needskip) {
                        String entityNumber = next.getString("entity");
                        Integer periodinteger = next.getInteger("periodinteger");
                        // Once the target itself is found holding the key, any copy gathered so
                        // far is dropped and its remaining rows are skipped, whether the target's
                        // row came first or last.
                        if (currentMember.getNumber().equals(entityNumber)) {
                            //如果当前锁的成员为当前节点，直接跳过，不做更改
                            collectMap.remove(tryKey);
                            needskip = true;
                            continue;
                        }
                        Pair<Integer, Integer> pair = collectMap.get(tryKey);
                        Integer index = fatherSortMap.get(entityNumber);
                        if (pair != null) {
                            Integer oldIndex = pair.getKey();
                            // Keeps the ancestor with the lowest rank along with its
                            // periodinteger. Example: ranks 2 and 0 for the same key leave the
                            // period of rank 0.
                            if (index < oldIndex) {
                                //替换为序号更小的父节点,对应的periodinteger也要替换
                                collectMap.put(tryKey, new Pair<>(index, periodinteger));
                            }
                        }else {
                            collectMap.put(tryKey, new Pair<>(index, periodinteger));
                        }
                    }
                }
            }
            // One new bgmd_datalock row per surviving key, held by the target member and carrying
            // the chosen ancestor's periodinteger.
            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
            //当前节点的数据锁，覆盖原父节点的
            for (Map.Entry<DataLockPageUserSelect, Pair<Integer, Integer>> entry : collectMap.entrySet()) {
                DataLockPageUserSelect key = entry.getKey();
                Pair<Integer, Integer> pair = entry.getValue();
                DynamicObject datalockDoj = BusinessDataServiceHelper.newDynamicObject("bgmd_datalock");
                datalockDoj.set("model", modelId);
                datalockDoj.set("businessmodel", bizModelId);
                datalockDoj.set("year",  key.getPeriod());
                datalockDoj.set("version", key.getVersion());
                datalockDoj.set("datatype", key.getDataType());
                datalockDoj.set("audittrail", key.getAuditTrail());
                datalockDoj.set("entity",  currentMember.getNumber());
                datalockDoj.set("periodinteger",  pair.getValue());
                dynamicObjects.add(datalockDoj);
            }
            // Saves only when something was collected, then drops both the entity cache and the
            // data-lock cache for this model and business model so later reads see the new locks.
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("bgmd_datalock"));
                BgmdDataLockCacheHelper.clearDataLock(modelId, bizModelId);
            }
        }

    }
}
