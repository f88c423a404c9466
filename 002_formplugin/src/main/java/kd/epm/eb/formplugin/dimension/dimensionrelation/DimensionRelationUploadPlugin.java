/*
 * Runs an import dialog for dimension member relation records. Files attached through the
 * attachment panel are kept as a JSON list of URLs in the page cache under "file_url". The OK
 * button reads the sheet, checks the header row against the "head" parameter and checks every data
 * row against the model cache; a bad file triggers a download of an error workbook instead of
 * saving. Valid rows become epm_dimmemberrelation objects and are merged with the records already
 * stored for the same model and relation id. Records match on their dimension values plus start
 * and end period, so "select" must be cached during conversion before those lookups run. The
 * result is returned to the parent view, which also supplies the current relation in its page
 * cache under "dimRelation".
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils.ErrorMark;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils.Sheet;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 注释: 导入导出
 */
public class DimensionRelationUploadPlugin extends AbstractFormPlugin implements UploadListener {

	protected static Log log = LogFactory.getLog(DimensionRelationUploadPlugin.class);

	/**
	 * Custom parameter key whose value is the current relation scheme id, held as a string and
	 * parsed to a long where a filter needs it.
	 */
	private static final String CURRENT_SCHEME_ID = "currentNodeId";
	/**
	 * One template path serves both the blank download and the error workbook, so both files share
	 * the same layout.
	 */
	private final static String TEMPPATH="dimensionrelation/dimensionrelation.xlsx";

	/**
	 * Separator placed between the parts of the match key built by getMemRelationDyKey.
	 */
	private final static String SPILTSTR="$_$";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// OK runs the import and the download button produces the blank template; the upload
		// listener lets upload and afterRemove keep the cached URL list in step with the panel.
		this.addClickListeners(new String[]{"btnok","btndownload"});
		AttachmentPanel attach = getControl("attachmentpanelap");
		attach.addUploadListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		getView().setVisible(Boolean.FALSE, new String[]{"newandcover"});
		Map<String, Object> dataMap = new HashMap<>(16);
		// Sets the attachment panel's maxatmcount metadata to 1.
		dataMap.put("maxatmcount", 1);
		getView().updateControlMetadata("attachmentpanelap", dataMap);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
			case "btnok":
				importData();
				break;
			case "btndownload":
				downloadTemplate();
				break;
			default:
				break;
		}
	}

	/**
	 * Returns null when the parent view has no cached relation; callers must handle that.
	 */
	private DimRelation getCurRelation() {
		DimRelation dimRelation = null;
		String relationCache = getView().getParentView().getPageCache().get("dimRelation");
		if (StringUtils.isNotEmpty(relationCache)) {
			dimRelation = SerializationUtils.deSerializeFromBase64(relationCache);
		}
		return dimRelation;
	}

	/**
	 * The parent receives count 0 for an empty sheet and -1 when validation fails. Otherwise it
	 * receives the saved count plus a repeat flag.
	 */
	private void importData() {
		int count = 0;
		List<String> head =
				(List<String>) this.getView().getFormShowParameter().getCustomParam("head");
		Sheet sheet = new Sheet(0, 2, 0, head.size());
		String fileUrl = this.getPageCache().get("file_url");
		// 导入数据
		Map<String, Object> resultMap = new HashMap<>(10);
		resultMap.put("count", count);
		List<String[]> dataList = ExcelImExportUtils.getInstance().read(fileUrl, sheet);
		if (CollectionUtils.isEmpty(dataList)) {
			this.getView().returnDataToParent(resultMap);
			this.getView().close();
			return;
		}
		Map<Integer, String> headKey = new HashMap<>(16);
		// excel有误
		if (!validExcel(dataList, head, headKey)) {
			resultMap.put("count", -1);
			this.getView().returnDataToParent(resultMap);
			this.getView().close();
			return;
		}
		// 转化成数据模型
		List<DynamicObject> mapObjList = toObj(dataList, headKey);
		// 保存
		count = saveImportData(mapObjList);
		resultMap.put("count", count);
		// validExcel has already removed the header, so dataList.size() is the number of data
		// rows. Duplicate rows are skipped when saving, so five rows with two identical ones save
		// four records and set repeat to true.
		if (count != dataList.size()) {
			resultMap.put("repeat", true);
		} else {
			resultMap.put("repeat", false);
		}
		this.getView().returnDataToParent(resultMap);
		this.getView().close();
	}

	/**
	 * Parses the property id as a long, so a non-numeric id throws. The query returns null when no
	 * value with that number exists for the property.
	 */
	private DynamicObject getetProperty(String property, String number) {

		QFilter qFilter = new QFilter("property", "=", Long.parseLong(property));
		QFilter qFilter1 = new QFilter("number", "=", number);
		return QueryServiceHelper.queryOne("eb_custompropertyvalue", "id", new QFilter[]{qFilter, qFilter1});

	}

	/**
	 * Returns true only when the header and all rows pass. On failure it exports an error
	 * workbook, except when the relation is missing. It fills headKey with column index to
	 * dimension key, for later use by toObj.
	 */
	private Boolean validExcel(List<String[]> dataList, List<String> head, Map<Integer, String> headKey) {
		Boolean hasErr = false;
		if (dataList == null || dataList.size() == 0) {
			return hasErr;
		}
		Long modelId = this.getModelId();
		String[] strings = dataList.get(0);
		List<ErrorMark> errorMarkList = new ArrayList<>(16);
		for (int i = 0; i < strings.length; i++) {
			String headStr = strings[i];
			if (!StringUtils.isEmpty(headStr) &&
					headStr.contains("(")) {
				// The key is the text after the first "(" minus its last character. For
				// "Name(dim01)" this gives "dim01", and it must equal the key taken the same way
				// from head at that column.
				String number = headStr.split("\\(")[1];
				String numberKey = number.substring(0, number.length() - 1);

				String headNumber = head.get(i).split("\\(")[1];
				String headNumberKey = headNumber.substring(0, headNumber.length() - 1);

				if (numberKey.equals(headNumberKey)) {
					// When a key repeats, only its first column is mapped, so later duplicate
					// columns are ignored.
					if (!headKey.containsValue(headNumberKey)) {
						headKey.put(i, headNumberKey);
					}
				} else {
					hasErr = true;
				}
			} else {
				hasErr = true;
			}
			// A header error is marked on row 0 and stops the scan at the first bad column. The
			// header row is still in dataList, so the error file includes it.
			if (hasErr) {
				errorMarkList.add(new ErrorMark(0, ResManager.loadKDString("维度头导入错误", "DimensionRelationUploadPlugin_15", "epm-eb-formplugin")));
				dataList.set(0, strings);
				break;
			}
		}

		if (hasErr) {
			exportExcel(dataList, errorMarkList);
			return false;
		}

		// The header is dropped here, so data rows are numbered from 0 in the error marks and in
		// toObj.
		dataList.remove(0);
		// 以下做数据校验 校验规则...
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

		DimRelation curRelation = getCurRelation();
		// A missing relation fails the import without producing an error file.
		if (curRelation == null) {
			return false;
		}
		for (int j = 0; j < dataList.size(); j++) {
			Member startMember = null;
			Member endMember = null;
			for (Entry<Integer, String> entry : headKey.entrySet()) {
				String value = dataList.get(j)[entry.getKey()];
				String headFlied = entry.getValue();
				// Every mapped column except status and the two period columns is a required
				// dimension column.
				if (null != head && (!"status".equals(headFlied) && !"startperiod".equals(headFlied) && !"endperiod".equals(headFlied))) {// 维度列必填
					if (StringUtils.isEmpty(value)) {
						errorMarkList.add(new ErrorMark(j, ResManager
								.loadResFormat(" %1的成员不能为空", "DimensionRelationUploadPlugin_0", "epm-eb-formplugin", headFlied)));
						hasErr = true;
					} else {
						if (curRelation != null) {
							// Holds, per dimension number, the member ids the user may use under
							// this relation. memberHasPerm checks values against this map.
							Map<String, Set<Long>> dimPermMembIdMap = DimensionRelationUtils.getDimPermMembIdMap(modelCache, curRelation);
							for (DimRelationEntry relationEntry : curRelation.getDimMap().values()) {
								if (StringUtils.equals(headFlied, relationEntry.getDimNumber())) {
									// 判断成员的有效性
									Long propertyId = relationEntry.getPropertyId();
									// A non-zero property id means the column holds custom
									// property values. These are checked by number against that
									// property's value list rather than against dimension members.
									if (propertyId.longValue() != 0L) {
										// 属性维度
										CustomProperty customProperty = memberPropCache.getProperty(propertyId);
										List<CustomPropertyValue> propertyValues =
												memberPropCache.getPropertyValuesByProp(propertyId);
										List<String> propertyValueNumbers = propertyValues.stream()
												.map(CustomPropertyValue::getNumber)
												.collect(Collectors.toList());
										if (!propertyValueNumbers.contains(value)) {
											errorMarkList.add(new ErrorMark(j, ResManager.loadResFormat("%1不是属性[%2]的成员",
													"DimensionRelationUploadPlugin_16", "epm-eb-formplugin",
													value, customProperty.getNumber())));
											hasErr = true;
										}
									} else {
										// Plain dimension values must exist in the entry's view.
										// The permission check below runs even when the member was
										// not found, unless the user has root permission on the
										// model.
										Long viewId = relationEntry.getViewId();
										Member member = modelCache.getMember(headFlied, viewId, value);
										if (member == null) {
											errorMarkList.add(new ErrorMark(j, ResManager.loadResFormat("%1不是维度[%2]的成员",
													"DimensionRelationUploadPlugin_1", "epm-eb-formplugin",
													value, headFlied)));
											hasErr = true;
										}
										// 校验维度配置权限
										boolean modelManage =
												MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(),
														String.valueOf(modelId));
										if (!modelManage) {
											// 判断成员的权限
											boolean hasPerm = DimensionRelationUtils.memberHasPerm(modelCache,
													dimPermMembIdMap.get(headFlied), relationEntry, value);
											if (!hasPerm) {
												errorMarkList.add(new ErrorMark(j, ResManager.loadResFormat("成员%1没有权限",
														"DimensionRelationUploadPlugin_17", "epm-eb-formplugin",
														value)));
												hasErr = true;
											}
										}
									}
								}
							}
						}
					}
				}
				// Period columns are optional. When filled, they must be members of the budget
				// period dimension.
				if ("startperiod".equals(headFlied) && !StringUtils.isEmpty(value)) {
					startMember =
							modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), value);
					if (startMember == null) {
						errorMarkList.add(new ErrorMark(j,
								ResManager.loadResFormat("%1不是期间的成员", "DimensionRelationUploadPlugin_18",
										"epm-eb-formplugin", value)));
						hasErr = true;
					}
				}
				if ("endperiod".equals(headFlied) && !StringUtils.isEmpty(value)) {
					endMember =
							modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), value);
					if (endMember == null) {
						errorMarkList.add(new ErrorMark(j,
								ResManager.loadResFormat("%1不是期间的成员", "DimensionRelationUploadPlugin_18",
										"epm-eb-formplugin", value)));
						hasErr = true;
					}
				}
				// Runs on every column step once both periods are known. comparePeriod above zero
				// means the start comes after the end.
				if (startMember != null && endMember != null) {
					int comparePeriod = DimensionRelationUtils.comparePeriod(startMember.getNumber(), endMember.getNumber());
					if (comparePeriod > 0) {
						errorMarkList.add(new ErrorMark(j, ResManager.loadResFormat("禁用期间应大于或等于启用期间。",
								"DimensionRelationListPlugin_41",
								"epm-eb-formplugin")));
						hasErr = true;
					}
				}
			}
		}

		// All row errors are gathered first, so one error file lists every problem.
		if (hasErr) {
			exportExcel(dataList, errorMarkList);
		}

		return !hasErr;
	}

	/*
	 * 导出错误文件
	 */
	private void exportExcel(List<String[]> dataList, List<ErrorMark> errorMarkList) {
		String filename = getFileName(ResManager.loadKDString("导入出错详情", "DimensionRelationUploadPlugin_7", "epm-eb-formplugin"));
		List<String[]> headDataList = getHeadDataList();
		Sheet sheet = new Sheet(0, 2, 0, 0, (short) 10);
		// Writes the rows with their error marks into a copy of the template, then sends the file
		// to the client for download.
		String url = ExcelImExportUtils.getInstance()
				.writeWithTemplateWithError(TEMPPATH, filename, headDataList, dataList, sheet, errorMarkList, true);
		ExcelImExportUtils.getInstance().download(this.getView(), url);
	}

	/**
	 * 转化成数据模型对象
	 *
	 * @param dataList dataList
	 * @param headKey  headKey
	 * @return List
	 */
	private List<DynamicObject> toObj(List<String[]> dataList, Map<Integer, String> headKey) {

		// Reads period and status by position, not through headKey. With both period keys present,
		// a five-cell row gives row[2] as status, row[3] as start and row[4] as end. Without them,
		// the last cell is status.
		List<DynamicObject> objList = new ArrayList<>(dataList.size());

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		Map<String, String> propertyMap = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam("property");
		StringBuilder select = new StringBuilder();
		for (String[] row : dataList) {
			DynamicObject dynamicObject =
					new DynamicObject(MetadataServiceHelper.getDataEntityType("epm_dimmemberrelation"));
			dynamicObject.set("relationid", getSchemeId());

			long startperiod = 0L, endperiod = 0L;
			String status;
			if (headKey.containsValue("startperiod") && headKey.containsValue("endperiod")) {
				Member startMember =
						modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), row[row.length - 2]);
				// A period that is empty or not found leaves its id at 0, and that 0 also goes
				// into the match key.
				if (startMember != null) {
					startperiod = startMember.getId();
				}
				Member endMember =
						modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), row[row.length - 1]);
				if (endMember != null) {
					endperiod = endMember.getId();
				}
				status = row[row.length - 3];
			} else {
				status = row[row.length - 1];
			}

			dynamicObject.set("startperiod", startperiod);
			dynamicObject.set("endperiod", endperiod);
			// Status becomes false only when the cell equals the localized 禁用 label. Any other
			// text, including empty, becomes true.
			dynamicObject.set("status",
					ResManager.loadKDString("禁用", "DimensionRelationUploadPlugin_8", "epm-eb-formplugin")
							.equals(status) ? Boolean.FALSE : Boolean.TRUE);

			// Dimension columns fill dimension1, dimension2 and so on in column order. The
			// "property" parameter decides per column between a member id and a custom property
			// value id.
			int index = 1;
			for (int i = 0; i < row.length; i++) {
				String head = headKey.get(i);
				if (null != head && (!"status".equals(head) && !"startperiod".equals(head) && !"endperiod".equals(head))) {
					String property = propertyMap.get(head);
					if (StringUtils.isEmpty(property) || ("0".equals(property))) {
						Member member = modelCache.getMember(head, row[i]);
						dynamicObject.set("dimension" + index, member.getId());
					} else {
						dynamicObject
								.set("dimension" + index, getetProperty(property, row[i]).get("id"));
					}
					// The builder is never cleared, so it keeps growing across rows. Only the
					// first row's text is cached, and only when "select" is not cached yet. With
					// two dimension columns that text is "dimension1,dimension2,", and its
					// trailing comma joins the field list in getExitstMemRelationDyMap.
					select.append("dimension").append(index).append(",");
					index++;
				}
			}
			objList.add(dynamicObject);
			if (null == getPageCache().get("select")) {
				getPageCache().put("select", select.toString());
			}
		}

		return objList;
	}

	/**
	 * 保存
	 *
	 * @param mapObjList mapObjList
	 */
	private int saveImportData(List<DynamicObject> mapObjList) {
		// Returns how many records were updated plus how many were inserted, or 0 for an empty
		// list.
		int count = 0;
		if (mapObjList == null || mapObjList.size() == 0) {
			return count;
		}
		// model+scheme+维度成员
		Map<String, DynamicObject> existsDyMap = getExitstMemRelationDyMap();
		int maxSeq = 0;
		// 用于设置顺序号
		DimRelation curRelation = getCurRelation();
		if (curRelation != null) {
			// Without a relation, sequence numbering starts from 0.
			maxSeq = DimensionRelationUtils.getMaxSeq(curRelation.getRelateId());
		}
		List<DynamicObject> saveExistsDys = new ArrayList<>(16);
		List<DynamicObject> saveNewDys = new ArrayList<>(16);
		Long userId = UserUtils.getUserId();
		Date time = TimeServiceHelper.now();
		Set<String> repeat = new HashSet<>(10);
		for (DynamicObject relationObj : mapObjList) {
			String curKey = getMemRelationDyKey(relationObj);
			// When the file holds the same key twice, the first occurrence wins and later ones are
			// skipped.
			if (!repeat.add(curKey)) {
				continue;
			}
			// 直接覆盖即可
			if (existsDyMap.containsKey(curKey)) {
				DynamicObject existsDy = existsDyMap.get(curKey);
				existsDy.set("status", relationObj.get("status"));
				existsDy.set("modifier", userId);
				existsDy.set("modifytime", time);
				existsDy.set("startperiod", relationObj.get("startperiod"));
				existsDy.set("endperiod", relationObj.get("endperiod"));
				saveExistsDys.add(existsDy);
			} else {
				relationObj.set("model", getModelId());
				relationObj.set("creator", userId);
				relationObj.set("createtime", time);
				// 设置排序号
				maxSeq++;
				relationObj.set("dseq", maxSeq);
				relationObj.set("modifier", userId);
				relationObj.set("modifytime", time);
				saveNewDys.add(relationObj);
			}
		}
		// Updates are written before inserts, and each list is sent in one call.
		if (saveExistsDys.size() > 0) {
			SaveServiceHelper.update(saveExistsDys.toArray(new DynamicObject[saveExistsDys.size()]));
			count += saveExistsDys.size();
		}
		if (saveNewDys.size() > 0) {
			SaveServiceHelper.save(saveNewDys.toArray(new DynamicObject[saveNewDys.size()]));
			count += saveNewDys.size();
		}
		return count;
	}

	// 获取当前方案中已存在的数据
	private Map<String, DynamicObject> getExitstMemRelationDyMap() {
		// Loads only the fields named in the cached select text, plus those needed for updating.
		// If two stored records share a key, the later one replaces the earlier in the map.
		Map<String, DynamicObject> result = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and(new QFilter("relationid", "=", Long.parseLong(getSchemeId())));
		String fields = "id," + getPageCache().get("select") + "status,dseq,modifier,modifytime,startperiod,endperiod";
		DynamicObject[] dys = BusinessDataServiceHelper.load("epm_dimmemberrelation", fields, new QFilter[]{qFilter});
		for (DynamicObject dy : dys) {
			String key = getMemRelationDyKey(dy);
			result.put(key, dy);
		}
		return result;
	}

	/**
	 * Builds a key from each dimension value followed by the separator, then the start and end
	 * period. For example, dimension values 11 and 22 with no periods give "11$_$22$_$0$_$0".
	 * split drops the trailing empty field, so the final comma adds nothing.
	 */
	private String getMemRelationDyKey(DynamicObject dy) {
		StringBuilder key = new StringBuilder();
		String select = getPageCache().get("select");
		for (String dim : select.split(",")) {
			key.append(dy.getString(dim)).append(SPILTSTR);
		}
		Long startperiod;
		// Objects built by toObj hold the period as a Long. Otherwise the id is read from
		// startperiod_id, so new and stored records give comparable keys.
		if (dy.get("startperiod") instanceof Long) {
			startperiod = (Long) dy.get("startperiod");
		} else {
			startperiod = dy.getLong("startperiod_id");
		}
		Long endperiod;
		if (dy.get("endperiod") instanceof Long) {
			endperiod = (Long) dy.get("endperiod");
		} else {
			endperiod = dy.getLong("endperiod_id");
		}
		key.append(startperiod).append(SPILTSTR).append(endperiod);
		return key.toString();
	}

	/**
	 * 导出模板
	 */
	private void downloadTemplate() {
		// Writes the header rows with no data, using row 0 as the title and row 1 as the tip. The
		// download action is sent only when a URL comes back.
		List<String[]> headDataList = getHeadDataList();
		String filename = getFileName("");
		Sheet sheet = new Sheet(0, 2, 0, 0, (short) 10);
		sheet.setTitle(ResManager.loadKDString("维度关系记录", "DimensionRelationUploadPlugin_19", "epm-eb-formplugin"));
		sheet.setTip(ResManager.loadKDString("红色*必填", "DimensionRelationUploadPlugin_20", "epm-eb-formplugin"));
		sheet.setTitlePosition(0, 0);
		sheet.setTipPosition(1, 0);
		String url = ExcelImExportUtils.getInstance()
				.writeWithTemplate(TEMPPATH, filename, headDataList, new ArrayList<>(1), sheet, null, true);

		if (StringUtils.isNotEmpty(url)) {
			IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
			proxy.addAction("download", url);
		}
	}

	private String getFileName(String extName) {
		// Fills the localized name pattern with extName and today's date as yyyyMMdd. The template
		// passes an empty extName.
		return ResManager.loadResFormat("维度成员关系%1_%2",
				"DimensionRelationUploadPlugin_21", "epm-eb-formplugin", extName, DateFormatUtils.format(new Date(), "yyyyMMdd"));
	}

	private List<String[]> getHeadDataList() {
		// The header rows come from the current scheme id.
		return DimensionRelationUtils.getHeadDataList(getSchemeId());
	}

	@Override
	public void upload(UploadEvent evt) {
		UploadListener.super.upload(evt);
		String fileUrl = this.getPageCache().get("file_url");
		List<String> urls = null;
		// Starts a new list when nothing is cached; otherwise each URL in the event is appended to
		// the cached list.
		if (fileUrl == null) {
			urls = new ArrayList<>(10);
		} else {
			urls = SerializationUtils.fromJsonString(fileUrl, List.class);
		}
		for (Object url : evt.getUrls()) {
			urls.add((String) ((Map<String, Object>) url).get("url"));
		}
		this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		// 删除
		String file_url = this.getPageCache().get("file_url");
		// Does nothing when no list is cached. Otherwise each URL in the event is removed from the
		// cached list.
		if (file_url == null) {
			return;
		}
		List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
		Object[] objects = evt.getUrls();
		for (Object object : objects) {
			String url = (String) ((Map<String, Object>) object).get("url");
			urls.remove(url);
		}
		this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
	}

	@Override
	public Long getModelId() {
		// Assumes the "model" parameter holds a Long; any other type throws on the cast.
		return (Long) this.getView().getFormShowParameter().getCustomParam("model");
	}

	private String getSchemeId() {
		return (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_SCHEME_ID);
	}

	public Long getBase2Id(String key) {
		Long id = 0L;
		// Returns 0 when the parameter is empty or missing; a non-numeric string throws when
		// parsed.
		String idStr = (String) this.getView().getFormShowParameter().getCustomParam(key);
		if (!StringUtils.isEmpty(idStr)) {
			id = Long.parseLong(idStr);
		}
		return id;
	}

}
