/*
 * Builds an in-memory table that maps business-side member numbers or ids, optionally joined with
 * an assist-data number as "number@ext", to budget item and budget-unit item numbers. The public
 * addEntry checks each row and files it into one of five insertion-ordered maps, chosen by
 * wildcard status, range, and whether it carries an item or unit number. mapping() looks up a
 * member by exact key. For number lookups it then falls back to item-less rows resolved from the
 * model cache, then to wildcard rules, then to a walk up the parent chain of the entity named by
 * bizData. setStats must be called before mapping or getParentObj, since both call addInfo on it
 * without a null check.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.OQLBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class BgItemMapping implements Serializable {

	private static final Log log = LogFactory.getLog(BgItemMapping.class);
	
	private static final long serialVersionUID = 50386562573985333L;
	
    private static final String ENTRYID = "entryId";
    /**
     * Keys of each row map built by the public addEntry and read back by mapping and the matching
     * helpers.
     */
    public static final String BIZID = "biid";
    public static final String BIZNUMBER = "binu";
    public static final String BIZNAME = "bina";
    public static final String BIZRANGE = "bir";
    public static final String BIZENTITYNUMBER = "bien";
    public static final String BIZEXTID = "beid";
    public static final String BIZEXTNUMBER = "benu";
    public static final String BIZEXTNAME = "bena";
    public static final String BGITEMID = "bgiid";
    public static final String BGITEMNUMBER = "bginu";
    public static final String BGITEMNAME = "bgina";
    public static final String BGBUITEMID = "bgbuid";
    public static final String BGBUITEMNUMBER = "bgbunu";
    public static final String BGBUITEMNAME = "bgbuna";
    /**
     * Only "1" makes a row a wildcard rule; a null status is stored in the row as "0".
     */
    public static final String WILDCARDSTATUS = "wcs";
    public static final String WILDCARDSTATUS_YES = "1";
    public static final String WILDCARDSTATUS_NO = "0";

    public static final String DIM = "dim";
	
	private Long id = null;
	public void setId(Long id){
		this.id = id;
	}
	public Long getId(){
		return this.id;
	}
	
	private String number = null;
	public void setNumber(String number){
		this.number = number;
	}
	public String getNumber(){
		return this.number;
	}

    private String dim = null;
    public void setDim(String dim){
        this.dim = dim;
    }
    public String getDim(){
        return this.dim;
    }

    /**
     * When true, lookup keys get "@" plus the assist number, and mapping reads that number from
     * propValueMap.
     */
    private boolean useAssistData = false;
    public void setUseAssistData(boolean useAssistData){
        this.useAssistData = useAssistData;
    }
    public boolean isUseAssistData(){
        return this.useAssistData;
    }
	
	private boolean exitNoLeaf = false;
	public void setExitNoLeaf(boolean exitNoLeaf){
		this.exitNoLeaf = exitNoLeaf;
	}
	public boolean isExitNoLeaf(){
		return this.exitNoLeaf;
	}

	/**
	 * Entity number that getParentObj and getMemberIdsByNumberSet query; "bos_org" and
	 * "bos_adminorg" are redirected to their structure entities.
	 */
	private String bizData = null;
	public void setBizData(String bizData){
		this.bizData = bizData;
	}
	public String getBizData(){
		return this.bizData;
	}

    private String bizDataExt = null;
    public void setBizDataExt(String bizDataExt){
        this.bizDataExt = bizDataExt;
    }
    public String getBizDataExt(){
        return this.bizDataExt;
    }

    private LogStats stats = null;
    public void setStats(LogStats stats){
        this.stats = stats;
    }
    public LogStats getStats(){
        return this.stats;
    }

	/**
	 * Rows with range ONLY and an item or unit number, keyed by bizNumber or bizNumber@extNumber;
	 * a later row with the same key replaces the earlier one.
	 */
	private Map<String,Map<String,String>> entry_only = new LinkedHashMap<>();
	public Map<String,Map<String,String>> getOnlyEntry(){
		return entry_only;
	}

	/**
	 * The same rows as entry_only, but keyed by bizId or bizId@extNumber for id-based lookups.
	 */
	private Map<String,Map<String,String>> entry_onlyId = new LinkedHashMap<>();
	public Map<String,Map<String,String>> getOnlyEntryId(){
		return entry_onlyId;
	}


	/**
	 * Wildcard rows, which fuzzyMatching scans in insertion order; the first rule that matches
	 * wins.
	 */
	private Map<String, Map<String,String>> wildcards = new LinkedHashMap<>();
	public Map<String, Map<String,String>> getWildcards(){
		return wildcards;
	}
	
	/**
	 * Rows with range ONLY but no item or unit number; they are resolved through the model cache
	 * by getSameNumberDimMemberData.
	 */
	private Map<String, Map<String,String>> entryOnlyDimMemberEmp = new LinkedHashMap<>();
	public Map<String,Map<String,String>> getEntryOnlyDimMemberEmp(){
		return entryOnlyDimMemberEmp;
	}

	/**
	 * Rows with a range other than ONLY and an item or unit number; parentMatching tries them for
	 * the member and then for each ancestor.
	 */
	private Map<String,Map<String,String>> child = new LinkedHashMap<>();
	public Map<String,Map<String,String>> getChild(){
		return child;
	}

	/**
	 * Silently drops a row whose entryId is null or 0, or whose bizNumber or bizName is empty, so
	 * every stored row has a non-empty bizNumber.
	 */
	public void addEntry(Long entryId,
			/* 业务数据 */
			String bizEntityNumber,
			String bizId,String bizNumber,String bizName,String range,
			String bizExtId,String bizExtNumber,String bizExtName,
			/* 预算数据 */
			String itemId,String itemNumber,String itemName,
			String itemBuId,String itemBuNumber,String itemBuName,
			String wildcardStatus
	){

		if(entryId == null || entryId.longValue() == 0l) return;
		if(StringUtils.isEmpty(bizNumber)) return;
		if(StringUtils.isEmpty(bizName)) return;

		Map<String,String> entry = new LinkedHashMap<String,String>();
        entry.put(ENTRYID, entryId.toString());
        entry.put(BIZENTITYNUMBER, bizEntityNumber);
        entry.put(BIZID, bizId);
        entry.put(BIZNUMBER, bizNumber);
        entry.put(BIZNAME, bizName);
        entry.put(BIZRANGE, String.valueOf(range));
        entry.put(BIZEXTID, bizExtId);
        entry.put(BIZEXTNUMBER, bizExtNumber);
        entry.put(BIZEXTNAME, bizExtName);
        entry.put(BGITEMID, itemId);
        entry.put(BGITEMNUMBER, itemNumber);
        entry.put(BGITEMNAME, itemName);
        entry.put(BGBUITEMID, itemBuId);
        entry.put(BGBUITEMNUMBER, itemBuNumber);
        entry.put(BGBUITEMNAME, itemBuName);
        entry.put(WILDCARDSTATUS, wildcardStatus == null ? WILDCARDSTATUS_NO : wildcardStatus);
        // An empty or non-numeric range falls back to ONLY; for example, "x" throws in parseInt
        // and gives ONLY.
        int rangeValue = RangeEnum.ONLY.getIndex();
        if(StringUtils.isNotEmpty(range)){
			try {
				rangeValue = Integer.parseInt(range);
			} catch (Throwable e) {
				rangeValue = RangeEnum.ONLY.getIndex();
			}
		}
		
		// The raw wildcardStatus is passed on, so null is not "1" and the row goes down the range
		// path.
		this.addEntry(entry, rangeValue, wildcardStatus, itemNumber, itemBuNumber);
	}

	/**
	 * Wildcard status is checked before range. Wildcard and child rows that have neither an item
	 * number nor a unit number are discarded.
	 */
	private void addEntry(Map<String,String> mapping, int range, String wildcardStatus, String itemNumber, String itemBuNumber) {
		if(mapping == null) return;

		String idKey = mapping.get(BIZID);
		String key = mapping.get(BIZNUMBER);
		String extKey = mapping.get(BIZEXTNUMBER);
		// Example: bizNumber "1001", bizId "55" and ext "CNY" give keys "1001@CNY" and "55@CNY";
		// with an empty ext, the keys are just "1001" and "55".
		key = StringUtils.isEmpty(extKey) == true ? key : key +'@'+ extKey;
        idKey = StringUtils.isEmpty(extKey) == true ? idKey : idKey +'@'+ extKey;
		if(WILDCARDSTATUS_YES.equals(wildcardStatus)) {	//接口对应匹配规则开启模糊匹配获取可用模糊规则
			if(StringUtils.isNotEmpty(itemNumber) || StringUtils.isNotEmpty(itemBuNumber)) {
				this.getWildcards().put(key, mapping);
			}
		} else if(RangeEnum.ONLY.getIndex() == range) { // 只指本层映射
			if(StringUtils.isNotEmpty(itemNumber) || StringUtils.isNotEmpty(itemBuNumber)) {
				getOnlyEntry().put(key, mapping);
                getOnlyEntryId().put(idKey, mapping);
			}else {
				getEntryOnlyDimMemberEmp().put(key, mapping);
			}
		} else { // child
			if(StringUtils.isNotEmpty(itemNumber) || StringUtils.isNotEmpty(itemBuNumber)) {
				getChild().put(key, mapping);
			}
		}
	}

	/**
	 * Returns null if any argument is null. Otherwise both array slots start as the input member
	 * and are replaced only when a row is found. Slot 1 gets the item member and slot 0 the unit
	 * member, or the item member when the row has no unit data.
	 */
	public BgItemMappingMember mapping(boolean equalsNumber,
			BgControlScheme schema, Member member, Map<String,Object> propValueMap) {
		if(schema == null || member == null || propValueMap == null){
			this.getStats().addInfo("memberNumber or propValue is null.");
			return null;
		}
		
		Map<String,String> data = null;
		Member[] members = new Member[2];
		members[0] = member;
		members[1] = member;

        String propNumValue = null;
        // Id lookup calls getId().toString(), so the member's id must be non-null when
        // equalsNumber is false.
        String mapKey = equalsNumber ? member.getNumber():member.getId().toString();
        String extName = null;
        if(this.isUseAssistData()){
            this.getStats().addInfo("use AssistData.");
            String extField = this.getExtField(member.getDimension(), schema);
            String extNumField = OQLBuilder.getNumberProp(extField);
            String extNameField = OQLBuilder.getAliasProp(extField);
            propNumValue = Convert.toStr(propValueMap.get(extNumField));
            extName = Convert.toStr(propValueMap.get(extNameField));
            // A missing assist value leaves the key without a suffix and sets propNumValue to "".
            // Fuzzy matching then accepts only rules whose ext number is also empty.
            if(propNumValue != null){
                this.getStats().addInfo("find extPropValue. propKey = " + extField
                        + "; propNumField = " + extNumField + "; propNumValue = " + propNumValue);
                mapKey += "@" + propNumValue;
            } else {
                this.getStats().addInfo("not find extPropValue. propKey = " + extNumField);
                propNumValue = "";
            }
        } else {
            this.getStats().addInfo("cant use AssistData.");
        }

		// The fallback chain runs only for number lookups; id lookups consult entry_onlyId alone.
		data = equalsNumber ? this.getOnlyEntry().get(mapKey) : this.getOnlyEntryId().get(mapKey);
		if(data == null && equalsNumber) {
			if(getEntryOnlyDimMemberEmp().containsKey(mapKey)) {
				data = getSameNumberDimMemberData(member, schema, getEntryOnlyDimMemberEmp().get(mapKey));
			}
			
			if (data == null) {
				data = this.fuzzyMatching(member.getNumber(), propNumValue);
                if(data == null){
                    data = this.parentMatching(member, member.getNumber(), propNumValue);
                } else {
                    // The wildcard row is copied before the name fields are overwritten, so the
                    // shared rule row keeps its own bizName and extName.
                    data = new HashMap<>(data);
                    if(StringUtils.isNotEmpty(member.getName())){
                        data.put(BIZNAME, member.getName());
                    }
                    if(StringUtils.isNotEmpty(extName)){
                        data.put(BIZEXTNAME, extName);
                    }
                }
			}	
		}	
		
		if(data != null){
			String number = data.get(BGITEMNUMBER);
			String name = data.get(BGITEMNAME);
			String bu_number = data.get(BGBUITEMNUMBER);
			String bu_name = data.get(BGBUITEMNAME);

			// Example: item "6001"/"Sales" with no unit data sets both slots to new
			// Member(null,"Sales","6001"). Slot 1 is replaced only when both the item number and
			// the item name are non-empty.
			if(StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(name)){			
				members[1] = new Member(null,name,number);
				members[1].setMapping(true);
			}
			if(StringUtils.isNotEmpty(bu_number) && StringUtils.isNotEmpty(bu_name)){
				members[0] = new Member(null,bu_name,bu_number);
			}else {
				members[0] = new Member(null,name,number);
			}
			members[0].setMapping(true);
		}else {	
			if(equalsNumber){
				this.getStats().addInfo("not find mapping. memberNumber = " + member.getNumber());
			}else{
				this.getStats().addInfo("not find mapping. memberId = " + (member.getId() != null ? member.getId() : ""));
			}
		}
		BgItemMappingMember result = new BgItemMappingMember();
		result.member = members;
		result.mapping = data;
		return result;		
	}

	/**
	 * Takes the item number and name from the model's member with the same dimension and number,
	 * and returns null when the model has no such member. The unit number and name are copied from
	 * the row only when the unit number is non-empty.
	 */
	private Map<String, String> getSameNumberDimMemberData(Member member, BgControlScheme schema,
			Map<String, String> sourceData) {
		Map<String, String> data = new HashMap<>(16);
		// 从模型获取维度成员
		Long modelId = schema.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		kd.epm.eb.common.cache.impl.Member dimMember = modelCacheHelper.getMember(member.getDimension().getNumber(), member.getNumber());
		if (dimMember == null)
			return null;
		data.put(BGITEMNUMBER, dimMember.getNumber());
		data.put(BGITEMNAME, dimMember.getName());
		// 获取部门数据
		if (sourceData != null && !sourceData.isEmpty()) {
			if (StringUtils.isNotEmpty(sourceData.get(BGBUITEMNUMBER))) {
				data.put(BGBUITEMNUMBER, sourceData.get(BGBUITEMNUMBER));
				data.put(BGBUITEMNAME, sourceData.get(BGBUITEMNAME));
			}
		}
		return data;
	}

	/**
	 * A trailing "%" on a rule's bizNumber makes it a prefix match; without it, the numbers must
	 * be equal. Example: rule "60%" matches "6001", while rule "6001" matches only "6001". charAt
	 * cannot fail here because addEntry never stores an empty bizNumber.
	 */
	private Map<String, String> fuzzyMatching(String number, String extNumber) {
		if(this.getWildcards().isEmpty() || number == null) return null;
		boolean check = false;
		for(Map<String,String> entry : this.getWildcards().values()) {
			String bizNumber = entry.get(BIZNUMBER);
			if('%' == bizNumber.charAt(bizNumber.length() - 1)){
				bizNumber = bizNumber.substring(0, bizNumber.length() - 1);
				if(number.startsWith(bizNumber)){
					check = true;
				}
			}else{
				check = number.equals(bizNumber);
			}

			// With assist data on, if both ext numbers are non-empty they follow the same
			// prefix-or-equal rule ("CN%" matches "CNY"). If exactly one is empty there is no
			// match. If both are empty, the number result stands.
			if(check && this.isUseAssistData()) {
				String bizExtNumber = entry.get(BIZEXTNUMBER);
				if(StringUtils.isNotEmpty(bizExtNumber) && StringUtils.isNotEmpty(extNumber)){
					if('%' == bizExtNumber.charAt(bizExtNumber.length() - 1)){
						bizExtNumber = bizExtNumber.substring(0, bizExtNumber.length() - 1);
						if(!extNumber.startsWith(bizExtNumber)){
							check = false;
						}
					}else{
						check = extNumber.equals(bizExtNumber);
					}
				}else if(!StringUtils.isEmpty(bizExtNumber) || !StringUtils.isEmpty(extNumber)){
					check = false;
				}
			}
			if(check) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Returns the child rule of the nearest level that has one, starting at the member itself. The
	 * ext number stays fixed while only the number changes level by level, and the whole trace is
	 * written as one info log entry.
	 */
	private Map<String,String> parentMatching(Member member, String number, String extNumber) {
		if(this.getChild().isEmpty() || member == null) return null;
		Map<String,String> data = null;
		DynamicObject obj = null;
		StringBuilder logBuilder = new StringBuilder();
		logBuilder.append("begin-parentMatching").append("\r\n");
		logBuilder.append("allNumber-").append(number).append("\r\n");
		Long currId = member.getId();
		String mapKey = this.getMappingKey(number, extNumber);
		// Example: "100101" has no row, so the parent "1001" is fetched and its key is tried. The
		// loop stops on a hit or when getParentObj returns null.
		do {
			logBuilder.append("find-key=").append(mapKey).append("\r\n");
			data = this.getChild().get(mapKey);
			if(data == null){
				logBuilder.append("find-parent-id=").append(currId).append("\r\n");
        		obj = this.getParentObj(this.getBizData(), currId);
        		if(obj != null){
					currId = obj.getLong("id");
					String currNumber = obj.getString("number");
					mapKey = this.getMappingKey(currNumber, extNumber);
				}else{
					logBuilder.append("find-parent-null.").append("\r\n");
				}
			}else{
				logBuilder.append("find.");
			}
		} while (data == null && obj != null);
		log.info(logBuilder.toString());
		return data;
	}

	/**
	 * The ext number is appended only when assist data is on and the ext number is non-empty.
	 */
	private String getMappingKey(String number, String extNumber) {
		String mapKey;
		if(this.isUseAssistData() && StringUtils.isNotEmpty(extNumber)){
            mapKey = number + '@' + extNumber;
        }else{
            mapKey = number;
        }
		return mapKey;
	}

	/**
	 * Picks the scheme's assist field for the entity, account, currency or user-defined dimension,
	 * and returns null for any other dimension.
	 */
	private String getExtField(Dimension dimension, BgControlScheme schema) {
		if(dimension == null || schema == null) return null;
		if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
			return schema.getOrgUnitExtFields();
		} else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
			return schema.getAccountExtFields();
		} else if(SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())){
			return schema.getCurrencyExtFields();
		} else if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
			return schema.getUserDefendExt(dimension);
		}
		return null;
	}

    /**
     * Returns null when bizData or the set is empty. A number found with more than one id is
     * logged and left out, and a number not found is simply absent. Any exception is logged and
     * the map built so far is returned.
     */
    public Map<String, Long> getMemberIdsByNumberSet(Set<String> memNumSet) {
		if(StringUtils.isEmpty(this.getBizData()) || CollectionUtils.isEmpty(memNumSet)) return null;
		Map<String, Long> memIdMap = new HashMap<>(memNumSet.size());
		try {
			QFBuilder builder = new QFBuilder();

			String entityNumber = this.getBizData();
			String selectFiles = "org.id as id,org.number as number";
			// The org entities are queried through their structure entities by org.number, with
			// org.id and org.number aliased to id and number so the row reads below stay the same.
			if("bos_org".equals(entityNumber)){
				entityNumber = "bos_org_structure";
				builder.add(new QFilter("org.number", "in", memNumSet));
			}else if("bos_adminorg".equals(entityNumber)){
				entityNumber = "bos_adminorg_structure";
				builder.add(new QFilter("org.number", "in", memNumSet));
			}else{
				builder.add(new QFilter("number", "in", memNumSet));
				selectFiles = "id,number";
			}
			Map<String, Set<Long>> memIdSetMap = new HashMap<>(memNumSet.size());
			try (DataSet ds = QueryServiceHelper
					.queryDataSet("getMemberIdsByNumberSet", entityNumber, selectFiles, builder.toArrays(), null))
			{
				if (ds != null && !ds.isEmpty()) {
					for (Row row : ds) {
						Set<Long> memIdSet = memIdSetMap.computeIfAbsent(row.getString("number"), k -> new HashSet<>(16));
						memIdSet.add(row.getLong("id"));
					}
				}
			}
			for (Map.Entry<String, Set<Long>> entry : memIdSetMap.entrySet()) {
				String key = entry.getKey();
				Set<Long> value = entry.getValue();
				if (value.size() > 1) {
					log.info("find-multiple-memberId-entityNumber:" + entityNumber + ";number:" + key + ";ids:"
							+ StringUtils.join(value, ","));
					continue;
				}
				memIdMap.put(key, value.iterator().next());
			}
		} catch (Throwable ex) {
			log.error("getMemberIdsByNumberSet-error:", ex);
		}
		return memIdMap;
	}

	/**
	 * Returns null when the entity is empty, the id is null or 0, no row is found, or the query
	 * throws, in which case the message goes to stats. A parent id of null or 0 makes the next
	 * call return null, which ends the parentMatching loop.
	 */
	private DynamicObject getParentObj(String entityNumber, Long objId) {
        if(StringUtils.isEmpty(entityNumber) || objId == null || objId == 0l) return null;
		DynamicObject parent = null;
		try {
			QFBuilder builder = new QFBuilder();
			if("bos_org".equals(entityNumber)){
				entityNumber = "bos_org_structure";
				builder.add(new QFilter("org.id", "=", objId));
			}else if("bos_adminorg".equals(entityNumber)){
				entityNumber = "bos_adminorg_structure";
				builder.add(new QFilter("org.id", "=", objId));
			}else{
				builder.add(new QFilter("id", "=", objId));
			}
			DynamicObject currObj = QueryServiceHelper.queryOne(entityNumber,
                    "id, parent.id, parent.number", builder.toArrays());
    		if(currObj != null){
				// A new object carrying the parent's values under plain "id" and "number" is
				// built, so parentMatching can read them without the "parent." prefix.
				parent = BusinessDataServiceHelper.newDynamicObject(entityNumber);
				parent.set("id", currObj.get("parent.id"));
				parent.set("number", currObj.get("parent.number"));
			}
		} catch (Throwable ex) {
			this.getStats().addInfo(ex.getMessage());
		}
    	
    	return parent;
    }
}
