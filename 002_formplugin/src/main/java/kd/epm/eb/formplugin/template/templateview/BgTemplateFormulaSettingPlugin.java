/*
 * A dialog for a prefix text and a formula type. afterCreateNewData fills the model from the
 * preText and formulaType custom parameters. A click on either registered button returns a map to
 * the parent form and closes the dialog. btn_ok returns the non-empty values under their
 * camel-case keys, but an overlong prefix is rejected first. Any other click returns only
 * clear=true.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 前缀后缀
 **/
public class BgTemplateFormulaSettingPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons share one click handler, which tests only for btn_ok, so btn_clear takes
        // the else branch.
        addClickListeners(new String[]{"btn_ok", "btn_clear"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        setValue(customParams,"preText");
        setValue(customParams,"formulaType");
    }

    /**
     * The parameter key is camel case, but the model field is its lowercase form, for example
     * preText becomes pretext. A missing or null parameter leaves the field at its default.
     */
    private void setValue(Map<String, Object> customParams, String property) {
        Object value = customParams.get(property);
        if(value != null){
            getModel().setValue(property.toLowerCase(), value);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, String> retData = new HashMap<>(16);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            addRetValue(retData, "preText");
            // 前缀检查
            if(checkPreTextLength(retData)){
                this.getView().showTipNotification(ResManager.loadKDString("前缀不得超过50个字符。", "", "", new Object[0]));
                return;
            }
            addRetValue(retData, "formulaType");
        } else {
            // The clear reply carries no preText or formulaType, even if the fields hold values.
            retData.put("clear", "true");
        }
        this.getView().returnDataToParent(retData);
        this.getView().close();
    }

    /**
     * 检查前缀长度
     */
    private boolean checkPreTextLength(Map<String, String> retData) {
        String preText = retData.get("preText");
        // A prefix of 51 characters returns true and one of 50 returns false. An empty prefix is
        // never in the map, so a missing key also gives false.
        return StringUtils.isNotEmpty(preText) && preText.length() > 50;
    }

    private void addRetValue(Map<String, String> retDataMap, String property) {
        Object retData = getModel().getValue(property.toLowerCase());
        // Values whose string form is empty are left out, so the parent sees a missing key rather
        // than an empty string.
        if (retData != null && StringUtils.isNotEmpty(retData.toString())) {
            retDataMap.put(property, retData.toString());
        }
    }

}
