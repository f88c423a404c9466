/*
 * Builds one Excel workbook from several templates when the form is opened with the custom
 * parameter more set to 1. After new data is created, the templates named by templateIds are
 * loaded and the first becomes the base. The first sheet of every other template is merged into
 * the base spread JSON and the base SpreadManager, and the control is rebuilt from the result. One
 * BuildData task per template then runs on a small pool, shaping its own sheet: it inserts header
 * rows and columns, writes dimension members, groups, view and page dimension rows, and data range
 * addresses through the shared SpreadContainer. The main thread waits on a latch, rethrows any
 * recorded task failure, appends a dimension member sheet, exports the file and asks the client to
 * close the view.
 */
package kd.epm.eb.formplugin.templateImport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.template.model.SpreadDataModel;
import kd.epm.eb.common.dao.TaskPojo;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 模型树：导出模板时所在的界面，默认导出界面
 */
public class ExportTemplatePlugin extends AbstractFormPlugin {
	/**
	 * Template model read only by getMoreTemplateNumber, and only when isBcmTemplate is false.
	 */
	private ITemplateModel ebTemplateModel;
	/**
	 * Command channel to the template_spread control. Cell updates, row and column inserts,
	 * groups, styles, sheet adds and the export go through it, both from the main thread and from
	 * BuildData workers.
	 */
	private SpreadContainer spreadInvoker;
	/**
	 * Largest member count over all dimensions, raised in getDimMemberByModel. handleTwoReport
	 * sizes the dimension sheet as maxRow + 100 rows, so members must be loaded before that sheet
	 * is added.
	 */
	private int maxRow;
	/**
	 * Failure recorded by a BuildData task. It is volatile because workers write it and the main
	 * thread reads it after the latch wait. buildMoreTem resets it to null at the start of each
	 * run.
	 */
	private volatile Throwable buildError;
	private static final Log log = LogFactory.getLog(ExportTemplatePlugin.class);
	
	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		// Binds this view to the template_spread control. Every spread command sent later in this
		// class uses this container.
		spreadInvoker = new SpreadContainer(this.getView(), getSpreadKey());
		this.addSpreadService();
	}

	/**
	 * 给插件控件 xx 开启spread业务(树形界面中，入口是： 导出模板 按钮)
	 */
	private void addSpreadService() {
		// Registers a SpreadDataModel built on this plugin as the view's ISpreadAction service.
		this.getView().addService(ISpreadAction.class, new SpreadDataModel(this));
		
	}

	/**
	 * 导出模板界面中，单据头中的 spread 控件标识key
	 */
	private String getSpreadKey() {
		return "template_spread";
	}
	
	/**
	 * 创建新财务云单据[服务端]
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//bcm同步通用模板
		if(isBcm()){	
			//2、多张清单合并成一张
			String json = splitJason();
			// An empty result means no template was loaded. Returning here avoids rebuilding the
			// spread and starting worker tasks with no base template.
			if(StringUtils.isBlank(json))return;
			// The merged JSON must be in the control before buildMoreTem runs, because the worker
			// tasks address their sheets by index in that merged book.
			spreadInvoker.rebuildSpread(json);
			buildMoreTem();
		}
	}


	/**
	 * Returns the modelId custom parameter cast to Long, or 0 when it is absent. getDimension
	 * filters dimensions by this id.
	 */
	public Long getmodelId() {
		if(getView().getFormShowParameter().getCustomParam("modelId") != null){
			return (Long) getView().getFormShowParameter().getCustomParam("modelId");
		}
		return 0L;
	}
	
	/**
	 * 是否 BCM新模板 导出
	 */
	public boolean isBcm(){
		// True when the string form of the more parameter equals 1. This check decides whether the
		// multi-template export runs at all.
		if(getView().getFormShowParameter().getCustomParam("more").toString().equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * Base template of the merged export. splitJason sets it and replaces its RptData with the
	 * merged SpreadManager. Each BuildData deserializes its own copy from that RptData, and
	 * exportMoreFile names the file after this template.
	 */
	private TemplateModel baseTemplateModel = null;
	/**
	 * 
	 * 获取所有的清单，第一张清单做模板，把剩余所有的加到第一张隐藏的sheet中，并合并维度，生成模板spreadManager
	 */
	private String splitJason() {
		List<Long> templateIds = getTemplateIds();
		Map<Integer,TemplateModel> TempMap=new HashMap<>(16);
    	//主线程获取所有的清单
		getTempMap(templateIds,TempMap);
    	if(TempMap.size()==0){
    		return "";
    	}
    	//以第一张清单为模板,解析第一张json
    	baseTemplateModel = TempMap.entrySet().stream().findFirst().get().getValue();
    	String jason = baseTemplateModel.getRptSpreadJson();
    	
    	//构建新模板datamap
    	SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(StringUtils.isNotEmpty(baseTemplateModel.getRptData()) ?
                baseTemplateModel.getRptData() : baseTemplateModel.getData());
 		// RptSpreadJson has a six-character prefix before the Base64 text, the same base64 prefix
 		// this method adds to its own result. Stripping it, Base64-decoding and gunzipping gives
 		// the spread JSON whose sheets object is extended below.
 		String spreadjson = jason.substring(6);
		String ssjson=new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
		JSONObject object = JSONObject.parseObject(ssjson);
		JSONObject sheets=(JSONObject )object.get("sheets");
		for (Entry<Integer, TemplateModel> entry : TempMap.entrySet()) {
	        Integer value = entry.getKey();
	        if (value==0) {	//跳过第一张
				continue;
			}else {
				TemplateModel template_new = entry.getValue();
				//构建新模板datamap
		    	SpreadManager spreadManager_new = JsonSerializerUtil.toSpreadManager(StringUtils.isNotEmpty(template_new.getRptData()) ?
		    			template_new.getRptData() : template_new.getData());
		    	// Only sheet 0 of each extra template is appended, so the merged book gains one
		    	// sheet per additional template, in map iteration order.
		    	spreadManager.getBook().addSheet(spreadManager_new.getBook().getSheet(0));
				String jason_new = template_new.getRptSpreadJson();
		 		String spreadjson_new = jason_new.substring(6);
				String ssjson_new=new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson_new)));
				JSONObject object_new = JSONObject.parseObject(ssjson_new);
				JSONObject sheets_new=(JSONObject )object_new.get("sheets");
				// Takes the first sheet object of this template's JSON, renames it to the template
				// name and sets its index to the map key. For example, the third loaded template
				// gets index 2.
				JSONObject sheets_new1=(JSONObject )sheets_new.get(sheets_new.keySet().toArray()[0]);
				sheets_new1.put("name", template_new.getName());
				sheets_new1.put("index", value);
				// Adds the renamed sheet object to the base sheets object, keyed by template name.
				sheets.put(template_new.getName(), sheets_new.get(sheets_new.keySet().toArray()[0]));
			}
		}
		// sheetCount is the number of requested ids, and the first sheet is made the active one.
		object.put("sheetCount", templateIds.size());
		object.put("activeSheetIndex", 0);
		String pJson = JSONObject.toJSONString(object);
		// Encodes in the reverse order of the decode above: gzip the JSON, Base64 the bytes, then
		// prepend the base64 prefix.
		String encodedJson = new String(Base64.getEncoder().encode(GZIPUtils.compress(pJson)));
		// 设置新模板datamap
		baseTemplateModel.setRptData(SerializationUtils.serializeToBase64(spreadManager));
		return "base64" + encodedJson;
	}

	/**
	 * Loads all templates in one call and maps them to keys 0..n-1 in the order the load returns
	 * them. The raw loaded objects are also returned.
	 */
	private DynamicObject[] getTempMap(List<Long> templateId,Map<Integer,TemplateModel> TempMap) {
    	DynamicObject[] dynamicObjects = getListTemplateDynamicObject(templateId);
    	int i = 0;
		for (DynamicObject doc : dynamicObjects) {
			TemplateModel template = new TemplateModel();
			template.loadDynaObj2Model(doc);
			TempMap.put(i, template);
			i++;
		}
		return dynamicObjects;
	}
	
	/**
	 * 获取模板动态对象数组
	 */
	public DynamicObject[] getListTemplateDynamicObject(List<Long> ids) {
		// Bulk-loads eb_templateentity_bg objects for the given ids.
		return BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("eb_templateentity_bg"));
	}
	
	/**
	 * 获取所有多模板的id
	 */
	private List<Long> getTemplateIds() {
		// Unchecked cast of the templateIds custom parameter. Its size fixes the latch count, the
		// number of tasks and the index of the dimension sheet.
		Object templateIds=this.getView().getFormShowParameter().getCustomParam("templateIds");
		return (List<Long>) templateIds;
	}

	/**
	 * 主线程创建spreadManager后，开启子线程，批量数据处理
	 */
	private void buildMoreTem(){
		// Repeats the BCM check, so a call outside that path does nothing.
		if(!isBcm())return;
		buildError = null;
		// Captures the request context on the calling thread. Each task restores it in build
		// before it uses any service.
		RequestContext context = RequestContextCreator.createForThreadPool();
    	List<Long> templateIds = getTemplateIds();
    	// Optional page dimension domain. It is passed to every task and read per dimension key
    	// for the member number and name cells.
    	Object pageDomain = getView().getFormShowParameter().getCustomParam("pageDomain");
    	// The pool has 3 core threads and a maximum of processors + 1, but at least 3. With an
    	// unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads above the core size only
    	// when the queue is full, so tasks run on up to three threads.
    	int maximumPoolSize = Runtime.getRuntime().availableProcessors() + 1;
        if (maximumPoolSize < 3) {
            maximumPoolSize = 3;
        }
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(3, maximumPoolSize, 50L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);

        // The latch is counted down in BuildData.run's finally block, so a task that throws still
        // releases it and await cannot hang on a failed sheet. The failure is recorded, and export
        // stops after await.
        CountDownLatch count = new CountDownLatch(templateIds.size());
        
    	// Kept as the index of the dimension sheet, which comes after the template sheets
    	// 0..size-1.
    	int needToExportTemplateSize = templateIds.size();
        for(int i = 0;i<templateIds.size();i++){
        	Long templateId = templateIds.get(i);
        	// Each BuildData is constructed here on the calling thread, so its template load and
        	// SpreadManager copy finish before it is submitted. The loop index i becomes the
        	// task's sheet index j.
        	es.execute(new BuildData(count,context,templateId,i,baseTemplateModel,pageDomain != null ? (Map<String,Object>)pageDomain : null));
        }
        // shutdown only stops new submissions; completion is awaited through the latch.
        es.shutdown();
        try {
            count.await();
        }
        catch (InterruptedException ex) {
            log.error("budget-data-log : ",ex);
            Thread.currentThread().interrupt();
            // Restores the thread's interrupt flag before turning the interruption into a business
            // exception.
            throw new KDBizException(ex.getMessage());
        }
        // Any task failure stops the export once all tasks have finished. If several tasks failed,
        // the error that was written last is reported.
        if (buildError != null) {
            throw new KDBizException(buildError.getMessage());
        }
		
        //处理维度范围页
        handleTwoReport(needToExportTemplateSize);
		//导出文件
		exportMoreFile(baseTemplateModel);
	}

	/**
	 * 查询任务，访问所有数据，并发处理，主线程 等待所有子线程处理完成
	 *
	 */
	 class BuildData  implements Runnable {
	    /**
	     * Latch shared with buildMoreTem; it is counted down once in the finally block of run.
	     */
	    private CountDownLatch count = null;
	    private RequestContext context;
	    /**
	     * Freshly loaded model of this task's template. It supplies area ranges, dimensions, the
	     * template number and the data unit.
	     */
	    private TemplateModel moreTemplate;
	    /**
	     * Private copy of the merged base SpreadManager, so tasks do not share a Sheet model.
	     * Sheet j of this copy is this task's sheet.
	     */
	    private SpreadManager spreadManager;
	    /**
	     * Maps a dimension number to a map holding memberNumber and memberName, or is null when
	     * the view has no pageDomain.
	     */
	    private Map<String,Object> pageDimDomain;
	    /**
	     * Position of this task's template in templateIds and of its sheet in the merged book; it
	     * is passed with every spread command.
	     */
	    private int j;

	    public BuildData(CountDownLatch count, RequestContext context , Long templateId, int j, TemplateModel baseMoreTemplate,Map<String,Object> pageDimDomain) {
	        this.count = count;
	        this.context = context;
	        // Runs a database load on the thread that constructs the task.
	        this.moreTemplate = ExportTemplatePlugin.getTemplateModel(templateId);
	        this.j = j;
	        this.spreadManager = JsonSerializerUtil.toSpreadManager(StringUtils.isNotEmpty(baseMoreTemplate.getRptData()) ? baseMoreTemplate.getRptData() : baseMoreTemplate.getData());
	        this.pageDimDomain = pageDimDomain;
	    }

	    @Override
	    public void run() {
	        String threadId = this.toString();
	        long begin = System.nanoTime();
	        log.info("begin insertexcel- " + threadId);
	        try {
	            build();
	        }
	        catch (Throwable ex) {
	        	// Records the failure for the main thread, then rethrows it. The finally block
	        	// still releases the latch.
	        	log.error("buildData error:", ex);
	        	buildError = ex;
	        	throw ex;
	        }
	        finally {
	            count.countDown();
	            long use = System.nanoTime() - begin;
	            log.info("end save data - " + threadId + "; use = " + TimeUnit.NANOSECONDS.toMillis(use));
	        }
	    }

	    protected void build() {
	    	// Restores the captured request context on this pool thread before any service or view
	    	// call.
	    	RequestContextCreator.restoreForThreadPool(context);
	    	if(isBcm()) {
	    		
		    	// This task's sheet in its private book. Rows and columns inserted below change
		    	// both this model and, through spreadInvoker, the sheet in the client.
		    	Sheet moresheet = spreadManager.getBook().getSheet(j);
				//获取新的设置维度的区域，统计范围和维度
				Map<Integer,Map<String,String>> rangeRowDim = getMoreNewRangeRowDim(moreTemplate);
				// Builds one TaskPojo per area range. The array is serialized right after this,
				// before the row and column passes sort and shift it. Later steps deserialize that
				// snapshot to match shifted pojos to their original begins and to the area range
				// index.
				TaskPojo[] moreTaskPojoMessage_new = getMoreTaskPojoMessage_new(rangeRowDim);
		    	/**
		    	 * 为了第二次取 格子 数据区域 做准备
		    	 */
				 String serTaskMessage = SerializationUtils.serializeToBase64(moreTaskPojoMessage_new);
		    	/**
		    	 * 动数据区域：获取新的设置维度范围
		    	 */
		    	Map<String,Map<Integer,Integer>> groupMessage = new HashMap<>(16);
		    	//顺序处理一张sheet,先动的行，再动的列
		    	//1、是获取行和列开始的行列对应的统计，重组taskPojo,设置新的统计行列索引，方便插入数据
		    	insertDealRowAndCol(moreTaskPojoMessage_new,moresheet,groupMessage,true);
		    	//2、列操作和上面同样处理
		    	insertDealRowAndCol(moreTaskPojoMessage_new,moresheet,groupMessage,false);
		    	
		    	/**
		    	 * 行列头部维度 数据格式化
		    	 */
				//格式化行列头部维度
		    	setMoreCellValue_new(moreTaskPojoMessage_new,moresheet,serTaskMessage);
		    	
		    	
		    	/**
		    	 * 合并处理
		    	 */
		    	boolean isInsertThreeCol = setMoreGroup_new(groupMessage);
		    	
		    	/**
		    	 * 隐藏 其他维度 新的页面维度
		    	 */
		    	setMoreHideAndPageDimMessage_new(isInsertThreeCol,moreTaskPojoMessage_new,null,moresheet);
		    	/**
		    	 *  格式化 新的spread 新设置的数据区域
		    	 */
		    	getMoreDataRangeUpdata_new(moreTaskPojoMessage_new,isInsertThreeCol,serTaskMessage);
		    	
		    	
		    	/**
		    	 * 所有sheet 展开合并的 维度
		    	 */
		    	expandMoreRowAndCol();
	    	}
	    }

		/**
		 * Writes each data area's address into column 0, rows 1..n, and the template number into
		 * row 0, column 1. Rows shift by the header rows inserted above, plus 1 for 1-based
		 * numbering. Columns shift by 1, or by 5 when four columns were inserted. Example:
		 * cBeginRow 3, cEndRow 10, cBeginCol 3, cEndCol 5, with one view and one page dimension
		 * (count 4), gives 8D:15F.
		 */
		private void getMoreDataRangeUpdata_new(TaskPojo[] taskPojoMessage, boolean isInsertThreeCol,String serTaskMessage) {
			// Deserializes a fresh copy of the snapshot, which holds the positions from before the
			// shift.
			TaskPojo[] taskPojoMessage_old = (TaskPojo[]) SerializationUtils.deSerializeFromBase64(serTaskMessage);
			Set<String> dataRangeList = new LinkedHashSet<>();
			for (TaskPojo taskPojo_old : taskPojoMessage_old) {
				for (TaskPojo taskPojo : taskPojoMessage) {
					// Pairs a shifted pojo with its snapshot through the original begin row and
					// column, which neither pass changes. The LinkedHashSet drops duplicate
					// addresses and keeps snapshot order.
					if(taskPojo_old.getBeginRow() == taskPojo.getBeginRow() && taskPojo_old.getBeginCol() == taskPojo.getBeginCol()) {
						int beginRow = taskPojo.getcBeginRow() + getMoreOtherMessageCount() + 1;
						int endRow = taskPojo.getcEndRow() + getMoreOtherMessageCount() + 1;
						//添加三列为了维度，避免和其他基础数据冲突
						int beginCol = taskPojo.getcBeginCol() + 1;
						int endCol = taskPojo.getcEndCol() + 1;
						if(isInsertThreeCol) {
							beginCol = taskPojo.getcBeginCol() + 5;
							endCol = taskPojo.getcEndCol() + 5;
						}
						String beginCol_new = numberToLetter(beginCol);
						String endCol_new = numberToLetter(endCol);
						dataRangeList.add(beginRow+beginCol_new+":"+endRow+endCol_new);
					}
				}
			}
			// Address rows start at 1, one per distinct address, below the template number in row
			// 0.
			int i = 1;
			List<Map<String, Object>> updataValue = new ArrayList<>(16);
			for (String dataRange : dataRangeList) {
				updataValue.add(packedUpdateCellMap(i, 0, dataRange));
				i++;
			}
			updataValue.add(packedUpdateCellMap(0, 1, getMoreTemplateNumber()));
			spreadInvoker.updateCellValueAddSheet(updataValue, j);
		}

		/**
		 * Inserts four columns at the left when the flag is set, then inserts the header rows for
		 * view and page dimensions at the top, groups them and fills their values.
		 * dimMemberByModel is passed through unchanged; build passes null.
		 */
		private void setMoreHideAndPageDimMessage_new(boolean isInsertThreeCol,TaskPojo[] taskPojoMessage,Map<String,Map<String,String>> dimMemberByModel, Sheet moresheet) {
			if(isInsertThreeCol) {
				insertMoreSpaceRow(moresheet,0,4,false);
			}
			insertMoreSpaceRow(moresheet,0,getMoreOtherMessageCount(),true);
			//分组父级
			spreadInvoker.setCol0rRowGroupbyOnesheet(getMoreViewDim().size()+2,0,j,true);
			//更新页面维度和隐藏维度数据
			updataMoreOtherMessageValue(dimMemberByModel,moresheet);
		}

		/**
		 * Applies the row and column groups from the maps built by insertDealRowAndCol, passing
		 * each entry's count and its key minus that count. A column entry whose key minus count is
		 * below 3 sets the returned flag, which later inserts four columns. For example, key 2
		 * with count 1 gives 1.
		 */
		private boolean setMoreGroup_new(Map<String, Map<Integer, Integer>> groupMessage) {
			boolean isInsertThreeCol = false;
			Map<Integer, Integer> row = groupMessage.get("row");
			for (Entry<Integer, Integer> entry : row.entrySet()) {
				spreadInvoker.setCol0rRowGroupbyOnesheet(entry.getValue(),entry.getKey()-entry.getValue(),j,true);
			}
			Map<Integer, Integer> col = groupMessage.get("col");
			for (Entry<Integer, Integer> entry : col.entrySet()) {
				if(entry.getKey() - entry.getValue() < 3) {
					isInsertThreeCol = true;
				}
				spreadInvoker.setCol0rRowGroupbyOnesheet(entry.getValue(),entry.getKey()-entry.getValue(),j,false);
			}
			return isInsertThreeCol;
		}
		/**
		 * Writes dimension member labels beside each data area and blanks the data cells. range
		 * counts snapshot entries, so it matches the area range index used by getMoreColDim and
		 * getMoreRowDim. In the first data row, column dimension members go into the rows above
		 * each cell, with the first member one row up. For the first cell of each row, row
		 * dimension members go into the columns to its left.
		 */
		private void setMoreCellValue_new(TaskPojo[] taskPojoMessage, Sheet moreSheet, String serTaskMessage) {
			TaskPojo[] taskPojoMessage_old = (TaskPojo[]) SerializationUtils.deSerializeFromBase64(serTaskMessage);
			// update
			List<Map<String, Object>> updataValue = new ArrayList<>(16);
			int range = 0;
			for (TaskPojo taskPojo_old : taskPojoMessage_old) {
				for (TaskPojo taskPojo : taskPojoMessage) {
					if(taskPojo_old.getBeginRow() == taskPojo.getBeginRow() && taskPojo_old.getBeginCol() == taskPojo.getBeginCol()) {
						List<String> colDim = getMoreColDim(range);
						List<String> rowDim = getMoreRowDim(range);
						for (int i = taskPojo.getcBeginRow(); i < taskPojo.getcEndRow() + 1; i++) {
							// Here j is the column index and hides the sheet index field. After
							// the loops, updateCellValueAddSheet uses the field again.
							for (int j = taskPojo.getcBeginCol(); j < taskPojo.getcEndCol() + 1; j++) {
								// Reads the cell from the sheet model after the row and column
								// passes have inserted space into it.
								Cell cell = moreSheet.getCell(i, j);
								Map<String, String> memberFromUserObjectDimNumbers = cell.getMemberFromUserObjectDimNumbers();
								// colDimMem holds members of row dimensions, which are written to
								// the left. rowDimMem holds members of column dimensions, which
								// are written above. Both follow the order of the cell's member
								// map.
								LinkedList<String> colDimMem = getDimMem(memberFromUserObjectDimNumbers,rowDim);
								LinkedList<String> rowDimMem = getDimMem(memberFromUserObjectDimNumbers,colDim);
								//行或者列的其中一个
								if(i == taskPojo.getcBeginRow()) {
									if(memberFromUserObjectDimNumbers != null && memberFromUserObjectDimNumbers.size() != 0) {
										if(rowDimMem.size() != 0) {
											for (int k = rowDimMem.size();k > 0 ; k--) {
												updataValue.add(packedUpdateCellMap(i - k, j, rowDimMem.get(k-1)));
											}
										}
										if(j == taskPojo.getcBeginCol() && colDimMem.size() != 0) {
											for (int k = colDimMem.size();k > 0 ; k--) {
												updataValue.add(packedUpdateCellMap(i, j-k, colDimMem.get(k-1)));
											}
										}
									}
									// The data cell itself is cleared after its labels are queued.
									updataValue.add(packedUpdateCellMap(i, j, ""));
								}else {
									if(j == taskPojo.getcBeginCol()) {
										if(colDimMem.size() != 0) {
											for (int k = colDimMem.size();k > 0 ; k--) {
												updataValue.add(packedUpdateCellMap(i, j-k, colDimMem.get(k-1)));
											}
										}
									}
									updataValue.add(packedUpdateCellMap(i, j, ""));
								}
							}
						}
					}
				}
				range++;
			}
			spreadInvoker.updateCellValueAddSheet(updataValue, j);
		}

		/**
		 * Walks the pojos in begin order, comparing each with the next, to work out how many blank
		 * rows or columns to insert at each original begin and where each data area lands.
		 * realCount accumulates the space inserted so far. insertRowAndCount maps an original
		 * begin to its insert count, keeping the larger count for a shared begin. groupMap maps a
		 * shifted c-begin to its count for grouping. The row pass ends by sorting by begin column,
		 * the order the column pass then uses.
		 */
		private void insertDealRowAndCol(Object[] moreTaskPojoMessage, Sheet moresheet,Map<String, Map<Integer, Integer>> groupMessage, boolean isRow) {
			if(isRow) {
				//行按照开始大小排列
				bubbleSort(moreTaskPojoMessage,true);
			}
			Map<Integer,Integer> insertRowAndCount = new LinkedHashMap<>();
			Map<Integer,Integer> groupMap = new HashMap<>(16);
			int realCount = 0;
			//行、列操作
			for (int i = 0; i < moreTaskPojoMessage.length; i++) {
				TaskPojo taskPojo = (TaskPojo) moreTaskPojoMessage[i];
				TaskPojo taskPojo_new  = null;
				// The last pojo is compared with itself, so only its own count is recorded.
				if(i == moreTaskPojoMessage.length -1) {
					taskPojo_new  = (TaskPojo) moreTaskPojoMessage[i];
				}else {
					taskPojo_new  = (TaskPojo) moreTaskPojoMessage[i+1];
				}
				
				int bef_begin = 0;
				int bef_Count = 0;
				int bef_cBegin = 0;
				int bef_cEnd = 0;
				
				int after_begin = 0;
				int after_cbegin = 0;
				int after_End = 0;
				int after_Count = 0;
				int after_cEnd = 0;
				if(isRow) {
					bef_begin = taskPojo.getBeginRow();
					bef_Count = taskPojo.getRowCount();
					bef_cBegin = taskPojo.getcBeginRow();
					bef_cEnd = taskPojo.getcEndRow();
					
					after_begin = taskPojo_new.getBeginRow();
					after_cbegin = taskPojo_new.getcBeginRow();
					after_cEnd = taskPojo_new.getcEndRow();
					after_Count = taskPojo_new.getRowCount();
					after_End = taskPojo_new.getEndRow();
				}else {
					bef_begin = taskPojo.getBeginCol();
					bef_Count = taskPojo.getColCount();
					bef_cBegin = taskPojo.getcBeginCol();
					bef_cEnd = taskPojo.getcEndCol();
					
					after_begin = taskPojo_new.getBeginCol();
					after_cbegin = taskPojo_new.getcBeginCol();
					after_cEnd = taskPojo_new.getcEndCol();
					after_Count = taskPojo_new.getColCount();
					after_End = taskPojo_new.getEndCol();
				}
				if(i == moreTaskPojoMessage.length -1) {
					if(!insertRowAndCount.containsKey(bef_begin)) {
						insertRowAndCount.put(bef_begin, bef_Count);
						groupMap.put(bef_cBegin, bef_Count);
					}
				}else {
					// Different begins: the next area moves by all the space inserted so far.
					// Example: counts 2 then 3 at different begins. realCount becomes 2, the next
					// pojo shifts by 2, and realCount grows to 5.
					if(bef_begin < after_begin) {
						//插入行
						if(realCount == 0) {
							realCount = bef_Count;
						}
						if(isRow) {
							taskPojo_new.setcBeginRow(after_cbegin+realCount);
							taskPojo_new.setcEndRow(after_cEnd+realCount);
						}else {
							taskPojo_new.setcBeginCol(after_cbegin+realCount);
							taskPojo_new.setcEndCol(after_cEnd+realCount);
						}
						realCount = after_Count +realCount;
						if(insertRowAndCount.get(bef_begin) != null) {
							int integer = insertRowAndCount.get(bef_begin);
							if(bef_Count > integer) {
								insertRowAndCount.put(bef_begin, bef_Count);
								groupMap.put(bef_cBegin, bef_Count);
							}
						}else {
							insertRowAndCount.put(bef_begin, bef_Count);
							groupMap.put(bef_cBegin, bef_Count);
						}
					}else if (bef_begin == after_begin) {
						if(bef_Count > after_Count) {
							if(isRow) {
								taskPojo_new.setcBeginRow(after_begin+realCount);
								taskPojo_new.setcEndRow(after_End+realCount);
							}else {
								taskPojo_new.setcBeginCol(after_begin+realCount);
								taskPojo_new.setcEndCol(after_End+realCount);
							}
							if(realCount == 0) {
								realCount = bef_Count;
							}
							if(insertRowAndCount.get(bef_begin) != null) {
								int integer = insertRowAndCount.get(bef_begin);
								if(bef_Count > integer) {
									insertRowAndCount.put(bef_begin, bef_Count);
									groupMap.put(bef_cBegin, bef_Count);
								}
							}else {
								insertRowAndCount.put(bef_begin, bef_Count);
								groupMap.put(bef_cBegin, bef_Count);
							}
						}else if (bef_Count < after_Count){
							if(realCount == 0) {
								realCount = bef_Count;
							}
							if(isRow) {
								taskPojo.setcBeginRow(bef_cBegin - (bef_Count - after_Count));
								taskPojo.setcEndRow(bef_cEnd - (bef_Count - after_Count));
								taskPojo_new.setcBeginRow(after_cbegin + realCount - bef_Count);
								taskPojo_new.setcEndRow(after_cEnd +realCount - bef_Count);
							}else {
								taskPojo.setcBeginCol(bef_cBegin - (bef_Count - after_Count));
								taskPojo.setcEndCol(bef_cEnd - (bef_Count - after_Count));
								taskPojo_new.setcBeginCol(after_cbegin + realCount - bef_Count);
								taskPojo_new.setcEndCol(after_cEnd +realCount - bef_Count);
							}
							if((i+1) == moreTaskPojoMessage.length -1) {
								if(isRow) {
									taskPojo_new.setcBeginRow(after_cbegin+realCount - bef_Count);
									taskPojo_new.setcEndRow(after_cEnd+realCount - bef_Count);
								}else {
									taskPojo_new.setcBeginCol(after_cbegin+realCount - bef_Count);
									taskPojo_new.setcEndCol(after_cEnd+realCount - bef_Count);
								}
							}
							realCount = realCount+after_Count - bef_Count;
							//插入行
							insertRowAndCount.put(bef_begin, after_Count);
							if(isRow) {
								groupMap.put(taskPojo.getcBeginRow(), after_Count);
							}else {
								groupMap.put(taskPojo.getcBeginCol(), after_Count);
							}
						}else {
							if(realCount == 0) {
								realCount = bef_Count;
							}
							if(isRow) {
								taskPojo_new.setcBeginRow(after_cbegin + realCount - bef_Count);
								taskPojo_new.setcEndRow(after_cEnd +realCount - bef_Count);
							}else {
								taskPojo_new.setcBeginCol(after_cbegin + realCount - bef_Count);
								taskPojo_new.setcEndCol(after_cEnd +realCount - bef_Count);
							}
						}
					}
				}
			}
			// Inserts from the last recorded begin back to the first, so each insertion lies below
			// the begins still waiting and does not move them. The LinkedHashMap keys keep the
			// order in which they were recorded.
			for (int i = insertRowAndCount.size() - 1; i >= 0; i--) {
				int value = (int) insertRowAndCount.keySet().toArray()[i];
				insertMoreSpaceRow(moresheet, value, insertRowAndCount.get(value),isRow);
			}
			//设置beginRow或者beginCol 
			setBegin(moreTaskPojoMessage, isRow,groupMap);
			// After shared begins are aligned, the ends of areas that span later areas are
			// stretched by those areas' inserted counts.
			setCEndRow(groupMap,moreTaskPojoMessage,isRow);

			if(isRow) {
				groupMessage.put("row", groupMap);
				// Re-sorts by begin column so the column pass walks the areas from left to right.
				bubbleSort(moreTaskPojoMessage,false);
			}else {
				groupMessage.put("col", groupMap);
			}
		}
		
		/**
		 * 有名字的第一张无影响，
		 * 从第二个开始获取对应id的最大，设置c以及前置只对应id的c为该最大c
		 */
		private void setBegin(Object[] moreTaskPojoMessage, boolean isRow,Map<Integer,Integer> groupMap) {
			// clone makes a shallow array copy, so both loops read and change the same TaskPojo
			// objects.
			Object[] moreTaskPojoMessage_new = moreTaskPojoMessage.clone();
			int begin_bef = 0;
			int cbegin_bef = 0;
			int begin_after = 0;
			int cbegin_after = 0;
			for (int i = 0; i < moreTaskPojoMessage.length; i++) {
				for (int j = 0; j < moreTaskPojoMessage_new.length; j++) {
					if(i!=j) {
						if(isRow) {
							begin_bef = ((TaskPojo)moreTaskPojoMessage [i]).getBeginRow();
							cbegin_bef = ((TaskPojo)moreTaskPojoMessage[i]).getcBeginRow();
							begin_after = ((TaskPojo)moreTaskPojoMessage_new[j]).getBeginRow();
							cbegin_after = ((TaskPojo)moreTaskPojoMessage_new[j]).getcBeginRow();
						}else {
							begin_bef = ((TaskPojo)moreTaskPojoMessage [i]).getBeginCol();
							cbegin_bef = ((TaskPojo)moreTaskPojoMessage[i]).getcBeginCol();
							begin_after = ((TaskPojo)moreTaskPojoMessage_new[j]).getBeginCol();
							cbegin_after = ((TaskPojo)moreTaskPojoMessage_new[j]).getcBeginCol();
						}
						// For two areas with the same original begin, the one with the smaller
						// shifted begin moves to the larger, its end moves by the same delta, and
						// its group key is dropped. Example: c-begins 5 and 7; the first becomes 7
						// and its end grows by 2.
						if(begin_after == begin_bef && cbegin_after != cbegin_bef) {
							if(cbegin_after > cbegin_bef) {
								groupMap.remove(cbegin_bef);
								//替换
								if(isRow) {
									((TaskPojo)moreTaskPojoMessage[i]).setcBeginRow(cbegin_after);
									((TaskPojo)moreTaskPojoMessage[i]).setcEndRow(((TaskPojo)moreTaskPojoMessage[i]).getcEndRow() + cbegin_after - cbegin_bef);
								}else {
									((TaskPojo)moreTaskPojoMessage[i]).setcBeginCol(cbegin_after);
									((TaskPojo)moreTaskPojoMessage[i]).setcEndCol(((TaskPojo)moreTaskPojoMessage[i]).getcEndCol() + cbegin_after - cbegin_bef);
								}
							}
						}
					}
				}
			}
		}

		/**
		 * For each area, every later area that starts inside its original span (a different begin,
		 * not past this area's end) adds its group count to this area's shifted end. Counts are
		 * removed from a copy of the group map, so each count is added to at most one area and the
		 * map passed in is not changed.
		 */
		private void setCEndRow(Map<Integer, Integer> groupMessage, Object[] moreTaskPojoMessage, boolean isRow) {
			Map<Integer,Integer> groupMessage_new = new HashMap<>(16);
			groupMessage_new.putAll(groupMessage);
			Object[] moreTaskPojoMessage_new = moreTaskPojoMessage.clone();
			int bef_Begin = 0;
			int bef_End = 0;
			int after_begin = 0;
			int after_cbegin = 0;
			for (int i = 0; i < moreTaskPojoMessage.length; i++) {
				int addRow = 0;
				TaskPojo taskPojo = ((TaskPojo) moreTaskPojoMessage[i]);
				for (int k = 0; k < moreTaskPojoMessage_new.length; k++) {
					if(k > i) {
						TaskPojo taskPojo_nwe = ((TaskPojo) moreTaskPojoMessage_new[k]);
						if(isRow) {
							bef_Begin = taskPojo.getBeginRow();
							bef_End = taskPojo.getEndRow();
							after_begin = taskPojo_nwe.getBeginRow();
							after_cbegin = taskPojo_nwe.getcBeginRow();
						}else {
							bef_Begin = taskPojo.getBeginCol();
							bef_End = taskPojo.getEndCol();
							after_begin = taskPojo_nwe.getBeginCol();
							after_cbegin = taskPojo_nwe.getcBeginCol();
						}
						if(bef_Begin != after_begin && bef_End >= after_begin){
							if(groupMessage_new.get(after_cbegin) != null) {
								addRow = groupMessage_new.remove(after_cbegin);
								if(isRow) {
									taskPojo.setcEndRow(taskPojo.getcEndRow()+addRow);
								}else {
									taskPojo.setcEndCol(taskPojo.getcEndCol()+addRow);
								}
							}
						}
					}
				}
			}
		}
		

		
	    /**
	     * Turns each zero-based area range into a TaskPojo. Data begins shift down by the number
	     * of column dimensions and right by the number of row dimensions, leaving room for member
	     * labels. Example: row 2@9 and col 1@3, with two row dimensions and one column dimension,
	     * gives c rows 3..10 and c columns 3..5. The last two constructor arguments start at 0.
	     */
	    public TaskPojo[] getMoreTaskPojoMessage_new(Map<Integer,Map<String,String>> rangeRowDim) {
	    	TaskPojo[] task = new TaskPojo[rangeRowDim.size()];
	    	int taskIndex = 0;
	    	for (Entry<Integer, Map<String, String>> range : rangeRowDim.entrySet()) {
	    		Map<String, String> map = rangeRowDim.get(range.getKey());
		    	List<String> rowDimEntries = getMoreRowDim(range.getKey());
		    	List<String> colDimEntries = getMoreColDim(range.getKey());
		    	
				String row = map.get("row");
		    	String col = map.get("col");
		    	int beginRow = getBeginRow(row);
				int endRow = getEndRow(row);
				int beginCol = getBeginCol(col);
				int endCol = getEndCol(col);
				int colSize = colDimEntries.size();
				int rowSize = rowDimEntries.size();
				int cBeginRow = 0;
				int cEndRow = 0;
				int cBeginCol = 0;
				int cEndCol = 0;
				int rowCount = 0;
				int colCount = 0;
				//行要开始的位置
				cBeginRow = beginRow + colSize;
				cEndRow = endRow + colSize;
				cBeginCol = beginCol + rowSize;
				cEndCol = endCol + rowSize;
				TaskPojo taskPojo = new TaskPojo(beginRow, endRow, beginCol, endCol, colSize,
						rowSize, cBeginRow, cEndRow, cBeginCol, cEndCol, rowCount, colCount);
				task[taskIndex] = taskPojo;
				taskIndex++;
			}
	    	return task;
		}
		
		/**
		 * In-place ascending bubble sort by begin row or begin column. Only strictly greater
		 * begins swap, so areas with equal begins keep their order.
		 */
		private void bubbleSort(Object[] arr,boolean isRow) { 
	        for(int i = 0; i<arr.length; i++){ 
	            for(int j = 0; j < arr.length - i -1; j++) { 
	            	TaskPojo taskPojo = (TaskPojo) arr[j];
	            	int beginrow = 0;
	                int beginrow_other = 0;
	            	if(isRow) {
						beginrow = taskPojo.getBeginRow();
						beginrow_other = ((TaskPojo)arr[j + 1]).getBeginRow();
					}else {
						beginrow = taskPojo.getBeginCol();
						beginrow_other = ((TaskPojo)arr[j + 1]).getBeginCol();
					}
	                if (beginrow > beginrow_other) { 
	                    Object temp = arr[j]; 
	                    arr[j] = arr[j + 1]; 
	                    arr[j + 1] = temp; 
	                } 
	            } 
	        } 
	    }
	    /**
	     * 获取模板编码
	     */
	    private String getMoreTemplateNumber() {
	        // Returns this task's template number on the BCM template path, otherwise the number
	        // from ebTemplateModel.
	        if(isBcmTemplate()){
	        	return moreTemplate.getNumber();
	        }
	        return ebTemplateModel.getTemplateBaseInfo().getNumber();
	    }


		public List<String> getMoreRowDim(int range) {
			// Numbers of the row dimensions of the area range at index range, in entry order.
			List<RowDimensionEntry> rowDimEntries = moreTemplate.getAreaRangeEntries().get(range).getRowDimEntries();
			List<String> dimList = new ArrayList<>(rowDimEntries.size());
			for (RowDimensionEntry rowDimensionEntry : rowDimEntries) {
				dimList.add(rowDimensionEntry.getDimension().getNumber());
			}
			return dimList;
		}
		public List<String> getMoreColDim(int range) {
			// Numbers of the column dimensions of the area range at index range, in entry order.
			List<ColDimensionEntry> colDimEntries = moreTemplate.getAreaRangeEntries().get(range).getColDimEntries();
			List<String> dimList = new ArrayList<>(colDimEntries.size());
			for (ColDimensionEntry colDimensionEntry : colDimEntries) {
				dimList.add(colDimensionEntry.getDimension().getNumber());
			}
			return dimList;
		}
		private void expandMoreRowAndCol() {
			//展开行列合并到目录
			spreadInvoker.expandRowOrColOutlines(1, false, j, true);
			spreadInvoker.expandRowOrColOutlines(1, false, j, false);
		}
		private void updataMoreOtherMessageValue(Map<String,Map<String,String>> dimMemberByModel, Sheet moresheet) {
			//格式化隐藏维度
			Map<String, String> hideMap = fillMoreHideDim(null,null,dimMemberByModel);
			Map<String, String> pageMap = fillMorePageDim();
			hideMap.putAll(pageMap);
			getMoreOtherMessageCell(hideMap);
		}


		private Map<String, String> fillMoreHideDim(XSSFSheet xssfSheet, XSSFWorkbook workBook,Map<String,Map<String,String>> dimMemberByModel) {
			LinkedHashMap<String,String> hideDimMap = new LinkedHashMap<>();
			if(isBcm()) {	
				List<ViewPointDimensionEntry>  viewPointDimensionEntries = moreTemplate.getViewPointDimensionEntries();
				putMoreDataToDimMap(viewPointDimensionEntries,hideDimMap,null,null);
			}
			return hideDimMap;
		}

		private void putMoreDataToDimMap(List<ViewPointDimensionEntry>  allMembers,Map<String, String> hideDimMap,List<IViewPointDimensionEntry> viewpointmembentry,Map<String,Map<String,String>> dimMemberByModel) {
			if(allMembers != null) {
				for (ViewPointDimensionEntry iDimMember : allMembers) {
					kd.epm.eb.ebBusiness.template.model.Dimension dimension = iDimMember.getDimension();
					String key = dimension.getNumber();
					// Stored as member number@member name; getMoreOtherMessageCell splits the
					// value at the first @.
					String value = iDimMember.getMember().getNumber()+"@"+iDimMember.getMember().getName();
					hideDimMap.put(key, value);
				}
			}else {
				for (IViewPointDimensionEntry iDimMember : viewpointmembentry) {
					IDimension dimension = iDimMember.getDimension();
					String key = dimension.getNumber();
					String value = "";
					if(dimMemberByModel == null) {
						value = iDimMember.getMember().getNumber()+"@"+iDimMember.getMember().getNumber();
					}else {
						value = iDimMember.getMember().getNumber()+"@"+dimMemberByModel.get(key).get(iDimMember.getMember().getNumber());
					}
					hideDimMap.put(key, value);
				}
			}
		}
		private Map<String, String> fillMorePageDim() {
			Map<String, String> hideDimMap = new HashMap<>(16);
			if(isBcmTemplate()) {	
				List<PageDimensionEntry>  pageDimensionEntries = moreTemplate.getPageDimensionEntries();
				putMoreDataToDimMapByCol(pageDimensionEntries,hideDimMap);
			}
			return hideDimMap;
		}

		private void putMoreDataToDimMapByCol(List<PageDimensionEntry>  pageDimensionEntries, Map<String, String> hideDimMap) {
			if(pageDimensionEntries != null) {
				for (PageDimensionEntry iDimMember : pageDimensionEntries) {
					kd.epm.eb.ebBusiness.template.model.Dimension dimension = iDimMember.getDimension();
					String key = dimension.getNumber();
					// Page dimensions get the placeholder 1@1. Their cells are filled from
					// pageDimDomain or from prompt text instead.
					String value = "1@1";
					hideDimMap.put(key, value);
				}
			}
		}
		
		/**
		 * 	获取视点维度
		 */
		public List<ViewPointDimensionEntry> getMoreViewDim() {
			return moreTemplate.getViewPointDimensionEntries();
		}
		/**
		 * viewSize + pageSize + 2
		 */
		private int getMoreOtherMessageCount() {
			// Number of header rows above the data: one per view and page dimension, plus two.
			// Example: 3 view dimensions and 1 page dimension give 6 rows.
			return moreTemplate.getViewPointDimensionEntries().size() + moreTemplate.getPageDimensionEntries().size()+2;
		}
		/**
		 * Writes one row per dimension, starting at row 2, with the dimension number in column 1.
		 * View dimension rows get the member number and name in columns 2 and 3. Page dimension
		 * rows take memberNumber and memberName from pageDimDomain, or localized prompts when
		 * missing. Row 1 gets factual and the data unit multiplier, and cell (0,0) gets fixed
		 * text. Cell (0,0) then gets a background colour, and the page member cells a foreground
		 * colour.
		 */
		private void getMoreOtherMessageCell(Map<String, String> hideMap) {
			
			List<Map<String, Object>> updataValue = new ArrayList<>(16);
			int viewSize = moreTemplate.getViewPointDimensionEntries().size();
			int pageSize = moreTemplate.getPageDimensionEntries().size();
			for (int i = 2; i < hideMap.size()+2; i++) {
				// Row i holds the (i-2)th key of hideMap. Rows with i < viewSize + 2 are view
				// dimensions, because view keys were added first.
				String key = (String) hideMap.keySet().toArray()[i - 2];
				String value = hideMap.get(key);
				String number = "";
				String name = "";
				
				// Splits the value at the first @; without an @, both number and name stay empty.
				int index = value.indexOf("@");
				if(index != -1) {
					number = value.substring(0, index);
					name = value.substring(index+1);
				}
				Map<String,String> memberMap = new HashMap<>(16);
				if(pageDimDomain != null) {
					memberMap=(Map<String, String>) pageDimDomain.get(key);
				}
				// This j is the column, 1 to 3, and hides the sheet index field only inside the
				// loop.
				for (int j = 1;j < 4; j++) {
					if(j == 1) {
						updataValue.add(packedUpdateCellMap(i, j, key));
					}
					if(i < viewSize+2) {
						if(j == 2) {
							updataValue.add(packedUpdateCellMap(i, j, number));
						}
						if(j == 3) {
							updataValue.add(packedUpdateCellMap(i, j, name));
						}
					}else {
						if(j == 2) {
							if(memberMap!=null&&memberMap.containsKey("memberNumber")) {
								updataValue.add(packedUpdateCellMap(i, j,memberMap.get("memberNumber")));
							}else {
								updataValue.add(packedUpdateCellMap(i, j, ResManager.loadKDString("请输入编码","ExportTemplatePlugin_6","epm-eb-formplugin",new Object[0])));
							}
						}
						if(j == 3) {
							if(memberMap!=null&&memberMap.containsKey("memberName")) {
								updataValue.add(packedUpdateCellMap(i, j, memberMap.get("memberName")));
							}else {
								updataValue.add(packedUpdateCellMap(i, j, ResManager.loadKDString("请输入名称","ExportTemplatePlugin_7","epm-eb-formplugin",new Object[0])));
							}
						}
					}
				}
			}
			
			updataValue.add(packedUpdateCellMap(1, 1, "factual"));
			updataValue.add(packedUpdateCellMap(1, 2, getMoreTemplateType()));
			updataValue.add(packedUpdateCellMap(0, 0, "Kingdee"));
			spreadInvoker.updateCellValueAddSheet(updataValue, j);

			setOtherMessageCellStyle(0,0,1,1,"#00EEEE","1",j);
			// Colours a block of pageSize rows by 2 columns, starting at row viewSize + 2 and
			// column 2: the page member number and name cells.
			setOtherMessageCellStyle(viewSize+2,2,pageSize,2,"#A9A9A9","2",j);
		}

		private String getMoreTemplateType() {
			// Maps the data unit index to its multiplier text; for example, THOUSAND gives 1000
			// and an unknown index gives 1. The unit comes from the template field, or, when that
			// is null, from the dataunit entry of sheet 0's user object.
			int dataunit = 1;
			if(isBcm()) {
				if(moreTemplate.getDataUnit() == null) {
					SpreadManager moreSpread = JsonSerializerUtil.toSpreadManager(StringUtils.isNotEmpty(moreTemplate.getRptData()) ? moreTemplate.getRptData() : moreTemplate.getData());
					dataunit = (int) moreSpread.getBook().getSheet(0).getUserObject().get("dataunit");
				}else {
					dataunit = Integer.parseInt(moreTemplate.getDataUnit());
				}
			}
			if (dataunit == DataUnitEnum.YUAN.getIndex()) {
				return "1";
			} else if (dataunit == DataUnitEnum.THOUSAND.getIndex()) {
				return "1000";
			} else if (dataunit == DataUnitEnum.TENTHOUSAND.getIndex()) {
				return "10000";
			} else if (dataunit == DataUnitEnum.MILLIONS.getIndex()) {
				return "1000000";
			} else if (dataunit == DataUnitEnum.BILLIONS.getIndex()) {
				return "100000000";
			} else {
				return "1";
			}
		}
		/**
		 * @param insertCount 要加入的行数数量
		 */
		private int  insertMoreSpaceRow(Sheet sheet,int rowNumber, int insertCount,boolean isRow) {
			// Inserts insertCount blank rows or columns one by one at the same index in the sheet
			// model. It then sends the client a list repeating that index insertCount times; index
			// 0 with count 3 sends [0,0,0], and count 0 sends an empty list.
			List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
			for (int j = 0; j < insertCount; j++) {
				insertRowNumbers.add(rowNumber);
				if(isRow) {
					sheet.insertRow(rowNumber);
				}else {
					sheet.insertColumn(rowNumber);
				}
			}
			if(isRow) {
				spreadInvoker.insertRowColAddSheet(insertRowNumbers, new ArrayList<>(16), j);
			}else {
				spreadInvoker.insertRowColAddSheet(new ArrayList<>(16), insertRowNumbers, j);
			}
			return insertCount;
		}
	 }
	
	public void closeView() {
		// Closes the view; exportMoreFile asks for this by name through callbackAction after the
		// export.
		this.getView().close();
	}
	
	private String numberToLetter(int num) {
		// Converts a 1-based column number to letters: 1 gives A, 26 gives Z, 27 gives AA, 28
		// gives AB. Zero or a negative number returns null.
		if (num <= 0) {
			return null;
		}
		String letter = "";
		num--;
		do {
			if (letter.length() > 0) {
				// Each letter after the first is offset by one, because this lettering has no zero
				// digit.
				num--;
			}
			letter = ((char) ((num % 26) + 'A')) + letter;
			num = (num - (num % 26)) / 26;
		} while (num > 0);

		return letter;
	}
	
	 /**
     * 	bcm区域范围变成 key向下的坐标
     */
	public Map<Integer, Map<String,String>> getMoreNewRangeRowDim(TemplateModel moreTemplate) {
		// Parses each range that contains a colon into zero-based column and row pairs written as
		// first@last; B3:D10 gives col 1@3 and row 2@9. Ranges without a colon are skipped and use
		// no key, so keys run 0..k-1 over colon ranges only. A range whose parts have no digits
		// gets an empty map.
		List<AreaRangeEntry> areaRangeEntries = moreTemplate.getAreaRangeEntries();
		Map<Integer, Map<String,String>> areaRangeMap = new HashMap<>(areaRangeEntries.size());
		int i = 0;
		for (AreaRangeEntry areaRangeEntry : areaRangeEntries) {
			Map<String,String> rangeRowAndCol = new HashMap<>(16);
			String areaRange = areaRangeEntry.getAreaRange();
			if(areaRange.indexOf(":") != -1) {
				int index = areaRange.indexOf(":");
				String starCell = areaRange.substring(0,index);
				String endCell = areaRange.substring(index+1);
				int bfirstNumIndex = getFirstNumIndex(starCell);
				int efirstNumIndex = getFirstNumIndex(endCell);	
				if(bfirstNumIndex != -1 && efirstNumIndex != -1) {
					//合并应该是前面全部
					rangeRowAndCol.put("col", (excelColStrToNum(starCell.substring(0,bfirstNumIndex)) - 1)+"@"+(excelColStrToNum(endCell.substring(0,efirstNumIndex)) - 1) );
					rangeRowAndCol.put("row", (Integer.parseInt(starCell.substring(bfirstNumIndex)) - 1)+"@"+(Integer.parseInt(endCell.substring(efirstNumIndex)) - 1) );
				}
				areaRangeMap.put(i, rangeRowAndCol);
				i++;
			}
		}
		return areaRangeMap;
	}

	/**
	 *  把列对应的字母转换成从1开始的列号
	 */
	public static int excelColStrToNum(String column){
		// Base 26 with A = 1, read from the rightmost letter: AB = 1·26 + 2 = 28. The input is
		// expected in uppercase letters.
		int num = 0;
		int result = 0;
		int length = column.length();
		for(int i = 0; i < length; i++){
			char ch = column.charAt(length - i - 1);
			num = (ch - 'A' + 1) ;
			num *= Math.pow(26, i);
			result += num;
		}
		return result;
	}
	
	public int getFirstNumIndex(String value) {
		// Returns the index of the first digit, which splits a reference into letters and row
		// number; AB12 gives 2, and a value with no digit gives -1.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (Character.isDigit(chars[i])) {
				return i;
			}
		}
		return -1;
	}
	/**
	 *  打包产生  一次更新map，r:行数，c:列数，v:value
	 */
    public Map<String, Object> packedUpdateCellMap(int r,int c, Object value){
    	Map<String, Object> valMap = new HashMap<>(16);
        // Builds one cell update, row, column and value, under the key names the spread commands
        // use.
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }
    
    private int getBeginRow(String row) {
    	// Parses the part before the @ of a first@last string, returning 0 when there is no @. The
    	// three getters below read the same format.
    	if(row.indexOf("@") != -1) {
    		return Integer.parseInt(row.substring(0, row.indexOf("@")));
    	}
    	return 0;
	}
    private int getEndRow(String row) {
    	if(row.indexOf("@") != -1) {
    		return Integer.parseInt(row.substring(row.indexOf("@")+1));
    	}
		return 0;
	}
    private int getBeginCol(String col) {
    	if(col.indexOf("@") != -1) {
    		return Integer.parseInt(col.substring(0, col.indexOf("@")));
    	}
		return 0;
	}
    private int getEndCol(String col) {
    	if(col.indexOf("@") != -1) {
    		return Integer.parseInt(col.substring(col.indexOf("@")+1));
    	}
		return 0;
	}
	public boolean isBcmTemplate() {
    	// Unlike isBcm, returns false when the more parameter is absent. It compares the raw
    	// parameter object with the string 1.
    	if(getView().getFormShowParameter().getCustomParam("more")!= null &&getView().getFormShowParameter().getCustomParam("more").equals("1")) {
           return true;
    	}
		return false;
    }
	
	/**
	 *  把Period维度成员按月份升序排列
	 */
	private void isDseqByPeriod(Map<String, Map<String, String>> allDimMember) {
		// Rebuilds the Period member map: the header entry first, then M_M members sorted by month
		// number, then the remaining entries in their old order. Example: M_M12, M_M02, X becomes
		// Period, M_M02, M_M12, X. Month keys are rebuilt with two-digit padding.
		Map<String, String> map = allDimMember.get("Period");
		Map<String, String> new_map = new LinkedHashMap<>(map.size());
		String removePeriod = map.remove("Period");
		new_map.put("Period", removePeriod);
		List<Integer> monthNumbers = new ArrayList<>(16);
		for (String value : map.keySet()) {
			if(value.startsWith("M_M")) {
				monthNumbers.add(Integer.valueOf(value.substring(3)));
			}
		}
		Collections.sort(monthNumbers);
		for (int i = 0; i < monthNumbers.size(); i++) {
			String period = "M_M"+String.format("%02d", monthNumbers.get(i));
			String remove = map.remove(period);
			new_map.put(period, remove);
		}
		new_map.putAll(map);
        allDimMember.remove("Period");
		// Removing before putting moves Period to the end of the LinkedHashMap, so the dimension
		// sheet lists it last.
		allDimMember.put("Period", new_map);	
	}
	
	/**
	 *  处理维度范围页,获取总的行 添加行，存储行
	 */
	private void handleTwoReport(int si) {
		//获取所有维度
		List<Dimension> dimensionList = getDimension();
		//获取所有成员
		Map<String, Map<String, String>> dimMemberByModel = getDimMemberByModel(dimensionList);
		// Members are loaded first because they set maxRow, which sizes the new sheet at maxRow +
		// 100 rows by 200 columns. The sheet is inserted at index si, after the template sheets.
		spreadInvoker.addSheets(si, ResManager.loadKDString("维度范围", "ExportTemplatePlugin_1", "epm-eb-formplugin", new Object[0]), maxRow + 100, 200);
		fillDimMemberToSheet(dimMemberByModel,null,null,si);
	}
	/**
	 * 把维度成员填充到维度范围页
	 */
	private void fillDimMemberToSheet(Map<String, Map<String, String>> dimMemberByModel, XSSFSheet sheet, XSSFWorkbook workBook, int si) {
		// On the BCM path each dimension takes a block of three columns: code at newCol·3−2, name
		// at newCol·3−1, and the third left empty. For example, the second dimension uses columns
		// 4 and 5. Row 0 holds the headers, and each map's first entry, the dimension itself, goes
		// to row 1 above its members.
		if(isBcmTemplate()) {
			List<Map<String, Object>> updataValue = new ArrayList<>(16);
			List<Integer> cols = new ArrayList<>(16);
			int newCol = 1;
			updataValue.add(packedUpdateCellMap(0, 0, ResManager.loadKDString("维度查询对照表", "ExportTemplatePlugin_2", "epm-eb-formplugin", new Object[0])));
			for(Map<String, String> dimMembers:dimMemberByModel.values()) {
				int newRow = 0;
				updataValue.add(packedUpdateCellMap(newRow, newCol * 3 - 2, ResManager.loadKDString("编码", "ExportTemplatePlugin_3", "epm-eb-formplugin", new Object[0])));
				updataValue.add(packedUpdateCellMap(newRow, newCol * 3 - 1, ResManager.loadKDString("名称", "ExportTemplatePlugin_4", "epm-eb-formplugin", new Object[0])));
				setOtherMessageCellStyle(newRow,newCol * 3 - 2,1,2,"#FF0000","2",si);
				Iterator<Entry<String, String>> iterator = dimMembers.entrySet().iterator();
				while(iterator.hasNext()) {
					newRow++;
					Entry<String, String> entry = iterator.next();
					updataValue.add(packedUpdateCellMap(newRow, newCol * 3 - 2, entry.getKey()));
					updataValue.add(packedUpdateCellMap(newRow, newCol * 3 - 1, entry.getValue()));
				}
				cols.add(newCol * 3 - 2);
				cols.add(newCol * 3 - 1);
				newCol++;
			}	
			setBcmColWidth(cols);
			spreadInvoker.updateCellValueAddSheet(updataValue, si);
		}else {
			// The spreadsheet-library branch needs both a sheet and a workbook; handleTwoReport
			// passes null, so calls from there return here.
			if (sheet == null || workBook == null) {
				return ;
			}
			//维度
			String[] dimNumbers = dimMemberByModel.keySet().toArray(new String[0]);	
	        // Writes rows 0..maxRow. Each dimension's r-th member is read by position, and rows
	        // past a dimension's size stay empty.
	        for(int r = 0 ;r<= maxRow;r++){    
	        	XSSFRow cellRow = sheet.createRow(r);
	            for (int c = 0; c <= dimMemberByModel.size(); c++) {
	            	//添加编码和名称
	            	if(r == 0) {
	            		if(c == 0) {
	            			sheet.setColumnWidth(c, 5000);
	            			XSSFCell cell = cellRow.createCell(c);
	            			cell.setCellValue(ResManager.loadKDString("维度查询对照表", "ExportTemplatePlugin_2", "epm-eb-formplugin", new Object[0]));
	            		}else {
		            		XSSFCellStyle style = workBook.createCellStyle();
		            		XSSFFont font = workBook.createFont();
		            		//字体颜色
		            		font.setColor(IndexedColors.RED.getIndex());
		            		style.setFont(font);
		            		XSSFCell cell = cellRow.createCell(c*3-2);
	            			cell.setCellValue(ResManager.loadKDString("编码", "ExportTemplatePlugin_3", "epm-eb-formplugin", new Object[0]));
	            			XSSFCell cell1 = cellRow.createCell(c*3-1);
	            			cell1.setCellValue(ResManager.loadKDString("名称", "ExportTemplatePlugin_4", "epm-eb-formplugin", new Object[0]));
	            			cell.setCellStyle(style);
	            			cell1.setCellStyle(style);
		            	}
	            	}else {
						if (c != 0) {
							//达到优化效果，减少遍历的次数
							Map<String, String> map = dimMemberByModel.get(dimNumbers[c-1]);
							if(map.size() >= r) {
								String dim = map.keySet().toArray(new String[0])[r-1];
								XSSFCell cell = cellRow.createCell(c*3-2);
								cell.setCellValue(dim);
								XSSFCell cell1 = cellRow.createCell(c*3-1);
								cell1.setCellValue(map.get(dim));
							}
		            	}
	            	}
	            }
	        }
	        //统一设置宽度
	    	for(int c = 1 ;c<= dimMemberByModel.size()*3;c++){    
	    		// Every column gets width 3500, then every third column, the spacer in each block,
	    		// is narrowed to 1000.
	    		sheet.setColumnWidth(c, 3500);
	    		if(c%3 == 0) {
	    			sheet.setColumnWidth(c/3*3, 1000);
	    		}
	    	}
		}
	}
	
	/**
	 *  设置bcm 控件 列宽
	 */
	private void setBcmColWidth(List<Integer> cols) {
		// Sets width 125 on the given columns; the si entry is fixed at 1.
		Map<String,Object> featureMap = new HashMap<>(16);
		featureMap.put("index", cols);
		featureMap.put("num", 125);
		featureMap.put("si", 1);
		spreadInvoker.setColumnsWidthAddSheet(featureMap);
	}

	/**
	 * 		设置字体颜色，背景颜色
	 * isFont 1,背景颜色，2，前景色，3，字体
	 */
	private void setOtherMessageCellStyle(int rowStart,int colStart,int rows,int cols,String color,String isFont,int si) {
		// Styles a block of rows by cols starting at (rowStart, colStart) on sheet si. Mode 1 sets
		// the background, 2 the foreground, and 3 a localized font; any other mode sends an empty
		// style.
		List<CellArea> range = new ArrayList<>(16);
		CellArea cellArea = new CellArea(rowStart,colStart, rows, cols);
		range.add(cellArea);
		CellStyleInfo cellStyleInfo = new CellStyleInfo();
		if("1".equals(isFont)) {
			cellStyleInfo.setBkc(color);
		}else if("2".equals(isFont)) {
			cellStyleInfo.setFrc(color);
		}else if("3".equals(isFont)) {
			cellStyleInfo.setF(ResManager.loadKDString("11pt 宋体", "ExportTemplatePlugin_8", "epm-eb-formplugin", new Object[0]));
		}
		AreasStyle areasStyle = new AreasStyle(range, cellStyleInfo);
		List<AreasStyle> areasStyles = new ArrayList<>(16);
		areasStyles.add(areasStyle);
		spreadInvoker.setCellStyleAddSheet(areasStyles, si);
	}
	
	/**
	 * 获取所有维度
	 */
	private List<Dimension> getDimension() {
		// Reads id, name, number and member entity of every dimension of the model. With no
		// modelId parameter, the filter uses 0.
		List<Dimension> dimensionList = new ArrayList<>(16);
		long modelId = 0L;
		modelId = getmodelId();
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("model", "=", modelId));
        DataSet result = QueryServiceHelper.queryDataSet("EPM", "epm_dimension", "id,name,number,membermodel",qfBuilder.toArray(),"");
        Iterator<Row> rows = result.iterator();
        while(rows.hasNext()){ 
			Row memberRow = rows.next();
			Dimension dimension = new Dimension(memberRow.getLong("id"),memberRow.getString("name"),memberRow.getString("number"));
			dimension.setMemberModel(memberRow.getString("membermodel"));
			dimensionList.add(dimension);
        }
        return dimensionList;
	}
	
	private void addOtherQf(QFBuilder qfBuilder,Dimension dimension) {
		// Excludes fixed member numbers from the Entity and AuditTrail member queries; other
		// dimensions get no extra filter.
		if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
			qfBuilder.add("number", "!=", "RatePreset");
		}else if(SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
			qfBuilder.add("number", "!=", "CWP");
			qfBuilder.add("number", "!=", "ManualJournal");
			qfBuilder.add("number", "!=", "AutoJournal");
			qfBuilder.add("number", "!=", "ADJE");
		}
	}
	
	/**
	 *  获取所有维度成员
	 */
	private Map<String,Map<String,String>> getDimMemberByModel(List<Dimension> dimensionList){
		// For each dimension, builds a LinkedHashMap that starts with the dimension's own number
		// and name, followed by its members ordered by dseq. maxRow tracks the largest member
		// count, not counting that first entry.
		Map<String,Map<String,String>> allDimMember = new LinkedHashMap<>(dimensionList.size());
		for (Dimension dimension : dimensionList) {
			int dimSize = 0;
			Map<String,String> map = new LinkedHashMap<>();
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("dimension", "=", dimension.getId());	
			addOtherQf(qfBuilder, dimension);
			map.put(dimension.getNumber(), dimension.getName());
	        DataSet result = QueryServiceHelper.queryDataSet("epm", dimension.getMemberModel(), "name,number",qfBuilder.toArray(),"dseq");
	        Iterator<Row> rows = result.iterator();
	        while(rows.hasNext()){ 
	        	dimSize++;
				Row memberRow = rows.next();
				map.put(memberRow.getString("number"), memberRow.getString("name"));
			}
	       allDimMember.put(dimension.getNumber(), map);
	       if(dimSize > maxRow) {
	    	   maxRow = dimSize;
	       }
		}
        //时间维排序
		isDseqByPeriod(allDimMember);
		return allDimMember;	
	}
	
	public static TemplateModel getTemplateModel(Long templateId) {
        // Loads one eb_templateentity_bg object and fills a new TemplateModel from it; each
        // BuildData constructor calls this once.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity_bg");
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dynamicObject);
        return template;
    }
	/**
	 * 	最后多sheet导出文件
	 */
	private void exportMoreFile(TemplateModel baseTemplateModel) {
		// The file is named after the base template. Closing the view is requested from the client
		// only after the export command.
		spreadInvoker.exportExcelFile(baseTemplateModel.getName());		
        spreadInvoker.callbackAction("closeView");
	}
	/**
	 * 	获取当前的维度需要取的数据
	 */
	private LinkedList<String> getDimMem(Map<String, String> memberFromUserObjectDimNumbers, List<String> dim) {
		// Returns the member values whose dimension keys are in dim, in the map's iteration order;
		// a null map gives an empty list.
		LinkedList<String> list = new LinkedList<>();
		if (memberFromUserObjectDimNumbers == null) {
			return list;
		}
		for (Entry<String, String> s : memberFromUserObjectDimNumbers.entrySet()) {
			if(dim.contains(s.getKey())) {
				list.add(s.getValue());
			}
		}
		return list;
	}
}
