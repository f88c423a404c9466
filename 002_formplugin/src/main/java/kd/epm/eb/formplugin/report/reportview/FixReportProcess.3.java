package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.report.reportview.dto.FixReportSortDiminfoDto;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Report plugin for fixed (non-floating) report spreads. The spread manager and template model are
 * kept in fields for the current request and written to the page cache as JSON, so later requests
 * rebuild them from the cache on first access.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport {
	// 默认维度成员信息
	private Map<String, Long> defaultDimMember;

	private Map<String, QFilter> extraQfilter = new HashMap<>(16);

	protected ITemplateModel templateModel = null;

	private String drillthrough_key;

	private Log logger = LogFactory.getLog(FixReportProcess.class);

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String key = closedCallBackEvent.getActionId();
		SpreadSelector selector = getSpreadSelector();

		// Reload the manager first so every branch below works on the cached instance, even when
		// this request started with the field empty.
		ebSpreadManager = getSpreadManager();

		switch (key) {
			case "cellF7": {
				Object returndata = closedCallBackEvent.getReturnData();
				if (returndata == null)
					return;

				AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());

				List<Member> insertMembers = getMembersFormReturnData(returndata, areaInfo);

				AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), ebSpreadManager, this.getspreadContainer());
				autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
				autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaInfo.getMultiAreaManager(),
						selector.getStartRow(), selector.getStartCol(), true);
				this.cacheSpreadManager();// 更新缓存数据
				break;
			}
			case "floatpasteupdate": {
				Object returndata = closedCallBackEvent.getReturnData();
				if (returndata == null)
					return;
				List<FloatPasteInfo> floatPasteInfos = (List<FloatPasteInfo>) ObjectSerialUtil
						.deSerializedBytes((String) returndata);
				// The model's member property cache is rebuilt before any pasted member is
				// applied, so members created during the paste can be resolved.
				MemberPropCacheService.rebulid(getTemplateModel().getModelId());
				Long processId = ebSpreadManager.getReportProcessId();
				Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(this.getView(), processId);
				// The relation cache is cleared as soon as any pasted dimension appears in the
				// process's relation map. It is cleared once for each such entry.
				for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
					if (dimRelationMap.containsKey(floatPasteInfo.getDimNumber())) {
						//清除维度成员关联缓存
						removeRelationCache();
					}
				}
				floatPasteUpdate(floatPasteInfos);
				break;
			}
			case "insertFloatRows": {
				// Count stays null when the dialog returns nothing. A non-numeric reply is
				// rethrown as KDBizException.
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
				// Nothing is inserted unless the selection, the manager, the page-cached float
				// dimension and the count are all present.
				if (selector != null && ebSpreadManager != null && dimNumber != null && count != null) {
					AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
					Dimension dimension = modelCacheHelper.getDimension(dimNumber);
					logger.info("insertFloatRows areaInfo = "+(areaInfo==null?"null":areaInfo.getMultiAreaManager().getAreaRange()));
					if (areaInfo != null) {
						UserObject cellUserObject = this.getUserObject(areaInfo.getMultiAreaManager(), areaInfo.getRelativerow(), areaInfo.getRelativecol());
						//首行沿用当前单元格同维度的成员，其余行插入空成员
						List<Member> members = new LinkedList<Member>();
						// For example, with count 3 on a cell that holds member X of the same
						// dimension, the list is [X, blank, blank]. Blank rows carry id 0 and an
						// empty number and name. X gets no id, only its number, name and
						// dimension.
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
			case "customSort": {
				Object returnData = closedCallBackEvent.getReturnData();
				if (returnData != null) {
					Map<String,Object> data = (Map<String,Object>) returnData;
					String sortInfo = this.getPageCache().get(getSortInfoKey());
					// The dialog reply must hold exactly two entries, "dimList" and "areaIndex".
					// Any other shape is ignored and no refresh happens.
					if (data != null && data.size() == 2) {
						List<FixReportSortDiminfoDto> dimList = (List<FixReportSortDiminfoDto>) data.get("dimList");
						String areaIndex = (String) data.get("areaIndex");
						if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
							if (StringUtils.isNotEmpty(sortInfo)) {
								// Sort settings are one JSON map keyed by area index. A non-empty
								// list replaces the entry for that area, and other areas keep
								// theirs.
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
		ReportHelper.removeDimMemRelationCache(getView().getPageCache(),  processId);
	}

	/**
	 * 自动拉平导入根据导入的数据处理拉平结构
	 */
	private void floatPasteUpdate(List<FloatPasteInfo> floatPasteInfos) {
		IModelCacheHelper modelCacheHelperUpdated = ModelCacheContext.getOrCreate(getTemplateModel().getModelId(), true);
		for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
			Member tempm = modelCacheHelperUpdated.getMember(floatPasteInfo.getDimNumber(),
					floatPasteInfo.getNumber());
			// The point's y is the row and x is the column, matching the (row, col) order of
			// getAreaInfoByRowCol.
			Point point = ExcelUtils.pos2Point(floatPasteInfo.getPosition());
			AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(point.y, point.x);
			AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), ebSpreadManager,
					this.getspreadContainer());
			autoFloatHelper.setValueIntoSpreadManager(Lists.newArrayList(tempm), areaInfo.getMultiAreaManager(),
					point.y, point.x, true);
		}
		// The spread manager is cached once, after every pasted member has been applied.
		this.cacheSpreadManager();// 更新缓存数据
	}

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(arg.getR(), arg.getC());

		if (areaInfo == null)
			return;

		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();

		// Cells at or past both the data start row and the data start column are value cells.
		// There, only ids found as enum value entries are written, and the method returns either
		// way without touching dimension members.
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

				// The cache is updated before the client cell, so the next request sees the same
				// value the user sees.
				this.getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(), arg.getName())));
			}
			return;
		}


		Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(),
				multiAreaManager.getDimPropertys());

		Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColpartitionDims(),
				multiAreaManager.getDimPropertys());

		Member member;

		// For row floating, the dimension is picked by relative column among the row dimensions.
		// Otherwise it is picked by relative row among the column dimensions.
		boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;//0表示行浮动

		Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();

		String dimnumber;
		if (floatonrow) {
			dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
		} else {
			dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
		}

		List<Member> members=new ArrayList<>(8);

		// An empty name and number together mean the cell was cleared, so null is passed on
		// instead of an empty list.
		if(StringUtils.isEmpty(arg.getName()) && StringUtils.isEmpty(arg.getNumber())){
			members = null;
		}else{
			//根据成员编码查找成员
			member = this.getModelCacheHelper().getMember(dimnumber,
					DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), arg.getNumber());

			// An unknown number leaves the spread and the cache unchanged.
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
	 * Built once per instance: page cache first, then the form parameter, then an empty
	 * FixTemplateModel. Later calls return the field without reapplying the entity view or base
	 * info.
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
				// Throws NumberFormatException if the current entity view id is not numeric.
				long currentEntityViewId = Long.parseLong(this.getCurrentEntityViewId());
				Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream()
						.filter(entry -> SysDimensionEnum.Entity.getNumber()
								.equals(entry.getDimension().getNumber()))
						.findFirst();
				// The entity view is overridden only for a positive id and only when the page
				// dimensions include the entity dimension.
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

	@Override
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	/**
	 * 获取模板的基本信息，优先取页面缓存，其次取表单自定义参数
	 */
	private BgTemplate getTemplateBaseInfo() {
		// Returns null when neither the page cache nor the form parameter holds base info.
		BgTemplate baseInfo = null;
		// 缓存
		String templateinfo = this.getPageCache().get("bgtemplate_info");
		if (StringUtils.isEmpty(templateinfo)) {
			templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		if (StringUtils.isNotEmpty(templateinfo)) {
			baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
		}
		return baseInfo;
	}

	/**
	 * 更新TemplateModel到缓存
	 */
	public void cacheTemplateModel() {
		if (this.templateModel != null) {
			this.getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(this.templateModel));
		}
	}

	protected String getDataUnit() {
		return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
	}


	/**
	 * 返回spreadManager，内存中没有时从页面缓存反序列化
	 */
	@Override
	public IEbSpreadManager getSpreadManager() {

		// Deserialized only when the cached text contains "areaManager". Otherwise null is
		// returned and the field stays null, so the next call tries the cache again.
		if (ebSpreadManager != null) {
			return ebSpreadManager;
		}

		String serial = this.getPageCache().get("spread_mananger_cache_key");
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
	 * A deferred call only sets the flag. destory then writes the manager once at the end of the
	 * request, so several changes cost one serialization.
	 */
	public void cacheSpreadManager(boolean isDefer) {
		if (isDefer) {
			isCacheSpreadManager = true;
		} else {
			// A null manager stores null under the key. getSpreadManager then returns null until a
			// manager is set again.
			this.getPageCache().put("spread_mananger_cache_key",
					ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
		}
	}

	@Override
	public void destory() {
		super.destory();
		// The flag is cleared after the write so the next request starts without a pending cache
		// write.
		if (isCacheSpreadManager) {
			this.getPageCache().put("spread_mananger_cache_key",
					ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
		}
		isCacheSpreadManager = false;
	}

	/**
	 * The in-memory manager takes precedence. Without it, the raw cached text is returned, which
	 * may be null.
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
		this.defaultDimMember = defaultDimMember;
		// The default entity id is mirrored into the page cache only when the map holds a non-null
		// value for the entity dimension.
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
		// Reads the first matching row only. Returns null when the template has no row. The
		// dataset is closed by try-with-resources.
		QFilter qFilter = new QFilter("id","=",getTemplateModel().getTemplateBaseInfo().getId());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "spreadserial", new QFilter[] {qFilter}, null);) {
			if(!dataSet.hasNext()){
				return null;
			}
			return dataSet.next().getString("spreadserial");
		}
	}
}
