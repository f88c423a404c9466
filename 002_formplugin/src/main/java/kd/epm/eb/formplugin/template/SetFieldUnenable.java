/*
 * After binding, sets memrangdecombo to "50", refreshes it and disables it, then hides
 * filltypevalue1.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SetFieldUnenable extends AbstractFormPlugin  {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		getModel().setValue("memrangdecombo","50");
		getView().updateView("memrangdecombo");
		getView().setEnable(false, "memrangdecombo");
		getView().setVisible(false, "filltypevalue1");
	}
	
	
}
