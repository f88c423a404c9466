/*
 * Opens a report-process instance (eb_reportprocess) in a new main tab after checking that the
 * current user may see it. openReoprt loads the process, then setFormId picks the target form by
 * process type and runs the checks. For a report, the scheme assignment must exist and the user
 * needs template permission and read permission on the organization. For a task, a task process
 * must exist and the user must be its executor or supervisor. Failed checks throw KDBizException;
 * an empty or unknown process type is only logged and nothing is opened. Otherwise openReoprt
 * fills type-specific custom parameters and shows the form under a page id built from the caller's
 * page id and the process id.
 */
package kd.epm.eb.formplugin.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.templateperm.TemplatePermCheckHelper;
import kd.epm.eb.model.utils.ModelUtil;

public class ReportOpenUtil {

    private static Log log = LogFactory.getLog(ReportOpenUtil.class);

    /**
     * 我接收的——>我执行的任务
     * tab_myreport =》我的报表
     *
     * @param view
     * @param pojo
     */
    public static void openReoprt(IFormView view, ReportProcessPojo pojo) {
        // Null input is logged and ignored rather than thrown.
        if (view == null || pojo == null) {
            log.error("view :{}  ,pojo:{}", view, pojo);
            return;
        }


        // A missing process record throws the same "data no longer exists" message that setFormId
        // uses for missing scheme or task data.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pojo.getReportProcessIdLong(), "eb_reportprocess");
        if (dynamicObject == null) {
            // 您要读取的报表实例数据在系统中不存在，可能已被删除
            throw new KDBizException(ResManager.loadKDString("您要读取的报表实例数据在系统中不存在，可能已被删除",
                    "ReportOpenUtil_1", "epm-eb-formplugin", new Object[0]));
        }

        // This model id drives the form choice, the permission checks and the model parameters
        // below.
        long modelId = dynamicObject.getLong("model.id");

        FormShowParameter formShowParameter = new FormShowParameter();

        // setFormId both checks permissions and sets the form id. It returns true only for an
        // empty or unknown type, which ends the method without showing a form; failed checks throw
        // instead.
        if (setFormId(modelId,pojo, dynamicObject, formShowParameter)) return;

        // "modelid" carries the id as a Long, "model" the same id as a String.
        formShowParameter.setCustomParam("modelid", modelId);
        formShowParameter.setCustomParam("tabkey", "tab_myreport");
        formShowParameter.setCustomParam("relationGraph", "1");
        formShowParameter.setCustomParam("model", String.valueOf(modelId));

        // 被邀请人
        boolean isFromTask = pojo.getReportProcessTypeString().equals(ProcessTypeEnum.TASK.getNumber());
        if (isFromTask) {
            // 我执行的---》查看报表按钮
            QFilter qFilter = new QFilter("task", "=", pojo.getReportOrTaskIdLong());
            qFilter.and("org", "=", dynamicObject.getLong("entity.id"));
            qFilter.and("template", "=", dynamicObject.getLong("template.id"));
            DynamicObjectCollection taskProcessRows = QueryServiceHelper.query("eb_taskprocess", "id", qFilter.toArray());

            List<Long> taskProcessIds = taskProcessRows.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
            formShowParameter.setCustomParam("taskProcessIds", SerializationUtils.toJsonString(taskProcessIds));
            formShowParameter.setCustomParam("orgid",String.valueOf(dynamicObject.getLong("entity.id")));
            // 我执行的任务
            formShowParameter.setCaption(ResManager.loadKDString("我执行的任务","ReportOpenUtil_5", "epm-eb-formplugin", new Object[0]));
        } else {
            // For report processes the scheme id is passed under "source" instead of the
            // task-process ids.
            formShowParameter.setCustomParam("source", pojo.getReportOrTaskIdLong());
            // 报表编制列表
            formShowParameter.setCaption(ResManager.loadKDString("报表编制列表","ReportOpenUtil_6", "epm-eb-formplugin", new Object[0]));
        }


        Long reportProcessIdLong = pojo.getReportProcessIdLong();

        // 多次打开时，同样的页面需要分开
        String pageKeyString = view.getPageId() + reportProcessIdLong;
        formShowParameter.setPageId(pageKeyString);
        formShowParameter.setCustomParam("BILL_ORGID", dynamicObject.getLong("entity.id"));
        // BILL_PROCESSID is a one-element JSON list holding the process id.
        formShowParameter.setCustomParam("BILL_PROCESSID", SerializationUtils.toJsonString(Collections.singletonList(pojo.getReportProcessIdLong())));

        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(formShowParameter);

    }

    /**
     * 权限检测
     * @param modelId
     * @param pojo
     * @param dynamicObject
     * @param formShowParameter
     * @return
     */
    private static boolean setFormId(Long modelId,ReportProcessPojo pojo, DynamicObject dynamicObject, FormShowParameter formShowParameter) {
        // Returns false after setting the form id when every check passed, and true when the type
        // is empty or unknown. Missing data or a missing permission throws.
        long templateid = dynamicObject.getLong("template.id");
        long entityId = dynamicObject.getLong("entity.id");

        Long userId = getUserId();
        String reportProcessTypeString = pojo.getReportProcessTypeString();
        if (StringUtils.isEmpty(reportProcessTypeString)) {
            log.error("报表类型为空");
            return true;
        }


        String formId = null;
        if (reportProcessTypeString.equals(ProcessTypeEnum.REPORT.getNumber())) {
            if (ModelUtil.isBGModel(modelId)){
                // 非账表
                formId = "eb_rptpreparation_nbg";
            }else {
                formId = "bgm_rptpreparation";
            }

            // 检测
            QFilter qFilter = new QFilter("scheme", "=", pojo.getReportOrTaskIdLong());
            DynamicObject[] ids = BusinessDataServiceHelper.load("eb_schemeassign", "id", qFilter.toArray());
            if (ids.length == 0) {
                throw new KDBizException(ResManager.loadKDString("您要读取的报表实例数据在系统中不存在，可能已被删除",
                        "ReportOpenUtil_1", "epm-eb-formplugin", new Object[0]));
            }
            // 用户和用户组模板权限检测
            if (!TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(modelId, userId, templateid)) {
                throw new KDBizException(ResManager.loadKDString("用户没有对应预算模板的操作权限",
                        "ReportOpenUtil_0", "epm-eb-formplugin", new Object[0]));
            }

            if(!checkUserHasOrgPerm(templateid,modelId,entityId)) {
                throw new KDBizException(ResManager.loadKDString("用户没有报表编制组织的权限",
                        "ReportOpenUtil_2", "epm-eb-formplugin", new Object[0]));
            }

        } else if (reportProcessTypeString.equals(ProcessTypeEnum.TASK.getNumber())) {

            formId = "eb_executetask";

            // For tasks, existence is checked by task and organization only, not by template.
            QFilter qFilter = new QFilter("task", "=", pojo.getReportOrTaskIdLong());
            qFilter.and("org", "=", dynamicObject.getLong("entity.id"));
            DynamicObject[] ids = BusinessDataServiceHelper.load("eb_taskprocess", "id", qFilter.toArray());
            if (ids.length == 0) {
                throw new KDBizException(ResManager.loadKDString("您要读取的报表实例数据在系统中不存在，可能已被删除",
                        "ReportOpenUtil_1", "epm-eb-formplugin", new Object[0]));
            }

            // 检测执行人和监督人
            if (!checkDispatchUser(pojo, dynamicObject, formShowParameter)) {
                throw new KDBizException(ResManager.loadKDString("当前用户不是任务执行人或监督人","ReportOpenUtil_3", "epm-eb-formplugin", new Object[0]));
            }

        } else {
            log.error("报表类型不存在：{}", reportProcessTypeString);
            return true;
        }

        // formId is non-null here, because both branches that reach this line assign it.
        formShowParameter.setFormId(formId);


        return false;
    }

    /**
     * 检测当前登录用户是否具有对应组织的权限  （用户的模板权限中的组织边界）
     *
     * @param templateId
     * @param modelId
     * @param entityId
     * @return {@link boolean }
     */
    private static boolean checkUserHasOrgPerm(Long templateId, Long modelId, Long entityId) {
        // Model managers pass without any template or member lookup.
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        if (modelManager) {
            return true;
        }

        String selectFields = "id,dataset.businessmodel_id";
        // The template's dataset business model decides which Entity read-permission set is
        // checked. A template that cannot be found fails the check.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", selectFields, new QFilter("id", "=", templateId).toArray());

        if (dynamicObject == null) {
            return false;
        }

        Set<Long> hasPerm = getHasOrgPerm(dynamicObject.getLong("dataset.businessmodel_id"), modelId);
        // A null or empty permission set means no organization access.
        if (hasPerm == null || hasPerm.size() == 0) {
            return false;
        }
        return hasPerm.contains(entityId);
    }


    /**
     * 获取自定义组织权限，业务模型  维度成员
     *
     * @param businessModelId
     * @param modelId
     * @return
     */
    private static Set<Long> getHasOrgPerm(Long businessModelId, Long modelId) {
        // 只做使用权限
        return DimMembPermHelper.getReadPermMembIds("Entity", modelId, businessModelId, true);
    }

    /**
     * 检测当前登录用户是否是该报表任务的执行人或者监督人
     *
     * @param pojo
     * @param dynamicObject
     * @param formShowParameter
     * @return {@link boolean }
     */
    private static boolean checkDispatchUser(ReportProcessPojo pojo, DynamicObject dynamicObject, FormShowParameter formShowParameter) {
        // Both sets are filled inside the DB.query callback and read again afterwards. The
        // callback's own return value is not used; the same condition is evaluated again at the
        // end.
        Set<Long> executeSet = new HashSet<>(16);
        Set<Long> supervisorSet = new HashSet<>(16);

        StringBuilder stringBuilder = new StringBuilder();
        // The left join gives one row per supervisor of each matching task process and repeats the
        // executor on every row. The sets remove those duplicates.
        stringBuilder.append("select  ts.fsupervisorid,tp.fexecutorid ")
                .append("from t_eb_taskprocess tp ")
                .append("left join t_eb_taskprosupervisor ts on ts.fid = tp.fid ")
                .append("where tp.ftaskid = ? and tp.forgid = ? ");

        // Parameters bind, in placeholder order, the task id and the process's organization id.
        DB.query(DBRoute.of("epm"), stringBuilder.toString(), new Object[]{pojo.getReportOrTaskIdLong(), dynamicObject.getLong("entity.id")}, rs -> {
            while (rs.next()) {
                supervisorSet.add(rs.getLong("fsupervisorid"));
                executeSet.add(rs.getLong("fexecutorid"));
            }

            // 若为监督人 则需要传递参数，用以是 当前表单 展示出监督人权限
            if (supervisorSet.contains(getUserId()) && !executeSet.contains(getUserId())) {
                formShowParameter.setCustomParam("role", "supervisor");
                formShowParameter.setCaption(ResManager.loadKDString("我监督的任务","ReportOpenUtil_4", "epm-eb-formplugin", new Object[0]));
            }

            return executeSet.contains(getUserId()) || supervisorSet.contains(getUserId());
        });


        // True when the user is in either set. No matching rows give false, and the caller then
        // throws.
        return executeSet.contains(getUserId()) || supervisorSet.contains(getUserId());
    }


    private static Long getUserId() {
        // Reads the user of the current request context on each call and converts it to Long.
        RequestContext requestContext = RequestContext.getOrCreate();
        return IDUtils.toLong(requestContext.getUserId());
    }

}
