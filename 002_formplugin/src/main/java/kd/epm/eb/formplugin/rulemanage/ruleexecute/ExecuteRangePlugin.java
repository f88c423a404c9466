/*
 * After data binding, copies the custom params model, businessmodel and scope from the opener into
 * the same-named model fields; a param that is absent is passed as null.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;
import java.util.Map;

import kd.epm.eb.formplugin.AbstractBasePlugin;

public class ExecuteRangePlugin extends AbstractBasePlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		this.getModel().setValue("model", customParams.get("model"));
		this.getModel().setValue("businessmodel", customParams.get("businessmodel"));
		this.getModel().setValue("scope", customParams.get("scope"));
	}

}
