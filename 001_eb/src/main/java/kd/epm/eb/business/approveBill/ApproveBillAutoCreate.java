/*
 * Builds approval bills for submitted reports. The submission is first split into one copy per
 * sub-task, and each copy either reworks an existing bill named for resubmission or gets a new
 * bill. All resulting bills are then saved together in one call. Head fields, entry rows and bill
 * numbers are filled by shared helpers, while saveReportData and setHeasFieldsSpec are hooks that
 * a subclass replaces. A fresh submission is rejected first when a matching bill already has
 * status B. Sub-task approval types come from a direct query on the task table, and the
 * organisation owner comes from the entity member tree.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 自动创建提交单
 * 优先检查是否存在退回或待处理单据，否则新创建一个单据
 */
public class ApproveBillAutoCreate {

    private static final Log log = LogFactory.getLog(ApproveBillAutoCreate.class);

    /**
     * 创建提交单，并相应保存报表
     */
    public Object[] createApproveBillAuto(ApproveBillSubMitInfo rptInfo) {

        // 按subTaskId拆单
        Collection<ApproveBillSubMitInfo> subTaskRptInfos = splitApproveBill(rptInfo);

        // Collects the bills from every sub-task so they are saved in one call at the end. The
        // method returns null when nothing was collected or when the save threw.
        List<DynamicObject> needSaveDatas = new ArrayList<>(); //合并的审批单
        // Example: report templates with sub-task ids 5, 5 and 7 give two passes here, one per
        // sub-task, and each pass adds one bill.
        for (ApproveBillSubMitInfo subTaskRptInfo : subTaskRptInfos) {

            //2.保存报表
            saveReportData(subTaskRptInfo);

            //3.检查 或单据的状态
            Set<Long> ids = subTaskRptInfo.getNeedReSubmitBills();
            // Report data has already gone through the hook before this point. The duplicate check
            // runs only when the resubmit set is present and empty; a null set skips the check and
            // still leads to a new bill below. Bills are matched by the CommitCheck dimension
            // filter plus status B, and the first match's number goes into the exception.
            if (ids != null && 0 == ids.size()) { //重新提交不需要检查

                QFilter qFilter = new CommitCheck().getQFilter(subTaskRptInfo.getSubmitDims());
                qFilter.and("billstatus", "=", "B");
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_approvebill",
                        "id,billno,entryentity,billstatus", qFilter.toArray());
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    throw new KDBizException(ResManager.loadResFormat("正在提交的报表已经存在审批单【%1】", "CommitCheck_2", "epm-eb-formplugin", dynamicObjectCollection.get(0).getString("billno")));


                }
            }

            //4.保存审批单
            if (ids != null && ids.size() > 0) {//重新提交的审批单，在原来的基础上修改审批单
                // A non-empty resubmit set reworks the existing bill instead of creating a new
                // one.
                DynamicObject bill = modifyApproveBill(subTaskRptInfo);
                needSaveDatas.add(bill);
            } else {
                List<DynamicObject> bills = createApproveBill(subTaskRptInfo);
                needSaveDatas.addAll(bills);
            }
        }

        //保存单据
        Object[] obj = null;
        // All bills are saved with the entity type of the first one, so the list is expected to
        // hold a single bill type. A save failure is logged and the new transaction is marked for
        // rollback instead of rethrown, which leaves obj null.
        if (needSaveDatas.size() > 0) {
            // requiresNew runs the save in its own transaction, apart from any transaction the
            // caller has open.
            try (TXHandle tx = TX.requiresNew("SaveApproveBill")) {
                try {
                    obj = SaveServiceHelper.save(needSaveDatas.get(0).getDataEntityType(), needSaveDatas.toArray(new Object[]{}));
                } catch (Throwable ex) {
                    log.error("save approvebill fail !" + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                    tx.markRollback();
                }
            }
        }
        return obj;
    }

    /**
     * 按 subTaskId拆单
     */
    private Collection<ApproveBillSubMitInfo> splitApproveBill(ApproveBillSubMitInfo rptInfo) {
        // Each group of templates sharing a sub-task id becomes a clone of the incoming info that
        // carries only those templates and that sub-task's approval type. An empty template
        // collection gives an empty result.
        Collection<ApproveBillSubMitInfo> rptInfos = new ArrayList<>(10);
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps(); //所有报表集合
        if (!rptTemps.isEmpty()) {
            Map<Long, List<ApproveBillRptTemp>> subTaskRptTemps = rptTemps.stream().collect(Collectors.groupingBy(ApproveBillRptTemp::getSubTaskId));
            Set<Long> subTaskIds = subTaskRptTemps.keySet();
            // A single query fetches the approval types for all sub-tasks at once.
            Map<Long, Long> taskIdToApTypeMap = getTaskApproveTypeId(subTaskIds);

            try {
                for (Map.Entry<Long, List<ApproveBillRptTemp>> entry : subTaskRptTemps.entrySet()) {
                    List<ApproveBillRptTemp> temps = entry.getValue(); //按子任务分类的报表集合
                    // Each copy starts as a clone of the incoming info and then gets its own
                    // templates and approval type set.
                    ApproveBillSubMitInfo subRptInfo = (ApproveBillSubMitInfo) rptInfo.clone();

                    if (temps.size() < 1) {
                        log.info("subTask is empty !");
                        continue;
                    }
                    // A sub-task that has no row in the task table gets approval type 0.
                    subRptInfo.setApprovalType(taskIdToApTypeMap.getOrDefault(temps.get(0).getSubTaskId(), 0L));

                    subRptInfo.setRptTemps(temps);
                    rptInfos.add(subRptInfo);
                }

            } catch (Exception e) {
                // An exception inside the loop is logged, and the copies built before it are still
                // returned.
                log.info("split ApproveBillSubMitInfo error! " + e.getMessage() + Arrays.toString(e.getStackTrace()));
            }
        }
        return rptInfos;
    }

    /**
     * 创建新的审批单
     */
    private List<DynamicObject> createApproveBill(ApproveBillSubMitInfo rptInfo) {
        List<DynamicObject> needSaveDatas = new ArrayList<>(16);
        DynamicObject billData = this.setSaveBillValue(rptInfo);
        if (billData != null) {
            needSaveDatas.add(billData);
        }
        return needSaveDatas;
    }

    /**
     * 在原来的基础上修改审批单
     */
    private DynamicObject modifyApproveBill(ApproveBillSubMitInfo rptInfo) {
        // Only the first id of the resubmit set is loaded. A null or empty set returns null.
        Set<Long> ids = rptInfo.getNeedReSubmitBills();
        if (ids == null || 0 == ids.size()) {
            return null;
        }
        DynamicObject billData = BusinessDataServiceHelper.newDynamicObject(ApproveBillCommon.getFormId(rptInfo));
        // The new empty object exists only to supply the form's entity type for loading.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids.iterator().next(), billData.getDynamicObjectType());
        DynamicObjectCollection temps = bill.getDynamicObjectCollection("entryentity");
        Long oldCreaterId = bill.getLong("createrid.id"); //原来的创建人
        // Only the bill's original creator may resubmit; any other user gets an exception naming
        // the bill number.
        if (oldCreaterId != null && oldCreaterId.compareTo(UserUtils.getUserId()) != 0) {
            throw new KDBizException(ResManager.loadResFormat("不是源审批单【%1】的创建人不能提交", "ApproveBillAutoCreate_0", "epm-eb-business", bill.getString("billno")));
        }
        // 重新编辑时清空之前的单据体
        temps.clear();

        // Head fields are overwritten with current values, including creator, status A and dates.
        // The bill number is kept, because setNumberField is not called on this path.
        setHeadFields(bill, rptInfo);
        setEntryFields(bill, rptInfo);
        return bill;
    }


    /**
     * 保存报表
     */
    protected void saveReportData(ApproveBillSubMitInfo rptInfo) {
        //默认不处理
    }

    /**
     * 从编码规则取单据的编码号
     */
    private String getCodeRuleNumber(DynamicObject billData, String entityNumber) {
        // The filled bill is passed to the coding-rule service, and setSaveBillValue calls this
        // only after the head and entry fields are set.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        return service.getNumber(entityNumber, billData, null);

    }

    /**
     * 设置单据数据包括：单据头、单据体、单据号
     */
    private DynamicObject setSaveBillValue(ApproveBillSubMitInfo rptInfo) {
        DynamicObject billData = BusinessDataServiceHelper.newDynamicObject(ApproveBillCommon.getFormId(rptInfo));
        setHeadFields(billData, rptInfo);

        //设置单据体
        setEntryFields(billData, rptInfo);

        //单据号
        ApproveBillCommon.log("begin setNumberField", log);
        setNumberField(billData, rptInfo);

        return billData;
    }

    /**
     * 单据设置编号
     */
    private void setNumberField(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        String formId = ApproveBillCommon.getFormId(rptInfo);
        String number = getCodeRuleNumber(billData, formId);
        // An empty number means no coding rule gave a number, so the bill is rejected instead of
        // being saved without one.
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("没有设置编码规则。", "ApproveBillAutoCreate_1", "epm-eb-business", new Object[0]));
        }

        billData.set("billno", number);
    }

    /**
     * 设置单据体
     */
    private void setEntryFields(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        // One entry row is added per template id from ApproveBillCommon.getTempIds. For example,
        // three ids give three rows, each holding one tempid; a null or empty set adds no rows.
        DynamicObjectCollection entryCollect = billData.getDynamicObjectCollection("entryentity");
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptInfo.getRptTemps());//子任务报表关联的id
        if (tempids != null && 0 != tempids.size()) {
            for (Long tempid : tempids) {
                DynamicObject entry = entryCollect.addNew();
                entry.set("tempid", tempid);
            }
        }
    }

    /**
     * 设置单据头
     */
    private void setHeadFields(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        billData.set("modelid", rptInfo.getSubmitDims().getModelId());
        billData.set("eborgid", rptInfo.getSubmitDims().getOrgId());
        // Creator and handler are both the current user, and every new or reworked bill starts
        // with billtype 2 and billstatus A.
        billData.set("createrid", UserUtils.getUserId());

        billData.set("createorgid", rptInfo.getCreateOrgId());
        billData.set("department", rptInfo.getDepartment());
        billData.set("position", rptInfo.getPosition());
        //创建日期
        billData.set("createdate", TimeServiceHelper.now());
        //组织单元
        billData.set("eborgmasterid", getOrgMasterId(rptInfo));
        // The source field below is read from the first template, so rptInfo needs at least one
        // template. Copies from splitApproveBill always have one, because grouping makes no empty
        // groups.
        billData.set("approveinfo", rptInfo.getApproveNote());
        //单据类型
        billData.set("billtype", "2");
        //单据状态
        billData.set("billstatus", "A");
        //处理人
        billData.set("handler", UserUtils.getUserId());
        //处理日期
        billData.set("dealdate", TimeServiceHelper.now());
        //来源
        billData.set("source", rptInfo.getRptTemps().iterator().next().getTaskListId());


        // Approval type, business model, commit type and selected org are stored only for the
        // eb_approvebill form.
        if ("eb_approvebill".equals(ApproveBillCommon.getFormId(rptInfo))) {
            //审批类型
            billData.set("approvaltype", rptInfo.getApprovalType());
            billData.set("bizmodelid", rptInfo.getSubmitDims().getBizModelId());
            billData.set("committype", rptInfo.getSubmitDims().getCommitType());
            billData.set("selectorg", rptInfo.getSubmitDims().getSelectOrg());
        }
        // Domain-specific dimension fields are filled last, through the overridable hook.
        setHeasFieldsSpec(billData, rptInfo);
    }

    /**
     * 不同域不同按任务实现
     */
    protected void setHeasFieldsSpec(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        // The base version stores org view, processing type, and the period, data type and version
        // dimensions. ApproveBillAutoCreateEB replaces all of it.
        billData.set("orgviewid", rptInfo.getSubmitDims().getViewId());
        //报表业务处理插件标识
        billData.set("rptProcessType", Integer.valueOf(rptInfo.getRptProcessType()));
        //日期
        billData.set("dim_period", rptInfo.getSubmitDims().getYearPeriodId());
        //数据类型
        billData.set("dim_datatype", rptInfo.getSubmitDims().getDataTypeId());
        //版本
        billData.set("dim_version", rptInfo.getSubmitDims().getVersionId());
    }

    /**
     * 取 epm_entitymembertree 的 owner 字段值
     */
    private Long getOrgMasterId(ApproveBillSubMitInfo rptInfo) {
        // Looks up the member by model and org id, and returns 0 as the owner when no row matches.
        QFilter qFilter = new QFilter("model", "=", rptInfo.getSubmitDims().getModelId());
        qFilter = qFilter.and(new QFilter("id", "=", rptInfo.getSubmitDims().getOrgId()));
        String strSelectFields = "id,owner ";
        DynamicObject dy = QueryServiceHelper.queryOne("epm_entitymembertree", strSelectFields, new QFilter[]{qFilter});
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("owner.id");
    }

    /**
     * 查询子任务taskid和审批流类型的对应
     */
    private Map<Long, Long> getTaskApproveTypeId(Set<Long> taskIds) {
        Map<Long, Long> map = new HashMap<>(16);

        // CollectionUtils.isEmpty also treats null as empty, so no query runs and an empty map
        // comes back.
        if (CollectionUtils.isEmpty(taskIds)) {
            return map;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fapprovaltypeid from t_eb_task where ");
        sqlBuilder.appendIn("fid", taskIds.toArray());
        // Builds a map from task id to approval type id; the data set is closed by
        // try-with-resources.
        try (DataSet ds = DB.queryDataSet("getTaskApproveTypeId", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                map.put(next.getLong("fid"), next.getLong("fapprovaltypeid"));
            }

        }

        return map;
    }

}
