/*
 * Maps each middle-table row to budget dimension member numbers. getMappingDims walks the model
 * dimension keys in order and tries each source in turn: the number fixed by the scheme (through
 * the BGM or EB period helper), then the collect scheme's mapping entry for that key through
 * getMappingNumber, then DataGatherCommon's default number. Resolved numbers go into an ordered
 * map on the row. A key with no number, or with a number tagged by the NOMATCHINFO prefix, becomes
 * error text and marks the row failed. The two maps handed to the source-field mapper are shared
 * by all rows of one call.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMember;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMemberEntry;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 维度映射：为每条中间表行按模型维度顺序求出预算维度成员（期间/币别取自方案，其余按成员映射、数据源字段的相同编码、
 * 默认成员，最后取系统默认成员），写入行的 ebDimMap；有维度没映射上的行记下原因并标为失败（isSuc 为 "0"）。
 */
public class DataGatherDoMapping {
    private static final Log log = LogFactory.getLog(DataGatherDoMapping.class);

    /**
     * Holder idiom: the single instance is created when getInstance first touches this nested
     * class.
     */
    private static class InnerClass {
        private static DataGatherDoMapping instance = new DataGatherDoMapping();
    }

    public static DataGatherDoMapping getInstance() {
        return InnerClass.instance;
    }

    private DataGatherDoMapping() {
    }

    /**
     * @return 是否至少有一行所有维度都映射成功
     */
    public boolean getMappingDims(IModelCacheHelper modelcache, DataGatherCollectScheme collectSchemeInfo, List<DataGatherMiddleTable> datas,
            List<String> allDimKey, DataGatherHandCallParam param) {
        // With no rows or no dimension keys, no row is touched and false is returned, so the
        // caller sees no valid data.
        if (datas == null || datas.isEmpty() || allDimKey == null || allDimKey.isEmpty()) {
            return false;
        }
        boolean isBgm = DataGatherRunService.checkAppNum(param, ApplicationTypeEnum.BGM);
        // Mapping entries are indexed by dimension number; a later entry with the same number
        // replaces an earlier one.
        Map<String, DataGatherMappingDimEntry> dimMappings = new HashMap<>(DataGatherCommon.initSize);
        if (collectSchemeInfo.getDimMpping() != null && collectSchemeInfo.getDimMpping().getDimMemberMapping() != null) {
            for (DataGatherMappingDimEntry entry : collectSchemeInfo.getDimMpping().getDimMemberMapping()) {
                dimMappings.put(entry.getDimKeyNumber(), entry);
            }
        }
        // These maps are created once per call and passed to the source-field mapper for every
        // row, so anything it stores in them is shared across rows.
        Map<String, DataGatherGLTypeRange> acctTypeValues = new HashMap<>(DataGatherCommon.initSize);
        Map<String, Set<String>> ebTypeValues = new HashMap<>(DataGatherCommon.initSize);
        boolean hasValid = false;
        for (DataGatherMiddleTable data : datas) {
            Map<String, String> ebDims = new HashMap<>(allDimKey.size() * 2);
            List<String> errs = new ArrayList<>(2);
            // Only a numeric GL period is passed on; a value of any other type becomes null for
            // the scheme lookup.
            Long glPeriod = data.getGlPeriod() instanceof Number ? ((Number) data.getGlPeriod()).longValue() : null;
            for (String dimKey : allDimKey) {
                // A number fixed by the scheme wins; the dimension mapping is consulted only when
                // that number is empty.
                String number = getSchemeDimNumber(isBgm, dimKey, collectSchemeInfo, glPeriod);
                if (StringUtils.isEmpty(number)) {
                    DataGatherMappingDimEntry dimMapping = dimMappings.get(dimKey);
                    number = dimMapping == null ? null
                            : getMappingNumber(modelcache, dimMapping, data, collectSchemeInfo, acctTypeValues, ebTypeValues);
                }
                if (StringUtils.isEmpty(number)) {
                    number = DataGatherCommon.getDefaultDimNumber(dimKey);
                }
                if (StringUtils.isEmpty(number)) {
                    errs.add(ResManager.loadResFormat("%1没有映射到成员", "DataGatherDoMapping_1", "epm-eb-business", dimKey));
                } else if (number.startsWith(DataGatherCommon.NOMATCHINFO)) {
                    errs.add(number.substring(DataGatherCommon.NOMATCHINFO.length()));
                } else {
                    ebDims.put(dimKey, number);
                }
            }
            // The map is rebuilt as a LinkedHashMap in allDimKey order, so the stored dimension
            // string follows model order. Unmapped keys are still present, with a null value.
            LinkedHashMap<String, String> ebDimMap = new LinkedHashMap<>(allDimKey.size() * 2);
            for (String dimKey : allDimKey) {
                ebDimMap.put(dimKey, ebDims.get(dimKey));
            }
            data.setEbDimMap(ebDimMap);
            // One failed dimension fails the whole row, and its messages are joined with ';'.
            // Example: two unmapped keys give two messages separated by one semicolon.
            if (errs.isEmpty()) {
                data.setIsSuc("1");
                hasValid = true;
            } else {
                data.setIsSuc("0");
                data.setEbDimInfo(String.join(";", errs));
            }
        }
        DataGatherCommon.doLogWithTime(0L, "getMappingDims valid: " + hasValid, log);
        return hasValid;
    }

    // 期间、币别等由方案决定的维度
    private String getSchemeDimNumber(boolean isBgm, String dimKey, DataGatherCollectScheme collectSchemeInfo, Long glPeriod) {
        if (isBgm) {
            return DataGatherPeriodsBGM.getInstance().getDimNumberFromSchema(dimKey, collectSchemeInfo, glPeriod);
        }
        return DataGatherPeriodsEB.getInstance().getDimNumberFromSchema(dimKey, collectSchemeInfo, glPeriod);
    }

    // 成员映射优先；再按数据源字段相同编码；都没有时用映射上的默认成员
    private String getMappingNumber(IModelCacheHelper modelcache, DataGatherMappingDimEntry dimMapping, DataGatherMiddleTable data,
            DataGatherCollectScheme collectSchemeInfo, Map<String, DataGatherGLTypeRange> acctTypeValues, Map<String, Set<String>> ebTypeValues) {
        String number = getMemberMappingNumber(dimMapping.getMemberMapping(), data);
        if (StringUtils.isEmpty(number) && !StringUtils.isEmpty(dimMapping.getSourceFieldTable())) {
            number = DataGatherDoSourceFieldMapping.getInstance().getDimNumberBySourceField(modelcache, dimMapping, data,
                    collectSchemeInfo.getGlGather(), acctTypeValues, ebTypeValues);
        }
        // The default number also replaces a NOMATCHINFO result, so a configured default
        // suppresses that failure. Without a default, the marked text is returned and the caller
        // reports it.
        if ((StringUtils.isEmpty(number) || number.startsWith(DataGatherCommon.NOMATCHINFO))
                && !StringUtils.isEmpty(dimMapping.getDimDefaultNumber())) {
            number = dimMapping.getDimDefaultNumber();
        }
        return number;
    }

    /**
     * Returns the target member of the first enabled entry whose business member appears among the
     * row's GL members. The first, normal and last entry lists are scanned in that order, so
     * earlier lists take priority. A mapping whose enable flag is FALSE, or a row with no GL
     * members, gives null; a null enable flag counts as enabled.
     */
    private String getMemberMappingNumber(DataGatherMappingMember memberMapping, DataGatherMiddleTable data) {
        if (memberMapping == null || Boolean.FALSE.equals(memberMapping.getEnable()) || data.getGlRowMembers() == null) {
            return null;
        }
        List<List<DataGatherMappingMemberEntry>> entryLists = new ArrayList<>(3);
        entryLists.add(memberMapping.getMemberMappingEntryFirst());
        entryLists.add(memberMapping.getMemberMappingEntry());
        entryLists.add(memberMapping.getMemberMappingEntryLast());
        for (List<DataGatherMappingMemberEntry> entries : entryLists) {
            if (entries == null) {
                continue;
            }
            for (DataGatherMappingMemberEntry entry : entries) {
                if (Boolean.FALSE.equals(entry.getEnable()) || StringUtils.isEmpty(entry.getBusinessMemberNumber())) {
                    continue;
                }
                // An entry's own base data overrides the one set on the mapping.
                String baseData = entry.getBusinessBaseData() != null ? entry.getBusinessBaseData() : memberMapping.getBusinessBaseData();
                if (rowHasMember(data, baseData, entry.getBusinessMemberNumber())) {
                    return entry.getDimMemberNumber();
                }
            }
        }
        return null;
    }

    /**
     * Returns true when any sub-member of the row's ranges has exactly this number. When the base
     * data resolves to a form id, only ranges with that form id (compared ignoring case) are
     * searched; otherwise every range is searched.
     */
    private boolean rowHasMember(DataGatherMiddleTable data, String baseData, String memberNumber) {
        String formId = baseData == null ? null : DataGatherGLTypeRangeUtils.getInstance().getAccountFormId(baseData);
        for (DataGatherGLTypeRange range : data.getGlRowMembers()) {
            if (formId != null && !formId.equalsIgnoreCase(range.getTypeFormId())) {
                continue;
            }
            if (range.getSubMembers() == null) {
                continue;
            }
            for (DataGatherGLMember member : range.getSubMembers()) {
                if (memberNumber.equals(member.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }
}
