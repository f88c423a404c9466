/*
 * Shows the error messages passed in the "errorInfo" custom parameter as a numbered list in
 * "errortextarea" when the form's data is created. An optional "title" parameter is shown as a
 * heading.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;

public class ErrorInfoFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
	
    @Override
    public void initialize() {
        super.initialize(); 
    }

    public void afterCreateNewData(EventObject e) {         
        super.afterCreateNewData(e);
        IFormView view = getView();
        
        @SuppressWarnings("unchecked")
		List<String> errorInfo = (List<String>)view.getFormShowParameter().getCustomParam("errorInfo");
        String title = (String)view.getFormShowParameter().getCustomParam("title"); 
        if(title!=null){
        	// The title area is made visible only when a title is passed.
        	view.setVisible(Boolean.TRUE, new String[] { "titleap"});
        	this.getModel().setValue("title",title);
        }
        if(errorInfo==null) {
        	errorInfo = new ArrayList<String>(16);
        }
        
        StringBuilder info = new StringBuilder();
        int index = 1;
        // Each message is numbered from 1 and wrapped in brackets, so ["x","y"] becomes
        // "1、[x]\n2、[y]\n"; a missing list gives an empty area.
        for(String str : errorInfo) {
        	info.append(index++);
        	info.append('、');
        	info.append('[');
        	info.append(str);
        	info.append(']');
        	info.append('\n');
        }      
        this.getModel().setValue("errortextarea",info.toString());
    }

}
