/*
 * Converts one member-mapping entry row into a DataGatherMappingMemberEntry, returning null for a
 * null row or a row whose entrystatus is false, so callers treat null as "skip this entry".
 */
package kd.epm.eb.business.dataGather.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMemberEntry;

public class DataGatherMappingMemberEntryService {

    /**
     * Holder class: the single instance is built when getInstance first touches InnerClass, not
     * when the outer class loads.
     */
    private static class InnerClass {
        private static DataGatherMappingMemberEntryService instance = new DataGatherMappingMemberEntryService();
    }

    public static DataGatherMappingMemberEntryService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherMappingMemberEntryService() {
    }


    public DataGatherMappingMemberEntry getDataGatherMappingMemberEntry(DynamicObject dataRow) {
        if (dataRow == null) {
            return null;
        }

        // Disabled rows stop here, so every entry returned has enable set to true by the later
        // setEnable call.
        if (!dataRow.getBoolean("entrystatus")) {
            return null;
        }

        DataGatherMappingMemberEntry dimMpping = new DataGatherMappingMemberEntry();
        dimMpping.setBusinessMemberID(dataRow.getLong("bizmember"));
        dimMpping.setBusinessMemberIDExt(dataRow.getLong("bizmemberext"));
        
        dimMpping.setBusinessMemberName(dataRow.getString("showbizmember"));
        dimMpping.setBusinessMemberNameExt(dataRow.getString("showbizmemberext"));
        
        dimMpping.setBusinessMemberNumber(dataRow.getString("biznumber"));
        dimMpping.setBusinessMemberNumberExt(dataRow.getString("biznumberext"));        
        
        dimMpping.setDimMemberID(dataRow.getLong("dimmember"));
        dimMpping.setDimMemberName(dataRow.getString("showdimmember"));
        dimMpping.setDimMemberNumber(dataRow.getString("dimmemnumber"));
        dimMpping.setEnable(dataRow.getBoolean("entrystatus"));
        // The raw range integer becomes the scope; the caller compares the same column against
        // RangeEnum.ONLY to bucket entries.
        dimMpping.setScope(dataRow.getInt("range"));
        dimMpping.setBusinessBaseData(dataRow.getString("morebussdata"));
        return dimMpping;
    }
}
