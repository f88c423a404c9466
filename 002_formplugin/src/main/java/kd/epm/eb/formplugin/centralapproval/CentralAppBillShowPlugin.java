/*
 * Drives the form that displays a central-approval bill. On open it picks the approval plans that
 * filter the shown data. For pages opened from the approval list, those plans come from custom
 * parameters, the workflow, or a process-model variable; for other opens they come from the user's
 * schemes or the plan map stored on the bill. Approval-list opens that may edit take a per-node
 * mutex row. That row's key is kept in page cache and released on page release, and a node held by
 * another user turns the page view-only. Audit pass first saves the embedded bill view, whose page
 * id is also kept in page cache, and then records the current node on the approve bill.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Variable;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.centralapproval.ShowInfoCreateUtil;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproveMutex;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.CentralSchemeMutexInfo;
import kd.epm.eb.common.centralapproval.MutexLockInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class CentralAppBillShowPlugin extends BaseAppBillShowPlugin {
	@Override
	public void initialize() {
		super.initialize();
		// Registers the selectchain control so that its clicks reach click below.
		this.addClickListeners("selectchain");
	}

	public void loadData(LoadDataEventArgs e) {
		// Runs on every data load and hides the flexpanelap panel; the parent's loadData is not
		// called here.
		this.getView().setVisible(false, "flexpanelap");
	}

	@Override
	protected BaseShowParameter getBaseShowParameter() {
		// Whenever the parent builds a parameter with a non-null page id, that id is cached, so
		// later reads with null return the latest id.
		BaseShowParameter baseShowParameter = super.getBaseShowParameter();
		String pageId = baseShowParameter.getPageId();
		this.getOrCacheBillPageId(pageId);
		return baseShowParameter;
	}

	/**
	 * A null argument reads the cached id and returns null if none was stored yet; a non-null
	 * argument overwrites the cache and is returned unchanged.
	 */
	private String getOrCacheBillPageId(String pageId) {
		if (pageId == null) {
			pageId = this.getPageCache().get("billPageId");
		} else {
			this.getPageCache().put("billPageId", pageId);
		}

		return pageId;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// Only Donothing operations are checked. The reject-log check below therefore blocks every
		// such operation on this bill, not only auditpass, while any log still has the reject
		// status.
		if (source instanceof Donothing) {
			String billNo = ((String)this.getModel().getValue("billno"));
			List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(billNo);
			if (rejectLogs.stream().anyMatch(e -> e.getRejectStatus().equals(RejectStatusEnum.reject.getCode()))) {
				throw new KDBizException(ResManager.loadKDString("有尚未处理的驳回单据。", "CentralAppBillShowPlugin_4", "epm-eb-formplugin"));
			}
			String operateKey = ((Donothing)source).getOperateKey();
			if (operateKey.equals("auditpass")) {
				// The embedded bill view is found through the cached page id; a null view means it
				// has not loaded yet, so the operation is cancelled with a message rather than
				// thrown.
				IFormView formView = this.getView().getView(this.getOrCacheBillPageId(null));
				if (formView != null) {

					// The flag read here is set by checkMutex when another user holds the current
					// node.
					if (this.isCurNodeMutex()) {
						throw new KDBizException(ResManager.loadKDString("提交失败：该单据为仅查看。", "CentralAppBillShowPlugin_5", "epm-eb-formplugin"));
					}
					// The embedded bill is saved before approval; a failed save is fatal only when
					// it carries a non-empty message.
					OperationResult operationResult = formView.invokeOperation("save");
					if (!operationResult.isSuccess() && StringUtils.isNotEmpty(operationResult.getMessage())) {
						throw new KDBizException(ResManager.loadResFormat("提交失败：%1", "CentralAppBillShowPlugin_6", "epm-eb-formplugin",
								operationResult.getMessage()));
					}
					// Runs only after the save passed, so the node recorded on the bill matches
					// saved data.
					saveCurNodeToApproveBill();
				} else {
					args.setCancel(true);
					args.setCancelMessage(ResManager.loadKDString("页面还未加载完毕，请稍后提交。", "CentralAppBillShowPlugin_3", "epm-eb-formplugin"));
				}
			}
		}

	}

	/**
	 * Writes the same node into the curnode field and onto the approve bill, then persists just
	 * this one bill.
	 */
	private void saveCurNodeToApproveBill() {
		ApproveBill approveBill = this.getCurApproveBill();
		String curNode = this.getCurNode();
		this.getModel().setValue("curnode", curNode);
		approveBill.setCurNode(curNode);
		ApproveBillUtil.getInstance().save(Collections.singletonList(approveBill));
	}

	@Override
	protected String getBillShowType() {
		// The show type is computed from the rows of the centralapprptentity entry, converted to
		// approve-bill entries first.
		DynamicObjectCollection entities = this.getModel().getEntryEntity("centralapprptentity");
		List<ApproveBillEntry> approveBillEntries = ApproveBillUtil.getInstance().createApproveBillEntries(entities);
		return CentralAppBillService.getInstance().getAuditBillType(approveBillEntries);
	}

	@Override
	protected void filterDataByPlan() {
		// Defaults: no plan, read-only status, and the stored process plan is updated at the end.
		String centralAppPlan = null;
		String billShowStatus = "notApprove";
		Long usrId = UserUtils.getUserId();
		boolean updatePlan = true;
		ApproveBill approveBill = this.getApproveBill();
		ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
		if (this.isFromApproveList()) {
			centralAppPlan = ((String)this.getView().getFormShowParameter().getCustomParam("centralAppPlan"));
			Object onlyView = this.getView().getFormShowParameter().getCustomParam("onlyView");
			if (StringUtils.isEmpty(centralAppPlan)) {
				// A missing onlyView counts as view-only. The plan then comes from the process
				// definition's variables and the status stays notApprove; otherwise the workflow
				// supplies the plan for this bill id and node, and the page is approvable.
				if (onlyView == null || "true".equals(onlyView.toString())) {
					centralAppPlan = this.getPlanFromHistoryProcess();
				} else {
					String curNode = this.getCurNode();
					centralAppPlan = instance.getPlanByWorkFlow(String.valueOf(approveBill.getId()), curNode);
					billShowStatus = "inApprove";
				}
			} else {
				billShowStatus = "inApprove";
			}
		} else {
			// Opens not coming from the approval list never write back the process plan.
			updatePlan = false;
			List<Long> centralPlans = this.getCentralPlansFromList();
			// Only schemes that list the current user as approver contribute. With schemes A
			// (approvers {1,2}, entities {10}) and B (approvers {3}, entities {20}), user 1
			// narrows the shown entities to those also in {10}. If the user approves none,
			// showInfo is left unchanged.
			if (centralPlans.size() != 0) {
				boolean isApprover = false;
				Set<Long> preEntitySet = new HashSet(16);
				Set<Long> accounts = new HashSet(16);
				List<CentralScheme> centralSchemes = instance.getCentralSchemesById(centralPlans, true);
				for (CentralScheme centralScheme : centralSchemes) {

					Set<Long> approvers = centralScheme.getApprovers();
					if (approvers.contains(usrId)) {
						preEntitySet.addAll(centralScheme.getEntities());
						accounts.addAll(centralScheme.getAccounts());
						isApprover = true;
					}
				}
				if (isApprover) {
					Set<Long> orgSet = showInfo.getEntitySet();
					orgSet.retainAll(preEntitySet);
					showInfo.setEntitySet(orgSet);
					Set<Long> templates = showInfo.getTemplates();
					// The templates parameter yields an empty set when absent, so retainAll then
					// empties the shown templates.
					templates.retainAll(this.getTemplatesFromList());
					showInfo.setTemplates(templates);
					// Accounts are replaced by the union of the matching schemes' accounts rather
					// than intersected.
					showInfo.setAccountSet(accounts);
				}
			} else {
				String centralShowPlan = this.getModel().getValue("centralshowplan").toString();
				if (StringUtils.isNotEmpty(centralShowPlan)) {
					// The stored value is a Base64-serialized map from user id to plan numbers,
					// written by updateProcessPlan.
					Map<Long, Set<String>> plans = (Map<Long, Set<String>>)SerializationUtils.deSerializeFromBase64(centralShowPlan);
					Long userId = this.getUserId();
					if (plans == null || plans.get(userId) == null || plans.get(userId).size() == 0) {
						// A user with no stored plans may still open the bill without a plan
						// filter only as model admin or as the bill's creator.
						if (!this.isModelAdmin() && !userId.equals(approveBill.getCreator())) {
							throw new KDBizException(ResManager.loadKDString("审批单据中不含审批方案信息。", "CentralAppBillShowPlugin_0", "epm-eb-formplugin"));

						}
					} else {
						Set<String> planSet = plans.get(userId);
						// For a stored set {"P1","P2"} the filter string becomes "P1,P2", in the
						// set's iteration order.
						centralAppPlan = String.join(",", planSet);
					}
				}
			}
		}
		// The status is set before filtering so filterDataByPlan sees it.
		showInfo.setBillShowStatus(billShowStatus);
		if (StringUtils.isNotEmpty(centralAppPlan)) {
			this.filterDataByPlan(centralAppPlan);
		}
		// Runs after filtering because updateProcessPlan reads showInfo's current plans.
		if (updatePlan) {
			this.updateProcessPlan();
		}
	}

	/**
	 * Returns the default value of the process variable whose name equals the current node. It
	 * returns null when the definition id converts to 0, no row or content is found, or no
	 * variable matches, and a JSON parse failure becomes a KDBizException.
	 */
	private String getPlanFromHistoryProcess() {
		String curNode = this.getCurNode();

		Object processDefinitionId = this.getView().getFormShowParameter().getCustomParam("processDefinitionId");
		Long definitionId = ConvertUtils.toLong(processDefinitionId);
		if (definitionId == 0L) {
			return null;
		}
		// reads the process model JSON of the given process definition
		String sql = "select fcontent from t_wf_gebytearray where fid = (select fresourceid from t_wf_procdef where fid = ?)";
		Object[] param = {definitionId};
		DataSet dataSet = DB.queryDataSet("queryProcessVariable", DBRoute.workflow, sql, param);
		if (dataSet == null || dataSet.isEmpty() || !dataSet.hasNext()) {
			return null;
		}
		String modelJson = null;
		// Only the first row is read; the subquery selects the resource of one definition id.
		Row row = dataSet.next();
		String name = row.getString("fcontent");
		if (StringUtils.isNotEmpty(name)) {
			modelJson = name;
		}
		dataSet.close();
		if (StringUtils.isEmpty(modelJson)) return null;
		BpmnModel bpmnModel = null;
		try {
			JsonNode jsonNode = new ObjectMapper().readTree(modelJson);
			bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
		} catch (IOException exception) {
			throw new KDBizException("error");
		}
		if (bpmnModel == null) {
			return null;
		}
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		List<Variable> variables = process.getVariables();
		Object planObj = null;
		// The first variable whose name matches wins; later duplicates are ignored.
		for (Variable variable : variables) {
			if (curNode.equals(variable.getName())) {
				planObj = variable.getDefaultValue();
				break;
			}
		}

		return planObj == null ? null : planObj.toString();
	}

	private List<Long> getCentralPlansFromList() {
		// Returns an empty list when the centralPlans parameter is absent, which sends
		// filterDataByPlan to the stored-plan branch.
		List<Long> centralPlans = new ArrayList<>(16);
		String plans = ((String)this.getView().getFormShowParameter().getCustomParam("centralPlans"));
		if (StringUtils.isNotEmpty(plans)) {
			Set<Long> planIds = SerializationUtils.fromJsonString(plans, Set.class);
			centralPlans.addAll(planIds);
		}
		return centralPlans;
	}

	private Set<Long> getTemplatesFromList() {
		Set<Long> templates = new HashSet(16);
		String templateInfo =  ((String)this.getView().getFormShowParameter().getCustomParam("templates"));
		if (StringUtils.isNotEmpty(templateInfo)) {
			templates = SerializationUtils.fromJsonString(templateInfo, Set.class);
		}
		return templates;
	}

	@Override
	protected void filterDataByPerm() {
		// Permission filtering is delegated with this page's model id and permission type, applied
		// to the shared showInfo.
		ShowInfoCreateUtil.getInstance().filterDataByPerm(showInfo, this.getModelId(), this.getPermType());
	}

	/**
	 * Merges the current user's plans into the bill's plan map and saves it. When the stored set
	 * for this user equals the current set in both directions, it returns without saving. Example:
	 * stored {5:{"A"}} and current {"A","B"} for user 5 give {5:{"A","B"}}; other users' entries
	 * are kept.
	 */
	private void updateProcessPlan() {
		ApproveBill approveBill = this.getApproveBill();
		Map<Long, Set<String>> centralProcessPlan = approveBill.getCentralProcessPlan();
		Map<Long, Set<String>> planMap_new = new HashMap<>(16);
		Long userId = UserUtils.getUserId();
		Set<String> curPlans = this.showInfo.getCurPlans();
		if (centralProcessPlan == null || centralProcessPlan.size() == 0) {
			// With no stored map, the new map holds only the current user.
			planMap_new.put(userId, curPlans);
		} else {
			Set<String> plans = centralProcessPlan.get(userId);
			if (plans != null) {
				if (plans.containsAll(curPlans) && curPlans.containsAll(plans)) return;
			} else {
				plans = new HashSet<>(16);
				centralProcessPlan.put(userId, plans);
			}
			// The set is updated in place inside the bill's own map before that map is copied into
			// the new one.
			plans.addAll(curPlans);
			planMap_new.putAll(centralProcessPlan);
		}
		approveBill.setCentralProcessPlan(planMap_new);
		// The same map goes to the centralshowplan field, which filterDataByPlan later
		// deserializes.
		this.getModel().setValue("centralshowplan", SerializationUtils.serializeToBase64(planMap_new));
		ApproveBillUtil.getInstance().save(Collections.singletonList(approveBill));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		// selectchain shows the approval chain for this bill and model as JSON; it needs a bill
		// number and a non-zero model id.
		if ("selectchain".equals(key)) {
			Object billNo = this.getModel().getValue("billno");
			if (billNo == null) {
				this.getView().showTipNotification("billNo input is empty!");
				return;
			}
			Long modelId = this.getModelId();
			if (modelId == 0L) {
				this.getView().showTipNotification("model input is empty!");
				return;
			}

			CentralAppChain centralAppChainByBills = CentralAppBillService.getInstance().getCentralAppChainByBills(billNo.toString(), modelId);
			List<List<String>> centralAppChains = CentralAppBillService.getInstance().getCentralAppChains(centralAppChainByBills);
			this.getView().showTipNotification("CentralAppChain: " + SerializationUtils.toJsonString(centralAppChainByBills) + "\nChainList: " + SerializationUtils.toJsonString(centralAppChains));

		}
	}

	@Override
	protected void setApproveInfo() {
		// Approval info is filled into the shared showInfo from this page's approve bill.
		ShowInfoCreateUtil.getInstance().initApproveInfo(this.getApproveBill(), this.showInfo);
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Releasing the page frees whatever mutex this page cached and clears the view-only flag.
		this.releaseMutex();
	}

	@Override
	protected void checkMutex() {
		// A mutex is taken only for approval-list opens that have current schemes and an explicit
		// onlyView other than "true".
		if (!this.isFromApproveList()) {
			return;
		}
		Set<Long> curCentralScheme = this.showInfo.getCurCentralScheme();
		if (curCentralScheme == null || curCentralScheme.size() == 0) {
			return;
		}
		Object onlyView = this.getView().getFormShowParameter().getCustomParam("onlyView");
		if (onlyView == null || "true".equals(onlyView.toString())) {
			return;
		}
		ApproveBill approveBill = this.getApproveBill();
		String billNo = approveBill.getBillNo();
		List<ApproveMutex> approveMutexes = ApproveBillUtil.getInstance().getApproveMutexes(billNo);
		String curNode = this.getCurNode();
		boolean isCurNodeMutex = false;
		boolean isSameIpReopen = false;
		Long curMutexUser = 0L;
		Set<Long> centralSchemes = new HashSet<>(16);
		Map<Long, Set<Long>> schemeApproverMap = new HashMap<>(16);
		if (approveMutexes != null && approveMutexes.size() != 0) {
			for (ApproveMutex approveMutex : approveMutexes) {
				String nodeNumber = approveMutex.getNodeNumber();
				Long approverId = approveMutex.getApproverId();
				// The first row on the current node decides the outcome, and the loop stops there,
				// so rows after it are not gathered into the scheme maps.
				if (curNode.equals(nodeNumber)) {
					// The same user at the same IP is taken as a reopen of their own page. The
					// existing mutex is cached again so that page release frees it, and no new row
					// is added. The addMutex call below is skipped in that case.
					if (this.isSameIpOpen(approveMutex)) {
						this.cacheCurMutex(approveMutex.getBillNo(),
								approveMutex.getNodeNumber(), approveMutex.getApproverId(), approveMutex.getUniqueKey());
						isSameIpReopen = true;
						break;
					}
					curMutexUser = approverId;
					isCurNodeMutex = true;
					break;
				}
				// Rows on other nodes record which schemes are held and by whom, keyed by scheme
				// id.
				Set<Long> schemes = approveMutex.getCentralSchemes();
				schemes.forEach(e -> {
					centralSchemes.add(e);
					Set<Long> users = schemeApproverMap.computeIfAbsent(e, k -> new HashSet<>(16));
					users.add(approverId);
				});
			}
		}
		// Another user holds the node: the page turns read-only, names the holder, and sets the
		// flag that beforeDoOperation checks. No mutex is added, so page release only clears that
		// flag.
		if (isCurNodeMutex) {
			showInfo.setBillShowStatus("notApprove");
			Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(curMutexUser);
			this.getView().showTipNotification(ResManager.loadResFormat("%1 正在审批当前节点，仅能查看",
					"CentralAppBillShowPlugin_7", "epm-eb-formplugin", userInfo.get("name")));
			this.cacheCurNodeMutex();
			return;
		}

		Map<Long, String> allUserInfo = this.getAllUserInfo(schemeApproverMap);
		Long modelId = this.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		String accountNumber = SysDimensionEnum.Account.getNumber();
		List<String> tipMessage = new ArrayList<>(16);
		Set<Long> mutexAccount = showInfo.getMutexAccount();
		Set<Long> mutexEntity = showInfo.getMutexEntity();
		// Returns, for each scheme held elsewhere that conflicts with the current schemes, its
		// name, accounts and entities, keyed by that scheme's id.
		Map<Long, CentralSchemeMutexInfo> mutexInfos = ApprovePlanUtil.getInstance()
				.getCentralSchemeMutexInfo(curCentralScheme, centralSchemes);
		if (mutexInfos != null && mutexInfos.size() != 0) {
			for (Map.Entry<Long, CentralSchemeMutexInfo> mutexInfo : mutexInfos.entrySet()) {
				Long key = mutexInfo.getKey();
				CentralSchemeMutexInfo value = mutexInfo.getValue();
				String name = value.getName();
				Set<Long> accounts = value.getAccounts();
				// Conflicting accounts and entities are added to showInfo's mutex sets, which the
				// display reads.
				mutexAccount.addAll(accounts);
				mutexEntity.addAll(value.getEntities());
				// Account ids become member names through the model cache of the Account
				// dimension.
				Set<String> accountNames = accounts.stream()
						.map(e -> modelCacheHelper.getMember(accountNumber, e).getName())
						.collect(Collectors.toSet());
				Set<Long> users = schemeApproverMap.get(key);
				Set<String> userNames = users.stream().map(allUserInfo::get).collect(Collectors.toSet());
				// Builds one message per conflicting scheme, listing its accounts and approvers;
				// all messages are shown together, joined by "; ".
				tipMessage.add(ResManager.loadResFormat(
								"科目[%1]正被归口方案[%2]的[%3]审批，无法修改。", "CentralAppBillShowPlugin_8",
								"epm-eb-formplugin", String.join("，", accountNames), name, String.join("，", userNames)));
			}
		}
		if (tipMessage.size() != 0) {
			this.getView().showTipNotification(String.join("; ", tipMessage));
		}
		// This runs once the node is not held by someone else, unless the same-IP reuse above
		// already cached the existing mutex.
		if (!isSameIpReopen) {
			this.addMutex(billNo, curNode, curCentralScheme);
		}
	}

	/**
	 * A reopen needs both the same user id and the same login IP as recorded on the row.
	 */
	private boolean isSameIpOpen(ApproveMutex approveMutex) {
		Long approverId = approveMutex.getApproverId();
		String ipAddress = approveMutex.getIpAddress();
		Long curUserId = UserUtils.getUserId();
		RequestContext requestContext = RequestContext.getOrCreate();
		String loginIP = requestContext.getLoginIP();
		return curUserId.equals(approverId) && loginIP.equals(ipAddress);
	}

	private void cacheCurNodeMutex() {
		this.getPageCache().put("curNodeMutex", "true");
	}

	/**
	 * Only the exact string "true" counts as set.
	 */
	private boolean isCurNodeMutex() {
		String curNodeMutex = this.getPageCache().get("curNodeMutex");
		return !StringUtils.isEmpty(curNodeMutex) && "true".equals(curNodeMutex);
	}

	private void clearCurNodeMutexCache() {
		this.getPageCache().remove("curNodeMutex");
	}

	/**
	 * Gathers the distinct approver ids across all schemes and fetches their info in one call.
	 * Each result's id is read from its "userID" list at that result's position in the returned
	 * list.
	 */
	private Map<Long, String> getAllUserInfo(Map<Long, Set<Long>> schemeApproverMap) {
		Map<Long, String> allUserInfo = new HashMap<>(16);
		Set<Long> allUserId = new HashSet<>(16);
		schemeApproverMap.values().forEach(allUserId::addAll);
		List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(new ArrayList<>(allUserId));
		for (Map<String, Object> userInfo : userInfos) {
			List<Long> userIds = (List<Long>)userInfo.get("userID");
			int index = userInfos.indexOf(userInfo);
			Long userId = userIds.get(index);
			allUserInfo.put(userId, userInfo.get("name").toString());
		}
		return allUserInfo;
	}

	/**
	 * Creates and saves a mutex row carrying a generated unique key, the model, user, time and
	 * login IP. Its identifying fields are then cached so that releaseMutex frees exactly this
	 * row.
	 */
	private void addMutex(String billNo, String curNode, Set<Long> curCentralScheme) {
		ApproveMutex approveMutex = new ApproveMutex();
		approveMutex.setBillNo(billNo);
		approveMutex.setNodeNumber(curNode);
		approveMutex.setCentralSchemes(curCentralScheme);
		approveMutex.setModelId(this.getModelId());
		Long userId = this.getUserId();
		approveMutex.setApproverId(userId);
		Date now = TimeServiceHelper.now();
		approveMutex.setCreateDate(now);
		String uniqueKey = GlobalIdUtil.genStringId();
		approveMutex.setUniqueKey(uniqueKey);
		RequestContext requestContext = RequestContext.getOrCreate();
		String loginIP = requestContext.getLoginIP();
		approveMutex.setIpAddress(loginIP);
		ApproveBillUtil.getInstance().saveApproveMutex(approveMutex);
		this.cacheCurMutex(billNo, curNode, userId, uniqueKey);
	}

	private void cacheCurMutex(String billNo, String curNode, Long userId, String uniqueKey) {
		MutexLockInfo mutexLockInfo = new MutexLockInfo();
		mutexLockInfo.setBillNo(billNo);
		mutexLockInfo.setCurNode(curNode);
		mutexLockInfo.setUserId(userId);
		mutexLockInfo.setUniqueKey(uniqueKey);
		// Stored as JSON under curMutex; a same-IP reopen reuses this key with the existing row's
		// values.
		this.getPageCache().put("curMutex", SerializationUtils.toJsonString(mutexLockInfo));
	}

	private void releaseMutex() {
		// The view-only flag is cleared even when no mutex was cached.
		this.clearCurNodeMutexCache();
		MutexLockInfo curMutex = this.getCurMutex();
		if (curMutex == null) {
			return;
		}
		String billNo = curMutex.getBillNo();
		String curNode = curMutex.getCurNode();
		String uniqueKey = curMutex.getUniqueKey();
		Long userId = curMutex.getUserId();
		// Release is skipped unless all four identifying values are present and the user id is
		// non-zero.
		if (billNo == null || curNode == null || uniqueKey == null || userId == null || userId == 0L) {
			return;
		}
		ApproveBillUtil.getInstance().releaseMutex(billNo, curNode, userId, uniqueKey);
	}
}
