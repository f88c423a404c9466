package kd.epm.eb.formplugin.excel.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitCommon;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * A report plugin that serves the Excel client without a page: its view is a headless form view on the page cache
 * the client names (so the state of one opened report carries over between requests), and its spread is an
 * {@link ExcelSpreadContainer} whose operate maps are the answer to the client.
 */
public interface IExcelOpenReportBaseService {

    /**
     * The Excel spread the plugin writes to.
     */
    ExcelSpreadContainer getSpreadContainer(AbstractReportPlugin plugin);

    /**
     * A headless view of the form on the request's page cache id; a request without one gets a new id (kept in the
     * params, for the client to send back).
     */
    default IFormView iniFormView(ExcelOpenReportParams openReportParams, String formId) {
        if (StringUtils.isEmpty(openReportParams.getPageCacheId())) {
            // Written back into the params so a successful open can send it to the client, whose
            // later requests reuse the cache.
            openReportParams.setPageCacheId(ExcelApiCommon.getPageCacheId(formId));
        }
        // Null when the implementer is not a report plugin.
        AbstractReportPlugin plugin = this instanceof AbstractReportPlugin ? (AbstractReportPlugin) this : null;
        return ExcelReportSubMitCommon.iniFormView(openReportParams.getPageCacheId(), formId, getSpreadContainer(plugin));
    }

    /**
     * Puts the report the client opens into the plugin and its page cache: the report and task process ids and
     * type, the org (number, long number, view), the template (its saved definition with the base info of the
     * eb_templateentity row; the request's data unit wins) and the request's dimension filters as the default
     * members. Returns the template, or null when the template is not found.
     */
    default ITemplateModel initReportContext(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams) {
        ExcelReportList.ExcelReportBaseInfo baseInfo = openReportParams.getBaseInfo();
        DynamicObject template = BusinessDataServiceHelper.loadSingle("eb_templateentity",
                "id,name,number,templatetype,dataunit,model,dataset,data,varbaseforeb",
                new QFilter("id", "=", baseInfo.getTemplateId()).toArray());
        if (template == null) {
            return null;
        }
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(template.getLong("id"));
        templateBaseInfo.setName(template.getString("name"));
        templateBaseInfo.setNumber(template.getString("number"));
        templateBaseInfo.setTemplatetype(template.getInt("templatetype"));
        // A null data unit in the request falls back to the template's stored one.
        String dataUnit = openReportParams.getDataUnit() != null ? String.valueOf(openReportParams.getDataUnit()) : template.getString("dataunit");
        templateBaseInfo.setDataunit(dataUnit);
        templateBaseInfo.setModelID(baseInfo.getModelId());
        templateBaseInfo.setDatasetID(template.getLong("dataset.id"));
        templateBaseInfo.setVarBase(template.getString("varbaseforeb"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(baseInfo.getModelId());
        // Needs the data set id set just above.
        templateBaseInfo.setBizModel(modelCache.getBusModelByDataSet(templateBaseInfo.getDatasetID()));
        String data = template.getString("data");
        // A null from either branch ends here with null, which the caller reports as a missing
        // template.
        ITemplateModel templateModel = StringUtils.isNotEmpty(data) ? TemplateModelJSONUtil.parseITemplateModel(data)
                : TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        if (templateModel == null) {
            return null;
        }
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        // An org view id of 0 or less keeps the template's own entity view.
        if (baseInfo.getOrgViewId() > 0) {
            templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), baseInfo.getOrgViewId());
        }

        plugin.setProcessId(baseInfo.getProcessId());
        plugin.setTaskProcessId(baseInfo.getTaskProcessId());
        plugin.setProcessType(baseInfo.getProcessType());
        plugin.setCurrentEntityNumber(baseInfo.getOrgNumber());
        plugin.setCurrentEntityViewId(String.valueOf(baseInfo.getOrgViewId()));
        // Kept in the page cache so later requests on the same cache id see the opened report.
        plugin.getPageCache().put("current_report_id", String.valueOf(baseInfo.getProcessId()));
        plugin.getPageCache().put("current_processid", String.valueOf(baseInfo.getTaskProcessId()));
        plugin.getPageCache().put("current_rpt_type", baseInfo.getProcessType());
        plugin.getPageCache().put("current_org", String.valueOf(baseInfo.getOrgId()));
        plugin.getPageCache().put("KEY_MODEL_ID", String.valueOf(baseInfo.getModelId()));
        plugin.getPageCache().put("varbaseforeb", template.getString("varbaseforeb"));
        // Serialized at this point, so every setter of templateBaseInfo must run before this line.
        plugin.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        plugin.setTemplateModel(templateModel);
        // Looked up in the org's view; when no member is found, the long number stays unset.
        Member org = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), baseInfo.getOrgViewId(), baseInfo.getOrgNumber());
        if (org != null) {
            plugin.setCurrentEntityLongNumber(org.getLongNumber());
        }
        // Without filters in the request, the plugin's default members are left as they were.
        if (openReportParams.getDimFilterParams() != null) {
            plugin.setDefaultDimMember(openReportParams.getDimFilterParams());
        }
        return templateModel;
    }
}
