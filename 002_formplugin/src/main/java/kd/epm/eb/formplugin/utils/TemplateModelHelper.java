package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

public class TemplateModelHelper {

    /**
     * Row and column dimension ids are merged into one list, rows first; every entry must have a
     * numeric "id" or parsing throws.
     */
    public static Map<Long, List<PropertyObj>> getDimensionPropertys(Long modelId,List<Map<String, String>> rows, List<Map<String, String>> cols){
        List<Long> rowDimIds = rows.stream().map(row -> Long.parseLong(row.get("id"))).collect(Collectors.toList());
        List<Long> colDimIds = cols.stream().map(col -> Long.parseLong(col.get("id"))).collect(Collectors.toList());
        rowDimIds.addAll(colDimIds);

        Map<Long, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertys(modelId, rowDimIds);
        return propertyMap;
    }


    /**
     * 处理维度属性信息
     * @param dimEntity
     * @param Propertys
     */
    public static void setDimProperty(DefaultDimension dimEntity, Map<Long, List<PropertyObj>> Propertys) {
        // A dimension with no entry in the map keeps its existing property entries unchanged.
        Long dimId = dimEntity.getId();

        if (Propertys.containsKey(dimId)) {
            List<PropertyEntry> propertys = new ArrayList<>(16);
            for (PropertyObj propertyObj : Propertys.get(dimId)) {
                PropertyEntry propertyEntry = new PropertyEntry(propertyObj.getId(), propertyObj.getName(), propertyObj.getNumber());
                propertyEntry.setDseq(propertyObj.getDseq());
                propertys.add(propertyEntry);
            }
            dimEntity.setPropertyEntries(propertys);
        }
    }

    /**
     * Value entries are always cleared first; a member with no entry in the map ends up with none.
     */
    public static void setMemProperty(DefaultDimMember tempDimMember, Map<Long, List<PropertyObj>> memEntitys, List<PropertyEntry> propertys) {
        long memId = tempDimMember.getId();
        tempDimMember.getPropertyValueEntries().clear();
        if (memEntitys.containsKey(memId)) {
            // Member properties are grouped by id so each dimension property can be matched by its
            // id; only the first match is used.
            Map<Long, List<PropertyObj>> propertyMap = memEntitys.get(memId).stream().collect(Collectors.groupingBy(property -> property.getId()));

            for (PropertyEntry property : propertys) {
                PropertyValueEntry propertyValue = null;
                Long dimId = property.getId();

                // A null entry is still added when the member has no value for a property, keeping
                // the value list aligned one-to-one with propertys.
                if(propertyMap.containsKey(dimId) && propertyMap.get(dimId).size() > 0){
                    PropertyObj memProperty = propertyMap.get(dimId).get(0);
                    propertyValue = new PropertyValueEntry(memProperty.getId(), memProperty.getName(), memProperty.getNumber(), 10);
                    propertyValue.setDseq(memProperty.getDseq());
                }
                tempDimMember.getPropertyValueEntries().add(propertyValue);
            }
        }
    }
}
