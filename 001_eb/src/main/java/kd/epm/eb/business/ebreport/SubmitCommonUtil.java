/*
 * Turns a JSON description of the selected dimension members into a map from member-tree entity
 * number to member id, for use as a submit filter. When the selected currency is the EC member,
 * the currency id is replaced with the entity's own currency for the chosen year and period. The
 * entity comes from the page cache when it holds one, otherwise from the JSON. The class holds no
 * state and is reached through one shared instance.
 */
package kd.epm.eb.business.ebreport;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;

public class SubmitCommonUtil {

    private static final SubmitCommonUtil instance = new SubmitCommonUtil();

    public static SubmitCommonUtil getInstance(){
        return instance;
    }



    /**
     * Each key of the JSON object is an entity number, and each value is an object with "id" and,
     * for currency, "number". For example,
     * {"epm_entitymembertree":{"id":10},"epm_currencymembertree":{"id":5,"number":n}} gives
     * {entitymembertree→10, currencymembertree→5}. When n equals CurrencyEnum.EC's number, the 5
     * is then overwritten by the entity's currency id. Empty input gives an empty map.
     */
    public Map<String,Long> commonFilterMap(String filterDimensionInfo, Map<String, Map<String, Object>> pageCache){
        Map<String,Long> filterMap = new HashMap<>();
        String currencyNumber = "";
        if(StringUtils.isNotEmpty(filterDimensionInfo)){
            JSONObject dims = JSONObject.parseObject(filterDimensionInfo);
            for (String entityNum : dims.keySet()){
                JSONObject item = (JSONObject)dims.get(entityNum);
                filterMap.put(entityNum, item.getLong("id"));

                // Only the currency entry's number is kept, because it alone decides whether the
                // EC lookup below runs.
                if("epm_currencymembertree".equals(entityNum)) {
                    currencyNumber = item.getString("number");
                }
            }
        }

        // 如果单据币别是EC，那么获取实体默认币别
        if(CurrencyEnum.EC.getNumber().equals(currencyNumber)) {
            // 1、实体优先取页面缓存中的实体成员
            Long orgId = filterMap.get("epm_entitymembertree");
            // Recorder carries the value out of the lambda, since a plain local variable captured
            // there would have to be effectively final. When the cache has no entity, the id from
            // the JSON map stays.
            Recorder<Object> recorder = new Recorder<>(null);
            handleEntityFilter(pageCache).ifPresent(f -> recorder.setRecord(f.getValue()));
            orgId = (recorder.getRecord() == null) ? orgId : (Long) recorder.getRecord();

            // 2、查实体对应的币别
            DynamicObject currencyDynaObj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, filterMap.get("epm_yearmembertree"), filterMap.get("epm_periodmembertree"));

            // Year and period ids come from the same map, so they must be present in the JSON for
            // the lookup to use them.
            filterMap.put("epm_currencymembertree", currencyDynaObj.getLong("id"));
        }

        return filterMap;
    }


    /**
     * 根据页面缓存中的实体成员构造过滤条件
     * @param pageCache
     * @return
     */
    private Optional<QFilter> handleEntityFilter(Map<String, Map<String, Object>> pageCache) {
        // The filter only wraps the cached entity id, which the caller reads back through
        // getValue. The property name comes from getProperty, and the result is empty when the
        // cache is null or has no entity entry.
        QFilter entityFilter = null;
        if (pageCache != null && pageCache.containsKey("epm_entitymembertree")) {
            Map<String, Object> map = pageCache.get("epm_entitymembertree");
            entityFilter = new QFilter(getProperty("epm_entitymembertree"), "=", map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }

    /**
     * Year maps to "fyear" and Scenario to "scene". Any other system dimension tree maps to its
     * enum number in lower case, and an unknown tree model gives null.
     */
    public String getProperty(String memberModel) {
        String property = null;
        if (SysDimensionEnum.Year.getMemberTreemodel().equals(memberModel)) {
            property = "fyear";
        } else if (SysDimensionEnum.Scenario.getMemberTreemodel().equals(memberModel)) {
            property = "scene";
        } else {
            SysDimensionEnum enums = SysDimensionEnum.getEnumByTreeNumber(memberModel);
            if (enums != null) {
                property = enums.getNumber().toLowerCase();
            }
        }
        return property;
    }

}
