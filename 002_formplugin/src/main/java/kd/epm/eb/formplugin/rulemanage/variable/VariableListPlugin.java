/*
 * List plugin for variables that keeps the base list behaviour and can hide the group type field
 * when the caller passes isShowGroup as the text "false"; hyperlink clicks on list rows go to an
 * empty handler.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.EventObject;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;

public class VariableListPlugin extends MainSubAbstractListPlugin {

    private static final Log log = LogFactory.getLog(VariableListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //判断是否显示分类，为false不显示分类
        String isShowGroup = (String)this.getView().getFormShowParameter().getCustomParam("isShowGroup");
        // Any other value, or none, leaves the field visible and editable.
        if ("false".equals(isShowGroup)) {
            this.getView().setEnable(false, "grouptype");
            this.getView().setVisible(false, "grouptype");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {}
}
