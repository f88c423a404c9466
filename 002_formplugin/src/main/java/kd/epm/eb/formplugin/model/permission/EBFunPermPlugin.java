/*
 * Adapts the generic function-permission form to budget models by pinning its application list and
 * dimension before it opens and by showing the dimension number and name columns. When a row of
 * orglist is clicked, the first selected row's org_id is used as a model id. Its epm_model
 * reporttype is mapped to a comma-separated list of application numbers, which is stored in the
 * page cache under FormShowParam_appNum.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class EBFunPermPlugin extends FunPermPlugin implements RowClickEventListener {


    @Override
    public void initialize() {
        super.initialize();
        // Without this listener entryRowClick is never called and the cached application list is
        // never refreshed.
        EntryGrid eg = (EntryGrid) getControl("orglist");
        eg.addRowClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // This fixed list is the default, and entryRowClick later writes a per-model list under
        // the same key into the page cache.
        e.getFormShowParameter().setCustomParam("FormShowParam_appNum", "eb,bgmd,bgc,bgm,bgbd");
        e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EPM_MODEL");

        FormShowParameter fs = (FormShowParameter) e.getSource();
        fs.setHasRight(true);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getView().setVisible(true, new String[]{"dim_num", "dim_name"});

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("orglist");
        int[] rows = entryGrid.getSelectRows();
        // Header clicks (negative row) and clicks that leave nothing selected are ignored, and
        // rows[0] is read rather than evt.getRow().
        if (evt.getRow() < 0 || rows.length == 0) {

            return;
        }
        DynamicObject model = this.getModel().getEntryRowEntity("orglist", rows[0]);
        // The row's org_id column holds the model id that getAppNum looks up in epm_model.
        Long modelId = model.getLong("org_id");
        String appNums = getAppNum(modelId);
        getPageCache().put("FormShowParam_appNum", appNums);
    }

    /**
     * Maps the model's reporttype to application numbers: BGMD gives BGMD, BGM, BGC and BGBD; EB
     * and BG both give EB and BGC; BGBD gives BGBD alone. A missing model or any other type falls
     * through to EB only.
     */
    public String getAppNum(Long org_id) {
        DynamicObject doc = QueryServiceHelper.queryOne("epm_model", "reporttype",
                new QFilter[]{new QFilter("id", "=", org_id)});

        if (doc != null) {
            if (ApplicationTypeEnum.BGMD.getIndex().equals(doc.getString("reporttype"))) {
                return ApplicationTypeEnum.BGMD.getAppnum() + "," + ApplicationTypeEnum.BGM.getAppnum() + "," + ApplicationTypeEnum.BGC.getAppnum() + "," + ApplicationTypeEnum.BGBD.getAppnum();
            } else if (ApplicationTypeEnum.EB.getIndex().equals(doc.getString("reporttype"))) {
                return ApplicationTypeEnum.EB.getAppnum() + "," + ApplicationTypeEnum.BGC.getAppnum();
            } else if (ApplicationTypeEnum.BGBD.getIndex().equals(doc.getString("reporttype"))) {
                return ApplicationTypeEnum.BGBD.getAppnum();
            }else if (ApplicationTypeEnum.BG.getIndex().equals(doc.getString("reporttype"))) {
                return ApplicationTypeEnum.EB.getAppnum() + "," + ApplicationTypeEnum.BGC.getAppnum();
            }
        }
        return ApplicationTypeEnum.EB.getAppnum();
    }

}
