/*
 * Reads and deletes custom dimension properties (entity eb_customproperty) and their values
 * (eb_custompropertyvalue) for a budget model, and returns them as id lists, raw collections, maps
 * or PropertyObj lists. Most lookups are QueryServiceHelper filters on model and dimension. One
 * lookup runs direct SQL on the epm route, and the member-side methods load member entities and
 * walk their propertyentry rows. The two grouped lookups share getPropertyDysByFilter and group by
 * its dimId and dimNum aliases. The class keeps no state, and callers reach its single instance
 * through getInstance.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * 预算维度属性服务帮助类
 *
 */
public class DimensionPropertyServiceHelper{
	/**
	 * The constructor is private, so the static instance below is the only object of this class.
	 */
	private DimensionPropertyServiceHelper() {
	}

	private static final DimensionPropertyServiceHelper instance = new DimensionPropertyServiceHelper();

	public static DimensionPropertyServiceHelper getInstance() {
		return instance;
	}

	/**
	 * 查询维度类别属性
	 *
	 * @param modelId
	 * @param dimensionId
	 */
	public List<Long> queryDimensionPropertys(Long modelId, Long dimensionId) {
		// modelId、dimesnionId不能为空
		if (modelId == null || modelId == 0 || dimensionId == null || dimensionId == 0) {
			// A null or zero id gives null here, not an empty list, so callers must check for
			// null.
			return null;
		}
		List<Long> propertyIds = new LinkedList<>();
	    // ORM -> SQL
	        Row row = null;
	        // The DataSet is opened in try-with-resources so it is closed even if reading a row
	        // fails; the SQL has no ORDER BY, so the list order is whatever the database returns.
	        try (DataSet ds = DB.queryDataSet(
	                "dimensionproperty",
	                DBRoute.of("epm"),
	                "select fid from t_eb_customproperty where fmodelid = ? and fdimensionid = ?",
	                new Object[] {modelId, dimensionId})) {
	            if (ds != null) { // ds非空
	                while (ds.hasNext()) { // 存在记录
	                    row = ds.next();  // 取值
	                    propertyIds.add(row.getLong("fid"));
	                }
	            }
	        }
		return propertyIds;
	}

	/**
	 * 查询维度类别属性
	 *
	 * @param modelId
	 * @param dimensionId
	 */
	public DynamicObjectCollection queryDimensionPropertys(Long modelId, Long dimensionId, String selectFields) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		QFilter qFilter1 = new QFilter("dimension", "=", dimensionId);
		// Unlike the id-list overload, this one has no guard: it passes the ids straight into the
		// filters and sorts rows by dseq ascending.
		return QueryServiceHelper.query("eb_customproperty", selectFields, new QFilter[] { qFilter,qFilter1 }, "dseq asc");
	}

	/**
	 * 查询维度类别属性值
	 *
	 * @param propertyId
	 * @param selectFields
	 * @return
	 */

	public DynamicObjectCollection queryDimensionPropertyValuie(Long propertyId, String selectFields) {
		QFilter qFilter = new QFilter("property", "=", propertyId);
		return QueryServiceHelper.query("eb_custompropertyvalue", selectFields, new QFilter[] { qFilter }, "dseq asc");
	}
	
	public List<Map<String, Object>> queryDimensionPropertyValue(List<Long> propertyIds, String selectFields) {
		QFilter qFilter = new QFilter("property", "in", propertyIds);
		// The DataSet is turned into a list of maps inside the try block, so it is closed before
		// the list is returned; rows are ordered by value number.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryPropertyValue","eb_custompropertyvalue", selectFields, new QFilter[]{qFilter},
		        "number")) {
			return CommonServiceHelper.transDataSet(ds);
		}

	}

	public List<Map<String, Object>> queryDimensionPropertyValue(Long propertyId, String selectFields) {
		QFilter qFilter = new QFilter("property", "=", propertyId);
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryPropertyValue","eb_custompropertyvalue", selectFields, new QFilter[]{qFilter},
		        "number")) {
			return CommonServiceHelper.transDataSet(ds);
		}
		
	}

	/**
	 * 获取维度类别自定义属性
	 */
	public Map<String, CustomProperty> queryDimCustomProperties(long modelId, long dimensionId) {
		// A LinkedHashMap keeps the properties in the dseq-ascending order of the query; if two
		// properties share a number, the later one replaces the earlier.
		Map<String, CustomProperty> propertyMap = new LinkedHashMap<>(16);
		DynamicObjectCollection properties = queryDimensionPropertys(modelId, dimensionId, "id,number,name,dseq");
		for (DynamicObject property : properties) {
			CustomProperty customProperty = new CustomProperty(property.getLong("id"), property.getString("number"),
					property.getString("name"), property.getInt("dseq"));
			// This runs one value query per property, so the number of queries grows with the
			// property count.
			DynamicObjectCollection values = queryDimensionPropertyValuie(property.getLong("id"),
					"id,number,name,dseq");
			Map<String, CustomPropertyValue> customPropertyValues = customProperty.getValues();
			for (DynamicObject value : values) {
				// Values are keyed by their number in the property's own value map; a duplicate
				// number keeps the last row read.
				customPropertyValues.put(value.getString("number"),
						new CustomPropertyValue(value.getLong("id"), value.getString("number"), value.getString("name"),
								value.getInt("dseq")));
			}

			propertyMap.put(customProperty.getNumber(), customProperty);
		}
		return propertyMap;
	}


	/**
	 * 获取维度字段的自定义属性值的最大索引
	 */
	public int getMaxSeq(Long modelId, Long dimensionId) {
		// The result stays 0 when the dimension has no properties.
		int seq = 0;
		QFilter qFilter = new QFilter("model", "=", modelId);
		QFilter qFilter1 = new QFilter("dimension", "=", dimensionId);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_customproperty", "dseq",
				new QFilter[] { qFilter, qFilter1 }, "dseq desc", 1);
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			seq = dynamicObjects.get(0).getInt("dseq");
		}
		return seq;
	}

	public Map<Long, List<PropertyObj>> queryMembersCustomProperties(List<Long> memberids, String memberKey) {
		Map<String, DynamicObject> map = new HashMap<>(16);
		// An empty id list skips the load, so every member ends up with an empty property list.
		if (memberids.size() > 0) {
			QFBuilder qfBuilder = new QFBuilder("id", "in", memberids);
			String selectFileds = "id ,dimension,propertyentry.propertyvalue";
			DynamicObject[] load = BusinessDataServiceHelper.load(memberKey, selectFileds, qfBuilder.toArray());
			for (DynamicObject object : load) {
				// The map is keyed by the id read as a string, so the lookup below converts each
				// Long id with String.valueOf to match.
				map.put(object.getString("id"), object);
			}
		}
		Map<Long, List<PropertyObj>> properties = new HashMap<>(memberids.size());
		for (Long memberid : memberids) {
			DynamicObject object = map.get(String.valueOf(memberid));
			List<PropertyObj> list = new ArrayList<>(16);
			if (object != null) {
				// If the loaded type has no propertyentry collection, the member gets no key in
				// the result at all, while a member that was not found still gets an empty list.
				if (!object.getDynamicObjectType().getProperties().containsKey("propertyentry")) {
					continue;
				}
				DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");
				for (DynamicObject dynamicObject : propertyentry) {
					DynamicObject propertyValue = dynamicObject.getDynamicObject("propertyvalue");
					// Entry rows with no property value are skipped.
					if (propertyValue == null) {
						continue;
					}
					DynamicObject property = propertyValue.getDynamicObject("property");
					PropertyObj propertyObj = new PropertyObj(property.getLong("id"), property.getString("name"), property.getString("number"));
					List<PropertyMemObj> propertyValueEntries = new ArrayList<>(4);
					// Each entry row becomes its own PropertyObj that holds exactly one
					// PropertyMemObj, built from the value's id, name and number.
					propertyValueEntries.add(new PropertyMemObj(propertyValue.getLong("id"), propertyValue.getString("name"), propertyValue.getString("number"), 10));

					propertyObj.setPropertyValueEntries(propertyValueEntries);
					list.add(propertyObj);
				}
			}
			// Every requested id that was not skipped above gets a key, even when its list is
			// empty.
			properties.put(memberid, list);
		}

		return properties;
	}
	public Map<String, List<PropertyObj>> queryMembersCustomProperties(List<String> memberNumbers, long modelId,String dimensionNum) {
		Map<String, DynamicObject> map = new HashMap<>(16);
		if (memberNumbers.size() > 0) {
			QFBuilder qfBuilder = new QFBuilder("number", "in", memberNumbers);

			qfBuilder.add("model","=",modelId);
			qfBuilder.add("dimension.number","=",dimensionNum);

			String selectFileds = "number,propertyentry.propertyvalue";
			// The member entity to load is chosen from the dimension number through
			// SysDimensionEnum; the filters also restrict rows to the given model and dimension.
			String memberKey = SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum);
			DynamicObject[] load = BusinessDataServiceHelper.load(memberKey, selectFileds, qfBuilder.toArray());
			for (DynamicObject object : load) {
				map.put(object.getString("number"), object);
			}
		}
		// The rest of this method follows the id-based overload, except that members are keyed and
		// matched by number.
		Map<String, List<PropertyObj>> properties = new HashMap<>(memberNumbers.size());
		for (String number : memberNumbers) {
			DynamicObject object = map.get(String.valueOf(number));
			List<PropertyObj> list = new ArrayList<>(16);
			if (object != null) {
				if (!object.getDynamicObjectType().getProperties().containsKey("propertyentry")) {
					continue;
				}
				DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");
				for (DynamicObject dynamicObject : propertyentry) {
					DynamicObject propertyValue = dynamicObject.getDynamicObject("propertyvalue");
					if (propertyValue == null) {
						continue;
					}
					DynamicObject property = propertyValue.getDynamicObject("property");
					PropertyObj propertyObj = new PropertyObj(property.getLong("id"), property.getString("name"), property.getString("number"));
					List<PropertyMemObj> propertyValueEntries = new ArrayList<>(4);
					propertyValueEntries.add(new PropertyMemObj(propertyValue.getLong("id"), propertyValue.getString("name"), propertyValue.getString("number"), 10));

					propertyObj.setPropertyValueEntries(propertyValueEntries);
					list.add(propertyObj);
				}
			}
			properties.put(number, list);
		}

		return properties;
	}

	public Map<Long, List<PropertyObj>> queryDimensionPropertys(Long modelId, List<Long> dimensionIds){
		// 结果
		Map<Long, List<PropertyObj>> result = new HashMap<>(16);
		// modelId、dimesnionId不能为空
		if (modelId == null || modelId == 0 || dimensionIds == null || dimensionIds.size() == 0) {
			// Here invalid input gives an empty map, not null.
			return result;
		}
		// 过滤条件
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("model", "=", modelId));
		// getPropertyDysByFilter returns id, dimension id as dimId, dimension number as dimNum,
		// dseq, name and number; the rows are then grouped by dimId.
		filters.add(new QFilter("dimension", "in", dimensionIds));
		// 结果集
		DynamicObjectCollection propertyDys = getPropertyDysByFilter(filters);
		// 按照维度分组
		Map<Long, List<DynamicObject>> propertysMap = propertyDys.stream()
				.collect(Collectors.groupingBy( dy -> dy.getLong("dimId")) );
		// 填充返回结果
		for(Long dimId: dimensionIds){
			// Every requested id gets an entry, empty when no property matched, and matched
			// properties are sorted by dseq from high to low, so dseq values 1, 3, 2 come out as
			// 3, 2, 1.
			List<PropertyObj> curList = new ArrayList<>(16);
			// 判断数据集是否包含
			if(propertysMap.containsKey(dimId)){
				// 将数据按照Dseq倒序
				List<DynamicObject> curPropertyDys = propertysMap.get(dimId).stream()
						.sorted((x, y) -> -Long.compare(x.getInt("dseq"), y.getInt("dseq")))
						.collect(Collectors.toList());
				// 遍历填充结果集
				for(DynamicObject propertyDy: curPropertyDys) {
					PropertyObj propertyObj = new PropertyObj(propertyDy.getLong("id"),
							propertyDy.getString("name"), propertyDy.getString("number"));
					// dseq is copied onto the PropertyObj because the constructor takes only id,
					// name and number.
					propertyObj.setDseq(propertyDy.getInt("dseq"));
					curList.add(propertyObj);
				}

			}
			// 放入返回值结果集
			result.put(dimId, curList);
		}

		// If an id appears twice in dimensionIds, the second put writes an equal list under the
		// same key.
		return result;
	}

	public Map<String, List<PropertyObj>> queryDimensionPropertysByNum(Long modelId, List<String> dimensionNums){
		// 结果
		Map<String, List<PropertyObj>> result = new HashMap<>(16);
		// modelId、dimesnionId不能为空
		if (modelId == null || modelId == 0 || dimensionNums == null || dimensionNums.size() == 0) {
			return result;
		}
		// 过滤条件
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("model", "=", modelId));
		// The filter is on the dimension's number, and the rows are grouped by the dimNum alias.
		filters.add(new QFilter("dimension.number", "in", dimensionNums));
		// 结果集
		DynamicObjectCollection propertyDys = getPropertyDysByFilter(filters);
		// 按照维度分组
		Map<String, List<DynamicObject>> propertysMap = propertyDys.stream()
				.collect(Collectors.groupingBy( dy -> dy.getString("dimNum")) );
		// 填充返回结果
		for(String dimNum: dimensionNums){
			// The per-dimension filling and descending dseq sort follow the id-based overload,
			// keyed by dimension number.
			List<PropertyObj> curList = new ArrayList<>(16);
			// 判断数据集是否包含
			if(propertysMap.containsKey(dimNum)){
				// 将数据按照Dseq倒序
				List<DynamicObject> curPropertyDys = propertysMap.get(dimNum).stream()
						.sorted((x, y) -> -Long.compare(x.getInt("dseq"), y.getInt("dseq")))
						.collect(Collectors.toList());
				// 遍历填充结果集
				for(DynamicObject propertyDy: curPropertyDys) {
					PropertyObj propertyObj = new PropertyObj(propertyDy.getLong("id"),
							propertyDy.getString("name"), propertyDy.getString("number"));
					propertyObj.setDseq(propertyDy.getInt("dseq"));
					curList.add(propertyObj);
				}

			}
			// 放入返回值结果集
			result.put(dimNum, curList);
		}

		return result;
	}

	/**
	 * 根据where条件获取Dy
	 * @param filters where条件集合
	 * @return
	 */
	DynamicObjectCollection getPropertyDysByFilter(List<QFilter> filters){
		// The aliases dimId and dimNum are read by the groupingBy calls in both grouped lookups,
		// so renaming them here breaks grouping; the query has no sort order.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_customproperty",
				"id,dimension dimId,dimension.number dimNum,dseq,name,number",
				filters.toArray(new QFilter[filters.size()]));
		return dynamicObjects;
	}

	/**
	 * 校验是否存在属性值
	 * @param propertyId
	 * @return
	 */
	public boolean checkPropertyExistValue(Long propertyId){
	    QFilter qFilter = new QFilter("property", "=", propertyId);
	    // Only existence is checked; no value rows are loaded.
	    return QueryServiceHelper.exists("eb_custompropertyvalue", new QFilter[] {qFilter});
	}


	public void deleteProperty(Object[] propertyIds){
		// The delete goes through the eb_customproperty entity metadata from EntityMetadataCache,
		// using the given ids as primary keys.
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_customproperty"), propertyIds);
	}

}
