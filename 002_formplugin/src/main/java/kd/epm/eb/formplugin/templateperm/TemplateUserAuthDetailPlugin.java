/*
 * Fills two grids from a JSON list of records passed as the custom show parameter
 * "templateUserVoList", where each record holds a template id, a user name and a permission flag.
 * It then shows one grid and hides the other according to a show-way code. The code "1" is applied
 * once data is bound, and later edits to the "showtype" field switch the view.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.templateperm.constant.ShowWayEnum;

/**
* @Description 详情视图
*/
public class TemplateUserAuthDetailPlugin extends AbstractFormPlugin {

    /**
     * Entry keys shared by row creation in afterCreateNewData and by the visibility switch in
     * setHideByShowType.
     */
    private static String KEY_ENTRYENTITY1 = "entryentity1";
    private static String KEY_ENTRYENTITY2 = "entryentity2";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object templateUserVoListObj = parameter.getCustomParam("templateUserVoList");
        // Without the custom parameter, both grids stay empty and no parsing happens.
        if (templateUserVoListObj != null) {
            IDataModel model = this.getModel();
            String templateUserVoListStr = templateUserVoListObj.toString();
            // The JSON text is read as a list of string maps. A record missing a key writes null
            // into the matching cell rather than failing.
            List<Map<String, String>> templateUserVoList = SerializationUtils.fromJsonString(templateUserVoListStr, List.class);
            // Each record is written into both grids, so the grids always hold the same rows in
            // the same order and differ only in their field keys.
            for (Map<String, String> templateUserVo : templateUserVoList) {
                // 模板序时簿
                int newEntryRow = model.createNewEntryRow(KEY_ENTRYENTITY1);
                model.setValue("templatenum", templateUserVo.get("templateId"), newEntryRow);
                model.setValue("username", templateUserVo.get("userName"), newEntryRow);
                model.setValue("authority", templateUserVo.get("permissionFlag"), newEntryRow);

                // 用户序时簿
                int newEntryRow2 = model.createNewEntryRow(KEY_ENTRYENTITY2);
                model.setValue("templatenum2", templateUserVo.get("templateId"), newEntryRow2);
                model.setValue("username2", templateUserVo.get("userName"), newEntryRow2);
                model.setValue("authority2", templateUserVo.get("permissionFlag"), newEntryRow2);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Show type "1" is forced after binding, whatever value the showtype field was bound with.
        setHideByShowType("1");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Reads the new value before checking the field name; a null new value becomes "null",
        // which matches no show-way code.
        String newValue = String.valueOf(e.getChangeSet()[0].getNewValue());
        if ("showtype".equals(name)) {
            setHideByShowType(newValue);
        }
    }

    /**
     * Only the template-show and user-show codes change visibility. Any other value, including the
     * "null" text from propertyChanged, leaves both grids as they are.
     */
    private void setHideByShowType(String showType) {

        IFormView view = this.getView();
        if (ShowWayEnum.TEMPLATE_SHOW.getCode().equals(showType)) { // 模板显示
            view.setVisible(Boolean.TRUE, KEY_ENTRYENTITY1);
            view.setVisible(Boolean.FALSE, KEY_ENTRYENTITY2);
        } else if (ShowWayEnum.USER_SHOW.getCode().equals(showType)) { // 用户显示
            view.setVisible(Boolean.FALSE, KEY_ENTRYENTITY1);
            view.setVisible(Boolean.TRUE, KEY_ENTRYENTITY2);
        }
    }
}
