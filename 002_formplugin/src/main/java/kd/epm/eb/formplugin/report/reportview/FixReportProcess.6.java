package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * Report plugin for fixed reports. It supplies F7 lookups for member and enum cells, tracks
 * modified state per area, and shows the sort menu.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport {

	private String version;

	/**
	 * 无论是维度成员还是度量维值，都在此方法中实现
	 *
	 * @param args
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {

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
	 * Fills the F7 dropdown for a dimension scope cell outside the data area. It returns silently
	 * when the cell has no scope.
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

		// From 50 rows up, size becomes -1. That -1 goes to the fuzzy search and also tells the
		// loop below to append the number to each name.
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
		// Relation filtering applies only when the page dimension requires it. Otherwise the list
		// stays empty.
		if (checkPageDimNeedRelationFilter(dimNumber)) {
			relationMems = getRowDimRelationMems(dimNumber);
			relationMems = DimensionRelationUtils.mergeNotLeafMember(getModelCacheHelper(), viewId, dimNumber,
					relationMems, false);
		}

		//这里传过去变量，在查询的时候替换。
		Map<String, Map<String, String>> varValus = null;
		// Report variables are resolved only when there is a task process. Otherwise null is
		// passed.
		if (IDUtils.isNotNull(getTaskProcessId())) {
			varValus = ReportVarUtil.getVarValues(getProcessType(), getTemplateModel().getModelId(), getTaskProcessId(),
					getTemplateModel().getTemplateBaseInfo().getVarBase());
		}

		List<Member> members = areaInfo.getMultiAreaManager().resolveScopeFuzzySearch(dimensionEntry,
				args.getValue().trim(), size, relationMems, varValus);

		// 多级组织体系下，组织的过滤需要特殊处理，以父节点开头的长编码才算，因为查询会把所有相似的也查处了出来
		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
			String orgNumber = getCurrentEntityNumber();
			String orgLongNumber = getCurrentEntityLongNumber();
			if (StringUtils.isNotEmpty(orgNumber) && StringUtils.isNotEmpty(orgLongNumber)) {
				// Keep the current entity itself, or members whose long number starts with its
				// long number plus "!". The separator stops "A!B" from matching "A!BC", while
				// "A!B!C" is kept. The filter is skipped when either number is empty.
				members = members.stream()
						.filter(e -> orgNumber.equals(e.getNumber())
								|| e.getLongNumber() != null && e.getLongNumber().startsWith(orgLongNumber + "!"))
						.collect(Collectors.toList());
			}
		}

		//只能选叶子
		if (rangeType != null && rangeType == 0) {
			// rangeType 0 allows only leaf members. A null rangeType leaves the list as is.
			members = members.stream().filter(e -> e.isLeaf()).collect(Collectors.toList());
		}

		//组装返回结果集

		List<Object> arrs = new ArrayList<Object>(members.size());

		//50条及以上时，名称后附带编码
		int i = 0;
		for (Member member : members) {
			List<Object> arr = new ArrayList<Object>(16);
			// Each lookup row is index, member number, then the display label.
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

	/**
	 * Fills the data-area dropdown with the enum values of the metric at the clicked cell.
	 */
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
		PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims()
				.get(SysDimensionEnum.Metric.getNumber());
		// A metric on the page dimension takes precedence over the area's own page dims and its
		// row or column dims.
		if (pageViewDimMember != null) {
			//存在度量在页面的情况，从ebSpreadManager 中取出度量成员。不存在直接跳过
			Set<String> mems = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
			if (mems == null || mems.size() <= 0) {
				return;
			}
			// Only the first member the set yields is used.
			metricDimMember = mems.iterator().next();

		} else {

			//在块上，判断该块有没有度量维度
			PageViewDimMember apvd = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());

			if (apvd != null && apvd.getNumber() != null) {
				metricDimMember = apvd.getNumber();
			} else {

				//在行维度或者列维度可能存在
				int dimMemPos = 0;
				if (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
					//在行维度
					dimMemPos = args.getR() - (multiAreaManager.getFloatonWhere() == 0
							? multiAreaManager.getValueAreaStart().getData_row_start()
							: multiAreaManager.getAreaRange().getY_start());
					// A negative offset means the click is above the origin, so no metric can be
					// found.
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
					// The first metric member found on the row or column is used.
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
			if (member != null) {
				QFilter filter = new QFilter("id", "=", member.getId());
				// Enum values are matched on the metric member's id and sorted by textfield1. Each
				// row is entryid, enumnumber, enumname.
				DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[]{filter}, "textfield1");
				List<Object> arrs = new ArrayList<Object>(16);
				// With no enum values, no lookup data is sent to the cell.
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
	    // The id is also put in the page cache so getReportVersion can recover it when the field
	    // is null. The result is null if this never ran.
	    version = String.valueOf(DBServiceHelper.genGlobalLongId());
	    getPageCache().put("reportVersion", version);
    }

    public String getReportVersion(){
	    if(version != null){
	        return version;
        }
        version = getPageCache().get("reportVersion");
	    return version;
    }

	@Override
	public boolean isModified() {
		// Views opened from a relation graph are read-only, so they always report as unmodified.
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
		List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			// The same flag is written to every area's data sheet.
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
		// An empty string when there is no parent keeps the comparison false.
		String parentEntityId = parentView != null ? parentView.getEntityId() : "";
		return ("eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId));
	}

	private String getDimByAreaInfo(AreaInfo areaInfo) {
		String dimnumber = getDimByAreaInfo(areaInfo, areaInfo.getRelativerow(), areaInfo.getRelativecol());
		return dimnumber;
	}


	private String getDimByAreaInfo(AreaInfo areaInfo, int relationRow, int relationCol) {
		// Floating on rows (0) means the row dims are found by the relative column. Otherwise the
		// column dims are found by the relative row.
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

	private List<Member> getMembersFormReturnData(Object returndata, AreaInfo areaInfo) {
		String dimnumber = getDimByAreaInfo(areaInfo);

		ListSelectedRowCollection rows = (ListSelectedRowCollection) returndata;
		List<Member> insertMembers = new ArrayList<Member>(rows.size());
		Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();

		for (int i = 0; i < rows.size(); i++) {
			ListSelectedRow row = rows.get(i);
			// The key goes through its string form to Long. A non-numeric key throws
			// NumberFormatException.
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
		// The menu item is removed first, so every early return below leaves it absent.
		getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
		if (selector == null
				|| getSpreadManager() == null
				|| (areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null
				|| areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
			return;
		}
		// An area with float mode -1 never gets the sort menu.
		if (areaInfo.getMultiAreaManager().getFloatonWhere() == -1) {
			return;
		}

		AreaInfo areaInfoend = getSpreadManager().getAreaInfoByRowCol(selector.getEndRow(), selector.getEndCol());
		// The selection's start and end must fall in the same area.
		if (areaInfoend == null
				|| !areaInfo.getMultiAreaManager().getAreaIndex().equals(areaInfoend.getMultiAreaManager().getAreaIndex())) {
			//跨多个模板不显示
			return;
		}
		MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();
		Integer[] valueAreaEnd = areaInfo.getMultiAreaManager().getValueAreaEnd();
		RangeModel rangeSelect = new RangeModel(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());
		// valueAreaEnd[2] and [3] fill the end-row and end-column slots, matching the order used
		// for rangeSelect.
		RangeModel valueRange = new RangeModel(valueAreaStart.getData_row_start(), valueAreaEnd[2], valueAreaStart.getData_col_start(), valueAreaEnd[3]);
		//选中数据区不显示
		if (ExcelUtils.isOverlap(rangeSelect, valueRange)) {
			return;
		}

		getspreadContainer().addContextMenuItems("showSortMenu", ResManager.loadKDString("排序",
				"FixReportSortUtils_0", "epm-eb-formplugin", new Object[0]), FixReportSortUtils.getSubMenus(), new ContextMenuWorkArea().setViewport(true));
	}
}
