/*
 * Handles the rule grid's new, delete and copy buttons. Each action parses the ModelPojo sent by
 * the front-end custom control, edits its row list and focus id, then pushes the whole pojo back
 * with the updateModelPojo command. The inherited helpers supply the model id, business range id,
 * view and control from the owning plugin. Each action reads the pojo once and edits that
 * instance, so the changes made before invokeCustom are what the control receives.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RuleButtonJsAction extends RuleJsAction{

    private static final Log log = LogFactory.getLog(RuleButtonJsAction.class);

    public RuleButtonJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        super(plugin, args);
    }


    /**
     * 新建一行规则
     */
    public void newRule(){
        ModelPojo modelPojo = getModelPojo();
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();

        // A pojo with no row list gets a new one set back on it, so the add through the getter
        // below lands in the list that is sent.
        if(ruleManageRowPojoList == null){
            ruleManageRowPojoList = new ArrayList<>(16);
            modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        }

        // The blank row is tied to the plugin's current model and business range and starts on the
        // Account dimension.
        RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(getModelId(),
                getBizCtrlRangeId(),
                SysDimensionEnum.Account.getNumber());

        modelPojo.getRuleManageRowPojoList().add(emptyRuleManageRowPojo);
        // The new row is appended at the end and takes focus.
        modelPojo.setFocusIdString(emptyRuleManageRowPojo.getIdString());

        CustomControl customControl = getCustomControl();
        RuleJsUtils.invokeCustom(customControl,"updateModelPojo",modelPojo,null);
    }



    /**
     * 删除一行
     */
    public void delRule(){
        ModelPojo modelPojo = getModelPojo();
        // Nothing happens when no row is focused.
        final RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if ( ruleManageRowPojo == null ) {
            return;
        }

        if ( Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            getView().showTipNotification(ResManager.loadResFormat("不允许删除只读模式的%1规则", "RuleManagePlugin3_7", "epm-eb-formplugin", ruleManageRowPojo.getNumberString()));
            return;
        }

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();

        // 判断是否可删除
        final Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        // The quote check runs on the single focused rule id, and Long.parseLong throws if that id
        // is not numeric. A referenced rule is reported with the check's message and left in
        // place.
        final CheckQuote checkQuote = QuoteBuilder.build( modelIdLong, 0L, Sets.newHashSet(Long.parseLong(ruleManageRowPojo.getIdString())), MemberTypeEnum.RULE );
        final QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult( checkQuote );
        if ( check.isHasQuote() ) {
            getView().showMessage(ResManager.loadKDString("规则已被引用，不可删除", "DimDeleteAction_0", "epm-eb-formplugin"), check.getMsg(), MessageTypes.Default);
            return;
        }
        // 删除选中行
        if ( CollectionUtils.isEmpty(ruleManageRowPojoList) ) {
            return;
        }

        ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        Integer targetRuleManageRowPojoIndexInt = null;
        List<RuleManageRowPojo> newRuleManageRowPojoList = new ArrayList<>(16);
        final int ruleManageRowPojoListSizeInt = ruleManageRowPojoList.size();
        // Rebuilds the list without any row whose id equals the focused one, and remembers the
        // index of the last match. For rows A, B, C with B focused, the new list is A, C and the
        // index is 1.
        for (int i = 0; i < ruleManageRowPojoListSizeInt; i++) {
            RuleManageRowPojo itemRuleManageRowPojo = ruleManageRowPojoList.get(i);
            if ( ruleManageRowPojo.getIdString().equals(itemRuleManageRowPojo.getIdString()) ) {
                targetRuleManageRowPojoIndexInt = i;
                continue;
            }
            newRuleManageRowPojoList.add(itemRuleManageRowPojo);
        }

        ruleManageRowPojoList = newRuleManageRowPojoList;

        // 删除后为空，主动新增一行
        if ( CollectionUtils.isEmpty(newRuleManageRowPojoList) ) {
            final RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(
                    modelIdLong,
                    ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()),
                    ruleManageRowPojo.getDimensionNumberString());
            ruleManageRowPojoList.add(emptyRuleManageRowPojo);

            modelPojo.setFocusIdString(emptyRuleManageRowPojo.getIdString());
        }

        //聚焦选中行索引上一行
        else if ( targetRuleManageRowPojoIndexInt != null ) {
            if (targetRuleManageRowPojoIndexInt == 0) {
                modelPojo.setFocusIdString(ruleManageRowPojoList.get(0).getIdString());
            } else {
                modelPojo.setFocusIdString(ruleManageRowPojoList.get(targetRuleManageRowPojoIndexInt - 1).getIdString());
            }
        }

        // The filtered list replaces the original on the pojo before it is sent.
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);

        CustomControl customControl = getCustomControl();
        RuleJsUtils.invokeCustom(customControl,"updateModelPojo",modelPojo,null);
    }

    /**
     * 复制一行
     */
    public void copyRule(){
        ModelPojo modelPojo = getModelPojo();
        final RuleManageRowPojo targetRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if ( targetRuleManageRowPojo == null ) {
            return;
        }
        // The deep copy is appended at the end of the list, not after its source, and takes focus.
        RuleManageRowPojo deepCloneRuleManageRowPojo = RuleUtils.getDeepCloneRuleManageRowPojo(targetRuleManageRowPojo);

        modelPojo.getRuleManageRowPojoList().add(deepCloneRuleManageRowPojo);
        modelPojo.setFocusIdString(deepCloneRuleManageRowPojo.getIdString());

        CustomControl customControl = getCustomControl();
        RuleJsUtils.invokeCustom(customControl,"updateModelPojo",modelPojo,null);

    }



}
