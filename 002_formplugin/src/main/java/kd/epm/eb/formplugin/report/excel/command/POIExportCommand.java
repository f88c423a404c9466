/*
 * Exports budget reports to xlsx workbooks with Apache POI, started either from a scheduled job
 * (the JobInfo constructor rebuilds a headless view and the request context) or from an open form
 * (execute(RequestContext, Map) or the view constructor). execute wraps three steps: beforeExecute
 * fixes sheet names, checks templates and marks the export file record in progress; doExecute
 * renders the reports; afterExecute finishes. Errors are written to the same record. doExecute
 * either exports per organisation, filling one zip in memory, or passes every request through
 * writeToWorkbookV1 and doExportRequest. The rendered reports are then merged into one workbook or
 * kept one per report. The form view's page cache is the shared channel: it carries the export
 * file id used by every status and progress update and the current request's context values. The
 * fields ratio and currentRatio accumulate progress across calls.
 */
package kd.epm.eb.formplugin.report.excel.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.POISheetMergeHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.Nullable;

/**
 * 报表导出POI
 */
public class POIExportCommand extends AbstractTask implements BgTaskExecuteConstant {

	private static final Log log = LogFactory.getLog(POIExportCommand.class);

	/**
	 * Share of the whole export that one pass over the request list stands for. It stays 1 for a
	 * normal export; exportByOrg sets it to 1 divided by the number of exported organisations, so
	 * four organisations give 0.25 and each organisation's reports together advance progress by a
	 * quarter.
	 */
	private float ratio = 1;
    /**
     * Progress percentage accumulated by getRatio across every call in this command. It is capped
     * at 99 there, so the record only shows 100% when updateExportFileStatus stores the finished
     * status.
     */
    private float currentRatio = 0;

	/**
	 * View whose page cache holds the export file id and whose client proxy receives the
	 * "download" action; it is set by the view constructor, by the job constructor via
	 * initFormView, or by execute(RequestContext, Map).
	 */
	private IFormView formView;

	/**
	 * Holds the export file id, the current request's context written by cacheContextParam, the
	 * serialized template base info and the template's varbaseforeb value.
	 */
	private IPageCache pageCache;

	/**
	 * Key under which the id of the eb_exportfilelist record is found both in the job parameters
	 * and in the page cache; every status, progress and error update reads it back from the view's
	 * page cache.
	 */
	public final static String EXPORTFILE_ID = "exportfileid";

	/**
	 * One request per report sheet. exportByOrg clears and refills this same list for each
	 * organisation, so after that branch it holds only the last organisation's requests.
	 */
	private List<ReportExportDataRequest> exportDataRequests = new ArrayList<>(16);

    /**
     * Only set by the job constructor; execute uses it to remove the job from
     * ReportExportJobCacheHelper when the export ends.
     */
    private JobInfo jobInfo ;

    // 导出类型："1" 表示多张报表合并到一个工作簿
	private String exportType = "1";

    /**
     * 计算每行数据在第几行
     */
    private Map<Long,Map<Integer,String>> floatRowRangeMap;

	/**
	 * Returns the live list, so a caller that changes it changes what execute will export.
	 */
	public List<ReportExportDataRequest> getExportDataRequests() {
		return exportDataRequests;
	}

	/**
	 * Constructor for an export started from an open form: a null view fails immediately, and the
	 * page cache is taken from the view's services rather than created here.
	 */
	public POIExportCommand(IFormView formView) {
		Objects.requireNonNull(formView);

		this.formView = formView;
		this.pageCache = formView.getService(IPageCache.class);
    }

	/**
	 * Builds a headless bgm_exportbyorg view for the job thread, with its own PageCache bound to a
	 * fresh page id, and then calls the controller's loadData by name through reflection so the
	 * view has its data loaded. Any failure in that call is logged and rethrown as a
	 * KDBizException carrying the original message.
	 */
	public final IFormView initFormView(){
		String formId = "bgm_exportbyorg";
		// A random page id keeps this view's page cache apart from any other page's cache.
		String pageId = UUID.randomUUID() + "";
		FormShowParameter params = new FormShowParameter();
		params.setPageId(pageId);
		params.setAppId("bgm");
		params.setFormId(formId);
		// The expiry value is the current time minus 7,200,000 ms, that is two hours earlier than
		// now.
		params.setCacheExpireTime(System.currentTimeMillis() - 7200000);
		FormConfig cfg = new FormConfig();
		cfg.setEntityTypeId(formId);
		params.setFormConfig(cfg);
		IFormView fv = new FormView();
		fv.addService(IPageCache.class, new PageCache(pageId));
		fv.initialize(params);

		IFormController srv = fv.getService(IFormController.class);
		try {
			// MethodUtils looks up a public method named loadData taking no arguments; a missing
			// method or an exception inside it ends up in the catch block.
			MethodUtils.invokeMethod(srv, "loadData", new Object[0]);
		} catch (Exception e) {
			log.error("POIExportCommand:MethodUtils.invokeMethod error:");
			log.error(e);
			throw new KDBizException(e.getMessage());

		}
		return fv;
	}
	/**
	 * Job constructor. Steps run in order: requests are deserialized from JSON, a headless view is
	 * built, the merge flag is read, the export file id goes into the new view's page cache, and
	 * finally the Base64-serialized request context from the job is installed on this thread. With
	 * a null jobInfo or null parameters it returns early, leaving no view and no requests.
	 */
	public POIExportCommand(JobInfo jobInfo){
        if (jobInfo == null) {
            return;
        }
        this.jobInfo = jobInfo;
        Map<String, Object> map = jobInfo.getParams();
        if (map == null) {
            return;
        }
        Object exportDataRequestListStr = map.get("exportDataRequestList");
        if (exportDataRequestListStr != null) {
            this.exportDataRequests = SerializationUtils.fromJsonStringToList(exportDataRequestListStr.toString(), ReportExportDataRequest.class);
        }

		IFormView view = this.initFormView();
		this.formView = view;
		this.pageCache = formView.getPageCache();
        Object exportType = map.get("exportType");
        if (exportType != null) {
            this.exportType = exportType.toString();
        }

		Object exportFileIdObj = map.get(EXPORTFILE_ID);
		// This must come after the view is created, because every status update reads the id back
		// through formView.getPageCache().
		if(exportFileIdObj != null) pageCache.put(EXPORTFILE_ID, exportFileIdObj.toString());
        Object requestContext = map.get("requestContext");
        if (requestContext != null) {
            RequestContext deserializedContext = (RequestContext) SerializationUtils.deSerializeFromBase64(requestContext.toString());
            // Later service calls in this thread run with the context that was serialized into the
            // job parameters.
            RequestContext.copyAndSet(deserializedContext);
        }
	}

	/**
	 * Leaves view, page cache and requests unset; they must be supplied through the setters or
	 * execute(RequestContext, Map) before execute runs.
	 */
	public POIExportCommand() {}

	/**
	 * Runs beforeExecute, a 0% progress report and doExecute. Any exception or OutOfMemoryError is
	 * turned into a failed export file record through handleError and is then swallowed, except a
	 * KDBizException raised for the mobile report detail page. In every case the finally block
	 * releases the model cache, removes the job entry and calls afterExecute with the error text,
	 * which is null on success.
	 */
	public final void execute() {
        log.info("export start:traceId:" + RequestContext.get().getTraceId());
        // 报错信息
		String errormsg = null;
		String exportfileid = null;
		// The model id is captured before running because exportByOrg replaces the request list;
		// with no requests it stays null and the job-cache removal below is skipped.
		Long jobModelId = org.apache.commons.collections4.CollectionUtils.isEmpty(exportDataRequests) ? null : exportDataRequests.get(0).getModelId();
        try {
            // Read inside the try so that the catch blocks can mark the same record as failed.
            exportfileid = this.formView.getPageCache().get(EXPORTFILE_ID);
            this.beforeExecute();
            this.updatePrecent(0, ResManager.loadKDString("任务执行中，请耐心等待", "BgmReportImportDataTask_0", "epm-eb-formplugin", new Object[0]), null);
            this.doExecute();
        } catch (Exception e) {
            log.error("reportExport exception:");
			log.error(e);
            // 报错时，要更新日志状态
            String excepMsg = e.getMessage();
            // A wrapped heap-exhaustion message is replaced with the same localized memory text
            // used by the OutOfMemoryError branch below.
            if(StringUtils.isNotEmpty(excepMsg) && excepMsg.contains("Java heap space")){
                excepMsg = ResManager.loadKDString("操作失败：内存溢出，请检查配置", "BgmReportImportDataTask_3", "epm-eb-formplugin", new Object[0]);
            }
			errormsg = this.handleError(exportfileid, excepMsg);
			// 移动端报表详情页面将业务异常继续抛出
			if(e instanceof KDBizException && "eb_mobreportdetail".equals(this.getFormView().getEntityId())) {
				throw e;
			}
			// Returning here still runs the finally block, so the cleanup and afterExecute happen
			// on failure too.
			return;
		} catch (OutOfMemoryError e1) {
			log.error(e1);
            // 报错时，要更新日志状态
            errormsg = this.handleError(exportfileid, ResManager.loadKDString("操作失败：内存溢出，请检查配置","BgmReportImportDataTask_3", "epm-eb-formplugin", new Object[0]));
            return;
		} finally {
			// Releases the model cache context that getModelCacheHelper obtained through
			// ModelCacheContext.getOrCreate.
			ModelCacheContext.remove();
            // 销毁任务
			if (jobModelId != null) {
				// The key is built from the first request's model id, matching the key under which
				// the running job was registered by that model id.
				ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(jobModelId), jobInfo);
			}
			// 调度任务完成后，要更新日志状态
			this.afterExecute(errormsg, exportfileid);
		}
    }

	@Nullable
	public String handleError(String exportFileId, String excepMsg) {
        if (StringUtils.isNotEmpty(exportFileId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            if (dynamicObject != null) {
                dynamicObject.set("status", ExportFileStatusEnum.EXPORT_FAIL.getIndex());
                // 可以支持报表的自定义异常信息了
				if(StringUtils.isNotEmpty(excepMsg)){
                    String errormsg = dynamicObject.getString("errormsg") + excepMsg;
                    dynamicObject.set("errormsg",errormsg.length()>2000 ? errormsg.substring(0,2000) : errormsg);
				}else{
                    excepMsg = ResManager.loadResFormat("导出失败，请联系管理员处理：【%1】", "POIExportCommand_02", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()});
                    dynamicObject.set("errormsg", excepMsg);
                }
                SaveServiceHelper.update(dynamicObject);
            }
        }
		return excepMsg;
	}


	/**
	 * Does nothing in this class. execute, writeToWorkbookV1 and afterExecute call it at 0, at
	 * each report and at 100, so a subclass can report progress to its own caller by overriding
	 * it.
	 */
	public void updatePrecent(int process, String message, Map<String,Object> customData){}

	/**
	 * Blocks the export until every fixed template has an eb_exportinfo record, which the messages
	 * tie to preview, publish or upgrade. The caller's set is changed in place: dynamic templates
	 * are removed from it first. If no remaining template has a record, a general message is
	 * thrown. If the record count differs from the template count, the templates without a record
	 * are looked up by number. One to ten numbers are listed in the message joined by ';'; more
	 * than ten give the general message.
	 */
	private void checkExportTemplateIsPreview(Set<Long> templateIdSet) {
		if(org.apache.commons.collections4.CollectionUtils.isEmpty(templateIdSet)) return;

		// 剔除动态模板
		QFilter dynamicTemplateFilter = new QFilter("id", "in", templateIdSet);
		dynamicTemplateFilter.and("templatetype", "=", "1");
		DynamicObjectCollection dynamicTemplateQuery = QueryServiceHelper.query("eb_templateentity", "id", dynamicTemplateFilter.toArray());
		Set<Long> dynamicTemplateIds = new HashSet<>(16);
		for(DynamicObject dynamicObject : dynamicTemplateQuery){
			dynamicTemplateIds.add(dynamicObject.getLong("id"));
		}
		// Removing from the passed set means the caller's set no longer contains these ids after
		// the call.
		templateIdSet.removeIf(dynamicTemplateIds::contains);

		if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(templateIdSet)) {
			// 查询已预览模板的导出信息
			QFilter qFilter = new QFilter("template", "in", templateIdSet);
			Map<Object, DynamicObject> hasPreViewTemplateInfoMap = BusinessDataServiceHelper.loadFromCache("eb_exportinfo", "template", qFilter.toArray());
			// When no template has a record, the general message is thrown without looking up
			// which templates are missing.
			if(hasPreViewTemplateInfoMap.size() == 0){
				throw new KDBizException(ResManager.loadKDString("为保证导出的性能，请前往 预算体系-预算模板列表 对要导出的模板进行【预览】或者【发布】或者进行【模板升级】后再进行导出。","POIFixReportProcess_03", "epm-eb-formplugin", new Object[0]));
			}
			Map<Long,DynamicObject> hasPreViewTemplateMap = new HashMap<>(16);
			Set<Long> hasNotPreViewTemplateIds = new HashSet<>(16);

			// Only when the counts differ are the templates lacking a record collected; otherwise
			// the missing set stays empty.
			if(hasPreViewTemplateInfoMap.size() != templateIdSet.size()){
				for(Map.Entry<Object, DynamicObject> entry : hasPreViewTemplateInfoMap.entrySet()){
					DynamicObject value = entry.getValue();
					hasPreViewTemplateMap.put(value.getLong("template.id"),value);
				}
				for(Long templateId : templateIdSet){
					DynamicObject dynamicObject = hasPreViewTemplateMap.get(templateId);
					if(dynamicObject == null) hasNotPreViewTemplateIds.add(templateId);
				}
			}
			Set<String> hasNotPreViewTemplateNumbers = new HashSet<>(16);
			DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "number", new QFilter[]{
					new QFilter("id", "in", hasNotPreViewTemplateIds)
			});
			for(DynamicObject dynamicObject : query){
				hasNotPreViewTemplateNumbers.add(dynamicObject.getString("number"));
			}

			log.info("exportCommand:hasNotPreViewTemplateNumbers" + SerializationUtils.toJsonString(hasNotPreViewTemplateNumbers));

			// Example: three fixed templates where one has no record give a message naming that
			// one template's number.
			if(hasNotPreViewTemplateNumbers.size() <= 10 && hasNotPreViewTemplateNumbers.size() > 0){
				throw new KDBizException(ResManager.loadResFormat("为保证导出的性能，请前往 预算体系-预算模板列表 对模板【%1】进行【预览】或者【发布】或者进行【模板升级】后再进行导出。", "POIFixReportProcess_02", "epm-eb-formplugin", new Object[]{String.join(";",hasNotPreViewTemplateNumbers)}));
			}
			if(hasNotPreViewTemplateNumbers.size() > 10){
				throw new KDBizException(ResManager.loadKDString("为保证导出的性能，请前往 预算体系-预算模板列表 对要导出的模板进行【预览】或者【发布】或者进行【模板升级】后再进行导出。","POIFixReportProcess_03", "epm-eb-formplugin", new Object[0]));
			}
		}
	}

    /**
     * 执行之前，校验和调整下参数
     */
    protected void beforeExecute(){
        // Renames duplicate sheet names by appending the request's position in the list. Each name
        // is compared with the names already accepted, including renamed ones. The template ids
        // are collected for the preview check.
        List<String> sheetNames = new ArrayList<>(16);
        Set<String> repeatSheetNames = new HashSet<>(16);
        int index = 0;
        Set<Long> templateIdSet = new HashSet<>(16);

        for(ReportExportDataRequest request : this.exportDataRequests){
            String sheetName = request.getSheetName();
            // 修正sheet名称：长度和同名情况
            if(sheetNames.contains(sheetName)){
                // The name is cut so that name plus index fits in 31 characters. Example: "Budget"
                // seen again at position 3 becomes "Budget3"; a 31-character name repeated at
                // position 12 keeps 29 characters and becomes those plus "12".
                String newSheetName = sheetName.length() > 31-(index+"").length() ? sheetName.substring(0,31-(index+"").length()) + index : sheetName + index;
                request.setSheetName(newSheetName);
            }
            sheetNames.add(request.getSheetName());
            templateIdSet.add(request.getTemplateId());
            index++;
        }

		// The check runs once for the whole batch after all ids are known, and it can throw before
		// the record is moved to in-progress.
		checkExportTemplateIsPreview(templateIdSet);

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(repeatSheetNames)) {
            this.exportDataRequests.clear();
            throw new KDBizException(ResManager.loadResFormat("存在相同名称的报表【%1】，请修改sheet名称命名规则。", "POIExportCommand_01", "epm-eb-formplugin", new Object[]{String.join(",", repeatSheetNames)}));
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(this.exportDataRequests)){
            // 更新导出文件状态为导出中
			String exportfileid = this.formView.getPageCache().get(EXPORTFILE_ID);
            // The record is only moved to in-progress when there is something to export; the url
            // is null here, so updateExportFileStatus leaves any stored url unchanged.
            updateExportFileStatus(exportfileid,null,ExportFileStatusEnum.EXPORT_ING.getIndex());
        }
    }

	/**
	 * Writes the request's organisation, template, process type number, task process id and
	 * process id into the page cache as strings, before the template and plugin for that request
	 * are built. Each request overwrites the previous request's values, so these keys always
	 * describe the report currently being rendered.
	 */
	private void cacheContextParam(ReportExportDataRequest request) {
		this.pageCache.put("current_org", request.getEntityId() + "");
		this.pageCache.put("current_rpt", request.getTemplateId() + "");
		this.pageCache.put("current_rpt_type", request.getProcessType().getNumber());
		this.pageCache.put("current_processid", request.getReportProcessId() + "");
		this.pageCache.put("current_report_id", request.getProcessId() + "");
	}

	/**
	 * Creates and prepares the report plugin for one request. The organisation must exist in the
	 * request's entity view or a KDBizException is thrown. The template type selects the fixed or
	 * the dynamic POI processor. The order of steps matters: the view is set and the plugin
	 * initialized before ids and template are given. Page members are merged into the template
	 * before the default member ids are computed from it. afterCreateNewData runs last, once all
	 * state is in place.
	 */
	private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request, ITemplateModel templateModel,IModelCacheHelper modelCacheHelper, POISpreadContainer spreadContainer, boolean isRefreshData) {
		Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(),request.getEntityId());
        if (orgMember == null) {
			throw new KDBizException(ResManager.loadResFormat("在组织视图【%1】里找不到组织【%2】。", "", "epm-eb-formplugin", new Object[]{request.getEntityViewId(), request.getEntityId()}));
        }

		// 按模板类型区分固定表和动态表
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));

        // 定义spreadContainer
        AbstractReportPlugin abstractReportPlugin = null;
        // Without a container the processor builds its own from file and sheet names. With one,
        // the shared container is first switched to this request's sheet, so successive requests
        // reuse it.
        if (spreadContainer == null){
            abstractReportPlugin = isFixReport ? new POIFixReportProcess(request.getFileName(), request.getSheetName(), request.getExportTypeEnum(), isRefreshData) : new POIDynamicReportProcess(request.getFileName(), request.getSheetName(), isRefreshData);
        }else{
            spreadContainer.setCurrentSheet(request.getSheetName());
            abstractReportPlugin = isFixReport ? new POIFixReportProcess(spreadContainer,request.getSheetName(), request.getExportTypeEnum(), isRefreshData) :  new POIDynamicReportProcess(spreadContainer,request.getSheetName(), isRefreshData) ;
        }
		abstractReportPlugin.setView(this.formView);
		abstractReportPlugin.initialize();

        // 报表抽象表数据给进去
		abstractReportPlugin.setProcessId(request.getProcessId());
		abstractReportPlugin.setTaskProcessId(request.getReportProcessId());
		abstractReportPlugin.setProcessType(request.getProcessType().getNumber());
        // 模板
        abstractReportPlugin.setTemplateModel(templateModel);
        // 默认视图成员设置到模板
		templateModel = this.setDefaultPageDimMapToTemplateModel(request.getDefaultDimMemberMap(), templateModel,modelCacheHelper);
        // 默认维度
		abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(request.getDefaultDimMemberMap(), modelCacheHelper, templateModel));

		abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
        abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");

        ((POISpreadContainer) abstractReportPlugin.getspreadContainer()).setPoiHelper(new POIHelper());
		// The template base info is stored serialized in the page cache under "bgtemplate_info",
		// replacing the previous request's entry.
		this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        abstractReportPlugin.afterCreateNewData(null);
        return abstractReportPlugin;
    }

    /**
     * Created on the first call with a non-empty model id and then reused for every later call,
     * whatever model id is passed.
     */
    private IModelCacheHelper modelCacheHelper = null;

	/**
	 * An empty model id returns the current helper, which is null until a non-empty id has been
	 * seen. The helper is released through ModelCacheContext.remove when execute ends.
	 */
	private IModelCacheHelper getModelCacheHelper(Long modelId) {
		if (IDUtils.isEmptyLong(modelId)) {
			return this.modelCacheHelper;
		} else if (this.modelCacheHelper == null) {
			this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		}
		return this.modelCacheHelper;
	}

	/**
     * 报表导出
     */
    public void doExecute() {
		// The first request's export type decides the branch for the whole batch; by-organisation
		// export also uses that request as the pattern for the requests it builds.
		log.info("exportCommand:traceId:" + RequestContext.get().getTraceId());
        // 若无要导出的报表，则直接提示
        if(org.apache.commons.collections4.CollectionUtils.isEmpty(this.exportDataRequests)){
            throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
        }

        // Only the first request's export type is checked.
        ReportExportDataRequest request = this.exportDataRequests.get(0);
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG){
            // 按组织导出
			exportByOrg(request);
        }else{
            // 报表、模板、数据导出
            String fileName = this.exportDataRequests.get(0).getFileName();
            // One workbook is written as a single xlsx file; two or more are zipped under the
            // first request's file name. An empty list ends in zipDownloadWorkBook, which returns
            // without producing anything.
            List<Workbook> workbookList = this.writeToWorkbookV1(POIExportCallerEnum.REPORT);
            if (workbookList.size() == 1) {
                downloadWorkBook(workbookList.get(0), fileName);
            } else {
				zipDownloadWorkBook(workbookList, fileName);
            }
            // 清理小循环中报表实例对象
			workbookList.clear();
        }
    }


	/**
     * 按组织导出
     * @param request 导出请求
     */
    private void exportByOrg(ReportExportDataRequest request){
        // Ids taken from the triggering request; every organisation exported below shares the
        // model and entity view.
        Long modelId = request.getModelId();
        Long entityViewId = request.getEntityViewId();
        Long entityId = request.getEntityId();

        RangeEnum exportByOrgRange = request.getExportByOrgRange();
        // With no range or only the current organisation this method returns without building a
        // file, a download or a status change.
        if(exportByOrgRange == null || exportByOrgRange == RangeEnum.ONLY){
            // 未选或只选当前组织，直接不做处理
            return;
        }

        // 每次只取前端选中的视图，最小参数构建
        Map<Long, Map<String, String>> allPageDimMemberMap = new HashMap<>(16);
        // Data type and version are fixed from the request. This map and allPageDimMemberMap are
        // passed to every getDimMemberNumberMap call, so they are shared by all organisations and
        // templates.
        Map<String,Long> defaultDimensionNumberIdMap = new HashMap<>(16);
        defaultDimensionNumberIdMap.put(SysDimensionEnum.DataType.getNumber(),request.getDataTypeId());
        defaultDimensionNumberIdMap.put(SysDimensionEnum.Version.getNumber(),request.getVersionId());

        // 获取当前组织
        Member exportOrg = getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId,entityId);
        // The templates chosen for this export; an empty selection is rejected before any query
        // runs.
        Set<Long> exportByOrgTemplateIdSet = request.getExportByOrgTemplateIdSet();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(exportByOrgTemplateIdSet)) {
            throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
        }

		ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();

        // Template names are loaded once and become the sheet names of every organisation's
        // requests.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id, name",
                new QFilter[]{
                        new QFilter("id", "in", exportByOrgTemplateIdSet)
                });
        Map<Long,String> templateIdNameMap = new HashMap<>(16);
        for(DynamicObject dynamicObject : query){
            templateIdNameMap.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
        }

        // 处理组织导出
        if(exportOrg != null) {
			// If the current organisation is not found in the view, nothing is exported and the
			// method ends without an error.
			log.info("exportByOrg:member != null");
            // 所有组织的报表放到一个压缩包
            boolean hasCanDownloadWorkBook = false;
            // Every organisation's workbooks go into this one archive, built entirely in memory.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);

            // Members of the entity dimension reached from the current organisation by the
            // selected range index.
            List<Member> exportOrgRange = getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, exportOrg.getNumber(), exportByOrgRange.getIndex());

			//报表填报列表过滤后的组织
			Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId,request.getSchemeId(), request.getDataSetId(),entityViewId);

            if(org.apache.commons.collections4.CollectionUtils.isEmpty(exportOrgRange)){
                throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
            }
            if(org.apache.commons.collections4.CollectionUtils.isEmpty(entityTreeIdSet)){
                throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
            }
            // Only organisations both in the range and in the list count for progress. Example:
            // six in range of which four are listed gives ratio 0.25.
            Set<Long> collect = exportOrgRange.stream().map(BaseCache::getId).collect(Collectors.toSet());
            collect.retainAll(entityTreeIdSet);
            ratio = (float) (1.0 / collect.size());

			log.info("exportByOrg:entityTreeIdSet.size=", entityTreeIdSet.size());
            log.info("exportByOrg:exportOrgRange.size=", exportOrgRange.size());
            // Each organisation gets its own request list and its own call to writeToWorkbookV1,
            // so a workbook never mixes organisations.
            for(Member member : exportOrgRange){
				if(!entityTreeIdSet.contains(member.getId())){
					continue;
				}

				List<ReportProcess> currentEntityAllReportProcess = reportPreparationListHelper.getCurrentEntityAllReportProcess(modelId,
						request.getPeriodId(), request.getDataTypeId(), request.getVersionId(),
						getModelCacheHelper(modelId), entityViewId, request.getSchemeId(), member.getId(),
                        exportByOrgTemplateIdSet);

                // The shared request list is replaced here, which is why execute captured the
                // model id beforehand.
                this.exportDataRequests.clear();
                Set<Long> templateIdSet = new HashSet<>(16);
                for (ReportProcess entityAllReportProcess : currentEntityAllReportProcess) {
                    Long templateId = entityAllReportProcess.getTemplateId();
                    // Resolves the page dimension member numbers for this report process, template
                    // and organisation.
                    Map<String, String> dimMemberNumberMap = ReportExportHelper.getInstance().getDimMemberNumberMap(
                            this.formView, allPageDimMemberMap, defaultDimensionNumberIdMap, modelId, request.getPeriodId(), request.getProcessType(), request.getReportProcessId(),
                            entityAllReportProcess.getId(), templateId, member.getNumber());
					log.info("exportByOrg pageViewMemberInfo[" + entityAllReportProcess.getReportProcessCombination() + "]:" + SerializationUtils.toJsonString(dimMemberNumberMap));
                    // A new request copies only the fields set below; it keeps the EXPORT_BY_ORG
                    // type, which makes doExportRequest refresh data and add the page dimension
                    // rows.
                    ReportExportDataRequest newRequest = new ReportExportDataRequest();
                    newRequest.setModelId(modelId);
                    newRequest.setProcessType(request.getProcessType());
                    newRequest.setProcessId(entityAllReportProcess.getId());
                    newRequest.setReportProcessId(request.getReportProcessId());
                    // 将currentvalue赋值到newRequest的pageDim
                    newRequest.setDefaultDimMemberMap(dimMemberNumberMap);
                    // 其他参数赋值
                    newRequest.setExportTypeEnum(request.getExportTypeEnum());
                    newRequest.setExportData(request.isExportData());
                    // 组织
                    newRequest.setEntityViewId(request.getEntityViewId());
                    newRequest.setEntityId(member.getId());
                    newRequest.setTemplateId(templateId);
                    // A template with no name in the lookup uses its id as the sheet name.
                    newRequest.setSheetName(templateIdNameMap.get(templateId) == null ? "" + templateId : templateIdNameMap.get(templateId));
                    this.exportDataRequests.add(newRequest);
					templateIdSet.add(templateId);
                }

				// Each organisation's templates are checked separately, so one template lacking an
				// export info record stops the whole archive.
				checkExportTemplateIsPreview(templateIdSet);

                // 开始获取放置到压缩包里
                List<Workbook> workbooks = this.writeToWorkbookV1(POIExportCallerEnum.REPORT);
                for (Workbook workbook : workbooks) {
					// Every workbook of one organisation is named "number_name", with a running
					// index when there are several, plus ".xlsx".
					zipWorkBook(zipOutputStream, workbook, member.getNumber() + "_" + member.getName() + (workbooks.size() > 1 ? "_" + (workbooks.indexOf(workbook) + 1) : ""));
                    // Becomes true as soon as any organisation produced a workbook.
                    hasCanDownloadWorkBook = true;
                }

            }

            // 如果压缩包为空，则提示
            if(!hasCanDownloadWorkBook){
                // Every organisation came back empty, so nothing was added to the archive.
                throw new KDBizException(ResManager.loadKDString("没有可导出的报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
            }

            // 文件关闭 -- 下载
            try {
                // Closing a ByteArrayOutputStream has no effect, so its bytes stay readable.
                // Closing the zip stream writes the archive's central directory into it. The
                // archive is read only after both closes.
                outStream.close();
                zipOutputStream.close();
				// The archive is uploaded under the triggering request's file name plus ".zip".
				downWorkBook(outStream, request.getFileName());
            } catch (IOException e) {
				log.error("exportByOrg:outStream.close error:");
				log.error(e);
            }

        }

    }

	/**
     * 将当前request里要导出的报表，都输出到workBook里，并将workBook返回
     */
	public List<Workbook> writeToWorkbookV1(POIExportCallerEnum caller) {
		// No requests give an immutable empty list.
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(exportDataRequests)) {
			return Collections.emptyList();
		}
        // Model id and file name come from the first request and are used for every request in the
        // list.
        ReportExportDataRequest firstRequest = exportDataRequests.get(0);
        Long modelId = firstRequest.getModelId();
		log.info("exportCommand:modelId:" + modelId);

		List<Workbook> workbookList = new ArrayList<>(16);
        String fileName = firstRequest.getFileName();
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        SpreadUtils.SetLicenseKey(true);

        // One container serves every request; doExportRequest resets its per-request state and the
        // loop below drops its workbook after each report.
        POISpreadContainer spreadContainer = new POISpreadContainer(fileName, false);
		int requestIndex = 0;
        Workbook baseWorkBook = null;
        // Passed to every mergeWorkBook call, so style indexes recorded while merging one report
        // are available when merging the next.
        Map<String, Short> styleMap = new HashMap<>(16);
        String workbookType = "";
        int totalSize = this.exportDataRequests.size();
        String exportfileid = this.formView.getPageCache().get(EXPORTFILE_ID);

		for (ReportExportDataRequest request : this.exportDataRequests) {
			// A request that produced no workbook or sheet is skipped entirely: no merge, no
			// progress and no index increment.
			DoExportRequestReturn requestReturn = doExportRequest(request, getModelCacheHelper(modelId), exportTemplateHelper, spreadContainer, caller);
            if(requestReturn == null) continue;
            Workbook workbook = requestReturn.getWorkbook();

			workbookType = requestReturn.getRequestType();
            // Merging happens only in mode "1" with more than one request. The first workbook is
            // wrapped as a streaming SXSSFWorkbook keeping 100 rows in memory, with compressed
            // temp files and a shared strings table; later ones are merged into it. This requires
            // the first workbook to be an XSSFWorkbook.
            if("1".equalsIgnoreCase(exportType) && this.exportDataRequests.size() > 1){
                // 将workbook内容合并到主工作簿
                if(baseWorkBook == null){
                    baseWorkBook = new SXSSFWorkbook(
                           (XSSFWorkbook) workbook, 100, true, true);
                }else{
						POISheetMergeHelper.mergeWorkBook(baseWorkBook, workbook, workbookType, styleMap);
                }
            }else{
                // 每张报表单独一个工作簿
                workbookList.add(workbook);
            }
            if(POIExportCallerEnum.REPORT == caller) {
                // Integer division: three requests give 33, 66 and 99, and seven requests give
                // steps of 14 ending at 98.
                this.updatePrecent(100 / this.exportDataRequests.size() * (requestIndex + 1), null, null);
            }
            requestIndex++;

			// Releases the container's and result's references so the rendered report is held only
			// by the list or the merged workbook.
			spreadContainer.setWorkbook(null);
			spreadContainer.setBaseJsonMap(null);
            requestReturn.setWorkbook(null);
            requestReturn.setRequestType(null);

            // getRatio adds to its accumulator on each call; the index argument does not affect
            // the value.
            updateExportFileProgress(exportfileid, getRatio(requestIndex, totalSize));
            try{
                // An interruption is caught and ignored, so the loop continues.
                Thread.sleep(0);
            }catch (InterruptedException e){

			}
        }

		//表样模板数据导出
		if (this.exportDataRequests.size() > 1){
			// For a template export of several reports, the extra sheets collected by the helper
			// are merged into the base workbook once all reports are merged.
			if(this.exportDataRequests.get(0).getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            	POISheetMergeHelper.mergeWorkBook(baseWorkBook, exportTemplateHelper.getOtherSheetWorkBook(), workbookType, styleMap);
			}
        }

        // In merge mode the result is the single merged workbook; with one request the base stays
        // null and the list keeps that one workbook.
        if("1".equalsIgnoreCase(exportType) && baseWorkBook != null){
            workbookList.clear();
            workbookList.add(baseWorkBook);
        }

        return workbookList;
	}

    /**
     * 返回
     */
    static class DoExportRequestReturn {
        /**
         * Workbook rendered for one request; the caller clears it once it has been merged or
         * listed.
         */
        private Workbook workbook;
        /**
         * "dynamic" or "fix", passed to POISheetMergeHelper.mergeWorkBook.
         */
        private String requestType;

        public Workbook getWorkbook() {
            return workbook;
        }

        public void setWorkbook(Workbook workbook) {
            this.workbook = workbook;
        }

        public String getRequestType() {
            return requestType;
        }

        public void setRequestType(String requestType) {
            this.requestType = requestType;
        }
    }

	/**
     * 处理导出请求，返回工作簿及其类型
     * @param request 导出请求
     * @return 导出结果，没有生成工作簿时为null
     */
    private DoExportRequestReturn doExportRequest(ReportExportDataRequest request, IModelCacheHelper modelCacheHelper,
												  ExportTemplateHelper exportTemplateHelper, POISpreadContainer spreadContainer, POIExportCallerEnum caller) {
        // Renders one request into a POI workbook. The template is built fresh, the plugin fills
        // the shared container, and then data exports get display, unmerge and page-dimension
        // steps while template exports go through ExportTemplateHelper. It then renames and
        // unprotects the first sheet and frees the plugin's spread data. Null means no workbook or
        // sheet was produced.
        log.info("---begin export doExportRequest");
        // 改用返回值返回
		DoExportRequestReturn result = new DoExportRequestReturn();
        // 模板模型
        IEbSpreadManager noRefreshDataSpreadManager = null;
        // The context must be in the page cache before the template and plugin for this request
        // are built.
        this.cacheContextParam(request);
		// The template is loaded and built again for every request, with the request's entity view
		// applied to the template's entity page dimension.
		ITemplateModel templateModel = buildTemplateModel(queryTemplateDynamicObj(request.getTemplateId()), getPageCache(),request.getEntityViewId());
        templateModel.setModelId(request.getModelId());
        // A data unit on the request overrides the template's own.
        if(request.getDataUnit() != null) {
            templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
        }

        // 获取是刷新数据还是不刷新数据
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        // Data is refreshed for data export, by-organisation export, or any request flagged to
        // include data; for example a template export with the flag set also refreshes.
        boolean isRefreshData = exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG || request.isExportData() ? true:false;

        // 定义spreadContainer
        spreadContainer.setHasRebuild(false);
        // The container is reused across requests, so the rebuild flag and the style map start
        // empty for each one.
        spreadContainer.setNewCellStyleMap(new HashMap<>(16));
        // 生成对应的插件
		AbstractReportPlugin abstractReportPlugin = initReportPlugin(request, templateModel, modelCacheHelper, spreadContainer, isRefreshData);
        // workbook对象和sheet对象
        Workbook workbook = spreadContainer.getWorkbook();
        // The caller skips a null result without counting it.
        if(workbook == null || spreadContainer.getSheet()  == null) {
			return null;
        }

        // Looked up by the request's sheet name; only the template branch uses it.
        Sheet sheet = workbook.getSheet(request.getSheetName());
        // Order in the data branch: empty rows and columns for dynamic reports, member display,
        // unmerging, then the two page-dimension rows, so those rows are inserted into an already
        // unmerged sheet.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
        	// 导出报表 -- 数据
        	if (abstractReportPlugin instanceof POIDynamicReportProcess) {
        		setIsShowEmptyRowAndCol(abstractReportPlugin,spreadContainer,request);
            }
			setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);
            // 维度成员放置到excel

        	Boolean includePageDim = request.getIncludePageDim();
			Boolean divideCell = request.getDivideCell();
			if (divideCell) {
				divideCell(workbook, request.getSheetName());
			}
			//按当前组织导出
			if (includePageDim || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
				includePageDim(workbook, request.getSheetName(), templateModel, templateModel.getPagemembentry(), request.getEntityViewId(), modelCacheHelper);
			}

        } else {
            //导出表样模板
			if (request.isExportData()) {
				// 重刷数据的情况
                spreadContainer.setHasRebuild(true);
				AbstractReportPlugin noRefreshPlugin = initReportPlugin(request, templateModel, modelCacheHelper, new POISpreadContainer(), false);
                noRefreshDataSpreadManager = noRefreshPlugin.getSpreadManager();
            } else {
                noRefreshDataSpreadManager = abstractReportPlugin.getSpreadManager();
            }

			// 只有一张报表时，当前工作簿作为其他sheet的工作簿
            if (this.exportDataRequests.size() == 1) {
                exportTemplateHelper.setOtherSheetWorkBook(workbook);
            }
			exportTemplateHelper.handleExportTemplateWorkbook(sheet, templateModel, noRefreshDataSpreadManager, abstractReportPlugin, modelCacheHelper, request);
        }
		// RPA callers also get the row ranges of the filled float areas, stored by template id.
		if (caller == POIExportCallerEnum.RPA) {
			this.buildFloatAreaRow(request.getTemplateId(),abstractReportPlugin);
		}
        // 统一设置sheet名称，后面的处理会用到
        workbook.setSheetName(0, request.getSheetName());

        // sheet权限问题处理
		Sheet sheetAt = workbook.getSheetAt(0);
		if(sheetAt.getProtect()){
			sheetAt.protectSheet(null);
        }

        // The result keeps the only workbook reference that survives the release steps below.
        result.setWorkbook(workbook);

        log.info("---begin export doExportRequest gc");
		String workbookType;
		// The plugin and its container drop the workbook, and every sheet table in the spread
		// manager, and in the template-only manager when there is one, is cleared so the rendered
		// data can be collected.
		if(abstractReportPlugin instanceof POIDynamicReportProcess){
	        workbookType = "dynamic";

            // 内存优化
            POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            poiDynamicReportProcess.setWorkbook(null);
            ((POISpreadContainer)poiDynamicReportProcess.getspreadContainer()).setWorkbook(null);
            poiDynamicReportProcess.setSpreadContainer(null);

			// 释放spreadManager/eBook/sheet的表格数据
            IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
            IEBook ebook = spreadManager.getEbook();
			Iterator<ISheet> iterator = ebook.iterator();
			while (iterator.hasNext()) {
				ISheet next = iterator.next();
                next.getTable().clear();
            }
			if (noRefreshDataSpreadManager != null) {
				IEBook noRefreshEbook = noRefreshDataSpreadManager.getEbook();
				Iterator<ISheet> noRefreshIterator = noRefreshEbook.iterator();
				while (noRefreshIterator.hasNext()) {
					ISheet next = noRefreshIterator.next();
                    next.getTable().clear();
                }
			}

            spreadManager = null;
        }else{
            workbookType = "fix";

            // 内存优化
            POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
            poiFixReportProcess.setWorkbook(null);
            ((POISpreadContainer)poiFixReportProcess.getspreadContainer()).setWorkbook(null);
            poiFixReportProcess.setSpreadContainer(null);

            FixSpreadManager fixSpreadManager = (FixSpreadManager) abstractReportPlugin.getSpreadManager();
            // 释放各区域数据sheet
            for (MultiAreaManager multiAreaManager : fixSpreadManager.getMultiAreaManager()) {
                // For fixed reports, each area's data sheet and its table are cleared in both
                // managers.
                multiAreaManager.getData().getDataSheet().getTable().clear();
                multiAreaManager.getData().getDataSheet().clear();
            }
            if (noRefreshDataSpreadManager != null) {
                FixSpreadManager noRefreshFixManager = (FixSpreadManager) noRefreshDataSpreadManager;
                for (MultiAreaManager multiAreaManager : noRefreshFixManager.getMultiAreaManager()) {
                    multiAreaManager.getData().getDataSheet().getTable().clear();
                    multiAreaManager.getData().getDataSheet().clear();
                }
            }

            fixSpreadManager = null;
        }
        result.setRequestType(workbookType);

        abstractReportPlugin = null;
        noRefreshDataSpreadManager = null;

        return result;
    }

	/**
	 * Records for the template, per float area, the 'start~end' range of rows that hold values,
	 * numbering float areas across all area managers. Data start row = row offset from the area's
	 * startpoint + start row of the area range + 1. Example: y 4 and startpoint "0:2" give 7; key
	 * "3:0" with five valued cells gives "10~14". The index is taken before the empty check, so an
	 * empty area still uses up a number. A later request for the same template replaces the entry.
	 */
	private void buildFloatAreaRow(long templateId,AbstractReportPlugin abstractReportPlugin) {
		if (abstractReportPlugin == null) return;
		List<MultiAreaManager> areaManagers = abstractReportPlugin.getSpreadManager().getMultiAreaManager();

		if (org.apache.commons.collections4.CollectionUtils.isEmpty(areaManagers)) return;
		AtomicInteger floatAreaIndexObj = new AtomicInteger(0);
		Map<Integer, String> floatRowRange = new HashMap<>(16);
		areaManagers.forEach(areaManager -> {
			Map<String, List<ECell>> floatAreaCellsList = new ExportTemplateHelper().getFloatAreaCellsList(areaManager);
			if (MapUtils.isEmpty(floatAreaCellsList)) return;
			String areaRange = areaManager.getAreaRange().toString();
			if (StringUtils.isBlank(areaRange)) return;
			String[] areaArr = areaRange.split(":");
			Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
			String startpoint = areaManager.getStartpoint();
            String[] dataStartPoint = startpoint.split(":");
            int dataStartRow = Integer.parseInt(dataStartPoint[1]) + startPoint.y + 1;

			floatAreaCellsList.forEach((k, v) -> {
				int floatAreaIndex = floatAreaIndexObj.getAndIncrement();
				// 根据vMap得出这一块浮动区域有几行数据
				int dataSize = (int) v.stream().filter(eCell -> Objects.nonNull(eCell.getValue())).count();
				if (dataSize == 0) return;
				String[] rowCol = k.split(":");
				int floatRowStart = dataStartRow + Integer.parseInt(rowCol[0]);
				int floatRowEnd = floatRowStart + (dataSize - 1);
				floatRowRange.put(floatAreaIndex, floatRowStart + "~" + floatRowEnd);
			});
		});
		getFloatRowRangeMap().put(templateId, floatRowRange);
	}

    /**
     * 获取数据行和列，并根据displaytype放置到excel里面
     */
    private void setShowDimNameAndNumberInfo(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
		// 两个都放置一下，其实只会有一个为true
        boolean showDimName = request.isShowDimName();
        // Only one display is applied, in the order number, then name and number, then name; with
        // none set the headers are left as rendered. The workbook is handed to the processor
        // first.
        boolean showDimNumber = request.isShowDimNumber();
		boolean showDimNameNumber = request.isShowDimNameNumber();
		// 按报表类型调整
        if(abstractReportPlugin instanceof POIDynamicReportProcess){
            POIDynamicReportProcess POIDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            POIDynamicReportProcess.setWorkbook(spreadContainer.getWorkbook());
            if(showDimNumber){
                POIDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
            }else if(showDimNameNumber){
				POIDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
            }else if(showDimName){
                POIDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
            }
        }else if(abstractReportPlugin instanceof POIFixReportProcess){
            POIFixReportProcess POIFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
            POIFixReportProcess.setWorkbook(spreadContainer.getWorkbook());
            if(showDimNumber){
				POIFixReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
            }else if(showDimNameNumber){
				POIFixReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
            }else if(showDimName){
                POIFixReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
            }
        }
    }

    /**
     * 动态报表根据请求中的isShowEmptyRow、isShowEmptyCol隐藏或显示空行空列
     */
	private void setIsShowEmptyRowAndCol(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
		// Hides empty rows and columns as the request asks, then rebuilds the headers for number
		// or name-and-number display; setShowDimNameAndNumberInfo runs right after and applies the
		// display choice again.
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            poiDynamicReportProcess.setWorkbook(spreadContainer.getWorkbook());
            poiDynamicReportProcess.hideShowEmptyRows(request.isShowEmptyRow());
            poiDynamicReportProcess.hideShowEmptyCols(request.isShowEmptyCol());
			if (request.isShowDimNumber()) {
				poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
			} else if (request.isShowDimNameNumber()) {
				poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
			}
		}
    }

	/**
	 * Writes the top-left value of each merged region into every existing cell of that region,
	 * then removes all merged regions. Example: B2:C3 holding "Total" puts "Total" into each
	 * existing cell of the four. Regions with a blank or missing top-left cell are not filled but
	 * are still unmerged, and cells that do not exist are not created.
	 */
	private void divideCell(Workbook workbook, String sheetName) {
		Sheet sheetAt = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
		List<CellRangeAddress> mergedRegions = sheetAt.getMergedRegions();
        // All indexes are collected first so that every region is removed in one call after
        // filling; removing one at a time would shift the indexes of the rest.
        Set<Integer> removeIndex = new HashSet<>(16);
        for(int i = 0; i < mergedRegions.size(); i++){
            removeIndex.add(i);
        }
        for (CellRangeAddress mergedRegion : mergedRegions) {
			int firstRow = mergedRegion.getFirstRow();
            int lastRow = mergedRegion.getLastRow();
            int firstColumn = mergedRegion.getFirstColumn();
            int lastColumn = mergedRegion.getLastColumn();

			// 获取合并区域的值
			Row row = sheetAt.getRow(firstRow);
            if (row == null) continue;
			Cell cell = row.getCell(firstColumn);
            if(cell == null) continue;
			Object cellValue = POIHelper.getCellValue(cell);
            if (cellValue == null || StringUtils.isBlank(cellValue.toString())) continue;
			for (int i = firstRow; i <= lastRow; i++) {
				for (int j = firstColumn; j <= lastColumn; j++) {
					Row targetRow = sheetAt.getRow(i);
                    if (targetRow == null) continue;
					Cell targetCell = targetRow.getCell(j);
                    if (targetCell == null) continue;
					POIHelper.setCellValue((XSSFSheet) sheetAt,i,j,cellValue);
				}
			}
		}
		// 取消合并
        sheetAt.removeMergedRegions(removeIndex);
	}

	/**
	 * Inserts two rows at the top of the sheet: dimension names in row 0 and member names in row
	 * 1, one column per page dimension, left aligned. Everything below moves down two rows,
	 * including merged regions, a freeze pane and pictures. Only the first member of each page
	 * dimension is written.
	 */
	private void includePageDim(Workbook workbook, String sheetName, ITemplateModel templateModel, List<IPageDimensionEntry> pagemembentry, long orgViewId, IModelCacheHelper modelCacheHelper) {
		// 放置到excel里面
		Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
		// 获取sheet对象，根据sheetname
		Sheet sheet = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
		CellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.LEFT);

        // Taken before the shift so the shift covers exactly the existing rows.
        int lastRowNum = sheet.getLastRowNum();

        //合并区域下移两行
		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        // Regions are removed before shifting and added back two rows lower afterwards; regions of
        // a single cell are not added back.
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);
        Set<Integer> deleteIndex = new HashSet<>(16);
        for(int i = 0 ; i < mergedRegions.size(); i++){
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            if(!(cellAddresses.getFirstColumn() == cellAddresses.getLastColumn() && cellAddresses.getFirstRow() == cellAddresses.getLastRow())){
                //点 合并区域不处理
                cellAddresses.setFirstRow(cellAddresses.getFirstRow() + 2);
                cellAddresses.setLastRow(cellAddresses.getLastRow() + 2);
                newMergedRegions.add(cellAddresses);
            }
        }
        //清除旧合并区域
		sheet.removeMergedRegions(deleteIndex);
        //整体下移2行
		sheet.shiftRows(0, lastRowNum, 2);
        //新合并区域
		for (CellRangeAddress mergedRegion : newMergedRegions) {
			sheet.addMergedRegion(mergedRegion);
		}

        //冻结窗格下移两行
		PaneInformation paneInformation = sheet.getPaneInformation();
        // Only a freeze pane is recreated two rows lower; a split pane is left unchanged.
        if(paneInformation != null){
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if(freezePane){
                sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition + 2, paneInformation.getVerticalSplitLeftColumn(), paneInformation.getHorizontalSplitTopRow() + 2);
            }
        }

		//图片下移两行
        Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
        // Process each shape in the Drawing
		if (pictureDrawing != null) {
			// Only XSSF pictures are moved; other shapes keep their anchors.
			for (Shape shape : pictureDrawing) {
				if (shape instanceof XSSFPicture) {
					XSSFPicture xssfPicture = (XSSFPicture) shape;
					XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();
					clientAnchor.setRow1(clientAnchor.getRow1() + 2);
					clientAnchor.setRow2(clientAnchor.getRow2() + 2);
				}
			}
		}

		// 处理excel上-维度和维度成员，行
		Row dimRow = sheet.getRow(0);
        // After the shift these rows are normally empty, so they are created when absent.
        if (dimRow == null) {
            dimRow = sheet.createRow(0);
        }
		Row memberRow = sheet.getRow(1);
        if (memberRow == null) {
            memberRow = sheet.createRow(1);
        }
		// Row height is in twentieths of a point, so 300 is 15 points.
		dimRow.setHeight((short) (10 * 30));
        memberRow.setHeight((short) (10 * 30));

		//处理excel列
        for (int i = 0; i < pagemembentry.size(); i++) {
            // Column i holds the i-th page dimension.
            IPageDimensionEntry pageDimensionEntry = pagemembentry.get(i);
            IDimension dimension = pageDimensionEntry.getDimension();
			List<IDimensionMember> members = pageDimensionEntry.getMembers();
			// 目前导出每个维度只能有一个成员
			IDimensionMember dimensionMember = members.get(0);
			Cell cell = dimRow.createCell(i);
			// A dimension missing from the model cache gets an empty name.
			Dimension cachedDimension = modelCacheHelper.getDimension(dimension.getNumber());
			cell.setCellValue(cachedDimension == null ? "" : cachedDimension.getName());
			cell.setCellStyle(cellStyle);

			Cell memberCell = memberRow.createCell(i);
			memberCell.setCellStyle(cellStyle);
			// 组织维度按导出使用的组织视图取成员
			Member member = modelCacheHelper.getMember(dimension.getNumber(), dimemsionViews.get(dimension.getNumber()), dimensionMember.getNumber());
        	// The entity member is looked up again in the export's organisation view, replacing
        	// the lookup through the template's view.
        	if(StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())){
                member = modelCacheHelper.getMember(dimension.getNumber(), orgViewId, dimensionMember.getNumber());
            }
			memberCell.setCellValue(member == null ? "" : member.getName());
        }
	}

	/**
	 * Writes the workbook to a file through ImportAndExportUtil, sends the url to the client as a
	 * download, and marks the record finished with that url. An IOException marks the record
	 * failed and is rethrown as a KDException. The workbook is always closed, and a streaming
	 * workbook's temp files are removed first.
	 */
	public void downloadWorkBook(Workbook workbook, String fileName) {
		if (workbook == null) {
			return;
		}
		try {
			String url = ImportAndExportUtil.writeFile(workbook, fileName, 172800);
			this.formView.getService(IClientViewProxy.class).addAction("download", url);
			String exportfileid = this.formView.getPageCache().get(EXPORTFILE_ID);
			updateExportFileStatus(exportfileid,url,ExportFileStatusEnum.EXPORT_END.getIndex());

		} catch (IOException ex) {
			String exportfileid = this.formView.getPageCache().get(EXPORTFILE_ID);
			updateExportFileStatus(exportfileid,null,ExportFileStatusEnum.EXPORT_FAIL.getIndex());
			throw new KDException(ex.getMessage());
        } finally {
			try {
				if(workbook instanceof SXSSFWorkbook){
					SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook) workbook;
					deleteSXSStempFile(sxssfWorkbook);
				}
				workbook.close();
			} catch (IOException ex) {
				log.error(ex);
            }
        }

    }

    /**
     * 删除系统生成的临时文件
     */
	public void deleteSXSStempFile(SXSSFWorkbook workbook) {
		// Removes the temporary files that back a streaming workbook's flushed rows.
		workbook.dispose();
    }

	/**
	 * Stores the status, and the url only when non-blank, so passing null keeps an earlier url.
	 * The finished status also sets progress to 100%. Without an id or record nothing happens.
	 */
	private void updateExportFileStatus(String exportfileid,String url,String status){
        if (StringUtils.isNotEmpty(exportfileid)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportfileid, "eb_exportfilelist");
            if (dynamicObject != null) {
				if(StringUtils.isNotBlank(url)) {
				    dynamicObject.set("url", url);
                }
                dynamicObject.set("status", status);
				if(ExportFileStatusEnum.EXPORT_END.getIndex().equals(status)) {
				    dynamicObject.set("progress", "100%");
                }
                SaveServiceHelper.update(dynamicObject);
            }
        }
    }

	/**
	 * Blank progress is not saved, so an earlier value stays.
	 */
	private void updateExportFileProgress(String exportfileid,String progress){
        if (StringUtils.isNotEmpty(exportfileid)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportfileid, "eb_exportfilelist");
            if (dynamicObject != null) {
                if (StringUtils.isNotBlank(progress)) {
                    dynamicObject.set("progress", progress);
                    SaveServiceHelper.update(dynamicObject);
                }
            }
        }
    }

	/**
	 * Each call adds ratio × 100 / totalSize to the running percentage and caps it at 99. A plain
	 * export of four reports gives 25%, 50%, 75% and then 99%. With four organisations of two
	 * reports each, every call adds 12.5; DecimalFormat rounds half to even, so the first shows
	 * "12%". A zero total returns "0%" without changing the running value.
	 */
	public String getRatio(Integer requestIndex, Integer totalSize) {
        DecimalFormat df = new DecimalFormat("0");
        if (!(totalSize == 0)) {
            currentRatio = currentRatio + (float) ( (1.0/ totalSize) * ratio) * 100;
            if (currentRatio > 99) {
                currentRatio = 99;
            }
            return df.format(currentRatio) + "%";
        } else {
            return "0%";
        }
    }

	/**
     * 将workbook装入zip流中
     */
	public void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
		// The whole workbook is written into a byte array first and then copied in 1 KB chunks
		// into a new entry named excelFileName plus ".xlsx". A second entry with the same name
		// makes ZipOutputStream throw, which ends up as a KDException like any other write
		// failure.
		try {
            byte[] buf = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            out.flush();
			zipOutputStream.putNextEntry(new ZipEntry(excelFileName + ".xlsx"));
            ByteArrayInputStream inStream = new ByteArrayInputStream(out.toByteArray());
            int len;
            while ((len = inStream.read(buf)) > 0) {
                zipOutputStream.write(buf, 0, len);
            }
            zipOutputStream.closeEntry();
            inStream.close();
            out.close();
        } catch (IOException e) {
			log.error(e);
			throw new KDException(e.getMessage());
        }

    }

	/**
	 * Stores the finished zip in the temporary file cache with a timeout of 10000, registers it
	 * for the temp file check, sends the download action and marks the record finished. Any
	 * failure only marks the record failed; no exception reaches the caller. The byte stream is
	 * closed in every case.
	 */
	private void downWorkBook(ByteArrayOutputStream outStream, String fileName) {
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream, 10000);
			ImportAndExportUtil.addTempFileCheck(url, "epm_model", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
            formView.getService(IClientViewProxy.class).addAction("download", url);
			String exportfileid = this.formView.getPageCache().get(EXPORTFILE_ID);
			updateExportFileStatus(exportfileid,url,ExportFileStatusEnum.EXPORT_END.getIndex());

		} catch (Exception exception) {
			String exportfileid = this.formView.getPageCache().get(EXPORTFILE_ID);
			updateExportFileStatus(exportfileid, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
		} finally {
			try {
				outStream.close();
			} catch (IOException ex) {
				log.error("epm-eb:exportdata");
				log.error(ex);
			}
		}
	}

	/**
	 * Zips each workbook under its first sheet's name, so two workbooks whose first sheets share a
	 * name cannot both be added. A zipping failure becomes a KDBizException. The streams are
	 * closed before the bytes are read, so the archive is complete. The upload then works like
	 * downWorkBook: failures only mark the record failed.
	 */
	private void zipDownloadWorkBook(List<Workbook> workbooks, String fileName) {
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(workbooks)) {
			return;
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);

		try {
			for (Workbook workbook : workbooks) {
				zipWorkBook(zipOutputStream, workbook, workbook.getSheetName(0));
			}
		} catch (Exception exception) {
			log.error("epm-eb:exportdata");
			log.error(exception);
			throw new KDBizException("system is error, please call manager." + exception.getMessage());

		} finally {
			try {
				outStream.close();
				zipOutputStream.close();
			} catch (IOException ex) {
				log.error("epm-eb:exportdata");
				log.error(ex);
			}
		}
		try {
			int timeout = 10000;
			ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream, timeout);
			ImportAndExportUtil.addTempFileCheck(url, "epm_model", ApplicationTypeEnum.BGMD.getAppnum(), timeout);
			formView.getService(IClientViewProxy.class).addAction("download", url);
			String exportfileid = this.formView.getPageCache().get(EXPORTFILE_ID);
			updateExportFileStatus(exportfileid,url,ExportFileStatusEnum.EXPORT_END.getIndex());
		} catch (Exception exception) {
			String exportfileid = this.formView.getPageCache().get(EXPORTFILE_ID);
			updateExportFileStatus(exportfileid,null,ExportFileStatusEnum.EXPORT_FAIL.getIndex());
		}
	}

	public DynamicObject queryTemplateDynamicObj(Long templateId) {
		// Only these fields are loaded; buildTemplateModel reads them, including the model,
		// catalog, dataset and business model references.
		String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isrelation,dimrelationinfo,dimrelationinfo2,data,varbaseforeb";
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(
                "eb_templateentity", selectFields,
                new QFilter("id", "=", templateId).toArray());
        return dyna;
    }

	/**
	 * Builds a template model from the loaded row. Base info is copied into a BgTemplate, and
	 * dimension relations come from the fbasedataid_id of each dimrelationinfo2 entry.
	 * varbaseforeb also goes into the page cache. Stored JSON in data is parsed; with no JSON an
	 * empty model of the template type is created. A positive entity view is applied only when the
	 * template has an entity page dimension. Fixed templates have their float members prepared
	 * through a FixSpreadManager.
	 */
	@SuppressWarnings("unchecked")
    public ITemplateModel buildTemplateModel(DynamicObject dyna,IPageCache pageCache,Long entityViewId) {
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        DynamicObjectCollection dimrelationinfos = dyna
                .getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = dimrelationinfos.stream()
                .map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
		pageCache.put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel.id");
        templateBaseInfo.setBizModel(busModelId);
        ITemplateModel templateModel = null;
		String data = dyna.getString("data");
        if (!StringUtils.isEmpty(data)) {
            // 解析已保存的模板数据
			templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            // 按模板类型创建模板
			templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }
        // 放入模板基本信息
        if (templateModel != null) {
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            if(IDUtils.isNotEmptyLong(entityViewId)){
                long currentEntityViewId = entityViewId;
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry ->
                        SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())
                ).findFirst();
                if (currentEntityViewId > 0 && optional.isPresent()) {
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }

			if (templateModel instanceof FixTemplateModel) {

                FixSpreadManager fixSpreadManager = new FixSpreadManager();
                fixSpreadManager.initModelObj(templateModel);
                fixSpreadManager.getMembersWithFloat((FixTemplateModel) templateModel);
            }
        }
        return templateModel;
    }

	/**
     * 设置默认视图以外的视图成员到模板
     *
     * @param defaultDimMemberMap 维度编码-成员编码 映射
     * @param templateModel 模板
     * @return 重新设置过pagemembentry的templateModel
     */
	public ITemplateModel setDefaultPageDimMapToTemplateModel(Map<String, String> defaultDimMemberMap, ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        // Applies the request's dimension-to-member-number map to the template's page dimensions,
        // in place, and returns the same object. Viewpoint dimensions and members not found are
        // skipped. A member is looked up through the template's view for that dimension when one
        // is set. An existing page entry has its members replaced by this one member; otherwise a
        // new entry is added. Example: Period holding M12 and a map entry Period→M01 leave Period
        // with only M01.
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
		Set<String> viewPointMemnerEntry = viewpointmembentry.stream().map((x)->x.getDimension().getNumber()).collect(Collectors.toSet());
        if(defaultDimMemberMap != null && !defaultDimMemberMap.isEmpty()){
            for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(viewPointMemnerEntry) && viewPointMemnerEntry.contains(entry.getKey())) {
                    continue;
                }
                Long dimViewId = templateModel.getDimemsionViews().get(entry.getKey());
                Member member;
                if (IDUtils.isNotEmptyLong(dimViewId)) {
                    member = modelCacheHelper.getMember(entry.getKey(), dimViewId, entry.getValue());
                } else {
                    member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
                }

                if(member == null){
                    continue;
                }
               IPageDimensionEntry pageDimensionEntry =  new DefaultPageDimensionEntry();
               DefaultDimension defaultDimension = new DefaultDimension();
               defaultDimension.setNumber(entry.getKey());
               pageDimensionEntry.setDimension(defaultDimension);
               IDimensionMember dimensionMember = new DefaultDimMember();
               dimensionMember.setId(member.getId());
               dimensionMember.setNumber(member.getNumber());
               pageDimensionEntry.addOneMember(dimensionMember);

               boolean flag = false;

                for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                    if (StringUtils.equals(dimensionEntry.getDimension().getNumber(), entry.getKey())) {
                        dimensionEntry.getMembers().clear();
                        dimensionEntry.addOneMember(dimensionMember);
                        flag = true;
                        break;
                    }
                }
                if(!flag){
                    templateModel.addPagemembentry(pageDimensionEntry);
                }
            }
        }
        return templateModel;
    }


    /**
     * Reports 100% through updatePrecent, then stamps the record's modify date with a direct SQL
     * update on t_eb_exportfilelist and removes the "exportprocess_" cache entry for this file id.
     * These steps run after success and after failure alike, because execute calls this from its
     * finally block.
     */
    protected void afterExecute(String fErrorMsg, String exportfileid) {
        // 更新到执行完成
        this.updatePrecent(100, ResManager.loadKDString("执行完成", "BgmReportImportDataTask_1", "epm-eb-formplugin", new Object[0]), null);

        if (StringUtils.isNotEmpty(exportfileid)) {
            DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? where fid = ?", new Object[]{ TimeServiceHelper.now(), IDUtils.toLong(exportfileid)});
            // 清除掉每个导出文件的状态缓存
            Cache.get().remove("exportprocess_" + exportfileid);
        }
    }

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public void setPageCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	/**
	 * Keeps the passed list itself, so exportByOrg's clear and add affect the caller's list too.
	 */
	public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
		this.exportDataRequests = exportDataRequests;
	}

	/**
	 * Created on first use; maps template id to float area index to a 'start~end' row range filled
	 * by buildFloatAreaRow.
	 */
	public Map<Long,Map<Integer,String>> getFloatRowRangeMap() {
		if(floatRowRangeMap == null) floatRowRangeMap = new HashMap<>(16);
		return floatRowRangeMap;
	}

	/**
	 * Entry point for a run started from an open page. It does nothing for a null map. It takes
	 * the requests and merge mode from the map and finds the initiating view in the current
	 * session by pageId. It then registers a PageCache for that page id on the view as this
	 * command's page cache before running execute.
	 */
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		if(map == null) return;
		Object exportDataRequestListStr = map.get("exportDataRequestList");
		if (exportDataRequestListStr != null) {
			List<ReportExportDataRequest> exportDataRequestList = SerializationUtils.fromJsonStringToList(exportDataRequestListStr.toString(), ReportExportDataRequest.class);
			this.setExportDataRequests(exportDataRequestList);
		}

		// 取发起导出的页面，并为其创建页面缓存
		String pageId = (String) map.get("pageId");

		IFormView view = SessionManager.getCurrent().getView(pageId);

		// The export file id and the context keys are read and written through this cache for the
		// rest of the run.
		IPageCache pageCache = new PageCache(pageId);
		view.addService(IPageCache.class, pageCache);
		this.setFormView(view);
		this.setPageCache(pageCache);

		Object exportType = map.get("exportType");
		if (exportType != null) {
			this.exportType = exportType.toString();
		}
		this.execute();
	}

	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

}
