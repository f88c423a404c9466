/*
 * Exports a main/sub model to JSON and imports such JSON into a target model, through one lazily
 * created shared instance. For export, loadModelJson widens the caller's filter map unless the
 * output type is ALL. It adds the dataset ids of the chosen business models and internal-company
 * info for the model's Entity members. It also adds every member of each remaining system
 * dimension used by those datasets. The widened map goes to DMMainSubExportMain, and the "data"
 * entry of its result is returned. importModel builds an import parameter from the JSON, fills the
 * main/sub settings and saves it through DMMainSubImportMain.
 */
package kd.epm.eb.formplugin.dataModelTrans.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Part.DataModelICUtil;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubExportMain;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubImportMain;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelImportUtil;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 主子模型导入导出API
 */
public class MainSubModelTransApi {

	/** 单例对象 **/
	private static volatile MainSubModelTransApi API = null;

	/** 获取实例对象 **/
	public static MainSubModelTransApi getInstance() {
		// Double-checked locking: the unlocked check skips synchronization once the instance
		// exists, and the second check inside the lock stops two threads from each creating one;
		// the field is volatile so other threads see a fully built object.
		if (API == null) {
			synchronized (MainSubModelTransApi.class) {
				if (API == null) {
					API = new MainSubModelTransApi();
				}
			}
		}
		return API;
	}

	/**
	 *
	 * 说明：根据组织添加内部往来信息
	 * @param modelEntity 实体
	 * @param param 参数
	 * @return void
	 */
	private void getIcByEntitys(Long modelId, MainSubModelPoJo modelEntity, Map<String, Set<Long>> param) {
		// Without an entity or its dimension map there is nothing to look up, so param is left as
		// it is.
		if(modelEntity == null || modelEntity.getUpDimensionMap() == null) {
			return;
		}
		// 获取组织
		String entitySerialize = modelEntity.getUpDimensionMap().get(SysDimensionEnum.Entity.getNumber());
		if(!StringUtils.isEmpty(entitySerialize)) {
			// The Entity entry of the dimension map holds a Base64-serialized map from string keys
			// to member id sets.
			Map<String, Set<Long>> serializes = SerializationUtils.deSerializeFromBase64(entitySerialize);
			// 组织成员id重写
			Map<Long, Set<Long>> entityViewMemberIds = new HashMap<>(serializes.size());
			for (Map.Entry<String, Set<Long>> serialize : serializes.entrySet()) {
				// Only numeric keys other than the Entity number (compared case-insensitively) are
				// kept; for example key "123" becomes 123L, while a non-numeric key is dropped.
				if (!SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(serialize.getKey()) && StringUtils.isNumeric(serialize.getKey())) {
					entityViewMemberIds.put(Long.valueOf(serialize.getKey()), serialize.getValue());
				}
			}
			// The rebuilt id map is handed to DataModelICUtil along with param, which is passed in
			// so that the internal-company info can be added to it.
			DataModelICUtil.getInstance().addICInfos(modelId, entityViewMemberIds, true, param);
		}
	}

	/**
	 *
	 * 说明：加载主子模型JSON
	 * @param mainSubLoadModelJsonParam 参数
	 * @return com.alibaba.fastjson.JSONObject
	 */
	public JSONObject loadModelJson(MainSubLoadModelJsonParam mainSubLoadModelJsonParam) {
		IModelCacheHelper mainModelCacheHelper = mainSubLoadModelJsonParam.getMainModelCacheHelper();
		IModelCacheHelper subModelCacheHelper = mainSubLoadModelJsonParam.getSubModelCacheHelper();
		Map<String, Set<Long>> param = mainSubLoadModelJsonParam.getParam();
		OutputTypeEnum transType = mainSubLoadModelJsonParam.getTransType();
		Long mainModelId = mainSubLoadModelJsonParam.getMainModelId();
		Date syncDate = mainSubLoadModelJsonParam.getSyncDate();
		MainSubModelPoJo modelEntity = mainSubLoadModelJsonParam.getModelEntity();

		// With no main model cache, dataset dimensions are resolved against the sub model.
		if (mainModelCacheHelper == null) {
			mainModelCacheHelper = subModelCacheHelper;
		}

		//添加数据表依赖
		Map<String, Set<Long>> arrangeParam = null;
		// Widening is skipped for the ALL output type or a null filter map; in that case the map
		// goes to the export unchanged.
		if(OutputTypeEnum.ALL != transType && param != null) {

			// Keys added below go into this copy, not into the caller's map.
			Map<String, Set<Long>> paramTemp = new HashMap<>(16);
			paramTemp.putAll(param);
			//过滤 eb_dataset 表
			Set<Long> bizModelIdSet = param.get(DataModelTransEnum.bizmodel.getFormID());
			Set<Long> datasetIds = queryDatasetNumberList(bizModelIdSet, mainModelId);

			// Dataset ids found for the selected business models are merged under "eb_dataset",
			// creating the entry if absent.
			paramTemp.computeIfAbsent("eb_dataset", t-> new HashSet<>(16)).addAll(datasetIds);


			getIcByEntitys(mainModelId, modelEntity, paramTemp);

			// Must run after the dataset ids are added, since arrangeParam expands dimension
			// members from the dataset entry.
			arrangeParam = arrangeParam(paramTemp, mainModelCacheHelper, syncDate);
		}
		else {
			arrangeParam = param;
		}

		DMMainSubExportMain.LoadDataModelExportParam loadDataModelExportParam = new DMMainSubExportMain.LoadDataModelExportParam();
		loadDataModelExportParam.setTargetModelCacheHelper(subModelCacheHelper);
		loadDataModelExportParam.setFilterMap(arrangeParam);
		loadDataModelExportParam.setTransType(transType);
		loadDataModelExportParam.setSubModelSync(mainSubLoadModelJsonParam.isSubModelSync());
		loadDataModelExportParam.setSyncSpecialFilter(mainSubLoadModelJsonParam.isSyncSpecialFilter());
		loadDataModelExportParam.setSyncDate(mainSubLoadModelJsonParam.getSyncDate());
		Map<String, Object> resultMap = new DMMainSubExportMain(modelEntity).loadDataModelExport(loadDataModelExportParam);

		// Only the "data" entry of the export result is returned; if it is absent, the result is
		// null.
		return (JSONObject) resultMap.get("data");
	}


	/**
	 *
	 * 说明：根据业务模型查询数据集id
	 * @param bizModelIdSet 业务模型id
	 * @return java.util.Set<java.lang.Long>
	 */
	private Set<Long> queryDatasetNumberList(Set<Long> bizModelIdSet,Long mainModelId) {

		Set<Long> result = new HashSet<>(16);

		// A missing business-model set or an empty main model id yields an empty set without
		// querying.
		if(CollectionUtils.isEmpty(bizModelIdSet) || IDUtils.isEmptyLong(mainModelId)) {
			return result;
		}
		// Datasets must belong to the main model and to one of the given business models.
		QFilter filter = new QFilter("model", "=", mainModelId);
		filter.and("businessmodel.id", "in", bizModelIdSet);
		DynamicObjectCollection datasetList = QueryServiceHelper.query("eb_dataset", "id,number",
				filter.toArray());
		if(CollectionUtils.isEmpty(datasetList)) {
			return result;
		}

		// Only the ids are collected, although number is also selected.
		for(DynamicObject dynamicObject : datasetList) {
			result.add(dynamicObject.getLong("id"));
		}
		return result;
	}

	/**
	 *
	 * 说明：整理参数并查询
	 * @param param 过滤参数
	 * @param modelCacheHelper 模型cache
	 * @return java.util.Map<java.lang.String,java.util.Set<java.lang.Long>>
	 */
	private Map<String, Set<Long>> arrangeParam(Map<String, Set<Long>> param,
												IModelCacheHelper modelCacheHelper, Date syncDate) {
		// A LinkedHashMap keeps the caller's key order, and a null param gives an empty starting
		// map.
		Map<String, Set<Long>> result = new LinkedHashMap<>(16);
		if(param != null) {
			result.putAll(param);
		}

		// The datasets are read under DataModelTransEnum.dataset's form id.
		Set<Long> datasetIdSet = result.get(DataModelTransEnum.dataset.getFormID());
		if(CollectionUtils.isNotEmpty(datasetIdSet)) {
			for(Long datasetId : datasetIdSet) {
				List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
				for(Dimension dimension : dimensionList) {
					if(dimension == null) {
						continue;
					}
					// These four dimensions are skipped; the others expand to all of their
					// members.
					if(SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimension.getNumber())
							|| SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimension.getNumber())
							|| DataModelTransEnum.userdefine.getNumber().equalsIgnoreCase(dimension.getNumber())
							|| DataModelTransEnum.InternalCompany.getNumber().equalsIgnoreCase(dimension.getNumber())
							) {
						continue;
					}
					SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
					// Dimensions that do not match a system dimension enum are skipped, so custom
					// dimensions add nothing here.
					if(enumByNumber == null) {
						continue;
					}
					// Members are gathered under the enum's member tree model key; because the set
					// is shared across datasets, a dimension used by several datasets adds each
					// member id once.
					Set<Long> memberIds = result.computeIfAbsent(enumByNumber.getMemberTreemodel(), t -> new HashSet<>(16));
					List<Member> members = modelCacheHelper.getMembers(dimension.getNumber());
					// Every member of the dimension is added, not only those used by the dataset,
					// so a dataset with Entity, Account and one other system dimension adds that
					// other dimension in full.
					for(Member member : members) {
						memberIds.add(member.getId());
					}
				}
			}
		}

		return result;
	}

	/**
	 *
	 * 说明：导入主子模型
	 * @param json
	 * @param resultArr
	 * @param toModelId
	 * @param toModelNumber
	 * @param toModelName
	 * @param importType
	 * @param datasourceId
	 * @return 导入参数
	 */
	public DataModelImportParam importModel(JSONObject json, DataModelImportResult[] resultArr,
							   Long toModelId, String toModelNumber, String toModelName, Long toMainModelAdmin,
							   Long datasourceId, String importType , boolean isSubSync, Date syncDate,Long executeUserId, int level, String description, String parentNumber, boolean isforceimport, Map<Long, Set<Long>> entityByIc) {

		// With a null array a local one is made, so the save result written below is not visible
		// to the caller.
		if(resultArr == null) {
			resultArr = new DataModelImportResult[1];
		}

		DataModelImportParam importParam = DataModelImportUtil.getImportParam(json.toString(), toModelNumber,
				toModelId, toModelName, datasourceId, importType);

		// 参数放入
		importParam.getMainSubImportParam().setMainSubModel(true);
		importParam.getMainSubImportParam().setSubSync(isSubSync);
		importParam.getMainSubImportParam().setToMainSubModelAdmin(toMainModelAdmin);
		importParam.getMainSubImportParam().setSyncDate(syncDate);
		importParam.getMainSubImportParam().setExecuteUserId(executeUserId);
		importParam.getMainSubImportParam().setParentLevel(level);
		importParam.getMainSubImportParam().setDescription(description);
		importParam.getMainSubImportParam().setParentNumber(parentNumber);
		importParam.getMainSubImportParam().setEntityByIc(entityByIc);
		// Import stops on problems unless forced: isforceimport true sets breakImport false.
		importParam.setBreakImport(!isforceimport);
		// The save runs before returning, and its result goes into the first array slot.
		resultArr[0] = new DMMainSubImportMain().doSave(importParam);
		return importParam;
	}
}
