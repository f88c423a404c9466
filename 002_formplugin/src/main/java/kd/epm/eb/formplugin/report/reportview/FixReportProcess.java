package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.report.reportview.dto.FixReportSortDiminfoDto;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport {

	private Log log = LogFactory.getLog(FixReportProcess.class);
	private Map<String, Long> defaultDimMember;

	public FixReportProcess() {
	}

	public FixReportProcess(IFormPlugin parentPlugin) {
		this.parentPlugin = parentPlugin;
	}

	private Map<String, QFilter> extraQfilter = new HashMap<>(16);
	private static final String TOOLBARAP = "toolbarap";
	protected ITemplateModel templateModel = null;
	private String drillthrough_key;
	private Log logger = LogFactory.getLog(FixReportProcess.class);
	private String version;
	private Set<Integer> insertedRowCols = null;


	@Override
	public void initialize() {
		super.initialize();
		addF7IntoCustoms();
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		// 已初始化且非预览模式时不再重复初始化
		if(e == null || !(e.getSource() instanceof FormDataModel) || !((FormDataModel) e.getSource()).isInitialized()
				|| getIsPreview()) {
			removeRefreshRows();
			clearSyncData();
			cacheLastViewArea(null);
			// 设置下默认类型
			BgTemplate bgTemplate = getTemplateBaseInfo();
			if(bgTemplate != null){
				cacheMemberDisplayType(bgTemplate.getDimMemDefaultDisplayType());
			}
			setVirtualMode(true);
			//执行父类初始化逻辑
			super.afterCreateNewData(e);

			// 根据模板初始化表头
			buildSpreadRowColDimension(getMemberDisplayType(), null);
			resetDimPropertyName();
			//初始化版本信息组件
			initVersion();
			hideOrShowMenu();

			// Sort entries are hidden from the context menu here. showItems stays empty.
			List<MenuItem> showItems = new ArrayList<MenuItem>(16);
			List<MenuItem> hideItems = new ArrayList<MenuItem>(16);
			ArrayList<ContextMenuItemsEnum> contextMenuItemsEnums = Lists.newArrayList(ContextMenuItemsEnum.SORT,ContextMenuItemsEnum.SLICERSORTASCEND,ContextMenuItemsEnum.SLICERSORTDESCEND);
			for(ContextMenuItemsEnum contextMenuItemsEnum:contextMenuItemsEnums){
				MenuItem menuItem = new MenuItem(contextMenuItemsEnum.getNumber());
				hideItems.add(menuItem);
			}
			getspreadContainer().hideShowContextMenuItems(hideItems, showItems);
		}
	}


	@Override
	protected void beforeResolveStyles() {
	}

	@Override
	protected void afterResolveStyles() {
		// Without multi areas there is nothing to lock or style.
		if(getSpreadManager().getMultiAreaManager() == null || getSpreadManager().getMultiAreaManager().size() == 0){
			return;
		}
		//数据加载完之后锁定按钮权限
		resolveSpreadLock();
		//加载锁之后，再设置公式样式，否则公式样式会被锁样式覆盖
		setCellStyles();
		replaceFormulaCellValue();
	}


	private Long getCurrentReportId(){
		Long aLong = IDUtils.toLong(getPageCache().get("current_report_id"));
		// A cached id of 0 means no report id was stored, so the process id is used instead.
		if(aLong==0L){
			return getProcessId();
		}
		return aLong;
	}


	public void sortFloatRows(List<FloatRows> floatRows) {

		if (CollectionUtils.isEmpty(floatRows)) {
			return;
		}
		List<FloatRows> floatMemberInfo = getFloatMemberInfo();
		String sortInfoStr = getPageCache().get(getSortInfoKey());

		//处理排序问题
		if (StringUtils.isNotEmpty(sortInfoStr)) {
			Map<String, List<Map<String, Object>>> sortInfoMap = SerializationUtils.fromJsonString(sortInfoStr, Map.class);
			IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
			// If the model cache or the parsed sort map is missing, the rows are left exactly as
			// queried, with no default sort either.
			if(orCreate==null || sortInfoMap==null){
				return;
			}
			for (int i = 0; i < floatRows.size(); i++) {
				FloatRows floatRow = floatRows.get(i);
				List<String> floatDims = floatRow.getFloatDims();
				List<FloatRows.FloatRow> floatRows1 = floatRow.getFloatRows();
				// Sort settings are keyed by the float area number. Areas with no settings fall
				// back to the default sort.
				List<Map<String, Object>> sortDiminfoDtos = sortInfoMap.get(floatRow.getNumber());
				if (CollectionUtils.isNotEmpty(sortDiminfoDtos)) {
					List<FixReportSortDiminfoDto> userSortMap = new ArrayList<>(sortDiminfoDtos.size());
					// Configs follow the order of floatDims, and only the first config per
					// dimension is used.
					for (String floatDim : floatDims) {
						for (Map<String, Object> sortDiminfoDto : sortDiminfoDtos) {
							if (String.valueOf(sortDiminfoDto.get("dimnumber")).equals(floatDim)) {
								FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto();
								// An orderBy of "1" needs member names built before sorting.
								if ("1".equals(String.valueOf(sortDiminfoDto.get("orderBy")))) {
									FixReportSortUtils.buildMemberName(orCreate, floatDims, floatRows1);
								}
								// These casts require the deserialized values to already be
								// String, Integer and Boolean. Any other type throws
								// ClassCastException.
								temp.setOrderBy((String) sortDiminfoDto.get("orderBy"));
								temp.setIndex((Integer) sortDiminfoDto.get("index"));
								temp.setSortOrder((String) sortDiminfoDto.get("sortOrder"));
								temp.setDimnumber(floatDim);
								temp.setCustom((Boolean) sortDiminfoDto.get("custom"));
								userSortMap.add(temp);
								break;
							}
						}
					}


					//根据index进行排序
					userSortMap.sort((a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
					FixReportSortUtils.sortByUserConfig(floatRow, userSortMap);
				} else {
					defaultSort(floatRows, floatMemberInfo, i);
				}
			}
		} else {
			//默认排序处理
			for (int i = 0; i < floatRows.size(); i++) {
				defaultSort(floatRows, floatMemberInfo, i);
			}
		}
	}

	private void defaultSort(List<FloatRows> floatRows, List<FloatRows> floatMemberInfo, int i) {
		FloatRows floatRow = floatRows.get(i);
		IMultiAreaSetting areaSetting = getAreaRange(floatRow);
		int rangeType = 0;
		if (areaSetting != null) {
			// Float infos are looked up by the row's sequence number. Without a matching area
			// setting the range type stays 0, which allows previously expanded rows to be moved to
			// the front.
			rangeType = ((MultiAreaSetting.FloatInfo) areaSetting.getFloatInfos().get(floatRow.getSeq())).getRangeType();
		}
		List<FloatRows.FloatRow> floatRows1 = floatRow.getFloatRows();

		FixReportSortUtils.sortByMemberNumber(floatRows1);
		if (rangeType == 0 && floatMemberInfo != null && floatMemberInfo.size() > 0) {
			//把之前已经展开并有数据的成员放在最前面
			for (FloatRows rows : floatMemberInfo) {
				if (floatRow.equals(rows)) {
					List<FloatRows.FloatRow> queryFloatRow = floatRow.getFloatRows();
					List<String> floatDims = floatRow.getFloatDims();
					//只保留维度个数与浮动维度一致的记录行
					List<FloatRows.FloatRow> recordFloatRow = rows.getFloatRows();
					// Saved rows are kept only if their column item count equals the current float
					// dimension count, so records from a different dimension layout are ignored.
					List<FloatRows.FloatRow> collect = recordFloatRow.stream()
							.filter(x -> x.getColItems().size() == floatDims.size())
							.collect(Collectors.toList());
					// Rows that were expanded before and are still returned by the query keep
					// their saved order at the top, and the rest follow. Query [A,B,C,D] with
					// saved [C,A,X] gives [C,A,B,D]. Matching relies on FloatRow equality.
					List<FloatRows.FloatRow> temp = new ArrayList<>(collect);
					temp.retainAll(queryFloatRow);
					queryFloatRow.removeAll(collect);
					queryFloatRow.addAll(0, temp);
				}
			}
		}
	}

	private IMultiAreaSetting getAreaRange(FloatRows floatRow) {
		List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
		for (IMultiAreaSetting areaRange : areaRanges) {
			// The trailing colon stops one area number from matching another that merely starts
			// with it. The first matching area wins.
			if (areaRange.getAreaRange().startsWith(floatRow.getNumber() + ":")) {
				return areaRange;
			}
		}
		return null;
	}

	private boolean isFirstRefreshData = false;

	@Override
	protected void firstRefreshData() {
		// While this flag is set, refreshCellData and refreshFloatMembers skip cacheSpreadManager
		// and the inserted-row adjustment. It is cleared at the end of this method.
		isFirstRefreshData = true;
		super.firstRefreshData();
		//清空刷新过的行列
		removeRefreshRows();
		final OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(),
				getModelCacheHelper());
		olapQuerySync.setProcessId(getTaskProcessId());
		olapQuerySync.setProcessType(getProcessType());
		Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(getCurrentEntityViewId()),getCurrentEntityNumber());
		if (orgMember != null) {
			olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
			setCurrentEntityLongNumber(orgMember.getLongNumber());
		}
		//只查浮动成员
		final List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
		if (floatRows != null && floatRows.size() > 0) {
			sortFloatRows(floatRows);
			// The first refresh uses a fixed initial view area. It is cached so later refreshes,
			// such as after a save, reuse it.
			final OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, 100, 0, 50);
			cacheLastViewArea(viewArea);
			//重刷数据
			refreshCellData(false, viewArea, false, floatRows);
		} else {
			// With no float members, stale cached float members would otherwise survive into the
			// next refresh.
			getPageCache().remove("areaFloatMembers");
		}
		isFirstRefreshData = false;
	}
	@Override
	protected void beforeSetSpreadJson() {
		super.beforeSetSpreadJson();

		String serial = getPageCache().get("defaultDimMember");
		if(StringUtils.isNotEmpty(serial)){
			// The default members are read once and then removed from the cache, so a later call
			// does not reapply them.
			defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
			getPageCache().remove("defaultDimMember");
		}
	}

	protected void refreshCellData(final boolean isSave, final OlapQuerySync.ViewArea viewArea, final boolean needSyncRefreshData) {
		refreshCellData(isSave, viewArea, needSyncRefreshData, null);
	}

	/**
	 * Returns null when nothing is saved, when the field is empty, or on any load or
	 * deserialization error, which is logged.
	 */
	public List<FloatRows> getFloatMemberInfo() {
		//获取已保存的浮动成员展开信息
		try {
			Long taskProId = getCurrentReportId();
			String pageMembersKey = getPageMembersKey();
			QFilter filter = new QFilter("reportid", "=", taskProId);
			filter.and(new QFilter("memberkey", "like", pageMembersKey));
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember", "floatmemberinfo",filter.toArray());
			if (dynamicObject == null) {
				return null;
			}
			Object floatmemberinfo = dynamicObject.get("floatmemberinfo");
			if (floatmemberinfo == null) {
				return null;
			}
			List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatmemberinfo.toString());
			return floatRows;
		} catch (Exception e) {
			log.error("load float info error", e);
			return null;
		}
	}
	protected void refreshCellData(final boolean isSave, final OlapQuerySync.ViewArea viewArea, final boolean needSyncRefreshData,
								   List<FloatRows> floatRows) {
		// Without a view area or area ranges, nothing is queried and no refreshed rows are cached.
		if (viewArea == null || getTemplateModel() == null || getTemplateModel().getAreaRanges() == null
				|| getTemplateModel().getAreaRanges().isEmpty()) {
			return;
		}
		//刷新浮动成员
		refreshFloatMembers(viewArea,floatRows);

		final Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(viewArea);
		if (allDimMems != null && allDimMems.size() > 0) {
			final OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(),
					getView().getPageId(), viewArea, getRefreshedRows(), allDimMems, getModelCacheHelper());
			olapQuerySync.setRptEntityId(getCurrentReportId());
			olapQuerySync.setProcessId(getTaskProcessId());
			olapQuerySync.setProcessType(getProcessType());
			final Set<Long> bizRuleSet = getBizRules();
			if (bizRuleSet != null && bizRuleSet.size() > 0) {
				olapQuerySync.setBizRules(bizRuleSet);
			}

			olapQuerySync.setIsRuleExecution(isRuleExecution());

			final Counter counter = new Counter();
			final Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);

			// Query input and output go to the page cache only when log caching is enabled.
			if(logCacheEnabled()){
				getPageCache().put("queryDataInput", SerializationUtils.toJsonString(allDimMems));
				getPageCache().put("queryDataOutput", SerializationUtils.toJsonString(datas));
			}

			olapQuerySync.refreshFixCellData(datas, counter);

			//首次刷新时不缓存模型
			if (!isFirstRefreshData) {
				cacheSpreadManager();
			}
		}
		if (!isFirstRefreshData && floatMembersInserted()) {
			// Inserting float rows shifts every row at or below the first inserted row. For
			// example, with inserts at {12,15} and a view ending at row 30, cached refreshed rows
			// 12 and above are dropped so they get queried again.
			int insertRowStart = insertedRowCols.stream().min(Integer::compareTo).get();
			if (viewArea.getEndrow() > insertRowStart) {
				//如果展开行在当前视口上面，要去掉当前视口中给插入行的新显示的行。如果新插入的行在视口下方，那么不影响
				refreshRows = getRefreshedRows();
				refreshRows.removeIf(e -> e != null && e >= insertRowStart);
				cacheRefreshRows(refreshRows);
			} else {
				// The inserts lie below the viewport, so the whole view area can be recorded as
				// refreshed.
				cacheRefreshRows(viewArea);
			}
		} else {
			//缓存刷新过的行列
			cacheRefreshRows(viewArea);
		}
		hideOrShowMenu();
	}

	protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
		if (viewArea != null && getSpreadManager() != null && getSpreadManager().isHasFloat()) {
			//行列区域重叠时刷新全部区域
			boolean refreshAllAreas = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
			AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), getSpreadManager(), getspreadContainer());
			autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
			// The second argument is the viewport height in rows. Rows 0 to 100 give 100.
			autoFloatHelper.autoFloatByMember(floatRows, viewArea.getEndrow() - viewArea.getStartrow(), refreshAllAreas);
			insertedRowCols = autoFloatHelper.getInsertedRowCols();
			if (!isFirstRefreshData) {
				cacheSpreadManager();
			}
		}
	}

	protected void initSpreadManager() {
		ITemplateModel templateModel = getTemplateModel();
		IEbSpreadManager ebSpreadManager = new FixSpreadManager();
		ebSpreadManager.initModelObj(templateModel);
		initFormulaMap(templateModel, ebSpreadManager);
		setEbSpreadManager(ebSpreadManager);
	}

	private void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
		Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
		// Copying into a new outer map keeps later puts on the manager's map out of the template's
		// map. The inner maps are still shared.
		formulaMap.putAll(templateModel.getFormulaMap());
		ebSpreadManager.setFormulaMap(formulaMap);
	}

	protected void rebuildSpreadReportView() {
		IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
		setEbSpreadManager(ebSpreadManager);
	}


	@Override
	protected void invokeSpreadJson() {

		// A non-empty spread serial stored for this template takes precedence over the one from
		// the database. invokeDeleteRowCol is told which source was used.
		boolean resolveSpread = true;
		String serial= null;
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo","spreadserial", new QFilter[]{new QFilter("template","=",getTemplateModel().getTemplateBaseInfo().getId())});
		if(dynamicObject!= null)
		{
			serial = dynamicObject.getString("spreadserial");
			if(StringUtils.isNotEmpty(serial)){
				resolveSpread = false;
			}
		}
		if(resolveSpread){
			serial = getSpreadSerialFromDb();
		}
		getspreadContainer().rebuildSpread(serial);
		getspreadContainer().closeToolbar();
		invokeDeleteRowCol(resolveSpread);
	}


	/**
	 * 工具栏按钮点击
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		LogStats logStats = new LogStats("budget-oper-log : ");
		logStats.add(evt.getItemKey());
		try {
			String key = evt.getItemKey();
			switch (key) {
				case "btn_close":
					getView().close();
					break;
				case "btn_save":
					saveReportData();

					if(getSpreadManager() != null && getSpreadManager().isHasFloat()){
						String booleanStr = getView().getPageCache().get("refresh_boolean_CacheKey");
						// After a save, the spread is refreshed unless the cache flag is
						// explicitly "false". The flag is removed after every save.
						if(StringUtils.isEmpty(booleanStr) || Boolean.parseBoolean(booleanStr)){
							refreshSpreadAfterSave();
						}

						getView().getPageCache().remove("refresh_boolean_CacheKey");
					}else{
						//固定的行列拓展也要刷新数据
						removeRefreshRows();
						refreshCellData(true, getLastViewArea(), true);
					}
					break;
				case "btn_unit0":
				case "btn_unit3":
				case "btn_unit4":
				case "btn_unit6":
				case "btn_unit8":
					dataUnitChange(key);
					break;
				case "show_dimname":
				case "show_dimnumber":
				case "show_dimnamenumber":
				case "btn_showsimname":
				case "btn_showsimnamenum":
					// This initial value is always overwritten by the branches below.
					int memberDisplayType = 1;
					if (key.equals("show_dimnumber")) {
						memberDisplayType = MemberDisplayTypeEnum.NUMBER.getIndex();
					} else if (key.equals("show_dimnamenumber")) {
						memberDisplayType = MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex();
					} else if (key.equals("btn_showsimname")) {
						memberDisplayType = MemberDisplayTypeEnum.SIMPLENAME.getIndex();
					} else if (key.equals("btn_showsimnamenum")) {
						memberDisplayType = MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
					} else {
						memberDisplayType = MemberDisplayTypeEnum.NAME.getIndex();
					}
					cacheMemberDisplayType(memberDisplayType);
					// 设置行列维度成员显示
					buildSpreadRowColDimension(memberDisplayType, null);
					resetDimPropertyName();
					// 缓存spreadManager
					cacheSpreadManager();
					break;
				case "data_update":
					FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
					visitDataUpdatePage(formShowParameter);
					break;
				default:
					break;
			}
		} finally {
			// Logged in finally, so the clicked key is recorded even when the handler throws.
			logger.info(logStats.toString());
		}
	}

	private void cacheMemberDisplayType(int memberDisplayType) {
		getPageCache()
				.put("MemberDisplayType" + getProcessId(), String.valueOf(memberDisplayType));
	}

	/**
	 * The display type is cached per process id and defaults to NAME. A non-numeric cached value
	 * throws NumberFormatException.
	 */
	public int getMemberDisplayType() {
		String str = getPageCache().get("MemberDisplayType" + getProcessId());
		if(str != null) {
			return Integer.parseInt(str);
		}
		return MemberDisplayTypeEnum.NAME.getIndex();
	}


	/**
	 * 单元格点击
	 * @param selector
	 */
	@Override
	public void cellClick(SpreadSelector selector){
		// In admin mode that needs a result, the click is not handled at all.
		if(AdminModelUtil.checkAdminModeNeedResult(getTemplateModel().getModelId(), getView())){
			return;
		}
		super.cellClick(selector);
		showDimensionInfoOnBottom(selector);
		//显示排序菜单
		showSortMenu(selector);
		//交互式分析
		if(canQuickAnalyze()) {
			new QuickAnalyzeMenuList(getSpreadManager(), selector, getspreadContainer()).displayMenuItems();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	/**
	 * 单元格双击触发F7
	 * @param row
	 * @param col
	 */
	public void spreadF7Click(int row,int col )
	{
		//双击调出F7
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
		openF7Form(areaInfo, true, this.getView());
	}

}
