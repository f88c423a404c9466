/*
 * Runs a fixed-layout budget report in a spreadsheet view. It rebuilds the template model and
 * spread manager from the page cache, expands float members, queries OLAP for the rows in the
 * visible viewport, applies lock and style controllers, and turns edited cells back into OLAP
 * writes on save. Toolbar clicks, cell clicks, dialog callbacks and viewport callbacks all read
 * the manager through getSpreadManager(), change it, and call cacheSpreadManager() so the next
 * request sees the change. Display type, data unit, refreshed rows and per-area sort rules also
 * live in the page cache. The float-row layout is stored in eb_reportfloatmember on save and read
 * back before the first refresh.
 */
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
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.CellMarkerForAdjustDataColorController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.StringJoiner;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import java.util.Iterator;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.bos.form.field.BasedataEdit;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.spread.command.event.CellValueEvent;
import java.util.HashSet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ShowType;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.spread.control.ISpreadContainer;
import java.util.LinkedHashSet;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.formplugin.decompose.utils.BasedataUtil;
import kd.epm.eb.formplugin.decompose.utils.Fn;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.dimension.IDimension;
import org.jetbrains.annotations.NotNull;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.Comparator;
import java.util.TreeMap;
import kd.bos.algo.Row;
import kd.bos.form.events.SetFilterEvent;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.excel.report.ExcelMemberListPropF7;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

//固定报表
/**
 * Report plugin for fixed-layout budget report processes: it applies lock and style controllers to
 * the spreadsheet, opens member pickers for float cells and rescales currency values when the data
 * unit changes.
 *
 * Report plugin for fixed (non-floating) report spreads. The spread manager and template model are
 * kept in fields for the current request and written to the page cache as JSON, so later requests
 * rebuild them from the cache on first access.
 *
 * Report plugin for fixed-layout templates. It uses the Fix lock and style contexts, so the
 * base-class context getters return null.
 *
 * Report plugin for fixed reports. It supplies F7 lookups for member and enum cells, tracks
 * modified state per area, and shows the sort menu.
 *
 * Report-view plugin for fixed-layout reports. It refreshes header display values, opens member
 * F7s, runs period distribution and manages sorting. Sort settings live in the page cache as JSON
 * under getSortInfoKey(), keyed by area index.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport {

	/**
	 * Both log and logger write under this class's name. log is used only when loading the saved
	 * float layout; logger handles click, save, refresh and callback logging.
	 */
	private Log log = LogFactory.getLog(FixReportProcess.class);
	// 默认维度成员信息
	private Map<String, Long> defaultDimMember;

	public FixReportProcess() {
	}

	/**
	 * The parent plugin, when given, receives the close callbacks of the insert-row, custom-sort
	 * and paste dialogs and the sort-confirm box. refreshSpreadView also sends its refresh click
	 * to it. Without one, those dialogs call back to the first plugin registered on the view.
	 */
	public FixReportProcess(IFormPlugin parentPlugin) {
		this.parentPlugin = parentPlugin;
	}

	/**
	 * Extra filters keyed by dimension number. refreshDefaultDimMember replaces the whole map with
	 * one holding only the entity F7's current filter.
	 */
	private Map<String, QFilter> extraQfilter = new HashMap<>(16);
	private static final String TOOLBARAP = "toolbarap";
	/**
	 * 模板定义
	 */
	protected ITemplateModel templateModel = null;
	private String drillthrough_key;
	private Log logger = LogFactory.getLog(FixReportProcess.class);
	/**
	 * Report version token for this view. initVersion generates it and mirrors it under
	 * reportVersion in the page cache, so getReportVersion can recover it in a later request where
	 * this field starts out null.
	 */
	private String version;
	/**
	 * Row or column indexes inserted by the last float expansion in this request, taken from
	 * AutoFloatHelper. A non-empty set makes floatMembersInserted() true, which cancels cell edits
	 * and trims the refreshed-row cache. This class never writes it to the page cache.
	 */
	private Set<Integer> insertedRowCols = null;


	@Override
	public void initialize() {
		super.initialize();
		// Registers the custom F7 handling after the base initialization, on every request.
		addF7IntoCustoms();
	}


	/**
	 * Does the full view setup only when the event is null, its source is not a FormDataModel, the
	 * model is not yet initialized, or the view is a preview. refreshSpreadAfterSave passes null
	 * to force this path. The order matters: refreshed rows, sync data and the last viewport are
	 * cleared first, the display type is seeded, and virtual mode is set. Only then does the base
	 * class build the spread, so the header texts and property names written afterwards land on
	 * it.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 已初始化且非预览模式时不再重复初始化
		if(e == null || !(e.getSource() instanceof FormDataModel) || !((FormDataModel) e.getSource()).isInitialized()
				|| getIsPreview()) {
			// With the refreshed-row cache empty, getAllDimensionMembers treats every visible row
			// as new, so the next viewport query loads all of them again.
			removeRefreshRows();
			clearSyncData();
			cacheLastViewArea(null);
			// 设置下默认类型
			BgTemplate bgTemplate = getTemplateBaseInfo();
			// The template's default display type seeds the cache key read by
			// getMemberDisplayType. Without base info the cached value is left as it was, and the
			// getter falls back to NAME if nothing was ever cached.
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

			// Hides the spreadsheet's own sort and slicer-sort context items. Sorting in this view
			// goes through the showSortMenu item that cellClick adds, whose rules are stored per
			// area and applied in sortFloatRows. The show list stays empty.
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
		// With a null or empty area-manager list there is nothing to lock, style or substitute, so
		// all three passes are skipped.
		if(getSpreadManager().getMultiAreaManager() == null || getSpreadManager().getMultiAreaManager().size() == 0){
			return;
		}
		//数据加载完之后锁定按钮权限
		resolveSpreadLock();
		//加载锁之后，再设置公式样式，否则公式样式会被锁样式覆盖
		setCellStyles();
		// Formula cells get their displayed values computed for the current data unit, process and
		// entity, after styles are in place.
		replaceFormulaCellValue();
	}


	/**
	 * Prefers the id cached under current_report_id and falls back to getProcessId() when that
	 * converts to 0. Both loading and saving of the float layout use this id, so they address the
	 * same eb_reportfloatmember row.
	 */
	private Long getCurrentReportId(){
		Long aLong = IDUtils.toLong(getPageCache().get("current_report_id"));
		if(aLong==0L){
			return getProcessId();
		}
		return aLong;
	}


	/**
	 * Reorders each float group in place before the first data query. With no sort rules cached,
	 * every group gets defaultSort. With rules cached, a group whose area number has an entry is
	 * sorted by those rules, and a group without one still gets defaultSort. The cached JSON maps
	 * area index to a list of rule maps with the keys dimnumber, orderBy, index, sortOrder and
	 * custom.
	 */
	public void sortFloatRows(List<FloatRows> floatRows) {

		if (CollectionUtils.isEmpty(floatRows)) {
			return;
		}
		List<FloatRows> floatMemberInfo = getFloatMemberInfo();
		String sortInfoStr = getPageCache().get(getSortInfoKey());

		//处理排序问题
		if (StringUtils.isNotEmpty(sortInfoStr)) {
			// The JSON comes back as plain maps, so each rule is a Map<String,Object> and its
			// fields are cast one by one into a FixReportSortDiminfoDto below.
			Map<String, List<Map<String, Object>>> sortInfoMap = SerializationUtils.fromJsonString(sortInfoStr, Map.class);
			IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
			// Without a model cache or parsable rules the method returns at once, and no group is
			// sorted, not even by default.
			if(orCreate==null || sortInfoMap==null){
				return;
			}
			for (int i = 0; i < floatRows.size(); i++) {
				FloatRows floatRow = floatRows.get(i);
				List<String> floatDims = floatRow.getFloatDims();
				List<FloatRows.FloatRow> floatRowList = floatRow.getFloatRows();
				List<Map<String, Object>> sortDiminfoDtos = sortInfoMap.get(floatRow.getNumber());
				if (CollectionUtils.isNotEmpty(sortDiminfoDtos)) {
					List<FixReportSortDiminfoDto> userSortMap = new ArrayList<>(sortDiminfoDtos.size());
					// Rules are gathered in the order of the group's float dimensions, taking the
					// first rule whose dimnumber matches each one. Rules for dimensions that do
					// not float in this group are dropped.
					for (String floatDim : floatDims) {
						for (Map<String, Object> sortDiminfoDto : sortDiminfoDtos) {
							if (String.valueOf(sortDiminfoDto.get("dimnumber")).equals(floatDim)) {
								FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto();
								// An orderBy of "1" makes FixReportSortUtils fill member names
								// into the rows before sorting. This runs once for each matching
								// rule with that value.
								if ("1".equals(String.valueOf(sortDiminfoDto.get("orderBy")))) {
									FixReportSortUtils.buildMemberName(orCreate, floatDims, floatRowList);
								}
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
					// The rules are applied in ascending index order. For example, rules stored
					// with index 2, 0, 1 reach sortByUserConfig as 0, 1, 2.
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

	/**
	 * Sorts one group by member number. Then, if the group's float setting has rangeType 0 and a
	 * saved layout exists, rows that were saved before move to the front in their saved order.
	 * Example: query rows [A, B, C, D] after sorting and saved rows [C, A, X]. temp becomes [C, A]
	 * because X is not in the query, the query list drops C and A leaving [B, D], and the result
	 * is [C, A, B, D].
	 */
	private void defaultSort(List<FloatRows> floatRows, List<FloatRows> floatMemberInfo, int i) {
		FloatRows floatRow = floatRows.get(i);
		IMultiAreaSetting areaSetting = getAreaRange(floatRow);
		// rangeType stays 0 when no area setting matches this group, so the saved-first step still
		// runs for such groups.
		int rangeType = 0;
		if (areaSetting != null) {
			// The float info is found by the group's seq, so seq must be a valid index into that
			// area's float infos.
			rangeType = areaSetting.getFloatInfos().get(floatRow.getSeq()).getRangeType();
		}
		List<FloatRows.FloatRow> floatRowList = floatRow.getFloatRows();

		FixReportSortUtils.sortByMemberNumber(floatRowList);
		if (rangeType == 0 && floatMemberInfo != null && floatMemberInfo.size() > 0) {
			//把之前已经展开并有数据的成员放在最前面
			for (FloatRows rows : floatMemberInfo) {
				// FloatRows equality decides which saved group pairs with this queried group. Only
				// a matching pair is reordered.
				if (floatRow.equals(rows)) {
					List<FloatRows.FloatRow> queryFloatRow = floatRow.getFloatRows();
					List<String> floatDims = floatRow.getFloatDims();
					//只保留维度个数与浮动维度一致的记录行
					List<FloatRows.FloatRow> recordFloatRow = rows.getFloatRows();
					// Saved rows whose item count differs from the group's current number of float
					// dimensions are ignored. For example, a saved two-item row is skipped when
					// the group now floats on three dimensions.
					List<FloatRows.FloatRow> collect = recordFloatRow.stream()
							.filter(x -> x.getColItems().size() == floatDims.size())
							.collect(Collectors.toList());
					List<FloatRows.FloatRow> temp = new ArrayList<>(collect);
					temp.retainAll(queryFloatRow);
					queryFloatRow.removeAll(collect);
					queryFloatRow.addAll(0, temp);
				}
			}
		}
	}

	/**
	 * Matches by prefix: an area setting belongs to the group when its range string starts with
	 * the group number followed by a colon. The first match wins, and null is returned when none
	 * matches.
	 */
	private IMultiAreaSetting getAreaRange(FloatRows floatRow) {
		List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
		for (IMultiAreaSetting areaRange : areaRanges) {
			if (areaRange.getAreaRange().startsWith(floatRow.getNumber() + ":")) {
				return areaRange;
			}
		}
		return null;
	}

	/**
	 * True only while firstRefreshData runs. While it is set, refreshCellData and
	 * refreshFloatMembers do not cache the spread manager, and the whole viewport is cached as
	 * refreshed without trimming inserted rows.
	 */
	private boolean isFirstRefreshData = false;

	/**
	 * Loads float members for the whole report, sorts them, and then queries data for a fixed
	 * first viewport. The flag is set before the base call and cleared at the end, so every
	 * refresh triggered inside uses the first-refresh behaviour.
	 */
	@Override
	protected void firstRefreshData() {
		isFirstRefreshData = true;
		super.firstRefreshData();
		//清空刷新过的行列
		removeRefreshRows();
		final OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(),
				getModelCacheHelper());
		olapQuerySync.setProcessId(getTaskProcessId());
		olapQuerySync.setProcessType(getProcessType());
		// The entity member is looked up with the current entity view. Its long number restricts
		// the float query to that organisation. When the member is not found, the query runs
		// without it.
		Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(getCurrentEntityViewId()),getCurrentEntityNumber());
		if (orgMember != null) {
			olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
			setCurrentEntityLongNumber(orgMember.getLongNumber());
		}
		//只查浮动成员
		final List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
		// With no float rows, the cached areaFloatMembers entry is removed and no data query runs
		// here. Otherwise rows 0 to 100 and columns 0 to 50 are queried, and that area is cached
		// as the last viewport.
		if (floatRows != null && floatRows.size() > 0) {
			sortFloatRows(floatRows);
			final OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, 100, 0, 50);
			cacheLastViewArea(viewArea);
			//重刷数据
			refreshCellData(false, viewArea, false, floatRows);
		} else {
			getPageCache().remove("areaFloatMembers");
		}
		isFirstRefreshData = false;
	}
	/**
	 * Picks up the default dimension members that refreshDefaultDimMember serialized into the page
	 * cache and removes the entry, so each cached map is consumed by one request only.
	 */
	@Override
	protected void beforeSetSpreadJson() {
		super.beforeSetSpreadJson();

		String serial = getPageCache().get("defaultDimMember");
		if(StringUtils.isNotEmpty(serial)){
			defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
			getPageCache().remove("defaultDimMember");
		}
	}

	/**
	 * Same as the four-argument form, with no float rows passed in.
	 */
	protected void refreshCellData(final boolean isSave, final OlapQuerySync.ViewArea viewArea, final boolean needSyncRefreshData) {
		refreshCellData(isSave, viewArea, needSyncRefreshData, null);
	}

	/**
	 * Reads the float layout that saveFloatInfo stored for this report and page-member key. The
	 * floatmemberinfo column holds a Base64 Java serialization of List<FloatRows>. The key is
	 * passed to like without wildcards. Any failure, whether in the query or the deserialization,
	 * is logged and returns null, the same as when no row exists.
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
			return (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatmemberinfo.toString());
		} catch (Exception e) {
			log.error("load float info error", e);
			return null;
		}
	}
	/**
	 * Refreshes one viewport. It first lays out float members, then gathers the dimension members
	 * of viewport rows not yet refreshed, queries OLAP for them, and writes the values into the
	 * spread. It returns at once for a null viewport or a template without areas. Cached refreshed
	 * rows are updated afterwards so later scrolls skip these rows.
	 */
	protected void refreshCellData(final boolean isSave, final OlapQuerySync.ViewArea viewArea, final boolean needSyncRefreshData,
								   List<FloatRows> floatRows) {
		if (viewArea == null || getTemplateModel() == null || getTemplateModel().getAreaRanges() == null
				|| getTemplateModel().getAreaRanges().isEmpty()) {
			return;
		}
		//刷新浮动成员
		refreshFloatMembers(viewArea,floatRows);

		// A null or empty result means every visible row was already refreshed or some dimension
		// ended up without members. No query is sent, but the refreshed-row bookkeeping below
		// still runs.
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
			// The same Counter instance is passed to the query and then to refreshFixCellData,
			// together with the values keyed by MembersKey.
			final Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);

			// When log caching is on, the query input and output are kept as JSON under
			// queryDataInput and queryDataOutput for inspection.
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
		// Expanded rows shift the layout beneath them. When the first inserted index is above the
		// viewport end, cached refreshed rows at or after it are forgotten so they are queried
		// again. Example: inserted {40, 41}, viewport ending at row 100, cached rows 0 to 60
		// shrink to 0 to 39. When the first insert is at or below the viewport end, the viewport
		// is cached as refreshed.
		if (!isFirstRefreshData && floatMembersInserted()) {
			// min(...).get() needs a non-empty set, which floatMembersInserted() has just checked.
			int insertRowStart = insertedRowCols.stream().min(Integer::compareTo).get();
			if (viewArea.getEndrow() > insertRowStart) {
				//如果展开行在当前视口上面，要去掉当前视口中给插入行的新显示的行。如果新插入的行在视口下方，那么不影响
				refreshRows = getRefreshedRows();
				refreshRows.removeIf(e -> e != null && e >= insertRowStart);
				cacheRefreshRows(refreshRows);
			} else {
				cacheRefreshRows(viewArea);
			}
		} else {
			//缓存刷新过的行列
			cacheRefreshRows(viewArea);
		}
		// Menu visibility is recomputed after each refresh because the page and header members it
		// checks may have changed.
		hideOrShowMenu();
	}

	/**
	 * Only spreads with float areas are expanded. When FixTemplateProcessHelper reports the areas'
	 * row and column overlap as "row", every area is expanded, not only the visible ones. The
	 * viewport's row count (end minus start) is passed as the expansion size. insertedRowCols is
	 * replaced only when this runs; otherwise it keeps its earlier value.
	 */
	protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
		if (viewArea != null && getSpreadManager() != null && getSpreadManager().isHasFloat()) {
			//行列区域重叠时刷新全部区域
			boolean refreshAllAreas = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
			AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), getSpreadManager(), getspreadContainer());
			autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
			autoFloatHelper.autoFloatByMember(floatRows, viewArea.getEndrow() - viewArea.getStartrow(), refreshAllAreas);
			insertedRowCols = autoFloatHelper.getInsertedRowCols();
			if (!isFirstRefreshData) {
				cacheSpreadManager();
			}
		}
	}

	/**
	 * Builds a new FixSpreadManager over the current template model. It gets a new outer formula
	 * map, so adding or removing its entries leaves the template's map alone, but the inner
	 * per-cell maps are the same objects.
	 */
	protected void initSpreadManager() {
		ITemplateModel templateModel = getTemplateModel();
		IEbSpreadManager ebSpreadManager = new FixSpreadManager();
		ebSpreadManager.initModelObj(templateModel);
		initFormulaMap(templateModel, ebSpreadManager);
		setEbSpreadManager(ebSpreadManager);
	}

	private void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
		Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
		formulaMap.putAll(templateModel.getFormulaMap());
		ebSpreadManager.setFormulaMap(formulaMap);
	}

	/**
	 * Reuses the current manager instead of creating one. Dimension and metric number display are
	 * switched off before its report layout is rebuilt.
	 */
	protected void rebuildSpreadReportView() {
		IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
		setEbSpreadManager(ebSpreadManager);
	}


	/**
	 * Chooses the spread JSON to load. An export record for the template with a non-empty
	 * spreadserial wins; otherwise the template entity's own spreadserial is read. The flag passed
	 * on to row/column deletion is true only in that fallback case.
	 */
	@Override
	protected void invokeSpreadJson() {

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
		// Each toolbar click is logged once with its item key. The log is written in the finally
		// block, so failed clicks are logged too.
		LogStats logStats = new LogStats("budget-oper-log : ");
		logStats.add(evt.getItemKey());
		try {
			String key = evt.getItemKey();
			switch (key) {
				case "btn_close":
					getView().close();
					break;
				// After a save, a report with floats is rebuilt unless refresh_boolean_CacheKey
				// holds "false". The key is removed after every save, so that choice applies once.
				// A report without floats only drops its refreshed rows and re-queries the last
				// viewport.
				case "btn_save":
					saveReportData();

					if(getSpreadManager() != null && getSpreadManager().isHasFloat()){
						String booleanStr = getView().getPageCache().get("refresh_boolean_CacheKey");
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
				// Button keys end in the target unit digit. dataUnitChange reads that last
				// character as a power-of-ten exponent, so btn_unit3 shows values in thousands and
				// btn_unit0 in plain units.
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
					// Every branch below assigns the value. show_dimname is the key that reaches
					// the final else and means NAME.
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
					// The type is cached before the redraw because resetDimPropertyName reads it
					// back through getMemberDisplayType(). The manager is cached after the redraw.
					cacheMemberDisplayType(memberDisplayType);
					// 设置行列维度成员显示
					buildSpreadRowColDimension(memberDisplayType, null);
					resetDimPropertyName();
					// 缓存spreadManager
					cacheSpreadManager();
					break;
				case "data_update":
					// The update dialog receives the entity numbers in view and the latest budget
					// period; see getFormShowParameterForDataUpdate.
					FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
					visitDataUpdatePage(formShowParameter);
					break;
				default:
					break;
			}
		} finally {
			logger.info(logStats.toString());
		}
	}

	/**
	 * The key includes getProcessId(), so each process keeps its own display type in a shared page
	 * cache.
	 */
	private void cacheMemberDisplayType(int memberDisplayType) {
		getPageCache()
				.put("MemberDisplayType" + getProcessId(), String.valueOf(memberDisplayType));
	}

	/**
	 * Falls back to NAME when nothing is cached. A non-numeric cached value would raise
	 * NumberFormatException.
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
		// In admin mode the check ends the click before the base handling, the status bar and the
		// menus.
		if(AdminModelUtil.checkAdminModeNeedResult(getTemplateModel().getModelId(), getView())){
			return;
		}
		super.cellClick(selector);
		// The status bar and the insert-float-rows item are updated before the sort item is
		// reconsidered. Quick analysis menu items are added only when canQuickAnalyze() allows.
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
		// A double-click outside every area yields a null area, and openF7Form then returns at
		// once.
		openF7Form(areaInfo, true, this.getView());
	}

    @Override
    public String getSpreadKey() {
        // Key for this plugin's spread control. FixSpreadJsAction is also created with it.
        return "report";
    }
    
    /**
     * Builds the lock controller chain, works out which report process the locks are checked
     * against, and runs the controllers. When the current process fails
     * ReportProcessUtil.checkReportProcessStatus and the entity is a page dimension, the id is
     * looked up again from model, template, entity number, the current process's period, version
     * and data type, and the entity view. If that yields 0, checkVimReportProcessStatus is tried
     * with the same inputs.
     */
    protected void resolveSpreadLock() {
        List<ISpreadLockControl> spreadStyleControls = new ArrayList(16) ;
        resolveSpreadLockController(spreadStyleControls);
        FixSpreadLockContext controlContext = getFixSpreadContext() ;
        // Returns before any controller runs when the context has no spread manager; the
        // controller list built above is then discarded.
        if(controlContext==null||controlContext.getEbSpreadManager() ==null){
            return ;
        }
        Long reportProcessId = getProcessId();
        if(!ReportProcessUtil.checkReportProcessStatus(reportProcessId)) {
            //查一下没有创建实体的流程
            if (getSpreadManager() != null && getSpreadManager().getPageViewDims() != null
                    && getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber()) != null) {

                //得到PAGE维度中的实体
                Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
                if (pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null) {
                    PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                    if (pageViewDimMember != null) {
                        //得到实体参与情况下的filter
                        Map<String, Long> map = ReportProcessUtil.getDimensionIdByReportProcess(IDUtils.toLong(reportProcessId));
                        reportProcessId = ReportProcessUtil.getReportProcessId(getTemplateModel().getModelId(), getTemplateModel().getTemplateBaseInfo().getId()
                                , pageViewDimMember.getNumber(), map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber())
                                , map.get(SysDimensionEnum.DataType.getNumber()), getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber()));
                        if(reportProcessId == 0L){
                            reportProcessId =
                                    ReportProcessUtil.checkVimReportProcessStatus(getTemplateModel().getModelId(), getTemplateModel().getTemplateBaseInfo().getId()
                                            , pageViewDimMember.getNumber(), map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber())
                                            , map.get(SysDimensionEnum.DataType.getNumber()), getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber()));
                        }
                    }
                }
            }
        }

        controlContext.setProcessId(reportProcessId);
        controlContext.setProcessType(getProcessType());

        // Controllers run in the order resolveSpreadLockController added them. Once one marks the
        // context stopped, the later ones do not run.
        for(ISpreadLockControl style: spreadStyleControls){
            style.controlfix(controlContext);
            if(controlContext.isStopcommand()){
                break;
            }
        }

        // Area styles from all controllers that ran are sent to the spread in one call, and only
        // when there is at least one.
        if(controlContext.getAreasStyles().size()>0){
            getspreadContainer().setCellStyle(controlContext.getAreasStyles());
        }

    }


    /**
     * Unlike the lock pass, every style controller runs, with no stop check. Enum cells the
     * controllers collect are then registered with setFListCells.
     */
    @Override
    public void setCellStyles(){
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList(16) ;
        resolveSpreadStyleController(spreadStyleControls);
        // getFixSpreadStyleControlContext always builds a new context, so the controllers can use
        // it without a null check.
        FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext() ;
        
        spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));

        if(spreadStyleControlContext.getAreasStyles().size()>0){
            getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
        }
        if(spreadStyleControlContext.getEnumCells().size()>0){
            getspreadContainer().setFListCells(spreadStyleControlContext.getEnumCells(),true,true);
        }


    }

    
    /**
     * 打开浮动表格参照
     * @param areaInfo  表格区域
     * @param parentview 父页面
     */    
    public void openF7Form(AreaInfo areaInfo, boolean isMul, IFormView parentview) {
    	
    	// Nothing happens for a null area or view, or when the clicked cell is missing or not a
    	// float cell.
    	if(areaInfo == null || parentview == null) {
    		return;
    	}
    	
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager() ;
        ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol()) ;
        if(cell == null || !cell.isFloatCell()) {
        	return;
        }
        
        Map<String, Map<String, String>> varValues = null ;
        // Template variables can only be resolved against a task process, so without one varValues
        // stays null.
        if(IDUtils.isNotNull(getTaskProcessId())) {
        	varValues = ReportVarUtil.getVarValues(getProcessType(), getTemplateModel().getModelId(), getTaskProcessId(), getTemplateModel().getTemplateBaseInfo().getVarBase()) ;
        }
 
        
        // floatarea describes where new rows go. Its row is the area's start plus the relative
        // row, its column is the area's x start plus the row-dimension count, and it is one row
        // high and x_end minus that count wide. Example: area x 2 to 12, 3 row dimensions, row
        // start 10, relative row 4 gives CellArea(14, 5, 1, 9).
        getPageCache().remove("floatarea");
        //记住起始位置，以便插入新行时有参照
        int r = areaInfo.getRow_start() + areaInfo.getRelativerow();
        int c =  areaInfo.getMultiAreaManager().getAreaRange().getX_start() + areaInfo.getMultiAreaManager().getRowpartitionDims().size();
        int rc =  1;
        int cc = areaInfo.getMultiAreaManager().getAreaRange().getX_end() - areaInfo.getMultiAreaManager().getRowpartitionDims().size();
		CellArea floatarea = new CellArea(r, c, rc, cc);

        //保存选择数据区域
        getPageCache().put("floatarea", SerializationUtils.serializeToBase64(floatarea));
        
        UserObject floatCellUserObject = AutoFloatHelper.getFloatCellUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (floatCellUserObject == null){
            return;
        }
        
        // The float cell's user object carries the dimension entry under scope and the range type
        // under rangeType. A rangeType of 0 already limits the F7 to leaves.
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry)floatCellUserObject.get("scope");
        Integer rangeType = (Integer)floatCellUserObject.get("rangeType");
        String dimNumber = dimensionEntry.getDimension().getNumber() ;
        Long viewId = DimensionViewServiceHelper.getViewId(getSpreadManager().getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex());
        
        List<QFilter> qFilters = new ArrayList<QFilter>(16) ;
        // Any ALL_DETAIL member whose number, after variable substitution when a task process
        // exists, is not a leaf also forces leaf-only selection. getMember must find that member
        // here, or isLeaf() throws.
        boolean isAllLeafChild = rangeType != null && rangeType == 0;
        for(IDimensionMember dimensionMember : dimensionEntry.getMembers()){
            if(dimensionMember.getScope() == RangeEnum.ALL_DETAIL.getIndex()){
                
                if(IDUtils.isNotNull(getTaskProcessId())) {
                	dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(getTemplateModel().getModelId(), dimensionMember.getNumber(), dimNumber, varValues));
                }
                
                if(!getModelCacheHelper().getMember(dimNumber, viewId , dimensionMember.getNumber()).isLeaf()) {
                    isAllLeafChild = true;
                }
            }
         }
        
        List<String> numbers = new ArrayList<String>(16);
        List<String> qFilterNums = new ArrayList<String>(16);
        for(IDimensionMember member : dimensionEntry.getMembers()){
        	
        	// Variable members are replaced by real members here on every pass, even when varValues
        	// is null.
        	member.setNumber(ReportVarUtil.getRealDimByVar(getTemplateModel().getModelId(), member.getNumber(), dimNumber, varValues));
        	
        	// Each template member is expanded by its scope into concrete members of the area's
        	// dimension view. Their numbers form the candidate list used both in the query filter
        	// and as the F7's selectable range.
        	List<Member> members = getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(), viewId , member.getNumber(), member.getScope());
            if(members != null){
                for(Member expandedMember : members){
                    numbers.add(expandedMember.getNumber());
                }
            }
        }
        qFilterNums.addAll(numbers);
        // Account members are further limited to the template's dataset.
        if(SysDimensionEnum.Account.getNumber().equals(dimensionEntry.getDimension().getNumber())){
            qFilters.add(new QFilter("dataset","=",getTemplateModel().getTemplateBaseInfo().getDatasetID()));
        }
        // Outside preview, entity choices are limited to the current entity and its descendants:
        // the number equals the current entity, or the long number starts with the current long
        // number plus "!".
        if(SysDimensionEnum.Entity.getNumber().equals(dimensionEntry.getDimension().getNumber()) && !getIsPreview()) {
            qFilters.add(new QFilter("number","=",getCurrentEntityNumber()).or("longnumber","like", getCurrentEntityLongNumber() + "!%"));
        }
        
        List<String> filterNums = new ArrayList<String>(16) ;
        filterNums.addAll(numbers);
        
        // When the dimension needs relation filtering, both candidate lists keep only members
        // allowed by the relations of the row's earlier dimensions (see getRowDimRelationMems),
        // after mergeNotLeafMember processes that list.
        if(checkPageDimNeedRelationFilter(dimNumber)) {
            List<String> relationMems = getRowDimRelationMems(dimNumber);
            relationMems = DimensionRelationUtils.mergeNotLeafMember(getModelCacheHelper(), viewId, dimNumber, relationMems, false);
            filterNums.retainAll(relationMems);
            qFilterNums.retainAll(relationMems);
        } 
        
        qFilters.add(new QFilter("number","in",qFilterNums));

        Set<Long> selectedIds = null ;
        //选中的当前值
        UserObject userObject = getUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        // The member the cell currently holds, when found in the view, is passed as the F7's
        // preselected id.
        if(userObject != null && userObject.get("number") != null){
        	Member selectedMember = getModelCacheHelper().getMember(dimNumber, viewId ,  String.valueOf(userObject.get("number")));
        	if(selectedMember != null) {
        		selectedIds = Sets.newLinkedHashSet() ;
        		selectedIds.add(selectedMember.getId()) ;
        	}
        }
        
    	// When called from the float paste dialog, the result goes to that view's
    	// FloatPasteCheckPlugin, and a pasted value adds a name-contains filter. Without such a
    	// plugin, no F7 is opened.
    	if("eb_fixreportpaste".equals(((FormView) parentview).getFormId())){
    		FormViewPluginProxy pluginProxy = parentview.getService(FormViewPluginProxy.class);

     		FloatPasteCheckPlugin floatPasteCheckPlugin = null;
    		for(IFormPlugin formPlugin : pluginProxy.getPlugIns()){
    			if(formPlugin instanceof FloatPasteCheckPlugin){
    				floatPasteCheckPlugin = (FloatPasteCheckPlugin)formPlugin ;
    				break;
    			}
    		}
    		if(floatPasteCheckPlugin == null){
    			return;
    		}
    		
            CloseCallBack closeCallBack = new CloseCallBack(floatPasteCheckPlugin, "cellF7");
            String pasteValue = parentview.getPageCache().get("pasteValue");
            
            if(pasteValue!=null){
            	qFilters.add(new QFilter("name","like", "%" + pasteValue + "%")) ;
            }
            
            mulCustomF7(parentview, dimNumber, qFilters, selectedIds, closeCallBack, filterNums, viewId, isAllLeafChild);
    		return;
    	}
        
        // Otherwise the result returns to this plugin as cellF7 through the cellf7 control key,
        // which onGetControl maps to CellF7Control.
        CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
        closeCallBack.setControlKey("cellf7");
        mulCustomF7(getView(), dimNumber, qFilters, selectedIds, closeCallBack, filterNums, viewId, isAllLeafChild);
    }
    
    
    private UserObject getUserObject(MultiAreaManager multiAreaManager, int realrow , int realcol){
    	
    	// Returns null when the manager, its data or sheet, or the cell itself is missing.
    	if(multiAreaManager == null || multiAreaManager.getData() == null || multiAreaManager.getData().getDataSheet() == null) {
    		return null;
    	}
    	
        ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(realrow, realcol) ;
        
        if(cell != null) {
        	return cell.getUserObject() ;
        }
        return null;
    }
    
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the toolbarap toolbar reach itemClick, including btn_save, the unit
        // buttons and the display-type buttons.
        addItemClickListeners(new String[]{"toolbarap"});
    }

    /*
    * ==============================================================  动作处理类
    * */

    protected  void invokeDeleteRowCol(boolean resolveSpread){

         // resolveSpread is true when the spread JSON came from the template entity rather than an
         // export record; see invokeSpreadJson.
         FixReportRowColDeleteHelper.invokeDeleteRowCol(getTemplateModel(),
                getSpreadManager(),
                getSpreadContainer(),
                getView(),
                resolveSpread);
    }

    /**
     * Changes and returns the manager from getSpreadManager(). It reads the templateModel field
     * directly, not getTemplateModel(), so the field must already be loaded in this request. The
     * report layout is rebuilt only when the template has areas.
     */
    private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber){

        IEbSpreadManager spreadManager = getSpreadManager() ;
        spreadManager.setShowNumber(isshowdimnumber);
        spreadManager.setShowMetricNumber(isshowmetricnumber);
        if (templateModel.getAreaRanges() != null && templateModel.getAreaRanges().size() > 0) {
            setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
            spreadManager.buildReportManager(templateModel);
        }
        return spreadManager;
    }

    /**
     * Switches the displayed unit. The last character of the button key is the new power-of-ten
     * exponent, and an empty template unit counts as 0. Nothing happens when the unit is
     * unchanged. Otherwise the unit is cached, button styles are refreshed, currency cells are
     * rescaled and sent to the view, and formula cells are redrawn for the new unit.
     */
    public void dataUnitChange(String key) {

        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit() ;
        if(kd.bos.util.StringUtils.isEmpty(dataunit)) {
            dataunit = "0" ;
        }
        String changeunit = key.substring(key.length() - 1) ;
        if(dataunit.equals(changeunit)){
            return ;
        }
        cacheDataUnit(changeunit);
        refreshBtnUnitStyle();
        refreshDataWhenUnitChange(dataunit, changeunit, true) ;
        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(getSpreadContainer(), getSpreadManager().getFormulaMap(), changeunit);

    }
    /**
     * Writes the unit into two caches: the serialized BgTemplate under bgtemplate_info and the
     * template model under TemplateModel. Both must change because getTemplateModel overwrites the
     * model's base info with getTemplateBaseInfo() whenever it loads from cache.
     */
    void cacheDataUnit(String changeunit) {
        BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            //同步到缓存
            templateBaseInfo.setDataunit(changeunit);
            this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        }
        //同步到缓存模型
        getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
        cacheTemplateModel();
    }
    
   
    /**
     * 单位转换
     * @param oldunit
     * @param newunit
     * @param needSendToView
     */
    private void refreshDataWhenUnitChange(String oldunit, String newunit, boolean needSendToView) {
        // The divisor is 10^new / 10^old. Going from unit 0 to 3 divides every currency value by
        // 1000; going from 3 back to 0 divides by 0.001, which multiplies by 1000.
        // BigDecimal.divide without a scale needs an exact decimal result, and powers of ten
        // always give one.
        BigDecimal changebigdecimal  = BigDecimal.TEN.pow(Integer.parseInt(newunit));
        changebigdecimal  = changebigdecimal.divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));

        IEbSpreadManager ebSpreadManager = getSpreadManager() ;
        //处理multimanager
        List<MultiAreaManager> multiAreaManagers =  ebSpreadManager.getMultiAreaManager();

        List<Map<String, Object>> parameters = new ArrayList<>(16);


        //当子areainfo指标不一样时，无法草根据整个area切片获取指标注册是不同的，所以要先找到真正指标所在行列
        String metricDataTypePageView = this.getMetricDataTypeFromPageView();
        String metricDataType=null;

        for(MultiAreaManager multiAreaManager: multiAreaManagers){
            ISheet sheet = multiAreaManager.getData().getDataSheet() ;
            MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
            int valueStartRow = valueStart.getRow_start();
            int valueStartCol = valueStart.getCol_start();

            for(int row = sheet.getValueAreaRowStart() ; row<= sheet.getRealMaxRows() ; row ++){
                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row) ;

                // Rows and columns without partition members are header or empty lines. Only cells
                // under both a row member and a column member are considered.
                if (rowdims==null||rowdims.size() == 0 ){
                    continue;
                }

                for(int col = sheet.getValueAreaColStart() ; col < sheet.getRealMaxCols(); col ++){
                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);

                    if(coldims==null || coldims.size() == 0){
                        continue;
                    }

                    // Without a page metric the type is reset for each cell, so a cell without a
                    // metric never inherits the previous cell's type.
                    if(metricDataTypePageView != null ){
                        metricDataType = metricDataTypePageView ;
                    }else{
                        metricDataType = null;
                        //当不是切片时，行列指标，且不一样时，不作处理，可以认为是标题
                        CellDimMember cellDimMember =  rowdims.get(SysDimensionEnum.Metric.getNumber());
                        if(cellDimMember==null){
                            cellDimMember = coldims.get(SysDimensionEnum.Metric.getNumber());
                        }
                        // A metric member that is not a MetricCellDimMember leaves the type null,
                        // and the cell is skipped.
                        if((Object) cellDimMember instanceof MetricCellDimMember){
                            metricDataType = String.valueOf(((MetricCellDimMember)(Object)cellDimMember).getDatatype()) ;
                        }

                    }

                    if(metricDataType!=null){
                        ECell cell = sheet.getECellNotAdd(row, col) ;
                        if(cell == null) {
                            //无值不需要刷新
                            continue ;
                        }

                        Object value = cell.getValue() ;
                        // Only currency values are rescaled, and only Long or BigDecimal ones; a
                        // Long becomes a BigDecimal. Values of other types or metrics are written
                        // back unchanged, but they are still sent to the view.
                        if(value!=null && MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)){
                            if(value instanceof Long){
                                value = BigDecimal.valueOf((Long) value)
                                        .divide(changebigdecimal);
                            }else if(value instanceof BigDecimal){
                                value = ((BigDecimal) value).divide(changebigdecimal);

                            }
                        }
                        cell.setValue(value);
                        if(needSendToView) {
                            //处理面板的值
                            Map<String, Object> valMap = new HashMap<>(16);
                            // Sheet coordinates are relative to the area, so the value area's
                            // start row and column are added to address the spread cell.
                            valMap.put(SpreadProperties.UpdataValueMethod.R.k(), valueStartRow + row);
                            valMap.put(SpreadProperties.UpdataValueMethod.C.k(), valueStartCol + col);
                            valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
                            parameters.add(valMap);
                        }
                    }
                }
            }

        }

        // Values are pushed and the manager cached only in send mode. With needSendToView false,
        // only the in-memory cells change.
        if(needSendToView) {
            getspreadContainer().updateCellValue(parameters);

            cacheSpreadManager() ;

        }

    }

    protected Object getSpreadDataModelService(){
        return new FixSpreadJsAction(this, getSpreadKey()) ;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String key = closedCallBackEvent.getActionId();
		SpreadSelector selector = getSpreadSelector();

		// The field is refreshed through getSpreadManager(), which may rebuild it from the cache,
		// before any branch below uses it directly.
		ebSpreadManager = getSpreadManager();

		switch (key) {
			// Members picked in the F7 are resolved by id in the area's dimension view and written
			// into the float cells from the selection's first cell onward. Without return data
			// nothing changes.
			case "cellF7": {
				Object returndata = closedCallBackEvent.getReturnData();
				if (returndata == null)
					return;

				AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());

				List<Member> insertMembers = getMembersFromReturnData(returndata, areaInfo);

				AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), ebSpreadManager, this.getspreadContainer());
				autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
				autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaInfo.getMultiAreaManager(),
						selector.getStartRow(), selector.getStartCol(), true);
				this.cacheSpreadManager();// 更新缓存数据
				break;
			}
			// Return data is the byte-serialized list from the paste dialog.
			// MemberPropCacheService.rebulid runs for the model first. The dimension-relation
			// cache is cleared once for each pasted entry whose dimension appears in the process's
			// relation map. The entries are then placed by floatPasteUpdate.
			case "floatpasteupdate": {
				Object returndata = closedCallBackEvent.getReturnData();
				if (returndata == null)
					return;
				List<FloatPasteInfo> floatPasteInfos = (List<FloatPasteInfo>) ObjectSerialUtil
						.deSerializedBytes((String) returndata);
				MemberPropCacheService.rebulid(getTemplateModel().getModelId());
				Long processId = ebSpreadManager.getReportProcessId();
				Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(this.getView(), processId);
				for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
					if (dimRelationMap.containsKey(floatPasteInfo.getDimNumber())) {
						//清除维度成员关联缓存
						removeRelationCache();
					}
				}
				floatPasteUpdate(floatPasteInfos);
				break;
			}
			// Return data must parse as an integer count; anything else becomes a KDBizException.
			// floatDimNumber was cached by showDimensionInfoOnBottom for the last clicked cell and
			// is null unless that cell was a float cell in the row header of a row-floating area.
			case "insertFloatRows": {
				Integer count = null;
				if (closedCallBackEvent.getReturnData() != null) {
					try {
						count = Integer.valueOf(closedCallBackEvent.getReturnData() + "");
					} catch (Exception e) {
						throw new KDBizException(e.getMessage());
					}
				}
				String dimNumber = this.getPageCache().get("floatDimNumber");
				logger.info("insertFloatRows count=" + count + ",selector=" + selector + ",ebSpreadManager=" + ebSpreadManager+",dimNumber="+dimNumber);
				if (selector != null && ebSpreadManager != null && dimNumber != null && count != null) {
					AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
					Dimension dimension = modelCacheHelper.getDimension(dimNumber);
					logger.info("insertFloatRows areaInfo = "+(areaInfo==null?"null":areaInfo.getMultiAreaManager().getAreaRange()));
					if (areaInfo != null) {
						UserObject cellUserObject = this.getUserObject(areaInfo.getMultiAreaManager(), areaInfo.getRelativerow(), areaInfo.getRelativecol());
						//首行沿用当前单元格同维度的成员，其余行插入空成员
						List<Member> members = new LinkedList<Member>();
						// The first new row copies the selected cell's member when that cell
						// belongs to the same dimension. Every other row is a blank member with id
						// 0 and empty number and name. Example: count 3 on a cell holding member M
						// gives [M, blank, blank].
						for (int i=0;i<count;i++) {
							if (i==0 && cellUserObject != null && dimNumber.equals(cellUserObject.getUserObject("dimNumber"))
									&& cellUserObject.getUserObject("number") != null) {
								Member member = new Member();
								member.setNumber((String)cellUserObject.getUserObject("number"));
								member.setName((String)cellUserObject.getUserObject("name"));
								member.setDimension(dimension);
								members.add(member);
							} else {
								Member member = new Member();
								member.setId(0L);
								member.setNumber("");
								member.setName("");
								member.setDimension(dimension);
								members.add(member);
							}
						}

						AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), this.getSpreadManager(), this.getspreadContainer());
						autoFloatHelper.setActionType("insertFloatRows");
						autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(),
								selector.getStartRow(), selector.getStartCol(), true);
						this.cacheSpreadManager();// 更新缓存数据
					}
				}
				break;
			}
			// The sort dialog returns a two-entry map with dimList and areaIndex. A non-empty
			// dimList replaces that area's rules in the cached JSON; an empty one removes them. In
			// both cases refreshBySortChange follows, which may first ask to save.
			case "customSort": {
				Object returnData = closedCallBackEvent.getReturnData();
				if (returnData != null) {
					Map<String,Object> data = (Map<String,Object>) returnData;
					String sortInfo = this.getPageCache().get(getSortInfoKey());
					if (data != null && data.size() == 2) {
						List<FixReportSortDiminfoDto> dimList = (List<FixReportSortDiminfoDto>) data.get("dimList");
						String areaIndex = (String) data.get("areaIndex");
						if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
							if (StringUtils.isNotEmpty(sortInfo)) {
								Map<String,List<FixReportSortDiminfoDto>> map = (Map<String,List<FixReportSortDiminfoDto>>)SerializationUtils.fromJsonString(sortInfo, Map.class);
								map.put(areaIndex, dimList);
								this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
							} else {
								Map<String,List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
								map.put(areaIndex, dimList);
								this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
							}
							refreshBySortChange();
						} else if (CollectionUtils.isEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
							if (StringUtils.isNotEmpty(sortInfo)) {
								Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
								map.remove(areaIndex);
								this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
							}
							refreshBySortChange();
						}
					}
				}
				break;
			}
			default:
				break;
		}
	}

	private void removeRelationCache() {
		Long processId = this.getProcessId();
		// Drops the cached dimension-member relations for this process, so the next relation check
		// rebuilds them from the pasted members.
		ReportHelper.removeDimMemRelationCache(getView().getPageCache(),  processId);
	}

	/**
	 * 自动拉平导入根据导入的数据处理拉平结构
	 */
	private void floatPasteUpdate(List<FloatPasteInfo> floatPasteInfos) {
		// Each paste entry's position is an A1-style reference, converted to a point whose y is
		// the row and x the column. The member found by dimension and number is written there. A
		// member not found is passed as a list holding null.
		IModelCacheHelper modelCacheHelperUpdated = ModelCacheContext.getOrCreate(getTemplateModel().getModelId(), true);
		for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
			Member tempm = modelCacheHelperUpdated.getMember(floatPasteInfo.getDimNumber(),
					floatPasteInfo.getNumber());
			Point point = ExcelUtils.pos2Point(floatPasteInfo.getPosition());
			AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(point.y, point.x);
			AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), ebSpreadManager,
					this.getspreadContainer());
			autoFloatHelper.setValueIntoSpreadManager(Lists.newArrayList(tempm), areaInfo.getMultiAreaManager(),
					point.y, point.x, true);
		}
		this.cacheSpreadManager();// 更新缓存数据
	}

	/**
	 * Handles a value picked in a cell drop-down. Inside the data area the pick is an enum value:
	 * if its id exists as an enum entry, the enum name becomes the cell value, is marked changed,
	 * and is pushed to the spread; other ids are ignored. Outside the data area the pick is a
	 * member for a float header cell, found by number in the area's view.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(arg.getR(), arg.getC());

		if (areaInfo == null)
			return;

		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();

		if (arg.getR() >= multiAreaManager.getValueAreaStart().getData_row_start()
				&& arg.getC() >= multiAreaManager.getValueAreaStart().getData_col_start()) {

			Long id = arg.getId();
			QFilter qFilter = new QFilter("entryid", "=", id);

			if (QueryServiceHelper.exists("eb_enumvalue", new QFilter[] {qFilter})) {
				ECell cell = multiAreaManager.getData().getECell(areaInfo.getRelativerow(),
						areaInfo.getRelativecol());
				cell.setValue(arg.getName());
				cell.setChangeVal(true);
				this.cacheSpreadManager();// 更新缓存数据

				this.getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(), arg.getName())));
			}
			return;
		}


		Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(),
				multiAreaManager.getDimPropertys());

		Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColpartitionDims(),
				multiAreaManager.getDimPropertys());

		Member member;

		// 0 means the area floats on rows, so the dimension is found from the cell's column within
		// the row headers; otherwise from its row within the column headers.
		boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;//0表示行浮动

		Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();

		String dimnumber;
		if (floatonrow) {
			dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
		} else {
			dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
		}

		List<Member> members=new ArrayList<>(8);

		// A pick with neither name nor number clears the float cell by passing a null member list.
		// A number not found in the view ends the method without change.
		if(StringUtils.isEmpty(arg.getName()) && StringUtils.isEmpty(arg.getNumber())){
			members = null;
		}else{
			//根据成员编码查找成员
			member = this.getModelCacheHelper().getMember(dimnumber,
					DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), arg.getNumber());

			if (member == null)
				return;

			members.add(member);
		}

		IEbSpreadManager spreadManager = this.getSpreadManager();

		AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), spreadManager, this.getspreadContainer());
		autoFloatHelper.setMemberDisplayType(this.getMemberDisplayType());
		autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(),
				arg.getR(), arg.getC(), true);
		this.cacheSpreadManager();// 更新缓存数据

	}

	/**
	 * Loads the model once per plugin instance: from the page cache, else from the form's
	 * TemplateModel parameter, else as an empty FixTemplateModel. A positive current entity view
	 * id overrides the cached entity view when the entity is a page dimension. Base info from
	 * getTemplateBaseInfo replaces the model's own, with the biz model filled from the dataset
	 * when missing, so unit changes made through cacheDataUnit take effect.
	 */
	@Override
	public ITemplateModel getTemplateModel() {
		if (templateModel != null) {
			return templateModel;
		}
		// 缓存
		String template = this.getPageCache().get("TemplateModel");
		if (StringUtils.isEmpty(template)) {
			template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		if (StringUtils.isEmpty(template)) {
			this.templateModel = new FixTemplateModel();
		} else {
			this.templateModel = FixtemplateSerializerUtil.read(template);
			//随着TemplateModel序列化的，不止组织维度，此处只需要处理组织维度覆盖
			if (StringUtils.isNotBlank(this.getCurrentEntityViewId())) {
				long currentEntityViewId = Long.parseLong(this.getCurrentEntityViewId());
				Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream()
						.filter(entry -> SysDimensionEnum.Entity.getNumber()
								.equals(entry.getDimension().getNumber()))
						.findFirst();
				if (currentEntityViewId > 0 && optional.isPresent()) {
					this.templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
				}
			}
		}
		BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
		if (templateBaseInfo != null) { // 缓存的有可能是反序列化的bgtemplat
			// 模板上的基本信息
			if (templateBaseInfo.getBizModel() == null && templateBaseInfo.getDatasetID() != null) {
				Long bizModelId = this.getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
				templateBaseInfo.setBizModel(bizModelId);
			}
			this.templateModel.setTemplateBaseInfo(templateBaseInfo);
		}
		this.setTemplatePageEntity(this.templateModel);

		return this.templateModel;
	}

	/**
	 * Replaces only the in-memory model; cacheTemplateModel must be called to store it.
	 */
	@Override
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	/**
	 * 获取模板的基本信息，优先取页面缓存，其次取表单自定义参数
	 */
	private BgTemplate getTemplateBaseInfo() {
		BgTemplate baseInfo = null;
		// 缓存
		String templateinfo = this.getPageCache().get("bgtemplate_info");
		if (StringUtils.isEmpty(templateinfo)) {
			templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		// Returns null when neither the cache nor the form parameter has base info; saveToOlap
		// stops in that case.
		if (StringUtils.isNotEmpty(templateinfo)) {
			baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
		}
		return baseInfo;
	}

	/**
	 * 更新TemplateModel到缓存
	 */
	public void cacheTemplateModel() {
		// Stores only a model already loaded in this request; it does not load one.
		if (this.templateModel != null) {
			this.getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(this.templateModel));
		}
	}

	protected String getDataUnit() {
		// Trims the stored unit. A null unit raises NullPointerException here, while
		// dataUnitChange treats an empty unit as 0.
		return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
	}


	/**
	 * 返回spreadManager，内存中没有时从页面缓存反序列化
	 */
	@Override
	public IEbSpreadManager getSpreadManager() {

		if (ebSpreadManager != null) {
			return ebSpreadManager;
		}

		String serial = this.getPageCache().get("spread_mananger_cache_key");
		// Cached JSON is used only if it contains the text areaManager. Anything else leaves the
		// manager null, so callers must handle null.
		if (StringUtils.isNotEmpty(serial) && serial.contains("areaManager")) {
			ebSpreadManager = FixSpreadManagerSerializerUtil.read(serial);
		}
		return ebSpreadManager;
	}

	@Override
	public void cacheSpreadManager() {
		this.cacheSpreadManager(false);
	}

	/**
	 * Deferred mode only sets isCacheSpreadManager, and the JSON is then written once in
	 * destory(). Immediate mode writes now, storing null when no manager is loaded.
	 */
	public void cacheSpreadManager(boolean isDefer) {
		if (isDefer) {
			isCacheSpreadManager = true;
		} else {
			this.getPageCache().put("spread_mananger_cache_key",
					ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
		}
	}

	@Override
	public void destory() {
		super.destory();
		// Flushes a deferred cache request at the end of the request, then clears the flag so the
		// next request starts fresh.
		if (isCacheSpreadManager) {
			this.getPageCache().put("spread_mananger_cache_key",
					ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
		}
		isCacheSpreadManager = false;
	}

	/**
	 * Returns fresh JSON when a manager is in memory, else the cached text as is, without
	 * deserializing it.
	 */
	public String getSpreadManagerSerial() {
		if (ebSpreadManager == null) {
			return this.getPageCache().get("spread_mananger_cache_key");
		} else {
			return FixSpreadManagerSerializerUtil.toJson(ebSpreadManager);
		}
	}

	@Override
	public Map<String, Long> getDefaultDimMember() {
		return defaultDimMember;
	}

	@Override
	public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
		// Also records the entity default under defaultEntityId in the page cache when the map has
		// an entity entry.
		this.defaultDimMember = defaultDimMember;
		if(this.defaultDimMember!=null){
			Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
			if(Objects.nonNull(defaultOrgId)){
				this.getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
			}
		}
	}

	@Override
	public Map<String, QFilter> getExtraQfilter() {
		return extraQfilter;
	}

	@Override
	public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
		this.extraQfilter = extraQfilter;
	}

	public String getDrillthrough_key() {
		return drillthrough_key;
	}

	public void setDrillthrough_key(String drillthrough_key) {
		this.drillthrough_key = drillthrough_key;
	}

	/**
	 * 隐藏右键菜单
	 */
	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
		return Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS, ContextMenuItemsEnum.INSERTROWS,
				ContextMenuItemsEnum.INSERTCOLUMNS, ContextMenuItemsEnum.INSERTROWMANY,
				ContextMenuItemsEnum.INSERTCOLUMNMANY, ContextMenuItemsEnum.DELETEROWS,
				ContextMenuItemsEnum.DELETECOLUMNS, ContextMenuItemsEnum.INSERTSHEET, ContextMenuItemsEnum.DELETESHEET,
				ContextMenuItemsEnum.SORT, ContextMenuItemsEnum.SLICERSORTASCEND,
				ContextMenuItemsEnum.SLICERSORTDESCEND, ContextMenuItemsEnum.INSERTCOMMENT,
				ContextMenuItemsEnum.RICHTEXT, ContextMenuItemsEnum.EDITCOMMENT, ContextMenuItemsEnum.DELETECOMMENT,
				ContextMenuItemsEnum.TOGGLECOMMENT, ContextMenuItemsEnum.HIDEROWS, ContextMenuItemsEnum.UNHIDEROWS,
				ContextMenuItemsEnum.HIDECOLUMNS, ContextMenuItemsEnum.UNHIDECOLUMNS, ContextMenuItemsEnum.HIDESHEET,
				ContextMenuItemsEnum.UNHIDESHEET, ContextMenuItemsEnum.REMOVESLICER);
	}




	/**
	 * 隐藏工具栏
	 */
	protected List<ToolBarItemsEnum> getHideToolBarItems() {
		return Lists.newArrayList(ToolBarItemsEnum.FONTSTYLE, ToolBarItemsEnum.FONTDECORATION,
				ToolBarItemsEnum.FOREANDBACKCOLOR, ToolBarItemsEnum.CELLSBORDER, ToolBarItemsEnum.CLEARCELLS,
				ToolBarItemsEnum.CELLSFORMAT, ToolBarItemsEnum.TEXTALIGN, ToolBarItemsEnum.TEXTINDENT,
				ToolBarItemsEnum.LOCKCELLS, ToolBarItemsEnum.MERGECELLS, ToolBarItemsEnum.DATAVALIDATION,
				ToolBarItemsEnum.INSERTROWANDCOL, ToolBarItemsEnum.FROZENSHEETS, ToolBarItemsEnum.SWITCHVIEW,
				ToolBarItemsEnum.UPLOADFILE, ToolBarItemsEnum.VERTICALALIGN);
	}

	protected List<Integer> getHideMetricColIndex() {
		return null;
	}

	protected List<Integer> getHideMetricRowIndex() {
		return null;
	}

	/**
	 * 从数据库读取模板的spreadserial
	 */
	protected String getSpreadSerialFromDb(){
		// Returns null when the template entity row is missing. The DataSet is closed by
		// try-with-resources in every case.
		QFilter qFilter = new QFilter("id","=",getTemplateModel().getTemplateBaseInfo().getId());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "spreadserial", new QFilter[] {qFilter}, null);) {
			if(!dataSet.hasNext()){
				return null;
			}
			return dataSet.next().getString("spreadserial");
		}
	}


    protected SpreadLockContext getSpreadContext() {
        return null;
    }

    protected FixSpreadLockContext getFixSpreadContext() {
        // A new context is built over the current manager and model on each call, so lock results
        // do not carry over between calls.
        return new FixSpreadLockContext(this.getSpreadManager(), this.getTemplateModel());
    }

    @Override
    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return null;
    }

    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
        return new FixSpreadStyleControlContext(this.getSpreadManager(), this.getTemplateModel());
    }

    /**
     * Controllers are added in a fixed order, and resolveSpreadLock runs them in that order. The
     * approval controller needs a report process id, taken from curProcessId or else
     * current_report_id. It is re-resolved through the page entity as in resolveSpreadLock, but
     * kept as a string, so "0" marks a failed first lookup.
     */
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls){
        spreadLockControls.add(new FixPageViewDimNoLeafController());
        spreadLockControls.add(new FixNoLeafCellLockController());
        spreadLockControls.add(new DimRelationLockController(this.getView()));
        spreadLockControls.add(new FixRollCellLockController());
        spreadLockControls.add(new FixDataLockCellLockController());
        spreadLockControls.add(new AdjustDecomposeCellLockController());
        spreadLockControls.add(new FixActualChangesLeafCellLockController());
        String reportProcessId = this.getPageCache().get("curProcessId");
        if (StringUtils.isEmpty(reportProcessId)){
            reportProcessId = this.getPageCache().get("current_report_id");
        }
        if (!ReportProcessUtil.checkReportProcessStatus(IDUtils.toLong(reportProcessId)) && getSpreadManager() != null
                && getSpreadManager().getPageViewDims() != null && getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber()) != null){
            Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
            if (pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null){
                PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                if (pageViewDimMember != null){
                    Map<String, Long> map = ReportProcessUtil.getDimensionIdByReportProcess(IDUtils.toLong(reportProcessId));
                    reportProcessId = String.valueOf(
                            ReportProcessUtil.getReportProcessId(this.getTemplateModel().getModelId(), this.getTemplateModel().getTemplateBaseInfo().getId(), pageViewDimMember.getNumber(),
                            map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber()), map.get(SysDimensionEnum.DataType.getNumber()), getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                    if (StringUtils.equals(reportProcessId, "0")){
                        reportProcessId = String
                                .valueOf(ReportProcessUtil.checkVimReportProcessStatus(this.getTemplateModel().getModelId(),
                                        this.getTemplateModel().getTemplateBaseInfo().getId(), pageViewDimMember.getNumber(),
                                        map.get(SysDimensionEnum.BudgetPeriod.getNumber()), map.get(SysDimensionEnum.Version.getNumber()),
                                        map.get(SysDimensionEnum.DataType.getNumber()),
                                        getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
                    }
                }
            }
        }
        // The approval controller gets the id resolved here as a string. The other controllers
        // read the process id that resolveSpreadLock later sets on the context.
        spreadLockControls.add(new FixApproveNeedLockCellController(reportProcessId, this.getView()));
        // 指标字段锁定
        spreadLockControls.add(new FixMetricCellLockController());
    }

    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls)
    {
        // Style controllers are added in this order; setCellStyles runs each of them.
        spreadStyleControls.add(new FixSheetMetricDimStyleController());
        spreadStyleControls.add(new FixEnumMetricCellController());
        spreadStyleControls.add(new CellMarkerForAdjustDataColorController());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // 控制默认单元格f7的界面刷新
        if ("cellf7".equals(e.getKey())) {
            // Supplies CellF7Control for the cellf7 key used by openF7Form's callback, so the F7's
            // close event is passed to this plugin's closedCallBack.
            e.setControl(new CellF7Control(this));
        }
    }

    /**
     * 单元选择服务打开时不触发当前界面的事件
     */
    private static class CellF7Control extends Control implements ICloseCallBack {

        private IFormPlugin formPlugin;

        public CellF7Control(IFormPlugin formPlugin) {
            this.formPlugin = formPlugin;
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
            // Forwards the close event unchanged; its action id cellF7 then selects the branch in
            // closedCallBack.
            this.formPlugin.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public Map<String, String> getDimMapping() {
        // Reads the F7-key-to-dimension mapping from f7_mapping_cache, else from the
        // f7_mapping_key form parameter. With neither, an empty map is returned.
        String f7serial = getPageCache().get("f7_mapping_cache");
        if(f7serial == null){
            f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
        }
        // 将之前的界面值重赋值
        Map<String, String> dim_f7Key = new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(f7serial)) {
            dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
        }
        return dim_f7Key;
    }
    /**
     * Saves only when a spread manager and template areas exist; otherwise it just shows success.
     * Every page dimension must be a leaf. At the first non-leaf, the changed flag of all areas is
     * cleared, the dimension and member are shown, and false is returned. The modified flag is
     * cleared before saving. A KDBizException with the checked error code becomes a tip asking to
     * check for empty members and returns false. Other failures are logged and rethrown as
     * KDBizException.
     */
    @Override
    public boolean beginSaveReportData() {

        if(getSpreadManager()!=null){

            if(getTemplateModel()!=null && getTemplateModel().getAreaRanges() != null && !getTemplateModel().getAreaRanges().isEmpty()){
                String dataunit = this.getTemplateModel().getTemplateBaseInfo().getDataunit();
                BigDecimal unit = null;
                if(kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)){
                    unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
                }
                IEbSpreadManager ebSpreadManager = this.getSpreadManager();
                ebSpreadManager.getModelobj().getId();
                try {
                    //设置工作表未更新状态
                    setModified(false);
                    //收集页面维成员
                    Map<String, String> pageViewMemberMap = new HashMap<>(16);
                    for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                        if(pageviewdim.getValue().isIsleaf()==false){
                            //重置数据变更标记
                            for(MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()){
                                multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
                            }
                            this.getView().showTipNotification(ResManager.loadResFormat("隐藏维或页面维含非明细成员: %1=%2","FixReportProcess_1", "epm-eb-formplugin", new Object[] { pageviewdim.getKey(), pageviewdim.getValue().getNumber() }));
                            return false;
                        }
                        pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                    }
                    boolean saved = doSaveReportData(pageViewMemberMap);
                    if(!saved){
                        return saved;
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
                    return true;
                } catch (KDBizException ex) {
                    logger.error(ex);
                    if(ex.getErrorCode().getCode().equals("EB030001")){
                        this.getView().showTipNotification(ResManager.loadResFormat("请检查维度成员数据，维度成员为空，%1","FixReportProcess_6", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex)}), 10000);
                        return false;
                    }
                    writeLog(ResManager.loadKDString("报表保存","FixReportProcess_4", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("Olap保存失败","FixReportProcess_7", "epm-eb-formplugin", new Object[0]));
                    throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1","FixReportProcess_8", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex)}));
                } catch (Exception e) {
                    logger.error(e);
                    writeLog(ResManager.loadKDString("报表保存","FixReportProcess_4", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("Olap保存失败","FixReportProcess_7", "epm-eb-formplugin", new Object[0]));
                    throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1","FixReportProcess_8", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(e)}));
                }

            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
        return true;
    }

    /**
     * Turns every leaf value cell into a BGCell keyed by page, area page, row and column members,
     * and collects float rows along the way. Each area's rows are scanned up to its last row,
     * widened to reach cells pending deletion. Non-empty and pending-deletion cells are emitted,
     * validated, and the float layout is stored before the cells go to OLAP. Returns false when
     * validation says not to save.
     */
    public  boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        BigDecimal unit=null;
        if(kd.bos.util.StringUtils.isNotEmpty(dataunit)&&!"0".equals(dataunit)){
            unit=BigDecimal.TEN.pow(Integer.parseInt(dataunit));
        }

        List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
        // For each area start, floatMap maps "rowOffset:rowEndOffset" to the float info's index. A
        // float cell's floatIndex user object is looked up there. Example: float infos at offsets
        // 2:4 and 6:8 give {"2:4" → 0, "6:8" → 1}.
        HashMap<String, Map<String,Integer>> floatMap = new HashMap<>(16);
        for (int i = 0; i < areaRanges.size(); i++) {
            IMultiAreaSetting iMultiAreaSetting = areaRanges.get(i);
            Map<String, Integer> temp = new HashMap<>(16);
            for (int j = 0; j < iMultiAreaSetting.getFloatInfos().size(); j++) {
                MultiAreaSetting.FloatInfo floatInfo = iMultiAreaSetting.getFloatInfos().get(j);
                temp.put(floatInfo.getRow_offset()+":"+floatInfo.getRowEnd_offset(),j);
            }

            floatMap.put(iMultiAreaSetting.getAreaRangeStart(), temp);
        }
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = this.getModelCacheHelper().getDimensionList(datasetId);
        List<String> dimNumbers = dimensions.stream().map(e -> e.getNumber()).collect(Collectors.toList());
        List<BGCell> datas = new LinkedList<>();
        List<BGCell> toResetDatas = new LinkedList<>();
        FixReportProcessValidate.Builder processValidateBulder = new FixReportProcessValidate.Builder(getView(), datas);

        List<FloatRows> floatRowsList=new ArrayList<>(16);
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            List<BGCell> tempCells = new LinkedList<>();
            Map<String, Integer> indexMap = floatMap.get(multiAreaManager.getAreaIndex());
            ISheet sheet = multiAreaManager.getData().getDataSheet();
            int floatOnWhere = multiAreaManager.getFloatonWhere();
            Set<String> toDeleteRowCols = multiAreaManager.getToDeleteData();
            Set<String> updatedData = multiAreaManager.getUpdatedData();

            int realMaxRows=sheet.getRealMaxRows();
            int realMaxCols=sheet.getRealMaxCols();
            // Pending deletions are "row&col" keys and may lie beyond the sheet's current extent,
            // so the loop bounds are widened to reach them. Example: a sheet of 10 rows with a
            // pending "14&3" is scanned to row 14.
            if (toDeleteRowCols != null ) {
                for (String rcs : toDeleteRowCols) {
                    String rc[] = rcs.split("&");
                    int dRow = Integer.parseInt(rc[0]);
                    int dCol = Integer.parseInt(rc[1]);
                    if (dRow > realMaxRows) realMaxRows = dRow;
                    if (dCol > realMaxCols) realMaxCols = dCol;
                }
            }
            // floatIndex persists across rows: a float row whose cells carry no floatIndex reuses
            // the last one found.
            Integer floatIndex=null;
            for (int row = sheet.getValueAreaRowStart(); row <= realMaxRows; row++) {

                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
                if (rowdims == null || rowdims.size() == 0) {
                    continue;
                }
                Map<String, String> updatedDimMembers=new HashMap<>(16);
                Map<String, String> loadedDimMembers=new LinkedHashMap<>(16);
                String dimNumber=null;
                // Only row-floating areas (0) collect float rows. loadedDimMembers maps each float
                // dimension to the member loaded from the database. updatedDimMembers keeps those
                // on rows listed in updatedData whose current number differs, so an extra cell
                // under the old members is queued below.
                if(floatOnWhere==0){
                    List<ECell> rowCells = multiAreaManager.getData().getDataSheet().getRow(row);
                    List<String> tempMember=new ArrayList<>(16);
                    List<String> tempDim=new ArrayList<>(16);
                    boolean isFloatRow=false;
                    for (ECell rowCell : rowCells) {
                        if (rowCell.isFloatCell()){
                            if(rowCell.getUserObject("floatIndex")!=null){
                                floatIndex = indexMap.get(rowCell.getUserObject("floatIndex"));
                            }
                            isFloatRow=true;
                            Object numberLoaded = rowCell.getUserObject("numberLoaded");
                            // dimNumber is assigned only when numberLoaded is present, so a cell
                            // without it adds the previous cell's dimension to tempDim.
                            if (numberLoaded != null&&(dimNumber=(String) rowCell.getUserObject("dimNumber"))!=null) {
                                loadedDimMembers.put(dimNumber, (String) numberLoaded);
                                if(updatedData.contains(String.valueOf(row))){
                                    if (!numberLoaded.equals((String) rowCell.getUserObject("number"))) {
                                        updatedDimMembers.put(dimNumber, (String) numberLoaded);
                                    }
                                }
                            }
                            if((String) rowCell.getUserObject("number")!=null){
                                tempMember.add((String) rowCell.getUserObject("number"));
                                if(StringUtils.isNotEmpty(dimNumber)){
                                    tempDim.add(dimNumber);
                                }
                            }
                        }
                    }
                    // Rows are grouped into one FloatRows per area and float index. The first row
                    // of a pair creates the group and fixes its dimension list.
                    if(tempMember.size()>0&&isFloatRow){
                        boolean isinclude=false;
                        for (FloatRows floatRows : floatRowsList) {
                            if(floatRows.getSeq()==floatIndex&&floatRows.getNumber().equals(multiAreaManager.getAreaIndex())){
                                FloatRows.FloatRow floatRow=new FloatRows.FloatRow();
                                floatRow.setColItems(tempMember);
                                floatRows.getFloatRows().add(floatRow);
                                isinclude=true;
                                break;
                            }
                        }
                        if(!isinclude){
                            FloatRows floatRows = new FloatRows(multiAreaManager.getAreaIndex(), floatIndex, tempDim);
                            FloatRows.FloatRow floatRow=new FloatRows.FloatRow();
                            floatRow.setColItems(tempMember);
                            List<FloatRows.FloatRow> floatRowList = floatRows.getFloatRows();
                            if(floatRowList==null){
                                floatRowList = new ArrayList<>(16);
                                floatRowList.add(floatRow);
                                floatRows.setFloatRows(floatRowList);
                            }else {
                                floatRows.getFloatRows().add(floatRow);
                            }
                            floatRowsList.add(floatRows);
                        }
                    }
                }
                for (int col = sheet.getValueAreaColStart(); col <= realMaxCols; col++) {

                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
                    if (coldims == null || coldims.size() == 0) {
                        continue;
                    }
                    ECell cell = sheet.getECellNotAdd(row, col);
                    // A cell is kept when it has a value or is pending deletion. A
                    // pending-deletion cell is saved with whatever value it now has, which is null
                    // for an emptied or missing cell.
                    boolean isdelete = multiAreaManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
                    if (!isdelete &&(cell == null||cell.getValue()==null)) {//真正为空的单元格
                        continue;
                    }
                    // Property cells show member attributes, not data, and are never saved.
                    if(TemplateHelper.checkPropertyCell(cell)){
                        continue;
                    }
                    // Page members seed the key. The loop below writes the same entries again and
                    // takes the metric's data type when the metric is a page dimension.
                    BGCell data = new BGCell(new HashMap<>(pageViewMemberMap));
                    String metricDataType = null;
                    for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                        if("Metric".equals(pageviewdim.getKey())){
                            metricDataType = getModelCacheHelper().getMember(pageviewdim.getKey(), pageviewdim.getValue().getNumber()).getDatatype();
                        }
                        data.getMemberMap().put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                    }

                    // Area page members are added after the global ones, so an area-level member
                    // replaces a global one for the same dimension.
                    for (Map.Entry<String, PageViewDimMember> areapageviewdim : multiAreaManager.getAreaPageViewDims().entrySet()) {
                        if("Metric".equals(areapageviewdim.getKey())){
                            metricDataType = getModelCacheHelper().getMember(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber()).getDatatype();
                        }
                        data.getMemberMap().put(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber());
                    }

                    // A non-leaf row or column member makes the cell a total that is not saved. A
                    // null row member is allowed only for a pending-deletion cell whose float
                    // dimension has a loaded member, which then stands in. Any other null skips
                    // the cell.
                    boolean isleaf = true;
                    boolean needContinue = false;//加载的维度，可能会删除，不能用
                    String memNumber=null;
                    for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                        CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                        if (cellDimMember == null) {
                            if(isdelete&&(memNumber=loadedDimMembers.get(stringCellDimMemberEntry.getKey()))!=null){

                            }else {
                                needContinue = true;
                                break;
                            }
                        }else {
                            memNumber=cellDimMember.getDimMemberNumber();
                        }
                        if (cellDimMember != null && !cellDimMember.isIsleaf()) {
                            isleaf = false;
                            break;
                        }
                        if(cellDimMember instanceof MetricCellDimMember ) {
                            metricDataType = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
                        }
                        data.getMemberMap().put(stringCellDimMemberEntry.getKey(), memNumber);
                    }
                    if(needContinue) continue;

                    for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                        CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                        if (cellDimMember == null) {
                            needContinue = true;
                            break;
                        }
                        if (!cellDimMember.isIsleaf()) {
                            isleaf = false;
                            break;
                        }
                        if(cellDimMember instanceof MetricCellDimMember ) {
                            metricDataType = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
                        }
                        data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                    }
                    if (needContinue) continue;
                    if (!isleaf) continue;
                    // Currency BigDecimals are scaled back to base units by multiplying by
                    // 10^unit. For example, 12.5 shown in unit 3 is saved as 12500. Long values
                    // and non-currency metrics are saved as shown.
                    Object value = cell!=null?cell.getValue():null;
                    if (value instanceof BigDecimal && kd.bos.util.StringUtils.isNotEmpty(dataunit)&&MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)&&!"0".equals(dataunit)) {
                        if(unit!=null){
                            value=((BigDecimal) value).multiply(unit);
                        }
                    }
                    data.setValue(value);
                    if(cell != null){
                        // The cell's ut user object is sent as the update time.
                        data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                    }
                    datas.add(data);
                    tempCells.add(data);

                    if (updatedDimMembers.size() > 0) {
                        BGCell toResetData = new BGCell(new HashMap<>(data.getMemberMap()));
                        updatedDimMembers.forEach((k, v) -> toResetData.getMemberMap().put(k, v));
                        toResetDatas.add(toResetData);
                    }
                }
                if (loadedDimMembers.size() > 0) {
                    Collection<String> values = loadedDimMembers.values();
                    StringJoiner joiner=new StringJoiner("#");
                    values.forEach(joiner::add);
                }
            }
                // Duplicate checks run only for row-floating areas, and only when
                // isFromItemClickSave is "true".
                if(0 == floatOnWhere && "true".equals(getView().getPageCache().get("isFromItemClickSave"))){
                    FixReportProcessValidate processValidate = processValidateBulder.multiAreaManager(multiAreaManager)
                    .refreshedRows(this.getRefreshedRows())
                    .build();
                    processValidate.validate();
                }
            multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
        }
        // After all areas, the builder over the full cell list handles repeated rows, and its
        // isFromItemClickSave result decides whether saving continues. floatMembers is cached
        // before that decision, so the repeat_confirm "Yes" path in confirmCallBack can store the
        // layout later.
        FixReportProcessValidate validate = processValidateBulder.build();
        validate.joinerRepeatHandler();
        boolean bol = validate.isFromItemClickSave();
        getPageCache().put("floatMembers",SerializationUtils.serializeToBase64(floatRowsList));
        if(!bol){
            return bol;
        }else {
            saveFloatInfo(floatRowsList);
        }

            // Queued old-member cells whose full key already appears among the current cells are
            // dropped, so each key is written once from current data. The rest are appended.
            if(toResetDatas.size()>0){
                Map<String, List<BGCell>> dataMap = datas.stream().collect(Collectors.groupingBy(e -> e.getKey(dimNumbers)));
                toResetDatas.removeIf(e -> dataMap.containsKey(e.getKey(dimNumbers)));
                datas.addAll(toResetDatas);
            }

            if (!datas.isEmpty())
            saveToOlap(datas);

            return true;//保存成功


    }

    /**
     * Upserts the single eb_reportfloatmember row for this report and page-member key. An existing
     * row is updated; otherwise a new one gets creator, date, model and report id. Duplicates are
     * removed first, and for non-toolbar saves earlier rows are merged in front. The list is
     * stored as Base64 Java serialization, the format getFloatMemberInfo reads.
     */
    private void saveFloatInfo(List<FloatRows> floatRowsList) {
        Long taskProId = getCurrentReportId();
        String pageMembersKey = getPageMembersKey();

        QFilter filter=new QFilter("reportid","=",taskProId);
        filter.and(new QFilter("memberkey", "like", pageMembersKey));
        DynamicObject dynamicObject;
        boolean exists = QueryServiceHelper.exists("eb_reportfloatmember", filter.toArray());
        if(exists){
            dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember", "id,creater,createdate,reportid,modifier,modifydate,floatmemberinfo,memberkey", filter.toArray());
        }else {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportfloatmember");
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modelid", getTemplateModel().getModelId());
            dynamicObject.set("reportid", taskProId);
        }


        distinctFloatMember(floatRowsList);
        // Only saves not started from the toolbar merge in the earlier saved rows; see
        // importHandleHistorySortInfo.
        if("false".equals(getPageCache().get("isFromItemClickSave"))){
            importHandleHistorySortInfo(floatRowsList);
        }


        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("floatmemberinfo", SerializationUtils.serializeToBase64(floatRowsList));
        dynamicObject.set("memberkey", pageMembersKey);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 去重
     * @param floatRowsList
     */
    private void distinctFloatMember(List<FloatRows> floatRowsList) {
        // Keeps the last occurrence of each duplicate: when row i equals a later row, row i is
        // removed and the scan resumes at the same index. Example: [A, B, A, C] becomes [B, A, C].
        if(CollectionUtils.isNotEmpty(floatRowsList)) {
            for (FloatRows floatinfo : floatRowsList) {
                List<FloatRows.FloatRow> floatRows = floatinfo.getFloatRows();
                for (int i = 0; i < floatRows.size(); i++) {
                    for (int j = i + 1; j < floatRows.size(); j++) {
                        if (floatRows.get(i).equals(floatRows.get(j))) {
                            floatRows.remove(i);
                            i--;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * For each saved group matching an imported group, saved rows missing from the import are put
     * before the imported rows, and the saved list is changed as well. Example: saved [A, B, C],
     * imported [B, D] gives [A, C, B, D].
     */
    private void importHandleHistorySortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = getFloatMemberInfo();
        if(CollectionUtils.isEmpty(floatMemberInfo)){
            return;
        }
        for (FloatRows historyRow : floatMemberInfo) {
            for (FloatRows floatRow : floatRows) {
                if(historyRow.equals(floatRow)){
                    List<FloatRows.FloatRow> importFloatRow = floatRow.getFloatRows();
                    List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                    historyFloatRow.removeAll(importFloatRow);
                    importFloatRow.addAll(0,historyFloatRow);
                }
            }

        }

    }

    /**
     * Sends the cells to OLAP together with rule context: model, template, current org from
     * current_org, and all dimension members. It then clears every area's pending deletions,
     * caches the manager, logs success and clears cached float data. It returns silently without
     * base info or cells. A failing save throws before pending deletions are cleared, so they stay
     * queued.
     */
    protected void saveToOlap(List<BGCell> datas) {
        BgTemplate templateBaseInfo =getTemplateBaseInfo();
        if (templateBaseInfo == null || datas == null || datas.isEmpty()) {
            return;
        }
        Long modelId = templateBaseInfo.getModelID();
        Long datasetId = templateBaseInfo.getDatasetID();
        Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = templateBaseInfo.getId();

        if(this.logCacheEnabled()){
            this.getPageCache().put("saveDatas", Arrays.toString(datas.toArray()));
        }
        putInSaveDataContext();
        OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId, getSpreadManager().getAlldimensionWithMembers()), new SaveRequest(modelId, datasetId, datas));
        //清除删除数据
        getSpreadManager().getMultiAreaManager().forEach(area -> area.getToDeleteData().clear());

        cacheSpreadManager();
        BgTemplate bgTemplate = getTemplateBaseInfo();
        writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4", "epm-eb-formplugin"), ResManager.loadResFormat("报表%1保存成功", "FixReportProcess_5", "epm-eb-formplugin", bgTemplate == null ? "" : bgTemplate.getName()));
        CacheServiceHelper.clearFloatDataByCache();
    }


    /**
     * 根据Cell获取维度数据：行、列、页面筛选条件
     *
     * @param point  单元格坐标
     * @return 维度数据
     */
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        // point.y is the row and point.x the column. Returns an empty map outside any area or in
        // the header part. Otherwise it collects column members, then row members (null for a
        // missing member), then global page members, then area page members, with later entries
        // replacing earlier ones for the same dimension.
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(point.y, point.x);//获取当前区域信息
        Map<String, String> dimNums = new HashMap<>(16);
        if (areaInfo == null) {
            return dimNums;
        }
        int realRowIndex = areaInfo.getRow_start();
        int readColIndex = areaInfo.getCol_start();
        MultiAreaManager.ValueArea rangeIndexs = areaInfo.getMultiAreaManager().getValueAreaStart();
        if (point.x < rangeIndexs.getData_col_start() || point.y < rangeIndexs.getData_row_start()) {
            return dimNums;
        }
        CellDimMember cellDimMember = null;

        Map<String, CellDimMember> colPartMembs = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(point.x - readColIndex);
        for (String dimNum : areaInfo.getMultiAreaManager().getColpartitionDims()) {
            if (colPartMembs == null) {
                continue;
            }
            cellDimMember = colPartMembs.get(dimNum);
            if (cellDimMember != null) {
                dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
            } else {
                dimNums.put(dimNum, null);
            }
        }
        Map<String, CellDimMember> rowPartMembs = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(point.y - realRowIndex);
        for (String dimNum : areaInfo.getMultiAreaManager().getRowpartitionDims()) {
            if (rowPartMembs == null) {
                continue;
            }
            cellDimMember = rowPartMembs.get(dimNum);
            if (cellDimMember != null) {
                dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
            } else {
                dimNums.put(dimNum, null);
            }
        }
        for (Map.Entry<String, PageViewDimMember> pvMemb : getSpreadManager().getPageViewDims().entrySet()) {
            dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
        }

        for (Map.Entry<String, PageViewDimMember> areaHideDimMemb : areaInfo.getMultiAreaManager().getAreaPageViewDims().entrySet()) {
            dimNums.put(areaHideDimMemb.getKey(), areaHideDimMemb.getValue().getNumber());
        }

        return dimNums;
    }

	/**
	 * 无论是维度成员还是度量维值，都在此方法中实现
	 *
	 * @param args
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {

		// Drop-downs are split by position. At or past the data start in both row and column the
		// list holds the metric's enum values; elsewhere in the area it is a fuzzy member search
		// for a scope cell.
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(args.getR(), args.getC());

		//点击F7的位置不在模版块位置上，不作处理
		if (areaInfo == null) {
			return;
		}

		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();

		//点击的地方在数据区内
		if (args.getR() >= multiAreaManager.getValueAreaStart().getData_row_start()
				&& args.getC() >= multiAreaManager.getValueAreaStart().getData_col_start()) {

			enumValueLookupData(args, multiAreaManager);
		} else {
			//其他地方，需要判断有没有维度成员的f7选择
			memberF7LookupData(args, areaInfo);

		}

	}

	/**
	 * The search size is the requested count end, or 10 when none is given. A size of 50 or more
	 * becomes -1, and then each label shows the name followed by the number, e.g. name N and
	 * number X give "N X".
	 */
	private void memberF7LookupData(LookUpDataArgs args, AreaInfo areaInfo) {

		if (args == null || areaInfo == null) {
			return;
		}

		ECell cell = areaInfo.getMultiAreaManager().getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());

		if (cell == null || cell.getUserObject("scope") == null) {
			return;
		}

		//如果是扩展，默认展示10行
		int size = args.getCountEnd() > 0 ? args.getCountEnd() : 10;

		if (size >= 50) {
			size = -1;
		}

		//取出是行还是列上的什么维度
		IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) cell.getUserObject("scope");

		Integer rangeType = (Integer) cell.getUserObject("rangeType");

		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();

		String dimNumber = dimensionEntry.getDimension().getNumber();

		Long viewId = DimensionViewServiceHelper.getViewId(this.getSpreadManager().getDimemsionViews(), dimNumber,
				multiAreaManager.getAreaIndex());

		//维度关系过滤的成员
		List<String> relationMems = new ArrayList<String>(16);
		// Without relation filtering, relationMems stays an empty list.
		if (checkPageDimNeedRelationFilter(dimNumber)) {
			relationMems = getRowDimRelationMems(dimNumber);
			relationMems = DimensionRelationUtils.mergeNotLeafMember(getModelCacheHelper(), viewId, dimNumber,
					relationMems, false);
		}

		//这里传过去变量，在查询的时候替换。
		Map<String, Map<String, String>> varValues = null;
		if (IDUtils.isNotNull(getTaskProcessId())) {
			varValues = ReportVarUtil.getVarValues(getProcessType(), getTemplateModel().getModelId(), getTaskProcessId(),
					getTemplateModel().getTemplateBaseInfo().getVarBase());
		}

		List<Member> members = areaInfo.getMultiAreaManager().resolveScopeFuzzySearch(dimensionEntry,
				args.getValue().trim(), size, relationMems, varValues);

		// 多级组织体系下，组织的过滤需要特殊处理，以父节点开头的长编码才算，因为查询会把所有相似的也查处了出来
		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
			String orgNumber = getCurrentEntityNumber();
			String orgLongNumber = getCurrentEntityLongNumber();
			if (StringUtils.isNotEmpty(orgNumber) && StringUtils.isNotEmpty(orgLongNumber)) {
				members = members.stream()
						.filter(e -> orgNumber.equals(e.getNumber())
								|| e.getLongNumber() != null && e.getLongNumber().startsWith(orgLongNumber + "!"))
						.collect(Collectors.toList());
			}
		}

		//只能选叶子
		if (rangeType != null && rangeType == 0) {
			// A rangeType of 0 limits results to leaves, matching the leaf-only rule openF7Form
			// applies.
			members = members.stream().filter(e -> e.isLeaf()).collect(Collectors.toList());
		}

		//组装返回结果集

		List<Object> arrs = new ArrayList<Object>(members.size());

		//50条及以上时，名称后附带编码
		int i = 0;
		// Each drop-down item is [position, number, label], with the position counting from 0 in
		// result order.
		for (Member member : members) {
			List<Object> arr = new ArrayList<Object>(16);
			arr.add(i++);
			arr.add(member.getNumber());

			if (size == -1) {
				arr.add(member.getName() + " " + member.getNumber());
			} else {
				arr.add(member.getName());
			}
			arrs.add(arr);

		}
		getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);

	}

	private void enumValueLookupData(LookUpDataArgs args, MultiAreaManager multiAreaManager) {

        /*
         *	给数据区设置下拉选择功能逻辑如下：
         *	1、如果度量在页面维度，就不存在f7选择。如果存在，则从缓存中查询出f7的枚举数据。
         *	2、如果度量在其他位置上
         *		2.1如果f7点击行，则查询f7点击行记录该行描述信息的单元格，遍历度量信息，如果找到度量，则说明点击行是度量信息，否则不处理。
         *		2.2如果f7点击列，则查询f7点击列记录的列信息，也是在该列查询是否存在度量信息，如果存在则查询对应的枚举数据，否则不作处理。
         */

		if (args == null || multiAreaManager == null) {
			return;
		}

		String metricDimMember = null;
		List<CellDimMember> cellDimMembers = null;
		// A page-level metric takes the first metric member from the manager's all-dimension map.
		// The ebSpreadManager field is read directly; spreadF7LookUpData has just loaded it
		// through getSpreadManager().
		PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims()
				.get(SysDimensionEnum.Metric.getNumber());
		if (pageViewDimMember != null) {
			//存在度量在页面的情况，从ebSpreadManager 中取出度量成员。不存在直接跳过
			Set<String> mems = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
			if (mems == null || mems.size() <= 0) {
				return;
			}
			metricDimMember = mems.iterator().next();

		} else {

			//在块上，判断该块有没有度量维度
			PageViewDimMember apvd = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());

			if (apvd != null && apvd.getNumber() != null) {
				metricDimMember = apvd.getNumber();
			} else {

				//在行维度或者列维度可能存在
				int dimMemPos = 0;
				// For a row metric the offset is measured from the data start on row-floating
				// areas and from the area's top otherwise. A negative offset, meaning a click
				// above it, ends the lookup.
				if (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
					//在行维度
					dimMemPos = args.getR() - (multiAreaManager.getFloatonWhere() == 0
							? multiAreaManager.getValueAreaStart().getData_row_start()
							: multiAreaManager.getAreaRange().getY_start());
					if (dimMemPos < 0) {
						return;
					}
					cellDimMembers = multiAreaManager.getRowpartitionDimMems().get(dimMemPos);

				} else if (multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
					//在列维度
					dimMemPos = args.getC() - multiAreaManager.getValueAreaStart().getData_col_start();
					if (dimMemPos < 0) {
						return;
					}
					cellDimMembers = multiAreaManager.getColpartitionDimMems().get(dimMemPos);
				}

				if (cellDimMembers != null) {
					for (CellDimMember cellDimMember : cellDimMembers) {
						if (cellDimMember != null && cellDimMember.isMetric() && cellDimMember.getDimMemberNumber() != null) {
							metricDimMember = cellDimMember.getDimMemberNumber();
							break;
						}
					}
				}

			}
		}
		if (metricDimMember != null) {
			//根据度量维度成员获取枚举值
			Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricDimMember);
			// Enum entries are queried by the metric member's id and ordered by textfield1. Each
			// item is [entryid, enumnumber, enumname]. A metric without entries leaves the cell
			// without a list.
			if (member != null) {
				QFilter filter = new QFilter("id", "=", member.getId());
				DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[]{filter}, "textfield1");
				List<Object> arrs = new ArrayList<Object>(16);
				if (docs == null || docs.size() == 0) {
					return;
				}
				for (DynamicObject doc : docs) {

					List<Object> arr = new ArrayList<Object>(16);
					arr.add(doc.getString("entryid"));
					arr.add(doc.getString("enumnumber"));
					arr.add(doc.getString("enumname"));
					arrs.add(arr);
				}
				getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
			}
		}

	}

	private void initVersion(){
	    // A new global id for each view setup. It is stored so getReportVersion in later requests
	    // and the paste form opened by createForm can read it.
	    version = String.valueOf(DBServiceHelper.genGlobalLongId());
	    getPageCache().put("reportVersion", version);
    }

    public String getReportVersion(){
	    // Prefers the in-memory value, else reads reportVersion back from the cache and keeps it.
	    if(version != null){
	        return version;
        }
        version = getPageCache().get("reportVersion");
	    return version;
    }

	@Override
	public boolean isModified() {
		// True when any area's sheet is marked changed. A view without a manager, and a
		// graph-relation view (its own or its parent's entity is eb_relation_graph), always
		// reports false.
		if (getSpreadManager() == null || getSpreadManager().getMultiAreaManager() == null || isGraphRelation()) {
			return false;
		}
		List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			if (multiAreaManager.getData().getDataSheet().isIsdatachanged()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setModified(boolean modified) {
		// Requires a loaded manager with an area list; sets the same flag on every area's sheet.
		List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			multiAreaManager.getData().getDataSheet().setIsdatachanged(modified);
		}
	}

	/**
	 * 图表关联报表界面，报表数据弹窗界面
	 *
	 * @return true代表图表关联，即：不支持修改，反之支持
	 */
	private boolean isGraphRelation() {
		String entityId = this.getView().getEntityId();
		IFormView parentView = this.getView().getParentView();
		String parentEntityId = parentView != null ? parentView.getEntityId() : "";
		return ("eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId));
	}

	private String getDimByAreaInfo(AreaInfo areaInfo) {
		return getDimByAreaInfo(areaInfo, areaInfo.getRelativerow(), areaInfo.getRelativecol());
	}


	/**
	 * Maps a header position to a dimension number. On row-floating areas the column selects among
	 * row dimensions, with property columns counted by getDimPosMap; otherwise the row selects
	 * among column dimensions.
	 */
	private String getDimByAreaInfo(AreaInfo areaInfo, int relationRow, int relationCol) {
		boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
		String dimnumber = "";
		if (floatonrow) {
			Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getRowpartitionDims(),
					areaInfo.getMultiAreaManager().getDimPropertys());
			dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, relationCol);
		} else {
			Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getColpartitionDims(),
					areaInfo.getMultiAreaManager().getDimPropertys());
			dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, relationRow);
		}
		return dimnumber;
	}

	/**
	 * Each selected row's primary key is parsed as a member id and looked up in the area's
	 * dimension view. A member not found is added as null, keeping one entry per selected row.
	 */
	private List<Member> getMembersFromReturnData(Object returndata, AreaInfo areaInfo) {
		String dimnumber = getDimByAreaInfo(areaInfo);

		ListSelectedRowCollection rows = (ListSelectedRowCollection) returndata;
		List<Member> insertMembers = new ArrayList<Member>(rows.size());
		Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();

		for (int i = 0; i < rows.size(); i++) {
			ListSelectedRow row = rows.get(i);
			Long id = Long.valueOf(row.getPrimaryKeyValue() + "");
			Member member = this.getModelCacheHelper().getMember(dimnumber,
					DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber,
							areaInfo.getMultiAreaManager().getAreaIndex()),
					id);
			insertMembers.add(member);
		}
		return insertMembers;
	}


	protected void showSortMenu(SpreadSelector selector) {
		AreaInfo areaInfo = null;
		// The sort item is removed first. It is added back only when the selection starts and ends
		// in the same area, that area's floatonWhere is not -1, and the selection does not overlap
		// the data range. valueAreaEnd[2] and [3] serve as the data range's last row and column.
		getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
		if (selector == null
				|| getSpreadManager() == null
				|| (areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null
				|| areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
			return;
		}
		if (areaInfo.getMultiAreaManager().getFloatonWhere() == -1) {
			return;
		}

		AreaInfo areaInfoend = getSpreadManager().getAreaInfoByRowCol(selector.getEndRow(), selector.getEndCol());
		if (areaInfoend == null
				|| !areaInfo.getMultiAreaManager().getAreaIndex().equals(areaInfoend.getMultiAreaManager().getAreaIndex())) {
			//跨多个模板不显示
			return;
		}
		MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();
		Integer[] valueAreaEnd = areaInfo.getMultiAreaManager().getValueAreaEnd();
		RangeModel rangeSelect = new RangeModel(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());
		RangeModel valueRange = new RangeModel(valueAreaStart.getData_row_start(), valueAreaEnd[2], valueAreaStart.getData_col_start(), valueAreaEnd[3]);
		//选中数据区不显示
		if (ExcelUtils.isOverlap(rangeSelect, valueRange)) {
			return;
		}

		getspreadContainer().addContextMenuItems("showSortMenu", ResManager.loadKDString("排序",
				"FixReportSortUtils_0", "epm-eb-formplugin", new Object[0]), FixReportSortUtils.getSubMenus(), new ContextMenuWorkArea().setViewport(true));
	}

    /**
     * Writes "dimension: number name" pairs for the clicked cell to the status bar and decides
     * whether "insert float rows" is offered. On a row-floating area, a click in the row-header
     * columns describes that header cell's own member, and a float cell there sets floatDimNumber.
     * Elsewhere the cell's row, column and area page members are listed. Nothing is shown when
     * their count differs from the template's row/column dimension count.
     */
    protected void showDimensionInfoOnBottom(SpreadSelector selector){
        AreaInfo areaInfo = null;
        if(selector==null || getSpreadManager()==null
                || (areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol()))==null
                ||(areaInfo.getRelativerow()<0||areaInfo.getRelativecol()<0)){
            this.setStatusBarContent("", "", "");
            this.getspreadContainer().deleteContextMenuItems(new String[]{"insertFloatRows"});
            return;
        }

        ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
        String dimnumber=null;
        String floatDimNumber = null;
        String propertyName = "";
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        boolean onfloatcell = false;
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        int rowPropetyCount = 0;
        int colPropetyCount = 0;
        //引用数据后计算偏移量
        Map<String,Integer> rowDimIndex;
        Map<String,Integer> colDimIndex;
        rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(),multiAreaManager.getDimPropertys());
        colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColpartitionDims(),multiAreaManager.getDimPropertys());
        if(multiAreaManager!=null && multiAreaManager.getDimPropertys()!=null) {//万一配了属性
            rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
            colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
        }
        if(areaInfo.getMultiAreaManager().getFloatonWhere()==0) {
            // Header columns are the row dimensions plus their property columns. Example: 2 row
            // dimensions with 1 property column make relative columns 0 to 2 header columns.
            if(areaInfo.getRelativecol() < ( areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount))
            {
                cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
                dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex,areaInfo.getRelativecol());
                onfloatcell=true;//是行维度名称区域，则不能按之前的单元格维度成员显示，因为会出现浮动维度
                if(cell!=null && cell.isFloatCell()) {
                    floatDimNumber = dimnumber;
                }
            }
        }else if(areaInfo.getMultiAreaManager().getFloatonWhere()==1) {
            // On column-floating areas the header rows play the same part, but no float dimension
            // is recorded, so no insert item is offered there.
            if (areaInfo.getRelativerow()
                    < (areaInfo.getMultiAreaManager().getColpartitionDims().size()+colPropetyCount)) {
                cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),areaInfo.getRelativecol());
                // 列维度按行排列，按行位置取维度
                dimnumber = TemplateHelper.getDimNumByPos(colDimIndex,areaInfo.getRelativerow());
                onfloatcell=true;
            }
        }
        if(onfloatcell==false) {
            Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
            if (rowMems != null) {
                dimMemberMap.putAll(rowMems);
            }
            Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
            if (colMems != null) {
                dimMemberMap.putAll(colMems);
            }
            Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
            if (pageViewDimMemberMap != null) {
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
                }
            }
            if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
                //非本模板的锚点信息，应该清除底部提示信息
                this.setStatusBarContent("", "", "");
                this.getspreadContainer().deleteContextMenuItems(new String[]{"insertFloatRows"});
                return;
            }
        }
        StringBuilder sb = new StringBuilder();
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        // Written on every click, so the insertFloatRows callback sees the dimension of the most
        // recent click, or none.
        getPageCache().put("floatDimNumber",floatDimNumber);
        if(floatDimNumber!=null) {
            this.getspreadContainer().addContextMenuItems("insertFloatRows", ResManager.loadKDString("插入浮动行", "FixReportProcess_16", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
        }
        if(cell!=null && dimnumber!=null ) {
                //能找到ecell
                Dimension dim = getModelCacheHelper().getDimension(dimnumber);
                if (dim != null) {
                    sb.append(dim.getName()).append("：");
                    // Property cells name the member stored under memnum together with the
                    // property's type name and the cell's value.
                    if (TemplateHelper.checkPropertyCell(cell)) {
                        if (cell.getUserObject() != null && cell.getUserObject().containsKey("typename")) {
                            String cellValue = cell.getValue() == null ? "" : cell.getValue().toString();
                            String property = ResManager.loadResFormat("属性[%1：%2]","FixReportProcess_11","epm-eb-formplugin",new Object[]{cell.getUserObject("typename"), cellValue});
                            Member m = getModelCacheHelper().getMember(dimnumber
                                    , DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex())
                                    , String.valueOf(cell.getUserObject("memnum")));
                            if (m != null) {
                                sb.append(m.getNumber()).append(" ").append(m.getName()).append(" ").append(property).append("，");
                            }
                        }
                    } else {
                        Member m = getModelCacheHelper().getMember(dimnumber
                                , DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex())
                                , String.valueOf(cell.getUserObject("number")));
                        if (m != null) {
                            sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
                        }
                    }
                }
        }else {
            for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
                if (entry.getValue() == null) continue;
                Dimension dim = getModelCacheHelper().getDimension(entry.getKey());
                if (dim != null) {
                    sb.append(dim.getName()).append("：");
                    Member m = getModelCacheHelper().getMember(entry.getKey(), dimensionViews.get(dimnumber), entry.getValue().getDimMemberNumber());
                    if (m != null) {
                        sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
                    }
                }
            }
        }
        if(sb.length()>0) {
            // The separator added after the last pair is cut before the text is shown.
            sb.setLength(sb.length() - 1);
            this.setStatusBarContent("", sb.toString(), "");
        }
    }

    private void refreshSpreadAfterSave(){
        // Rebuilds the view with the current F7 selections as defaults: refreshDefaultDimMember
        // caches them, then afterCreateNewData(null) takes its full-setup path.
        refreshDefaultDimMember();
        afterCreateNewData(null);
    }
    protected void refreshDefaultDimMember(){
        //刷新一下默认维度成员
        Map<String, String> mapping = this.getDimMapping();
        if(mapping==null){
            throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。","FixReportProcess_12","epm-eb-formplugin",new Object[0]));
        }
        Map<String,Long> defaultDimMember = new HashMap<>(16);

        mapping.forEach((f7key,dimnumber)->{
            DynamicObject dynamicObject = (DynamicObject)getModel().getValue(f7key);
            if(dynamicObject != null) {
                defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
            }
            //实体维度的过滤也重新弄下吧
            if(f7key.equals("ebf7_entity")){
                BasedataEdit basedataEdit = (BasedataEdit)(this.getView().getControl(f7key));
                if(basedataEdit !=null && basedataEdit.getQFilter()!=null){
                    Map<String, QFilter> extraQfilter = new HashMap<>(16);
                    extraQfilter.put(SysDimensionEnum.Entity.getNumber(),basedataEdit.getQFilter());
                    this.setExtraQfilter(extraQfilter);
                }
            }
        });
        getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));

    }

	@Override
    public void cellValueUpdate(CellValueEvent cellValueEvent){
        // Edits are cancelled while float members were inserted in this request. Otherwise the
        // metric comes from the page dimension, else from the cell's row or column, and an edit
        // without a metric is left as is. Numeric and date metrics mark the area changed only when
        // the value passes the type check; on approval bills the old and new values are also
        // cached by absolute cell. Invalid enum values are nulled, and valid ones get their
        // original text written back.
        super.cellValueUpdate(cellValueEvent);
        if(floatMembersInserted()){//经过嵌套列计算模板下不支持修改
            cellValueEvent.setCancel(true);
            return;
        }
        AreaInfo areaInfo = cellValueEvent.getAreaInfo();
        String metricMember = null;
        String metricDataType = null;
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if(pageViewDimMember != null){
            Member cacheMember = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), pageViewDimMember.getNumber());
            if(cacheMember != null){
                metricMember = cacheMember.getNumber();
                metricDataType = cacheMember.getDatatype();
            }
        }
        if(metricDataType == null){
            MetricCellDimMember metricCellDimMember = getMetricCellDimMember(areaInfo);
            if(metricCellDimMember == null){
                return;
            }
            metricMember = metricCellDimMember.getDimMemberNumber();
            metricDataType = String.valueOf(metricCellDimMember.getDatatype());
        }
        if (metricDataType == null) {
            return;
        }
        if(MetricDataTypeEnum.RATE.getIndex().equals(metricDataType) || MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)){
            if(checkDataIsDouble(cellValueEvent)){
                areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
                if(isApproveBill()){
                    ECell cell = cellValueEvent.getCell();
                    // Cell coordinates are relative to the area, so the area's start row and
                    // column are added.
                    cacheUpdateMembersKey(areaInfo.getRow_start()+cell.getRow(),
                            areaInfo.getCol_start()+cell.getCol(),
                            cellValueEvent.getOldValue(),
                            cellValueEvent.getNewValue());
                }
            }
        }else if(MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)){
            if(checkDataIsDate(cellValueEvent)){
                areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
                if(isApproveBill()){
                    ECell cell = cellValueEvent.getCell();
                    cacheUpdateMembersKey(areaInfo.getRow_start()+cell.getRow(),
                            areaInfo.getCol_start()+cell.getCol(),
                            cellValueEvent.getOldValue(),
                            cellValueEvent.getNewValue());
                }
            }
        }else if(MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)){
            if(!checkEnumValueIsValid(metricMember, String.valueOf(cellValueEvent.getOriginValue()))){
                cellValueEvent.setSetValueNull(true);
            }else {
                ECell cell = cellValueEvent.getCell();
                //把原始的枚举值写回单元格
                cell.setValue(cellValueEvent.getOriginValue());
            }
        }
    }

    /**
     * 从页面维取度量的数据类型
     */
    private String getMetricDataTypeFromPageView(){
        // Requires the page metric member to exist in the model cache; getMember returning null
        // would throw here.
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if(pageViewDimMember != null){
            return getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),pageViewDimMember.getNumber()).getDatatype();
        }
        return null;
    }

    private MetricCellDimMember getMetricCellDimMember(AreaInfo areaInfo){
        // Returns null only when both relative indexes are negative. Row members take precedence
        // over column members, and the metric entry found is cast to MetricCellDimMember.
        if(areaInfo == null || (areaInfo.getRelativerow()<0 && areaInfo.getRelativecol()<0)){
            return null;
        }
        Map<String, CellDimMember> dimMemberMap = null;
        if(areaInfo.getRelativerow()>=0) {
            dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
            if(dimMemberMap!=null && dimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())){
                return (MetricCellDimMember)dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
            }
        }
        if(areaInfo.getRelativecol() >=0 ){
            dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
            if(dimMemberMap!=null && dimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())){
                return (MetricCellDimMember)dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
            }
        }
        return null;
    }

    /**
     * Runs drill-through through a BgTaskExecutePlugin bound to this view, passing processId and
     * processType in the page cache. Business errors show their own message; any other failure
     * shows a generic "select a valid cell" error.
     */
    public void drillthrough(Object param){
        try {
            IBgTaskExecutePlugin taskPlugin = new BgTaskExecutePlugin();
            taskPlugin.setView(this.getView());
            taskPlugin.initialize();
            taskPlugin.getView().getPageCache().put("processId", getProcessId() + "");
            taskPlugin.getView().getPageCache().put("processType", getProcessType());
            new ShowInfoCommand("drillthrough").execute(taskPlugin);
        }catch (KDBizException e){
            this.getView().showErrorNotification(e.getMessage());
        }catch (Exception e){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择有效的单元格。","FixReportProcess_14","epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * 界面刷新，需要加载数据
     */
    @Override
    public void virtualModelCallBack(Object dataInfo){
        // The refreshInprogress flag drops callbacks that arrive while one is running. It is set
        // only after the payload check and reset in finally, so a failed refresh does not block
        // later ones.
        if ("true".equals(getPageCache().get("refreshInprogress"))){
            // 过滤重复的请求
            return;
        }
        try {
            if(!(dataInfo instanceof LinkedHashMap)){
                return;
            }
            getPageCache().put("refreshInprogress", "true");
            LinkedHashMap map = ((LinkedHashMap) dataInfo);
            LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) map.get("data");
            // The payload's data map supplies topRow, bottomRow, leftCol and rightCol. The raw
            // viewport is cached as the last view area before viewAreaToRefresh narrows it; a null
            // narrowed area means there is nothing to load.
            OlapQuerySync.ViewArea viewArea =
                    new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"),
                            data.get("leftCol"), data.get("rightCol"));
            cacheLastViewArea(viewArea);
            viewArea = viewAreaToRefresh(viewArea);
            if(viewArea!=null&&getSpreadManager()!=null){
                refreshCellData(false, viewArea, false);
                Long taskProId = getProcessId();
                String processType = getProcessType();
                // For report-type processes the attachment tag uses the id in current_report_id
                // instead of the process id.
                if (ProcessTypeEnum.REPORT.getNumber().equals(processType)) {
                    taskProId = IDUtils.toLong(getPageCache().get("current_report_id"));
                }
                if (IDUtils.isNotNull(taskProId)) {
                    String pageMembersKey = getPageMembersKey();
                    //如果临时任务页面任务附件没保存，就这里设置
                    setTaskAttachementTag(taskProId, pageMembersKey);
                }
            }
        }catch (Exception ex){
            logger.error(ex);
            this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
        } finally {
            getPageCache().put("refreshInprogress", "false");
        }
    }

	/**
	 * Builds a dimension-to-members map for one viewport's OLAP query. For each area it takes the
	 * row members of every visible, not-yet-refreshed row with a full set of row dimensions. If
	 * any row qualifies, it adds all of the area's column members and area page members. Returns
	 * null when nothing qualifies or any collected dimension is empty. Dimensions missing from the
	 * viewport are filled from the manager's full member lists.
	 */
	public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {

		FixSpreadManager fixSpreadManager = (FixSpreadManager) this.getSpreadManager();
		List<MultiAreaManager> multiAreaManagers = null;
		if (fixSpreadManager != null && (multiAreaManagers = fixSpreadManager.getMultiAreaManager()) != null){//区域匹配
			Map<String, Set<CellDimMember>> membersWithinView = new HashMap<>(16);

			for(MultiAreaManager multiAreaManager:multiAreaManagers){

				String areaIndex = multiAreaManager.getAreaIndex();
				List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
				List<String> col_dimnums = multiAreaManager.getColpartitionDims();

				List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
				List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
				row_dimnums.forEach(e -> rowdimMems.add(new HashSet<>(16)));
				col_dimnums.forEach(e -> coldimMems.add(new HashSet<>(16)));

				boolean hasRowMembers = false;

				MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
				int row_start = valueAreaStart.getRow_start();
				int relatedRow = -1;

				// row - row_start turns the absolute viewport row into the area's relative row;
				// rows above the area are negative and are skipped.
				for(int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row ++){
					if(getView() != null && getRefreshedRows().contains(row))//跳过已刷新行
						continue;

					if( (relatedRow = row - row_start) >=0){

						List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(relatedRow);
						if(row_dimMembers==null||row_dimMembers.size()==0)
							continue;

						Boolean isFullDim = DimPropertyHelper.isFullDimCells(row_dimnums, row_dimMembers, multiAreaManager.getDimPropertys());
						if(!isFullDim)
							continue;

						//行字典
						int rowDimPos = 0;
						// rowDimPos counts only real members, so the i-th real member goes into
						// the set of the i-th row dimension. Example: [Acct, property, Dept] puts
						// Acct in set 0 and Dept in set 1.
						for(int i=0;i<row_dimMembers.size();i++){
							if(row_dimMembers.get(i) == null||row_dimMembers.get(i).isProperty() )//过滤属性成员
								continue;

							rowdimMems.get(rowDimPos).add(row_dimMembers.get(i));
							rowDimPos ++;
						}

						hasRowMembers = true;
					}
				}

				if(hasRowMembers){
					//行维度成员汇总
					for(int i=0;i<row_dimnums.size();i++){
						Set<CellDimMember> members = membersWithinView.get(row_dimnums.get(i));
						if(members == null){
							members = new HashSet<>(16);
							membersWithinView.put(row_dimnums.get(i), members);
						}
						members.addAll(rowdimMems.get(i));
					}

					//列维度成员汇总
					Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(col_dimnums, multiAreaManager.getDimPropertys());
					for(int i=0;i<col_dimnums.size();i++){
						Set<CellDimMember> members = membersWithinView.get(col_dimnums.get(i));
						if(members == null){
							members = new HashSet<>(16);
							membersWithinView.put(col_dimnums.get(i), members);
						}
						// Column members are read at the dimension's position from getDimPosMap,
						// which accounts for property rows in the column header.
						int colDimPos = dimPosMap.get(col_dimnums.get(i));

						for(List<CellDimMember> m : multiAreaManager.getColpartitionDimMems()){
							if(m==null || m.get(colDimPos)==null) continue;
							if(m.get(colDimPos).isProperty() )//过滤属性成员
								continue;

							members.add(m.get(colDimPos));
						}
					}

					Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
					for(Map.Entry<String, PageViewDimMember> entry:areaPageViewDims.entrySet()){
						Set<CellDimMember> members = membersWithinView.get(entry.getKey());
						if(members == null){
							members = new HashSet<>(16);
							membersWithinView.put(entry.getKey(), members);
						}
						members.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(),multiAreaManager.getAreaIndex()));
					}
				}

				//设置cellDimMember  partition
				for (Set<CellDimMember> cellDimMembers : membersWithinView.values()) {
					cellDimMembers.forEach(e->{
						if (e.getPartition()==null) {
							e.setPartition(areaIndex);
						}
					});
				}
			}

			if(membersWithinView.isEmpty())
				return null;

			for(Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()){
				if(entry.getValue() == null || entry.getValue().isEmpty())
					return null;
			}

			Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
			for(Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()){
				alldimensionWithMembers.put(entry.getKey(), entry.getValue());
			}
			logger.info("spreadManager allDimWithMems: "+SerializationUtils.toJsonString(fixSpreadManager.getAlldimensionWithMembers()));

			//补充视图中未出现的维度成员
			Map<String, Set<String>> alldimensionWithMembers_str = (Map<String,Set<String>>)ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(fixSpreadManager.getAlldimensionWithMembers()));
			for(Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()){
				alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
			}

			logger.info("alldimensionWithMembers: "+SerializationUtils.toJsonString(alldimensionWithMembers));
			return alldimensionWithMembers;
		}

		return null;
	}

	private Set<CellDimMember> toSetCellDimMember(Set<String> origin){
		// Returns null for a null set, which computeIfAbsent treats as no mapping, so that
		// dimension stays absent.
		if(origin!=null){
			Set<CellDimMember> target = new HashSet<>(origin.size());
			origin.forEach(e -> target.add(new CellDimMember(e)));
			return target;
		}
		return null;
	}

	//当前cell对应的全部行列维度成员 【维度键值对】
	public Map<String, String> getMemberMapByCell(String range){

		// Uses the current selection's start cell. Row, column and area page members must cover
		// all of the template's row/column dimensions with no null member, or an empty map is
		// returned. Other dimensions take the first member the manager holds, or an empty string
		// when none, and the result follows the dataset's dimension order.
		Map<String, String> allDimMap = new LinkedHashMap<>(16);

		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);

		if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)
			return allDimMap;

		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
		Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

		if(rowMems != null){
			dimMemberMap.putAll(rowMems);
		}

		Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());

		if(colMems != null){
			dimMemberMap.putAll(colMems);
		}

		for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
			if (entry.getValue()==null) {
				return allDimMap;
			}
		}

		Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();

		if(pageViewDimMemberMap != null){
			for(Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()){
				dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
			}
		}

		if(dimMemberMap.size() != getTemplateModel().getRowcolDims().size() ){
			return allDimMap;
		}

		Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));

		//其余维度取首成员
		Map<String, Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();

		for(Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()){
			String curDim = dimMem.getKey();
			if(rowColDimMap.containsKey(curDim)){
				allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));//维度 : 成员
			} else {
				String curMem = "";
				if(dimMem.getValue() != null && dimMem.getValue().size() > 0){
					curMem = dimMem.getValue().iterator().next();//取首成员
				}

				allDimMap.put(dimMem.getKey(), curMem);//维度 : 成员
			}
		}

		//dataset sort
		Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
		List<Dimension> dimensions = this.getModelCacheHelper().getDimensionList(datasetId);
		List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
		Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);

		return result;
	}

	/**
	 * Marks every data cell whose full member key equals memberskeyStr with a tag and the given
	 * remark, and returns how many cells matched. For each area, every row-member list is paired
	 * with every column-member list of full header height, property rows included. The key is
	 * built with getDimNumbers, and a null result skips the pair. Matching relative positions
	 * become A1 references from the area's absolute start.
	 */
	@Override
	public int refreCellTags(final String memberskeyStr, final String remark, final Boolean isShow){

		Map<String, Integer> dimindexs = this.getDimIndex();
		dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
		List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
		MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
		MembersKey membersKey = new MembersKey();

		List<String> attachementRanges = new ArrayList<>(16);
		Map<String, String> rangesRemarkMap = new HashMap<>(16);

		for(MultiAreaManager multiAreaManager:this.getSpreadManager().getMultiAreaManager()){

			multiAreaManager.getValueAreaStart();

			Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaManager.getAreaRange().toString(), multiAreaManager.getStartpoint());

			List<String> row_dimnums= multiAreaManager.getRowpartitionDims();
			List<String> col_dimnums= multiAreaManager.getColpartitionDims();
			//扩行扩列属性行

			int rowHeadDimsCount = row_dimnums.size();
			int colHeadDimsCount = col_dimnums.size();

			if(multiAreaManager.getDimPropertys() != null){

				//行列属性count
				rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
				colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
			}

			multiAreaManager.getData().getDataSheet();

			int relativecol , relativerow;
			for(int row=0; row<multiAreaManager.getRowpartitionDimMems().size();row++){

				//行浮动时，行号需加上列头占用的行数
				relativerow = multiAreaManager.getFloatonWhere()==1?row + colHeadDimsCount:row;
				List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);

				for(int col=0; col<multiAreaManager.getColpartitionDimMems().size();col++){

					List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);//列字典成员列原始数据

					if(col_dimMembers == null || col_dimMembers.size() == 0)
						continue;
					else if(col_dimMembers.size()!=colHeadDimsCount)
						continue;

					membersKey = new MembersKey();
					String metricType = getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers,multiAreaManager);
					if(metricType == null)
						continue;

					//列浮动时，列号需加上行头占用的列数
					relativecol = multiAreaManager.getFloatonWhere()==0?col + rowHeadDimsCount:col;
					if(selMembersKey.equals(membersKey)){
						String axis = ExcelUtils.xy2Pos(relativecol + dataPoint.x, relativerow + dataPoint.y);
						attachementRanges.add(axis);
						rangesRemarkMap.put(axis, remark);
					} 
				}
			}			
		}

		if(attachementRanges.size() > 0)
			AttachmentHelper.setTaskCellTagsByRange(attachementRanges, isShow, this.spreadContainer);

		if(rangesRemarkMap.size() > 0)
			AttachmentHelper.setCellCommonByRange(rangesRemarkMap, isShow, this.spreadContainer);

		return attachementRanges.size();
	}

	@Override
	public int resetCellTags(List<Map<String, String>> rangeList) {

		// Each entry's key and value are parsed as the two coordinates of one cell; every such
		// cell gets an empty comment and a cleared tag, and the number of cells is returned. A
		// non-numeric entry raises NumberFormatException.
		List<Map<String, Object>> commentList = new ArrayList<>(16);
		List<Map<String, Object>> cellTagList = new ArrayList<>(16);

		for(Map<String, String> rangeMap : rangeList){
			for(Map.Entry<String, String> entry : rangeMap.entrySet()){
				Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), "", false);
				Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), false, 1);

				commentList.add(comment);
				cellTagList.add(cellTag);
			}
		}

		if(cellTagList.size() > 0)
			AttachmentHelper.setTaskCellTagsByRange(cellTagList, this.spreadContainer);

		if(commentList.size() > 0)
			AttachmentHelper.setCellCommonByRange(commentList, this.spreadContainer);
		
		return cellTagList.size();
	}
	
	
	public List<String> getRowDimRelationMems(String dim){//当前行
		// Members of dim allowed by dimension relations, given the view-point and page members and
		// the row members before the selected cell's dimension.
		Map<String, String> dimMemberMap = getBeforeDimRowMemberMapByCell();
		return getDimRelationMems(dim, dimMemberMap);
	}
	
	public Map<String, String> getRowFloatMemberMapByCell(){
		// Keeps only the selected row's members for dimensions that float on that row.
		Map<String, String> dimMap = getRowMemberMapByCell();
		List<String> floatDims = getRowFloatDimByCell();
		
		dimMap = dimMap.entrySet().stream().filter(kv -> floatDims.contains(kv.getKey())).collect(Collectors.toMap(key->key.getKey(), value->value.getValue()));
		return dimMap;
	}

	/**
	 * Starts from the view-point and page dimension members, then adds the selected row's members
	 * in row order, stopping at the selected cell's dimension. Example: row dimensions [Entity,
	 * Account, Project] with the cell on Account add only Entity. Null members are skipped.
	 */
	public Map<String, String> getBeforeDimRowMemberMapByCell(){
		List<String> viewDims = getTemplateModel().getViewpointmembentry().stream()
				.map( pageEntry -> pageEntry.getDimension().getNumber())
				.collect(Collectors.toList());

		List<String> pageDims = getTemplateModel().getPagemembentry().stream()
				.map( pageEntry -> pageEntry.getDimension().getNumber())
				.collect(Collectors.toList());

		viewDims.addAll(pageDims);

		Map<String, String> dimMap = getSpreadManager().getPageViewDims().entrySet().stream()
				.filter(kvEntry -> viewDims.contains(kvEntry.getKey()))
				.collect(Collectors.toMap(key->key.getKey(), value->value.getValue().getNumber()));

		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);

		if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)
			return dimMap;

		String dim = getDimByAreaInfo(areaInfo);
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		Map<String, CellDimMember> rowMems = multiAreaManager.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

		for(Map.Entry<String, CellDimMember> entry : rowMems.entrySet()){
			if(dim.equals(entry.getKey()))
				break;

			if(entry.getValue()!=null)
				dimMap.put(entry.getKey(), entry.getValue().getDimMemberNumber());
		}

		return dimMap;
	}


	
	public Map<String, String> getRowMemberMapByCell(){
		Map<String, String> dimMap = new LinkedHashMap<>(16);

		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);

		if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)
			return dimMap;

		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
		Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

		if(rowMems != null){
			dimMemberMap.putAll(rowMems);
		}
		
		// Null members become empty strings because Collectors.toMap rejects null values.
		dimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key->key.getKey(), value->value.getValue()==null?"":value.getValue().getDimMemberNumber()));
		return dimMap;
	}
	
	
	public List<String> getRowFloatDimByCell(){
		// Float dimensions of the selected row, in the order their cells appear.
		List<String> dimList = new ArrayList<>(16);
		Map<String, ECell> dimCellMap = getRowFloatDimCellByCell();
		if(dimCellMap == null || dimCellMap.size() == 0 )
			return dimList;
		dimList = dimCellMap.keySet().stream().collect(Collectors.toList());
		return dimList;
	}
	
	
	public Map<String, ECell> getRowFloatDimCellByCell(){
		
		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		
		return  getRowFloatDimCellByCell(row, col);
	}


	/**
	 * Collects every float cell of the given cell's area row, keyed by dimension; a later cell for
	 * the same dimension replaces an earlier one.
	 */
	public Map<String, ECell> getRowFloatDimCellByCell(int row, int col){
		
		Map<String, ECell> dimCellMap = new LinkedHashMap<>(16);
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);

		if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)
			return dimCellMap;

		List<ECell> rowCells = areaInfo.getMultiAreaManager().getData().getDataSheet().getRow(areaInfo.getRelativerow());
		
		String dimNum = "";
		for(ECell rowCell : rowCells){
			if(rowCell != null && rowCell.isFloatCell()){
				dimNum = getDimByAreaInfo(areaInfo, rowCell.getRow(), rowCell.getCol());
				dimCellMap.put(dimNum, rowCell);
			} 
		}

		return dimCellMap;
	}

    /**
     * 更新维度属性显示名称
     */
    public void resetDimPropertyName() {
        // Reloads each area's property definitions, pushes refreshed property texts in the current
        // display type to the spread, and recaches the template. Area settings and area managers
        // are paired by list index, so both lists must be in the same order. Any failure only
        // shows a tip.
        try {
            ITemplateModel templateModel = getTemplateModel();
            // 1. 更新模板中属性列的值
            for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
                IMultiAreaSetting multiAreaSetting = templateModel.getAreaRanges().get(i);
                MultiAreaManager areaManager = getSpreadManager().getMultiAreaManager().get(i);
                Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper.reloadHeadDimensionPropertys(templateModel.getModelId(),
                        multiAreaSetting.getDimPropertys());
                multiAreaSetting.setDimPropertys(newPropertyMap);
                List<List<ECell>> ecellLists = areaManager.getData().getDataSheet().getTable();
                if (ecellLists != null && ecellLists.size() != 0) {
                    List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists, templateModel.getModelId(),
                            getMemberDisplayType());
                    if (!updateECells.isEmpty()) {
                        // The start point "x:y" holds offsets added to the area range start to get
                        // the absolute origin. For example, range start (2, 5) with start point
                        // "1:3" gives (3, 8).
                        String[] startPointSplit = areaManager.getStartpoint().split(":");
                        Point startPoint = new Point(areaManager.getAreaRange().getX_start() + Integer.parseInt(startPointSplit[0]),
                                areaManager.getAreaRange().getY_start() + Integer.parseInt(startPointSplit[1]));
                        updateECells = FixTemplateProcessHelper.getRealECells(updateECells, startPoint);
                        // 更新Spread中的数据
                        ISpreadContainer spreadContainer = getspreadContainer();
                        spreadContainer.updateCellValue2(updateECells);
                    }
                }
            }
            // 2. 更新模板缓存
            cacheTemplateModel();
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败！", "FixReportProcess_15", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 通过单元格获取维度->成员的隐射，包括行列的维度成员
     *
     * @param row
     * @param col
     * @return map(key：维度编码， value：成员编码)
     */
    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        // Same key building as the selection-based overload, but for a given cell, and a null
        // member becomes an empty string instead of ending the lookup.
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return allDimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        /**
         * 获取行维度成员
         */
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        /**
         * 获取列维度成员
         */
        Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        if (colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        // 获取页签维度成员
        Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if (pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
            }
        }
        if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
            return allDimMap;
        }
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(
                key -> key.getKey(), value -> {
                    CellDimMember cellDimMember = value.getValue();
                    if (cellDimMember == null)
                        return "";
                    return cellDimMember.getDimMemberNumber();
                }
        ));
        Map<String, Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if (rowColDimMap.containsKey(curDim)) {
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            } else {
                String curMem = "";
                if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }

        }
        /**
         * 根据数据集对维度进行排序
         */
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());

        Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);

        return result;

    }

    /**
     * 自定义F7，多选状态回填维度成员
     *
     * @param formView         视图
     * @param dimNumber        维度编码
     * @param qFilters         过滤条件
     * @param selectedIds       选中的成员id
     * @param closeCallBack    回调函数
     * @param filters          维度成员的范围过滤
     * @param viewId           维度view的id
     * @param isOnlyLeaf       是否仅能选择叶子节点
     */
    public void mulCustomF7(IFormView formView, String dimNumber, List<QFilter> qFilters, Set<Long> selectedIds, CloseCallBack closeCallBack, List<String> filters, Long viewId, boolean isOnlyLeaf) {
        // The biz model comes from the template, or from the dataset when the template has none.
        // Candidate numbers become member ids for the selectable range, and extra filters are
        // added. The F7 opens only if backFloatF7Scopes agrees, which this class always does.
        Long modelId = getTemplateModel().getTemplateBaseInfo().getModelID();
        Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        Long dataModelId = getTemplateModel().getTemplateBaseInfo().getBizModel();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId
                , NewF7Utils.getDimension(modelId, dimNumber)
                , ListSelectedRow.class.getName());
        f7Param.setDatasetId(dataSetId);
        if (IDUtils.isNull(dataModelId)) {
            dataModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
        }
        f7Param.setBusModelId(dataModelId);
        f7Param.setSelectIds(selectedIds);
        f7Param.setViewId(viewId);
        f7Param.setOnlySelLeaf(isOnlyLeaf);
        // 维度成员范围过滤
        f7Param.setSelectRangeIds(NewF7Utils.transMemberNumber(dimNumber, filters, getModelCacheHelper()));
        if (qFilters != null) {
            f7Param.addCustomFilter(qFilters);
        }
        boolean isOpenF7 = backFloatF7Scopes(dimNumber, f7Param, selectedIds);
        if (isOpenF7) {
            NewF7Utils.openF7(formView, f7Param, closeCallBack);
        }
    }

    /**
     * 重新生成spread每行每列显示的维度成员
     *
     * @param memberDisplayType
     */
    @Override
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
        // Rewrites row-header texts of row-floating areas in the given display type; other areas
        // and column headers are left alone. Example for number 1001, name Cash and a blank simple
        // name: NUMBER shows 1001, NAMEANDNUMBER shows Cash:1001, SIMPLENAME shows Cash, because a
        // blank simple name falls back to the full name.
        FixSpreadManager spreadManager = (FixSpreadManager) getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<ECell> eCells = new LinkedList<>();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            // 仅处理 floatonWhere 为 0 的区域
            if (multiAreaManager.getFloatonWhere() == 0) {
                //获取数据区域起始坐标
                MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
                int rowStart = valueArea.getRow_start();
                int colStart = valueArea.getCol_start();
                List<String> rowDims = multiAreaManager.getRowpartitionDims();
                List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
                //获取维度->列号索引的映射
                Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(), multiAreaManager.getDimPropertys());
                int index = 0;
                for (int i = 0; i < rowDims.size(); i++) {
                    String dimNumber = rowDims.get(i);
                    // 获取维度在行维度成员集合中的索引
                    int colPos = rowDimIndex.get(dimNumber);
                    // 遍历每行维度成员集合，获取到对应的cell
                    index = 0;
                    // index counts every row list, null ones included, so each text lands on its
                    // own row even when earlier rows have no members.
                    for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
                        if (oneRowDimMembers == null) {
                            index++;
                            continue;
                        }
                        CellDimMember cellDimMember = oneRowDimMembers.get(colPos);
                        if (cellDimMember == null) {
                            index++;
                            continue;
                        }
                        String memNumber = cellDimMember.getDimMemberNumber();
                        ECell c = new ECell();
                        c.setRowAndCol(rowStart + index, colStart + colPos);
                        // A member missing from the cache leaves the cell's value unset, and the
                        // cell is still sent.
                        Member member = modelCacheHelper.getMember(dimNumber, memNumber);
                        if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
                            c.setValue(memNumber);
                        } else if (member != null) {
                            String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                            if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType) {
                                c.setValue(member.getName() + ":" + cellDimMember.getDimMemberNumber());
                            } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
                                c.setValue(simpleName + ":" + cellDimMember.getDimMemberNumber());
                            } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
                                c.setValue(simpleName);
                            } else {
                                c.setValue(member.getName());
                            }
                        }
                        eCells.add(c);
                        index++;
                    }
                }
            }
        }
        if (eCells.size() > 0) {
            getspreadContainer().updateCellValue2(eCells);
        }
    }

    /**
     * 期间分摊展开-平均分摊
     *
     * @param args
     */
    @Override
    public void periodDistributionAverage(Object args) {
        super.periodDistributionAverage(args);
        // Delegates to periodDistribution after the base handling.
        this.periodDistribution(PeriodDistributionCommand.TypeEnum.average);
    }

    /**
     * 期间分摊展开-比例分摊
     *
     * @param args
     */
    @Override
    public void periodDistributionRate(Object args) {
        super.periodDistributionRate(args);
        this.periodDistribution(PeriodDistributionCommand.TypeEnum.rate);
    }

    /**
     * 期间分摊展开
     *
     * @param averageOrRate
     */
    private void periodDistribution(PeriodDistributionCommand.TypeEnum averageOrRate) {
        // Refuses to run when the task cached under current_task is closed, or when the report has
        // unsaved edits, so distribution always works on saved data.
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong( getPageCache().get("current_task")))) {
            getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (this.isModified()) {
            getView().showErrorNotification(ResManager.loadKDString("执行期间分解前请先保存。", "PeriodDistributionCommand_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        new PeriodDistributionCommand(averageOrRate).execute(this);
    }

    /**
     * 插行
     *
     * @param param
     */
    public void insertFloatRows(Object param) {
        // Opens the modal row-count dialog. Its insertFloatRows close callback goes to the parent
        // plugin or to the view's first plugin.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_insertfloatrows");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormPlugin callBackPlugin = this.parentPlugin != null ? this.parentPlugin :
                this.getView().getService(FormViewPluginProxy.class).getPlugIns().get(0);
        formShowParameter.setCloseCallBack(new CloseCallBack(callBackPlugin, "insertFloatRows"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 调整
     *
     * @param param
     */
    public void openAdjustmementPage(Object param) {
        try {
            this.showAdjustTrialPage(true, false);
        } catch (Exception exp) {
            // On any failure CommonUtils.unlock is called on dLockList before the error is wrapped
            // as a system KDException.
            CommonUtils.unlock(this.dLockList);
            this.logger.error("FixReportProcess.openAdjustmementPage error:", exp);
            throw new KDException(exp, BosErrorCode.systemError, new Object[]{exp.getMessage()});
        }
    }

    /**
     * 升序排序
     *
     * @param param
     */
    public void orderByAsc(Object param) {
        // Builds one non-custom rule per selected header dimension, indexed in selection order,
        // stores them for the area in place of its earlier rules, and refreshes. orderByDesc
        // differs only in the first constructor argument, "1" instead of "0".
        Map<String, Object> sortMap = getSortDimnumber(false);
        String sortInfo = this.getPageCache().get(this.getSortInfoKey());
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List) sortMap.get("dimList");
            String areaIndex = (String) sortMap.get("areaIndex");
            if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                List<FixReportSortDiminfoDto> sortDtoList = new ArrayList(dimList.size());

                for (int i = 0; i < dimList.size(); ++i) {
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("0", "0", i, dimList.get(i), false);
                    sortDtoList.add(temp);
                }

                Map<String, List<FixReportSortDiminfoDto>> map;
                if (StringUtils.isNotEmpty(sortInfo)) {
                    map = SerializationUtils.fromJsonString(sortInfo, Map.class);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
                } else {
                    map = new HashMap(16);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
                }

                this.refreshBySortChange();
            }
        }

    }

    /**
     * 根据选中单元格获取区域索引和待排序的维度
     */
    private Map<String, Object> getSortDimnumber(boolean isCustom) {
        // In custom mode every header dimension of the area is offered; otherwise only the
        // dimensions of existing cells in the selected header span. A selection outside the header
        // still gives a two-entry map with an empty list, so callers check the list.
        SpreadSelector spreadSelector = this.getSpreadSelector();
        AreaInfo areaInfo = null;
        if (spreadSelector != null && this.getSpreadManager() != null) {
            areaInfo = this.getSpreadManager().getAreaInfoByRowCol(spreadSelector.getStartRow(), spreadSelector.getStartCol());
            if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
                return null;
            }
            List<String> sortDimnumberList = new ArrayList(16);
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            int rowPropetyCount = 0;
            int colPropetyCount = 0;
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(), multiAreaManager.getDimPropertys());
            Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColpartitionDims(), multiAreaManager.getDimPropertys());
            if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
                rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
                colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
            }

            if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {
                if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
                    if (isCustom) {
                        sortDimnumberList.addAll(rowDimIndex.keySet());
                    } else {
                        // The selected span is walked cell by cell. For example, three selected
                        // columns check relative columns c, c+1 and c+2.
                        int selectColCount = spreadSelector.getEndCol() - spreadSelector.getStartCol();
                        if (selectColCount >= 0) {
                            for (int i = 0; i <= selectColCount; ++i) {
                                ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
                                if (cell != null) {
                                    String dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol() + i);
                                    sortDimnumberList.add(dimnumber);
                                }
                            }
                        }
                    }
                }
            } else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1 && areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
                if (isCustom) {
                    sortDimnumberList.addAll(colDimIndex.keySet());
                } else {
                    int selectrowCount = spreadSelector.getEndRow() - spreadSelector.getStartRow();
                    if (selectrowCount >= 0) {
                        for (int i = 0; i <= selectrowCount; ++i) {
                            ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
                            if (cell != null) {
                                String dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow() + i);
                                sortDimnumberList.add(dimnumber);
                            }
                        }
                    }
                }
            }

            Map<String, Object> sortMap = new HashMap(2);
            sortMap.put("areaIndex", areaInfo.getMultiAreaManager().getAreaIndex());
            sortMap.put("dimList", sortDimnumberList);
            return sortMap;
        } else {
            return null;
        }
    }

    /**
     * 排序
     *
     * @param param
     */
    public void orderByCustom(Object param) {
        // Opens the custom sort form with the area's earlier custom rules, sorted by index, as
        // historyInfo. Rules from the ascending/descending buttons carry custom false and are not
        // passed. The result comes back through the customSort callback.
        Map<String, Object> sortMap = this.getSortDimnumber(true);
        if (sortMap != null && sortMap.size() == 2) {
            FormShowParameter form = new FormShowParameter();
            form.setFormId("eb_report_customsort");
            form.getOpenStyle().setShowType(ShowType.Floating);
            IFormPlugin callBackPlugin = this.parentPlugin != null ? this.parentPlugin :
                    this.getView().getService(FormViewPluginProxy.class).getPlugIns().get(0);
            CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin, "customSort");
            form.setCloseCallBack(closeCallBack);
            String historyInfo = this.getPageCache().get(this.getSortInfoKey());
            if (StringUtils.isNotEmpty(historyInfo)) {
                Map<String, List<Map<String, Object>>> sortInfoMap = SerializationUtils.fromJsonString(historyInfo, Map.class);
                List<Map<String, Object>> sortInfo = (List) sortInfoMap.get(sortMap.get("areaIndex"));
                if (CollectionUtils.isNotEmpty(sortInfo)) {
                    List<Map<String, Object>> temp = new ArrayList(sortInfo.size());

                    for (Map<String, Object> map : sortInfo) {
                        if (map.containsKey("custom") && (Boolean) map.get("custom")) {
                            temp.add(map);
                        }
                    }

                    if (temp.size() > 0) {
                        temp.sort((a, b) -> {
                            return Integer.compare((Integer) a.get("index"), (Integer) b.get("index"));
                        });
                        form.setCustomParam("historyInfo", SerializationUtils.toJsonString(temp));
                    }
                }
            }

            form.setCustomParam("sortMap", SerializationUtils.toJsonString(sortMap));
            form.setCustomParam("modelid", this.getTemplateModel().getModelId());
            form.setCaption(ResManager.loadKDString("排序设置", "FixReportProcess_32", "epm-eb-formplugin", new Object[0]));
            this.getView().showForm(form);
        }

    }

    /**
     * 降序排序
     */
    public void orderByDesc(Object param) {
        Map<String, Object> sortMap = getSortDimnumber(false);
        String sortInfo = this.getPageCache().get(getSortInfoKey());
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List<String>) sortMap.get("dimList");
            String areaIndex = (String) sortMap.get("areaIndex");
            if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
                for (int i = 0; i < dimList.size(); i++) {
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("1", "0", i, dimList.get(i), false);
                    sortDtoList.add(temp);
                }
                if (StringUtils.isNotEmpty(sortInfo)) {
                    Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                } else {
                    Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                }
                refreshBySortChange();
            }
        }
    }

    /**
     * 打开调整分解记录页面
     */
    public void openAdjuestmementLogPage(Object param) {
        // Opens the record view, which skips the workflow, view, relation and lock checks.
        showAdjustTrialPage(true, true);
    }

    /**
     * 弹出调整分解建议页面
     *
     * @param isExecCheck 是否执行调整分解校验
     */
    protected void showAdjustTrialPage(boolean isExecCheck, boolean isRecord) {
        //校验流程
        if (!isRecord && CommonUtils.checkWorkFlowHandler(UserUtils.getUserId(), getView(), this::tip, new Fn().ADJUST_CHECK_MSG.get(13))) {
            return;
        }
        // Record mode skips the workflow, view-permission, relation and lock checks. In adjust
        // mode any problem collected in checkMap leads to a confirm box answered as
        // adjustAndDecomposeConfirm. Otherwise parameters cached under tmp_form_show_parameter are
        // merged in and the page opens, unless in record mode there are problems and the cached
        // parameters carry the record flag.
        Long modelId = getTemplateModel().getModelId();
        //判断维度视图
        if (!isRecord && CommonUtils.checkDimensionViewIsAllowAdjust(modelId, getSpreadManager().getDimemsionViews(), this::tip, new Fn().ADJUST_CHECK_MSG.get(15))) {
            return;
        }
        QFilter modelFilter = new QFilter("model", "=", modelId);
        FormShowParameter parameter = new FormShowParameter();
        if (isExecCheck) {
            //加上固定的动态维用户
            CommonUtils.loadDynamicDimenData(parameter, modelId, getTemplateBaseInfo());
            //校验是否存在叶子权控（按表格里有单元格）
            loadTableData(parameter, modelFilter, isRecord);
        }
        if (!checkMap.isEmpty() && isExecCheck && !isRecord) {
            String tipMsg = CommonUtils.dealTipMsg(checkMap, null);
            getView().showConfirm(
                    tipMsg,
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("adjustAndDecomposeConfirm")
            );
        } else {
            String cacheParam = this.getPageCache().get("tmp_form_show_parameter");
            boolean recordFlag = false;
            if (StringUtils.isNotBlank(cacheParam)) {
                Map<String, Object> customParams = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(cacheParam);
                recordFlag = CommonUtils.checkRecordFlag(customParams);
                parameter.getCustomParams().putAll(customParams);
                this.getPageCache().remove("tmp_form_show_parameter");
            }
            if (!checkMap.isEmpty() && isRecord && recordFlag) {
                tip(CommonUtils.dealTipMsg(checkMap, CommonUtils.getNoRecordCn()));
                return;
            }
            visitNewPage(parameter, isRecord, this.parentPlugin == null ? this : this.parentPlugin);
        }
    }

    /**
     * 表格预览调整分录表数据
     *
     * @param parameter   传参类
     * @param modelFilter 具体模型
     */
    private void loadTableData(FormShowParameter parameter, QFilter modelFilter, boolean isRecord) {
        // Walks every cell of the selection. Cells outside an area, without row or column
        // dimensions or members, with missing dimension data, or with non-leaf members are
        // skipped, each skip recorded as a check result. Remaining cells contribute default values
        // and their area's row and column dimensions. Locks are then tried on the selected
        // dimensions, and the page parameters are built.
        checkMap.clear();
        UserUtils.getUserId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getSpreadManager().getModelobj().getId();
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }
        List<Integer> hashcodeList = AdjustUtil.loadHashcodeList(modelId, bizModelId, datasetId, AadType.ADJUST);
        getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension -> {
            dimenEntityName.put(dimension.getNumber(), dimension.getMemberModel());
            dimenCnName.put(dimension.getNumber(), dimension.getName());
        });
        List<LinkedHashMap<String, Object>> dynamicObjectCollection = new ArrayList<>();
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();

        List<Map<String, String>> selectedDimensions = new ArrayList<>();
        List<Map<String, String>> selectedDimensionsMulti = new ArrayList<>();

        //校验关联关系
        if (!isRecord && CommonUtils.checkRelationShip(datasetId, getSpreadSelector(), getModelCacheHelper(), this)) {
            return;
        }
        Set<String> rowSet = new LinkedHashSet<>(10);
        Set<String> colSet = new LinkedHashSet<>(10);
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(i, j);
                indexName = BasedataUtil.loadIndexName(j, i);
                if(areaInfo == null || areaInfo.getMultiAreaManager() == null) {
                    putCheckResult(new Fn().ADJUST_CHECK_MSG.get(19));
                    continue;
                }
                List<String> rowpartitionDims = areaInfo.getMultiAreaManager().getRowpartitionDims();
                if(rowpartitionDims == null || rowpartitionDims.size() == 0) {
                    putCheckResult(ResManager.loadKDString("缺少行维数据", "FixReportProcess_18", "epm-eb-formplugin"));
                    continue;
                }

                List<String> colpartitionDims = areaInfo.getMultiAreaManager().getColpartitionDims();
                if(colpartitionDims == null || colpartitionDims.size() == 0) {
                    putCheckResult(ResManager.loadKDString("缺少列维数据", "FixReportProcess_17", "epm-eb-formplugin"));
                    continue;
                }

                Map<String, CellDimMember> memsByRow = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                Map<String, CellDimMember> memsByCol = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
                if(memsByRow == null || memsByCol == null) {
                    putCheckResult(new Fn().ADJUST_CHECK_MSG.get(19));
                    continue;
                }

                //按单元格维度获取数据-缓存
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                //不存在的组织、币别等项目跳过，此处要校验是否所有维度都有
                if(CommonUtils.checkDimDatas(isRecord, modelCacheHelper,
                        bizModelId, datasetId, hashcodeList, dimenData,
                        getPageCache(), trailCache, dimenCnName, dimenEntityName, this::putCheckResult)) {
                    continue;
                }
                //检查维度成员是否是叶子成员
                Map<String, String> dimenDataMulti = new HashMap<>(16);
                Object[] value = {BigDecimal.valueOf(0L)};
                if(CommonUtils.checkDimsLeafAndLoadValue(isRecord, modelCacheHelper, datasetId, dimenData, dimenDataMulti, value,
                        leafDimenNames, trailCache, this::putCheckResult, this::checkAllowLeaf, getSpreadManager(), getView())) {
                    continue;
                }

                rowSet.addAll(rowpartitionDims);
                colSet.addAll(colpartitionDims);


                CommonUtils.dealDefaultValue(dynamicObjectCollection, selectedDimensions, selectedDimensionsMulti, dimenData, dimenDataMulti, value, getDataUnit(), modelCacheHelper);
            }
        }
        Map<String, List<String>> rowAndCol = new HashMap<>();
        CommonUtils.transDimCollectionLowerCase(rowSet, rowAndCol, "rows");
        CommonUtils.transDimCollectionLowerCase(colSet, rowAndCol, "cols");
        if (!isRecord && CommonUtils.trylocks(modelId, selectedDimensions, this::putCheckResult, this::addLockKey)) {
            return;
        }
        CommonUtils.dealAdjustParameter(getPageCache(), parameter, dynamicObjectCollection, selectedDimensions, selectedDimensionsMulti, rowAndCol, dimenCnName, dimenEntityName, getDataUnit());
    }

    /**
     * 获取当前单元格维度信息（缓存）
     * @param datasetId
     * @param i
     * @param j
     * @return
     */
    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        // Cached per dataset, concatenated page member numbers and cell position. For example,
        // dataset 7, page members A and B, row 3 and column 4 give "7_AB_3_4". An empty cached map
        // is loaded again.
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = (Map) cacheDimenData.get(join);
        if(dimenData == null || dimenData.size() == 0) {
            dimenData = CommonUtils.loadDimenDataByCell(i, j, this);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // repeat_confirm Cancel restores the area styles saved under areaStyleListCacheKey and
        // drops the cached float layout. Yes stores that layout and saves the cells cached under
        // repeat_cells_CacheKey. confirmSort Yes saves through the base class before refreshing;
        // No clears the modified flag and refreshes.
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("FixReportProcess.confirmCallBack {}", key);
        if (key.equals("adjustAndDecomposeConfirm")) {
            CommonUtils.checkConfirmCallBack(messageBoxClosedEvent, getPageCache(), this);
            return;
        }
        if ("repeat_confirm".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (result.getValue() == MessageBoxResult.Cancel.getValue()) {
                String areaStyleListStr = this.getView().getPageCache().get("areaStyleListCacheKey");
                if (StringUtils.isEmpty(areaStyleListStr)) {
                    return;
                }
                List<AreasStyle> areasStyleList = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(areaStyleListStr);
                this.getView().getPageCache().remove("areaStyleListCacheKey");
                spreadContainer.setCellStyle(areasStyleList);
                this.getPageCache().remove("floatMembers");
            } else if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                String floatMembers = this.getPageCache().get("floatMembers");
                if (StringUtils.isNotEmpty(floatMembers)) {
                    List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatMembers);
                    saveFloatInfo(floatRows);
                }
                confirmSave();
            }
            return;
        }
        if ("confirmSort".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                super.saveReportData();
                refreshSpreadView();
            } else {
                setModified(false);
                refreshSpreadView();
            }

        }

    }

    private void confirmSave() {
        // Saves the cells the duplicate check cached, then rebuilds the view. Any failure is
        // logged and rethrown as KDBizException, and the view is not rebuilt.
        List<BGCell> datas = (List<BGCell>) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get("repeat_cells_CacheKey"));
        try {
            saveToOlap(datas);
        } catch (Exception e) {
            logger.error(e);
            writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4", "epm-eb-formplugin"), ResManager.loadKDString("Olap保存失败", "FixReportProcess_7", "epm-eb-formplugin"));
            throw new KDBizException(
                    ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", ThrowableHelper.getMessage(e)));
        }

        refreshSpreadAfterSave();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin"));
    }

    /**
     * Expects {cell: {r, c, v}} with a non-blank value, inside an area whose scope cell's
     * dimension has a default parent. It prepares one paste entry at that position with deal 1 and
     * the existence check result, then opens the float paste form. A failure building or showing
     * the form becomes an error notification.
     */
    public void quickAddNew(Object param) {
        if (!(param instanceof Map)) {
            return;
        }
        if (!(((Map) param).get("cell") instanceof Map)) {
            return;
        }
        Map cell = (Map) ((Map) param).get("cell");
        Integer r = (Integer) cell.get("r");
        Integer c = (Integer) cell.get("c");
        Object v = cell.get("v");
        if (r == null || c == null || v == null || StringUtils.isEmpty(String.valueOf(v).trim())) {
            return;
        }
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(r, c);
        if(areaInfo == null) return;
        ECell scopeCell = areaInfo.getMultiAreaManager()
                .getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (scopeCell == null) return;
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject("scope");
        IDimension dimension = dimensionEntry.getDimension();
        String parentNum = dimensionEntry.getDefaultParentNum();

        if (dimension == null || parentNum == null) return;

        String dimNumber = dimension.getNumber();
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        Long viewId = DimensionViewServiceHelper.getViewId(
                dimensionViews,
                dimNumber,
                areaInfo.getMultiAreaManager().getAreaIndex()
        );
        FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
        floatPasteInfo.setDimNumber(dimNumber);
        floatPasteInfo.setViewId(viewId);
        // Point(c, r) puts the column in x and the row in y, which floatPasteUpdate reads back as
        // point.y for the row.
        floatPasteInfo.setPosition(new Point(c, r).toString());
        floatPasteInfo.setPasteValue(String.valueOf(v));
        floatPasteInfo.setParentNumber(parentNum);

        // 检测存不存在
        int isExist = checkIsExistProperty(v, parentNum, dimNumber);
        floatPasteInfo.setCheckResult(isExist);
        floatPasteInfo.setDeal(1);
        floatPasteInfo.setAreaIndex(areaInfo.getMultiAreaManager().getAreaIndex());
        List<FloatPasteInfo> floatPasteInfos = Lists.newArrayList(floatPasteInfo);
        FloatPasteCheckPlugin floatPasteCheckPlugin = new FloatPasteCheckPlugin();
        floatPasteCheckPlugin.setModelId(getTemplateModel().getModelId());
        floatPasteCheckPlugin.setModelCacheHelper(getModelCacheHelper());
        try {
            FormShowParameter form = createForm(floatPasteInfos);
            this.getView().showForm(form);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 判断粘贴在树形维度上的数据是否在成员数据中已经存在
     *
     * @param v
     * @param parentNum
     * @return
     */
    private int checkIsExistProperty(Object v, String parentNum, String dimNumber) {
        // Returns 1 when a custom member under the parent already has the value as its localized
        // name, else 0. The long-number pattern is "dim!%" when the parent is the dimension itself
        // and "dim!%parent!%" otherwise. Example: dimension P with parent X gives "P!%X!%".
        int isExist = 0;
        if (StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(parentNum)) {
            QFilter qFilter = new QFilter("model", "=", getTemplateModel().getModelId());
            QFilter longNumberFilter = new QFilter("longnumber", "like", parentNum.equals(dimNumber) ? dimNumber + "!%" : dimNumber + "!%" + parentNum + "!%");
            QFilter and = qFilter.and(longNumberFilter);
            Map<Object, DynamicObject> epm_userdefinedmembertrees =
                    BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree", "propertyvalue,customselected,propertyentry,longnumber,number,name,fullname,model", and.toArray());
            if (epm_userdefinedmembertrees != null && epm_userdefinedmembertrees.size() > 0) {
                for (DynamicObject epm_userdefinedmembertree : epm_userdefinedmembertrees.values()) {
                    String name =null;
                    if(epm_userdefinedmembertree.getLocaleString("name")!=null){
                        name = epm_userdefinedmembertree.getLocaleString("name").getLocaleValue();
                    }
                    if (name != null && name.equals(String.valueOf(v))) {
                        isExist = 1;
                        break;
                    }
                }
            }
        }
        return isExist;
    }

    @NotNull
    private FormShowParameter createForm(List<FloatPasteInfo> floatPasteInfos) {
        // The paste form receives the byte-serialized entries, the model id and the report
        // version, and calls back floatpasteupdate on the parent or first plugin; closedCallBack
        // then applies the entries.
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fixreportpaste");
        form.getOpenStyle().setShowType(ShowType.Floating);
        IFormPlugin callBackPlugin = this.parentPlugin != null ? this.parentPlugin :
                this.getView().getService(FormViewPluginProxy.class).getPlugIns().get(0);

        CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin, "floatpasteupdate");
        form.setCloseCallBack(closeCallBack);
        form.setCustomParam("floatPasteInfos", ObjectSerialUtil.toByteSerialized(floatPasteInfos));
        form.setCustomParam("modelid", getModelCacheHelper().getModelobj().getId());
        //动态传入以前构造好的版本信息
        form.setCustomParam("reportVersion", this.getView().getService(IPageCache.class).get("reportVersion"));
        form.setCaption(ResManager.loadKDString("浮动表模糊搜索结果", "FixReportProcess_22", "epm-eb-formplugin"));
        return form;
    }

    protected void replaceFormulaCellValue() {
        ITemplateModel templateModel = getTemplateModel();
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(
                this.getSpreadContainer(),
                this.getSpreadManager().getFormulaMap(),
                getProcessType(),
                getTaskProcessId(),
                this.getCurrentEntityNumber(),
                dataUnit,
                modelId);
    }


    public void dataDetailsItem(Object param){
        FormShowParameter formShowParameter = new FormShowParameter();
        //将创建页面需要的一些其他参数通过缓存传到创建页面
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        List<String> rowAndColDims = new ArrayList<>(10);
        for (MultiAreaManager areaManager : multiAreaManager) {
            this.addDims(rowAndColDims, areaManager.getRowpartitionDims());
            this.addDims(rowAndColDims, areaManager.getColpartitionDims());
        }
        this.getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        //cityo-->城市,year-->年度...
        this.getModelCacheHelper().getModelobj().getDimension().stream().forEach(dImens->dimenCnName.put(dImens.getNumber(), dImens.getName()));
        this.getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));
        // 选中区域的数据
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
        if(templateBaseInfo != null){
            datasetId = templateBaseInfo.getDatasetID();
        }
        final Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
        int startCol = this.getSpreadSelector().getStartCol(), endCol = this.getSpreadSelector().getEndCol(),
            startRow = this.getSpreadSelector().getStartRow(), endRow = this.getSpreadSelector().getEndRow();
        Map<String, String> dimenData;
        for(int i = startRow; i <= endRow; i++){
            for(int j = startCol; j <= endCol; j++){
                indexName = BasedataUtil.loadIndexName(j, i);
                dimenData = this.getDimenDataLocalCache(datasetId, i, j);
                if(dimenData == null || dimenData.size() == 0){ continue ;}
                dimensionData.put(indexName, dimenData);
            }
        }
        if(dimensionData.size() > 0){
            this.getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData
                , SerializerFeature.SortField));//顺序存储
        }
        this.visitDataDetailsPage(formShowParameter);
    }


	/**
	 * 隐藏菜单项
	 * 
	 */
	protected void hideOrShowMenu() {
		// Models for which hideOrShowMenuForNotBgm returns true keep all items. Otherwise a
		// ChangeType page member decides directly: DataIntegration passes false to
		// hideOrShowDataDetails, anything else passes true. Without that member each area is
		// checked with checkRowAndCol in turn, the result is passed on, and the loop stops at the
		// first area that yields false.
		IEbSpreadManager ebSpreadManager = this.getSpreadManager();
		if (ebSpreadManager == null) {
			return;
		}
		// 获取模型
		IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
		if (modelCacheHelper == null) {
			return;
		}
		// 无bgm模式，暂时不隐藏追加行向下三角，进行排序等操作
		boolean ifFlag = this.hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj());
		if (ifFlag) {
			return;
		}
		// 数据集成的追加行才去掉向下三角
		Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
		PageViewDimMember pageViewDimMember = null;
		// 获取报表后兼容第二、第三个框的变动类型
		if (pageViewDims != null && pageViewDims.size() > 0) {
			pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
		}
		// 页面维度无变动类型
		if (pageViewDimMember == null) {
			boolean flag;
			List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
			for (MultiAreaManager areaManager : multiAreaManager) {
				flag = this.checkRowAndCol(areaManager.getRowpartitionDims(), areaManager.getRowpartitionDimMems(),
						areaManager.getColpartitionDims(), areaManager.getColpartitionDimMems());
				// 只有数据集成才显示追加行按钮
				this.hideOrShowDataDetails(flag);
				if (!flag) {
					break;
				}
			}
		} else {
			String number = pageViewDimMember.getNumber();
			boolean flag = !"DataIntegration".equals(number);
			this.hideOrShowDataDetails(flag);
		}
	}

	/**
	 * 组装数据更新弹窗参数
	 * 
	 * @return
	 */
	private FormShowParameter getFormShowParameterForDataUpdate() {
		// Entities come from the page entity member, else from each area's row members, or from
		// its column members when the row lookup returns a negative index.
		FormShowParameter formShowParameter = new FormShowParameter();
		// 根据实体制作额外的实体维度缓存，如果实体维度没有锁定则从行列获取
		PageViewDimMember pageViewDimMember =
				this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
		Set<String> entitys = new HashSet<>(10);
		if (pageViewDimMember != null) {
			String number = pageViewDimMember.getNumber();
			entitys.add(number);
		} else {
			List<MultiAreaManager> multiAreaManager = this.getSpreadManager().getMultiAreaManager();
			if (multiAreaManager != null) {
				int indexOf;
				for (MultiAreaManager areaManager : multiAreaManager) {
					// 取行实体维度
					indexOf = this.collectRowOrColDims(entitys, areaManager.getRowpartitionDims(),
							areaManager.getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
					if (indexOf < 0) {// 取列实体维度
						this.collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
								areaManager.getColpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
					}
				}
			}
		}
		// 获取实体维度
		formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
		// 获取预算期间
		dealBudgetIdsForSort(formShowParameter);
		return formShowParameter;
	}

	/**
	 * 排序取budgetId
	 * 
	 * @param formShowParameter
	 */
	private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
		// The TreeMap orders keys from largest to smallest, so the first value belongs to the
		// highest key, e.g. 5.0 comes before 3.0. Only that first id is passed as
		// BUDGETPERIOD_KEY.
		Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
			@Override
			// 描述：重写compare方法，实现从大到小排列
			public int compare(Double o1, Double o2) {
				return o2.compareTo(o1);
			}
		});
		String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
		IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
		IEbSpreadManager spreadManager = this.getSpreadManager();
		PageViewDimMember budgetPeriodPageViewDims = spreadManager.getPageViewDims().get(periodDimKey);
		if (budgetPeriodPageViewDims != null) {
			String number = budgetPeriodPageViewDims.getNumber();
			Member member = modelCacheHelper.getMember(periodDimKey, number);
			this.loadAllLeafMember(map, Collections.singletonList(member));
		} else {
			Set<String> entitys = new HashSet<>(10);
			List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
			int indexOf;
			for (MultiAreaManager areaManager : multiAreaManager) {
				// 取行预算期间维度
				indexOf = this.collectRowOrColDims(entitys, areaManager.getRowpartitionDims(),
						areaManager.getRowpartitionDimMems(), periodDimKey);
				if (indexOf < 0) {// 取列预算期间维度
					this.collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
							areaManager.getColpartitionDimMems(), periodDimKey);
				}
				// The period set grows across areas, and each area loads the leaf members of
				// everything gathered so far into the map.
				List<Member> collect = entitys.stream()
						.map(number -> modelCacheHelper.getMember(periodDimKey, number)).collect(Collectors.toList());
				this.loadAllLeafMember(map, collect);
			}
		}
		// 取最新的一个预算期间
		if (map.size() > 0) {
			List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
			formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
		}
	}

    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param,
                                        Set<Long> selectedIds) {
        // Always true, so mulCustomF7 always opens the F7.
        return true;
    }


    @Override
    protected List<String> getF7Result(
                                       String dimNumber, MemberF7Parameter f7Param) {
        // Runs the F7 filter without opening an F7. The parameter is cached as JSON under
        // Member_F7_Cache, an ExcelMemberListPropF7 bound to this view sets the filter, and the
        // matching member numbers are queried.
        this.getPageCache().put("Member_F7_Cache", JSON.toJSONString(f7Param));
        ExcelMemberListPropF7 F7List = new ExcelMemberListPropF7();
        SetFilterEvent evt = new SetFilterEvent(new Object());
        F7List.setView(this.getView());
        F7List.initialize();
        F7List.setFilter(evt);
        return this.queryF7Members(evt, F7List.getF7Parameter());
    }

    protected List<String> queryF7Members(SetFilterEvent evt, MemberF7Parameter f7Param) {
        // Returns member numbers in the F7's order. The DataSet is closed in every case, and a
        // close failure after an earlier error is attached to it as suppressed.
        List<String> data = new ArrayList<>();
        QFBuilder builder = new QFBuilder();
        builder.add(evt.getMergeQFilters());
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), f7Param.entityNumber(), "number", builder.toArrays(), f7Param.orderBy());
        Throwable e = null;
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                data.add(row.getString("number"));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        return data;
    }


	/**
	 *
	 * @Description 维度成员是否有插入的
	 *
	 * @return boolean
	 */
	public boolean floatMembersInserted() {
		// Reflects only expansions done in this request through refreshFloatMembers.
		return this.insertedRowCols != null && this.insertedRowCols.size() > 0;
	}


	/***
	 *
	 * @Description 需要标记为异常点的单元格，覆盖父类的方法
	 * @param noPassMemberGroup
	 * @return List<CellArea>
	 *     返回是绝对坐标位置！
	 */
	@Override
	protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
		// For each area, failed member keys that match the page and area page members become
		// comma-joined row and column member strings. Rows and columns whose headers match are
		// crossed, pairs for which checkExamineMatchCell returns true are skipped, and each
		// remaining absolute cell is returned as a 1×1 area. At most 100 cells are returned;
		// reaching that limit shows a tip and stops.
		FixSpreadManager spreadManager = (FixSpreadManager)getSpreadManager();
		List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
		Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();

		List<CellArea> needUpdateCellArea = new ArrayList<>(10);
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			// 获取每个多维区域左上角取值位置(数据值，即不含维度信息)
			MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
			int rowStart = valueAreaStart.getRow_start();
			int colStart = valueAreaStart.getCol_start();

			//需要匹配的行维度和行对应行维度成员key
			Set<String> matchRowDimGroup = new HashSet<>(16);
			//需要匹配的列维度和列对应列维度成员key
			Set<String> matchColDimGroup = new HashSet<>(16);

			//不合格分组和每个分组对应的行列维度成员组合的key 例如:[battle,OSS],[shipRate,sunKingAirport,OSS]
			Set<String> noPassRowColDimGroup = new HashSet<>(16);
			getMatchRowDimGroupMap(pageViewDims, noPassMemberGroup, multiAreaManager, matchRowDimGroup, matchColDimGroup, noPassRowColDimGroup);

			//获取匹配的行列
			List<Integer> matchRows = new ArrayList<>(10);
			List<Integer> matchCols = new ArrayList<>(10);
			findMatchRowCols(multiAreaManager, matchRowDimGroup, matchColDimGroup, matchRows, matchCols);

			//输出匹配日志
			addExamineCheckMatchLog(noPassMemberGroup, matchRows, matchCols,matchRowDimGroup, matchColDimGroup);

			if (matchCols.size() < 1 || matchRows.size() < 1) {
				continue;
			}
			//定位单元格
			for (Integer matchRow : matchRows) {
				for (Integer matchCol : matchCols) {
					// matchRow,matchCol为行列索引值
					// 根据行列索引计算维度**相对**索引,例如10,3 - 0,5, 11,4 -1,6
					List<CellDimMember> rowPartitionDimMem = new ArrayList<>(multiAreaManager.getRowpartitionDimMemsByRow(matchRow - rowStart).values());
					List<CellDimMember> colPartitionDimMem = new ArrayList<>(multiAreaManager.getColpartitionDimMemsByCol(matchCol - colStart).values());
					if(checkExamineMatchCell(rowPartitionDimMem,colPartitionDimMem,noPassRowColDimGroup)){
						//再次校验一下，是否是这个校验组的成员
						continue;
					}
					if (needUpdateCellArea.size() > 99) {
						this.getView().showTipNotification(ResManager.loadKDString("需要标记的单元格过多，仅对前100个进行标记，详情请查看检查报告。",
								"DynamicReportProcess_39", "epm-eb-formplugin"), 5000);
						return needUpdateCellArea;
					}

					needUpdateCellArea.add(new CellArea(matchRow, matchCol,1,1));
				}
			}

		}

		return needUpdateCellArea;
	}

	/**
	 *
	 * @Description 获取单元格位置
	 *
	 * @param multiAreaManager
	 * @param matchRowDimGroup
	 * @param matchColDimGroup
	 * @param matchRows 返回
	 * @param matchCols 返回
	 * @return void
	 */
	private void findMatchRowCols(MultiAreaManager multiAreaManager, Set<String> matchRowDimGroup,
								  Set<String> matchColDimGroup,
								  List<Integer> matchRows, List<Integer> matchCols) {
		// Row keys use each row's members at the positions from getDimPosMap, which skips property
		// columns; column keys use the first entries of each column list. A null member ends a key
		// early. A match adds data start plus list index. Example: row dimensions [Entity,
		// Account] holding E1 and A1 give the key "E1,A1".
		MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
		List<String> rowDims = multiAreaManager.getRowpartitionDims();
		List<String> colDims = multiAreaManager.getColpartitionDims();

		int rowStart = valueAreaStart.getData_row_start();
		int colStart = valueAreaStart.getData_col_start();

		//需要判断excel中的行维度是否包含主动重算选择的行维度，如果包含则获取该维度所在列
		List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
		//这个位置只能用工具方法！固定区域也是，因为固定区域的dimensionProperties是空，这个方法兼容了setDimensionProperties的
		Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(), multiAreaManager.getDimPropertys());
		int rowIndex = -1;
		for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
			rowIndex++;
			// Row lists shorter than the row-dimension count cannot hold a full key and are
			// skipped.
			if (oneRowDimMembers == null || oneRowDimMembers.size() < rowDims.size()) {
				continue;
			}

			//一行数据的维度成员
			StringBuilder matchRowDimGroupStr = new StringBuilder();
			for (String dimNumber : rowDims) {
				Integer position = rowDimIndex.get(dimNumber);
				CellDimMember cellDimMember = oneRowDimMembers.get(position);
				if (cellDimMember == null) {
					break;
				}
				String memNumber = cellDimMember.getDimMemberNumber();
				matchRowDimGroupStr.append(memNumber).append(",");

			}

			if(matchRowDimGroupStr.length() > 0){
				//去掉末尾的,
				matchRowDimGroupStr.deleteCharAt(matchRowDimGroupStr.length() - 1);
			}
			if (matchRowDimGroup.contains(matchRowDimGroupStr.toString())) {
				matchRows.add(rowStart + rowIndex);
			}

		}

		List<List<CellDimMember>> colDimMems = multiAreaManager.getColpartitionDimMems();
		int colIndex = -1;
		for (List<CellDimMember> oneColDimMembers : colDimMems) {
			colIndex++;
			// Column lists shorter than the column-dimension count are skipped for the same
			// reason.
			if (oneColDimMembers == null || oneColDimMembers.size() < colDims.size()) {
				continue;
			}

			//一列数据的维度成员
			StringBuilder matchColDimGroupStr = new StringBuilder();
			for (int i = 0; i < colDims.size(); i++) {
				CellDimMember cellDimMember = oneColDimMembers.get(i);
				if (cellDimMember == null) {
					break;
				}
				String memNumber = cellDimMember.getDimMemberNumber();
				matchColDimGroupStr.append(memNumber).append(",");
			}

			if(matchColDimGroupStr.length() > 0){
				//去掉末尾的,
				matchColDimGroupStr.deleteCharAt(matchColDimGroupStr.length() - 1);
			}
			if (matchColDimGroup.contains(matchColDimGroupStr.toString())) {
				matchCols.add(colStart + colIndex);
			}


		}

	}

	/***
	 *
	 * @Description 尝试定位需要更新的cell，并且保存
	 * @param pageViewDims
	 * @param noPassMemberGroup
	 * @param multiAreaManager
	 * @param matchRowDimGroup
	 * @param matchColDimGroup
	 * @param noPassRowColDimGroup
	 * @return void
	 */
	private void getMatchRowDimGroupMap(Map<String, PageViewDimMember> pageViewDims, ExamineCheckMemGroup noPassMemberGroup, MultiAreaManager multiAreaManager,
										Set<String> matchRowDimGroup, Set<String> matchColDimGroup,
										Set<String> noPassRowColDimGroup) {
		// A failed key is used only when its members for every page and area page dimension equal
		// the current ones. Its row members, its column members, and both together are then added
		// as comma-joined strings. dimIndex must contain every page, area page, row and column
		// dimension. Example: row dimensions [E, A] and column [P] with E1, A1, P1 give "E1,A1",
		// "P1" and "E1,A1,P1".
		List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
		Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();

		List<String> rowDims = multiAreaManager.getRowpartitionDims();
		List<String> colDims = multiAreaManager.getColpartitionDims();
		Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();

		//1. 获取memberKeyList中匹配页面维度成员和区域页面维度的行列分组，分别放入到 matchRowDimGroup和matchColDimGroup中
		for (String[] memberKeys : memberKeyList) {
			boolean isMatchPageViewDiMem = true;
			for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
				String dimNum = entry.getKey();
				PageViewDimMember member = entry.getValue();
				if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
					isMatchPageViewDiMem = false;
					break;
				}
			}

			boolean isMatchAreaPageViewDiMem = true;
			for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
				String dimNum = entry.getKey();
				PageViewDimMember member = entry.getValue();
				if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
					isMatchAreaPageViewDiMem = false;
					break;
				}
			}
			if (isMatchPageViewDiMem && isMatchAreaPageViewDiMem) {
				StringBuilder rowColDimStr = new StringBuilder();

				//添加行维度
				StringBuilder rowDimStr = new StringBuilder();
				for (String rowColDim : rowDims) {
					Integer index = dimIndex.get(rowColDim);
					rowDimStr.append(memberKeys[index]).append(",");

					rowColDimStr.append(memberKeys[index]).append(",");
				}

				if(rowDimStr.length() >0){
					//去掉末尾的,
					rowDimStr.deleteCharAt(rowDimStr.length()-1);

					matchRowDimGroup.add(rowDimStr.toString());
				}

				StringBuilder colDimStr = new StringBuilder();
				for (String rowColDim : colDims) {
					Integer index = dimIndex.get(rowColDim);
					colDimStr.append(memberKeys[index]).append(",");

					rowColDimStr.append(memberKeys[index]).append(",");
				}

				if(colDimStr.length() > 0){
					//去掉末尾的,
					colDimStr.deleteCharAt(colDimStr.length()-1);
					matchColDimGroup.add(colDimStr.toString());
				}

				if(rowColDimStr.length() >0){
					//去掉末尾的,
					rowColDimStr.deleteCharAt(rowColDimStr.length()-1);
					noPassRowColDimGroup.add(rowColDimStr.toString());
				}

			}
		}
	}


	/***
	 *
	 * @Description 按照排序结果刷新报表
	 *
	 * @return void
	 */
	private void refreshBySortChange() {
		// Asks whether to save first when there are edits and the mutex lock flag is not set; the
		// answer arrives as confirmSort in confirmCallBack. Otherwise the view refreshes at once.
		if (isModified() && canSaveReport()) {// 如果有修改数据，且可以进行保存报表
			// 弹框询问是否保存数据后进行刷新
			IFormPlugin callBackPlugin = parentPlugin != null ? parentPlugin
					: this.getView().getService(FormViewPluginProxy.class).getPlugIns().get(0);
			this.getView().showConfirm(ResManager.loadKDString("是否保存数据后再进行排序", "FixReportProcess_34", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("confirmSort", callBackPlugin));// 传一个回调
		} else {
			// 如果不能保存报表则直接刷新报表
			refreshSpreadView();
		}
	}

	/**
	 *
	 * @Description 按照排序结果刷新报表
	 *              通过父插件的工具栏刷新按钮刷新报表
	 *
	 * @return void
	 */
	private void refreshSpreadView() {
		// Triggers the parent's own refresh click: toolbarap/refresh for a report preparation
		// list, toolbaraprpt/refresh for task execution, and toolbarap/refresh1 for report query.
		// With any other parent, or none, nothing happens.
		if (this.parentPlugin instanceof ReportPreparationListPlugin) {
			this.parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "refresh", null));
		} else if(this.parentPlugin instanceof BgTaskExecutePlugin){
			this.parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbaraprpt"), "refresh", null));
		}else if(this.parentPlugin instanceof ReportQueryListPagePlugin){
			this.parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "refresh1", null));
		}
	}

	/**
	 * @Description 检查状态，判断是否可以存报表 用以排序时是否进行弹窗的提示是否进行数据保存
	 * @return boolean
	 */
	private boolean canSaveReport() {
		// 如果互斥锁的状态为true，则不能保存数据
		return !"true".equals(this.getPageCache().get("lockedbymutex"));
	}

	/**
	 * 获取排序查询条件缓存的key
	 * 
	 * @return
	 */
	private String getSortInfoKey() {
		// The key includes the process id, so each process keeps its own sort rules.
		return "sortInfo" + getProcessId();
	}

}
