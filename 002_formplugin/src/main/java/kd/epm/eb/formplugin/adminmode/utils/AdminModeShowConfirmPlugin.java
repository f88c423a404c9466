/*
 * Fills a confirmation dialog when its data is created: the "title" custom parameter goes into the
 * titlelab label, if the form has one, and the "content" parameter goes into the content field.
 * These are the keys that AdminModelUtil.showConfirm sets.
 */
package kd.epm.eb.formplugin.adminmode.utils;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class AdminModeShowConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Control titlelab = this.getControl("titlelab");
        if (titlelab!=null){
            Label titleLab = (Label) titlelab;
            String title = (String) this.getView().getFormShowParameter().getCustomParam("title");
            titleLab.setText(title);
        }
        String content = (String) this.getView().getFormShowParameter().getCustomParam("content");
        if (StringUtils.isNotEmpty(content)){
            this.getModel().setValue("content",content);
        }
    }


}
