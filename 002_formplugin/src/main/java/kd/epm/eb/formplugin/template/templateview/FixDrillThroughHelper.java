/*
 * Builds a new template model for drilling through from a selection of cells on one row of a
 * template spreadsheet. The constructor stores the selector, the source template and the spread
 * manager. getTemplateModel checks the selection, gathers the area managers it touches and fills a
 * fresh model in a fixed order: partition, base info, dimension views, viewpoint, page dimensions,
 * then row and column dimensions. initEntityFilter and initDefaultPageDimMember read that model,
 * so they only work after getTemplateModel; collect returns it. defaultMember collects
 * dimension-number-to-member-number defaults along the way, and the model cache is loaded lazily.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class FixDrillThroughHelper {

	//需要隐藏的维度
	private static final Set<String> hidedims = Sets.newHashSet(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Process.getNumber());

	/**
	 * These three fields are set only in the constructor; the selector supplies the row and column
	 * bounds that every later scan uses.
	 */
	private SpreadSelector spreadSelector;
	private ITemplateModel templateModel;
	private IEbSpreadManager spreadManager;

	//动态
	private ITemplateModel dynamic_templateModel;
	//设置默认维度成员
	private Map<String, String> defaultMember = new HashMap<>(16);
	//主体是否在页面上
	private boolean isEntityInPage = false;

	/**
	 * Filled on first use by getModelCacheHelper from the source template's model id.
	 */
	private IModelCacheHelper modelCacheHelper = null;

	/**
	 * Holds the distinct area managers hit by the selected columns; getTemplateModel fills it and
	 * initDimensionViews reads it.
	 */
	Set<MultiAreaManager> multiAreaManagers = new HashSet<>(16);

	public FixDrillThroughHelper(SpreadSelector spreadSelector, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
		this.spreadSelector = spreadSelector;
		this.templateModel = templateModel;
		this.spreadManager = spreadManager;
	}


	/**
	 * Returns this for chaining. The order matters: the partition setting must exist before
	 * initRowColDims reads its row partitions. Viewpoint defaults go in before the row defaults,
	 * which then overwrite them with put. Template page entries are added before the row
	 * dimensions are appended as extra page entries.
	 */
	public FixDrillThroughHelper getTemplateModel() {

		// A null selector, or a selection that covers more than one row, is rejected; several
		// columns on one row are allowed.
		if (spreadSelector == null || spreadSelector.getStartRow() != spreadSelector.getEndRow()) {
			throw new KDBizException(ResManager.loadKDString("请选择同一行的连续单元格。", "FixDrillThroughHelper_0", "epm-eb-formplugin"));
		}
		// Selected columns outside any data area give a null AreaInfo and add nothing.
		for (int col = spreadSelector.getStartCol(); col <= spreadSelector.getEndCol(); col++) {
			AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(spreadSelector.getStartRow(), col);
			if (areaInfo != null) {
				multiAreaManagers.add(areaInfo.getMultiAreaManager());
			}
		}

		// Several areas are accepted only if they share the same row and column partition
		// dimensions, compared by toString. The first manager sets the baseline. For example, if
		// one area has row dims [Entity] and another has [Account], the second fails the check and
		// this throws.
		if (multiAreaManagers.size() > 1) {
			String rowDims = null, colDims = null;
			for (MultiAreaManager areaManager : multiAreaManagers) {
				if ((rowDims == null || areaManager.getRowpartitionDims().toString().equals(rowDims))
						&& (colDims == null || areaManager.getColpartitionDims().toString().equals(colDims))) {
					rowDims = areaManager.getRowpartitionDims().toString();
					colDims = areaManager.getColpartitionDims().toString();

				} else {
					throw new KDBizException(ResManager.loadKDString("所选行包含多个不同行列维的数据区域。", "FixDrillThroughHelper_4", "epm-eb-formplugin"));
				}
			}
		}

		// Each call starts from an empty model, so nothing is carried over from a previous build.
		dynamic_templateModel = TemplateFactory.buildTemplateModel();
		//分区
		initPartitionInfo(dynamic_templateModel);
		//背景表信息
		initBgTemplate(dynamic_templateModel);

		//处理 维度视图 根据所选区域
		initDimensionViews();

		//固定维度
		initViewDimension(dynamic_templateModel);

		//主页
		initPageDimension(dynamic_templateModel);

		//初始化行列维
		initRowColDims();

		return this;
	}

	private void initDimensionViews() {

		// Returns early, leaving the new model with no dimension views copied at all.
		if (templateModel == null || templateModel.getDimemsionViews() == null || multiAreaManagers.size() <= 0) {
			return;
		}

		Map<String, Long> partDimViews = new HashMap<>(16);
		String[] partViewKey = null;
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			for (Entry<String, Long> entry : templateModel.getDimemsionViews().entrySet()) {
				// Keys without an underscore are views for the whole template and are copied as
				// they stand. Keys of the form dimension_areaIndex apply to one area only.
				if (!entry.getKey().contains("_")) {
					dynamic_templateModel.getDimemsionViews().put(entry.getKey(), entry.getValue());
					continue;
				}
				partViewKey = entry.getKey().split("_");
				String dimNumber = partViewKey[0], partNumber = partViewKey[1];
				// Only area-scoped views of the selected areas count. For example, key "Account_2"
				// is kept when a selected manager's area index is "2".
				if (!partNumber.equals(multiAreaManager.getAreaIndex())) {
					continue;
				}
				// Two selected areas that give the same dimension different view ids cannot be
				// merged into one model, so this throws.
				if (partDimViews.get(dimNumber) != null && !partDimViews.get(dimNumber).equals(entry.getValue())) {
					throw new KDBizException(ResManager.loadKDString("所选区域含多个维度视图。", "FixDrillThroughHelper_3", "epm-eb-formplugin"));
				}
				partDimViews.put(dimNumber, entry.getValue());
			}
		}

		// Added after the global views, so an area-scoped view replaces a global view for the same
		// dimension.
		dynamic_templateModel.getDimemsionViews().putAll(partDimViews);
	}

	/**
	 * Replaces the members of the Entity page entry with the rows of epm_entitymembertree that
	 * match the given filter, each with scope 10. It needs getTemplateModel to have run first,
	 * because it walks the dynamic model.
	 */
	public FixDrillThroughHelper initEntityFilter(QFilter entityqfilter) {
		DataSet dataSet;
		for (IPageDimensionEntry iPageDimensionEntry : dynamic_templateModel.getPagemembentry()) {
			String dimnumber = iPageDimensionEntry.getDimension().getNumber();
			if ("Entity".equals(dimnumber)) {
				iPageDimensionEntry.setMembers(new ArrayList<>(16));
				List<QFilter> qfilters = Lists.newArrayList(entityqfilter);
				if (qfilters == null) {
					return this;
				}

				// Only name and number are read, and they become the member's name and number.
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_entitymembertree", "name, number", qfilters.toArray(new QFilter[0]), null);
				try {
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						IDimensionMember dimensionMember = new DefaultDimMember();
						dimensionMember.setName(row.getString("name"));
						dimensionMember.setNumber(row.getString("number"));
						dimensionMember.setScope(10);
						iPageDimensionEntry.addOneMember(dimensionMember);
					}
				} finally {

					// The finally block closes the data set even if building a member throws.
					if (dataSet != null) {
						dataSet.close();
					}
				}
			}
		}

		return this;
	}

	/**
	 * Picks a default member for each page dimension, trying three sources in turn. First the
	 * first member the spread manager holds for that dimension; a missing dimension or an empty
	 * set throws and moves on. Then the form model value under the dimension's lower-cased tree
	 * model key. Last, the page entry's first member.
	 */
	public FixDrillThroughHelper initDefaultPageDimMember(IFormView formView) {
		for (IPageDimensionEntry pageDimensionEntry : dynamic_templateModel.getPagemembentry()) {
			String dimnumber = pageDimensionEntry.getDimension().getNumber();
			String f7key = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber).toLowerCase();
			Object value = null;
			try {
				value = spreadManager.getAlldimensionWithMembers().get(dimnumber).iterator().next();
			} catch (Exception e) {
				try {
					value = formView.getModel().getValue(f7key);
				} catch (Exception e2) {
					//此时的所有成员就是选中的
					value = pageDimensionEntry.getMembers().get(0).getNumber();
				}
			}

			// A DynamicObject gives its "number" field and a String is used as it is; values of
			// other types set nothing. putIfAbsent keeps defaults already set from the viewpoint
			// or the row.
			if (value instanceof DynamicObject) {
				defaultMember.putIfAbsent(dimnumber, ((DynamicObject) value).getString("number"));
			} else if (value instanceof String) {
				defaultMember.putIfAbsent(dimnumber, (String) value);
			}
		}
		return this;
	}

	/**
	 * Returns null until getTemplateModel has run.
	 */
	public ITemplateModel collect() {
		return dynamic_templateModel;
	}

	/**
	 * Creates a partition setting anchored at A1 with no row or column partitions yet;
	 * initRowColDims adds them later.
	 */
	private void initPartitionInfo(ITemplateModel dynamic_templateModel) {
		IPartitionSetting partitionSetting = new DefaultPartitionSetting();
		PartitionInfo partitionInfo = new PartitionInfo();
		partitionInfo.setStartposition("A1");
		partitionSetting.setPartitionInfo(partitionInfo);
		dynamic_templateModel.setPartitionSetting(partitionSetting);
	}

	/**
	 * 初始化行列维
	 *
	 * @return void
	 */
	private void initRowColDims() {

		IMultiAreaSetting this_areaRangeEntry = null;
		int arearowstart = 0, areacolstart = 0, arearowend = 0, areacolend = 0;
		//所选单元格所属区域
		AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(spreadSelector.getStartRow(), spreadSelector.getStartCol());

		if (areaInfo != null && areaInfo.getMultiAreaManager() != null) {

			String areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();

			for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
				// An area setting matches when the part of its range string before ':' equals the
				// area index. The bounds come from the manager's range, Y for rows and X for
				// columns.
				if (multiAreaSetting.getAreaRange().split(":")[0].equals(areaIndex)) {
					this_areaRangeEntry = multiAreaSetting;
					arearowstart = areaInfo.getMultiAreaManager().getAreaRange().getY_start();
					arearowend = areaInfo.getMultiAreaManager().getAreaRange().getY_end();
					areacolstart = areaInfo.getMultiAreaManager().getAreaRange().getX_start();
					areacolend = areaInfo.getMultiAreaManager().getAreaRange().getX_end();
					break;
				}
			}
		}

		if (this_areaRangeEntry == null) {
			throw new KDBizException(ResManager.loadKDString("请选择有效数值的单元格。", "FixDrillThroughHelper_1", "epm-eb-formplugin"));
		}


		//该数据区域 对应的行维
		Set<String> rowdimnumbers = new LinkedHashSet<>();
		// Metric is not made a page dimension; it only marks the new model as having the metric on
		// rows.
		for (String rowDim : this_areaRangeEntry.getRowdims()) {

			if (!rowDim.equals(SysDimensionEnum.Metric.getNumber())) {
				rowdimnumbers.add(rowDim);
			} else {
				dynamic_templateModel.getAreaRangeEntry().setMetricInRow(Boolean.TRUE);
			}
		}

		//此区域内，行维度范围
		putRowdimIntoPageEntry(arearowstart, arearowend, spreadSelector.getStartCol(), spreadSelector.getEndCol(), rowdimnumbers);
		//设置所属区域的所有行维度
		putRowdimIntoRowPartition();

		//根据每一行上的维度确定默认维度成员
		getDefaultRowDimMembers(rowdimnumbers);

		// A LinkedHashSet keeps the column dimensions in the template's order.
		Set<String> coldimnumbers = new LinkedHashSet<>(this_areaRangeEntry.getColdims().size());
		for (String colDim : this_areaRangeEntry.getColdims()) {
			coldimnumbers.add(colDim);
		}
		//列上有指标，行上就不要有指标了
		if (coldimnumbers.contains(SysDimensionEnum.Metric.getNumber())) {
			// get(0) is safe here because putRowdimIntoRowPartition always leaves a row partition.
			// The metric members it put there are dropped so that the metric appears only on
			// columns.
			dynamic_templateModel.getAreaRangeEntry().setMetricInRow(Boolean.FALSE);
			dynamic_templateModel.getPartitionSetting().getRowPartition().get(0).getMetricDimMmebers().clear();
		}
		//列上确定列维成员
		putColdimIntoColpartition(coldimnumbers);
	}

	/**
	 * 将选中的行上的维度作为外部页面维度，即放置在主页中
	 *
	 * @param arearowstart  区域的起始行
	 * @param arearowend    区域的结束行
	 * @param startcol      选中区域的起始列
	 * @param endCol        选中区域的结束列
	 * @param rowdimnumbers 区域对应的行维度
	 * @return void
	 */
	private void putRowdimIntoPageEntry(int arearowstart, int arearowend, int startcol, int endCol, Set<String> rowdimnumbers) {
		// Turns each row dimension found in the area into a page entry. Names come from the model
		// cache, and every member gets scope 10.
		Map<String, Set<String>> dimmembers = new HashMap<>(16);
		//所选行的维度成员
		getRowDimnumberFromCell(dimmembers, arearowstart, arearowend, startcol, endCol, rowdimnumbers);
		// The map is a HashMap, so the order in which the page entries are added is not defined.
		dimmembers.forEach((dimnumber, numbers) -> {
			IPageDimensionEntry pageDim = new DefaultPageDimensionEntry();
			DefaultDimension dimension = new DefaultDimension();
			dimension.setNumber(dimnumber);
			dimension.setName(getModelCacheHelper().getDimension(dimnumber).getName());
			pageDim.setDimension(dimension);
			for (String number : numbers) {
				IDimensionMember dimmember = new DefaultDimMember();
				dimmember.setName(getModelCacheHelper().getMember(dimnumber, number).getName());
				dimmember.setNumber(number);
				dimmember.setScope(10);
				pageDim.addOneMember(dimmember);
			}
			dynamic_templateModel.addPagemembentry(pageDim);
		});
	}

	/**
	 * Scans every row of the area at column endCol. It collects the members of the listed row
	 * dimensions, and also every page-view dimension of the area without filtering. If nothing is
	 * found it tries one column to the left. For example, with startcol 3 and endCol 5, an empty
	 * result tries column 4, then 3, and stops when endCol reaches 2.
	 */
	private void getRowDimnumberFromCell(Map<String, Set<String>> dimmembers, int arearowstart, int arearowend, int startcol, int endCol, Set<String> rowdimnumbers) {
		for (int i = arearowstart; i <= arearowend; i++) {
			AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(i, endCol);
			// Skips rows above the area's data start and cells with a negative relative row, which
			// carry no row members.
			if (areaInfo == null || i < areaInfo.getRow_start() || (areaInfo.getRelativerow() < 0)) {
				continue;
			}
			Map<String, CellDimMember> dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
			if (dimMemberMap != null) {
				for (Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
					String dimnumber = entry.getKey();
					if (!rowdimnumbers.contains(dimnumber)) {
						continue;
					}
					if (null != entry.getValue()) {
						Set<String> members_temp = dimmembers.get(dimnumber);
						if (members_temp == null) {
							members_temp = new HashSet<>(16);
							dimmembers.put(dimnumber, members_temp);
						}
						members_temp.add(entry.getValue().getDimMemberNumber());
					}
				}
			}

			Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager().getAreaPageViewDims();
			if (areaPageViewDims != null) {
				for (Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
					String dimnumber = entry.getKey();
					Set<String> members_temp = dimmembers.get(dimnumber);
					if (members_temp == null) {
						members_temp = new HashSet<>(16);
						dimmembers.put(dimnumber, members_temp);
					}
					members_temp.add(entry.getValue().getNumber());
				}
			}
		}

		// The pre-decrement moves the scan one column left; any member found ends the recursion.
		if (--endCol < startcol || dimmembers.size() != 0) {
			return;
		}

		getRowDimnumberFromCell(dimmembers, arearowstart, arearowend, startcol, endCol, rowdimnumbers);
	}

	/**
	 * Reuses the first row partition if one exists, otherwise adds a new one. For each selected
	 * column on the start row, it adds one entry for each non-metric row dimension member.
	 */
	private void putRowdimIntoRowPartition() {
		//行维度的行列维范围
		RowColPartition rowPartition = new RowColPartition();
		if (dynamic_templateModel.getPartitionSetting().getRowPartition().size() > 0) {
			rowPartition = dynamic_templateModel.getPartitionSetting().getRowPartition().get(0);
		} else {
			dynamic_templateModel.getPartitionSetting().getRowPartition().add(rowPartition);
		}
		//遍历所选列确定行维成员
		for (int col = spreadSelector.getStartCol(); col <= spreadSelector.getEndCol(); col++) {
			int row = spreadSelector.getStartRow();
			AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);
			// Columns before the area's first data column, and cells without a valid relative row,
			// add nothing.
			if (areaInfo == null || col < areaInfo.getCol_start() || (areaInfo.getRelativerow() < 0)) {
				continue;
			}
			Map<String, CellDimMember> dimMemberMap = null;
			dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
			if (dimMemberMap == null) {
				continue;
			}
			for (Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
				String dimnumber = entry.getKey();
				// Cache lookups happen before the Metric check, so Metric members are also
				// resolved here.
				Member member_cache = getModelCacheHelper().getMember(dimnumber, entry.getValue().getDimMemberNumber());
				Dimension dimension_cache = getModelCacheHelper().getDimension(dimnumber);

				if (SysDimensionEnum.Metric.getNumber().equals(dimnumber)) {
					// Only the first metric member found is kept, even if later columns show other
					// metrics.
					if (rowPartition.getMetricDimMmebers().isEmpty()) {
						Member member = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), entry.getValue().getDimMemberNumber());
						IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
						metricDimMmeber.setName(member.getName());
						metricDimMmeber.setNumber(member.getNumber());
						rowPartition.getMetricDimMmebers().add(metricDimMmeber);
					}
					continue;
				}

				IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
				IDimension dimension = new DefaultDimension();
				dimension.setNumber(dimension_cache.getNumber());
				dimension.setName(dimension_cache.getName());
				colDimensionEntry.setDimension(dimension);
				IDimensionMember dimensionMember = new DefaultDimMember();
				dimensionMember.setName(member_cache.getName());
				dimensionMember.setNumber(member_cache.getNumber());
				colDimensionEntry.setMembers(Lists.newArrayList(dimensionMember));
				rowPartition.addOneRowColDimensionEntry(colDimensionEntry);
			}
		}
	}

	/**
	 * Builds one column partition for each selected column that has column dimension members.
	 * Metric members go into the partition's metric list and the other members become entries.
	 */
	private void putColdimIntoColpartition(Set<String> coldimnumbers) {
		//列维的行列范围
		List<RowColPartition> colPartitions = new ArrayList<>(16);
		//遍历所有列确定默认列维成员
		for (int col = spreadSelector.getStartCol(); col <= spreadSelector.getEndCol(); col++) {
			int row = spreadSelector.getStartRow();
			//所选单元格所属区域
			AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);
			if (areaInfo == null || col < areaInfo.getCol_start() || (areaInfo.getRelativerow() < 0)) {
				continue;
			}
			Map<String, CellDimMember> dimMemberMap = null;
			// Column members are looked up by the cell's relative column in the area's column
			// partition.
			dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
			if (dimMemberMap == null) {
				continue;
			}
			RowColPartition colPartition = new RowColPartition();
			for (Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
				//默认每行上只有一个列维成员

				for (String coldimnumber : coldimnumbers) {
					if (coldimnumber.equals(entry.getKey())) {
						Member member_cache = getModelCacheHelper().getMember(coldimnumber, entry.getValue().getDimMemberNumber());
						Dimension dimension_cache = getModelCacheHelper().getDimension(coldimnumber);
						if (coldimnumber.equals(SysDimensionEnum.Metric.getNumber())) {
							IMetricDimMmeber metricDimMmeber = new DefaultMetricDimMmeber();
							metricDimMmeber.setName(member_cache.getName());
							metricDimMmeber.setNumber(member_cache.getNumber());
							colPartition.getMetricDimMmebers().add(metricDimMmeber);
						} else {
							IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
							IDimension dimension = new DefaultDimension();
							dimension.setNumber(dimension_cache.getNumber());
							dimension.setName(dimension_cache.getName());
							colDimensionEntry.setDimension(dimension);
							IDimensionMember dimensionMember = new DefaultDimMember();
							dimensionMember.setName(member_cache.getName());
							dimensionMember.setNumber(member_cache.getNumber());
							colDimensionEntry.setMembers(Lists.newArrayList(dimensionMember));
							colPartition.addOneRowColDimensionEntry(colDimensionEntry);
						}
					}
				}
			}
			// A column whose only column-dimension member is the metric has no entries and is
			// dropped.
			if (colPartition.getRowColDimensionEntries() != null && !colPartition.getRowColDimensionEntries().isEmpty()) {
				colPartitions.add(colPartition);
			}
		}
		// Throws when no selected column produced a partition, so the result always has at least
		// one column partition.
		if (colPartitions.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("所选列无有效的数据，请选择有效数值的列。", "FixDrillThroughHelper_2", "epm-eb-formplugin"));
		}
		dynamic_templateModel.getPartitionSetting().getColPartition().addAll(colPartitions);
	}

	/**
	 * 当行上有多个维度时，选择哪个维度成员是有效的
	 *
	 * @param rowdimnumbers
	 * @return void
	 */
	private void getDefaultRowDimMembers(Set<String> rowdimnumbers) {
		// Scans the selected columns from left to right and stops at the first one whose row
		// carries listed row dimensions. Those members overwrite any default for the same
		// dimension. Throws when no column gives one.
		boolean find = false;
		//遍历所选列确定默认行维成员
		for (int col = spreadSelector.getStartCol(); col <= spreadSelector.getEndCol(); col++) {
			int row = spreadSelector.getStartRow();
			AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);
			if (areaInfo == null || row < areaInfo.getRow_start() || (areaInfo.getRelativerow() < 0)) {
				continue;
			}
			Map<String, CellDimMember> dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
			if (dimMemberMap == null) {
				continue;
			}
			boolean b_temp = false;
			for (Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
				if (rowdimnumbers.contains(entry.getKey())) {
					defaultMember.put(entry.getKey(), entry.getValue().getDimMemberNumber());
					find = true;
					b_temp = true;
				}
			}
			if (b_temp) {
				break;
			}
		}

		if (!find) {
			throw new KDBizException(ResManager.loadKDString("所选行无有效的数据，请选择有效数值的行。", "FixDrillThroughHelper_3", "epm-eb-formplugin"));
		}
	}

	/**
	 * Copies the template's page entries with their member names, numbers and scopes, but takes
	 * the dimension name from the model cache. Row dimensions added later by
	 * putRowdimIntoPageEntry do not set the Entity flag, because this runs before them.
	 */
	private void initPageDimension(ITemplateModel dynamic_templateModel) {
		for (IPageDimensionEntry pageDimEntry : templateModel.getPagemembentry()) {
			IPageDimensionEntry pageDim = new DefaultPageDimensionEntry();
			DefaultDimension dimension = new DefaultDimension();
			dimension.setNumber(pageDimEntry.getDimension().getNumber());
			dimension.setName(getModelCacheHelper().getDimension(pageDimEntry.getDimension().getNumber()).getName());
			pageDim.setDimension(dimension);
			for (IDimensionMember member : pageDimEntry.getMembers()) {
				IDimensionMember dimmember = new DefaultDimMember();
				dimmember.setName(member.getName());
				dimmember.setNumber(member.getNumber());
				dimmember.setScope(member.getScope());
				pageDim.addOneMember(dimmember);
			}
			dynamic_templateModel.addPagemembentry(pageDim);

			if (dimension.getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
				isEntityInPage = true;
			}
		}
	}

	/**
	 * 复制固定维度，需隐藏的维度放入隐藏维度中
	 *
	 * @param dynamic_templateModel
	 * @return void
	 */
	private void initViewDimension(ITemplateModel dynamic_templateModel) {

		// Copies each viewpoint dimension and its single member with scope. Visible ones also
		// record that member as the dimension's default.
		for (IViewPointDimensionEntry viewDimEntry : templateModel.getViewpointmembentry()) {
			IViewPointDimensionEntry viewpoint = new DefaultViewPointDimensionEntry();
			DefaultDimension dimension = new DefaultDimension();
			dimension.setNumber(viewDimEntry.getDimension().getNumber());
			dimension.setName(viewDimEntry.getDimension().getName());
			viewpoint.setDimension(dimension);
			IDimensionMember dimmember = new DefaultDimMember();
			dimmember.setName(viewDimEntry.getMember().getName());
			dimmember.setNumber(viewDimEntry.getMember().getNumber());
			dimmember.setScope(viewDimEntry.getMember().getScope());
			viewpoint.setMember(dimmember);

			if (hidedims.contains(viewDimEntry.getDimension().getNumber())) {
				dynamic_templateModel.addHidedimentry(viewpoint);
			} else {
				dynamic_templateModel.addViewpointmembentry(viewpoint);
				defaultMember.put(dimension.getNumber(), dimmember.getNumber());
			}
		}
	}

	/**
	 * Passes the source template's base info on to the new model.
	 */
	private void initBgTemplate(ITemplateModel dynamic_templateModel) {
		dynamic_templateModel.setTemplateBaseInfo(templateModel.getTemplateBaseInfo());
	}


	public Map<String, String> getDefaultMember() {
		return defaultMember;
	}

	public boolean isEntityInPage() {
		return isEntityInPage;
	}

	/**
	 * Resolved once for each helper from the source template's model id; later calls reuse the
	 * same cache helper.
	 */
	public IModelCacheHelper getModelCacheHelper() {
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
		}
		return modelCacheHelper;
	}
}
