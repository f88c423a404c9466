/*
 * Commits every pending report of the one organisation chosen in ORGTREE, rather than the selected
 * grid rows. getBGMSelectedTempRPTFromViewBatch checks the tree selection and asks
 * ReportPreparationListPlugin for the entity's report processes. It drops those underway or
 * completed and builds one temp per remaining report, with its template name and type.
 * getApproveBillParams reuses the parent's bill and adds the business model from the matching
 * eb_schemeassign row, the org number, commit type "2" and the select_org cache value. Period,
 * version and data type come from header fields, not from grid row 0.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class CommitCommandBGMReportOrg extends CommitCommandBGMReport implements ICommitCommandBGMOrg {

    public CommitCommandBGMReportOrg(String name){
        super(name);
    }

    @Override
    protected String getCommitBTNName() {
        // With this key, the parent's getPeiodVersionDataTypeInfo sends orgcommit to the
        // overridden batch reader below; btn_batchcommit no longer counts as batch in this class.
        return "orgcommit";
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = super.getApproveBillParams(key, rptTemps);
        // The scheme assignment is matched on scheme, year, data type and version, using the dims
        // the parent call has just filled. Those dims must therefore be set before this query
        // runs.
        QFilter qf = new QFilter("scheme.id", "=", getSchemeId()).and(new QFilter("year.id", "=", bgmBill.getSubmitDims().getYearPeriodId()));
        qf.and(new QFilter("datatype.id", "=", bgmBill.getSubmitDims().getDataTypeId()).and(new QFilter("version.id", "=", bgmBill.getSubmitDims().getVersionId())));
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_schemeassign", "bizrange.id bizrangid", qf.toArray());
        // When no assignment matches, bizModelId is left null instead of failing.
        bgmBill.getSubmitDims().setBizModelId(taskList == null ? null : taskList.getLong("bizrangid"));
        //组织number
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "number", new QFilter("id", "=", bgmBill.getSubmitDims().getOrgId()).toArray());
        bgmBill.getSubmitDims().setOrgNumber(dynamicObject.getString("number"));
        // Replaces the parent's "1".
        bgmBill.getSubmitDims().setCommitType("2");
        String selectOrg = formView.getPageCache().get("select_org");
        bgmBill.getSubmitDims().setSelectOrg(selectOrg);
        return bgmBill;
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView ){

        // Only ReportPreparationListPlugin yields temps. A BgTaskExecutePlugin or any other plugin
        // gets null.
        if(formPlugin instanceof ReportPreparationListPlugin){
            Map<String, Object> orgMap = getSelectNodes();
            if(orgMap == null) return null;
            // A node whose id is the string "-1" is rejected with a message and nothing is
            // returned.
            if ("-1".equals(orgMap.get("id"))){
                formView.showMessage(ResManager.loadKDString("请选择具体组织",
                        "CommitCommand_11", "epm-eb-formplugin",
                        new Object[0]));
                return null;
            }
            // Any collected message becomes one error entry under a title naming the node's text.
            // Null is then returned, so nothing is submitted.
            List<String> errorInfo = new ArrayList<String>(16);
            Collection<ApproveBillRptTemp> approveBillRptTemps = orgGetTempInfo(formView, errorInfo);
            if (CollectionUtils.isNotEmpty(errorInfo)){
                //按组织提交不成功
                String title = ResManager.loadResFormat("组织“%1”按组织提交不成功。",
                        "CommitCommand_12", "epm-eb-formplugin",new Object[]{orgMap.get("text")});

                OperationResult result = new OperationResult();
                for(String msg : errorInfo){
                    addErrInoResult(result, msg);
                }
                showOperationResult(title, result, pageCache, formView);
                return null;
            }
            // The result may be null when orgGetTempInfo has already shown its own message.
            return approveBillRptTemps;
        }else if(formPlugin instanceof BgTaskExecutePlugin){
        }
        return null;
    }

    protected Map<String, Object> getSelectNodes(){
        TreeView orgtree = (TreeView)formView.getControl("ORGTREE");
        List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
        // Exactly one node must be selected. None or several shows a message and returns null,
        // which the caller above treats as a stop.
        if(selectedNodes != null && selectedNodes.size() == 1){
            return selectedNodes.get(0);
        }else{
            formView.showMessage(ResManager.loadKDString("请选择一个组织",
                    "CommitCommand_10", "epm-eb-formplugin",
                    new Object[0]));
            return null;
        }
    }

    protected long getSchemeId(){
        // The grid control must be a MyEntryGridControl that carries the scheme object.
        MyEntryGridControl entryGridControl = (MyEntryGridControl)formView.getControl("billlist_entity");
        return entryGridControl.getSchemeObj().getLong("id");
    }

    /**
     * Builds one temp per unsubmitted report of the current entity. Template names and types come
     * from a single batched query rather than one query per report.
     */
    private Collection<ApproveBillRptTemp> orgGetTempInfo(IFormView formView, List<String> errorInfo) {
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);
        if (formPlugin instanceof ReportPreparationListPlugin) {
            List<ReportProcess> reportProcessList = ((ReportPreparationListPlugin) formPlugin).getCurrentEntityAllReportProcessList();
            if (CollectionUtils.isEmpty(reportProcessList)) {
                formView.showMessage(ResManager.loadKDString("失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。", "CommitCommandCommon_2", "epm-eb-formplugin", new Object[0]));
                return null;
            }

            // 过滤已提交/已审核的报表，报表无法重复提交
            reportProcessList = reportProcessList.stream()
                    .filter(x -> !BgTaskStateEnum.UNDERWAY.getNumber().equals(x.getStatus())
                            && !BgTaskStateEnum.COMPLETED.getNumber().equals(x.getStatus())).collect(Collectors.toList());
            // For example, with processes in the underway, completed and blank states, only the
            // blank one survives. It is later given the UNSTARTED status.
            if (CollectionUtils.isEmpty(reportProcessList)) {
                formView.showMessage(ResManager.loadKDString("该组织下的报表均为已提交或已审核状态，无需再次提交。",
                        "CommitCommandCommon_3", "epm-eb-formplugin", new Object[0]));
                return null;
            }
            //模板id
            Set<Long> templateIds = reportProcessList.stream().map(ReportProcess::getTemplateId)
                    .collect(Collectors.toSet());
            //查询模板数据
            DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id, name, templatetype",
                    new QFilter[] { new QFilter("id", "in", templateIds) });

            // Templates are keyed by id so each report can look up its template. A report whose
            // template the query did not return is skipped.
            Map<Long, DynamicObject> templateMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : query) {
                templateMap.put(dynamicObject.getLong("id"), dynamicObject);
            }

            // The scheme id is read once and shared by every temp as its task list id.
            long schemeId = getSchemeId();

            // 再次循环获取报表信息
            for (ReportProcess reportProcess : reportProcessList) {
                Long id = reportProcess.getId(); // 报表实例id
                Long templateId = reportProcess.getTemplateId(); // 模板id
                DynamicObject templateObj = templateMap.get(templateId); // 模板对象
                if (templateObj == null) continue;
                ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                approveBillRptTemp.setTempName(templateObj.getString("name")); // 模板名称
                approveBillRptTemp.setTempId(templateId); // 模板ID
                approveBillRptTemp.setRptId(id);
                String templateType = templateObj.getString("templatetype");
                approveBillRptTemp.setRptType(templateType);
                approveBillRptTemp.setTaskListId(schemeId);
                approveBillRptTemp.setOrgId(reportProcess.getEntityId());
                // A blank status defaults to UNSTARTED, and a null approve-bill id becomes 0.
                approveBillRptTemp.setStatus(StringUtils.isEmpty(reportProcess.getStatus()) ? BgTaskStateEnum.UNSTARTED.getNumber() : reportProcess.getStatus());// 状态
                approveBillRptTemp.setApproveBillId(reportProcess.getApproveBillId() == null ? 0L : reportProcess.getApproveBillId());

                returns.add(approveBillRptTemp);
            }

        }

        // The list is empty, not null, when the plugin is not a ReportPreparationListPlugin.
        return returns;

    }

    /**
     * Reads the header fields datatype, version and year with no row index and no selection check.
     * Each dim is set only when its field has a value and is left untouched otherwise.
     */
    @Override
    protected void getPeiodVersionDataTypeInfoBatch(ApproveBillSubMitInfo bgmBill){
        //从对应控件取值
        DynamicObject dynamicObject = null;
        if((dynamicObject = (DynamicObject) formView.getModel().getValue("datatype")) != null) {                //数据类型
            bgmBill.getSubmitDims().setDataTypeId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setDataTypeNumber(dynamicObject.getString("number"));
        }
        if((dynamicObject = (DynamicObject) formView.getModel().getValue("version")) != null) {                //版本
            bgmBill.getSubmitDims().setVersionId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setVersionNumber(dynamicObject.getString("number"));
        }
        if((dynamicObject = (DynamicObject) formView.getModel().getValue("year")) != null) {                   //年
            bgmBill.getSubmitDims().setYearPeriodId(dynamicObject.getLong("id"));
            bgmBill.getSubmitDims().setYearPeriodNumber(dynamicObject.getString("number"));
        }
        //增加视图
        DynamicObject schemecondition = (DynamicObject) formView.getModel().getValue("schemecondition");
        // The orgview id is used as it is, without CommitCommandUtil.changeViewId. It is 0 when
        // there is no scheme condition.
        bgmBill.getSubmitDims().setViewId(schemecondition == null ? 0L :schemecondition.getLong("orgview.id"));
    }


}
