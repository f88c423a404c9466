/*
 * Lists, saves and deletes ad-hoc Excel report solutions kept in eb_reportquery, which holds each
 * user's private solutions, and in eb_reportshare, which is read only when listing shared
 * solutions. getSolutionList builds filters from the model, an optional catalog and an optional
 * single solution id, then maps each row to an AdHocSolution with catalog details taken from
 * getReportType. It decodes dimension members only when a single solution is requested.
 * saveSolution inserts or updates through setSolutionObj, after a name-uniqueness check for new
 * solutions or an ownership check for existing ones. deleteSolution removes only the caller's own
 * solutions in the model, and both write operations record log entries through writeLog.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelApiOutput;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelReportTypeEntity;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * @Description 报表方案CRUD操作
 * @Scene Excel报表查询，eb_reportquery, eb_reportcatalog
 */
public class ExcelReportQuerySchema {

    //报表查询节点  eb_reportquery, eb_reportcatalog
    private static String FORM_EB_REPORTNOTE = "eb_reportquery";
    /**
     * Form id queried instead of eb_reportquery when getSolutionList receives share=true.
     */
    private static String FORM_EB_REPORTSHARE = "eb_reportshare";
    /**
     * Catalog form read by getReportType to attach catalog details to each solution.
     */
    private static String FORM_EB_REPORTCATALOG = "eb_reportcatalog";

    public ExcelReportQuerySchema() {
    }

    /**
     * @param param：modelId, solutionIds, catalogid, share
     */
    public static List<AdHocSolution> getSolutionList(Map<String, Object> param) {
        // The model id is cast directly, so the map must already hold a Long, whereas the other
        // ids go through IDUtils.toLong. "share" must be present, because unboxing a null Boolean
        // throws.
        Long modelId = (Long) param.get(ExcelReportQueryCommon.KEY_MODELID);
        Long solutionId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_SOLUTIONIDS));
        Long reportCatalogId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_CATALOGID));
        boolean isShare = (boolean) param.get("share");

        String formId = FORM_EB_REPORTNOTE;
        // The number and name columns are aliased as solutionnumber and solutionname, and the row
        // loop below reads them back under those aliases.
        String selectFields = "id,number solutionnumber,name solutionname,dataset.id,reportcatalog.id,description,data";
        List<QFilter> qFilters = new ArrayList<>(2);
        if (isShare) {
            formId = FORM_EB_REPORTSHARE;
            // In the share form the catalog is read as a plain "reportcatalog" column and the
            // model filter uses modelid_id. The loop reads the catalog back under the matching
            // key.
            selectFields = "id,number solutionnumber,name solutionname,dataset.id,reportcatalog,description,data";
            qFilters.add(new QFilter("modelid_id", "=", modelId));
            // A catalog id of 0 or less means no catalog filter is applied.
            if (reportCatalogId.compareTo(0L) > 0) {
                qFilters.add(new QFilter("reportcatalog", "=", reportCatalogId));
            }
        } else {
            // Private queries are further limited to rows whose creator is the current user, which
            // the share query does not do.
            qFilters.add(new QFilter("model_id", "=", modelId));
            if (reportCatalogId.compareTo(0L) > 0) {
                qFilters.add(new QFilter("reportcatalog_id", "=", reportCatalogId));
            }
            //只取自己的内容
            qFilters.add(new QFilter("creator_id", "=", RequestContext.get().getCurrUserId()));
        }
        // A positive solution id narrows the query to that one row, and it also switches on
        // dimension-member decoding further down.
        if (solutionId.compareTo(0L) > 0) {
            qFilters.add(new QFilter("id", "=", solutionId));
        }
        //执行查询sql
        DynamicObjectCollection doc = QueryServiceHelper.query(
                formId,
                selectFields,
                qFilters.toArray(new QFilter[0]),
                null);

        List<AdHocSolution> solutions = new ArrayList<>(16);
        // An empty result returns at once, so the catalog query is skipped.
        if (doc.size() == 0) {
            return solutions;
        }

        //获得所有类型的详细信息
        Map<Long, ExcelReportTypeEntity> reportType = getReportType(modelId);

        // Dseq counts rows from 1 in the order the query returns them; no sort field is passed.
        int i = 1;
        //逐条处理方案数据
        Long reportcatalogid = 0L;
        for (DynamicObject dyObject : doc) {
            AdHocSolution solution = new AdHocSolution();
            // The catalog id is read under the key that fits the source form. A solution in the
            // client catalog then gets type "2" and any other gets "0", and that type selects the
            // decoding in getRowColPageMembers.
            if (isShare) {
                reportcatalogid = dyObject.getLong("reportcatalog");
            } else {
                reportcatalogid = dyObject.getLong("reportcatalog.id");
            }
            //类型：客户端目录下的方案为2，其余为0
            String type = reportcatalogid.compareTo(ExcelReportQueryCommon.reportCatalogId) == 0 ? "2" : "0";
            solution.setModelId(modelId);
            solution.setId(dyObject.getLong("id"));
            solution.setNumber(dyObject.getString("solutionnumber"));
            solution.setName(dyObject.getString("solutionname"));
            solution.setDseq(i++);
            solution.setScope(0);
            solution.setExplanation(dyObject.getString("description"));
            solution.setType(type);
            solution.setDataSetId(dyObject.getLong("dataset.id"));
            // The lookup yields null for a catalog id that is neither one of this model's catalogs
            // nor the client id.
            solution.setExcelReportType(reportType == null ? new ExcelReportTypeEntity() : reportType.get(reportcatalogid));

            //如果solutionId被指定，则方案信息中需要带上方案对象，否则不需要
            if (solutionId.compareTo(0L) > 0) {
                // The raw "data" string is passed on unchanged for parsing according to the
                // solution's type.
                solution.setDimMembers(getRowColPageMembers(modelId, solution.getId(), solution.getDataSetId(), solution.getType(), dyObject.getString("data")));
            }
            solutions.add(solution);
        }
        return solutions;
    }

    /**
     * Returns the model's catalogs keyed by id, queried in sequence order. The client entry is put
     * last, so it replaces any real catalog that shares its id.
     */
    private static Map<Long, ExcelReportTypeEntity> getReportType(Long modelId) {

        Map<Long, ExcelReportTypeEntity> returns = new HashMap<>(16);

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", modelId));
        DynamicObjectCollection doc = QueryServiceHelper.query(
                FORM_EB_REPORTCATALOG,
                "id,number,name,sequence,parent.id,parent.number,parent.name ",
                qFilters.toArray(new QFilter[0]),
                "sequence");
        for (DynamicObject dyObject : doc) {
            ExcelReportTypeEntity reportType = new ExcelReportTypeEntity();
            reportType.setCatalogId(dyObject.getLong("id"));
            reportType.setCatalogNumber(dyObject.getString("number"));
            reportType.setCatalogName(dyObject.getString("name"));
            reportType.setCatalogParentId(dyObject.getLong("parent.id"));
            reportType.setSequence(dyObject.getInt("sequence"));

            returns.put(dyObject.getLong("id"), reportType);
        }
        //增加一个客户端分类
        returns.put(ExcelReportQueryCommon.reportCatalogId, getClientReportType());

        return returns;
    }

    /**
     * Builds a new client catalog entity on each call: its id is the client catalog id, its number
     * is the Excel report type key, and it has parent 0 and sequence 1.
     */
    public static ExcelReportTypeEntity getClientReportType() {
        //客户端分类
        ExcelReportTypeEntity reportType = new ExcelReportTypeEntity();
        reportType.setCatalogId(ExcelReportQueryCommon.reportCatalogId);
        reportType.setCatalogNumber(ExcelReportQueryCommon.KEY_EXCELREPORTTYPE);
        // The name comes from the resource bundle by key, so it follows the user's language.
        reportType.setCatalogName(ResManager.loadKDString("客户端", "ExcelReportQuerySchema_6", "epm-eb-formplugin", new Object[0]));
        reportType.setCatalogParentId(0L);
        reportType.setSequence(1);
        return reportType;
    }

    /**
     * Type "0" parses the data as a template model, type "2" parses it as a JSON array of members,
     * and any other type returns null.
     */
    private static List<AdHocSolutionDimMember> getRowColPageMembers(Long modelId, Long schemId, Long dataSetId, String type, String templatemodelStr) {
        List<AdHocSolutionDimMember> list = null;
        switch (type) {
            case "0":
                //维度集类型
                list = parseTempateModel(modelId, schemId, dataSetId, templatemodelStr);
                break;
            case "2":
                list = JSONObject.parseArray(templatemodelStr, AdHocSolutionDimMember.class);
                break;
        }
        return list;
    }

    /**
     * Returns an empty list when the string does not parse to a template model. Otherwise a
     * designer built from the model id, dataset id and raw string extracts the row, column and
     * page dimensions.
     */
    private static List<AdHocSolutionDimMember> parseTempateModel(Long modelId, Long schemId, Long dataSetId, String templatemodelStr) {

        List<AdHocSolutionDimMember> rowColPageMembers = new ArrayList<>(16);
        //templatemodelStr按普通流程解析，取其中行、列、页的维度信息
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodelStr);
        //templateModel为null，则返回空列表
        if (templateModel == null) {
            return rowColPageMembers;
        }
        ExcelReportQueryDesigner xldesinger = new ExcelReportQueryDesigner(modelId.toString(), dataSetId.toString(), templatemodelStr);
        rowColPageMembers = xldesinger.loadDimsInfoByTemplateModel(templateModel);
        return rowColPageMembers;
    }


    /**
     * Delegates to a fresh designer built with its no-argument constructor.
     */
    public static List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        ExcelReportQueryDesigner designer = new ExcelReportQueryDesigner();
        return designer.getSolutionDimMembers(param);
    }

    /**
     * An id of 0 marks a new object: only then are the model, name, number, creator, description,
     * dataset, client catalog and a fresh global id set. For an existing object only the data and
     * modifier fields change, so renaming an existing solution has no effect here. The number and
     * name entries are read before that branch, so they are required even on update.
     */
    private static void setSolutionObj(DynamicObject solutionDyobj, Map<String, Object> solution) {
        Long modelId = IDUtils.toLong(solution.get(ExcelReportQueryCommon.KEY_MODELID));
        String solutionNumber = solution.get(ExcelReportQueryCommon.KEY_SOLUTIONNUMBER).toString();
        String solutionName = solution.get(ExcelReportQueryCommon.KEY_SOLUTIONNAME).toString();
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        if (solutionDyobj.getLong("id") == 0) {
            //补充字段，创建者、创建时间、方案号、方案名称、方案类型
            solutionDyobj.set("model", modelId);
            solutionDyobj.set("name", solutionName);
            solutionDyobj.set("number", solutionNumber);
            solutionDyobj.set("creator", userId);
            solutionDyobj.set("createtime", now);
            // The id is generated before saving so that saveSolution can read it back after the
            // save.
            solutionDyobj.set("id", GlobalIdUtil.genGlobalLongId());
            solutionDyobj.set("description", solution.get(ExcelReportQueryCommon.KEY_EXPLANATION).toString());
            solutionDyobj.set("dataset", IDUtils.toLong(solution.get(ExcelReportQueryCommon.KEY_DATASETID)));   //数据集
            solutionDyobj.set("reportcatalog", ExcelReportQueryCommon.reportCatalogId);                  //客户端报表目录
        }
        //方案值
        solutionDyobj.set("data", solution.get(ExcelReportQueryCommon.KEY_DIMMEMBERS));
        //其他属性
        solutionDyobj.set("modifier", userId);
        solutionDyobj.set("modifytime", now);
    }

    /**
     * A solution id of 0 inserts a new solution and any other id updates one. A new solution fails
     * with a message when the same user already has a solution of that name in the model.
     */
    public static ExcelApiOutput saveSolution(Map<String, Object> solution) {

        Long modelId = IDUtils.toLong(solution.get(ExcelReportQueryCommon.KEY_MODELID));
        Long solutionId = IDUtils.toLong(solution.get(ExcelReportQueryCommon.KEY_SOLUTIONIDS));
        String solutionName = solution.get(ExcelReportQueryCommon.KEY_SOLUTIONNAME).toString();

        //前提名字不能重复
        QFilter qf = new QFilter("model", "=", modelId);
        if (solutionId == 0) {
            //新增名字一样则报错
            qf.and("name", "=", solutionName);
            qf.and("creator_id", "=", RequestContext.get().getCurrUserId());     //创建者也要判断

            if (QueryServiceHelper.exists(FORM_EB_REPORTNOTE, qf.toArray())) {
                return new ExcelApiOutput(false, ResManager.loadKDString("方案名称已存在。", "ExcelReportQuerySchema_5", "epm-eb-formplugin", new Object[0]));
            }

            //新数据
            DynamicObject solutionDyobj = BusinessDataServiceHelper.newDynamicObject(FORM_EB_REPORTNOTE);
            setSolutionObj(solutionDyobj, solution);
            //保存数据
            SaveServiceHelper.save(new DynamicObject[]{solutionDyobj});
            // Reads back the id assigned in setSolutionObj so that it can be returned to the
            // caller.
            solutionId = solutionDyobj.getLong("id");

        } else {
            //旧数据更新，只能更新本模型下自己的方案
            QFilter ownFilter = new QFilter("id", "=", solutionId);
            ownFilter.and("model_id", "=", modelId);
            ownFilter.and("creator_id", "=", RequestContext.get().getCurrUserId());
            // An update is allowed only for a row with this id, in this model, created by the
            // current user. Otherwise the method returns a failure without a message, and nothing
            // is saved or logged.
            if (!QueryServiceHelper.exists(FORM_EB_REPORTNOTE, ownFilter.toArray())) {
                return new ExcelApiOutput(false);
            }
            // The full object is loaded so that the fields setSolutionObj leaves alone keep their
            // stored values.
            DynamicObject solutionDyobj = BusinessDataServiceHelper.loadSingle(solutionId, FORM_EB_REPORTNOTE);
            setSolutionObj(solutionDyobj, solution);
            SaveServiceHelper.save(new DynamicObject[]{solutionDyobj});
        }

        //日志记录
        String opName = ResManager.loadKDString("保存方案", "ExcelReportQuerySchema_2", "epm-eb-formplugin", new Object[0]);
        // The localized pattern is filled in with the solution name from the request.
        String opDescribe = String.format(ResManager.loadKDString("%s保存成功", "ExcelReportQuerySchema_3", "epm-eb-formplugin", new Object[0]), solutionName);
        writeLog(modelId, opName, opDescribe);

        // Both the insert path and the update path return the solution id.
        return new ExcelApiOutput(solutionId);
    }

    /**
     * Here the solution-ids entry must be a List, unlike getSolutionList, which reads a single id.
     * Only rows that match the model, one of the ids and the current user as creator are loaded,
     * and ids that match nothing are skipped silently.
     */
    public static ExcelApiOutput deleteSolution(Map<String, Object> param) {

        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        List<Long> solutionIds = (List) param.get(ExcelReportQueryCommon.KEY_SOLUTIONIDS);

        QFilter qFilter1 = new QFilter("model_id", "=", modelId);

        QFilter qFilter2 = new QFilter("id", "in", solutionIds);
        QFilter qFilter3 = new QFilter("creator_id", "=", RequestContext.get().getCurrUserId());
        //待删除方案，用于记录日志
        DynamicObject[] dos = BusinessDataServiceHelper.load(FORM_EB_REPORTNOTE, "id, number,name", new QFilter[]{qFilter1, qFilter2, qFilter3});

        //删除
        if (dos.length > 0) {
            // The ids come from the loaded rows, so only solutions that passed all three filters
            // are deleted.
            Object[] deleteIds = new Object[dos.length];
            for (int i = 0; i < dos.length; i++) {
                deleteIds[i] = dos[i].getLong("id");
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(FORM_EB_REPORTNOTE), deleteIds);
        }

        //日志记录
        String opName = ResManager.loadKDString("删除方案", "ExcelReportQuerySchema_0", "epm-eb-formplugin", new Object[0]);
        String description = ResManager.loadKDString("删除成功", "ExcelReportQuerySchema_1", "epm-eb-formplugin", new Object[0]);
        // One log entry is written per deleted solution, using the name loaded before the delete.
        for (DynamicObject dy : dos) {
            String opDescription = String.format("%s%s", dy.getString("name"), description);
            writeLog(modelId, opName, opDescription);
        }

        // Success is returned even when no solution matched.
        return new ExcelApiOutput(true);
    }

    /**
     * Builds a log entry under "EPM" for the report query form and writes it through
     * OperationLogUtil.
     */
    private static void writeLog(long modelId, String opName, String opDescribe) {
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescribe, "EPM", FORM_EB_REPORTNOTE);
        OperationLogUtil.log(logInfo);
    }
}
