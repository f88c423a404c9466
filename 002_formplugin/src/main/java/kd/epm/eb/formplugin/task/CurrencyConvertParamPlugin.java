/*
 * Dialog plugin whose OK button returns the value of the "redio" field to the parent form and then
 * closes the dialog.
 */
package kd.epm.eb.formplugin.task;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class CurrencyConvertParamPlugin extends AbstractListPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"btm_ok"});
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("btm_ok".equals(key))
        {
        	Object redio= this.getModel().getValue("redio");
        	// A null value returns nothing to the parent, but the dialog still closes.
        	if(redio!=null)
        	{
        		this.getView().returnDataToParent(redio);
        	}
        	this.getView().close();
        }
        
	}
}
