/*
 * Shows a fixed spreadsheet template as a locked, read-only preview inside the examine edit page,
 * and turns a double-clicked cell into an examine-formula operand for the parent form. The spread
 * is rebuilt from serialized JSON passed in the show parameters, every cell is locked and the
 * toolbar is closed. A double-click resolves the cell's dimension members through
 * getMemberMapByCell and formats them as display text. It then writes that text into the parent's
 * custom text control and stores an ExamineFormulaInfo under a member key in the parent page
 * cache. That parent page cache, under "formulaInfo_cache", is the state shared with the parent
 * form.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AllCellLockController;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 勾稽模版-整体模板样式预览
 *
 */

public class ExamineFixTemplatePreview extends FixReportProcess {

	/**
	 * Custom show-parameter key that holds the serialized spread JSON read by invokeSpreadJson.
	 */
	private final static String SPREADSERIAL = "spreadserial";
	private final static String NOT_REVIEW_TEMPLATE = "notreviewtemplate";

	/**
	 * The preview flag is set before the inherited creation logic runs, so that logic already sees
	 * preview mode; the toolbar is hidden afterwards.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.setIsPreview(true);
		super.afterCreateNewData(e);
		setBtnVisible();
	}

	// 不显示页签按钮
	private void setBtnVisible() {
		// Hides the form toolbar, locks every no-merge spread toolbar item (with an empty second
		// list), then closes the spread toolbar.
		getView().setVisible(false, new String[]{"toolbarap"});

		List<ToolBarItemsEnum> lockToolBarItems = ToolBarItemsEnum.getValuesNoMerge();
		if (lockToolBarItems != null && lockToolBarItems.size() > 0) {
			getSpreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<>());
		}
		getSpreadContainer().closeToolbar();
	}


	/**
	 * Empty override, so the inherited unit-style button refresh is not run for this preview.
	 */
	@Override
	protected void refreshBtnUnitStyle() {

	}

	protected void invokeWorkOperations() {

	}

	/**
	 * Empty override, so no first data refresh runs; the preview shows only the template layout.
	 */
	@Override
	protected void firstRefreshData() {

	}

	@Override
	protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
		// Only the all-cell lock controller is added, so every cell of the preview is locked.
		spreadLockControls.add(new AllCellLockController()); // 锁定所有单元格
	}

	@Override
	public void virtualModelCallBack(Object dataInfo) {

	}

	@Override
	public void spreadF7Click(int row, int col) {
		// Preview mode is reasserted before delegating, so the inherited F7 handling runs in
		// preview mode.
		setIsPreview(true);
		super.spreadF7Click(row, col);
	}

	/**
	 * Caches the template as a view-type spread and draws the page-dimension panel without page
	 * locking or hidden dimensions. It then disables the F7 keys so page members cannot be changed
	 * in the preview.
	 */
	protected void rebuildPageView() {
		ITemplateModel templateModel = getTemplateModel();
		setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, getSpreadManager());
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
		pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
		pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
		pageViewPanelDraw.build();
		getView().setEnable(false, BgTaskConstant.getInstance().getF7Keys());
	}

	@Override
	protected void invokeSpreadJson() {
		// The spread layout comes only from the show parameter; after rebuilding, the toolbar is
		// closed again and invokeDeleteRowCol(true) is called.
		String spreadserial = (String) getView().getFormShowParameter().getCustomParam(SPREADSERIAL);
		getspreadContainer().rebuildSpread(spreadserial);
		getspreadContainer().closeToolbar();
		invokeDeleteRowCol(true);
	}
	@Override
	public String getSpreadKey() {
		return "template_spread";
	}

	/**
	 * 双击单元格，将该单元格的成员信息作为勾稽表达式回填到父页面
	 *
	 * @param row
	 * @param col
	 */
	@Override
	public void doubleClickLockedCell(int row, int col) {

		// An empty map means the cell is outside any area or has no spread manager; nothing is
		// sent to the parent then.
		Map<String,String> memberMapByCell = getMemberMapByCell(row, col);
		if (MapUtils.isEmpty(memberMapByCell)){
			return;
		}

		// Maps each dimension number to its view id, so each member is looked up in the view that
		// the spread uses.
		Map<String, Long> dimemsionViews = getSpreadManager().getDimemsionViews();

		DynamicInfoCollection membInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息","ExamineServiceHelper_1","epm-eb-business",new Object[0]),
				new String[]{"id", "number", "name","dimNum"});

		// Members not found in the cache are dropped. An Account member also sets the collection's
		// dataset id and account id.
		for (Map.Entry<String,String> entry:memberMapByCell.entrySet()){
			Member m = getModelCacheHelper().getMember(entry.getKey(), dimemsionViews.get(entry.getKey()), entry.getValue());
			if (m != null) {
				// 把属性固定
				membInfo.addInfo(new Object[]{m.getId(), m.getNumber(), m.getName(), entry.getKey()});

				if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
					membInfo.setDatasetId(m.getDatasetId());
					membInfo.setAccountId(m.getId());
				}
			}

		}

		// "formulaAdd" makes dealFormulaMembBackInfo create a new member key; sendFormAction then
		// pushes the control and cache changes to the parent view.
		dealFormulaMembBackInfo(membInfo, "formulaAdd");
		getView().sendFormAction(getView().getParentView());
	}

	/**
	 * 处理勾稽表达式成员返回的结果
	 *
	 * @param formulaMemberInfo 返回的成员信息
	 * @param backKey           返回的进缓存的key
	 */
	private void dealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey) {
		// Display mode comes from the page cache and defaults to "1": "1" shows names, "2"
		// numbers, anything else "name:number".
		String showType = StringUtils.isEmpty(getPageCache().get("showType")) ? "1" : getPageCache().get("showType");
		String name = getTemplateModel().getTemplateBaseInfo().getName();
		StringBuilder showVal = new StringBuilder(name);

		Object maindimension = getView().getParentView().getModel().getValue("maindimension");
		if (maindimension == null) {
			getView().getParentView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

		// The parent's maindimension value is split on "-", and its second segment is used as the
		// dimension number.
		String[] split = maindimension.toString().split("-");
		Dimension dimension = getModelCacheHelper().getDimension(split[1]);
		if (dimension == null) {
			getView().getParentView().showTipNotification(
					ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// Example with showType "1", template "T1", dimension "Entity" and member name "Org A":
		// the text becomes "T1|Entity|Org A|", and the trailing bar is cut below. Only the first
		// member of the main dimension is appended; with none, the result is "T1|Entity".
		showVal.append('|');
		if ("1".equals(showType)) {
			showVal.append(dimension.getName());
		} else if ("2".equals(showType)) {
			showVal.append(dimension.getNumber());
		} else {
			showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
		}
		showVal.append('|');

		for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
			if (!dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
				continue;
			}
			if ("1".equals(showType)) {
				showVal.append((String) info.getValueByPropName("name"));
			} else if ("2".equals(showType)) {
				showVal.append((String) info.getValueByPropName("number"));
			} else {
				showVal.append((String) info.getValueByPropName("name")).append(":")
						.append((String) info.getValueByPropName("number"));
			}
			showVal.append('|');
			break;
		}

		if (showVal.length() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("成员信息返回出错", "EbExamineEditPlugin_18", "epm-eb-formplugin", new Object[0]));
		}

		// 获取自定义多文本框
		CustomControl customControl = getView().getParentView().getControl("examineformultext");
		// A new key is derived from the current time for an add; an edit replaces it with the
		// cached "currentmemberkey".
		String memberKey = "formult" + System.currentTimeMillis();
		Map<String, ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
		
		// 去掉结尾多余的|
		String newShowVal = showVal.substring(0, showVal.length() - 1);
		// An edit sends an "updateText" operation whose data is the string {"key","text"}; an add
		// uses EbExamineEditPlugin.packAddText.
		if (backKey.equals("formulaEdit")) {
			memberKey = getPageCache().get("currentmemberkey");
			
			JSONObject data = new JSONObject();
			data.put("operate", "updateText");
			StringBuilder sb = new StringBuilder();
			sb.append("{\"").append(memberKey).append("\",\"").append(newShowVal).append("\"}");
			data.put("data", sb.toString());
			customControl.setData(data);
		} else {
			customControl.setData(EbExamineEditPlugin.packAddText(memberKey, newShowVal));
		}

		// 生成勾稽表达式信息，存入缓存
		ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
		examineFormulaInfo.setTemplateId(getTemplateModel().getTemplateBaseInfo().getId());
		examineFormulaInfo.setTemplateName(getTemplateModel().getTemplateBaseInfo().getName());
		examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
		examineFormulaInfoMap.put(memberKey, examineFormulaInfo);
		getView().getParentView().getPageCache().put("datachange", "true");

		if (examineFormulaInfoMap == null) {
			getView().getParentView().getPageCache().remove("formulaInfo_cache");
		} else {
			getView().getParentView().getPageCache().put("formulaInfo_cache",
					SerializationUtils.serializeToBase64(examineFormulaInfoMap));
		}
	}

	/**
	 * 获取缓存中的勾稽表达式信息
	 */
	private Map<String, ExamineFormulaInfo> getFormulaInfo() {
		// Reads the map from the parent page cache, falling back to an empty LinkedHashMap, so the
		// result is never null and keeps insertion order.
		Map<String, ExamineFormulaInfo> fromulaInfo = null;
		String infoStr = getView().getParentView().getPageCache().get("formulaInfo_cache");
		if (infoStr != null) {
			fromulaInfo = SerializationUtils.deSerializeFromBase64(infoStr);
		}

		if (fromulaInfo == null) {
			fromulaInfo = new LinkedHashMap<>();
		}
		return fromulaInfo;
	}

	/**
	 * 获取该单元格的维度成员(不支持浮动区域)
	 * 解析方式：  成员区域 -》页面上的有值维度 -》页面上的维度范围 -》选择模板界面的维度范围
	 * @param cellRow
	 * @param cellColumn
	 */
	@Override
	public Map<String, String> getMemberMapByCell(int cellRow, int cellColumn) {
		// Resolution order: area row/column members, then the area's page dimensions, then a
		// single-member page scope, then the first member of the template's range. Returns an
		// empty map for a missing manager, a missing area or a negative relative position.
		Map<String, String> allDimMap = new LinkedHashMap<>(16);

		ebSpreadManager = getSpreadManager();
		AreaInfo areaInfo = null;
		if (ebSpreadManager == null || (areaInfo = ebSpreadManager.getAreaInfoByRowCol(cellRow, cellColumn)) == null
				|| areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			return allDimMap;
		}

		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();


		boolean onfloatcell = false;


		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		// Property columns or rows widen the header band that holds the partition dimensions.
		int rowPropetyCount = 0;
		int colPropetyCount = 0;
		if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
			rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(),
					multiAreaManager.getRowpartitionDims());
			colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(),
					multiAreaManager.getColpartitionDims());
		}
		// With floatOnWhere 0, the first (row partition dims + property count) relative columns
		// are the float header. For example, 2 row dims and 1 property make columns 0–2 float
		// cells. floatOnWhere 1 applies the same test to rows with the column partition dims.
		if (multiAreaManager != null && multiAreaManager.getFloatonWhere() == 0) {
			if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
				onfloatcell = true;
			}
		} else if (multiAreaManager != null && multiAreaManager.getFloatonWhere() == 1) {
			if (areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
				onfloatcell = true;
			}
		}

		// 不在浮动维度列/行上时取成员区域的行列维度成员
		if (!onfloatcell && multiAreaManager != null) {
			// Column members are added after row members, so on a shared dimension the column
			// member wins.
			Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager()
					.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
			if (rowMems != null) {
				dimMemberMap.putAll(rowMems);
			}
			Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager()
					.getColpartitionDimMemsByCol(areaInfo.getRelativecol());
			if (colMems != null) {
				dimMemberMap.putAll(colMems);
			}
		}
		Map<String, Set<String>> floatMembers = null;
		if (multiAreaManager != null) {
			Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
			if (pageViewDimMemberMap != null) {
				// Area page-view dimensions overwrite any row or column entry for the same
				// dimension.
				for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
					dimMemberMap.put(entry.getKey(),
							new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
				}
			}

			floatMembers = getFloatMembers(multiAreaManager.getAreaIndex());
		}


		Map<String, Collection<String>> allDimMems = ((FixTemplateModel) getTemplateModel()).retrieveQuoteMembers();

		//（成员区域、区域页面维度的成员）
		Map<String, String> rowColAreaDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue() == null ? "" : value.getValue().getDimMemberNumber()));
		//页面上的有值维度
		Map<String, Set<Member>> pageMemberScope = ebSpreadManager.resolvePageMemberScope(this.getTemplateModel());
		// Walks every dimension quoted by the template. A dimension set by the area takes
		// precedence over the page and template scopes.
		for (Map.Entry<String, Collection<String>> dimMem : allDimMems.entrySet()) {
			String curDim = dimMem.getKey();
			if (rowColAreaDimMap.containsKey(curDim)) {
				allDimMap.put(dimMem.getKey(), rowColAreaDimMap.get(curDim));
				continue;
			}
			String curMem = "";
			// A page scope with zero or several members leaves the member as "".
			if (pageMemberScope.containsKey(curDim)) {
				Set<Member> pageDimMems = pageMemberScope.get(curDim);
				if (pageDimMems != null && pageDimMems.size() == 1) {
					curMem = pageDimMems.iterator().next().getNumber();  // 页面上维度范围单选时带入
				}
			} else {
				//浮动的不带入，浮动区域不支持勾稽解析；否则取模板上维度范围的第一个成员
				if (floatMembers != null && floatMembers.containsKey(curDim)) {
					// Floating dimensions are left out of the result entirely, not set to "".
					continue;
				}

				if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
					curMem = dimMem.getValue().iterator().next();
				}
			}
			allDimMap.put(dimMem.getKey(), curMem);
		}
		// The result is reordered to follow the dataset's dimension order.
		Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
		List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
		List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
		return AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
	}

	/**
	 * Collects member numbers of the float partition dimensions for areas whose range start
	 * matches areaIndex, or for every area when areaIndex is empty. Areas with floatOnWhere -1 are
	 * skipped, and a later area overwrites an earlier one for the same dimension.
	 */
	private Map<String, Set<String>> getFloatMembers(String areaIndex) {
		Map<String, Set<String>> floatMembers = new HashMap<String, Set<String>>(16);
		for (IMultiAreaSetting multiAreaSetting : this.getTemplateModel().getAreaRanges()) {
			// The area key is the part of the range before ":", for example "A1" from "A1:D10".
			String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];
			if ((kd.bos.util.StringUtils.isNotEmpty(areaIndex) && !areaIndex.equals(_areaIndex))
					|| multiAreaSetting.getFloatOnWhere() == -1)
				continue;
			multiAreaSetting.getFloatInfos().forEach((floatInfo) -> {
				RowColPartition rowColPartition = floatInfo.getPartition();
				for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
					String dimNumber = entry.getDimension().getNumber();
					floatMembers.put(dimNumber,
							entry.getMembers().stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
				}
			});
		}
		return floatMembers;
	}



	/**
	 * Returns 0L when the "KEY_MODEL_ID" parameter is absent, otherwise its value converted by
	 * IDUtils.toLong.
	 */
	public Long getModelId() {
		Object customParam = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (customParam == null) {
			return 0L;
		}
		return IDUtils.toLong(customParam);
	}
}
