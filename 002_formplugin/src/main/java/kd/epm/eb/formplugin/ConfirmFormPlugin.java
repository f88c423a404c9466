/*
 * Fills a confirmation form from custom parameters set by the view that opens it, and returns "ok"
 * to that view when the ok item is clicked. When the form's data is created, a "text" parameter is
 * shown as given. If there is none, an "errorInfo" list of strings is shown as a numbered list
 * instead. Clicks reach itemClick only because the listener on "toolbarap" is registered first.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;

public class ConfirmFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
	
    @Override
    public void initialize() {
        super.initialize(); 
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "toolbarap"});
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	
    	String text = (String)this.getView().getFormShowParameter().getCustomParam("text"); 
        this.getModel().setValue("text",text);
        
        String title = (String)this.getView().getFormShowParameter().getCustomParam("title"); 
        if(title!=null){
        	this.getModel().setValue("title",title);
        }
    	// Without text, a list such as ["a","b"] becomes "1、a\n2、b\n", and a missing list leaves
    	// the field empty; this replaces the null written to "text" above.
    	if(text==null){
	        @SuppressWarnings("unchecked")
			List<String> errorInfo = (List<String>)this.getView().getFormShowParameter().getCustomParam("errorInfo");
	        if(errorInfo==null) {
	        	errorInfo = new ArrayList<String>(16);
	        }
	        
	        StringBuilder info = new StringBuilder();
	        int index = 1;
	        for(String str : errorInfo) {
	        	info.append(index++);
	        	info.append('、');
	        	info.append(str);
	        	info.append('\n');
	        }
	        this.getModel().setValue("text",info.toString());
    	}else{
    		this.getModel().setValue("text",text);
    	}
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("ok")) {
        	// Returning "ok" before closing lets the opener's close callback see the confirmation;
        	// any other item only runs the base handling.
        	this.getView().returnDataToParent("ok");
        	this.getView().close();
        }
    }
}
