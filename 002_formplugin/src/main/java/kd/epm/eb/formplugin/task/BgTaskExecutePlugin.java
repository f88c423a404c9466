/*
 * Runs the budget task execution page. On the left is a tree of task lists, organizations, tasks
 * and report nodes; in the middle is an entry grid of report processes; on the right, reports open
 * in closable tabs. A click on a tree node caches that node's task list, org, task and report ids
 * in the page cache. For list-level nodes it then redraws the grid through ListPanelDraw. For a
 * report node it loads the template and hands it to a fixed or dynamic report plugin, chosen from
 * the cached report type. Toolbar items, confirm answers and child-form close callbacks are
 * dispatched by key, and keys not handled here go to the report plugin. A request may build a
 * fresh plugin instance, so the tree, the tab manager, the model id and the filters live in the
 * page cache, and the instance fields are only lazily rebuilt copies of them.
 */
package kd.epm.eb.formplugin.task;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.utils.EbBaseDataEditUtil;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import com.google.common.collect.Sets;
import java.util.stream.Collectors;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import org.apache.commons.lang3.ArrayUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import java.util.Objects;
import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import com.google.common.collect.Lists;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.OpenStyle;
import kd.bos.form.StyleCss;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgConstant;
import java.util.UUID;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.eb.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import org.jetbrains.annotations.NotNull;

/**
 * Task execution list page: a left tree of task lists, organizations, tasks and reports, with
 * reports opened in closable tabs on the right.
 *
 * List page for executing budget tasks. Toolbar clicks are handled here, and keys not matched
 * below are passed to the open report's plugin when one exists.
 *
 * This is the task execution list page. The methods shown open the import and export dialogs,
 * taking their parameters from the left tree, the entry grid and the page cache.
 *
 * Task execution list plugin: submit-detail drill-down, click dispatch for tree and
 * toolbar buttons, and the left task tree operations (expand, collapse, lock, and
 * status-panel highlighting).
 *
 * List plugin behind task execution. It dispatches close callbacks from child forms by action id,
 * drives the left task tree, and opens pages from list hyperlinks. The report plugin and tab
 * manager are kept per instance and rebuilt from the page cache when needed.
 *
 * List plugin for the task tree and the entryentity grid. It rewrites search filters, limits F7
 * choices to cached id sets, runs report import and export as background jobs, and switches to the
 * examine report list.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm,
		IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage {

	/**
	 * Report plugin for the open report. initReportPlugin builds it from the cached report type,
	 * and getReportProcessPlugin replaces it when the cached type no longer matches its class. It
	 * stays null until a fixed or dynamic type is known.
	 */
	private AbstractReportPlugin abstractReportPlugin = null;

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,BgTaskExecutePlugin.class);

	/**
	 * Keys of the four tree toolbar buttons. registerListener registers them and click dispatches
	 * them to spreadAll, collapseAll, expandCurrentNode and shrinkCurrentNode.
	 */
	private static final String EXPAND_ALL = "expand_all";
	private static final String SHRINK_ALL = "shrink_all";
	private static final String EXPAND_CURRENT = "expand_current";
	private static final String SHRINK_CURRENT = "shrink_current";

	/**
	 * Depth limit passed to TreeNode.getTreeNode when searching the cached tree. Some other
	 * lookups in this class pass 10, 5 or 100 instead.
	 */
	private static final int MAXLEVEL = 20;

	/** 批量提交 **/
	private static final String BATCH_COMMIT = "batch_commit";

    /** 被驳回状态下操作按钮KEY值，开启 **/
    private static final String[] BTNKEY_STATUS_REJECT = new String[] {
    		"flexpanelap5",
    		BATCH_COMMIT,
    		"submits1",
    		"addrow",
    		"drillthrough",
    		"btn_import_data",
    		"btn_export_template"
    };

    /** 非被驳回状态下操作按钮KEY值，开启 **/
    private static final String[] BTNKEY_STATUS_NOTREJECT = new String[] {
    		"flexpanelap5",
    		BATCH_COMMIT,
    		"submits1",
    		"addrow",
    		"drillthrough",
    		"btn_import_data",
    		"btn_export_template",
    		"examine_check",
    		"commit",
    		"approved",
    		"cancelcommit",
    		"delattachement",
    		"submits",
			// 币别转换
			"currency_convert"
    };

    /**
     * Per-instance copy of the open report tabs. getTaskTabManager restores it from
     * TASKTAB_MANAGER_CACHEKEY, and cacheTaskTabManager writes it back. A change to the tabs
     * reaches the next request only if cacheTaskTabManager runs after it.
     */
    private TabManager taskTabManager = null;

    /** 状态统计面板控件KEY值 **/
    private static final String[] STATUSPANEL_CONTROL_KEYS = new String[] {
    		"submittedpanel",
    		"notsubmittedpanel",
    		"allpanel",
    		"overduepanel"
    };

    /**
     * Runs on every request. It rebuilds the report plugin from the cached report type, then wires
     * the tree click listener and the filter container listeners before any event is dispatched.
     */
    @Override
	public void initialize() {
		super.initialize();
		// Restores the report plugin before any handler needs it. When no report type is cached
		// yet, nothing is built.
		initReportPlugin(getPageCache().get("current_rpt_type"));
		TreeView tree = (kd.bos.form.control.TreeView) this.getControl("tasktree");
		if(tree != null) {
			tree.addTreeNodeClickListener(new TreeNodeClickListener() {
				@Override
				public void treeNodeClick(TreeNodeEvent evt) {
					// When the admin-mode check demands a result, the click is cancelled so no
					// node opens.
					if(AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())){
						evt.setCancel(true);
						return;
					}
					String searchClick = getPageCache().get("searchClick");
					// A click on the node already cached as current is ignored. The exception is
					// when filterContainerSearchClick set searchClick: the flag is cleared and the
					// node is reloaded so the grid applies the new filters.
					if( isClickedTheSameNode(evt) ) {
						if( StringUtils.isEmpty(searchClick) ) {
							return;
						}
						getPageCache().put("searchClick", "");
					}

					// If an editable report has unsaved changes, the user is asked to save first.
					// The node ids are stored so the treeNodeClickCallback branch of
					// confirmCallBack can replay the click after the answer.
					if (isModified() && canSaveReport()) {
						getPageCache().put("nodeId", evt.getNodeId().toString());
						getPageCache().put("parentId", evt.getParentNodeId()== null?"":evt.getParentNodeId().toString());
						showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？","BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "treeNodeClickCallback");
					} else {
						clickTreeNode(evt);
					}
				 }
			});
		}

		// Binds the filter container to eb_taskprocess fields. Its search click and F7 selection
		// are then rewritten by filterContainerSearchClick and filterContainerBeforeF7Select.
		FilterContainer fc = this.getControl("filtercontainerap");
		if(fc != null){
			fc.getContext();
			fc.setBillFormId("eb_taskprocess");
			fc.addFilterContainerInitListener(this);
			fc.addSearchClickListener(this::filterContainerSearchClick);
			fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
		}
		// Stores this plugin's class name under thisPluginNameKey in the page cache.
		getPageCache().put("thisPluginNameKey",this.getClass().getName());
	}

	@Override
    public void initReportPlugin(String reporttype) {
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            //固定报表
        	abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            //动态报表
        	abstractReportPlugin = new DynamicReportProcess(this);
        }

        // The plugin keeps no state across requests, so on each rebuild it receives the view and
        // the cached report process and task process ids, and is marked as a task process.
        if (abstractReportPlugin != null) {
        	abstractReportPlugin.setView(this.getView());
        	abstractReportPlugin.initialize();

        	abstractReportPlugin.setProcessId(IDUtils.toLong(getPageCache().get("current_report_id")));
        	abstractReportPlugin.setTaskProcessId(IDUtils.toLong(getPageCache().get("current_processid")));
        	abstractReportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
        }

    }

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The model id is taken first from the page cache. For approval or relation-graph entries
		// it is replaced by the model custom parameter, and if still empty it comes from the saved
		// user selection.
		Long modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));

		//来自审批或关系图入口：取前端传过来的modelId
		if(isApproveBill() || isFromRelationGraph()) {
			this.getView().getFormShowParameter().setAppId("bgm");
			modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));

			String curAuditNodeName = getCurAuditNodeName();
			if( StringUtils.isNotEmpty(curAuditNodeName) ) {
				getPageCache().put("curAuditNodeName",curAuditNodeName);
			}
		}

		if(IDUtils.isEmptyLong(modelId)) {
			// 获取userSelect
			modelId = IDUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model", false));
		}

		// Only models with task processes for this user are valid. If the chosen model is not
		// among them, the first saved user selection that is valid is used instead.
		Set<Long> modelIds = getModelIdsByTasks();
		if(!modelIds.isEmpty()) {
			if(!modelIds.contains(modelId)){
				DynamicObjectCollection userSelects = UserSelectServiceHelperNew.queryUserSelectByTask(this.getView());
				if(userSelects != null && userSelects.size() > 0) {
					for(DynamicObject userSelect : userSelects) {
						if(modelIds.contains(userSelect.getLong("model"))) {
							modelId = userSelect.getLong("model");
							break;
						}
					}
				}
				// If neither source gives a valid model, the element last in the HashSet's
				// iteration order is taken.
				if(IDUtils.isEmptyLong(modelId) || !modelIds.contains(modelId)) {
					modelId = modelIds.toArray(new Long[0])[modelIds.size() - 1];
				}
			}
			// Loads id, number and name of the model so setModelObject can fill the model field
			// and both model labels.
			DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId), "id,number,name");
			setModelObject(modelObj);
			//缓存modelId
			this.cacheModelId(modelId);
			// 参数 modelId 同步到用户选择全局参数中
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
		}

		//来自审批时隐藏退出按钮
		if( isApproveBill() ) {
			// Approval entries open inside another page, so the exit item is hidden there.
			setItemvisible(false,"exit");
		}

		//隐藏锁定图标、按钮面板及反审核、解锁按钮
		setItemvisible(false,"lockicon","treepanelswitchpanelrpt","floatmenuap","unaudit","unlock");
		// Hides the examine buttons according to the chosen model's settings.
		BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());

		// queryYear must run before the year is set, because it is what fills lastYear in the page
		// cache.
		queryYear();
		this.getModel().setValue("year", IDUtils.toLong(this.getPageCache().get("lastYear")));
		//根据入口设置状态过滤
		Object showtype = this.getView().getFormShowParameter().getCustomParam("isFormBegin");
		// The isFormBegin custom parameter picks the first status panel. Without it, executors
		// start on not submitted with cached state "0,7", supervisors start without a state
		// filter, and approval or relation-graph entries start on all.
		if(showtype != null){
			setStatus(showtype);
		}else if(!isApproveBill() && !isFromRelationGraph()) {
			if(!"supervisor".equals(getUserRole())) {
				getPageCache().put("state", "0,7");
			}
			statusNumberClick("notsubmittednum");
		} else {
			statusNumberClick("allnum");
		}
		// Batch commit stays disabled until a task or org node is clicked; clickTreeNode enables
		// it below the task-list level.
		this.getView().setEnable(false, BATCH_COMMIT);
		// 按钮级权限控制
		setVisibleAndEnable();
		// 管理模式校验
		setVisibleAndEnableByMag();
		setVisibleAndEnableByRelationGraph();
		// A model id of null or zero means no model could be found for the user, so a tip asks
		// them to pick one.
		if(modelId == null || modelId == 0L) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 查询年份
	 *
	 */
	private void queryYear() {

		// Collects the budget years of the task processes this user can see in the current model,
		// newest modification first. The first row's year becomes lastYear (0 when there are no
		// rows). All years go to yearIds as a Base64 set, which beforeF7Select uses to limit the
		// year F7.
		Set<Long> yearIds = new HashSet<>(16);

		QFBuilder builder = new QFBuilder("task.tasklist.model", "=", getModelId());
		builder.add("templatetype","=","eb_templateentity");
		//监管人只查看自己监管的任务
		if("supervisor".equals(getUserRole())) {
			builder.add("entryentity.supervisor","=",UserUtils.getUserId());
		} else if(!isApproveBill()) {
			builder.add("executor", "=", UserUtils.getUserId());
		}
		// An optional JSON list in the taskProcessIds custom parameter narrows the query to those
		// task process ids.
		String idstr = (String) this.getView().getFormShowParameter().getCustomParam("taskProcessIds");
		if(StringUtils.isNotEmpty(idstr)) {
			List<Long> ids = IDUtils.toLongs(SerializationUtils.fromJsonString(idstr, List.class));
			if(CollectionUtils.isNotEmpty(ids)) {
				builder.and("id", "in", ids);
			}
		}
		DataSet ds = QueryServiceHelper.queryDataSet("queryYear", "eb_taskprocess",
				"id,task.tasklist.year as year", builder.toArray(),
				"modifydate desc");
		long lastYear = 0L;
		if(ds != null){
			while (ds.hasNext()) {
				Row next = ds.next();
				// Rows are sorted by modifydate descending, so only the first row's year is kept
				// as the latest.
				if(lastYear == 0L) {
					lastYear = next.getLong("year");
				}
				yearIds.add(next.getLong("year"));
			}
		}
		this.getPageCache().put("lastYear", String.valueOf(lastYear));
		this.getPageCache().put("yearIds", SerializationUtils.serializeToBase64(yearIds));
	}

	@Override
	public void registerListener(EventObject e) {
		// Registers the menu and toolbar items, the tree buttons, the status count panels and the
		// panel switches. All of them are handled in itemClick or click.
		super.registerListener(e);
		addItemClickListeners("floatmenuap", "toolbaraprpt","toolbaraptask1","toolbaraptemplate");
		this.addClickListeners(EXPAND_ALL, SHRINK_ALL,EXPAND_CURRENT,SHRINK_CURRENT,"orgcommit");
		this.addClickListeners("searchbefore","searchnext");
		this.addClickListeners("submittednum","notsubmittednum","allnum","overduenum",
							   "modelswitch","treepanelswitch",
							   "treepanelswitchrpt","lockicon","unlockicon");
		// Every F7 key of the report dimension panel and the year field report to beforeF7Select.
		for(String key : BgTaskConstant.getInstance().getF7Keys()) {
			BasedataEdit basedataEdit_eb = (BasedataEdit)this.getView().getControl(key);
			if(basedataEdit_eb!=null){
				basedataEdit_eb.addBeforeF7SelectListener(this);
			}
		}
		BasedataEdit year = (BasedataEdit) this.getControl("year");
		if(year != null) {
			year.addBeforeF7SelectListener(this);
		}

		Search search = this.getControl("searchap");
		// Enter in the search box lowercases and trims the text and lets TreeSearchUtil store the
		// hits. afterSearchTree then opens the hit the focus index points to. Empty text only
		// shows a tip.
		search.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				if(event.getText() != null && !"".equals(event.getText())) {
					TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree"));
					afterSearchTree();
				}else {
					getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTaskExecutePlugin_9", "epm-eb-formplugin", new Object[0]));
				}
			}

		});
 		// The grid sends hyperlink clicks to hyperLinkClick and row binding to entryGridBindData,
 		// which colours the state column.
 		EntryGrid eg = this.getControl("entryentity");
		eg.addHyperClickListener(this);

		eg.addDataBindListener(this);

		// 页签选择事件
		Tab reporttab = this.getControl("reporttab");
		// Selecting a report tab re-clicks the matching tree node; see reportTabSelected.
		if( reporttab != null ) {
			reporttab.addTabSelectListener(this::reportTabSelected);
		}
	}

	/**
	 * 搜索树结构后重新定位
	 */
	private void afterSearchTree() {
		// Reads the search hits and the focus index that TreeSearchUtil cached, then clicks that
		// hit. The focus defaults to 0, so a fresh search opens its first hit, and the prev/next
		// buttons move the index.
		String resultList = this.getPageCache().get("resultList");
		if(StringUtils.isNotEmpty(resultList)) {
			List<TreeNode> nodes = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(resultList);
			if(CollectionUtils.isNotEmpty(nodes)) {
				TreeView control = (TreeView) this.getControl("tasktree");
				String focusStr = this.getPageCache().get("focus");
				int focus = 0;
				if(StringUtils.isNotEmpty(focusStr)) {
					focus = Integer.parseInt(focusStr);
				}
				TreeNode treeNode = nodes.get(focus);
				String parentId = treeNode.getParentid();
				String id = treeNode.getId();
				control.treeNodeClick(parentId, id);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 监管人或审批视图下禁用并隐藏删除附件
		if( isSupervisorView() || isApproveBill() ) {
			this.getView().setEnable(false, "delattachement");
			this.getView().setVisible(false, "delattachement", "btn_batch_import_data");
		} else if( isFromRelationGraph() ) {
			this.getView().setEnable(false, "delattachement");
			this.getView().setVisible(false, "btn_batch_export_template", "btn_batch_import_data", "orgcommit", "btn_attachement", "delattachement", "btn_batch_import_data");
		}
	}

	private void reportTabSelected(TabSelectEvent tabSelectEvent) {
		// Before switching, stores the selected cell of the tab being left, so restoreCellSelect
		// can put it back when that tab is shown again.
		TabManager tabManager = getTaskTabManager();
		if( tabManager != null ) {
			TabInfo prevSelectedTab = tabManager.getSelectedTabInfo();
			if( prevSelectedTab != null ) {
				getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
			}
		}
		// Tab keys equal report node ids (handleTab uses node.getId()), so selecting a tab
		// re-clicks the node with the same id and reloads that report.
		fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());

		// On approval or relation-graph entry, save becomes visible if this task process is in the
		// audit-reviewed list or the bill status is C.
		if( isApproveBill() || isFromRelationGraph() ) {
			// 当前流程在审核列表中或单据状态为C时显示保存按钮
			List<String> cacheAuditList = getCacheAuditList();
			if( (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_processid")) )
					|| StringUtil.equals(getBillStatus(), "C") ) {
				this.getView().setVisible(true, "save");
			}
		}
	}

	/**
	 * Lazily created helper for report-level logic shared with other report pages.
	 */
	private RptPluginCommonLogic rptPluginCommonLogic = null;
	private RptPluginCommonLogic getRptPluginCommonLogic() {
		if( rptPluginCommonLogic == null ) {
			rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
		}
		return rptPluginCommonLogic;
	}

	/**
	 * 触发 定位节点以及打开节点
	 */
	private void fireClickTreeNodeAndFocus(String nodeid) {
		// A null tab key, for example from a missing cache entry, does nothing.
		if( nodeid == null ) {
			return;
		}
		TreeNode root = getCacheLeftRoot();
		if( root != null ) {
			TreeView tree = this.getControl("tasktree");
			TreeNode currentNode = root.getTreeNode(nodeid, MAXLEVEL);

			// 当前过滤下找不到节点时切换到全部并刷新树后再查找
			if (currentNode == null) {
				getPageCache().put("filterCache", "allnum");
				updateStatusNumberBC("allpanel");
				refreshTaskTree(false, true);
				root = getCacheLeftRoot();
				if (root != null) {
					currentNode = root.getTreeNode(nodeid, MAXLEVEL);
				}
			}
			if(currentNode != null) {
				tree.focusNode(currentNode);
				// Focuses the node and fires a tree click through the client, which runs the
				// listener from initialize.
				tree.treeNodeClick(root.getId(), currentNode.getId());
			}
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		String key = e.getEventArgs();
		if("closeTab".equals(name)) {
			closeTab(key);
			if( isNeedMutexLock() ) {
				getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"),true);
			}
		} else if("closeTabs".equals(name)) {
			Set<String> keys = new HashSet<>(16);
			// Example: a list of two objects with ids a and b gives keys {a, b}. Items that are
			// not maps, or that have no id, are skipped, and an empty result closes nothing.
			Object keys_obj = JSONUtils.parse(key, Object.class);
			if( keys_obj instanceof List ) {
				List key_list = (List)keys_obj;
				for( Object item : key_list ) {
					Object id_obj;
					if( item instanceof Map && (id_obj = ((Map)item).get("id")) != null ) {
						keys.add(String.valueOf(id_obj));
					}
				}
			}
			if( keys.size() > 0 ) {
				closeTabs(keys);
				if( isNeedMutexLock() ) {
					getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"),true);
				}
			}
		}
	}

    private void closeTabs(Set<String> keys) {
        // Releases the given tabs from the manager, then rebuilds the whole reporttab metadata
        // from the remaining tabs. The client shows only what updateControlMetadata sends, so
        // every remaining page is declared again and marked closable.
        if (keys != null && !keys.isEmpty()) {
            TabManager tabManager = getTaskTabManager();
            TabAp tabap = new TabAp();
            tabap.setKey("reporttab");
            tabap.setName(new LocaleString("reporttab"));
            tabap.setGrow(0);
            // clear tabManager.

            keys.forEach(k -> tabManager.releaseTabByKey(k));

            //reset tabs by tabManager .
            List<String> remainKeys = new ArrayList<>(16);
            Iterator<TabInfo> it = tabManager.iterator();
            while (it.hasNext()) {
                TabInfo tab = it.next();
                TabPageAp page = new TabPageAp();
                page.setKey(tab.getTabKey());
                page.setName(new LocaleString(tab.getTabName()));
                remainKeys.add(page.getKey());
                tabap.getItems().add(page);
            }
            // set the default busy tip.
            Map<String, Object> features = tabap.createControl();
            Map<String, Object> busyTips = new HashMap<>(1);
            busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
            features.put("busyTip", busyTips);
            getView().updateControlMetadata("reporttab", features);
            // enable closable property to true.
            Map<String, Object> closeMap = new HashMap<>(16);
            closeMap.put("closable", true);
            remainKeys.forEach(key -> getView().updateControlMetadata(key, closeMap));
            // Writes the reduced manager back to the page cache so the next request sees the same
            // tabs.
            cacheTaskTabManager();
            // With no tabs left, clickBack returns the user to the tree and the grid.
            if (tabManager.getTabCount() == 0) {
                clickBack();
            } else {
                // current selected tab key is closed.
                // trigger the first tab's selected event.
                String currentTabKey = this.getPageCache().get("current_node_id");
                // If the selected report is among the closed tabs, the first remaining tab is
                // selected and its node clicked so a report stays shown.
                if (keys.contains(currentTabKey)) {
                    TabInfo firstTabInfo = tabManager.getFirstTabInfo();
                    if (firstTabInfo != null) {
                        tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
                        fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
                    }

                }
            }

        }
    }

    private void closeTab(String key) {
        // Single-tab form of closeTabs, so both paths share the same metadata rebuild.
        closeTabs(Collections.singleton(key));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Controls whose keys start with formult`, showpath-name or cellf7 belong to the report
        // area, and the report plugin creates them.
        if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7")) {
            getReportProcessPlugin().onGetControl(e);
        }
    }

    /**
     * Sets the model on the data entity directly, then refreshes the labels that show the model
     * name.
     */
    private void setModelObject(Object modelObject) {
        getModel().getDataEntity().set("model", modelObject);
        this.updateModelLabels();
    }

    private void updateModelLabels() {
        // The model name is shown in two labels, one on the list view and one on the report view.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        String modelname = model.getString("name");
        Label control = (Label) this.getControl("modellabel");
        control.setText(modelname);
        Label label = (Label) this.getControl("modellabelrpt");
        label.setText(modelname);
    }

    /**
     * do click Tree Node.
     *
     * @param evt
     */
    public void clickTreeNode(TreeNodeEvent evt) {
        // click the node to open child.
        String nodeId = (String) evt.getNodeId();
        // Looks the clicked node up in the cached tree (depth 10) and caches its ids. Then it acts
        // on the node type, which is the last character of the id: types 1 to 3 redraw the grid
        // and type 4 opens a report.
        TreeNode root = this.getCacheLeftRoot();
        TreeNode node = null;
        if (root != null) {
            node = root.getTreeNode(nodeId, 10);
        }
        // Export button state is set before the null check, so an unknown node still turns the
        // buttons off.
        setExportBtnEnableByNodeId(nodeId);
        if (root == null || node == null) {
            return;
        }
        cacheNodeInfo(node, root);
        // Example: the id "101_202_2" gives type "2".
        String type = nodeId.substring(nodeId.length() - 1);
        this.getView().setVisible(true, new String[]{"flexpanelap14"});
        switch (type) {
            case "1":
            case "2":
            case "3":
                //需要变成编辑还是查看状态。
                if (type.equalsIgnoreCase("1")) {
                    getView().setEnable(Boolean.FALSE, new String[]{"batch_commit", "examinecheck_inlist"});
                } else {
                    getView().setEnable(Boolean.TRUE, new String[]{"batch_commit", "examinecheck_inlist"});
                }
                // The grid hides the assigner column for supervisors and the executor column for
                // everyone else.
                if ("supervisor".equals(getUserRole())) {
                    this.getView().setVisible(false, new String[]{"ls_assigner"});
                } else {
                    this.getView().setVisible(false, new String[]{"ls_executor"});
                }
                // ListPanelDraw fills the grid from the cached task list, org and task ids and the
                // status filter in filterCache. The last argument is true only for type 1 nodes.
                ListPanelDraw listPanelDraw = new ListPanelDraw(this.getModelId(), this.getUserRole(), this.getPageCache().get("current_taskp"), this.getPageCache().get("current_org"), this.getPageCache().get("current_task"), this.getPageCache().get("filterCache"), this.getView(), node.getId().endsWith("1"));
                listPanelDraw.build(true);
                getView().updateView("entryentity");
                // If the examine report list is showing, it is refreshed for the new node instead
                // of leaving old results.
                if (this.isShowExamineReportList()) {
                    treeNodeForExamineReport();
                }
                break;
            case "4":
                // A VarException from loading closes the broken tab. Any other failure is logged
                // and rethrown as a KDBizException carrying only its message.
                try {
                    showFinReport(node);
                } catch (VarException e) {
                    log.error(e);
                    // 科目属性错误，关闭tab
                    closeNovalidTab(e);
                } catch (KDBizException ex) {
                    log.error(ex);
                    throw new KDBizException(ThrowableHelper.getMessage(ex));
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ThrowableHelper.getMessage(ex));
                }
                break;

            default:
                break;
        }
        // Supervisors lose all editing, submitting and importing items. Executors lose the
        // submission-detail items.
        if (this.isSupervisorView()) {
            setItemvisible(false, "save", "commit", "batch_commit", "cancelcommit", "approved", "btn_dataunit", "examine_check", "currency_convert", "btn_export_template", "btn_import_data", "btn_batch_import_data", "orgcommit");
        } else {
            setItemvisible(false, "submits", "submits1");
        }

        // setVisibleAndEnable runs last so the approval-entry and bill-status rules override the
        // settings above.
        setVisibleAndEnable();
        setWeaveVisible(node);
    }

    /**
     * 根据node节点id设置导出按钮的可用性
     *
     * @param nodeId
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        // A blank node id disables and hides export data and batch import.
        if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btn_export_data", "btn_batch_import_data"});
            this.getView().setVisible(false, new String[]{"btn_export_data", "btn_batch_import_data"});
            return;
        }
        // Only org nodes (type 2) enable export data and batch import. On relation-graph entry the
        // buttons are left as they are.
        String type = nodeId.substring(nodeId.length() - 1);
        if (!this.isFromRelationGraph()) {
            this.getView().setEnable(Boolean.valueOf("2".equals(type)), new String[]{"btn_export_data", "btn_batch_import_data"});
            this.getView().setVisible("2".equals(type), new String[]{"btn_export_data", "btn_batch_import_data"});
        }
    }

    /**
     * 关闭存在不合法的var科目的tab
     *
     * @param e
     */
    private void closeNovalidTab(VarException e) {
        // Closes the tab of the report that failed to load.
        String noteid = this.getPageCache().get("current_node_id");
        closeTab(noteid);
        TabManager tabManager = getTaskTabManager();
        // If the manager still counts one tab after the close, that tab is released too and the
        // error is thrown, which ends the request. Otherwise only an error notification is shown.
        if (tabManager != null && tabManager.getTabCount() == 1) {
            tabManager.releaseTabByKey(noteid);
            cacheTaskTabManager();
            throw new KDBizException(e.getMessage());
        }
        getView().showErrorNotification(e.getMessage());
    }

    /**
     * 缓存当前选中的节点的相关信息
     *
     * @param node
     * @param root
     */
    private void cacheNodeInfo(TreeNode node, TreeNode root) {
        if (node == null || root == null) {
            return;
        }

        // Writes current_node_id and, by node type, the task list, org, task and report ids. Keys
        // below the clicked level are removed, so a click on a higher node never leaves a report
        // selected.
        String nodeId = node.getId(); // 节点Id
        String parentId = node.getParentid(); // 父节点ID
        TreeNode parentNode = root.getTreeNode(parentId, 10);
        String type = nodeId.substring(nodeId.length() - 1);
        IPageCache pageCache = this.getPageCache();
        pageCache.put("current_node_id", nodeId);
        switch (type) {
            case "1":
                // Task list node: example "101_1" gives current_taskp 101.
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.remove("current_task");
                pageCache.remove("current_org");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "2":
                // Org node: example "101_202_2" gives current_taskp 101 and current_org 202.
                pageCache.put("current_org", nodeId.split("_")[1]);
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.remove("current_task");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "3":
                // Task node ids start with the org; the task list comes from the parent org node.
                // Example: "202_303_3" under "101_202_2" gives taskp 101, org 202 and task 303.
                pageCache.put("current_taskp", parentId.split("_")[0]);
                pageCache.put("current_org", nodeId.split("_")[0]);
                pageCache.put("current_task", nodeId.split("_")[1]);
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            // Report node: its parent is the task node and its grandparent the org node. Its data
            // map supplies the template type, the report type and the task process id.
            case "4": {
                String taskp = parentNode.getParentid().split("_")[0];
                String org = parentId.split("_")[0];
                String task = parentId.split("_")[1];
                String rpt = nodeId.split("_")[1];
                pageCache.put("current_taskp", taskp);
                pageCache.put("current_org", org);
                pageCache.put("current_task", task);
                pageCache.put("current_rpt", rpt);
                pageCache.put("CURRENT_RPT_TEMPLATE_TYPE", (String) ((HashMap) node.getData()).get("templatetype"));
                // current_rpt_type decides which report plugin class initReportPlugin builds on
                // the next request.
                pageCache.put("current_rpt_type", (String) ((HashMap) node.getData()).get("reporttype"));
                pageCache.put("current_processid", (String) ((HashMap) node.getData()).get("processid"));
                break;
            }
            default:
                break;
        }
    }

    private void openUserPage(String id) {
        // Opens the person message form for the executor id from the grid's assigner link.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(String taskid, String templateId, String orgId) {
        // Passes the task, template, org and task list ids, together with the cached
        // reportProcessStatusMap, to the submission detail form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("taskId", taskid);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("orgId", orgId);
        formShowParameter.setCustomParam("tasklistId", IDUtils.toLong(this.getPageCache().get("current_taskp")));
        formShowParameter.setCustomParam("processStatusMap", this.getView().getPageCache().get("reportProcessStatusMap"));
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(List<QFilter> qFilters) {
        // Overload used by grid links and the submits1 item. The filters travel Base64-encoded
        // instead of as separate ids.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("Qfilters", SerializationUtils.serializeToBase64(qFilters));
        formShowParameter.setCustomParam("processStatusMap", this.getView().getPageCache().get("reportProcessStatusMap"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * show report panel
     *
     * @param node
     */
    private void showFinReport(TreeNode node) {
        // Opens the report of a type 4 node, or the examine list when that list is active.
        if (node == null) {
            return;
        }
        if (this.isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        // checkPreTask with type 2 blocks editing while any predecessor task is unfinished,
        // showing the edit message.
        Long taskId = IDUtils.toLong(this.getPageCache().get("current_task"));

        // check the task.
        Set<Long> set = new HashSet<>(16);
        set.add(taskId);
        if (!checkPreTask(set, 2)) {
            return;
        }
        //隐藏流程视图
        this.showExamineReportListPanel(false);

        // show the report control panel
        this.getView().setVisible(true, new String[]{"floatmenuap"});
        this.setItemvisible(true, new String[]{"multrptpanel", "eb_dimpanel", "btn_save", "btn_dataunit"});

        // auto fold left panel.
        if (!this.isLeftTreeLocked()) {
            this.switchShowLeftPanel(false);
        }

        // clear the cached dim member permission.
        EbBaseDataEditUtil.clearBaseDataQfilterCache(this.getView());
        // report content.
        this.getView().updateView("multrptpanel");
        enableAllReportToolbar();
        // report dimension panel.
        this.getView().updateView("eb_dimpanel");
        this.setItemvisible(false, this.enableToolbarItemList());
        this.setItemvisible(false, new String[]{"flexpanelap21", "flexpanelap1", "flexpanelap2", "fieldsetpanelap"});
        this.setItemvisible(true, new String[]{"multrptpanel", "eb_dimpanel", "btn_save", "btn_dataunit"});
        // cache the id of current report
        this.cacheCurrentReportId(node);
        cacheCurrentSubTaskId(node);
        this.loadReport(node);
        RptPluginCommonLogic.getInstance(this).addContextMenuItems();
        // Sets save, commit, cancel and approved buttons from the approval bill state of this
        // report.
        this.workFlowStatusChanged();
        // change the report to readonly .
        if (this.isReadonly()) {
            getView().setVisible(false, new String[]{"commit"});
            getView().setEnable(Boolean.valueOf(false), new String[]{"save", "btn_import_data", "currency_convert"});
        }
        // Only dynamic reports support hiding and showing empty rows.
        this.setItemvisible(abstractReportPlugin instanceof DynamicReportProcess, new String[]{"btn_hideemptyrows", "btn_showemptyrows"});
        // On approval entry, save is hidden unless the bill status is C or approveEdit allows
        // editing. Auditors get save, import and template export enabled.
        if (isApproveBill()) {
            String status = this.getBillStatus();
            if (!StringUtil.equals(status, "C")) {
                getView().setVisible(false, new String[]{"save"});
                if (CommonUtils.approveEdit(this.getModelId(), getView().getParentView().getFormShowParameter().getAppId())) {
                    getView().setVisible(true, new String[]{"save"});
                    getView().setEnable(Boolean.valueOf(true), new String[]{"save"});
                }
            }

            if (currentUserIsAuditor()) {
                //部分可用,其他为不可用
                getView().setEnable(Boolean.valueOf(true), new String[]{"save", "btn_import_data", "btn_export_template"});
                getView().setVisible(false, new String[]{"btn_auditreview"});
            } else {
                getView().setVisible(false, new String[]{"btn_auditreview"});
            }
        } else if (isFromRelationGraph()) {
            getView().setVisible(false, new String[]{"save"});
            getView().setVisible(false, new String[]{"btn_auditreview"});
        } else {
            getView().setVisible(false, new String[]{"btn_auditreview"});
        }
        // Takes or checks the report mutex before the user can edit.
        this.processMutex();
        // restore the selected cell of this report node.
        this.getRptPluginCommonLogic().restoreCellSelect(node.getId());

    }

    private void cacheCurrentSubTaskId(TreeNode node) {
        // Looks up the task of the node's task process and caches it as subtaskid. Nodes without a
        // processid change nothing.
        Object data = node.getData();
        if (data == null || ((Map) data).get("processid") == null) {
            return;
        }
        Long processId = IDUtils.toLong(((Map) data).get("processid"));
        DynamicObject obj = QueryServiceHelper.queryOne("eb_taskprocess", "task", new QFilter("id", "=", processId).toArray());
        if (obj != null) {
            getPageCache().put("subtaskid", obj.getString("task"));
        }
    }

    private void cacheCurrentReportId(TreeNode node) {
        // Finds the eb_reportprocess row for the cached org, the task list's year, version and
        // data type, and the node's template. If none is found, the previous current_report_id
        // stays in the cache.
        String orgId = this.getPageCache().get("current_org");
        String taskListIds = this.getPageCache().get("current_taskp");
        LinkedHashMap nodeData = (LinkedHashMap) node.getData();
        if (!StringUtils.isNotEmpty(orgId) || !StringUtils.isNotEmpty(taskListIds) || nodeData == null || nodeData.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(taskListIds));
        DynamicObject tasklist = BusinessDataServiceHelper.loadSingle("eb_tasklist", "year, version, datatype", qFilter.toArray());
        // A task list missing from the database means the tree is out of date, so the user is told
        // to reopen the page.
        if (tasklist == null) {
            throw new KDBizException(ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
        }
        // The task list's year, version and data type are the period, version and data type
        // coordinates of the report process.
        Long year = tasklist.getLong("year.id");
        Long version = tasklist.getLong("version.id");
        Long datatype = tasklist.getLong("datatype.id");
        String template = (String) nodeData.get("templateid");
        QFilter reportProcessFilter = new QFilter("entity", "=", IDUtils.toLong(orgId));
        reportProcessFilter.and("period", "=", year);
        reportProcessFilter.and("version", "=", version);
        reportProcessFilter.and("datatype", "=", datatype);
        reportProcessFilter.and("template", "=", IDUtils.toLong(template));
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id", reportProcessFilter.toArray());
        if (report != null) {
            this.getPageCache().put("current_report_id", report.getString("id"));
        }
    }


    private boolean isSupervisorView() {
        return "supervisor".equals(this.getView().getFormShowParameter().getCustomParam("role"));

    }

    /**
     * 执行人和复核人都要显示 填报数据页面不显示改复核数据
     *
     * @param qb
     */
    @Override
    public void filterCurrentUser(QFBuilder qb) {
        if (qb == null) {
            return;
        }
        if (isSupervisorView()) {
            qb.add("entryentity.supervisor", "=", this.getUserId());
        } else {
            if (!this.isApproveBill()) {
                qb.add("executor", "=", this.getUserId());
            }
        }
    }

    private void enableAllReportToolbar() {
        SpreadContainer spreadContainer = new SpreadContainer(this.getView(), this.getSpreadKey());
        spreadContainer.lockToolbarItems(new ArrayList(16), ToolBarItemsEnum.getValuesNoMerge());
        spreadContainer.hideContextMenuItems(new ArrayList(16), Arrays.asList(ContextMenuItemsEnum.values()));
    }
   private void loadReport(TreeNode node) {
        if (node == null) {
            return;
        }
        // The template id comes from current_rpt, which cacheNodeInfo set from the report node id.
        Long tempId = IDUtils.toLong(getPageCache().get("current_rpt"));
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,dataset.businessmodel,isreadonly," +
                "isrelation,dimrelationinfo2,data,dimmemdefaultdisplaytype,floatcalculate,varbaseforeb";
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
                new QFilter("id", "=", tempId).toArray());

        // Copies the template row into a BgTemplate. Boolean flags are stored as "1" or "0", which
        // isReadonly and others compare against.
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model_id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog_id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset_id"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        // Collects the fbasedataid_id of each dimension relation row.
        List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        // varbaseforeb is also cached for the report plugin.
        getPageCache().put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel_id");
        templateBaseInfo.setBizModel(busModelId);

        // 组装模板模型
        ITemplateModel templateModel = null;
        // Saved template JSON is parsed; when it is empty, a blank model of the template type is
        // built instead.
        String data = dyna.getString("data");
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }
        templateModel.setTemplateBaseInfo(templateBaseInfo);

        // 校验模板的行列分区
        if (templateBaseInfo.getTemplatetype() == 1 && (templateModel.getPartitionSetting() == null || templateModel.getPartitionSetting().getColPartition().size() == 0 || templateModel.getPartitionSetting().getRowPartition().size() == 0)) {
            throw new KDBizException(ResManager.loadKDString("模板未设置行分区或者列分区，不可打开报表。", "BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        // Caches the template info, the read-only flag, the raw template JSON and the period for
        // the report plugin and the export dialogs.
        getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        getPageCache().put("isreadonly", templateBaseInfo.getIsReadOnly());
        getPageCache().put("TemplateModel", data);
      String taskListIds = getPageCache().get("current_taskp");
      DynamicObject tasklist = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(taskListIds), "eb_tasklist", "year, version, datatype");
      Long year = tasklist.getLong("year.id");
      getPageCache().put("CURRENT_PERIOD", String.valueOf(year));

      /*
       * 如果存在Tab页签,则激活现有的Tab页签
       * 否则创建新的Tab页签
       */
        TabManager tabManager = getTaskTabManager();
        TabInfo tabInfo = tabManager.searchTab(node.getId());

        // On first open, cleanVirtualReportProcess clears the last selected entity, so the report
        // starts from its defaults.
        boolean isFirstOpen = false;
        if (tabInfo == null) {
            /*
             * 每次打开新页签，把插件强制恢复默认状态
             */
            isFirstOpen = true;
            cleanVirtualReportProcess();
        }
        // Default page members come from the defalutValue custom parameter, or else from the
        // user's cached F7 selection.
        Map<String, Long> defaultDimMember = getDefaultFromCustomParam();
        if (defaultDimMember == null) {
            defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(getView());
        }

        //判断是否有对应的entity维度权限，有则赋值为有权限的组织；无则保持默认组织
        Long hasPermOrg = getHasPermOrg(busModelId, isFirstOpen);
        if (isApproveBill() || IDUtils.isNotNull(hasPermOrg)) {
            defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), hasPermOrg);
        }

        // The tab is created and selected before the plugin loads, so the busy tip shows during
        // loading.
        handleTab(node);

        // Data type and version default to the task list's values when no default was supplied.
        if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber()) || !defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
            DynamicObject taskP = BusinessDataServiceHelper.loadSingle(getPageCache().get("current_taskp"), "eb_tasklist", "datatype.id, datatype.number, version.id, version.number");
            if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            }
            if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            }
        }

        // Org number, long number and view id come from the report node's data. They stay empty
        // when a key is missing.
        String orgNumber = "";
        String orgLongNumber = "";
        String orgViewId = "";
        if (node.getData() != null) {
            HashMap<String, String> dataMap = (HashMap<String, String>) node.getData();
            if (dataMap.containsKey("orgViewId")) {
                orgViewId = dataMap.get("orgViewId");
            }
            if (dataMap.containsKey("orgNumber")) {
                orgNumber = dataMap.get("orgNumber");
            }
            if (dataMap.containsKey("orgLongNumber")) {
                orgLongNumber = dataMap.get("orgLongNumber");
            }
        }

        // Limits the entity F7 to the template's org range, and accounts to the template's
        // dataset.
        Map<String, QFilter> extraFilters = new HashMap<>(16);
        extraFilters.put(SysDimensionEnum.Entity.getNumber(), this.setEntityFilter());
        extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));
        //报表插件调用
        if (abstractReportPlugin == null) {
            initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
        } else {
            abstractReportPlugin.setProcessId(IDUtils.toLong(getPageCache().get("current_report_id")));
        }
        getReportProcessPlugin().setTaskProcessId(IDUtils.toLong(getPageCache().get("current_processid")));
        getReportProcessPlugin().setExtraQfilter(extraFilters);
        getReportProcessPlugin().setDefaultDimMember(defaultDimMember);
        getReportProcessPlugin().setCurrentEntityNumber(orgNumber);
        getReportProcessPlugin().setCurrentEntityLongNumber(orgLongNumber);
        getReportProcessPlugin().setCurrentEntityViewId(orgViewId);
        // Setting the template model to null makes the plugin's afterCreateNewData build the
        // report from the cached template.
        getReportProcessPlugin().setTemplateModel(null);
        getReportProcessPlugin().afterCreateNewData(null);
    }

    /**
     * 获取默认选中org
     * 取缓存的组织；若为无权限组织，则取其下级中第一个有权限且在模板组织范围内的组织
     *
     * @param busModelId
     * @param isFirstOpen
     * @return
     */
    private Long getHasPermOrg(Long busModelId, boolean isFirstOpen) {
        //默认全局 orgid缓存
        Long orgid = IDUtils.toLong(BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber(), isFirstOpen));
        QFilter orgFilter = new QFilter("id", "=", orgid);
        orgFilter.and("model", "=", getModelId());
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, number, longnumber", orgFilter.toArray());
        if (org == null) {
            return orgid;
        }
        //判断是否是非权限公司
        boolean isNopermOrg = BgTaskExecuteHelper.isNopermOrg(getModelId(), busModelId, org.getString("number"));
        if (isNopermOrg) {
            orgid = null;
            //查询下级节点
            QFilter qFilter = new QFilter("longnumber", "like", org.getString("longnumber") + "!%");
            qFilter.and("model", "=", getModelId());
            DynamicObject[] orgs = BusinessDataServiceHelper.load("epm_entitymembertree", "id,number,longnumber", qFilter.toArray());
            // No descendants means there is no usable org, and null is returned.
            if(ArrayUtils.isEmpty(orgs)) {
                return null;
            }
            //获取模板的组织范围
            Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
            Long processId = IDUtils.toLong(getPageCache().get("current_processid"));
            Set<Long> tmplOrgs = TemplateModelHelper.parseOrgIdRange(getModelId(), templateId, processId, ProcessTypeEnum.TASK);

            //获取用户实体无权限数据
            boolean isHasRootPerm= MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(),getModelId());
            Set<String> noPermOrgs = isHasRootPerm ? null:
                    MemberPermCacheServiceHelper.build(null, getModelId(), busModelId, new String[]{SysDimensionEnum.Entity.getNumber()})
                            .getNopermMems(SysDimensionEnum.Entity.getNumber());
            //返回第一个有权限的下级节点
            for(DynamicObject d:orgs) {
                if(noPermOrgs == null || !noPermOrgs.contains(d.getString("number"))) {
                    if(CollectionUtils.isEmpty(tmplOrgs) || (tmplOrgs.contains(d.getLong("id")))) {
                        orgid = d.getLong("id");
                        break;
                    }
                }
            }
        }
        return orgid;
    }

    private void checkPermDataTypeAndVersion(Long busModelId, ITemplateModel templateModel, String dataTypeMemNumber, String versionMemNumber) {
    }

    private void handleTab(TreeNode node) {
        // Builds reporttab metadata from scratch, because the client control is replaced as a
        // whole.
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        //显示页签看tabMap的key值是否已经放入缓存中
        TabManager tabManager = getTaskTabManager();
        String key = node.getId();
        TabInfo tabInfo = tabManager.searchTab(key);
        // A new tab is named after the node text. Read-only reports use the RptPluginCommonLogic_1
        // caption format around that text.
        if (tabInfo == null) {
            String tabName = isReadonly() ? ResManager.loadResFormat(" 报表分析:%1", "RptPluginCommonLogic_1", "epm-eb-formplugin", node.getText()) : node.getText();
            tabInfo = new TabInfo(key, tabName);
            tabManager.addTabInfo(tabInfo);
        }
        // Marks the tab selected in the manager and activates it on the client.
        tabManager.setSelectTabInfo(key);
        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(key);

        // Declares every open tab as a page so the replaced control keeps all of them.
        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }

        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", Boolean.TRUE);
        // Each page must be marked closable separately, after the control metadata is sent.
        keys.forEach(key1 -> getView().updateControlMetadata(key1, closeMap));

        // Saves the manager so the new tab survives the next request.
        cacheTaskTabManager();
    }

    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    /**
     * Report toolbar items that showFinReport and refreshTaskTree hide together.
     */
    private String[] enableToolbarItemList() {
        return new String[]{"btn_save", "btn_commit", "btn_calculate", "btn_dataunit"};
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The year F7 offers only the years cached by queryYear. Other F7s are delegated to the
        // shared report logic.
        String name = e.getProperty().getName();
        if ("year".equals(name)) {
            Long modelId = getModelId();
            // A model id of zero means no model is chosen, so year selection is refused.
            if (modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin", new Object[0]));
            }

            // Without cached years the set stays empty, so the F7 offers no years.
            Set<Long> ids = new HashSet<>(16);
            String yearIds = this.getView().getPageCache().get("yearIds");
            if (StringUtils.isNotEmpty(yearIds)) {
                ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(yearIds);
            }

            // A single-select F7 on the BudgetPeriod dimension of the model.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(
                    modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()),
                    ListSelectedRow.class.getName()
            );
            f7Param.addCustomFilter(new QFilter("id", "in", ids));
            NewF7Utils.openF7(e, f7Param);
        } else {
            RptPluginCommonLogic.getInstance(this).beforeF7Select(e);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // spreadf7 reads the dimension cached for the spread F7, and year maps to BudgetPeriod.
        // Other keys are resolved by BgTaskExecuteHelper.
        if (controlKey.equals("spreadf7")) {

            return getPageCache().get("spreadf7_dimNumber");
        } else if ("year".equals(controlKey)) {
            return "BudgetPeriod";
        }
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }

    public Set<Long> getModelIdsByTasks() {
        // Returns the models of the task processes this user may see, filtered by
        // filterCurrentUser. try-with-resources closes the DataSet.
        QFBuilder qb = new QFBuilder();
        filterCurrentUser(qb);
        Set<Long> modelIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_taskprocess",
                "task.tasklist.model as model", qb.toArray(), null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    modelIds.add(row.getLong("model"));
                }
            }
        }
        return modelIds;
    }

    /**
     * Zero means not yet known; getModelId fills it from the page cache.
     */
    private Long modelId = 0L;

    @Override
    public Long getModelId() {
        // Cached in the field so later calls in the same request skip the page cache. The value
        // "0" in the cache is treated as unset.
        if (modelId != 0L) {
            return modelId;
        }
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        }
        return modelId;
    }

    /**
     * Keeps the field and the page cache in step; getModelId reads the field first.
     */
    public void cacheModelId(Long modelId) {
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.modelId = modelId;
    }

    @Override
    public Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * Role passed by the opener; "supervisor" switches the page to the supervision view.
     */
    public String getUserRole() {
        return (String) getView().getFormShowParameter().getCustomParam("role");
    }

    @Override
    public String getBizAppId() {
        return "bgm";
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Checks the user's permission for the item, then the admin mode. Exit items are exempt
        // from the admin-mode check so the page can still be closed.
        checkPermission(this.getView(),evt.getItemKey());
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("exit1","exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Same checks for button clicks. Model switching and the report tree toggle are exempt
        // from the admin-mode check.
        if (evt.getSource() instanceof Control) {
            checkPermission(this.getView(),((Control) evt.getSource()).getKey());
        }

        AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), getView(), Sets.newHashSet("modelswitch","treepanelswitchrpt"));
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Message shown when an action is refused because the report's approval bill is in status
        // B or E.
        String curPageProcessErrorMsg = ResManager.loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]);
        switch (itemKey) {
            // Opens the submission detail for the cached task, report and org.
            case "submits":
                this.openSubmitDetailPage(this.getPageCache().get("current_task"), this.getPageCache().get("current_rpt"), this.getPageCache().get("current_org"));
                break;
            case "examine_check":
                (new BgExamineCheckCommand(itemKey)).execute(this);
                break;
            case "examine_report":
                (new BgExamineReportCommand(itemKey)).execute(this);
                break;
            // Shows the examine list panel before the command fills it.
            case "examinereport_inlist":
                this.showExamineReportListPanel(true);
                (new BgExamineReportCommand(itemKey)).execute(this);
                break;
            // Runs the check, refreshes the report and then colours cells by the stored examine
            // results.
            case "examine_remark":
                (new BgExamineCheckCommand(itemKey)).execute(this);
                this.clickRefresh();
                this.examineRemark();
                break;
            // Currency conversion is refused while the bill is in status B or E or the task is
            // closed. Otherwise the parameter page opens, and its result comes back in
            // closedCallBack as currency_convert.
            case "currency_convert":
                if (!this.checkReportProcessStatus()) {
                    this.getView().showTipNotification(curPageProcessErrorMsg);
                } else if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(this.getPageCache().get("current_task")))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "SaveCommand_0", "epm-eb-formplugin", new Object[0]));
                } else {
                    RptPluginCommonLogic.getInstance(this).openCurrencyCounvertParamPage();
                }
                break;
            // These keys are handled elsewhere and do nothing here.
            case "btn_import":
            case "btn_export":
                break;
            case "submits1":
                this.submitsDetailClick();
                break;
            case "btn_refresh":
                this.refreshTaskTree();
                break;
            case "btn_close":
                if (this.isModified() && this.canSaveReport()) {
                    this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "btncloseCallback");
                } else {
                    this.getView().close();
                }
                break;
            case "floatmenuitemap":
                RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
                break;
            // getTaskIds returns null when no row is selected, and checkPreTask then returns
            // false, so nothing is submitted.
            case "examinecheck_inlist":
            case "batch_commit":
                this.getPageCache().remove("select_org");
                Set<Long> set = this.getTaskIds();
                if (!this.checkPreTask(set, 1)) {
                    return;
                }

                // Any closed task among the selection blocks the batch, and its names are listed.
                String closeTaskNameStr = BgTaskExecuteHelper.isTaskClosed(set);
                if (StringUtils.isNotEmpty(closeTaskNameStr)) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("任务【%1】已禁用，无法进行此操作。", "SaveCommand_2", "epm-eb-formplugin", new Object[]{closeTaskNameStr}));
                    return;
                }

                // submitType is read by the commit command and comes back in the commit close
                // callback, which then picks how to refresh the tree.
                this.getPageCache().put("submitType", "batchCommit");
                this.getCommitPlugin(itemKey).execute(this);
                break;
            // A changed row order, cached under the report's sort key, first asks whether to save.
            // The answer is handled under sortInfoConfirm.
            case "commit":
                this.getPageCache().remove("select_org");
                String sortInfo = this.getView().getPageCache().get(this.getSortInfoKey());
                // A changed row order asks whether to save before submitting
                if (StringUtils.isNotEmpty(sortInfo)) {
                    this.getView().showConfirm(ResManager.loadKDString("当前页面数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                } else {
                    this.handleCommit(itemKey);
                }
                break;
            // Cancelling needs the btn_cancel permission of eb_approvebill, and it refreshes the
            // buttons, grid, status panel and tree afterwards.
            case "cancelcommit":
                this.checkPermission("eb_approvebill", "btn_cancel");
                this.getCommitPlugin(itemKey).execute(this);
                this.afterCancelCommit();
                break;
            // Save is refused when the bill is in status B or E and approval editing is not
            // allowed; the report is then refreshed instead.
            case "save":
                if (!this.checkReportProcessStatus() && !CommonUtils.approveEdit(this.getModelId(), this.getView().getParentView().getFormShowParameter().getAppId())) {
                    this.itemClick(new ItemClickEvent(this, "refresh", ""));
                    this.getView().showTipNotification(curPageProcessErrorMsg);
                } else {
                    // Marks this save as coming from the toolbar.
                    this.getView().getPageCache().put("isFromItemClickSave", "true");
                    // Updates the report status before saving; see updateReportStatus.
                    this.updateReportStatus();
                    (new SaveCommand()).execute(this);
                    // After saving on approval entry, the process leaves the audit-reviewed list
                    // and the report reloads. Save stays visible only if the bill status is C or
                    // approval editing is allowed.
                    if (this.isApproveBill()) {
                        this.removeAuditId(this.getPageCache().get("current_processid"));
                        this.auditRefresh(false);
                        if (!StringUtil.equals(this.getBillStatus(), "C")) {
                            this.getView().setVisible(false, new String[]{"save", "btn_import_data", "btn_export_template"});
                            if (CommonUtils.approveEdit(this.getModelId(), this.getView().getParentView().getFormShowParameter().getAppId())) {
                                this.getView().setVisible(true, new String[]{"save"});
                                this.getView().setEnable(Boolean.valueOf(true), new String[]{"save"});
                            }
                        }
                    }
                }
                break;
            case "drillthrough":
                (new ShowInfoCommand(itemKey)).execute(this);
                break;
            // Flags the run as rule execution for the plugin, then falls through to the same
            // refresh as refresh.
            case "ruleexecution":
                this.getReportProcessPlugin().getPageCache().put("isRuleExecution", "true");
                // falls through to refresh
            case "refresh":
            case "refresh1":
                this.doRefresh();
                break;
            // Asks before closing all reports. The answer reaches confirmCallBack under the exit
            // id.
            case "exit":
                this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]), itemKey);
                break;
            // exit1 reuses the btn_close path.
            case "exit1":
                this.itemClick(new ItemClickEvent(evt.getSource(), "btn_close", ""));
                break;
            // Closes the selected tab through customEvent so the mutex release runs too. The sort
            // info and relation caches of the report are then cleared.
            case "btnclose":
                TabManager tabManager = this.getTaskTabManager();
                if (tabManager != null && tabManager.getSelectedTabInfo() != null) {
                    this.customEvent(new CustomEventArgs(this, "reporttab", "closeTab", tabManager.getSelectedTabInfo().getTabKey()));
                }
                this.getView().getPageCache().remove(this.getSortInfoKey());
                this.removeRelationCache();
                break;
            // exportdata and btn_export_template open the export list for the open report.
            // btn_export_data and btn_batch_export_template open the multi-report export page for
            // the selected grid rows.
            case "exportdata":
                this.openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_data":
                this.openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_template":
                this.openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_export_template":
                this.openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_import_data":
                this.importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                break;
            // A single import is refused for a closed task.
            case "btn_import_data":
                if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(this.getPageCache().get("current_task")))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                }
                break;
            case "btn_exportdownloadlist_1":
            case "btn_exportdownloadlist":
                this.openDownloadPage();
                break;
            // The attachment form opens read-only when the bill is in status B or E.
            case "btn_attachement":
            case "upattachement":
                RptPluginCommonLogic.getInstance(this).showAttchement(!this.checkReportProcessStatus());
                break;
            case "delattachement":
                RptPluginCommonLogic.getInstance(this).deleteAttachment();
                break;
            // Records this task process as audit-reviewed and reloads the report, then shows save,
            // import and template export.
            case "btn_auditreview":
                this.cacheAuditList(this.getPageCache().get("current_processid"));
                this.auditRefresh(true);
                this.getView().setVisible(true, new String[]{"save", "btn_import_data", "btn_export_template"});
                break;
            case "updatetask":
                this.updateProcessStatus();
                break;
            case "btn_weavedesc":
                this.getRptPluginCommonLogic().openWeaveDesPage();
                break;
            // Viewing the flow needs exactly one selected row in the UNDERWAY state. The row's
            // approval bill number is resolved to a bill id for the flowchart.
            case "btn_viewflow":
                EntryGrid viewFlowEntry = (EntryGrid)this.getControl("entryentity");
                int[] viewFlowRow = viewFlowEntry.getSelectRows();
                if (viewFlowRow != null && viewFlowRow.length == 1) {
                    String status = (String)this.getModel().getValue("ls_taskstate", viewFlowRow[0]);
                    if (!StringUtil.equals(status, BgTaskStateEnum.UNDERWAY.getNumber())) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能查看已提交状态的数据。", "BgTaskExecutePlugin_viewflow_2", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    String billno = (String)this.getModel().getValue("approvebill", viewFlowRow[0]);
                    if (StringUtils.isNotEmpty(billno)) {
                        QFilter qFilter = new QFilter("billno", "=", billno);
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "id", qFilter.toArray());
                        if (dynamicObject != null) {
                            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), dynamicObject.getLong("id"));
                        }
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "BgTaskExecutePlugin_viewflow_1", "epm-eb-formplugin", new Object[0]));
                }
                break;
            // btn_unit keys remember the chosen data unit for export. Every unmatched key goes to
            // the report plugin when there is one, otherwise to the base class.
            default:
                if (itemKey.startsWith("btn_unit")) {
                    this.cacheCurrentDataUnitKey(itemKey);
                }

                // Other items go to the open report's plugin when there is one
                AbstractReportPlugin plugin = this.getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    // Showing empty rows needs a reload of the report.
                    if ("btn_showemptyrows".equals(itemKey)) {
                        this.clickRefresh();
                    }
                } else {
                    super.itemClick(evt);
                }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Drops the relation caches of the current report when the page closes.
        super.beforeClosed(e);
        this.removeRelationCache();
    }

    private void doRefresh() {
        // Relation caches are removed first, so the refresh reloads dimension relations.
        this.removeRelationCache();
        if (this.isApproveBill()) {
            this.clickRefresh();
            List<String> cacheAuditList = this.getCacheAuditList();
            // On approval entry save, import and template export become visible again if this
            // process was audit-reviewed.
            if (cacheAuditList != null && cacheAuditList.contains(this.getPageCache().get("current_processid"))) {
                this.getView().setVisible(true, new String[]{"save", "btn_import_data", "btn_export_template"});
            }
        } else {
            this.clickRefresh();
        }

    }

    private void removeRelationCache() {
        // Both dimension and member relation caches are keyed by the report process id.
        Long processId = this.getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
    }

    /**
     * Returns false when the approve bill of the current report process is in status B or E.
     * If the cached process id does not pass the check, it is looked up again by the entity on the page.
     */
    private Boolean checkReportProcessStatus() {
        Long reportProcessId = this.getCurrentReportProcessId();
        // The fallback runs only when the plugin has loaded its dimensions. It then recomputes the
        // process id from the entity shown on the page, because the cached id may belong to
        // another entity.
        if (!ReportProcessUtil.checkReportProcessStatus(reportProcessId) && this.getReportProcessPlugin() != null && this.getReportProcessPlugin().getSpreadManager() != null && this.getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers() != null) {
            Map<String, PageViewDimMember> pageViewDims = this.getReportProcessPlugin().getSpreadManager().getPageViewDims();
            if (pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null) {
                PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                if (pageViewDimMember != null) {
                    reportProcessId = ReportProcessUtil.getReportProcessId(this.getModelId(), this.getTemplateId(), pageViewDimMember.getNumber(), this.getPeriodId(), this.getVersionId(), this.getDataTypeId(), this.getOrgViewId());
                    // A result of zero falls back to checkVimReportProcessStatus with the same
                    // coordinates.
                    if (reportProcessId == 0L) {
                        reportProcessId = ReportProcessUtil.checkVimReportProcessStatus(this.getModelId(), this.getTemplateId(), pageViewDimMember.getNumber(), this.getPeriodId(), this.getVersionId(), this.getDataTypeId(), this.getOrgViewId());
                    }
                }
            }
        }

        // No report process at all counts as editable.
        if (reportProcessId != 0L) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId);
            return !org.apache.commons.lang3.StringUtils.equals(approveBillStatus, "B") && !org.apache.commons.lang3.StringUtils.equals(approveBillStatus, "E");
        } else {
            return true;
        }
    }

    private void clickBack() {
        // Runs when the last tab closes. It shows the left tree and clicks the parent of the
        // current node, which is the task node for a report (depth 5).
        String currentNodeId = this.getCacheCurrentNodeID();
        TreeNode treeNode = this.getCacheLeftRoot();
        if (StringUtils.isNotEmpty(currentNodeId) && treeNode != null) {
            TreeNode currentTreeNode = treeNode.getTreeNode(currentNodeId, 5);
            this.switchShowLeftPanel(true);
            if (currentTreeNode != null) {
                this.fireClickTreeNodeAndFocus(currentTreeNode.getParentid());
            } else if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                this.fireClickTreeNodeAndFocus(treeNode.getChildren().get(0).getId());
            } else {
                this.getView().setVisible(true, new String[]{"lefttreepanel"});
                this.getView().setVisible(false, new String[]{"flexpanelap14"});
            }
        }

    }

    private void updateReportStatus() {
        // Finds the dispatch record of the cached task and org to get its org view, then lets
        // ApproveBillUtil update the report status. Without a record nothing changes.
        String task = this.getPageCache().get("current_task");
        Long taskId = IDUtils.toLong(task);
        QFilter qfilter = (new QFilter("taskid", "=", taskId)).and(new QFilter("distorg", "=", IDUtils.toLong(this.getPageCache().get("current_org"))));
        DynamicObject taskOrgSaveDy = BusinessDataServiceHelper.loadSingle("eb_taskdispatchsave", "id,distorg,orgview", qfilter.toArray());
        if (taskOrgSaveDy != null) {
            Long orgViewId = IDUtils.toLong(taskOrgSaveDy.getLong("orgview.id"));
            ApproveBillUtil.updateReportStatus(this.getModelId(), IDUtils.toLong(this.getPageCache().get("current_report_id")), orgViewId);
        }

    }

    /**
     * Stores the key of the last chosen data unit item; openExportDataList takes the unit from its
     * last character.
     */
    private void cacheCurrentDataUnitKey(String dataUnitKey) {
        this.getPageCache().put("currrentDataUnitKey", dataUnitKey);
    }

    private String getCurrentDataUnitKey() {
        return this.getPageCache().get("currrentDataUnitKey");
    }

    private String getExportDataEntityName() {
        // Returns the entity name of the current report process, or an empty string when there is
        // no process or it is missing.
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        } else {
            DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
            return reportProcessObj == null ? "" : reportProcessObj.getString("entity.name");
        }
    }

    private String getExportDataVersionName() {
        // Same lookup as the entity name, returning the version name.
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        } else {
            DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
            return reportProcessObj == null ? "" : reportProcessObj.getString("version.name");
        }
    }

    private Long getTemplateId() {
        return IDUtils.toLong(this.getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj() {
        // Loads the full template row for the cached template id; it may be null.
        return BusinessDataServiceHelper.loadSingle(this.getTemplateId(), "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel() {
        // Returns null when the template row is missing, and callers treat that as no report.
        DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
        return templateDynamicObj == null ? null : TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(this.getPageCache().get("current_org"));
    }

    private Long getProcessId() {
        return IDUtils.toLong(this.getPageCache().get("current_processid"));
    }

    private Long getCurrentReportProcessId() {
        return IDUtils.toLong(this.getPageCache().get("current_report_id"));
    }

    private Long getOrgViewId() {
        // The org view id is read from current_entity_view_id, which this class never writes.
        return IDUtils.toLong(this.getPageCache().get("current_entity_view_id"));
    }

    private Long getPeriodId() {
        // Each of these three getters loads the task list again through getDVBByCurrentTaskp. They
        // return null when the task list is missing.
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    private Long getDataTypeId() {
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.DataType.getNumber());
    }

    private Long getVersionId() {
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.Version.getNumber());
    }

    /**
     * 导入单个或批量数据
     * 
     * @param importTypeEnum 导入类型
     */
    private void importBatchData(ReportImportTypeEnum importTypeEnum) {

        // Batch import needs an org node focused in the tree; single import does not.
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()) {

            getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "BgTaskExecutePlugin_excel_01",
                "epm-eb-formplugin"));

            return;
        }

        // Single import uses the cached org. Batch import uses the org part of the focused node
        // id, which is 0 when the focus is not an org.
        long leftCurrentEntityId = importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE
                ? IDUtils.toLong(getPageCache().get("current_org")) : getLeftCurrentEntityId();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_import");
        formShowParameter.setCustomParam("modelId", getModelId());

        // 单个表导入需要任务过程和 单表的过程ID
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。",
                    "BgTaskExecutePlugin_excel_02", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。",
                    "BgTaskExecutePlugin_excel_03", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("defaultPageDimMap",
                SerializationUtils.serializeToBase64(getCurrentDefaultPageDimMemberMap(templateModel)));
        }
        // 批量导入的话，需要任务过程的id，从实体中获取
        else {

            // Batch import takes the task process id of the first grid row and refuses an empty
            // grid.
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");

            if (CollectionUtils.isEmpty(entryentity)) {

                getView().showTipNotification(ResManager.loadKDString("当前列表没有报表，不允许导入。",
                    "BgTaskExecutePlugin_excel_04", ""));

                return;
            }

            long taskProcessId = entryentity.get(0).getLong("ls_taskprocessid");

            formShowParameter.setCustomParam("taskprocessId", taskProcessId);
        }

        // Shared parameters let the import form rebuild the same list view: entity, period, data
        // type, version, role and filters.
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", getOrgViewId());
        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());
        formShowParameter.setCustomParam("userRole", getUserRole());
        formShowParameter.setCustomParam("current_taskp", getPageCache().get("current_taskp"));
        formShowParameter.setCustomParam("current_task", getPageCache().get("current_task"));
        formShowParameter.setCustomParam("filterCache", getPageCache().get("filterCache"));

        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.TASK.getNumber());
        // The import type travels Base64-serialized.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setStatus(OperationStatus.ADDNEW);

        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "BgTaskExecutePlugin_excel_05",
            "epm-eb-formplugin", new Object[0]));

        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formShowParameter.setFormConfig(formConfig);

        // The import form gets its own plugin, and on close returns to importData. There
        // handleImportCloseCallBack starts the background job.
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportImportDataPlugin");

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));

        getView().showForm(formShowParameter);
    }

    /**
     * 打开导出数据页面
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        // Export needs an org node focused in the tree.
        if (!checkCurrentLeftNodeIsOrg()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "BgTaskExecutePlugin_excel_06",
                "epm-eb-formplugin", new Object[0]));
            return;
        }

        // getSelectedReportProcessIdSet fills this map from report process id to task process id
        // while it collects the selected ids.
        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSet(taskProcessIdMap);
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导出数据的报表。", "BgTaskExecutePlugin_excel_07",
                "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_reportexport");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("period", getPeriodId());
        formShowParameter.setCustomParam("dataType", getDataTypeId());
        formShowParameter.setCustomParam("version", getVersionId());
        formShowParameter.setCustomParam("orgViewId", getCurrentOrgNodeViewId());
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
        // The processId parameter is the task process of the first selected report.
        formShowParameter.setCustomParam("processId", taskProcessIdMap.get(selectedReportProcessIdSet.get(0)));
        formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));

        // The report process ids travel as a JSON list, and the process type Base64-serialized.
        formShowParameter.setCustomParam("reportProcessIdSet",
            SerializationUtils.toJsonString(selectedReportProcessIdSet));

        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_08",
                "epm-eb-formplugin", new Object[0]));
        }
        getView().showForm(formShowParameter);
    }

    private MemberDisplayTypeEnum getShowDimType() {
        // Reads the member display type cached per report process; for example process 77 uses the
        // key MemberDisplayType77. An index with no matching enum falls back to NAME.
        MemberDisplayTypeEnum showType = MemberDisplayTypeEnum.NAME;
        String str = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (str != null) {
            int i = Integer.parseInt(str);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == i) {
                    return value;
                }
            }
        }

        return showType;
    }

    // 是否显示空行
    private boolean isShowEmptyRow() {
        // An empty flag means show empty rows; any value other than "true" hides them.
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptyrowsVisible) ? true : false;
    }

    // 是否显示空列
    private boolean isShowEmptyCol() {
        // Same rule as isShowEmptyRow, for empty columns.
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptycolsVisible) ? true : false;
    }

    /**
     * 打开导出数据列表
     */
    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        // Collects the open report's coordinates, display options and page members for the export
        // list form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());

        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(

            (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA)
                    ? ResManager.loadKDString("导出数据", "BgTaskExecutePlugin_excel_09", "epm-eb-formplugin",
                        new Object[0])
                    : ResManager.loadKDString("导出模板", "BgTaskExecutePlugin_excel_10", "epm-eb-formplugin",
                        new Object[0]));

        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());

        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());

        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);

        // Without a template nothing opens.
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return;
        }
        String currentDataUnitKey = getCurrentDataUnitKey();
        // The data unit is the last character of the cached btn_unit key, for example "btn_unit3"
        // gives "3". Without that key, the template's own unit is used.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        }
        else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.TASK.getNumber());
        Map<String, String> defaultDimMemberMap = null;
        // Page members are sent as JSON numbers by dimension.
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel);
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");
        // The list returns export requests in exportReportList, which starts the export.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCustomParam("billstatus", getBillStatus());

        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_11",
                "epm-eb-formplugin", new Object[0]));
        }

        formShowParameter.setShowTitle(true);

        this.getView().showForm(formShowParameter);
    }

    /**
     * 返回当前视图Id
     */
    private long getCurrentOrgNodeViewId() {

        // Reads the distributed org view of the cached task and org from eb_taskorg; it is 0 when
        // there is no row.
        QFilter qFilter = new QFilter("taskid", "=", IDUtils.toLong(getPageCache().get("current_task")));
        QFilter qFilter1 = new QFilter("distorg", "=", IDUtils.toLong(getPageCache().get("current_org")));
        DynamicObject taskOrg = QueryServiceHelper.queryOne("eb_taskorg", "distorgview", new QFilter[] {qFilter, qFilter1 });

        if (taskOrg == null) {

            return 0L;
        }

        return taskOrg.getLong("distorgview");
    }

    /**
     * 获取当前任务方案的年、版本、分类id
     * 
     * @return Map&lt;String, Long&gt;
     */
    private Map<String, Long> getDVBByCurrentTaskp() {
        // Loads the data type, version and year ids of the cached task list. A missing task list
        // gives an empty map, so callers get null values.
        Map<String, Long> map = new HashMap<>(3);
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(getPageCache().get("current_taskp"), "eb_tasklist",
            "datatype.id,version.id,year.id");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
        }

        return map;
    }

    /**
     * 获取当前任务方案的年、版本、分类name
     * 
     * @return Map&lt;String, String&gt;
     */
    protected Map<String, String> getDVBNameByCurrentTaskp() {
        // Same as getDVBByCurrentTaskp, returning names for the org-commit prompt.
        Map<String, String> map = new HashMap<>(3);
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(getPageCache().get("current_taskp"), "eb_tasklist",
            "datatype.name,version.name,year.name");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getString("datatype.name"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getString("version.name"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getString("year.name"));
        }

        return map;
    }

    /**
     * 获取勾选行的报表过程Id
     * 
     * @param taskProcessIdMap 报表过程Id-任务过程Id
     * @return List&lt;Long&gt;
     */
    private List<Long> getSelectedReportProcessIdSet(Map<Long, Long> taskProcessIdMap) {

        // Collects the report process ids of the selected grid rows and fills taskProcessIdMap as
        // a side effect.
        List<Long> returnList = new ArrayList<>(16);

        EntryGrid control = (EntryGrid) getControl("entryentity");

        int[] selectRows = control.getSelectRows();

        if (selectRows == null || selectRows.length == 0) {

            return returnList;
        }

        List<Long> processIds = new ArrayList<>(16);

        for (int selectRow : selectRows) {

            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", selectRow);

            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");

            // Rows without a task process or a report process are skipped. Example: rows (tp 5, rp
            // 9) and (tp 0, rp 8) give [9] and the map {9=5}.
            if (IDUtils.isEmptyLong(taskProcessId)) {

                continue;
            }

            long reportProcessId = entryRowEntity.getLong("reportprocess.id");

            if (IDUtils.isEmptyLong(reportProcessId)) {

                continue;
            }

            processIds.add(reportProcessId);

            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }

        return processIds;
    }

    /**
     * 判断当前左侧节点是否为组织
     * 
     * @return true 是组织
     */
    private boolean checkCurrentLeftNodeIsOrg() {

        // True only when the focused node id has three parts and ends in "2". Example: "101_202_2"
        // is an org; "101_1" and "202_303_3" are not.
        TreeView tree = (TreeView) getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        // 先判断是否选中树节点
        if (focusNode == null || focusNode.size() == 0) {
            return false;
        }

        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if (s.length != 3) {
            return false;
        }

        if (!"2".equals(s[2])) {
            return false;
        }

        return true;
    }

    /**
     * 获取当前节点实体ID,非组织节点返回0
     * 
     * @return 当前节点实体ID
     */
    private long getLeftCurrentEntityId() {

        // Same checks as checkCurrentLeftNodeIsOrg, then returns the middle part. Example:
        // "101_202_2" gives 202; anything else gives 0.
        TreeView tree = (TreeView) getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        // 先判断是否选中树节点
        if (focusNode == null || focusNode.size() == 0) {
            return 0;
        }

        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if (s.length != 3) {
            return 0;
        }

        if (!"2".equals(s[2])) {
            return 0;
        }

        return IDUtils.toLong(s[1]);
    }

    /**
     * 获取所有页签维度的默认成员 根据上次选择的缓存获取默认成员列表
     * 
     * @param templateModel 当前模板模型
     * @return Map 维度-成员
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel) {
        // For each page dimension of the template, finds the F7 control mapped to it in
        // f7_mapping_cache and reads the number of the selected member. Dimensions with no mapped
        // control or no value are left out.
        Map<String, String> result = new HashMap<>(16);

        // 获取所有的页维度
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            // The mapping goes from F7 control key to dimension number, so the key is found by
            // scanning the values.
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key =
                    (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String dimNumber = entry.getValue();
                    String key = entry.getKey();
                    if (org.apache.commons.lang3.StringUtils.equals(dimNumber, number)) {
                        value = this.getModel().getValue(key);
                        break;
                    }
                }
            }
            if (value == null) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject)value;
            result.put(number, dynamicObject.getString("number"));
        }
        return result;
    }

    public String getMoreModelNumber() {
        // Returns the number of the current model from epm_model.
        QFBuilder qfBuilder = new QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", getModelId()));
        DynamicObject dynamicObject =
            QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
        return dynamicObject.getString("number");
    }

    private void submitsDetailClick() {
        // Builds filters for the submission detail form from the selected grid rows.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e", "BgTaskExecutePlugin_69", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Set<Long> processids = new HashSet<>(16);
        Set<Long> templateids = new HashSet<>(16);
        Set<Long> tasks = new HashSet<>(16);
        Set<Long> orgs = new HashSet<>(16);
        // Task process and org ids of 0 are skipped. Task and report ids are added as they are.
        for (int row :
                rows) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
            if (dynamicObject.getLong("ls_taskprocessid") != 0L) {
                processids.add(dynamicObject.getLong("ls_taskprocessid"));
            }
            tasks.add((Long) dynamicObject.get("ls_taskid"));
            templateids.add((Long) dynamicObject.get("ls_reportid"));
            if (!Objects.equals(dynamicObject.get("ls_orgid"), 0L)) {
                orgs.add((Long) dynamicObject.get("ls_orgid"));
            }
        }

        List<QFilter> qFilters = new ArrayList<>(16);
        // Supervisors filter by supervisor, task list, tasks, templates and orgs; executors filter
        // by the selected task processes and themselves.
        if (isSupervisorView()) {
            qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
            qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(this.getPageCache().get("current_taskp"))));
            if (!tasks.isEmpty()) {
                qFilters.add(new QFilter("task", "in", tasks));
            }
            if (!templateids.isEmpty()) {
                qFilters.add(new QFilter("template.id", "in", templateids));
            }
            if (!orgs.isEmpty()) {
                qFilters.add(new QFilter("org", "in", orgs));
            }
        } else {
            qFilters.add(new QFilter("id", "in", processids));
            qFilters.add(new QFilter("executor", "=", this.getUserId()));
        }

        this.openSubmitDetailPage(qFilters);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Previous and next move the cached search focus; afterSearchTree then opens the hit.
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.LEFT));
                afterSearchTree();
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.RIGHT));
                afterSearchTree();
                break;
            case "expand_all":
                spreadAll();
                break;
            case "shrink_all":
                collapseAll();
                break;
            case "expand_current":
                expandCurrentNode();
                break;
            case "shrink_current":
                shrinkCurrentNode();
                break;
            // Each status count panel reloads the tree with its own filter key.
            case "submittednum":
            case "notsubmittednum":
            case "allnum":
            case "overduenum":
                statusNumberClick(key);
                break;
            case "modelswitch":
                showModelForm();
                break;
            case "treepanelswitchrpt":
            case "treepanelswitch":
                switchShowLeftPanel(true);
                break;
            case "lockicon":
            case "unlockicon":
                lockunlockLeftTree(key);
                break;
            case "hasattachementicon":
                this.getReportProcessPlugin().showAttchement("", "callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue());
                break;
            // Org commit needs exactly one selected org node (type 2 with three id parts).
            // Otherwise a message is shown and nothing is submitted.
            case "orgcommit":
                TreeView orgtree = this.getView().getControl("tasktree");
                getPageCache().put("submitType", "batchCommit");
                if (orgtree != null) {
                    List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
                    if (selectedNodes.size() != 1) {
                        this.getView().showMessage(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u7ec4\u7ec7\uff0c\u518d\u70b9\u51fb\u6309\u7ec4\u7ec7\u63d0\u4ea4", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Map<String, Object> map = selectedNodes.get(0);

                    String nodeId = (String) map.get("id");
                    String type = nodeId.substring(nodeId.length() - 1);
                    if (!"2".equals(type)) {
                        this.getView().showMessage(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u7ec4\u7ec7\uff0c\u518d\u70b9\u51fb\u6309\u7ec4\u7ec7\u63d0\u4ea4", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    //获取组织
                    IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                    String[] ids = map.get("id").toString().split("_");
                    if (ids.length != 3) {
                        this.getView().showMessage(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u7ec4\u7ec7\uff0c\u518d\u70b9\u51fb\u6309\u7ec4\u7ec7\u63d0\u4ea4", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), Long.valueOf(ids[1]));
                    //组织写权限判断
                    long bizModel = getBizModelByTaskPack(Long.parseLong(ids[0]));
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), bizModel, DimMembPermType.WRITE, true);
                    if (permMembIds != null && !permMembIds.contains(member.getId())) {
                        this.getView().showMessage(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u6ca1\u6709\u8be5\u7ec4\u7ec7\u7684\u5199\u6743\u9650", "BgTaskExecutePlugin_89", "epm-eb-formplugin"));
                        return;
                    }

                    // select_org is read by the org commit command; the batch and commit items
                    // remove it again.
                    getPageCache().put("select_org", member.getNumber());
                    DynamicObject year = (DynamicObject) this.getModel().getValue("year");
                    String yearNumber = "";
                    if (year != null) {
                        yearNumber = year.getString("number");
                    }

                    // Report control parameters decide whether the prompt also mentions data
                    // locking.
                    Map paramMap = ControlParamsSettingUtil.getParamMap(getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
                    TreeNode cacheLeftRoot = this.getCacheLeftRoot();
                    StringBuilder stringBuilder = new StringBuilder();
                    Set<Long> subTaskIds = new HashSet<>(16);
                    // Collects the names and ids of the task nodes under the org for the prompt
                    // and the closed-task check.
                    if (cacheLeftRoot != null) {
                        TreeNode treeNode = cacheLeftRoot.getTreeNode(nodeId, MAXLEVEL);
                        List<TreeNode> children = treeNode.getChildren();
                        if (CollectionUtils.isNotEmpty(children)) {
                            for (TreeNode child : children) {
                                stringBuilder.append(child.getText()).append("\u3001");
                                String[] split = child.getId().split("_");
                                if (split.length == 3) {
                                    subTaskIds.add(IDUtils.toLong(split[1]));
                                }
                            }
                        }
                    }

                    // Any closed task under the org blocks the commit.
                    String closeTaskNameStr = BgTaskExecuteHelper.isTaskClosed(subTaskIds);
                    if (StringUtils.isNotEmpty(closeTaskNameStr)) {//当前任务已禁用
                        this.getView().showErrorNotification(ResManager.loadResFormat("\u4efb\u52a1\u3010%1\u3011\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c\u3002","SaveCommand_2","epm-eb-formplugin", closeTaskNameStr));
                        return;
                    }

                    String taskName = "";
                    // Drops the trailing separator after the last task name.
                    if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                        taskName = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
                    }
                    Map<String, String> dvbNameByCurrentTaskp = this.getDVBNameByCurrentTaskp();
                    String dataType = dvbNameByCurrentTaskp.get(SysDimensionEnum.DataType.getNumber());
                    String version = dvbNameByCurrentTaskp.get(SysDimensionEnum.Version.getNumber());
                    String tip = ResManager.loadResFormat("\u786e\u5b9a\u6279\u91cf\u63d0\u4ea4\u7ec4\u7ec7\u201c%1\u201d\u53ca\u4e0b\u7ea7\u7ec4\u7ec7\uff0c\u5176\u4e2d\u5b50\u4efb\u52a1\u4e3a\u201c%2\u201d\u3001\u671f\u95f4\u201c%3\u201d\u3001\u7248\u672c\u201c%4\u201d\u3001\u6570\u636e\u7c7b\u578b\u201c%5\u201d\u6240\u6709\u672a\u63d0\u4ea4\u7684\u9884\u7b97\u8868\uff1f", "BgTaskExecutePlugin_90", "epm-eb-formplugin", member.getName(), taskName, yearNumber, version, dataType);
                    // With datalockswitch on, the prompt also names the audit trail in the current
                    // language.
                    if (Objects.nonNull(paramMap) && (Boolean) paramMap.get("datalockswitch")) {
                        Map audittrail = (Map) paramMap.get("audittrail");
                        tip = ResManager.loadResFormat("\u786e\u5b9a\u6279\u91cf\u63d0\u4ea4\u7ec4\u7ec7\u201c%1\u201d\u53ca\u4e0b\u7ea7\u7ec4\u7ec7\uff0c\u5176\u4e2d\u5b50\u4efb\u52a1\u4e3a\u201c%2\u201d\u3001\u671f\u95f4\u201c%3\u201d\u3001\u7248\u672c\u201c%4\u201d\u3001\u6570\u636e\u7c7b\u578b\u201c%5\u201d\u6240\u6709\u672a\u63d0\u4ea4\u7684\u9884\u7b97\u8868\uff0c\u5bf9\u5e94\u7ebf\u7d22\u201c%6\u201d\u7684\u6570\u636e\u540c\u6b65\u9501\u5b9a\uff1f", "BgTaskExecutePlugin_91", "epm-eb-formplugin", member.getName(), taskName, yearNumber, version, dataType, ((Map) audittrail.get("name")).get(Lang.get().name()));
                    }
                    // The answer is handled in the orgcommit branch of confirmCallBack.
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo,new ConfirmCallBackListener(key));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the business model id of a task list, or 0 when it is not found.
     */
    private long getBizModelByTaskPack(long taskPackId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_tasklist", "id,bizmodel", new QFilter("id", "=", taskPackId).toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("bizmodel.id");
        }
        return 0;
    }

    /**
     * 左侧树锁定或解锁
     *
     * @param key 点击的按钮key
     */
    private void lockunlockLeftTree(String key) {
        // Clicking lockicon stores false and swaps to unlockicon; clicking unlockicon stores true
        // and swaps back. showFinReport reads the flag through isLeftTreeLocked and keeps the tree
        // open when it is true.
        this.getPageCache().put("lockLeftTree", "lockicon".equals(key) ? "false" : "true");
        this.getView().setVisible(true, "lockicon".equals(key) ? "unlockicon" : "lockicon");
        this.getView().setVisible(false, "lockicon".equals(key) ? "lockicon" : "unlockicon");
    }

    /**
     * 判断左侧树是否锁定
     * @return true:锁定
     */
    private boolean isLeftTreeLocked() {
        return "true".equals(this.getPageCache().get("lockLeftTree"));
    }

    private void expandCurrentNode() {
        // Needs a focused node. The open flags are set on a freshly parsed copy of the cached tree
        // and sent to the client with updateNode.
        TreeView tree = this.getControl("tasktree");
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u8282\u70b9\u540e\u518d\u5c55\u5f00\u5f53\u524d\u4e0b\u7ea7\u3002", "BgTaskExecutePlugin_32", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null)
            return;
        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), MAXLEVEL);
        spreadOrcollapseAllNode(currentNode, true);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    private void shrinkCurrentNode() {
        // Mirror of expandCurrentNode that closes the focused subtree.
        TreeView tree = this.getControl("tasktree");
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u8282\u70b9\u540e\u518d\u6536\u7f29\u5f53\u524d\u4e0b\u7ea7\u3002", "BgTaskExecutePlugin_33", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root == null)
            return;
        TreeNode currentNode = root.getTreeNode(tree.getTreeState().getFocusNodeId(), MAXLEVEL);
        spreadOrcollapseAllNode(currentNode, false);
        tree.updateNode(currentNode);
        tree.focusNode(currentNode);
    }

    private void spreadAll() {
        // Opens every node of the cached tree, then focuses and clicks the first top-level node.
        TreeNode root = getCacheLeftRoot();
        if (root == null)
            return;
        root.setIsOpened(true);
        spreadOrcollapseAllNode(root, true);
        TreeView tree = this.getControl("tasktree");
        tree.updateNode(root);
        focusFirstChildNode(tree, root);
    }

    private void collapseAll() {
        // The root stays open so the top level remains visible; each top-level subtree is closed.
        TreeNode root = getCacheLeftRoot();
        if (root == null)
            return;
        root.setIsOpened(true);
        if (null != root.getChildren()) {
            root.setIsOpened(true);
            List<TreeNode> secondLevelNodes = root.getChildren();
            for (TreeNode node : secondLevelNodes) {
                spreadOrcollapseAllNode(node, false);
            }
        }
        TreeView tree = this.getControl("tasktree");
        tree.updateNode(root);
        focusFirstChildNode(tree, root);
    }

    /**
     * 展开/收起 按钮点击后 选中 第一个二级节点。
     */
    private void focusFirstChildNode(TreeView tree, TreeNode root) {
        // Clicking the first child also reloads the grid for it.
        if (root.getChildren() != null && !root.getChildren().isEmpty() && root.getChildren().get(0) != null) {
            tree.focusNode(root.getChildren().get(0));
            tree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
        }
    }

    /**
     * The tree is stored as JSON under tasktree; each getCacheLeftRoot call parses a new copy.
     */
    private void cacheLeftRoot(TreeNode rootleft) {
        this.getPageCache().put("tasktree", SerializationUtils.toJsonString(rootleft));
    }

    private TreeNode getCacheLeftRoot() {
        if (StringUtils.isNotEmpty(this.getPageCache().get("tasktree"))) {
            return SerializationUtils.fromJsonString(this.getPageCache().get("tasktree"), TreeNode.class);
        }
        return null;
    }


    /**
     * 节点 递归实现
     *
     * @param treenode 树节点。
     * @param state    展开/收起 标识。
     */
    private void spreadOrcollapseAllNode(TreeNode treenode, boolean state) {
        // Sets the flag on the node and all its descendants; a null node is ignored.
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(state);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode node : nodes) {
                spreadOrcollapseAllNode(node, state);
            }
        }
    }


    private void statusNumberClick(String key) {
        // Turns a cached state string into a ls_taskstate filter saved as qFilters. When state is
        // empty, the earlier qFilters stay.
        List<QFilter> qFilters = new ArrayList<>(2);
        String state = this.getPageCache().get("state");
        if (StringUtils.isNotEmpty(state)) {
            QFilter qFilter = transStateFilter(state);
            qFilters.add(qFilter);
        }
        if (!qFilters.isEmpty()) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        }
        // The panel key for the count key gets the highlight.
        String panelKey = kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil.getPanelKey(key);
        updateStatusNumberBC(panelKey);
        // filterCache is read by ListPanelDraw and TaskTreePanelDraw to pick the status filter.
        this.getPageCache().put("filterCache", key);
        refreshTaskTree();
    }
    private void updateStatusNumberBC(String panelKey) {
        // The selected panel gets the grey background #e5e5e5 and the other three are cleared.
        final Map<String, Object> parmClearBc = new HashMap<>(16);
        parmClearBc.put("bc", "");

        final Map<String, Object> parmSetBc = new HashMap<>(16);
        parmSetBc.put("bc", "#e5e5e5");

        for (String ctrlKey : STATUSPANEL_CONTROL_KEYS) {
            if (ctrlKey.equals(panelKey)) {
                this.getView().updateControlMetadata(ctrlKey, parmSetBc);
            } else {
                this.getView().updateControlMetadata(ctrlKey, parmClearBc);
            }
        }
    }


    @Override
    public void workFlowStatusChanged(){
        // Runs only while a task process and a report are selected.
        if (StringUtils.isNotEmpty(getPageCache().get("current_processid")) && StringUtils.isNotEmpty(getPageCache().get("current_rpt"))) {
            // Relation-graph entries are read-only, so editing and approval buttons are disabled
            // or hidden.
            if(isFromRelationGraph()){
                getView().setEnable(Boolean.valueOf(false),new String[]{ "save",  "delattachement", "btn_import_data",  "btn_export_template", "currency_convert", "btn_attachement"  });
                getView().setVisible(false, new String[] {  "cancelcommit" });
                getView().setVisible(false, new String[] { "commit" , "approved" });
            }else {
                // The approval bill state of the report process picks the buttons. 0 allows
                // editing and commit; 1 allows only cancel commit; 2 shows approved; 3 allows
                // editing, with commit hidden on approval entry. Any other code throws.
                int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(getPageCache().get("current_report_id")));
                switch (existApproveBill) {
                    case 0:
                        getView().setEnable( true, new String[] {  "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert","btn_attachement"});
                        getView().setVisible(true, new String[] {  "commit" });
                        getView().setVisible(false, new String[] {  "cancelcommit" , "approved" });
                        break;
                    case 1:
                        getView().setEnable( false, new String[] {  "save", "delattachement", "btn_import_data", "btn_export_template",  "currency_convert"});
                        getView().setVisible(true, new String[] {  "cancelcommit" });
                        getView().setVisible(false, new String[] {  "commit" , "approved" });

                        break;
                    case 2:
                        getView().setVisible(true, new String[] {  "approved" });
                        getView().setVisible(false, new String[] {  "commit","cancelcommit" });
                        getView().setEnable( false, new String[] {  "save" ,"delattachement", "btn_import_data","btn_export_template", "approved", "currency_convert"});
                        break;
                    case 3:
                        getView().setEnable( true, new String[] {  "save" ,"delattachement", "btn_import_data","btn_export_template",  "currency_convert","btn_attachement"});
                        getView().setVisible(false, new String[] {  "cancelcommit", "approved" });
                        if (isApproveBill()){
                            getView().setVisible(false, new String[] {  "commit" });
                        }else {
                            getView().setVisible(true, new String[] {  "commit" });
                        }
                        break;
                    default:
                        throw new KDBizException("");
                }
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // After the exit confirmation, unsaved editable changes get a second prompt under
        // confirmexit; otherwise the page closes.
        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (isModified() && canSaveReport()) {
                    String msg=ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]);
                    showConfirm(msg, "confirmexit");
                } else {
                    getView().close();
                }
            }

        } else if ("treeNodeClickCallback".equals(callBackId)|| "btncloseCallback".equals(callBackId)|| "confirmexit".equals(callBackId)|| "saveTipCallback".equals(callBackId) ) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))) {
                    getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Marks this save as coming from a confirm callback.
                getView().getPageCache().put("callbackflag", "false");
                getReportProcessPlugin().saveReportData();
                if("treeNodeClickCallback".equals(callBackId)){
                    fireClickNodeEvent();
                }else if("saveTipCallback".equals(callBackId)) {
                    handleCommit("commit");
                }else {
                    getView().close();
                }
            } else {
                // No clears the modified flag so the next step does not ask again. saveTipCallback
                // then refreshes instead of committing.
                if (isModified()) {
                    getReportProcessPlugin().setModified(false);
                } 
                if("treeNodeClickCallback".equals(callBackId)){
                    fireClickNodeEvent();
                }else if("saveTipCallback".equals(callBackId)) {
                    clickRefresh();
                }else{
                    getView().close();
                }
            }

        } else if ("callback_delete_attachement".equals(callBackId) || "callback_delete_cell_attachement".equals(callBackId)) {
            RptPluginCommonLogic.getInstance(this).confirmCallBack(e);
        } else if (callBackId.equals("adjustAndDecomposeConfirm")) {
            kd.epm.eb.formplugin.report.reportview.CommonUtils.checkConfirmCallBack(e, abstractReportPlugin.getPageCache(), abstractReportPlugin);
        } else if ("orgcommit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                TreeView orgtree = (TreeView) getView().getControl("tasktree");
                List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
                Map<String, Object> map = selectedNodes.get(0);
                String nodeId = (String) map.get("id");
                TreeNode cacheLeftRoot = getCacheLeftRoot();
                Set<Long> taskIds = new HashSet<>(16);
                if (cacheLeftRoot != null) {
                    TreeNode treeNode = cacheLeftRoot.getTreeNode(nodeId, 100);
                    List<TreeNode> children = treeNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        for (TreeNode child : children) {
                            // task child node ids have three parts, the middle one being the task id
                            String id = child.getId();
                            String[] s = id.split("_");
                            if (s.length == 3) {
                                taskIds.add(Long.parseLong(s[1]));
                            }
                        }
                    }
                }
                if (!checkPreTask(taskIds, 1)) {
                    return;
                }
                new CommitCommandBGMTaskOrg("orgcommit").execute(this);
                this.doRefresh();
            }
            // Returns here so the report plugin never sees the orgcommit answer.
            return;
        } else if ("sortInfoConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                getView().getPageCache().put("isFromItemClickSave", "true");
                new SaveCommand().execute(this);
            } else {
                this.handleCommit("commit");
            }
        } 

        // Every other callback, including the ones handled above, is also passed to the report
        // plugin.
        getReportProcessPlugin().confirmCallBack(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read.
        Object firstNewValue = e.getChangeSet()[0].getNewValue();
        Object firstOldValue = e.getChangeSet()[0].getOldValue();
        // Clearing the model restores the old one. The new model is saved as the user selection.
        if(e.getProperty().getName().equals("model")) {
            Long modelId = firstNewValue == null ? null : Long.valueOf(((DynamicObject) firstNewValue).getLong("id"));
            if (IDUtils.isNull(modelId) && firstOldValue != null) {
                modelId = ((DynamicObject) firstOldValue).getLong("id");
                setModelObject(firstOldValue);
            }
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
            // Clears the page cache except the show parameter, tree lock, page-dimension
            // visibility, filters and examine-list flag, because other entries belong to the old
            // model.
            Set<String> keys = new HashSet<>(16);
            // page cache entries kept when the model changes; all others are cleared
            Set<String> cacheToReserve = new HashSet<>(Lists.newArrayList("FormShowParameter", "lockLeftTree", "isPageDimsVisible", "qFilters",  "isShowExamineReportList"));
            getPageCache().getAll().keySet().forEach(key -> {
                if(!cacheToReserve.contains(key)) {
                    keys.add(key);
                }
            });
            keys.forEach(key -> getPageCache().remove(key));
            setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
            this.showExamineReportListPanel(this.isShowExamineReportList());
            this.cacheModelId(modelId);
            updateModelLabels();
            // The year is cleared, the tree is reloaded on not submitted, and then the latest year
            // of the new model is set.
            this.getModel().setValue("year",null);
            statusNumberClick("notsubmittednum");
            queryYear();
            getModel().setValue("year" ,IDUtils.toLong(getPageCache().get("lastYear")));
        }else if ("year".equals(e.getProperty().getName())){
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            Object oldValue   = changeSet[0].getOldValue();
            if(newValue==null){
                getModel().setValue("year", Long.valueOf(((DynamicObject)oldValue).getLong("id")));
            }else {
                statusNumberClick("notsubmittednum");
            }
        }
        // F7 changes whose new value has an id are passed to the shared report logic.
        if (null != firstNewValue && firstNewValue instanceof DynamicObject && ((DynamicObject) firstNewValue).getString("id") != null && BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
            RptPluginCommonLogic.getInstance(this).propertyChanged(e);
        }
    }



    @Override
    public void clickRefresh() {
        // A refresh would drop unsaved changes, so it is refused while the report is modified.
        if (isModified()) {
            this.getView().showErrorNotification(ResManager.loadKDString("执行刷新前请先保存。", "BgTaskExecutePlugin_31", "epm-eb-formplugin", new Object[0]));
            return;
        }
        fireCurrTreeNodeClick();
    }


    /**
     * 检查前置任务
     *
     * @param type 1. 提交时调用  2. 编辑时调用
     */
    public boolean checkPreTask(Set<Long> taskIds, int type) {

        // null comes from getTaskIds with no selection and means stop; an empty set means nothing
        // to check.
        if (taskIds == null) {
            return false;
        }

        if (taskIds.isEmpty()) {
            return true;
        }

        Set<Long> preTaskIds = new HashSet<>(16);
        Map<Long, String> preTasksMap = new HashMap<>(16);
        QFilter qb = new QFilter("id", "in", taskIds);
        // Collects the predecessor tasks (relytasks) of every given task.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_task", "id,name,relytasks", qb.toArray());
        for (DynamicObject task : tasks) {
            DynamicObjectCollection preTasks = task.getDynamicObjectCollection("relytasks");
            for (DynamicObject preTask : preTasks) {
                preTaskIds.add(preTask.getLong("fbasedataid_id"));
                preTasksMap.put(preTask.getLong("fbasedataid_id"), preTask.getString("fbasedataid_id"));
            }
        }

        if (preTasksMap.isEmpty()) {
            return true;
        }

        // Predecessors recorded as unfinished by an earlier check fail at once, without querying
        // again.
        String str = getPageCache().get("CHECK_PRETASK_RESULT");
        if (StringUtils.isNotEmpty(str)) {
            Map<Long, String> preTaskCache =  (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("CHECK_PRETASK_RESULT"));
            for (Map.Entry<Long, String> entry: preTasksMap.entrySet()) {
                if (preTaskCache.containsKey(entry.getKey())) {
                    checkPreTaskError(preTaskCache.get(entry.getKey()), type);
                    return false;
                }
            }
        }

        QFilter taskQFilter = new QFilter("task", "in", preTaskIds);

        DynamicObjectCollection taskProcesses = QueryServiceHelper.query("eb_taskprocess","id,template,org,task.name,task.id",taskQFilter.toArray());
        if(taskProcesses.isEmpty()){
            return true;
        }
        Map<Long,String> taskIdAndName = new HashMap<>(16);

        Map<Long,List<String>> map = new HashMap<>(16);

        // Groups the predecessor task processes by task as "template#org" keys. Example: template
        // 11 and org 22 give "11#22".
        for (DynamicObject taskProcess :taskProcesses){
            String templateAndOrg = taskProcess.getString("template") + '#' + taskProcess.getString("org");
            Long taskId = taskProcess.getLong("task.id");
            List<String> list = null;
            if(map.containsKey(taskId)){
                list = map.get(taskId);
            }else{
                list  = new ArrayList<>(16);
            }
            list.add(templateAndOrg);
            map.put(taskId,list);
            taskIdAndName.put(taskId,taskProcess.getString("task.name"));
        }

        Long modelId = getModelId();
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        Long datatype =dvbMap.get(SysDimensionEnum.DataType.getNumber());
        Long version = dvbMap.get(SysDimensionEnum.Version.getNumber());
        Long period = dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());

        // Report process statuses of the current model, period, version and data type, keyed the
        // same way.
        QFilter reportProcessQFilter = new QFilter("model", "=", modelId);
        reportProcessQFilter.and("period", "=", period);
        reportProcessQFilter.and("version", "=", version);
        reportProcessQFilter.and("datatype", "=", datatype);

        DynamicObjectCollection reportProcesses = QueryServiceHelper.query("eb_reportprocess","template,entity,status",reportProcessQFilter.toArray());
        Map<String,String> reportProcessMap = new HashMap<>(16);
        for( DynamicObject dynamicObject :reportProcesses ){

            reportProcessMap.put(dynamicObject.getString("template") +'#'+dynamicObject.getString("entity"),dynamicObject.getString("status"));
        }

        Map<Long, String> unCompleted = new HashMap<>(16);

        String errorName = null;
        boolean finishAll = true;
        Iterator it = map.entrySet().iterator();

        // A predecessor is finished only when every one of its template#org pairs has status
        // COMPLETED. A pair with no report process counts as unfinished.
        while(it.hasNext()){
            Map.Entry entry = (Map.Entry)it.next();
            List<String> value = (List<String>)entry.getValue();
            finishAll = true;
            for(String templateAndOrg : value){
                if(!BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessMap.get(templateAndOrg))) {
                    finishAll = false;
                    break ;
                }
            }

            if(!finishAll){
                // The first unfinished task found is named in the message; all of them are cached.
                if (errorName == null) {
                    errorName = taskIdAndName.get(entry.getKey());
                }
                unCompleted.put((Long) entry.getKey(), taskIdAndName.get(entry.getKey()));
            }

        }

        // Caches the unfinished predecessors for the next call of this method.
        getPageCache().put("CHECK_PRETASK_RESULT", ObjectSerialUtil.toByteSerialized(unCompleted));

        if (StringUtils.isNotEmpty(errorName)) {
            checkPreTaskError(errorName, type);
            return false;
        }
        return true;
    }

    /**
     * 根据类型进行错误提示
     */
    private void checkPreTaskError(String taskName, int type) {
        // Type 1 uses the submit message and type 2 the edit message; other types show nothing.
        if (StringUtils.isNotEmpty(taskName)) {
            if (type == 1) {
                getView().showErrorNotification(ResManager.loadResFormat("%1前置任务未完成，不可提交报表。",
                        "BgTaskExecutePlugin_1",
                        "epm-eb-formplugin", new Object[]{taskName}));
            } else if (type == 2) {
                getView().showErrorNotification(ResManager.loadResFormat("%1前置任务未完成，不可编辑报表。",
                        "BgTaskExecutePlugin_2",
                        "epm-eb-formplugin", new Object[]{taskName}));
            }
        }
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		String key = evt.getActionId();
		// After the approval form closes, buttons, report, status counts and, after batch commits,
		// the all filter are refreshed.
		if("DIM_FORM_CLOSE".equals(key)){
			Object res = evt.getReturnData();
			if (res != null && (Boolean) res) {
				getView().showSuccessNotification(ResManager.loadKDString("创建审批单成功", "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
			}
			workFlowStatusChanged();
			fireCurrTreeNodeClick();
			refreshStatusPanel();
			//切换为全部
			clickStatusAll();

		}else if("modelclick".equals(key)){
			if(evt.getReturnData() instanceof ListSelectedRowCollection){
				ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
				if(returnData.size()>0) {
					getModel().setValue("model",returnData.get(0).getPrimaryKeyValue());
					BgTaskExecuteHelper.hideExamineBtn(  this.getView() ,getModelId());
				}
			}
		}else if(("floatpasteupdate").equals(key) ||
                "insertFloatRows".equals(key) ||  "customSort".equals(key)) {
			//交由报表插件处理回调
            getReportProcessPlugin().closedCallBack(evt);
        }else if("currency_convert".equals(key)) {
			//币种折算
			Object res = evt.getReturnData();
			if (res != null && StringUtils.isNotEmpty(res.toString())) {
				try {
					BgCurrencyConvertCommand command = new BgCurrencyConvertCommand(res.toString());
					command.execute(this);

					getView().showTipNotification(
							ResManager.loadKDString("折算完毕，请在折算表中检查数据准确性.", "BgTaskExecutePlugin_72",
									"epm-eb-formplugin",
									new Object[0]));
				} catch (CurrencyConvertException e) {
					getView().showTipNotification(e.getMessage());
				} catch (Exception e) {
					log.error("bg-currency-convert-log : ", e);
					throw new KDBizException(ResManager.loadResFormat("执行货币折算出错(%1),详情请查看货币折算日志。", "BgTaskExecutePlugin_73",
							"epm-eb-formplugin", new Object[] { e.getMessage() }));
				}
			}
		}else if("callback_upload_cell_attchement".equals(key)) {
			Object backData = evt.getReturnData();
			setCellTag(backData);

		}else if("callback_upload_attchement".equals(key)) {
			Object backData = evt.getReturnData();
			if(backData != null) {
				long reportProcessId = getReportProcessId();
				String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
				getReportProcessPlugin().setTaskAttachementTag(reportProcessId, pageMembersKey);
			}
		}else if("exportReport".equals(key)) {
			// 无需处理
		}else if (key.equals("perioddistribution")){
			itemClick(new ItemClickEvent(evt.getSource(),"refresh",""));
		}else if("importData".equals(key)){
			this.handleImportCloseCallBack(evt);
		}else if (StringUtil.equals(key, "exportReportList")) {
			this.exportReportList(evt);
		}else if("refreshCell".equals(key)){
			if(abstractReportPlugin != null){
				this.fireCurrTreeNodeClick();
			}
		}else if("commit".equals(key)){
			String submitType = (String) evt.getReturnData();
			if(StringUtils.isNotEmpty(submitType)){
				clickRefresh();
				refreshStatusPanel();
				refreshTaskTree(true,"batchCommit".equals(submitType) ? true:false);
				getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin", new Object[0]));
			}
		}else if ("importDataCloseCallBack".equals(key)) {
			this.endImportDataCloseCallBack(evt);
		} else if ("exportCloseCallBack".equals(key)) {
			this.handleExportCloseCallBack(evt.getReturnData());
		} else if ("examineCheckReport".equals(key)) {
			this.examineCheckReportCallBack(evt);	
        } 
	}

	private void openDownloadPage() {

        // Lists the export files of this model created by this user, in a 960 by 580 modal with
        // multi-select.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_exportfilelist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        // 设置是否可以多选，默认为单选
        showParameter.setMultiSelect(true);
        // 设置是否显示标题，默认为显示
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("creater", this.getUserId());

        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", this.getModelId()));
        filters.add(new QFilter("creater", "=", this.getUserId()));
        showParameter.getListFilterParameter().setQFilters(filters);

        this.getView().showForm(showParameter);
	}

	private void refreshStatusPanel(){
		// Recomputes the counts of the status panels for the current filter.
		TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(), getUserRole(),getPageCache().get("filterCache"), this.getView());
		taskTreePanelDraw.refreshStatusPanel();
	}
	/**
	 * @param defaultFocus 是否需要默认定位 左侧树第一个节点
	 */
	public void refreshTaskTree(boolean defaultFocus,boolean isClick){
		// Builds the tree for the current filter, clears the search cache and caches the new root.
		TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(), getUserRole(),getPageCache().get("filterCache"), this.getView());
		taskTreePanelDraw.build();
		TreeNode root = taskTreePanelDraw.getRoot();

		TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam("tasktree","tasktree"));//清空查询缓存

		this.cacheLeftRoot(root);
		// An empty tree hides the report area, but only when a click was requested.
		if(root == null || root.getChildren() == null || root.getChildren().size() == 0) {
			if(isClick){
				setItemvisible(false,enableToolbarItemList());
				setItemvisible(false, "flexpanelap1", "flexpanelap2","flexpanelap21","multrptpanel");
			}
		}

		TreeView tree = (TreeView) this.getControl("tasktree");
		// A node is clicked only when defaultFocus and isClick are both true; current_node_id is
		// reset first so the same-node check does not skip it.
		if(defaultFocus && root != null && root.getChildren() != null  && root.getChildren().size() > 0 && root.getChildren().get(0) != null && isClick) {
			this.getPageCache().put("current_node_id", null);

			// Approval and relation-graph entries try to open the org passed in the custom
			// parameters, falling back to the first node.
			if((isApproveBill()||isFromRelationGraph())) {
				if(!clickTreeNodeByApprove(root, tree)) { //找不到点第一个
					treeNodeClick(root, tree, root.getChildren().get(0));
				}
			}else {
				treeNodeClick(root, tree, root.getChildren().get(0));
			}
		}
	}

	/**
	 * Focuses the node and fires its click through the client.
	 */
	private  void treeNodeClick(TreeNode root, TreeView tree, TreeNode node) {
		tree.focusNode(node);
		tree.treeNodeClick(root.getId(), node.getId());
	}

	private boolean clickTreeNodeByApprove(TreeNode root, TreeView tree) {
		// Both custom parameters must be strings. The task list node must have two id parts with
		// the first equal to taskListId, and the org node three parts with the middle equal to
		// orgid.
		Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
		Object taskListId = this.getView().getFormShowParameter().getCustomParam("taskListId");
		if((orgid instanceof String) && (taskListId instanceof String)) {

			List<TreeNode> children = root.getChildren();
			if(children != null && children.size() > 0) {
				for (TreeNode cln : children) {
					String[] split = cln.getId().split("_");
					if(split.length == 2 && StringUtil.equals(split[0],(String)taskListId)) {

						for (TreeNode orgcln : cln.getChildren()) {
							String[] strings = orgcln.getId().split("_");
							if(strings.length == 3 && StringUtil.equals((String)orgid, strings[1])) {
								// Expands the root's first child before clicking the matched org
								// node.
								tree.expand(root.getChildren().get(0).getId());
								treeNodeClick(root, tree, orgcln);
								return true;
							}
						}
					}
				}
			}
		}
		return false;

	}
	
	/**
	 * Rebuilds the tree and opens its first node.
	 */
	public void refreshTaskTree(){
		this.refreshTaskTree(true, true);
	}

	private void switchLeftSplitContainer(Boolean showLeftSplit){
		// Hides the left split panel when the tree is not shown.
		SplitContainer splitcontainerap = (SplitContainer) this.getControl("splitcontainerap");
		splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
	}

	@Override
	public void switchShowLeftPanel(boolean showLeftTree){
		this.getView().setVisible(true, showLeftTree ? "lefttreepanel":"treepanelswitchpanelrpt");
		this.getView().setVisible(false,  showLeftTree ?  "treepanelswitchpanelrpt" : "lefttreepanel");
		this.switchLeftSplitContainer(showLeftTree);
	}

	private void fireClickNodeEvent(){
		// Replays the click stored before a save prompt, using the nodeId and parentNodeId cache
		// keys.
		String nodeId = getPageCache().get("nodeId");
		String parentNodeId = getPageCache().get("parentNodeId");
		TreeNodeEvent event = new TreeNodeEvent("",parentNodeId, nodeId);
		this.clickTreeNode(event);
	}

	/**获取当前焦点节点，触发点击事件**/
	@Override
	public void fireCurrTreeNodeClick(){
		// Re-runs clickTreeNode for the focused node directly. It bypasses the listener, so no
		// save prompt and no same-node check apply.
		TreeView treeview = (TreeView) this.getView().getControl("tasktree");

		String nodeid = treeview.getTreeState().getFocusNodeId();
		if(StringUtils.isNotEmpty(nodeid)){
			TreeNodeEvent event = new TreeNodeEvent("","",nodeid);
		    this.clickTreeNode(event);
		}

	}


	

	@Override
	public QFilter setEntityFilter(){
		Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
		Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
		Long processId = IDUtils.toLong(getPageCache().get("current_processid"));
		QFilter qFilter = null;
		
		if(IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
			qFilter = new QFilter("model","=",getModelId());
			// Limits entities to the model, and to the current org or any org in the template
			// range. An empty range leaves only the model condition.
			Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, processId, ProcessTypeEnum.TASK);
			if(CollectionUtils.isNotEmpty(tmplOrgs)) {
				QFilter qFilter2 = new QFilter("id","=", current_org).or(new QFilter("number","in", tmplOrgs));
				qFilter = qFilter.and(qFilter2);
			}
		}
		
		return qFilter;
	}

	@Override
	public AbstractReportPlugin getReportProcessPlugin() {
		if ((this.abstractReportPlugin == null)
				|| !matchPluginType(this.abstractReportPlugin)) {
			initReportPlugin(this.getPageCache().get("current_rpt_type"));
		}
		return this.abstractReportPlugin;
	}

	private boolean matchPluginType(AbstractReportPlugin plugin) {
		// A missing plugin, a missing type or an unknown type counts as a match, so no rebuild
		// happens.
		String rpt_type = null;
		if ((plugin == null)
				|| ((rpt_type = getPageCache().get("current_rpt_type")) == null)) {
			return true;
		}

		if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
			return (plugin instanceof DynamicReportProcess);
		} else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
			return (plugin instanceof FixReportProcess);
		}
		return true;
	}
	
	

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		//管理模式校验不通过时不响应超链接
		if(AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
			return;
		}
		
		int rowIndex = evt.getRowIndex();
		String key = evt.getFieldName();
		switch (key) {
			// Opening a report from the grid caches the row's org and report process, then clicks
			// the tree node of that task process.
			case "ls_reportname":
				Object processid = getModel().getValue("ls_taskprocessid", rowIndex);
				if (processid != null) {
					this.cacheSubmitInfo(rowIndex);
					openReportPage(processid.toString());
				}
				break;
			case "ls_assigner":
				Object userId = getModel().getValue("ls_assignerid", rowIndex);
				if (userId != null) {
					openUserPage(userId.toString());
				}
				break;
			// The count links open submission details. Completed count filters on COMPLETED and
			// executable count on any other state. The task comes from the cache or the row, then
			// org (unless 0), task list and template are added, plus the user by role.
			case "ls_executablecount":
			case "ls_completedcount":
				List<QFilter> qFilters = new ArrayList<>(16);
				Object templateid = getModel().getValue("ls_reportid",rowIndex);
				Object taskId = getModel().getValue("ls_taskid",rowIndex);
				Object orgId = getModel().getValue("ls_orgid",rowIndex);
				if("ls_completedcount".equals(key)) {
					qFilters.add(new QFilter("state", "=", BgTaskStateEnum.COMPLETED.getNumber()));
				}
				if("ls_executablecount".equals(key)) {
					qFilters.add(new QFilter("state", "!=", BgTaskStateEnum.COMPLETED.getNumber()));
				}
				if(getPageCache().get("current_task") != null) {
					qFilters.add(new QFilter("task", "=", IDUtils.toLong(getPageCache().get("current_task"))));
				}else if(taskId != null) {
					qFilters.add(new QFilter("task", "=", IDUtils.toLong(taskId)));
				}
				if(!Objects.equals(orgId,0L)) {
					qFilters.add(new QFilter("org", "=", IDUtils.toLong(orgId)));
				}
				if(getPageCache().get("current_taskp") != null) {
					qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(getPageCache().get("current_taskp"))));
				}
				if(templateid != null) {
					qFilters.add(new QFilter("template.id", "=", IDUtils.toLong(templateid)));
				}
				if(isSupervisorView()) {
					qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
				}else {
					qFilters.add(new QFilter("executor", "=", this.getUserId()));
				}
				openSubmitDetailPage(qFilters);
				break;
			default:
				break;
		}

	}
	private void cleanVirtualReportProcess() {
		// Removes the last selected entity of the current report; for example report process 77
		// uses the key 77lastselect_ followed by the Entity dimension number.
		this.getPageCache().remove(this.getPageCache().get("current_report_id") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
	}
	
	private void openReportPage(String processid) {
		// Searches all cached tree nodes whose processidall data contains the id as text, and
		// clicks the first one.
		TreeNode root = getCacheLeftRoot();
		if(root == null) {
			return;
		}

		List<TreeNode> allnodes = TreeSearchUtil.getNodeList(root);
		List<TreeNode> nodes = allnodes.stream().filter((e) -> {
			return e.getData() != null && (e.getData() instanceof Map) && ((Map) e.getData()).containsKey("processidall")
					&& ((Map) e.getData()).get("processidall").toString().contains(processid);
		}).collect(Collectors.toList());
		
		if (nodes != null && (!nodes.isEmpty())) {
			cleanVirtualReportProcess();//清楚虚拟主体缓存
			TreeView tree = (TreeView) getControl("tasktree");
			tree.focusNode(nodes.get(0));
			tree.treeNodeClick(root.getId(), nodes.get(0).getId());
		}

	}

	
	private void showModelForm(){
		// Opens the model list limited to models with task processes for this user, on top of the
		// model field's own filters. The choice returns as modelclick.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_listf7");
		listShowParameter.setBillFormId("epm_model");
		listShowParameter.setShowApproved(true);
		listShowParameter.setShowUsed(true);
		listShowParameter.setLookUp(true);
		listShowParameter.setMultiSelect(false);
		listShowParameter.setShowTitle(false);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		listShowParameter.getOpenStyle().setInlineStyleCss(css);

		listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
		if(qFilterList == null) {
			qFilterList = new ArrayList<>(16);
		}
		qFilterList.add(new QFilter("id", "in",getModelIdsByTasks()));
		if(listShowParameter.getCustomParams() != null) {
			listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
		}
		listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		getView().showForm(listShowParameter);
	}

	protected void showConfirm(String msg, String callBackId) {
		this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
				new ConfirmCallBackListener(callBackId, this));
	}
	
	public String getSpreadKey() {
		return "report";
	}
	
	public String getModelSign() {
		return "model";
	}
	
	public boolean isReportNode() {
		// A report counts as selected while current_rpt is cached.
		return this.getPageCache().get("current_rpt") != null;
	}

	/**
	 * 是否界面修改，没保存
	 */
	protected boolean isModified() {
		// Only an open report can be modified. A KDBizException while getting the plugin is shown
		// and counts as unmodified.
		if(this.isReportNode()) {
			try {
				AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
				if (abstractReportPlugin == null) return false;
				return abstractReportPlugin.isModified();
			} catch (KDBizException e) {
				this.getView().showErrorNotification(e.getMessage());
				return false;
			}
		}
		return false;
	}

	public TabManager getTaskTabManager() {
        // Returns the field when set, else deserializes the cached manager, or starts an empty
        // one.
        if (this.taskTabManager != null) {
            return this.taskTabManager;
        }

        String str =  this.getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if (StringUtils.isNotEmpty(str)) {
            this.taskTabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            this.taskTabManager = new TabManager();
        }
        return this.taskTabManager;

    }

	protected void cacheTaskTabManager() {
        // Writes the manager back only when this request loaded or created it.
        if (this.taskTabManager != null) {
            this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(this.taskTabManager));
        }
    }


    /**
     * 获取缓存的节点id
     * @return
     */
    private String getCacheCurrentNodeID(){
        return getPageCache().get("current_node_id");
    }

    /**
     * 判断是不是点击当前节点
     * @param evt
     * @return
     */
    private boolean isClickedTheSameNode(TreeNodeEvent evt){
        // Compares the clicked id with current_node_id from cacheNodeInfo.
        return evt.getNodeId().toString().equals(getCacheCurrentNodeID());
    }

    /**
     * 设置状态
     * @param showtype
     */
    private void setStatus(Object showtype){
        // state is written after statusNumberClick, so that click uses the state cached before.
        // The new value is picked up by filterContainerInit and later status clicks.
        try{
            String status = showtype.toString();
            if("pendingnum".equals(status)){
                statusNumberClick("notsubmittednum");
                getPageCache().put("state", "0,7");
            }else if("submitnum".equals(status)){
                statusNumberClick("submittednum");
                getPageCache().put("state", "3,5");
            }else {
                statusNumberClick("allnum");
            }
        }catch (Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取当前任务进程标识
     * @return
     */
    private Long getTaskProId(){
        // Returns the cached task process id, or 0 when none is cached.
        Long taskProId=0l;
        if(!StringUtils.isEmpty(getPageCache().get("current_processid"))){
            taskProId=Long.parseLong(getPageCache().get("current_processid"));
        }
        return taskProId;
    }

    /**
     * 获取当前报表进程
     * @return
     */
    private Long getReportProcessId(){
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }



    private void setCellTag(Object backData){
        // Return data is a Base64 map with memberskey and remark; the cell's tag is set when
        // memberskey is present.
        if(backData!=null) {
            Map<String,Object> data = (Map<String,Object>) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey =(String)data.get("memberskey");
            String remark =(String)data.get("remark");
            if(!StringUtils.isEmpty(memberskey))
                getReportProcessPlugin().refreCellTags(memberskey,remark,true);
        }else{
            String memberskey = getPageCache().get("memberskey");
            if (StringUtils.isNotEmpty(memberskey)) {

                String reportProcessId = getPageCache().get("current_report_id");
                if (StringUtils.isNotEmpty(reportProcessId)) {

                    Long modelId = getModelId();

                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                            "",
                            "eb_reportattachment",
                            "id,memberskey,remark,attachmentcount",
                            filter.toArray(),
                            "modifytime desc",
                            1);
                    // 根据业务查询数据
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        Iterator<DynamicObject> iterator = dynamicObjects.stream()
                                .filter(e -> e.getString("memberskey") != null && e.getString("memberskey").equals(memberskey))
                                .iterator();//stream的filter过滤
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String  rowMembersKey= next.getString("memberskey");
                            if(StringUtils.isEmpty(remark) && attachmentcount ==0)
                                getReportProcessPlugin().refreCellTags(rowMembersKey,"",false);
                        }
                    }
                }
            }
        }
    }

    /**
     * 是否从审批管控列表入口进入
     * @return
     */
    private boolean isApproveBill(){
        // A non-empty approveBill custom parameter marks an approval entry and also caches
        // isApproveBill as 1.
        boolean flag = false;
        String idstr = (String) this.getView().getFormShowParameter().getCustomParam("approveBill");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)) {
            flag = true;
            this.getPageCache().put("isApproveBill", "1");
        }
        return flag;
    }

    /**
     * 是否从关系图进入
     * @return
     */
    private boolean isFromRelationGraph(){
        String idstr = (String) this.getView().getFormShowParameter().getCustomParam("relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }
    /**
     * 获取报告状态
     * @return
     */
    private String getBillStatus(){
        // Finds the approval bill with the same template, entity, version, data type and period as
        // the current report process. Without a process or a bill, the billstatus custom parameter
        // is returned.
        Long reportProcessId = getReportProcessId();
        QFilter qFilter=new QFilter("id","=",reportProcessId);
        DynamicObject reportprocess = QueryServiceHelper.queryOne("eb_reportprocess","template,entity,version,datatype,period",qFilter.toArray());


        if (reportprocess==null){
            return this.getView().getFormShowParameter().getCustomParam("billstatus");
        }

        QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportprocess.getLong("template"));
        approveBillQFilter.and("eborgid", "=", reportprocess.getLong("entity"));
        approveBillQFilter.and("dim_version", "=", reportprocess.getLong("version"));
        approveBillQFilter.and("dim_datatype", "=", reportprocess.getLong("datatype"));
        approveBillQFilter.and("dim_period", "=", reportprocess.getLong("period"));
        DynamicObject approvebill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
        if (approvebill!=null){
            return approvebill.getString("billstatus");
        }else {
            return this.getView().getFormShowParameter().getCustomParam("billstatus");
        }

    }

    /**
     * 从审批管控列表进入，设置按钮状态
     */
    private void setVisibleAndEnable(){

        // On approval entry, status C hides the shorter button list and any other status hides the
        // longer one. Model switching and org commit are hidden either way.
        if (isApproveBill()) {// 从审批管控入口进入报告录入界面
            if (!StringUtil.equals(getBillStatus(), "C")) {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_NOTREJECT);
            } else {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_REJECT);
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"modelswitch"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"orgcommit"});
        }

        // In status B or E import stays visible but disabled, while template export stays usable.
        String billStatus = getBillStatus();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(billStatus) && ( "B".equalsIgnoreCase(billStatus) || "E".equalsIgnoreCase(billStatus))){
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_import_data", "btn_export_template"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_import_data"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"btn_export_template"});
        }

    }

    /**
     * 从关系图界面进入，设置按钮可用状态
     */
    private void setVisibleAndEnableByRelationGraph(){
        // Relation-graph entries are view-only, so editing, submitting and model switching are
        // hidden.
        if (isFromRelationGraph()){  //从关联关系图进入
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap5","batch_commit","submits1",
                    "commit","cancelcommit","approved","submits","examine_check","currency_convert","addrow","drillthrough","btn_import_data", "btn_export_template"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"modelswitch"});
        }
    }

    /**
     * 权限过滤列表进入，设置按钮状态
     */
    private void setVisibleAndEnableByMag(){
        // approveBill "2" also hides the task toolbar.
        String approveBill = (String) this.getView().getFormShowParameter().getCustomParam("approveBill");
        if (!StringUtil.isEmptyString(approveBill) && "2".equals(approveBill)) {// 从审批管控入口进入报告录入界面
            this.getView().setVisible(Boolean.FALSE, new String[]{"tasktool1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"orgcommit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"modelswitch"});
        }
    }


    /**
     * 判断是否可以保存报表或打开行批注
     * @return
     */
    private boolean canSaveReport() {
        // Supervisors and reports locked by another user's mutex cannot save. On approval entry
        // only auditors can; otherwise only reports with bill code 0 can.
        if (isSupervisorView() || "true".equals(this.getPageCache().get("lockedbymutex"))) {
            return false;
        }


        if (this.isApproveBill()) {
            return this.currentUserIsAuditor();
        } else {
            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(getPageCache().get("current_report_id")));
            return existApproveBill == 0;
        }
    }

    /**
     * 从编审主页进入获取审批节点名称
     * @return
     */
    private String getCurAuditNodeName(){
        // Returns the CurrentAuditNode custom parameter, or null when it is empty.
        String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        if (StringUtils.isNotEmpty(nodeName))
            return nodeName;
        return null;
    }

    /**
     * 判断当前用户是否是审核人
     * @return boolean
     */
    private boolean currentUserIsAuditor(){
        return RptPluginCommonLogic.getInstance(this).currentUserIsAuditor();

    }

    /**
     * clickAuditIds is a JSON list of task process ids whose audit review was clicked. Saving
     * removes the id again.
     */
    private void removeAuditId(String taskProId){
        if(StringUtils.isEmpty(taskProId))
            return;
        if(getPageCache().get("clickAuditIds")!=null){
            List<String> clickAuditIds =getCacheAuditList();
            if(clickAuditIds!=null && clickAuditIds.contains(taskProId)){
                clickAuditIds.remove(taskProId);
                getPageCache().put("clickAuditIds",SerializationUtils.toJsonString(clickAuditIds));
            }
        }
    }

    /**
     * Returns null when no list is cached.
     */
    private List<String> getCacheAuditList(){
        if(getPageCache().get("clickAuditIds")==null){
            return null;
        }
        return SerializationUtils.fromJsonString(getPageCache().get("clickAuditIds"),List.class);
    }

    private void cacheAuditList(String taskProId){
        if(StringUtils.isEmpty(taskProId))
            return;
        List<String> clickAuditIds=null;
        if(getPageCache().get("clickAuditIds")!=null){
             clickAuditIds = getCacheAuditList();
             // An id already in the list is not added twice.
             if(clickAuditIds!=null && !clickAuditIds.contains(taskProId)){
                 clickAuditIds.add(taskProId);
             }
        }else{
            clickAuditIds = new ArrayList<String>(16);
            clickAuditIds.add(taskProId);
        }
        getPageCache().put("clickAuditIds",SerializationUtils.toJsonString(clickAuditIds));
    }

    // 审核刷新
    public void auditRefresh(boolean isAudit){
        // A review reload is refused while unsaved changes exist; a plain reload is not.
        if (isAudit && isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
            return;
        }
        fireCurrTreeNodeClick();
    }


    /*
      进度 状态修复
     */
    private void updateProcessStatus(){
        // Resets the state of each selected task process from its approval bill code: 1 gives
        // UNDERWAY, 2 gives COMPLETED and any other gives UNSTARTED.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if(rows==null || rows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("至少选择一行","BgTaskExecutePlugin_76", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }

        Map<String,String> map =new HashMap<>();
        for(int row: rows){
            Long taskProcessid = (Long) this.getModel().getValue("ls_taskprocessid",row);
            Long templateId = (Long) this.getModel().getValue("ls_reportid",row);
            // Rows without a task process or report id are skipped.
            if(taskProcessid==null || templateId==null)
                continue;

            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(this.getModel().getEntryRowEntity("entryentity", row).getLong("reportprocess.id"));

            if(existApproveBill==1){
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.UNDERWAY.getNumber());
            }else if(existApproveBill==2){
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.COMPLETED.getNumber());
            } else {
                map.put(String.valueOf(taskProcessid), BgTaskStateEnum.UNSTARTED.getNumber());
            }
        }

        Set<String> taskProcessIdSet = map.keySet();
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("eb_taskprocess").getDynamicObjectType();
        DynamicObject[] taskProcess = BusinessDataServiceHelper.load(taskProcessIdSet.toArray(new Object[taskProcessIdSet.size()]), dynamicObjectType);
        List<DynamicObject> taskProcessSave = new ArrayList<>(16);
        for(DynamicObject process : taskProcess){
            String id = process.getString("id");
            // Only processes whose state actually differs are saved.
            if(StringUtils.isNotEmpty(map.get(id)) && !map.get(id).equals(process.getString("state"))){
                // 设置状态
                process.set("state",map.get(id));
                taskProcessSave.add(process);
            }
        }

        if(taskProcessSave.size()>0) {
            SaveServiceHelper.save(taskProcessSave.toArray(new DynamicObject[taskProcessSave.size()]));
        }
        // The success message is shown even when nothing needed saving.
        this.getView().showSuccessNotification(ResManager.loadKDString("状态修复成功","BgTaskExecutePlugin_77", "epm-eb-formplugin",
                new Object[0]));
    }

    private void clickStatusAll(){
        // Switches to the all filter only when isBatchCommit is "true".
        String isBatchCommit = this.getPageCache().get("isBatchCommit");
        if(Boolean.parseBoolean(isBatchCommit)){
            statusNumberClick( "allnum");
        }
    }

    private void setWeaveVisible(TreeNode node) {
        // The weave description button shows only when an eb_weavedescentity row exists for the
        // node's template; nodes without data hide it.
        Map<String, String> data = (Map) node.getData();
        if(data==null || data.size()==0){
            setItemvisible(false, "btn_weavedesc");
            return;
        }
        String templateId=data.get("templateid");
        boolean exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template","=",IDUtils.toLong(templateId))});
        setItemvisible(exist, "btn_weavedesc");
    }

    @Override
    public boolean isNeedMutexLock() {
        // Supervisors only view reports, so they never take the edit mutex.
        if (this.isSupervisorView())
            return false;
        else
            return true;
    }

    /**
     * 获取互斥标识键
     */
    @Override
    public String getMutexKey() {
        // The lock key joins org, template, version, data type and period; for example
        // "202,11,5,6,7". If the task list is not found, the last three parts are "null".
        String orgId=getPageCache().get("current_org");
        String templateId=getPageCache().get("current_rpt");
        String versionId=null;
        String dataTypeId=null;
        String periodId=null;
        getPageCache().get("current_taskp");

        DynamicObject taskP=BusinessDataServiceHelper.loadSingleFromCache(
                IDUtils.toLong(getPageCache().get("current_taskp")),"eb_tasklist");

        if(taskP!=null){
            versionId=taskP.getString("version.id");
            dataTypeId=taskP.getString("datatype.id");
            periodId=taskP.getString("year.id");
        }
        return String.format("%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId);
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the report mutex when the page is released.
        super.pageRelease(e);
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void destory() {
        // Lets the report plugin free its own resources.
        if(abstractReportPlugin!=null){
            abstractReportPlugin.destory();
        }
    }

    /**
     * 从自定义参数中获取初始过滤默认值
     * @return
     */
    private Map<String,Long> getDefaultFromCustomParam() {
        // Parses the defalutValue custom parameter as a JSON map; it returns null when the
        // parameter is absent or empty.
        String defDimMemberStr = (String) this.getView().getFormShowParameter().getCustomParam("defalutValue");
        if(defDimMemberStr==null || StringUtils.isEmpty(defDimMemberStr))
            return null;
        return SerializationUtils.fromJsonString(defDimMemberStr,Map.class);
    }

    //缓存信息
    private void cacheSubmitInfo(int rowIndex){
        // Caches the row's org and report process before the report opens. A row without a report
        // process stops with an error.
        getPageCache().put("curOrgId",getModel().getValue("ls_orgid",rowIndex).toString());
        Object reportprocess = getModel().getValue("reportprocess", rowIndex);
        if (reportprocess == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。", "", "", new Object[0]));
        }
        DynamicObject reportProcessObj = (DynamicObject) reportprocess;
        getPageCache().put("current_report_id",reportProcessObj.getLong("id")+"");
    }

    /**
     * 实体列表设置前景色插件
     *
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Colours the state column by status: index 0 of BgConstant.COLOR for unprepared, 1 for
        // completed and 2 for any other. Row indexes start at the event's start index so paged
        // rows line up.
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            List<CellStyle> styleList = new ArrayList<>(16);
            int i = e.getStartIndex();

            for (RowDataEntity entity : rows) {

                DynamicObject dataEntity = entity.getDataEntity();
                String status = dataEntity.getString("ls_taskstate");

                String color;

                if (BgTaskStateEnum.UNPREPARED.getNumber().equals(status)) {
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    color = BgConstant.COLOR[2];
                }

                CellStyle style = new CellStyle();
                style.setFieldKey("ls_taskstate");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                ++i;
            }

            EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
            entryGrid.setCellStyle(styleList);

        }
    }

    /**
     * 动态设置状态枚举
     * @param evt
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {


        // Adds a multi-select task state column to both the common and the scheme filters.
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        CommonFilterColumn taskState = new CommonFilterColumn("state");

        SchemeFilterColumn schemeState = new SchemeFilterColumn("state");

        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();


        schemeState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin",
                new Object[0])));

        String state = getPageCache().get("state");

        taskState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin",
                new Object[0])));

        taskState.setMulti(true);

        // 动态添加下拉项

        List<ComboItem> combos = new ArrayList<>(10);
        // Offers every task state except UNSTARTED.
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {

            // 状态不显示未启动
            if (BgTaskStateEnum.UNSTARTED.getNumber().equals(value.getNumber()))
                continue;

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(value.getName()));
            item.setValue(value.getNumber());

            combos.add(item);
        }

        schemeState.setComboItems(combos);
        taskState.setComboItems(combos);

        // A cached state such as "0,7" becomes the default values ["0", "7"]. It is then cleared,
        // so only the next init uses it.
        if (StringUtils.isNotEmpty(state)) {
            Object[] split = state.split(",");
            taskState.setDefaultValues(Arrays.asList(split));
            getPageCache().put("state", "");
        }

        schemeFilterColumns.add(schemeState);


        commonFilterColumns.add(taskState);
    }


    /**
     * 过滤搜索面板的查询功能
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        // Rewrites the search filters before they are cached for the tree and grid drawers.
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();

        QFilter transStateFilter = null;
        List<QFilter> templateFilter = new ArrayList<>(10);
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            // A state filter is replaced by an ls_taskstate in-filter. Example: "[0, 7]" gives in
            // ["0", "7"].
            if ("state".equals(next.getProperty())) {
                String value = String.valueOf(next.getValue());
                transStateFilter = transStateFilter(value);
                iterator.remove();
            }

            // A template filter with nested parts is replaced by a flat in-filter with duplicate
            // values removed.
            if ("template".equals(next.getProperty())
                && CollectionUtils.isNotEmpty(next.getNests(false))) {
                Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());

                QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                iterator.remove();

                templateFilter.add(qFilter);
            }
        }

        if (transStateFilter != null) {
            qFilters.add(transStateFilter);
        }

        if (CollectionUtils.isNotEmpty(templateFilter)) {
            qFilters.addAll(templateFilter);
        }


        // Fast filters are translated and cached Base64, or cleared when there are none.
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {

            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                getPageCache().put("fastFilters", "");
            }
        } else {
            getPageCache().put("fastFilters", "");
        }

        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }

        // Reloads the focused node with searchClick set, so the same-node check lets the click
        // through. Without a focus, the first top-level node is clicked first.
        TreeView control = this.getControl("tasktree");
        Map<String, Object> focusNode = control.getTreeState().getFocusNode();
        if (focusNode == null) {
            TreeNode cacheLeftRoot = getCacheLeftRoot();
            if (cacheLeftRoot != null) {
                List<TreeNode> children = cacheLeftRoot.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    this.treeNodeClick(cacheLeftRoot, control, cacheLeftRoot.getChildren().get(0));
                    focusNode = control.getTreeState().getFocusNode();
                    String parentId = (String) focusNode.get("parentId");
                    String id = (String) focusNode.get("id");

                    getPageCache().put("searchClick", "true");
                    control.treeNodeClick(parentId,id);
                }
            }
        }else {
            String parentId = (String) focusNode.get("parentId");
            String id = (String) focusNode.get("id");

            getPageCache().put("searchClick", "true");
            control.treeNodeClick(parentId,id);
        }
    }

    /**
     * 转换传过来的过滤过滤列表
     */
    private QFilter transStateFilter(String value) {
        // Strips brackets and splits on commas. Example: "[3, 5]" gives an ls_taskstate in-filter
        // with ["3", "5"].
        value = value.replace("[", "");
        value = value.replace("]", "");
        String[] split = value.split(",");
        List<String> strings = new ArrayList<>(10);
        for (String s : split) {
            strings.add(s.trim());
        }
        return new QFilter("ls_taskstate", "in", strings);
    }

    /**
     * 转换快速过滤的条件
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        // Each fast filter value has the form properties#text. Every comma-separated property gets
        // a like filter for each backspace-separated term. Example: "name,number#ab" gives [name
        // like ab, number like ab].
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)) {
                String[] split = valueStr.split("#");
                // A value without exactly one # adds an empty list for that fast filter.
                if (split.length == 2) {
                    String property = split[0];
                    String value = split[1];
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, "like", string);
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, "like", value);
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, "like", value);
                            filters.add(qFilter);
                        }
                    }
                }
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    /**
     * 方案搜索面板中，基础资料的过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Limits F7s in the scheme search to ids cached for the field.
        String fieldName = args.getFieldName();
        setSchemeSearchFilter(fieldName, args);
    }

    /**
     * 设置过滤面板搜索的基础资料过滤面板的基础资料
     */
    private void setSchemeSearchFilter(String fieldName, BeforeFilterF7SelectEvent args) {
        // Maps the field to its cached id set. An unknown field or a missing cache gives no
        // filter.
        List<QFilter> filters = new ArrayList<>(10);

        String cacheKey = "";
        switch (fieldName) {
            case "template.name":
                cacheKey = "templateIdSetFilter";
                break;
            case "task.name":
                cacheKey = "taskIdSetFilter";
                break;
            case "org.name":
                cacheKey = "entityIdSetFilter";
                break;
            case "assigner.name":
                cacheKey = "assignerIdSetFilter";
                break;
            default:
                break;
        }

        if (StringUtils.isNotEmpty(cacheKey)) {
            String cacheStr = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(cacheStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }


    /**
     * Reads the read-only flag cached by loadReport ("1" or "0").
     */
    private boolean isReadonly() {
        return "1".equals(getPageCache().get("isreadonly"));
    }

    /**
     * 导入数据弹窗关闭回调
     * @param event
     */
    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        //成功，回显信息taskinfo里面有该任务的id，errorfileid
        // 失败：回显错误信息errormessage,errorfileid
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
                Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                // A status key means the job result is not known yet, and the page is closed.
                if (data.containsKey("status")) {
                    //暂时监测不到任务状态
                    getView().close();
                    return;
                }
                boolean success = (boolean) data.get("success");
                if (success) {
                	getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                            "ReportPreparationListPlugin_excel_01",
                            "epm-eb-formplugin"));
                } else {
                    // On failure the error file is downloaded, its download count raised, and the
                    // error message saved, cut to 2000 characters.
                    String errorMessage = (String) data.get("errorMessage");
                    String errorFileId = (String) data.get("errorFileId");
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
                        if (dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "epm_model",
                                    ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                            getView().getService(IClientViewProxy.class)
                                    .addAction("download",
                                            dynamicObject.getString("url"));

                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            dynamicObject.set("errormsg", errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }

                    }
                    getView().showErrorNotification(org.apache.commons.lang3.StringUtils.isEmpty(errorMessage) ?
                            ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1",
                            "epm-eb-formplugin") : errorMessage);
                }
                // Reloads the current node so imported data shows.
                this.fireCurrTreeNodeClick();
            }
        }
    }

    private void handleImportCloseCallBack(ClosedCallBackEvent event){

        // Only a result with both fileUrl and customParams starts the import job; its result
        // returns as importDataCloseCallBack.
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            if(returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {

                JobFormInfo jobFormInfo = getJobFormInfo(returnMap);
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo,this.getView());
            }
        }
    }

    @NotNull
    private JobFormInfo getJobFormInfo(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getModelId(), "epm_model");
        //导入数据-体系：
        String name = ResManager.loadResFormat("%1-体系：%2", "BgmReportImportDataPlugin_56", "epm-eb-formplugin"
                , ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin")
                ,dynamicObject.get("name"));
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask");
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());
        //缓存任务id
        getPageCache().put("taskId",jobInfo.getId());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        // 86400000 ms is 24 hours for the job itself.
        jobInfo.setTimeout(86400000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        // The import form's customParams map gets the file, page ids, app id and form entity type
        // added.
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        customParams.put("fileUrl", params.get("fileUrl"));
        customParams.put("pageId",this.getView().getPageId());
        customParams.put("appId",this.getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig",formConfig.getEntityTypeId());
        //父主键PageId
        customParams.put("parentPageId",this.getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId",this.getView().getFormShowParameter().getRootPageId());
        Object timeout = params.get("timeout");
        if (timeout != null) {
            // An optional timeout from the import form is passed on as an int.
            int timeoutInteger = Integer.parseInt(timeout.toString());
            customParams.put("timeout",timeoutInteger);
        }
        jobInfo.setParams(customParams);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        // 20 * 60 * 1000 = 1200000 ms, so the progress form waits 20 minutes; the job can continue
        // in the background.
        jobFormInfo.setTimeout(20 * 60 * 1000);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");
        //父主键PageId
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    /**
     * 导出多个报表
     */
    private void exportReportList(ClosedCallBackEvent event) {
        // The list form returns export requests, and the controller starts them with
        // exportCloseCallBack as the result callback.
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
        Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(
                reportExportDataRequests,
                this.getView(),
                new CloseCallBack(this, "exportCloseCallBack"));

        if (returnTipsMap != null) {
            String success = returnTipsMap.get("success");
            String failed = returnTipsMap.get("failed");
            // A success tip opens the download list; otherwise a failure tip is shown.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(success)) {
                this.getView().showSuccessNotification(success);
                openDownloadPage();
            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)) {
                this.getView().showTipNotification(failed);
            }
        }
    }

    private void handleExportCloseCallBack(Object returnData){

        if (returnData == null) {
            return;
        }

        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {
                Map<String, String> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                if (data != null && data.size() > 0) {
                    String errorMessage = data.get("errorMessage");
                    String exportFileId = data.get("exportFileId");
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)){

                        getView().showErrorNotification(errorMessage);

                    }else if(org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                        if (dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "epm_model",
                                    ApplicationTypeEnum.BGMD.getAppnum(), 10000);
                            this.getView().getService(IClientViewProxy.class)
                                    .addAction("download",
                                            dynamicObject.getString("url"));

                            getView().showSuccessNotification(ResManager.loadKDString("导出成功。",
                                    "BgmReportExportDataPlugin_10", "epm-eb-formplugin"));

                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the examine list panel and fills it for the in-list item.
     */
    private void treeNodeForExamineReport() {
        this.showExamineReportListPanel(true);
        BgExamineReportCommand bgExamineReportCommand = new BgExamineReportCommand("examinereport_inlist");
        bgExamineReportCommand.execute(this);
    }

    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {
        // No return data closes the page; otherwise the examine list is hidden.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            this.getView().close();
            return;
        }

        this.showExamineReportListPanel(false);
    }

    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        // Shows the examine list or the grid panel, never both, and caches the choice as "1" or
        // null.
        getView().setVisible(isShowExamineReportListPanel, new String[]{ "flexpanelexalist" });
        getView().setVisible(!isShowExamineReportListPanel, new String[]{ "flexpanelap1" });

        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
    }

    private boolean isShowExamineReportList() {
        return "1".equals(this.getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(this.getView(), com);
    }

    protected void examineRemark() {
        // Colours the report cells by the stored check results of the current report process,
        // using each examine's sign colour.
        ExamineCheckReport examineCheckReport = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcess(getCurrentReportProcessId());
        if (examineCheckReport == null) {
            return;
        }

        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineCheckReport.getExamineNumberList(), getModelId());
        this.getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReport, examineSignColor);
    }

    private String getSortInfoKey() {
        // Sort info is kept per report process; for example process 77 uses sortInfo77.
        return "sortInfo" + this.getCurrentReportProcessId();
    }

    private void handleCommit(String commit) {
        // Unsaved editable changes are asked about first under saveTipCallback; otherwise the
        // report status is updated and the commit runs.
        if(this.isModified() && this.canSaveReport()){
            this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
                    "saveTipCallback");
        } else {
            //如果报表不是已提交状态，更新报表实例上的分张报表状态为已提交
            this.getPageCache().put("submitType", "commit");
            updateReportStatus();
            this.getCommitPlugin("commit").execute(this);
        }
    }

    /**
     * Subclasses may return another commit command.
     */
    protected CommitCommandBGMTask getCommitPlugin(String commit) {
        return new CommitCommandBGMTask(commit);
    }

    protected void afterCancelCommit() {
        // Refreshes buttons, report, status counts and tree after a cancelled commit, without
        // clicking the first node.
        this.workFlowStatusChanged();
        this.fireCurrTreeNodeClick();
        this.refreshStatusPanel();
        // 刷新左树
        this.refreshTaskTree(true, false);
    }

    protected Set<Long> getTaskIds() {
        // Returns the task ids of the selected grid rows, or null after a tip when none is
        // selected.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");

        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString( "至少选择一行",
                    "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        Set<Long> set = new HashSet<>(16);

        for (int row : rows) {
            Long taskId = (Long) getModel().getValue("ls_taskid", row);
            set.add(taskId);
        }

        return set;
    }

}
