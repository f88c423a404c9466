/*
 * Filters an already loaded list in memory against the user's QFilters. For each row, getPropsMap
 * copies the properties whitelisted for the form into a map, and a ConditionUtils evaluator is
 * loaded with that map. The row is removed through the iterator as soon as one filter fails, so
 * every filter must pass for a row to stay. The caller's collection is changed in place.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.control.ConditionUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 按用户过滤条件在内存中过滤列表数据，不满足任一条件的数据会被移除
**/
public class MainSubListDataFilterUtil{

    /**
     * Whitelists of property names for each form; each name is read with DynamicObject.get and
     * becomes the key the filters are evaluated against.
     */
    public static final Set<String>  templateProperties = Sets.newHashSet("number","name","dataset.name","dataset.businessmodel.name","templatecatalog.name","templatetype","isreadonly","isrelation","templatestatus","creator.name","createtime","modifier.name","modifytime","syncdate","syncstatus");
    public static final Set<String> examineProperties = Sets.newHashSet("number","name","formula","isconntemp","failoverway","failoverval","checkinfluence","status","createdate","createorg.name","syncdate","syncstatus");
    public static final Set<String> bizruleProperties = Sets.newHashSet("number","name","maindimension.number","maindimension.name","status","optimize","modifier.name","modifydate","syncdate","syncstatus");

    public static void filterDataByUserFilter(List<QFilter> userFilter, DynamicObjectCollection data,String formId){
        // A null or empty filter list leaves the data untouched.
        if (CollectionUtils.isNotEmpty(userFilter)){
            final Iterator<DynamicObject> iterator = data.iterator();
            while (iterator.hasNext()) {
                final DynamicObject next = iterator.next();
                final Map<String, Object> propMap = getPropsMap(next,formId);
                final ConditionUtils utils = ConditionUtils.get();
                ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
                evaluator.setValues(propMap);
                boolean needRemove = false;
                // Example: with the filters status = A and a name filter, a row with status B is
                // removed without the name filter being evaluated.
                for (QFilter qFilter : userFilter){
                    if (!utils.run(qFilter,evaluator)){
                        needRemove = true;
                        break;
                    }
                }
                if (needRemove){
                    iterator.remove();
                }
            }
        }
    }


    public static Map<String, Object> getPropsMap(DynamicObject next, String formId) {
        Map<String, Object> propMap = new HashMap<>(16);
        // An unknown formId returns an empty map, so the filters see no property values.
        switch (formId) {
            case "eb_templateentity":
            doGetPropMap(next,propMap,templateProperties);
            break;
            case "eb_examine":
                doGetPropMap(next,propMap,examineProperties);
                break;
            case "eb_bizruleset":
                doGetPropMap(next,propMap,bizruleProperties);
                break;
            default:
                break;
        }
        return propMap;
    }

    public static void doGetPropMap(DynamicObject next, Map<String, Object> propMap, Set<String> properties) {
        for (String property : properties){
            propMap.put(property,next.get(property));
        }
    }
}
