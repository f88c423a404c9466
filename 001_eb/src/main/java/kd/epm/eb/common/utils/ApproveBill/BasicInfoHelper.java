/*
 * Fills the department, position and company fields of an approval bill's data model. One entry
 * point starts from the applier and picks a job from bos_user's job entries; the other takes a map
 * chosen in a department switch list. Both go through setDeptInfo, which sets department and
 * position and then walks the bos_org parent chain to choose the company.
 */
package kd.epm.eb.common.utils.ApproveBill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 审批单申请人基础信息：按申请人的任职（bos_user 的任职分录）填部门、公司与岗位。
 */
public class BasicInfoHelper {

    private BasicInfoHelper() {
    }

    /**
     * Fills department, company and position from the applier's main (not part-time) job; with
     * notifyIfMissing a tip tells that the applier has no department.
     */
    public static void setFormInfo(IDataModel dataModel, IFormView view, boolean notifyIfMissing) {
        Object applier = dataModel.getValue("applier");
        // A null or non-object applier leaves every field untouched and shows no tip.
        if (!(applier instanceof DynamicObject)) {
            return;
        }
        DynamicObjectCollection jobs = QueryServiceHelper.query("bos_user",
                "entryentity.dpt.id dptid, entryentity.position position, entryentity.ispartjob ispartjob",
                new QFilter("id", "=", ((DynamicObject) applier).getLong("id")).toArray());
        DynamicObject job = null;
        // Rows with no department (id 0) are skipped. The first row is kept unless it is part-time
        // and a later row is not. For example, rows [A part-time, B main, C main] give B, because
        // C never replaces a main job; if every row is part-time, the first one wins.
        for (DynamicObject row : jobs) {
            if (row.getLong("dptid") == 0L) {
                continue;
            }
            if (job == null || (job.getBoolean("ispartjob") && !row.getBoolean("ispartjob"))) {
                job = row;
            }
        }
        // With no usable job, department, position and company keep their current values.
        if (job == null) {
            if (notifyIfMissing) {
                view.showTipNotification(ResManager.loadKDString("申请人没有任职部门", "BasicInfoHelper_0", "epm-eb-common"));
            }
            return;
        }
        setDeptInfo(dataModel, job.getLong("dptid"), job.getString("position"));
    }

    /** Fills the info the department switch list returned ("dept.id", "position", optional "company.id"). */
    public static void setFormInfo(IDataModel dataModel, IFormView view, Map<String, String> dataMap) {
        // The "dept.id" key wins whenever it is present, even with a null value; "dept" is read
        // only when that key is absent.
        String dept = dataMap.containsKey("dept.id") ? dataMap.get("dept.id") : dataMap.get("dept");
        Long deptId = IDUtils.toLong(dept);
        // An id that IDUtils treats as null sets nothing and does not refresh the view.
        if (IDUtils.isNull(deptId)) {
            return;
        }
        setDeptInfo(dataModel, deptId, dataMap.get("position"));
        // A company in the map overrides the one setDeptInfo derived from the parent chain.
        Long companyId = IDUtils.toLong(dataMap.get("company.id"));
        if (IDUtils.isNotNull(companyId)) {
            dataModel.setValue("company", companyId);
        }
        view.updateView("department");
    }

    /** The department and its company: the nearest organization up the parent chain that is a company (or the top one). */
    private static void setDeptInfo(IDataModel dataModel, Long deptId, String position) {
        dataModel.setValue("department", deptId);
        dataModel.setValue("position", StringUtils.isEmpty(position) ? "" : position);
        // The company starts as the department itself, so if the first bos_org lookup finds
        // nothing, the department id is stored as the company.
        Long companyId = deptId;
        Long current = deptId;
        // The 50-step cap bounds a very deep or cyclic parent chain; at the cap, the company is
        // the last organization read. The walk stops at the first organization whose orgpattern
        // number is "1". For example, dept D whose parent is P (pattern "1") gives company P.
        for (int depth = 0; depth < 50 && IDUtils.isNotNull(current); depth++) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id, parent.id parentid, orgpattern.number pattern",
                    new QFilter("id", "=", current).toArray());
            // A missing organization keeps the company found so far.
            if (org == null) {
                break;
            }
            companyId = org.getLong("id");
            if ("1".equals(org.getString("pattern"))) {
                break;
            }
            current = org.getLong("parentid");
        }
        dataModel.setValue("company", companyId);
    }
}
