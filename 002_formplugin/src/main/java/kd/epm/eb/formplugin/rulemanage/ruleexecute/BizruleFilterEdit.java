/*
 * Backs a small dialog for entering a number and a name and returning them to the opening view.
 * afterCreateNewData prefills both fields from the custom params casenumber and casename, and it
 * locks the number when one is passed. When "ok" is clicked, the entries are validated, and only
 * if every check passes does the dialog return a map with "number" and "name" to the parent and
 * close. The custom params are read again in click, so the same casenumber and model values govern
 * both steps.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.NumberCheckUtils;

import org.apache.commons.lang3.StringUtils;

public class BizruleFilterEdit extends AbstractFormPlugin {

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("ok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String casename = (String)formShowParameter.getCustomParam("casename");
		String casenumber  = (String)formShowParameter.getCustomParam("casenumber");
		if(StringUtils.isNotBlank(casenumber)) {
			this.getModel().setValue("number", casenumber);
			// A passed case number marks an existing entry, so the number is locked, and click
			// then skips its format and duplicate checks.
			this.getView().setEnable(false, "number");
		}
		if(StringUtils.isNotBlank(casename)) {
			this.getModel().setValue("name", casename);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String casenumber  = (String)formShowParameter.getCustomParam("casenumber");
		Long model =  (Long)formShowParameter.getCustomParam("model");
		if("ok".equals(key)) {
			String number = (String)this.getModel().getValue("number");
			String name = (String)this.getModel().getValue("name");
			Map<String,String> returnMap = new HashMap<>(1);
			// Only a new entry, one with no casenumber param, has its number checked: the format
			// comes first through checkNumberRule, whose non-empty result is shown as the message,
			// and uniqueness comes second.
			if(StringUtils.isEmpty(casenumber)) {
				String error = NumberCheckUtils.checkNumberRule(number);
				if(StringUtils.isNotEmpty(error)) {
					this.getView().showTipNotification(error);
					return ;
				}
				// Uniqueness is scoped to the model id from the custom params, so the same number
				// may still exist under another model.
				QFilter qFilter = new QFilter("model", "=", model);
				qFilter.and(new QFilter("number", "=", number));
				boolean exist = NumberCheckUtils.checkNumberExist(ExecuteRuleCaseUtils.eb_bizruledimfilter,qFilter.toArray(), null);
				if(exist) {
					this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入", "ControlProcessAddPlugin_2", "epm-eb-formplugin", new Object[0]));
					return;
				}
			}
			// Trimming rejects whitespace-only names such as "  " as well as null or empty ones,
			// and this check runs for new and existing entries alike.
			if(StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())) {
				this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "BizRuleSaveValidator_6", "epm-eb-formplugin", new Object[0]));
				return;
			}
			returnMap.put("number", number);
			returnMap.put("name", name);
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}
	}

}
