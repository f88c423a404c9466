/*
 * Finds the basedata fields of a form that reference a given base entity and returns each as a
 * one-entry map from field name to its display name in the current locale. Each public method
 * creates an empty dynamic object for the requested entity id to reach its property metadata.
 * getBaseProps then walks the properties, recursing into entry entities, and matches basedata
 * properties against "bos_user" or "epm_entitymembertree". An empty id or a null object yields an
 * empty list.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * DynamicObjectParseHelper
 */
public class DynamicObjectParseHelper {

    public static List<Map<String, String>> getBosUserBaseEntityData(String baseEntityId){
        List<Map<String, String>> result = new ArrayList<>(16);
        if (StringUtils.isEmpty(baseEntityId)){
            return result;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
        if (dynamicObject == null){
            return result;
        }

        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        getBaseProps(result, "bos_user", properties);

        return result;
    }

    /**
     * Appends to result in property order, so fields inside an entry appear where the entry is
     * met; properties that are neither basedata nor entries are ignored.
     */
    private static void getBaseProps(List<Map<String, String>> result, String formId, DataEntityPropertyCollection properties){
        for (IDataEntityProperty item : properties) {
            if (item instanceof BasedataProp){
                BasedataProp basedataProp = (BasedataProp) item;
                String baseEntityId = basedataProp.getBaseEntityId();
                if (StringUtils.equals(baseEntityId, formId)){
                    Map<String, String> map = new HashMap<>(16);
                    String name = basedataProp.getName();
                    LocaleString displayName = basedataProp.getDisplayName();
                    String localeValue = displayName.getLocaleValue();
                    // Each matching field gets its own map, so two matching fields give two maps
                    // with one entry each, even if they share a name.
                    map.put(name, localeValue);
                    result.add(map);
                }
            }else if (item instanceof EntryProp){
                // Descend into entry entities to collect their basedata fields too
                EntryProp entryProp = (EntryProp) item;
                DynamicObjectType dynamicCollectionItemPropertyType = entryProp.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProperties = dynamicCollectionItemPropertyType.getProperties();
                getBaseProps(result, formId, entryProperties);
            }
        }
    }

    public static List<Map<String, String>> getBudgetEntityBaseEntityData(String baseEntityId){
        List<Map<String, String>> result = new ArrayList<>(16);
        if (StringUtils.isEmpty(baseEntityId)){
            return result;
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
        if (dynamicObject == null){
            return result;
        }

        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        getBaseProps(result, "epm_entitymembertree", properties);
        return result;
    }
}
