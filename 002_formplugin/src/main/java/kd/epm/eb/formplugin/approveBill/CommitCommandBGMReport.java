/*
 * Specialises the task commit command for report-scheme lists by supplying the report process
 * type, the billlist_entity grid, the btn_batchcommit key and the scheme plugin's template model.
 * getApproveBillParams builds the ApproveBillSubMitInfo from the templates, then decides where
 * period, version and data type come from: grid row 0 for batch keys, or the page cache for a
 * single commit. batchGetTempInfo turns one grid row into an ApproveBillRptTemp.
 * setOtherParamFromViewSingle fills the report and org ids from the page cache. It works on the
 * inherited formPlugin, formView and pageCache.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.spread.template.ITemplateModel;

public class CommitCommandBGMReport extends CommitCommandBGMTask {

    public CommitCommandBGMReport(String name){
        super(name);
    }

    @Override
    protected int getProcessType(){
        return ProcessTypeEnum.REPORT.getIndex();
    }


    @Override
    protected String getFormEntity(){
        return "billlist_entity";
    }

    @Override
    protected ITemplateModel getTemplateModel() {
        // formPlugin must be an IReportBySchemePlugin here, since the template model is read from
        // its report process plugin.
        return ((IReportBySchemePlugin)formPlugin).getReportProcessPlugin().getTemplateModel();
    }

    @Override
    protected boolean isClosed(){
        // Always false, whatever the view holds.
        return false;
    }

    @Override
    protected String getCommitBTNName() {
        return "btn_batchcommit";
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();
        bgmBill.setBtnKey(key);
        bgmBill.setRptProcessType(getProcessType());
        bgmBill.setRptTemps(rptTemps);

        ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
        bgmBill.setSubmitDims(submitDims);

        submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
        submitDims.setModelId(formPlugin.getModelId());
        // The org comes from the first template only, so rptTemps must not be empty, or next()
        // throws NoSuchElementException. The orgs of the other templates are not read.
        submitDims.setOrgId(rptTemps.iterator().next().getOrgId());

        // This call must come after submitDims is attached, because the period, version and
        // data-type readers write through bgmBill.getSubmitDims().
        getPeiodVersionDataTypeInfo(bgmBill);
        // The org subclass replaces this "1" with "2" after this method returns.
        submitDims.setCommitType("1");
        //增加视图
        if(submitDims.getViewId() == null) {
            // This runs only when no view id was set earlier. The batch reader sets one whenever
            // rows are selected, so this mainly serves the single path through the
            // CURRENT_ORG_VIEW cache entry.
            Long viewId = IDUtils.toLong(pageCache.get("CURRENT_ORG_VIEW"));
            submitDims.setViewId(CommitCommandUtil.changeViewId(viewId));
        }
        return bgmBill;
    }

    @Override
    protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill){
        // The key match ignores case. The commit button key, which subclasses override, and
        // examinecheck_inlist read their dims from the form; every other key reads them from the
        // page cache.
        if(bgmBill.getBtnKey().equalsIgnoreCase(getCommitBTNName()) || bgmBill.getBtnKey().equalsIgnoreCase("examinecheck_inlist")) {
            getPeiodVersionDataTypeInfoBatch(bgmBill);
        }else{
            getPeiodVersionDataTypeInfoSingle(bgmBill);
        }
    }

    /**
     * Ids go through IDUtils.toLong and numbers are taken as raw strings. The cache must already
     * hold the current data type, period and version of the open report.
     */
    protected void getPeiodVersionDataTypeInfoSingle(ApproveBillSubMitInfo bgmBill){
        //参数id
        Long dataTypeId = IDUtils.toLong(pageCache.get("CURRENT_DATATYPE"));
        Long periodId = IDUtils.toLong(pageCache.get("CURRENT_PERIOD"));
        Long versionId = IDUtils.toLong(pageCache.get("CURRENT_VERSION"));
        bgmBill.getSubmitDims().setDataTypeId(dataTypeId);
        bgmBill.getSubmitDims().setVersionId(versionId);
        bgmBill.getSubmitDims().setYearPeriodId(periodId);
        //参数number
        String dataTypeNumber = pageCache.get("CURRENT_DATATYPE_NUMBER");
        String periodNumber = pageCache.get("CURRENT_PERIOD_NUMBER");
        String versionNumber = pageCache.get("CURRENT_VERSION_NUMBER");
        bgmBill.getSubmitDims().setDataTypeNumber(dataTypeNumber);
        bgmBill.getSubmitDims().setVersionNumber(versionNumber);
        bgmBill.getSubmitDims().setYearPeriodNumber(periodNumber);
    }

    protected void getPeiodVersionDataTypeInfoBatch(ApproveBillSubMitInfo bgmBill){
        String entryName = getFormEntity();
        EntryGrid reportLs = (EntryGrid)formView.getControl(entryName);
        int[] selectRows = reportLs.getSelectRows();
        // With no rows selected it shows a message and returns with the dims unset.
        // getApproveBillParams still goes on and returns the bill.
        if(selectRows == null || selectRows.length == 0){
            String msg = ResManager.loadKDString("请选择报表",
                    "CommitCommandCommon_1", "epm-eb-formplugin",
                    new Object[0]);
            formView.showMessage(msg);
            return;
        }
        //参数id和number，取第一行
        bgmBill.getSubmitDims().setDataTypeId(((DynamicObject)formView.getModel().getValue("datatype", 0)).getLong("id"));
        bgmBill.getSubmitDims().setDataTypeNumber(((DynamicObject)formView.getModel().getValue("datatype", 0)).getString("number"));
        bgmBill.getSubmitDims().setVersionId(((DynamicObject)formView.getModel().getValue("version", 0)).getLong("id"));
        bgmBill.getSubmitDims().setVersionNumber(((DynamicObject)formView.getModel().getValue("version", 0)).getString("number"));
        bgmBill.getSubmitDims().setYearPeriodId(((DynamicObject)formView.getModel().getValue("year", 0)).getLong("id"));
        bgmBill.getSubmitDims().setYearPeriodNumber(((DynamicObject)formView.getModel().getValue("year", 0)).getString("number"));
        //增加视图
        DynamicObject schemecondition = (DynamicObject) formView.getModel().getValue("schemecondition");
        // The view id stays 0 when no scheme condition is chosen. Otherwise the scheme's orgview
        // id is mapped through CommitCommandUtil.changeViewId.
        long id = 0L;
        if(schemecondition != null) {
            id = CommitCommandUtil.changeViewId(schemecondition.getLong("orgview.id"));
        }
        bgmBill.getSubmitDims().setViewId(id);
    }

    @Override
    protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp){
        // For a single commit, the report and org ids come from the current_report_id and
        // current_org cache keys.
        rptTemp.setRptId(IDUtils.toLong(pageCache.get("current_report_id")));
        rptTemp.setOrgId(IDUtils.toLong(pageCache.get("current_org")));
    }

    @Override
    protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
        ApproveBillRptTemp returns = new ApproveBillRptTemp();
        // A row whose process is missing, or whose process has no template, raises KDBizException
        // to the caller instead of returning a partial temp.
        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(getFormEntity(), row);
        String reportName = (String) formView.getModel().getValue("reportname", row);
        DynamicObject process = entryRowEntity.getDynamicObject("process");
        if (process != null && process.getDynamicObject("template")!=null) {
            returns.setRptId(process.getLong("id"));
            returns.setTempId(process.getDynamicObject("template").getLong("id"));
            returns.setTempName(reportName);
            // 根据模板id查模板类型
            QFilter qFilter = new QFilter("id", "=",  process.getDynamicObject("template").getLong("id"));
            // Each row costs one extra query to read the template type.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", "templatetype",
                    qFilter.toArray());
            returns.setRptType(dynamicObject.getString("templatetype"));
            // The task list id is the scheme condition's id, so it is the same for every row. The
            // org is the process's entity.
            returns.setTaskListId(((DynamicObject) formView.getModel().getValue("schemecondition")).getLong("id"));
            returns.setOrgId(process.getDynamicObject("entity").getLong("id"));
            returns.setStatus(process.getString("status"));
            // A process that has no approval bill gets approve-bill id 0.
            returns.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0L : process.getDynamicObject("approvebill").getLong("id"));
        }else{
        	throw new KDBizException(ResManager.loadKDString("报表实例不存在",
                    "ExportCommand_22", "epm-eb-formplugin",
                    new Object[0]));
        }
        return returns;
    }

}
