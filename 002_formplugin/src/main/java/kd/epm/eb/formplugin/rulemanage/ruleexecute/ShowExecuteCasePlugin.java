/*
 * Shows a summary of an execution case passed as JSON text in the "case" custom parameter. Jackson
 * turns the text into an ExecuteCase, whose number, name and rule amount fill the msg1 to msg3
 * fields. OK returns "ok" to the parent before closing, while close returns nothing, so the parent
 * can tell the two apart by the value it receives.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteCase;

public class ShowExecuteCasePlugin extends AbstractFormPlugin {

    private static final String CLOSE = "close";
    private static final String BTNOK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        String caseString = (String) getView().getFormShowParameter().getCustomParam("case");
        // If the parameter is missing or empty, the fields stay blank and the buttons still work.
        if (StringUtils.isEmpty(caseString)) {
            return;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        ExecuteCase executeCase;
        try {
            // The anonymous TypeReference tells Jackson the target type, and a parse failure shows
            // the exception message as a tip and leaves the fields blank.
            executeCase = objectMapper.readValue(caseString, new TypeReference<ExecuteCase>() {
            });
        } catch (IOException ex) {
            getView().showTipNotification(ex.getMessage());
            return;
        }
        // A null number or name is shown as the localized "none" text instead of being left out.
        String number = executeCase.getNumber() == null ? ResManager.loadKDString("无", "ShowExecuteCasePlugin_3", "epm-eb-formplugin", new Object[0]) : executeCase.getNumber();
        String name = executeCase.getName() == null ? ResManager.loadKDString("无", "ShowExecuteCasePlugin_3", "epm-eb-formplugin", new Object[0]) : executeCase.getName();
        this.getModel().setValue("msg1", ResManager.loadResFormat("规则方案编码：%1", "ShowExecuteCasePlugin_0", "epm-eb-formplugin", new Object[]{number}));
        this.getModel().setValue("msg2", ResManager.loadResFormat("规则方案名称：%1", "ShowExecuteCasePlugin_1", "epm-eb-formplugin", new Object[]{name}));
        // The rule amount is passed as it is, with no fallback for a missing value.
        this.getModel().setValue("msg3", ResManager.loadResFormat("规则方案数量：%1", "ShowExecuteCasePlugin_2", "epm-eb-formplugin", new Object[]{executeCase.getRuleAmount()}));

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CLOSE, BTNOK);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            getView().returnDataToParent("ok");
            getView().close();
        } else if (CLOSE.equals(key)) {
            // Closing this way returns no data, unlike OK.
            getView().close();
        }
    }
}
