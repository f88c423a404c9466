/*
 * Opens a business form from a budget menu so that opening the same menu again reuses one tab
 * instead of creating another. showFormViewByParam asks getMarkIdByFormApp for the id of the app
 * menu bound to the form and joins it with the main view's page id. If a view with that id already
 * exists, it is activated. Otherwise a new tab with that page id is shown from the app page view.
 * In both cases the form action is sent afterwards.
 */
package kd.epm.eb.formplugin.utils;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * @Description 使用预算菜单打开子业务界面，目的需要记录预算菜单id。后续打开相同的菜单不需要重新创建tap页
 */
public class OpenMenuPageUtil {

    /**
     * @Description 根据参数打开不同页面
     */
    public static void showFormViewByParam(PageParamModel pageModel) {
        IFormView thisView = pageModel.getThisView();
        // markId is the menu id when a menu of one of the listed apps points to this form;
        // otherwise it is the entity id itself.
        String markId = getMarkIdByFormApp(pageModel.getEntityId(), pageModel.getThisView());

        IFormView mainPageView = thisView.getMainView();
        // The page id depends only on menu and main page, so the same menu in the same main window
        // always finds the existing view, e.g. menu id M1 and main page P9 give M1P9.
        String menuPageID = markId + mainPageView.getPageId();
        if (mainPageView.getView(menuPageID) != null) {
            //表单页已创建，仅需通知业务界面刷新数据
            IFormView childFormView = mainPageView.getView(menuPageID);
            childFormView.activate();
            // sendFormAction passes the actions queued on the child view through this view's
            // response, so the activation reaches the client.
            thisView.sendFormAction(childFormView);
        } else {
            //业务界面未打开，先创建页面，然后根据条件刷新数据
            FormShowParameter param = pageModel.getParam();
            param.setFormId(pageModel.getEntityId());
            param.setStatus(OperationStatus.ADDNEW);
            param.getOpenStyle().setShowType(ShowType.NewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            // Setting the page id to menuPageID is what lets the getView check above find this tab
            // on the next call.
            param.setPageId(menuPageID);
            param.setCustomParam("model", pageModel.getModelId());
            // The tab is opened from the view named by appPageId, so that id must resolve to a
            // view known to thisView.
            IFormView appPageView = thisView.getView(pageModel.getAppPageId());
            appPageView.showForm(param);
            thisView.sendFormAction(appPageView);
        }

    }

    /**
     * @Description 根据后台标识查询菜单id
     */
    public static String getMarkIdByFormApp(String entityId, IFormView thisView) {
        QFilter filter = new QFilter("number", QCP.equals, entityId);
        // Form metadata is matched by number, but menus store the metadata id, so the id is looked
        // up first and compared below.
        String formId = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[]{filter}).getString("id");
        List<String> allAppnum = ApplicationTypeEnum.getAllAppnum();
        filter = new QFilter("number", QCP.in, allAppnum);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{filter});
        for (DynamicObject doj : query) {
            AppMetadata am = AppMetaServiceHelper.loadAppMetadataById(doj.getString("id"));
            // Apps are scanned in query order and the first menu bound to the form wins; null
            // menus and menus without a form id are skipped.
            for (AppMenuElement aa : am.getAppMenus()) {
                if (aa != null && aa.getFormId() != null && aa.getFormId().equals(formId)) {
                    return aa.getId();
                }
            }
        }
        return entityId;
    }

}
