/*
 * Takes the rows of a RuleAuditPojo's model and checks them against the form's open parameters. It
 * then turns them into rule, formula-member, function and member-quote objects and hands all of
 * these to RuleUtils.saveRuleGatherPojo in one call. Last, it drops the cached rules of the first
 * row's model. The plugin is held only to read the open parameters; with no plugin or view the
 * save still runs, with null open parameters. RuleManagePlugin3.save calls it under the model's
 * rule lock.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Saves edited rules for a form: checks and reorganizes the rows (with the form's open parameters
 * when it was opened as the rule editor), saves the rules, their formula members, functions and
 * member quotes, and drops the model's cached rules.
 */
public class RuleManageSaveOp {

    /**
     * Only used to reach the view's show parameters; may be null.
     */
    private final AbstractFormPlugin plugin;

    public RuleManageSaveOp(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Nothing here catches exceptions, so a failing check or save reaches the caller.
     */
    public void saveRuleAuditPojo(RuleAuditPojo ruleAuditPojo) {
        // With no rows there is nothing to check or save, and the cache is left alone.
        if (ruleAuditPojo == null || ruleAuditPojo.getModelPojo() == null
                || CollectionUtils.isEmpty(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList())) {
            return;
        }
        // Runs before any object is built, so if it throws, nothing below is written.
        RuleUtils.checkAndReorganize(getOpenRulePojo(), ruleAuditPojo.getModelPojo());

        // Each list is built from the same audit pojo, and all of them go into one RuleGatherPojo.
        List<DynamicObject> ruleDojList = RuleUtils.getRuleDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojList = RuleUtils.getFormulaMemberDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojByFunction = RuleUtils.getFormulaMemberDojByFunction(ruleAuditPojo);
        // After getFormulaMemberDojByFunction, which adds the memberkey entries to the functions.
        List<DynamicObject> functionDojList = ruleAuditPojo.getFunctionList() == null ? null
                : ruleAuditPojo.getFunctionList().stream().map(item -> item.toDynamicObj()).collect(Collectors.toList());
        // The member quotes are gathered after the function objects, as the last part of the save.
        List<MemberQuoteDao> memberQuoteDaoList = RuleUtils.getMemberQuoteDaoList(ruleAuditPojo);

        RuleGatherPojo ruleGatherPojo = new RuleGatherPojo();
        ruleGatherPojo.setRuleDojList(ruleDojList);
        ruleGatherPojo.setFormulaMemberDojList(formulaMemberDojList);
        ruleGatherPojo.setFormulaMemberDojByFunction(formulaMemberDojByFunction);
        ruleGatherPojo.setFunctionDojList(functionDojList);
        ruleGatherPojo.setMemberQuoteDaoList(memberQuoteDaoList);
        // One call writes rules, formula members, function-linked members, functions and member
        // quotes together.
        RuleUtils.saveRuleGatherPojo(ruleGatherPojo);

        // The row list was checked non-empty at the top, so get(0) always has a row; only this
        // row's model has its cache dropped.
        RuleManageRowPojo firstRow = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().get(0);
        // The model id is held as a string on the row; a value that gives null or zero skips the
        // cache drop.
        Long modelIdLong = ObjUtils.getLong(firstRow.getModelIdLongString());
        if (ObjUtils.notNullOrZero(modelIdLong)) {
            // Runs after the save, so the next lookup for the model does not serve the rules as
            // they were before.
            RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
        }
    }

    /** The open parameters of the form when it is the rule editor, else null. */
    private OpenRulePojo getOpenRulePojo() {
        // Without a plugin or view there are no open parameters, and checkAndReorganize gets null.
        if (plugin == null || plugin.getView() == null) {
            return null;
        }
        Object openRulePojoString = plugin.getView().getFormShowParameter().getCustomParam(OpenRulePojo.class.getName());
        // A parameter that is not a non-blank String gives null, where
        // RuleManagePlugin3.getOpenRulePojo gives an empty OpenRulePojo instead.
        return openRulePojoString instanceof String && StringUtils.isNotBlank((String) openRulePojoString)
                ? JsonUtils.readValue((String) openRulePojoString, OpenRulePojo.class) : null;
    }
}
