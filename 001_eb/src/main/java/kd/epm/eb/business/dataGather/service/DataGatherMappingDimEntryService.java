/*
 * Converts one dimension-mapping row (a DynamicObject) into a DataGatherMappingDimEntry. It fills
 * the default assignment, then the mapped member, then the source field and dimension key values.
 * DataGatherMappingDimService calls it once per row of the entitydimmap collection.
 */
package kd.epm.eb.business.dataGather.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;

/**
 * 维度信息
 *
 */
public class DataGatherMappingDimEntryService {

    private static class InnerClass {
        /**
         * Holder class gives a lazily created singleton.
         */
        private static DataGatherMappingDimEntryService instance = new DataGatherMappingDimEntryService();
    }

    public static DataGatherMappingDimEntryService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherMappingDimEntryService() {
    }

    /**
     * Returns null for a null row; otherwise the three fillers below each set independent fields
     * on a new entry.
     */
    public DataGatherMappingDimEntry getDataGatherMappingDimEntry(DynamicObject dataRow_i) {
        if (dataRow_i == null) {
            return null;
        }

        DataGatherMappingDimEntry dimMpping = new DataGatherMappingDimEntry();
        getMappingDimDefult(dimMpping, dataRow_i);
        getMappingDim(dimMpping, dataRow_i);
        getMappingOtherFiled(dimMpping, dataRow_i);
        return dimMpping;
    }

    private void getMappingOtherFiled(DataGatherMappingDimEntry dimEntryMapping, DynamicObject dataRow_i) {
        // fieldtable and fieldid become the source table and id, which
        // getGLTypeKey(DataGatherMappingDimEntry) combines into the lookup key.
        dimEntryMapping.setSourceFieldID(dataRow_i.getLong("fieldid"));
        dimEntryMapping.setSourceFieldName(dataRow_i.getString("fieldname"));
        dimEntryMapping.setSourceFieldTable(dataRow_i.getString("fieldtable"));
        dimEntryMapping.setDimKeyName(dataRow_i.getString("dimname"));
        dimEntryMapping.setDimKeyNumber(dataRow_i.getString("dimnumber"));
    }

    /**
     * 取默认，如果没有，取空
     *
     * @param dimEntryMapping 维度分录
     * @param dataRow_i       返回源行
     */
    private void getMappingDimDefult(DataGatherMappingDimEntry dimEntryMapping, DynamicObject dataRow_i) {
        // The id is read first; name and number are read only when it is positive, otherwise they
        // stay unset.
        dimEntryMapping.setDimDefaultID(dataRow_i.getLong("dimassign.id"));
        if (dimEntryMapping.getDimDefaultID() > 0) {
            dimEntryMapping.setDimDefaultName(dataRow_i.getString("dimassign.name"));
            dimEntryMapping.setDimDefaultNumber(dataRow_i.getString("dimassign.number"));
        }
    }

    /**
     * 取映射值，如果没有，取空
     *
     * @param dimEntryMapping 维度
     * @param dataRow_i       返回源行
     */
    private void getMappingDim(DataGatherMappingDimEntry dimEntryMapping, DynamicObject dataRow_i) {
        // Same rule as the default assignment: name and number are copied only for a positive
        // mapping id.
        dimEntryMapping.setDimMappingID(dataRow_i.getLong("dimmap.id"));
        if (dimEntryMapping.getDimMappingID() > 0) {
            dimEntryMapping.setDimMappingName(dataRow_i.getString("dimmap.name"));
            dimEntryMapping.setDimMappingNumber(dataRow_i.getString("dimmap.number"));
        }
    }
}
