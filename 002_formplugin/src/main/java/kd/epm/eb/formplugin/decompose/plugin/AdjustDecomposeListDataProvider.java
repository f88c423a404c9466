/*
 * Supplies the rows for the adjustment-decomposition list. It takes the page that the base
 * provider loads and keeps only rows whose dimensionjson matches one of the dimension combinations
 * stored in the page cache, grouped in the order of that selection. The page cache it shares with
 * the form supplies the model id, the dataset id and the serialized selection. It also holds the
 * row count that getRealCount and getBillDataCount read back.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;

//调整分解查询器

public class AdjustDecomposeListDataProvider extends ListDataProvider {
	/**
	 * Shared with the owning form: modelId, datasetId and selectedDimensions should be in it
	 * before getData runs, and getData writes schemeCount into it.
	 */
	private IPageCache pageCache;
	private BillList billList;
	
	public AdjustDecomposeListDataProvider(IPageCache pageCache,BillList billList) {
		this.pageCache = pageCache;
		this.billList = billList;
	}

	private AdjustDecomposeListDataProvider(){
		
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection data = super.getData(start, limit);
		// The cached count is the size of the page before filtering, so both count methods report
		// that figure rather than the number of rows this method returns.
		setCountCache("schemeCount", data.size());
		QueryResult queryResult = billList.getListModel().getQueryResult();
		List<Map<String, String>> cacheSelectedDimensions = getCacheSelectedDimensions();
		queryResult.setDataCount(data.size());
		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
		String datasetId = pageCache.get("datasetId");
		String modelId = pageCache.get("modelId");
		Long modelIdLong = IDUtils.toLong(modelId);
		// Without a model id no dimension normalisation is possible, so the base page is returned
		// unfiltered (its count is already cached above).
		if(IDUtils.isNull(modelIdLong)){
			return data;
		}
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		for(Map<String,String> cacheSelectedDimension:cacheSelectedDimensions){
			List<DynamicObject> dataList = new ArrayList<>(10);
			// Each selection goes through AdjustUtil.mapSort and removeUserdefinedNoneDimens
			// before it is serialized, so its JSON text can be compared as a plain string with
			// each row's stored dimensionjson.
			Map<String, String> mapSort = AdjustUtil.mapSort(cacheSelectedDimension);
			Map<String, String> noHaveNoneDimens = AdjustUtil.removeUserdefinedNoneDimens(mapSort, modelCacheHelper, IDUtils.toLong(datasetId));
			String dimensionJson = JSONUtils.toString(noHaveNoneDimens);
			// Rows whose JSON matches no selection are dropped, and a row is appended once for
			// every selection it matches.
			for(DynamicObject datum : data){
				String dimensionjson = datum.getString("dimensionjson");
				if(StringUtils.equals(dimensionJson,dimensionjson)){
					dataList.add(datum);
				}
			}
			if(CollectionUtils.isNotEmpty(dataList)){
				//排序
				List<DynamicObject> dynamicObjectList = dataList.stream().
						sorted(Comparator.comparing(o -> o.getDate("eb_decomposeadjustsub.modifytime")))
						.collect(Collectors.toList());
				dynamicObjects.addAll(dynamicObjectList);
			}
		}
		queryResult.setBillDataCount(data.size());
		return dynamicObjects;
	}


	private List<Map<String, String>> getCacheSelectedDimensions(){
		String selectedDimensions = pageCache.get("selectedDimensions");
		return (List<Map<String,String>>)ObjectSerialUtil.deSerializedBytes(selectedDimensions);
	}

	@Override
	public int getRealCount() {
		return getCountCache("schemeCount");
	}

	@Override
	public int getBillDataCount() {
		return getCountCache("schemeCount");
	}

	/**
	 * A count of -1 is stored as null, so getCountCache reads it back as -1.
	 */
	private void setCountCache(String key, int count) {

		String countCache = null;
		if (count != -1) {
			countCache = String.valueOf(count);
		}

		pageCache.put(key, countCache);

	}

	/**
	 * Returns -1 while nothing is cached, for example before the first getData call.
	 */
	private int getCountCache(String key) {
		String count = pageCache.get(key);
		if (StringUtils.isEmpty(count)) {
			return -1;
		} else {
			return Integer.parseInt(count);
		}
	}
}
