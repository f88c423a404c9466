/*
 * Workflow submit hook for approval bill forms that turns off the confirmation tip when none of
 * the next user task nodes names a person. It acts only when next nodes exist and the form caption
 * contains the localized approval bill text.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.NextUserTaskNode;
import kd.epm.eb.common.utils.StringUtils;

public class ApproverValidator extends AbstractWorkflowPlugin {

    public void customEvent(CustomEventArgs e) {
        // Every event reaching this method is treated as a before-submit event, so a different
        // event type would throw ClassCastException here.
        BeforeSubmitCustomEventArgs bsc = (BeforeSubmitCustomEventArgs)(Object)e;
        List<NextUserTaskNode> nextUserTaskNodes = bsc.getNextUserTaskNodes();
        if (nextUserTaskNodes != null && nextUserTaskNodes.size() != 0) {
            FormView formView = (FormView)bsc.getSource();
            FormShowParameter formShowParameter = formView.getFormShowParameter();
            String caption = formShowParameter.getCaption();
            if (caption.contains(ResManager.loadKDString("审批单据", "ApproverValidator_0", "epm-eb-formplugin", new Object[0]))) {
                Set<String> nameSet = new HashSet<>(16);
                Set<String> valueSet = new HashSet<>(16);

                for (NextUserTaskNode node : nextUserTaskNodes) {
                    String personName = node.getPersonName();
                    if (StringUtils.isNotEmpty(personName)) {
                        nameSet.add(personName);
                    }

                    String personValue = node.getPersonValue();
                    if (StringUtils.isNotEmpty(personValue)) {
                        valueSet.add(personValue);
                    }
                }

                // Only emptiness matters here. The sets drop duplicates and blank strings, and a
                // single named or valued node keeps the tip.
                if (nameSet.size() == 0 && valueSet.size() == 0) {
                    bsc.setShowConfirmTips(false);
                }

            }
        }
    }
}
