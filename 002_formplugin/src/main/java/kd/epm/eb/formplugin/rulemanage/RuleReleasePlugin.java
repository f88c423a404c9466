/*
 * Shows the rules to release in a grid, filled from the RuleReleasePojo passed as a custom
 * parameter, and on OK opens the release alert with a callback. When the alert closes with a
 * button chosen, the form releases every listed rule under the model's rule lock. For release and
 * execute it also attaches the model and business model. It then returns the alert's answer to the
 * opener and closes. The RuleReleasePojo is parsed from the show parameter on each use, so the
 * grid, the alert message and the release all work from the same list.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.RuleReleaseRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则发布: lists the rules RuleReleaseUtils.openRuleReleasePlugin passes; OK asks in the release alert, and the
 * button chosen there releases them and goes back to the opener as the type of a ReturnDataToParentPojo (with the
 * model's ExecuteRuleCasePojo for release and execute).
 */
public class RuleReleasePlugin extends AbstractListPlugin {

    /**
     * Form key of this release list.
     */
    public static final String eb_rule_release = "eb_rule_release";

    /**
     * Key of the grid entry that afterCreateNewData fills with one row per rule.
     */
    public static final String entryentity = "entryentity";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        // Only this button is registered, so click needs no key check.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        List<RuleReleaseRowPojo> ruleReleaseRowPojoList = getRuleReleasePojo().getRuleReleaseRowPojoList();

        // The rows are created first in one batch, so row index i below is the row of the i-th
        // rule; an empty list creates no rows.
        this.getModel().batchCreateNewEntryRow(entryentity, ruleReleaseRowPojoList.size());

        for (int i = 0; i < ruleReleaseRowPojoList.size(); i++) {

            RuleReleaseRowPojo ruleReleaseRowPojo = ruleReleaseRowPojoList.get(i);

            this.getModel().setValue("rulenumber", ruleReleaseRowPojo.getRuleNumberString(), i);

            this.getModel().setValue("rulename", ruleReleaseRowPojo.getRuleNameString(), i);

            this.getModel().setValue("formulashow", ruleReleaseRowPojo.getRuleFormulashowString(), i);

            this.getModel().setValue("originformulashow", ruleReleaseRowPojo.getOriginRuleFormulashowString(), i);

            // The magnification is a BigInteger, shown as text.
            this.getModel().setValue("magnification", ObjUtils.getString(ruleReleaseRowPojo.getMagnificationTimesBigInteger()), i);
        }
    }

    @Override
    public void click(EventObject evt) {

        RuleReleaseAlertPojo ruleReleaseAlertPojo = new RuleReleaseAlertPojo();

        ruleReleaseAlertPojo.setPageTitleString(ResManager.loadKDString("发布", "RuleReleasePlugin_1", "epm-eb-formplugin"));

        // %1 becomes the rule numbers joined by commas; for example, rules R01 and R02 give
        // "R01,R02".
        ruleReleaseAlertPojo.setMessageString(ResManager.loadResFormat("确认发布规则：%1", "RuleReleasePlugin_2", "epm-eb-formplugin",
                getRuleReleasePojo().getRuleReleaseRowPojoList().stream().map(RuleReleaseRowPojo::getRuleNumberString).collect(Collectors.joining(","))));

        // The callback's action id is the one closedCallBack checks for.
        RuleReleaseAlertUtils.open(this.getView(), ruleReleaseAlertPojo, new CloseCallBack(this, RuleReleaseAlertPlugin.eb_rule_release_alert));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        super.closedCallBack(evt);

        // Callbacks from any other child form are ignored.
        if (!RuleReleaseAlertPlugin.eb_rule_release_alert.equals(evt.getActionId())) {

            return;
        }

        LambdaUtils.run(() -> {

            String jsonString = ObjUtils.getString(evt.getReturnData());

            // The alert closed without a button chosen: nothing is released.
            if (StringUtils.isBlank(jsonString)) {

                return;
            }

            // The alert's answer; its type names the button chosen.
            ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);

            RuleReleasePojo ruleReleasePojo = getRuleReleasePojo();

            List<Long> ruleIdLongList = ruleReleasePojo.getRuleReleaseRowPojoList().stream().map(RuleReleaseRowPojo::getIdLong).collect(Collectors.toList());

            // The same model lock as the list's cancel release, graph upgrade and delete.
            LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleReleasePojo.getModelIdLong(), () -> RuleUtils.releaseRuleIdLongSet(ruleIdLongList));

            // Only release and execute gives the answer a param: the JSON of an
            // ExecuteRuleCasePojo with the model and business model, for the opener to run.
            if (RuleReleaseAlertPlugin.btn_release_and_execute.equals(returnDataToParentPojo.getTypeString())) {

                ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();

                executeRuleCasePojo.setModelIdLong(ruleReleasePojo.getModelIdLong());

                executeRuleCasePojo.setBusinessModelIdLong(ruleReleasePojo.getBusinessModelIdLong());

                returnDataToParentPojo.setParamString(JsonUtils.getJsonString(executeRuleCasePojo));
            }

            // The answer goes back as JSON before the close; a plain release returns it with no
            // param.
            this.getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));

            this.getView().close();
        });
    }

    private RuleReleasePojo getRuleReleasePojo() {

        // Parsed afresh on each call; the form keeps no copy of it.
        return JsonUtils.readValue((String) this.getView().getFormShowParameter().getCustomParam(RuleReleasePojo.class.getName()), RuleReleasePojo.class);
    }
}
