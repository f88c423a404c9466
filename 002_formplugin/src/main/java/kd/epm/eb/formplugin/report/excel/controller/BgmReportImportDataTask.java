/*
 * Runs an Excel data import as a scheduled background job. The public execute copies the caller's
 * parameters into the custom params of a form view built by POIExportCommand and puts the uploaded
 * file URL list into that view's page cache; the private getters later read those values back when
 * the import managers are built. The import itself runs on a separate pool thread under a static
 * lock that admits one import at a time in this JVM, bounded by a timeout, while a record in
 * eb_exportfilelist and a cache heartbeat key track it. The result map or error message is sent
 * back as custom data, then progress is set to 100.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.domain.ImportBaseManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportErrorManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportManager;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

public class  BgmReportImportDataTask extends AbstractTask {


	private static final Log log = LogFactory.getLog(BgmReportImportDataTask.class);
	/**
	 * Formats the heartbeat timestamp written by updateCache; as an instance field each task has
	 * its own formatter.
	 */
	public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Page cache keys; errorFileId holds the id of the record saved by saveImportLogEntry, and
	 * both values are copied into the result map on failure.
	 */
	private static final String errorFileUrl = "errorFileUrl";
	private static final String errorFileId = "errorFileId";
	private static final String MODEL_ID = "modelId";
	private static final String CURRENT_ENTITY_ID = "currentEntityId";

	private static final String CURRENT_PERIOD_ID = "currentPeriodId";
	private static final String CURRENT_VERSION_ID = "currentVersionId";
	private static final String CURRENT_DATATYPE_ID = "currentDataTypeId";
	private static final String CURRENT_ENTITY_VIEW_ID = "currentEntityViewId";
	private static final String CURRENT_TEMPLATE_NUMBER = "currentTemplateNumber";
	private static final String CURRENT_TEMPLATE_PROCESS_ID = "current_taskp";
	private static final String CURRENT_TEMPLATE_TASK_PROCESS_ID = "current_task";
	private static final String FILEURL = "fileUrl";
	private static final String IMPORT_TYPE = "importType";
	private static final String PROCESS_TYPE = "processtype";
	private static final String PROCESS_ID = "processId";
	private static final String SUCCESS = "success";


	private static final String TASKPROCESS_ID = "taskprocessId";



	/**
	 * Filled as a side effect of getProcessType.
	 */
	private String processType;
	private IFormView formView;
	private IPageCache pageCache;
	/**
	 * Default limits, replaced by the optional "timeout", "maxfile", "maxsheet" and "maxcell"
	 * parameters and handed to ImportBaseManager; the timeout is in seconds, so 5 * 60 gives 300.
	 */
	private Long timeoutSeconds = 5 * 60L;
	private int maxFileCount = 1;
	private int maxSheetCount = 300;
	private int maxCellCount = 3000000;
	/**
	 * Time of the last heartbeat write; null until the first progress update.
	 */
	private Date lastUpdate;

	@Override
	public MessageHandler getMessageHandle() {
		return null;
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
		// With no parameters the task ends without progress, custom data or a log record.
		if (customParams == null){
			return;
		}

		POIExportCommand poiExportCommand = new POIExportCommand();
		// The form view only serves as a holder for the parameters and page cache that the getters
		// and ImportBaseManager read later.
		IFormView formView = poiExportCommand.initFormView();
		FormShowParameter formShowParameter = formView.getFormShowParameter();
		// The import type is stored as received; getImportType later deserializes it from a Base64
		// string.
		formShowParameter.setCustomParam(IMPORT_TYPE, customParams.get(IMPORT_TYPE));
		formShowParameter.setCustomParam(CURRENT_ENTITY_ID, customParams.get(CURRENT_ENTITY_ID));
		formShowParameter.setCustomParam(CURRENT_PERIOD_ID, customParams.get(CURRENT_PERIOD_ID));
		formShowParameter.setCustomParam(CURRENT_VERSION_ID, customParams.get(CURRENT_VERSION_ID));
		formShowParameter.setCustomParam(CURRENT_DATATYPE_ID, customParams.get(CURRENT_DATATYPE_ID));
		formShowParameter.setCustomParam(MODEL_ID, customParams.get(MODEL_ID));
		formShowParameter.setCustomParam("bizRange", customParams.get("bizRange"));
		formShowParameter.setCustomParam("schemeId", customParams.get("schemeId"));
		formShowParameter.setCustomParam(CURRENT_TEMPLATE_NUMBER, customParams.get(CURRENT_TEMPLATE_NUMBER));
		formShowParameter.setCustomParam(CURRENT_TEMPLATE_PROCESS_ID, customParams.get(CURRENT_TEMPLATE_PROCESS_ID));
		formShowParameter.setCustomParam(CURRENT_TEMPLATE_TASK_PROCESS_ID, customParams.get(CURRENT_TEMPLATE_TASK_PROCESS_ID));
		formShowParameter.setCustomParam("filterCache", customParams.get("filterCache"));
		Object userRole = customParams.get("userRole");
		formShowParameter.setCustomParam("userRole", userRole);
		formShowParameter.setCustomParam(CURRENT_ENTITY_VIEW_ID, customParams.get(CURRENT_ENTITY_VIEW_ID));
		formShowParameter.setCustomParam("defaultPageDimMap", customParams.get("defaultPageDimMap"));
		formShowParameter.setCustomParam(PROCESS_TYPE, customParams.get(PROCESS_TYPE));



		formShowParameter.setCustomParam(PROCESS_ID, customParams.get(PROCESS_ID));
		formShowParameter.setCustomParam(TASKPROCESS_ID, customParams.get(TASKPROCESS_ID));
		// Cached only after every parameter has been set, so the cached copy carries all of them.
		formView.cacheFormShowParameter();
		this.formView = formView;
		this.pageCache = formView.getPageCache();
		// The value must be a String (a JSON list of URLs); any other type throws
		// ClassCastException here.
		pageCache.put(FILEURL, (String) customParams.get(FILEURL));

		Object timeout = customParams.get("timeout");
		// These parses run outside the try in the private execute, so non-numeric text throws
		// NumberFormatException straight out of this method; for example "600" sets a 600 second
		// timeout.
		if (timeout != null){
			this.timeoutSeconds = Long.valueOf(timeout.toString());
		}
		Object maxfile = customParams.get("maxfile");
		if (maxfile != null){
			this.maxFileCount = Integer.parseInt(maxfile.toString());
		}
		Object maxsheet =  customParams.get("maxsheet");
		if (maxsheet != null){
			this.maxSheetCount = Integer.parseInt(maxsheet.toString());
		}
		Object maxcell = customParams.get("maxcell");
		if (maxcell != null){
			this.maxCellCount = Integer.parseInt(maxcell.toString());
		}
		this.execute();
	}

	/**
	 * Saves an import log record with status IMPORT_ING and puts its generated id in the page
	 * cache under errorFileId; it must run before the first updatePrecent, because updateCache and
	 * the final status update key on that id.
	 */
	private void saveImportLogEntry(){
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
		String fileName = ResManager.loadKDString("导入日志","BgmReportImportDataTask_2","epm-eb-formplugin");
		dy.set("model", getModelId());
		dy.set("fileName", fileName);
		dy.set("creater", UserUtils.getUserId());
		dy.set("createdate", TimeServiceHelper.now());
		dy.set("downloadcount", 0);
		dy.set("status", ExportFileStatusEnum.IMPORT_ING.getIndex());
		dy.set("filetype", '2');
		dy.set("modifier", UserUtils.getUserId());
		dy.set("modifydate", TimeServiceHelper.now());
		Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
		pageCache.put(errorFileId, ((DynamicObject)save[0]).getString("id"));
	}

    /**
     * An empty message reports only the percentage; either way the heartbeat may be refreshed.
     */
    public void updatePrecent(int process, String message, Map<String, Object> customData){
		if (StringUtils.isNotEmpty(message)){
			this.feedbackProgress(process, message, customData);
		}else {
			this.feedbackProgress(process);
		}
		updateCache();
	}

	/**
	 * Writes "importprocess_<id>" with the current time and a two day expiry, at most once per
	 * five minutes. Example: first write at 10:00, a call at 10:04 is skipped, a call at 10:06
	 * writes again and moves lastUpdate to 10:06.
	 */
	private void updateCache()
	{
		String exportFileId = this.formView.getPageCache().get(errorFileId);

		//更新缓存，避免缓存过期
		if (lastUpdate == null){
			lastUpdate = TimeServiceHelper.now();
			Cache.get().set("importprocess_" + exportFileId, simpleDateFormat.format(TimeServiceHelper.now()), 2, TimeUnit.DAYS);
		}else {
			Date nextUpdate = DateUtils.addMinutes(lastUpdate, 5);
			Date now = TimeServiceHelper.now();
			if (nextUpdate.compareTo(now) < 0){
				Cache.get().set("importprocess_" + exportFileId, simpleDateFormat.format(TimeServiceHelper.now()), 2, TimeUnit.DAYS);
				lastUpdate = now;
			}

		}

	}

	/**
	 * Static, so it is shared by every task instance in the JVM; it is only taken with tryLock, so
	 * a second import fails at once instead of waiting.
	 */
	public static ReentrantLock reentrantLock = new ReentrantLock(true);


	/**
	 * Writes an operation log entry with an empty description; it is called before the lock check,
	 * so rejected imports are logged too.
	 */
	private void writeHandleLog() {
		String opName = ResManager.loadKDString("导入数据","BgmReportImportDataTask_005","epm-eb-formplugin");
		String opDescription = "";
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,opDescription,ApplicationTypeEnum.BGM.getAppnum(), "epm_import");
		OperationLogUtil.log(logInfo);
	}

	private void execute() {
		writeHandleLog();
		Map<String, Object> returnDataMap = new HashMap<>(16);
		boolean isSuccess = true;
		// Taken before the try so that finally knows whether to unlock; unlocking a lock not held
		// would throw IllegalMonitorStateException.
		boolean locked = reentrantLock.tryLock();

		try {
			log.info("import start");

			// Throwing inside the try sends a busy node through the failure branch below, so the
			// caller still gets an error map.
			if (!locked){
				String errorInfo = ResManager.loadKDString("此节点已存在导入数据任务，系统繁忙，请稍后再试。", "BgmReportImportDataPlugin_001", "epm-eb-formplugin");
				throw new KDBizException(errorInfo);
			}
			// Runs only after the lock is held; a rejected import has no errorFileId, so the
			// status update and heartbeat removal at the end are skipped.
			saveImportLogEntry();
			updatePrecent(0, ResManager.loadKDString("任务执行中，请耐心等待","BgmReportImportDataTask_0","epm-eb-formplugin"),null);
			// Exceptions inside the worker come back as a result with code "exception" and the
			// exception as data, so get returns normally for them. An Error is not caught there
			// and reaches get as an ExecutionException, whose message holds the Error's text, e.g.
			// "java.lang.OutOfMemoryError: Java heap space", which the heap-space check below maps
			// to the memory message.
			Future<ImportExcelResult> submit = EpmThreadPools.importDataThreadPool.submit(() -> {
				try {
					return handleImportData();
				}catch (Exception e1){
					ImportExcelResult result = new ImportExcelResult();
					result.setCode("exception");
					result.setData(e1);
					return result;
				}
			});

			try {
				// Blocks this thread for at most timeoutSeconds.
				ImportExcelResult importExcelResult = submit.get(timeoutSeconds, TimeUnit.SECONDS);

				if (importExcelResult.getData() instanceof Exception){
					// An IOException becomes the wrong-file-format message; any other exception is
					// rethrown into the outer catch.
					if (importExcelResult.getData() instanceof IOException){
						throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。", "BgmReportImportDataPlugin_51", "epm-eb-formplugin"));
					}else {
						throw (Exception) importExcelResult.getData();
					}
				}else if (importExcelResult.getData() instanceof Map){
					returnDataMap = (Map<String, Object>) importExcelResult.getData();
				}
			} catch (TimeoutException e) {
				// 超时
				submit.cancel(true);
				throw new KDBizException(ResManager.loadKDString("导入数据超时，请重新再试。","BgmReportImportDataPlugin_002", "epm-eb-formplugin"));
			}
		} catch (Exception e) {
			isSuccess = false;
			log.error(e);
			returnDataMap.put(SUCCESS, false);
			String message = e.getMessage();
			// Heap-space messages become the memory message; an empty message becomes a generic
			// one carrying the request trace id.
			if (StringUtils.isNotEmpty(message) && message.contains("Java heap space")){
				message = ResManager.loadKDString("操作失败：内存溢出，请检查配置","BgmReportImportDataTask_3","epm-eb-formplugin");
			}else if (StringUtils.isEmpty(message)){
				message = ResManager.loadResFormat("导入失败，请联系管理员【%1】","BgmReportImportDataTask_5","epm-eb-formplugin",RequestContext.get().getTraceId());
			}
			returnDataMap.put("errorMessage",message);
			returnDataMap.put(errorFileUrl, pageCache.get(errorFileUrl));
			returnDataMap.put(errorFileId, pageCache.get(errorFileId));
		} catch (OutOfMemoryError error){
			log.error(error);
			isSuccess = false;
			returnDataMap.put(SUCCESS, false);
			returnDataMap.put("errorMessage",ResManager.loadKDString("操作失败：内存溢出，请检查配置","BgmReportImportDataTask_3","epm-eb-formplugin"));
			returnDataMap.put(errorFileUrl, pageCache.get(errorFileUrl));
			returnDataMap.put(errorFileId, pageCache.get(errorFileId));
		}finally {
			if (locked){
				reentrantLock.unlock();
			}
		}

		// Custom data is sent before the 100 percent progress, so the result is available when
		// completion is reported.
		this.feedbackCustomdata(returnDataMap);
		updatePrecent(100, ResManager.loadKDString("执行完成","BgmReportImportDataTask_1","epm-eb-formplugin"),null);
		String exportFileId = this.formView.getPageCache().get(errorFileId);
		// Empty when the lock was not acquired or the log record was never saved.
		if (StringUtils.isNotEmpty(exportFileId)){
			if (!isSuccess) {
				// Only a failure updates the record here, via direct SQL, to IMPORT_FAIL with the
				// error message; success leaves the status as this method found it.
				DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,ferrormsg = ? where fid = ?", new Object[]{TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(), returnDataMap.get("errorMessage"), IDUtils.toLong(exportFileId)});
			}
			// The heartbeat key is removed on success and failure alike.
			Cache.get().remove("importprocess_" + exportFileId);
		}
	}

	private ReportImportTypeEnum getImportType() {
		FormShowParameter formShowParameter = this.formView.getFormShowParameter();
		Object importType = formShowParameter.getCustomParam(IMPORT_TYPE);
		// A missing import type defaults to IMPORT_BATCH.
		if (importType == null) {
            return ReportImportTypeEnum.IMPORT_BATCH;
        }
		return (ReportImportTypeEnum) SerializationUtils.deSerializeFromBase64(importType.toString());

	}

	private Long getCurrentEntityId(){
		FormShowParameter formShowParameter = this.formView.getFormShowParameter();
		Object currentEntityId = formShowParameter.getCustomParam(CURRENT_ENTITY_ID);
		return IDUtils.toLong(currentEntityId);
	}
	private Long getCurrentPeriodId(){
		FormShowParameter formShowParameter = this.formView.getFormShowParameter();
		Object currentPeriodId = formShowParameter.getCustomParam(CURRENT_PERIOD_ID);
		return IDUtils.toLong(currentPeriodId);
	}

	private Long getCurrentVersionId(){
		FormShowParameter formShowParameter = this.formView.getFormShowParameter();
		Object currentVersionId = formShowParameter.getCustomParam(CURRENT_VERSION_ID);
		return IDUtils.toLong(currentVersionId);
	}


	private Long getCurrentDataTypeId(){
		FormShowParameter formShowParameter = this.formView.getFormShowParameter();
		Object currentDataTypeId = formShowParameter.getCustomParam(CURRENT_DATATYPE_ID);
		return IDUtils.toLong(currentDataTypeId);
	}

	/**
	 * 0 means not resolved yet; a parameter of "0" or empty text leaves it 0, so the lookup
	 * repeats on every call, while e.g. "123" is parsed once and returned from then on.
	 */
	private Long modelId = 0L;
	public Long getModelId(){
		if (modelId != 0){
			return modelId ;
		}
		Object modelId = this.formView.getFormShowParameter().getCustomParam(MODEL_ID);
		if (modelId != null){
			String modelIdStr = modelId.toString();
			if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)){
				this.modelId = Long.valueOf(modelIdStr);
			}
		}
		return this.modelId;
	}

	private Long getSchemeBizRange(){
		Object bizRange = this.formView.getFormShowParameter().getCustomParam("bizRange");
		// A missing bizRange or schemeId yields 0.
		if (bizRange == null){
			return 0L;
		}
		return IDUtils.toLong(bizRange);
	}
	private Long getSchemeId(){
		Object schemeId = this.formView.getFormShowParameter().getCustomParam("schemeId");
		if (schemeId == null){
			return 0L;
		}
		return IDUtils.toLong(schemeId);
	}
	/**
	 * 初始化 ImportManager
	 * @return
	 */
	private ImportManager initImportManager(){
		// The file list is read first, so a missing upload throws before the base manager is
		// built.
		return new ImportManager(this.getImportStreamFromCache(pageCache), initImportBaseManager());
	}

	private ImportBaseManager initImportBaseManager(){
		ImportBaseManager importBaseManager = new ImportBaseManager();
		importBaseManager.setImportErrorManager(new ImportErrorManager());
		importBaseManager.setImportTypeEnum(this.getImportType());
		importBaseManager.setFormView(this.formView);
		importBaseManager.setCurrentPeriodId(this.getCurrentPeriodId());
		importBaseManager.setCurrentDataTypeId(this.getCurrentDataTypeId());
		importBaseManager.setCurrentVersionId(this.getCurrentVersionId());
		importBaseManager.setCurrentEntityId(this.getCurrentEntityId());
		importBaseManager.setCurrentEntityViewId(this.getCurrentEntityViewId());
		// getModelId fills the modelId field here, before the field is passed to
		// getModelCacheHelper below; reordering these calls would pass 0.
		importBaseManager.setModelId(this.getModelId());
		importBaseManager.setCurrentReportProcessId(this.getProcessId());
		importBaseManager.setTaskProcessId(this.getTaskProcessId());
		importBaseManager.setCurrentTemplateNumber(this.getCurrentTemplateNumber());
		importBaseManager.setModelCacheHelper(this.getModelCacheHelper(modelId));
		importBaseManager.setSchemeId(this.getSchemeId());
		importBaseManager.setSchemeBizRange(this.getSchemeBizRange());
		importBaseManager.setProcessType(this.getProcessType());
		// Gives the import code a reference back to this task, through which it can reach the
		// public methods such as updatePrecent.
		importBaseManager.setBgmReportImportDataTask(this);
		importBaseManager.setMaxFileCount(this.maxFileCount);
		importBaseManager.setMaxSheetCount(this.maxSheetCount);
		importBaseManager.setMaxCellCount(this.maxCellCount);
		return importBaseManager;
	}


	/**
	 * 处理导入数据
	 * @return 返回导入信息
	 */
	private ImportExcelResult handleImportData() {
		// Runs on the import pool thread, not the thread holding the lock.
		ImportManager importManager = this.initImportManager();
			// 执行导入操作
		return importManager.execute();
	}


	private IModelCacheHelper modelCacheHelper = null;
	/**
	 * Created once per task; later calls return the first helper and ignore the argument.
	 */
	private IModelCacheHelper getModelCacheHelper(Long modelId){
		if (modelCacheHelper == null){
			modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		}
		return modelCacheHelper;
	}
	private String getCurrentTemplateNumber(){
		FormShowParameter formShowParameter = this.formView.getFormShowParameter();
		Object currentTemplateNumber = formShowParameter.getCustomParam(CURRENT_TEMPLATE_NUMBER);
		if (currentTemplateNumber == null){
			return "";
		}
		return currentTemplateNumber.toString();
	}

	private Long getCurrentEntityViewId(){
		return IDUtils.toLong(this.formView.getFormShowParameter().getCustomParam(CURRENT_ENTITY_VIEW_ID));
	}

	private String getProcessType(){
		FormShowParameter formShowParameter = this.formView.getFormShowParameter();
		Object processtype = formShowParameter.getCustomParam(PROCESS_TYPE);
		// Also stores the value in processType; null becomes an empty string.
		this.processType = processtype == null ? "" : processtype.toString();
		return processType;
	}

	private Long getProcessId(){
		FormShowParameter formShowParameter = this.formView.getFormShowParameter();
		Object processId = formShowParameter.getCustomParam(PROCESS_ID);
		return IDUtils.toLong(processId);
	}

	private Long getTaskProcessId(){
		FormShowParameter formShowParameter = this.formView.getFormShowParameter();
		Object taskprocessId = formShowParameter.getCustomParam(TASKPROCESS_ID);
		return IDUtils.toLong(taskprocessId);
	}

	/**
	 * Parses the JSON URL list from the page cache, takes configKey and id from each URL's query
	 * string and loads the temp file content; for example "...?configKey=a&id=b" gives the map
	 * {configKey=a, id=b}. A query parameter without "=" makes p[1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public List<ImportExcelFileInfo> getImportStreamFromCache(IPageCache pageCache) {
		TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
		String fileUrl = pageCache.get(FILEURL);
		List<ImportExcelFileInfo> result = new ArrayList<>(16);
		// A null fileUrl leaves the list empty and ends in the upload-required error below, but an
		// empty JSON list returns the empty list at once without that error.
		if (fileUrl != null) {
			List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
			if (CollectionUtils.isEmpty(urls)) {
				return result;
			}

			try{
				Set<String> fileNames = new HashSet<>(16);

				int index = 0;
				for (String url : urls) {
					String[] reqParams = (new URL(url)).getQuery().split("&");

					Map<String, String> map = new HashMap<>(16);
					for (String param : reqParams) {
						String[] p = param.split("=");
						map.put(p[0], p[1]);
					}

					TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));

					InputStream inputStream = content.getInputStream();

					ImportExcelFileInfo importExcelFileInfo = new ImportExcelFileInfo();
					String filename = content.getFilename();


					// 同名文件追加序号区分
					if (fileNames.contains(content.getFilename())){

						importExcelFileInfo.setFileName(filename + "_" + index);
					}else {
						importExcelFileInfo.setFileName(filename);
						fileNames.add(filename);
					}
					importExcelFileInfo.setInputStream(inputStream);
					importExcelFileInfo.setLength(content.getLength());
					result.add(importExcelFileInfo);
					index++;
				}
			}catch (MalformedURLException e){
				log.error(e);
				throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请联系管理员。","BgmReportImportDataPlugin_52", "epm-eb-formplugin"));
			}

		}

		if (result.size() == 0){
			throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。","BgmReportImportDataPlugin_53", "epm-eb-formplugin"));
		}
		return result;
	}
}
