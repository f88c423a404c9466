/*
 * Opens the form named by the "formid" custom parameter, or eb_executetask by default, after
 * checking that the current user has view permission on it in the current app, then closes itself.
 * All incoming custom parameters are passed to the new form. Without permission it shows a message
 * and closes without opening anything.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class EBMenuOpenFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        formShowParameter.setCustomParams(params);
        String  formid =(String) getView().getFormShowParameter().getCustomParam("formid");
        String  showtype =(String) getView().getFormShowParameter().getCustomParam("showtype");
        if (StringUtils.isEmpty(formid)){
            formid = "eb_executetask";
        }

        // 获取当前用户id
        Long userId = UserUtils.getUserId();
        // 获取应用id
        String appId = getView().getFormShowParameter().getAppId();

        //获取当前菜单下点击按钮的查看权限，判断是否越权操作
        Boolean isPermission = PermissionServiceHelper.hasViewPermission(userId,appId,formid);

        if (!isPermission){
            this.getView().showMessage(ResManager.loadKDString("无当前菜单权限！","EBMenuOpenFormPlugin_0", "epm-eb-formplugin", new Object[0]));
            this.getView().close();
            return;
        }

        // With no showtype given, the NewWindow value is used. Any given value must parse as an
        // integer, since it goes through Integer.parseInt.
        if (StringUtils.isEmpty(showtype)){
            showtype =  String.valueOf(ShowType.NewWindow.getValue());
        }
        formShowParameter.setFormId(formid);
        formShowParameter.getOpenStyle().setShowType(ShowType.forValue(Integer.parseInt(showtype)));
        getView().showForm(formShowParameter);
        getView().close();

    }
}
