package kd.epm.eb.formplugin.examine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @功能描述: 勾稽关系编辑界面
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, Serializable {

	private void showExamineGroupListF7() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory_f7");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		paramsMap.put("model", getModelId());
		paramsMap.put("businessmodel", getView().getFormShowParameter().getCustomParam("businessmodel"));
		// 已有的分组去重
		String json = getPageCache().get("examineModelPojo");
		ExamineModelPojo examineModelPojo = (ExamineModelPojo) JsonUtils.readValue(json, ExamineModelPojo.class);
		// The ids of groups already on the model are passed to the F7, so it can exclude
		// duplicates.
		Set<Long> ids = examineModelPojo.getExamineGroupExamineRangePojoList().stream().map(x -> x.getId()).collect(Collectors.toSet());
		paramsMap.put("currentids", JsonUtils.getJsonString(ids));
		showParameter.setCustomParams(paramsMap);
		showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupListCloseCallBack"));
		showParameter.setCaption(ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_40", "epm-eb-formplugin"));
		this.getView().showForm(showParameter);
	}

	private void showExamineGroupEditF7(ExamineGroup examineGroup) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		paramsMap.put("model", getModelId());
		paramsMap.put("businessmodel", examineGroup.getBizModelId());
		TreeNode clickNode = new TreeNode();
		// The edit form receives the group as a serialized tree node carrying its id and name.
		clickNode.setId(examineGroup.getId().toString());
		HashMap<String, Object> map = new LinkedHashMap<>(16);
		map.put("name", examineGroup.getName());
		clickNode.setData(map);
		paramsMap.put("clickNodePageParam", ObjectSerialUtil.toByteSerialized(clickNode));
		showParameter.setCustomParams(paramsMap);
		showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupCloseCallBack"));
		// The member scope is locked, and the form opens in view status.
		paramsMap.put("needLockMemberScope", "1");
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setCaption(ResManager.loadKDString("修改分类", "ExamineListPlugin_11", "epm-eb-formplugin"));
		this.getView().showForm(showParameter);
	}


	public void closeTabs(Set<String> keys) {
		if (keys==null || keys.isEmpty()){
			return;
		}
		TabAp tabap = new TabAp();
		tabap.setKey("tabap1");
		tabap.setName(new LocaleString("tabap1"));
		tabap.setGrow(0);
		TabManager tabManager = getTabManager();
		// Tabs are released first, so that the iteration below rebuilds the tab control metadata
		// from the remaining tabs only.
		keys.forEach(k->{
			tabManager.releaseTabByKey(k);
		});
		Iterator<TabInfo> it = tabManager.iterator();

		while (it.hasNext()) {
			final TabInfo tab = (TabInfo)it.next();
			final TabPageAp page = new TabPageAp();
			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			tabap.getItems().add(page);
		}


		// The rebuilt tab container replaces the client-side metadata of "tabap1" and carries a
		// localized busy tip.
		Map<String, Object> features = tabap.createControl();
		Map<String, Object> busyTips = new HashMap(1);
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata("tabap1", features);
		String currentTabKey = getPageCache().get("tabKey");
		String activeTabKey = null;
		// The active tab is switched only when the tab currently shown is among the closed ones.
		// It then moves to the first remaining tab, if one exists.
		if (keys.contains(currentTabKey)){
			TabInfo firstTabInfo = tabManager.getFirstTabInfo();
			if (firstTabInfo != null) {
				tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
				activeTabKey = firstTabInfo.getTabKey();
			}
		}
		// The tab manager is cached after the selection change, so later requests see the updated
		// selection.
		cacheTabManager(tabManager);
		if(tabManager.getTabCount()>0){
			// 剩余页签都可关闭
			tabManager.iterator().forEachRemaining(tabInfo->{
				Map<String, Object> closeMap = new HashMap<>(1);
				closeMap.put("closable", true);
				this.getView().updateControlMetadata(tabInfo.getTabKey(), closeMap);
			});
			Tab reporttab = (Tab) this.getView().getControl("tabap1");
			if (reporttab != null && activeTabKey != null) {
				reporttab.activeTab(activeTabKey);
			}
		}else {
			// 隐藏公式编辑区域
			this.getView().setVisible(false,"flexpanelap10");
			clearSelects(keys);
		}

		clearSelects(keys);
		// The client is told which tab keys to close only after the server-side state and the
		// selection cache are updated.
		this.getView().executeClientCommand("closeTab",new Object[]{keys});
	}

	public void clearSelects(Set<String> keys){
		// Null or empty input leaves the cache untouched.
		if (keys==null || keys.isEmpty()){
			return;
		}
		String totalSelectStr = this.getPageCache().get("totalSelect");
		Set<Long> processIds= new HashSet<>(16);
		if(StringUtils.isNotEmpty(totalSelectStr)) {
			processIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelectStr);
		}
		if(processIds!=null) {
			// Tab keys are numeric ids, so closed tabs are removed from the cached selection set
			// by their long value.
			processIds.removeAll(IDUtils.toLongs(keys));
			String cache = SerializationUtils.serializeToBase64(processIds);
			getPageCache().put("totalSelect", cache);
		}
	}

	/**
	 * @Description: 检查公式缓存数据是否与当前编辑框对应；
	 * 不对应的删掉，只保留和当前显示的一致的
	 */
	private Map<String, ExamineFormulaInfo> updateFormulaCacheFromHtml(String newFormulaStr) {
		Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
		Iterator<Map.Entry<String, ExamineFormulaInfo>> it = formulaInfo.entrySet().iterator();
		String showKey = null;
		while (it.hasNext()) {
			showKey = it.next().getKey();
			// Each cache key is a token embedded in the editor text. A key that no longer occurs
			// in the text belongs to an element the user deleted, so its entry is dropped.
			if (newFormulaStr.indexOf(showKey) == -1) {
				it.remove();
			}
		}
		// The pruned map is written back at once, so the cache only holds entries that still
		// appear in the current editor content.
		updataFormulaInfoCache(formulaInfo);
		return formulaInfo;
	}

	private void dealNewTextCommand(String newFormulaStr) {
		String operation = getPageCache().get("currentOperation");
		// The switch falls through for any other operation, so only the two "before" operations go
		// on to number generation and saving.
		switch (operation) {
			case "beforeSave":
			case "beforeAddNew":
				//处理编码生成
				String number = (String) getModel().getValue("number");
				if (StringUtils.isBlank(number)) {
					// An automatic number needs the main dimension. Without it the user is told,
					// and the save or add-new is abandoned.
					String mainDimensionNumber = getMainDimensionNumber();
					if (StringUtils.isBlank(mainDimensionNumber)) {
						getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin"));
						return;
					}
					Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
					String memberNumber = "";
					// The first formula entry that contains a member of the main dimension
					// supplies the member number for the prefix. Later matches are ignored.
					for (ExamineFormulaInfo dynamicInfoCollection  : formulaInfo.values()) {
						DynamicInfoCollection.InfoObject infoObject = dynamicInfoCollection.getDynamicInfoCollection().getInfoByOneProp("dimNum", mainDimensionNumber);
						if (infoObject != null) {
							memberNumber = (String) infoObject.getValueByPropName("number");
							break;
						}
					}
					if (StringUtils.isBlank(memberNumber)) {
						getView().showTipNotification(ResManager.loadKDString("公式中缺少勾稽关系维度成员，请仔细检查。", "EbExamineEditPlugin_55", "epm-eb-formplugin"));
						return;
					}
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");
					// The prefix has the form "dimensionNumber:memberNumber". getNewNumber appends
					// "_" and the sequence to it.
					dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
					dynamicObject.set("modelid", getModelId());

					String newNumber = getNewNumber(dynamicObject);

					// 勾稽编码
					getModel().setValue("number", newNumber);
				}
				// 校验名称和编码
				String errorInfo = verifyNameAndNumber();
				if (StringUtils.isNotEmpty(errorInfo)) {
					this.getView().showTipNotification(errorInfo);
					// Validation errors stop the flow here, so neither the conversion nor the save
					// click runs.
					break;
				}
				//编辑框文本框转换，编辑框缓存同步到后台
				changeObject2StrB4Save(newFormulaStr);
				//执行保存命令
				String controlKey = operation.toLowerCase().replaceAll("before", "btn");
				Button btnSave = (Button) getControl(controlKey);
				btnSave.click();
				break;
			default:
				break;
		}
	}

	private String getNewNumber(DynamicObject dynamicObject) {
		// A null from the code rule service becomes a business exception, so callers never receive
		// a null number.
		String number = CodeRuleServiceUtils.getNumber("eb_examine_number_agc", dynamicObject);
		if (number == null) {
			throw new KDBizException(ResManager.loadKDString("平台编码生成器获取编码失败，请重试", "EbExamineEditPlugin_52",
					"epm-eb-formplugin"));
		}
		// Leading zeros are stripped from the generated sequence before it is joined to the
		// prefix. For example, prefix "Entity:E001" with sequence "000123" gives
		// "Entity:E001_123".
		number = dynamicObject.get("number") + "_" + number.replaceAll("^(0+)","");

		// 编码已存在时重新生成
		if (QueryServiceHelper.exists("eb_examine", new QFilter("number", "=", number)
				.and("model", "=", getModelId()).toArray())) {
			number = getNewNumber(dynamicObject);
		}
		return number;
	}

	private void updataFormulaInfoCache(Map<String, ExamineFormulaInfo> info) {
		if (info == null) {
			this.getPageCache().remove("formulaInfo_cache");
		} else {
			this.getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(info));
		}
	}

	private Map<String, ExamineFormulaInfo> getFormulaInfo() {
		Map<String, ExamineFormulaInfo> fromulaInfo = null;
		String infoStr = this.getPageCache().get("formulaInfo_cache");
		if (infoStr != null) {
			fromulaInfo = (Map<String, ExamineFormulaInfo>) SerializationUtils.deSerializeFromBase64(infoStr);
		}
		if (fromulaInfo == null) {
			fromulaInfo = new LinkedHashMap<>();
		}
		return fromulaInfo;
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		// For this action the dimension multi-select F7 is reopened by a simulated click. The
		// listener is attached first so the before-select filtering applies.
		if (key.equals("confirmShowDimList") &&
				closedCallBackEvent.getReturnData() != null) {
			MulBasedataEdit dimControl = (MulBasedataEdit) this.getControl("dimensionlist");
			dimControl.addBeforeF7SelectListener(this);
			dimControl.click();
		} else if (key.equals("examineGroupListCloseCallBack")) {
			Set<Long> returnData = (Set<Long>) closedCallBackEvent.getReturnData();
			if (returnData != null && returnData.size() > 0) {
				// 已有的分组获取出来
				String examineModelPojoString = getPageCache().get("examineModelPojo");
				ExamineModelPojo examineModelPojo = (ExamineModelPojo) JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
				Set<Long> currentIds = examineModelPojo.getExamineGroupExamineRangePojoList().stream().map(x -> x.getId()).collect(Collectors.toSet());
				Set<ExamineGroup> examineGroupExamineRangePojoList = examineModelPojo.getExamineGroupExamineRangePojoList();
				// Groups already on the model are filtered out, so the same group is never added
				// twice.
				Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), returnData).stream().filter(x -> !currentIds.contains(x.getId())).collect(Collectors.toSet());
				examineGroupExamineRangePojoList.addAll(examineGroups);
				// The merged group set is pushed back to the page through the custom invoke.
				invokeCustom(examineModelPojo, this.getView());
			}
		} else if (key.contains("orgSelect")) {
			fillDataToOrgEntry(closedCallBackEvent, key);
		} else if (key.contains("clickExamineRange")) {
			clickExamineRangeCallBack(closedCallBackEvent);
			// 维度回调
		} else if (key.contains("addDimension")) {
			addDimensionCallBack(closedCallBackEvent);
			this.getPageCache().put("datachange", "true");
		} else if ("examineParamSetting".equals(key)){
			String returnData = (String)closedCallBackEvent.getReturnData();
			if (StringUtils.isNotBlank(returnData)){
				Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(returnData);
				getModel().setValue("failoverval",dataMap.get("failoverval"));
				getModel().setValue("failoverway",dataMap.get("failoverway"));
				getModel().setValue("remarkcolor",dataMap.get("remarkcolor"));
			}
		}  else if (isCustomItem(key)) {
			DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.size() <= 0) {
				return;
			}
			List<Map<String, Object>> list = new ArrayList<>(rows.size());
			StringBuilder sb = new StringBuilder();
			for (DynamicObject dynamicObject : rows) {
				Map<String, Object> map = new HashMap<>(16);
				map.put("id", dynamicObject.getLong("id"));
				map.put("number", dynamicObject.getString("number"));
				map.put("name", dynamicObject.getString("name"));
				sb.append(dynamicObject.getString("name"));
				sb.append(",");
				list.add(map);
			}
			// The selected rows are cached under the same key as the field. The field itself
			// stores only the display names.
			this.getPageCache().put(key, SerializationUtils.toJsonString(list));

			// The trailing comma is removed from the joined names, for example "A,B," becomes
			// "A,B". The rows are non-empty here, so the builder holds at least one comma.
			this.getModel().setValue(key, sb.subSequence(0, sb.length()-1));
			this.getPageCache().put("datachange", "true");
		} else {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (returnData == null || returnData.size() <= 0) {
				return;
			}
			// When several rows are returned, each one overwrites the field, so the last selected
			// row wins.
			for (ListSelectedRow listSelectedRow : returnData) {
				this.getModel().setValue(key, listSelectedRow.getPrimaryKeyValue());
			}
			this.getPageCache().put("datachange", "true");
		}
	}

	private void initDimMemberTree() {
		// The "businessmodel" custom parameter must be present. A missing value fails when it is
		// unboxed to a long.
		long bizModelId = (Long) getView().getFormShowParameter().getCustomParam("businessmodel");

		TreeNode rootNode = new TreeNode(null, "", "root");
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Dimension dimension = modelCacheHelper.getDimension(getMainDimensionNumber());
		Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModelId, dimension.getNumber());
		Member rootMember = modelCacheHelper.getMember(dimension.getNumber(), viewId, dimension.getNumber());

		// The Account dimension uses its own tree builder. Every other dimension is added as a
		// single subtree under the root.
		if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			buildAccountTree(rootNode, bizModelId, rootMember);
		} else {
			TreeNode treeNode = buildTreeNode(rootMember, rootNode.getId());
			rootNode.addChild(treeNode);
		}

		rootNode.setIsOpened(true);
		TreeView accountTree = getControl("treeviewap2");
		accountTree.deleteAllNodes();
		// For the AuditTrail dimension, the tree is filtered down to the "BudgetOccupation" child.
		// The filter happens before the node is added to the view.
		LambdaUtils.run(() -> {
			// 审计科目只留预算占用
			if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
				return;
			}
			List<Member> childrenMemberList = rootMember.getChildren();
			if (CollectionUtils.isEmpty(childrenMemberList)) {
				return;
			}
			Member budgetOccupationMember = childrenMemberList
					.stream()
					.filter(item -> "BudgetOccupation".equals(item.getNumber()))
					.findFirst()
					.orElse(null);
			if (budgetOccupationMember == null) {
				return;
			}
			Set<String> filterIdStringSet = new LinkedHashSet<>(16);
			filterIdStringSet.add(ObjUtils.getString(budgetOccupationMember.getId()));
			TreeNodeUtils.filter(rootNode, filterIdStringSet);
		});
		accountTree.addNode(rootNode);
		// Only the first level below the root is expanded, and only in the cached copy built after
		// addNode.
		List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
		if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
			for (TreeNode treeNode : childrenTreeNodeList) {
				treeNode.setIsOpened(true);
			}
		}
		getPageCache().put("treeviewapCacheKey2", SerializationUtils.toJsonString(rootNode));

		// The search state for this tree is reset, so results from an earlier tree do not carry
		// over after a rebuild.
		TreeSearchUtil.clearSearchPageCache(getPageCache(),
				new TreeSearchUtil.TreeSearchParam("treeviewap2", "treeviewapCacheKey2",
						"treeviewapList2", "treeviewapFocus2",
						"treeviewapOldNodeCache2"));
		getOrCacheTreeNode("treeviewap2", rootNode);

		// 设置标题
		Label label = (Label) getControl("labelap3");
		label.setText(dimension.getName());
	}

	/**
	 * @Title: getOrCacheTreeNode
	 * @Description: 节点为空时从缓存读取，否则缓存节点
	 * @param treeNode:
	 **/
	private TreeNode getOrCacheTreeNode(String treeKeyString, TreeNode treeNode) {
		// With a null node, the tree is read from "<treeKey>_cache", or null is returned if
		// nothing is cached. With a non-null node, it is cached and null is returned.
		if (treeNode == null) {
			String cacheString = getPageCache().get(treeKeyString + "_" + "cache");
			if (cacheString != null) {
				TreeNode tmpTreeNode = SerializationUtils.fromJsonString(cacheString, TreeNode.class);
				return tmpTreeNode;
			}
		} else {
			getPageCache().put(treeKeyString + "_" + "cache", SerializationUtils.toJsonString(treeNode));
		}
		return null;
	}
}
