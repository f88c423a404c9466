/*
 * Loads enabled dimension member mappings of the form eb_ebdimmembermap by id and turns each into
 * a DataGatherMappingMember with its entries. getDataGatherMappingMember checks and logs the
 * input, queryMemberMapping loads the rows and copies the header fields, and
 * setMemberMappingEntrys converts each entry through DataGatherMappingMemberEntryService and sorts
 * it into one of three lists. Disabled headers and disabled entries are left out, so the result
 * can be an empty list even when rows were found.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMember;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMemberEntry;
import kd.epm.eb.common.enums.RangeEnum;

public class DataGatherMappingMemberService {

    private final static Log log = LogFactory.getLog(DataGatherMappingMemberService.class);

    private static class InnerClass {
        private static DataGatherMappingMemberService instance = new DataGatherMappingMemberService();
    }

    public static DataGatherMappingMemberService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherMappingMemberService() {
    }


    /**
     * 获取成员映射
     *
     * @param memberMappingIDs 成员映射id集合
     * @return 成员映射实体
     */
    public List<DataGatherMappingMember> getDataGatherMappingMember(Set<Long> memberMappingIDs) {
        // A null or empty id set is logged and answered with null, not an empty list, so callers
        // must check for null.
        if (memberMappingIDs == null || memberMappingIDs.size() == 0) {
            DataGatherCommon.doLogWithTime(0L, "memberMappingIDs is null or 0 ", log);
            return null;
        }

        DataGatherCommon.doLogWithTime(0L, "begin queryMemberMapping: ", log);
        return queryMemberMapping(memberMappingIDs);
    }

    private List<DataGatherMappingMember> queryMemberMapping(Set<Long> memberMappingIDs) {
        if (memberMappingIDs == null || memberMappingIDs.size() == 0) {
            return null;
        }
        // Header fields plus the entryentity columns; the entry columns are the ones read by
        // DataGatherMappingMemberEntryService and by the bucketing below.
        String selectFields = "id,"
                + "number,"
                + "name,"
                + "model,"
                + "businessbasedata,"
                + "businessbasedataname,"
                + "dimnumber,"
                + "dimname,"
                + "enable,"
                + "useassistdata,businessbasedataext,businessbasedatanameext,"
                + "entryentity.entrystatus,entryentity.bizmember,entryentity.biznumber,entryentity.showbizmember,"
                + "entryentity.bizmemberext,entryentity.biznumberext,entryentity.showbizmemberext,entryentity.dimmember,entryentity.showdimmember,entryentity.dimmemnumber,entryentity.range,"
                + "usemorebussdata,entryentity.morebussdata ";

        QFilter qFilter = new QFilter("id", "in", memberMappingIDs);
        String formID = "eb_ebdimmembermap";

        List<DataGatherMappingMember> returns = new ArrayList<>(DataGatherCommon.initSize);
        DynamicObject[] dataRows = BusinessDataServiceHelper.load(formID, selectFields, qFilter.toArray());
        // No matching rows gives null, while rows that are all disabled give an empty list; both
        // mean there is no mapping to apply.
        if (dataRows == null || dataRows.length == 0) {
            return null;
        }

        for (DynamicObject dataRow : dataRows) {            
            // Only enabled headers are converted, so setEnable below always stores true.
            if (dataRow.getBoolean("enable")) {
                DataGatherMappingMember memberMapping = new DataGatherMappingMember();
                
                memberMapping.setEnable(dataRow.getBoolean("enable"));
                memberMapping.setUseMoreBussData(dataRow.getBoolean("usemorebussdata"));
                memberMapping.setFID(dataRow.getLong("id"));
                memberMapping.setName(dataRow.getString("name"));
                memberMapping.setNumber(dataRow.getString("number"));
                memberMapping.setBusinessBaseData(dataRow.getString("businessbasedata"));
                memberMapping.setBusinessBaseDataName(dataRow.getString("businessbasedataname"));
                memberMapping.setUseAssistData(dataRow.getBoolean("useassistdata"));
                memberMapping.setBusinessBaseDataExt(dataRow.getString("businessbasedataext"));
                memberMapping.setBusinessBaseDataExtName(dataRow.getString("businessbasedatanameext"));
                memberMapping.setDimKey(dataRow.getString("dimnumber"));
                memberMapping.setDimKeyName(dataRow.getString("dimname"));
                memberMapping.setModelID(dataRow.getLong("model.id"));
                memberMapping.setModelName(dataRow.getString("model.name"));
                memberMapping.setModelNumber(dataRow.getString("model.shownumber"));
                // Entries are attached after the header fields because the bucketing reads
                // getUseMoreBussData and getBusinessBaseData from this object.
                setMemberMappingEntrys(memberMapping, dataRow);
                returns.add(memberMapping);
            }
        }
        return returns;
    }


    private void setMemberMappingEntrys(DataGatherMappingMember memberMapping, DynamicObject dataRow) {
        if (dataRow == null) {
            return;
        }

        // Three buckets, each keeping entries in row order; the bucket depends on the entry's base
        // data type and its range.
        List<DataGatherMappingMemberEntry> first =  new ArrayList<>(DataGatherCommon.initSize);
        List<DataGatherMappingMemberEntry> secont = new ArrayList<>(DataGatherCommon.initSize);
        List<DataGatherMappingMemberEntry> last = new ArrayList<>(DataGatherCommon.initSize);
        DynamicObjectCollection dt = (DynamicObjectCollection) dataRow.get("entryentity");
        // With no entry collection the three lists are never set on memberMapping, so it keeps
        // whatever it held before.
        if (dt == null) {
            return;
        }
        
        
        
        for (int i = 0; i < dt.size(); i++) {
            DataGatherMappingMemberEntry memberEntryMapping = DataGatherMappingMemberEntryService.getInstance().getDataGatherMappingMemberEntry(dt.get(i));
            // Null means the entry row was disabled, so it lands in no bucket.
            if (memberEntryMapping != null) {
                int range = dt.get(i).getInt("range");               
                String baseType = dt.get(i).getString("morebussdata");
                // When the header does not use per-entry base data, the header's businessbasedata
                // decides the type for every entry and the row's morebussdata is ignored.
                if (!memberMapping.getUseMoreBussData()) {
                	baseType = memberMapping.getBusinessBaseData();
                }
                // Example: a non-gl_org entry with range ONLY goes to first, the same entry with
                // any other range goes to the middle list, and a gl_org entry goes to last
                // whatever its range.
                if (!"gl_org".equals(baseType) && range == RangeEnum.ONLY.getIndex()) {  
                	//非核算主体且范围为仅本身，排在最前面
                    first.add(memberEntryMapping);
                } else if ("gl_org".equals(baseType)) {    
                //核算主体排在最后
                	last.add(memberEntryMapping);
                	           	
                } else {
                	//其余非核算主体
                	secont.add(memberEntryMapping);       	
                }
            }
        }
        // The middle bucket is stored as the plain memberMappingEntry list, alongside the first
        // and last lists.
        memberMapping.setMemberMappingEntryFirst(first);
        memberMapping.setMemberMappingEntry(secont);
        memberMapping.setMemberMappingEntryLast(last);   
    }

}
