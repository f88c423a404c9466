/*
 * Opens the dimension relation list form in a new main tab for the current model, reusing an
 * already open tab where possible. The page id is built from the form id and the current page id,
 * so each source page maps to one relation tab. If a view with that id already exists it is
 * activated and sent a form action; otherwise the form is shown.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MemberRelationAction extends BaseOperationAction {

    public MemberRelationAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_dimensionrelationlist");
        // Deterministic id, e.g. "epm_dimensionrelationlist_" followed by the current page id,
        // lets getView(pageId) below find a tab opened earlier from this page.
        formShowParameter.setPageId(StringUtils
                .join(new String[] {formShowParameter.getFormId(), "_", getView().getPageId()}));
        formShowParameter.setCustomParam("modelId", getDimInfo().getModel().getId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack());

        // The new tab is attached to this page's parent when there is one.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        IFormView childFormView = getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            getView().sendFormAction(childFormView);
        }
        else {
            getView().showForm(formShowParameter);
        }
    }

}
