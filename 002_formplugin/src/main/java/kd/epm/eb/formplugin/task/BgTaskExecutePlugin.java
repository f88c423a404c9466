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
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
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

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm,
		IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage {

	private AbstractReportPlugin abstractReportPlugin = null;

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,BgTaskExecutePlugin.class);

	private static final String EXPAND_ALL = "expand_all";
	private static final String SHRINK_ALL = "shrink_all";
	private static final String EXPAND_CURRENT = "expand_current";
	private static final String SHRINK_CURRENT = "shrink_current";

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

    private TabManager taskTabManager = null;

    /** 状态统计面板控件KEY值 **/
    private static final String[] STATUSPANEL_CONTROL_KEYS = new String[] {
    		"submittedpanel",
    		"notsubmittedpanel",
    		"allpanel",
    		"overduepanel"
    };

    @Override
	public void initialize() {
		super.initialize();
		// Rebuilds the report process from the report type cached in the page. If the type is
		// missing or is neither fixed nor dynamic, no report process is created here.
		initReportPlugin(getPageCache().get("current_rpt_type"));
		TreeView tree = (kd.bos.form.control.TreeView) this.getControl("tasktree");
		if(tree != null) {
			tree.addTreeNodeClickListener(new TreeNodeClickListener() {
				@Override
				public void treeNodeClick(TreeNodeEvent evt) {
					if(AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())){
						evt.setCancel(true);
						return;
					}
					String searchClick = getPageCache().get("searchClick");
					// Clicking the node that is already selected is ignored, unless the click came
					// from a tree search. The search flag is then cleared, so the next click on
					// the same node is ignored again.
					if( isClickedTheSameNode(evt) ) {
						if( StringUtils.isEmpty(searchClick) ) {
							return;
						}
						getPageCache().put("searchClick", "");
					}

					// With unsaved changes, the target node is kept in the page cache so the
					// confirm callback can replay the click. A root node is stored with an empty
					// parent id.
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

		FilterContainer fc = this.getControl("filtercontainerap");
		if(fc != null){
			fc.getContext();
			fc.setBillFormId("eb_taskprocess");
			fc.addFilterContainerInitListener(this);
			fc.addSearchClickListener(this::filterContainerSearchClick);
			fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
		}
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

        // Only a newly matched report type is wired to the view and to the ids cached for the
        // current report and task process.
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

		Long modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));

		//来自审批或关系图入口：取前端传过来的modelId
		if(isApproveBill() || isFromRelationGraph()) {
			// Approval and relation-graph entries run under the "bgm" app and take the model from
			// the "model" parameter.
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

		Set<Long> modelIds = getModelIdsByTasks();
		// With no task models at all, the model id is neither cached nor written back to the user
		// selection.
		if(!modelIds.isEmpty()) {
			// Keeps the incoming model only if some task belongs to it. Otherwise it takes the
			// first saved user selection whose model is among the task models.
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
				// If nothing matched, it falls back to the last id in the set's iteration order.
				if(IDUtils.isEmptyLong(modelId) || !modelIds.contains(modelId)) {
					modelId = modelIds.toArray(new Long[0])[modelIds.size() - 1];
				}
			}
			DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId), "id,number,name");
			setModelObject(modelObj);
			//缓存modelId
			this.cacheModelId(modelId);
			// 参数 modelId 同步到用户选择全局参数中
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
		}

		//来自审批时隐藏退出按钮
		if( isApproveBill() ) {
			setItemvisible(false,"exit");
		}

		//隐藏锁定图标、按钮面板及反审核、解锁按钮
		setItemvisible(false,"lockicon","treepanelswitchpanelrpt","floatmenuap","unaudit","unlock");
		BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());

		queryYear();
		this.getModel().setValue("year", IDUtils.toLong(this.getPageCache().get("lastYear")));
		//根据入口设置状态过滤
		Object showtype = this.getView().getFormShowParameter().getCustomParam("isFormBegin");
		if(showtype != null){
			setStatus(showtype);
		}else if(!isApproveBill() && !isFromRelationGraph()) {
			// Non-supervisors get a fixed state filter before the not-submitted count is selected.
			// Supervisors keep the unfiltered state.
			if(!"supervisor".equals(getUserRole())) {
				getPageCache().put("state", "0,7");
			}
			statusNumberClick("notsubmittednum");
		} else {
			statusNumberClick("allnum");
		}
		// Batch commit starts disabled whatever the button permissions below allow.
		this.getView().setEnable(false, BATCH_COMMIT);
		// 按钮级权限控制
		setVisibleAndEnable();
		// 管理模式校验
		setVisibleAndEnableByMag();
		setVisibleAndEnableByRelationGraph();
		// Both null and 0 count as no model. The page still loads, with a hint to pick one.
		if(modelId == null || modelId == 0L) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 查询年份
	 *
	 */
	private void queryYear() {

		Set<Long> yearIds = new HashSet<>(16);

		QFBuilder builder = new QFBuilder("task.tasklist.model", "=", getModelId());
		builder.add("templatetype","=","eb_templateentity");
		//监管人只查看自己监管的任务
		if("supervisor".equals(getUserRole())) {
			builder.add("entryentity.supervisor","=",UserUtils.getUserId());
		} else if(!isApproveBill()) {
			builder.add("executor", "=", UserUtils.getUserId());
		}
		String idstr = (String) this.getView().getFormShowParameter().getCustomParam("taskProcessIds");
		if(StringUtils.isNotEmpty(idstr)) {
			// A non-empty id list passed by the caller narrows the query to those task processes.
			// An empty list adds no filter.
			List<Long> ids = IDUtils.toLongs((List) SerializationUtils.fromJsonString(idstr, List.class));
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
				// Rows come newest-modified first, so the first row gives the default year. With
				// no rows the cached year stays 0, and that 0 is what afterCreateNewData sets on
				// the year field.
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
		super.registerListener(e);
		addItemClickListeners("floatmenuap", "toolbaraprpt","toolbaraptask1","toolbaraptemplate");
		this.addClickListeners(EXPAND_ALL, SHRINK_ALL,EXPAND_CURRENT,SHRINK_CURRENT,"orgcommit");
		this.addClickListeners("searchbefore","searchnext");
		this.addClickListeners("submittednum","notsubmittednum","allnum","overduenum",
							   "modelswitch","treepanelswitch",
							   "treepanelswitchrpt","lockicon","unlockicon");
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
		search.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				// Blank input only shows a hint. Text is matched in lower case with surrounding
				// spaces trimmed.
				if(event.getText() != null && !"".equals(event.getText())) {
					TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree"));
					afterSearchTree();
				}else {
					getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTaskExecutePlugin_9", "epm-eb-formplugin", new Object[0]));
				}
			}

		});
 		EntryGrid eg = this.getControl("entryentity");
		eg.addHyperClickListener(this);

		eg.addDataBindListener(this);

		// 页签选择事件
		Tab reporttab = this.getControl("reporttab");
		if( reporttab != null ) {
			reporttab.addTabSelectListener(this::reportTabSelected);
		}
	}

	/**
	 * 搜索树结构后重新定位
	 */
	private void afterSearchTree() {
		String resultList = this.getPageCache().get("resultList");
		if(StringUtils.isNotEmpty(resultList)) {
			List<TreeNode> nodes = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(resultList);
			if(CollectionUtils.isNotEmpty(nodes)) {
				TreeView control = (TreeView) this.getControl("tasktree");
				String focusStr = this.getPageCache().get("focus");
				// The focus index defaults to 0 and must stay within the result list, or get
				// throws.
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
		TabManager tabManager = getTaskTabManager();
		if( tabManager != null ) {
			// The previously selected tab's cell is cached before the tree click switches to the
			// new report.
			TabInfo prevSelectedTab = tabManager.getSelectedTabInfo();
			if( prevSelectedTab != null ) {
				getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
			}
		}
		fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());

		if( isApproveBill() || isFromRelationGraph() ) {
			// 当前流程在审核列表中或单据状态为C时显示保存按钮
			List<String> cacheAuditList = getCacheAuditList();
			// In approval or relation-graph mode, save shows when the current process is in the
			// cached audit list or the bill status is "C".
			if( (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_processid")) )
					|| StringUtil.equals(getBillStatus(), "C") ) {
				this.getView().setVisible(true, "save");
			}
		}
	}

	private RptPluginCommonLogic rptPluginCommonLogic = null;
	/**
	 * Created on first use and then reused for this plugin instance.
	 */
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
		if( nodeid == null ) {
			return;
		}
		TreeNode root = getCacheLeftRoot();
		if( root != null ) {
			TreeView tree = this.getControl("tasktree");
			// The lookup goes at most MAXLEVEL (20) levels deep, so nodes nested deeper are not
			// found.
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
				// The click is fired with the root id as the parent id, whatever the node's actual
				// parent is.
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
			// The report mutex is released only after the tab is closed, and only when mutex
			// locking is in use.
			if( isNeedMutexLock() ) {
				getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"),true);
			}
		} else if("closeTabs".equals(name)) {
			Set<String> keys = new HashSet<>(16);
			// The payload must be a JSON list of maps with an "id". Any other shape, and items
			// without an id, are skipped, and repeated ids collapse in the set.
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
			// If no id is found, no tab is closed and the mutex is not released.
			if( keys.size() > 0 ) {
				closeTabs(keys);
				if( isNeedMutexLock() ) {
					getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"),true);
				}
			}
		}
	}

}
