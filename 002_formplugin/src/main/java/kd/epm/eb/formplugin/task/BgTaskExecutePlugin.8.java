package kd.epm.eb.formplugin.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List plugin behind task execution. It dispatches close callbacks from child forms by action id,
 * drives the left task tree, and opens pages from list hyperlinks. The report plugin and tab
 * manager are kept per instance and rebuilt from the page cache when needed.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport
		, EntryGridBindDataListener, FilterContainerInitListener,MainPage {

	/**
	 * Lazily created by getReportProcessPlugin and replaced whenever the cached report type no
	 * longer matches.
	 */
	private AbstractReportPlugin abstractReportPlugin = null;

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

	private TabManager taskTabManager = null;

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		String key = evt.getActionId();
		if("DIM_FORM_CLOSE".equals(key)){
			Object res = evt.getReturnData();
			// A non-null return value must be a Boolean, or the cast fails. Null still refreshes
			// the tree and status panel below; only the success message is skipped.
			if (res != null && (Boolean) res) {
				getView().showSuccessNotification(ResManager.loadKDString("创建审批单成功", "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
			}
			// Order matters here: the workflow state is updated first, so the node re-click and
			// status counts read the new state, and the status filter is reset to "all" last.
			workFlowStatusChanged();
			fireCurrTreeNodeClick();
			refreshStatusPanel();
			//切换为全部
			clickStatusAll();

		}else if("modelclick".equals(key)){
			if(evt.getReturnData() instanceof ListSelectedRowCollection){
				ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
				// Only the first row is used; the model picker is opened single-select.
				if(returnData.size()>0) {
					getModel().setValue("model",returnData.get(0).getPrimaryKeyValue());
					// Runs after the new model is set, so the button check uses the new model id.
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
			// Empty return data means nothing to convert, and no message is shown.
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
			// Refresh reuses the toolbar "refresh" handler instead of duplicating it.
			itemClick(new ItemClickEvent(evt.getSource(),"refresh",""));
		}else if("importData".equals(key)){
			this.handleImportCloseCallBack(evt);
		}else if (StringUtil.equals(key, "exportReportList")) {
			this.exportReportList(evt);
		}else if("refreshCell".equals(key)){
			// With no report plugin yet created, there is no report on screen to refresh.
			if(abstractReportPlugin != null){
				this.fireCurrTreeNodeClick();
			}
		}else if("commit".equals(key)){
			String submitType = (String) evt.getReturnData();
			if(StringUtils.isNotEmpty(submitType)){
				clickRefresh();
				refreshStatusPanel();
				// Only a batch commit re-clicks the first tree node. A single commit rebuilds the
				// tree but leaves the focus alone.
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

	/**
	 * Lists only export files for the current model created by the current user. The same pair is
	 * also passed as custom params.
	 */
	private void openDownloadPage() {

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
		TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(), getUserRole(),getPageCache().get("filterCache"), this.getView());
		taskTreePanelDraw.refreshStatusPanel();
	}
	/**
	 * @param defaultFocus 是否需要默认定位 左侧树第一个节点
	 */
	public void refreshTaskTree(boolean defaultFocus,boolean isClick){
		TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(), getUserRole(),getPageCache().get("filterCache"), this.getView());
		taskTreePanelDraw.build();
		TreeNode root = taskTreePanelDraw.getRoot();

		// The tree is rebuilt, so earlier search hits no longer point at valid nodes.
		TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam("tasktree","tasktree"));//清空查询缓存

		// Cached before any early exit, so later lookups such as openReportPage search the new
		// tree.
		this.cacheLeftRoot(root);
		// With no child nodes and a click requested, toolbar items and report panels are hidden,
		// since there is nothing to act on.
		if(root == null || root.getChildren() == null || root.getChildren().size() == 0) {
			if(isClick){
				setItemvisible(false,enableToolbarItemList());
				setItemvisible(false, "flexpanelap1", "flexpanelap2","flexpanelap21","multrptpanel");
			}
		}

		TreeView tree = (TreeView) this.getControl("tasktree");
		if(defaultFocus && root != null && root.getChildren() != null  && root.getChildren().size() > 0 && root.getChildren().get(0) != null && isClick) {
			// Cleared so no earlier node id remains when the first node is clicked.
			this.getPageCache().put("current_node_id", null);

			// Pages opened from an approval bill or relation graph try to focus the node named in
			// their params first. If no match is found, they fall back to the first node.
			if((isApproveBill()||isFromRelationGraph())) {
				if(!clickTreeNodeByApprove(root, tree)) { //找不到点第一个
					treeNodeClick(root, tree, root.getChildren().get(0));
				}
			}else {
				treeNodeClick(root, tree, root.getChildren().get(0));
			}
		}
	}

	private  void treeNodeClick(TreeNode root, TreeView tree, TreeNode node) {
		tree.focusNode(node);
		tree.treeNodeClick(root.getId(), node.getId());
	}

	/**
	 * Task-list node ids split on "_" into two parts, with the task list id first. Org node ids
	 * split into three parts, with the org id in the middle. Both params must be Strings, or this
	 * returns false.
	 */
	private boolean clickTreeNodeByApprove(TreeNode root, TreeView tree) {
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
	
	public void refreshTaskTree(){
		this.refreshTaskTree(true, true);
	}

	private void switchLeftSplitContainer(Boolean showLeftSplit){
		SplitContainer splitcontainerap = (SplitContainer) this.getControl("splitcontainerap");
		// hidePanel takes a "hide" flag, so the show flag is inverted.
		splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
	}

	@Override
	public void switchShowLeftPanel(boolean showLeftTree){
		this.getView().setVisible(true, showLeftTree ? "lefttreepanel":"treepanelswitchpanelrpt");
		this.getView().setVisible(false,  showLeftTree ?  "treepanelswitchpanelrpt" : "lefttreepanel");
		this.switchLeftSplitContainer(showLeftTree);
	}

	/**
	 * Replays a click from the node and parent ids kept in the page cache.
	 */
	private void fireClickNodeEvent(){
		String nodeId = (String)getPageCache().get("nodeId");
		String parentNodeId = (String)getPageCache().get("parentNodeId");
		TreeNodeEvent event = new TreeNodeEvent("",parentNodeId, nodeId);
		this.clickTreeNode(event);
	}

	/**获取当前焦点节点，触发点击事件**/
	@Override
	public void fireCurrTreeNodeClick(){
		TreeView treeview = (TreeView) this.getView().getControl("tasktree");

		String nodeid = treeview.getTreeState().getFocusNodeId();
		// No focused node means no report is shown, so there is nothing to re-click.
		if(StringUtils.isNotEmpty(nodeid)){
			TreeNodeEvent event = new TreeNodeEvent("","",nodeid);
		    this.clickTreeNode(event);
		}

	}


	

	@Override
	public QFilter setEntityFilter(){
		// Returns null unless both an org and a template are cached. The filter then keeps the
		// current org plus any org number in the template's range for this process.
		Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
		Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
		Long processId = IDUtils.toLong(getPageCache().get("current_processid"));
		QFilter qFilter = null;
		
		if(IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
			qFilter = new QFilter("model","=",getModelId());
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
		// The plugin is rebuilt when missing, or when the cached report type now calls for the
		// other fixed/dynamic implementation.
		if ((this.abstractReportPlugin == null)
				|| !matchPluginType(this.abstractReportPlugin)) {
			initReportPlugin((String) this.getPageCache().get("current_rpt_type"));
		}
		return this.abstractReportPlugin;
	}

	/**
	 * Returns true when no type is cached or the type is neither dynamic nor fixed, so the current
	 * plugin is kept.
	 */
	private boolean matchPluginType(AbstractReportPlugin plugin) {
		String rpt_type = null;
		if ((plugin == null)
				|| ((rpt_type = (String) getPageCache().get("current_rpt_type")) == null)) {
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
			// Both counts open the same detail page. "Completed" filters on the completed state,
			// and "executable" on every other state.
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
				// A task cached from the tree takes precedence over the row's own task.
				if(getPageCache().get("current_task") != null) {
					qFilters.add(new QFilter("task", "=", IDUtils.toLong(getPageCache().get("current_task"))));
				}else if(taskId != null) {
					qFilters.add(new QFilter("task", "=", IDUtils.toLong(taskId)));
				}
				// Only a Long zero skips the org filter; any other value, null included, adds it.
				if(!Objects.equals(orgId,0L)) {
					qFilters.add(new QFilter("org", "=", IDUtils.toLong(orgId)));
				}
				if(getPageCache().get("current_taskp") != null) {
					qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(getPageCache().get("current_taskp"))));
				}
				if(templateid != null) {
					qFilters.add(new QFilter("template.id", "=", IDUtils.toLong(templateid)));
				}
				// Supervisors see rows they supervise; everyone else sees rows they execute.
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
		// The key is the current report id, then "lastselect_", then the entity dimension number.
		this.getPageCache().remove(this.getPageCache().get("current_report_id") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
	}
	
	private void openReportPage(String processid) {
		TreeNode root = getCacheLeftRoot();
		if(root == null) {
			return;
		}

		List<TreeNode> allnodes = TreeSearchUtil.getNodeList(root);
		// Nodes whose "processidall" text contains the process id. The first match is focused and
		// clicked.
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
		// The model picker keeps the control's own filters and is further limited to models that
		// have tasks.
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
		if(qFilterList == null) {
			qFilterList = new ArrayList<>(16);
		}
		qFilterList.add(new QFilter("id", "in",getModelIdsByTasks()));
		if(listShowParameter.getCustomParams() != null) {
			// Set so the list does not add its default filter on top of the ones given here.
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
		return this.getPageCache().get("current_rpt") != null;
	}

	/**
	 * 是否界面修改，没保存
	 */
	protected boolean isModified() {
		// Only report nodes can hold unsaved edits. A failure to build the report plugin is shown
		// and treated as unmodified.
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
        if (this.taskTabManager != null) {
            return this.taskTabManager;
        }

        // The manager is restored from its serialized form in the page cache. A new empty one is
        // used when nothing is cached.
        String str =  (String) this.getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if (StringUtils.isNotEmpty(str)) {
            this.taskTabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            this.taskTabManager = new TabManager();
        }
        return this.taskTabManager;

    }

	/**
	 * Changes to the manager reach the page cache only through this method. A null manager leaves
	 * the cached copy untouched.
	 */
	protected void cacheTaskTabManager() {
        if (this.taskTabManager != null) {
            this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(this.taskTabManager));
        }
    }

}
