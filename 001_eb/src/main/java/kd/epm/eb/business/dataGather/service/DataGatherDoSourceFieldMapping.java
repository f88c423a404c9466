/*
 * Maps one general-ledger value to a budget dimension member number by finding codes that both
 * sides share. getDimNumberBySourceField takes the leaf codes of the budget dimension, caching
 * them per dimension key in the caller's ebTypeValues_out map. It intersects them with the ledger
 * codes, which come from the gathered organisations for "gl_org" mappings and from the
 * accounting-type range otherwise. It then scans the middle-table row's ledger members for a
 * direct match, falling back to parent members. The result is either a member number or a no-match
 * message from DataGatherCommon.getNoMatchInfo. The private helpers read the acctTypeValues_out
 * field, so that field must be set at the start of each call.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class DataGatherDoSourceFieldMapping {
    private static final Log log = LogFactory.getLog(DataGatherDoMapping.class);
    /**
     * Holds the map passed to the most recent getDimNumberBySourceField call; matchSameNumber and
     * getGLTypeRange read it instead of taking a parameter.
     */
    private Map<String, DataGatherGLTypeRange> acctTypeValues_out;  // 核算类型数据

    /**
     * Holder idiom: the JVM creates the single instance the first time getInstance touches
     * InnerClass, and class initialisation makes that creation happen once.
     */
    private static class InnerClass {
        private static DataGatherDoSourceFieldMapping instance = new DataGatherDoSourceFieldMapping();
    }

    public static DataGatherDoSourceFieldMapping getInstance() {
        return InnerClass.instance;
    }

    private DataGatherDoSourceFieldMapping() {
    }


    // 通过数据源字段处理维度映射(科目、其他核算类型维度)
    public synchronized String getDimNumberBySourceField(IModelCacheHelper modelcache, DataGatherMappingDimEntry dimMapping,
                                            DataGatherMiddleTable GLDataTableData, DataGatherGL glGather, Map<String, DataGatherGLTypeRange> acctTypeValues_out,
                                            Map<String, Set<String>> ebTypeValues_out) {
        // The singleton keeps this map in a field so matchSameNumber and getGLTypeRange can reach
        // it; calls on the shared instance are serialised so each call keeps its own map.
        this.acctTypeValues_out = acctTypeValues_out;
        Set<String> ebMembers = null;
        // Organisation mappings compare against the Entity dimension whatever the dimension key
        // is; the table name is compared ignoring case.
        if ("gl_org".equalsIgnoreCase(dimMapping.getSourceFieldTable())) {
            ebMembers = getEbMembers(modelcache, "Entity", ebTypeValues_out);
        } else {
            ebMembers = getEbMembers(modelcache, dimMapping.getDimKeyNumber(), ebTypeValues_out);
        }
        Set<String> GLMembers = getGlTypeMembers(dimMapping, glGather);
        // 获取两个集合的交集
        Set<String> sameNumbers = getMixMembers(ebMembers, GLMembers);
        // getMixMembers gives null when either side is empty, so both null and an empty
        // intersection end here with a message rather than a number.
        if (sameNumbers == null || sameNumbers.size() == 0) {
            return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1没有相同的编码"
                    , "DataGatherDoMapping_7" , "epm-eb-business", dimMapping.getDimKeyName()));
        }
        // 进行编码轮询，返回查找到的结果
        return matchSameNumber(dimMapping, sameNumbers, GLDataTableData);
    }

    /**
     * 获取其他维度和科目方案的所有EB维度成员集合
     *
     * @param modelcache
     * @param ebDimKey
     * @return
     */
    private Set<String> getEbMembers(IModelCacheHelper modelcache, String ebDimKey, Map<String, Set<String>> ebTypeValues_out) {
        // A missing key triggers one leaf lookup whose result is stored, so later calls with the
        // same map reuse it; an empty set is stored and reused as well.
        Set<String> dimMembers = ebTypeValues_out.get(ebDimKey);
        if (dimMembers == null) {
            dimMembers = getEBDimLeafs(modelcache, ebDimKey);
            ebTypeValues_out.put(ebDimKey, dimMembers);
        }
        return dimMembers;
    }

    /**
     * 获取两个集合的交集(主要是获取两个编码集合的交集)
     *
     * @param mainSets   主model，eb的编码集合
     * @param secondSets 关联model，gl的编码集合
     * @return 编码的交集
     */
    private Set<String> getMixMembers(Set<String> mainSets, Set<String> secondSets) {
        // Returns null rather than an empty set when either input is empty. Otherwise it copies
        // mainSets and keeps only shared codes, leaving both inputs untouched; for example {A,B,C}
        // with {B,D} gives {B}.
        if (mainSets == null || mainSets.size() == 0 || secondSets == null || secondSets.size() == 0) {
            return null;
        }
        Set<String> mixOrgs = new HashSet<String>(16);
        mixOrgs.addAll(mainSets);
        mixOrgs.retainAll(secondSets);
        return mixOrgs;
    }

    /**
     * 获取eb维度明细成员的编码
     *
     * @param modelCache {@link IModelCacheHelper}
     * @param dimKey     维度number
     * @return 明细成员编码的集合。
     */
    private Set<String> getEBDimLeafs(IModelCacheHelper modelCache, String dimKey) {
        List<Member> members = new ArrayList<>(DataGatherCommon.initSize.intValue());
        // Entity and Account read the member of the same name from their system dimension; any
        // other key is looked up as the member of the same name in its own dimension.
        switch (dimKey) {
            case "Entity":
                members = modelCache.getLeaf(modelCache.getMember(SysDimensionEnum.Entity.getNumber(), "Entity"));
                break;
            case "Account":
                members = modelCache.getLeaf(modelCache.getMember(SysDimensionEnum.Account.getNumber(), "Account"));
                break;
            default:
                members = modelCache.getLeaf(modelCache.getMember(dimKey, dimKey));
                break;
        }
        // Only leaf member codes are kept, and any duplicate codes collapse in the set.
        return members.stream().map(member -> member.getNumber()).collect(Collectors.toSet());
    }

    /**
     * 匹配相同的编码，有相同编码，进行转换，没有，返回提示信息
     *
     * @param dimMapping
     * @param sameNumbers
     * @param GLDataTableData
     * @return
     */
    private String matchSameNumber(DataGatherMappingDimEntry dimMapping, Set<String> sameNumbers, DataGatherMiddleTable GLDataTableData) {
        if (dimMapping.getSourceFieldTable().equalsIgnoreCase("gl_org")) {
            return matchSameNumberGLOrg(dimMapping, sameNumbers, GLDataTableData);
        } else {
            // Looks up the type range for this mapping's key in acctTypeValues_out; without it
            // there is nothing to compare the row's flexfield against.
            DataGatherGLTypeRange obj = DataGatherGLTypeRangeUtils.getInstance().findGLTypeRange(DataGatherGLTypeRangeUtils.getInstance()
                    .getGLTypeKey(dimMapping), acctTypeValues_out);
            if (obj == null) {
                return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1没有获取到类型为%2$s的数据。"
                        , "DataGatherDoMapping_12" , "epm-eb-business", dimMapping.getDimKeyName(), dimMapping.getSourceFieldName()));
            }
            List<DataGatherGLTypeRange> glRowDataMembers = GLDataTableData.getGlRowMembers();
            for (DataGatherGLTypeRange glRowDataMember : glRowDataMembers) {
                // Only row members whose type form id equals the account form id for the mapping's
                // source table are considered.
                if (!DataGatherGLTypeRangeUtils.getInstance().getAccountFormId(dimMapping.getSourceFieldTable()).equalsIgnoreCase(glRowDataMember.getTypeFormId())) {
                    continue;
                }
                // 表单相等的根据flexfield进行匹配
                if (!(obj.getFlexField() == null && glRowDataMember.getFlexField() == null)
                        && (obj.getFlexField() == null || !obj.getFlexField().equalsIgnoreCase(glRowDataMember.getFlexField()))) {
                    continue;
                }

                // Rows are tried in list order and the first non-empty code wins, so row order
                // decides the result when several rows match.
                String returnNumber = getSameMember(dimMapping, sameNumbers, glRowDataMember);
                // 找到了相同的数据
                if (! StringUtils.isEmpty(returnNumber)) {
                    return returnNumber;
                }
            }
        }
        // Reached when no row of the non-organisation path produced a code, including when every
        // row was filtered out.
        return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1通过相同的编码没有匹配上", "DataGatherDoMapping_9" , "epm-eb-business", dimMapping.getDimKeyName()));
    }
    /**
     * 匹配相同的编码，有相同编码，进行转换，没有，返回提示信息
     *
     * @param dimMapping
     * @param sameNumbers
     * @param GLDataTableData
     * @return
     */
    private String matchSameNumberGLOrg(DataGatherMappingDimEntry dimMapping, Set<String> sameNumbers, DataGatherMiddleTable GLDataTableData) {
        List<DataGatherGLTypeRange> glRowDataMembers = GLDataTableData.getGlRowMembers();
        for (DataGatherGLTypeRange glRowDataMember : glRowDataMembers) {
            // Unlike the type path, organisation rows are matched on the source table name itself
            // as the form id.
            if (! dimMapping.getSourceFieldTable().equalsIgnoreCase(glRowDataMember.getTypeFormId())) {
                continue;
            }
            String returnNumber = getSameMember(dimMapping, sameNumbers, glRowDataMember);
            // 找到了相同的数据
            if (!StringUtils.isEmpty(returnNumber)) {
                return returnNumber;
            }
        }
        return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("核算组织%1$s在明细预算组织中没有相同的编码。"
                , "DataGatherDoMapping_11" , "epm-eb-business", GLDataTableData.getGlOrgNumber()));
    }

    /**
     * 如果包括，直接进行匹配，没有相同的，进行父成员匹配；
     *
     * @param dimMapping
     * @param sameNumbers
     * @param glRowDataMember
     * @return
     */
    private String getSameMember(DataGatherMappingDimEntry dimMapping, Set<String> sameNumbers, DataGatherGLTypeRange glRowDataMember) {
        // An empty string or null from this method means no match, which callers test with
        // StringUtils.isEmpty.
        Set<String> GLMembers = DataGatherGLTypeRangeUtils.getInstance().getGLMembersFromGLRangeObj(glRowDataMember.getSubMembers());
        if (GLMembers == null || GLMembers.size() == 0) {
            return null;
        }
        Set<String> mixMembers = getMixMembers(sameNumbers, GLMembers);
        if (mixMembers != null && mixMembers.size() > 0) {
            // When several codes match, the set's iteration order picks one, which is not defined
            // for a HashSet.
            return mixMembers.iterator().next();
        }
        // 如果两个编码表中存在包括关系，优先选中当前级别匹配，如父级出现相同，则使用父级
        // 获取sourcefield的所有父成员
        mixMembers = getParentMixMembers(dimMapping, sameNumbers, glRowDataMember);
        if (mixMembers != null && mixMembers.size() > 0) {
            return mixMembers.iterator().next();
        }
        return "";
    }

    /**
     * 获取父级级次相同的集合
     * 先设置父级，然后再进行设置子级；
     *
     * @param dimMapping
     * @param sameNumbers
     * @param glRowDataMember
     * @return
     */
    private Set<String> getParentMixMembers(DataGatherMappingDimEntry dimMapping, Set<String> sameNumbers, DataGatherGLTypeRange glRowDataMember) {
        Collection<DataGatherGLMember> glMembers = glRowDataMember.getSubMembers();
        if (glMembers == null || glMembers.size() == 0) {
            return null;
        }
        // The full type range supplies the member tree that setParentMembers uses to attach
        // parents to the row's members. That step must run before getParentMembers is read in the
        // loop below.
        DataGatherGLTypeRange GLRange = getGLTypeRange(dimMapping);
        // 先设置父级，然后再进行设置子集
        DataGatherGLTypeRangeUtils.getInstance().setParentMembers(glRowDataMember.getSubMembers(), GLRange.getSubMembers());
        // Returns the whole intersection for the first sub member whose parents share a code;
        // getSameMember then takes one element of it.
        for (DataGatherGLMember glMember : glMembers) {
            Collection<DataGatherGLMember> parents = glMember.getParentMembers();
            Set<String> parentNumbers = DataGatherGLTypeRangeUtils.getInstance().getGLMembersFromGLRangeObj(parents);
            Set<String> mixMembers = getMixMembers(sameNumbers, parentNumbers);
            if (mixMembers != null && mixMembers.size() > 0) {
                return mixMembers;
            }
        }
        return null;
    }

    /**
     * 获取核算类型的所有成员
     *
     * @param dimMapping
     * @param glGather
     * @return
     */
    private Set<String> getGlTypeMembers(DataGatherMappingDimEntry dimMapping, DataGatherGL glGather) {
        Set<String> GLTypeMembers = new HashSet<>(DataGatherCommon.initSize.intValue());
        // The empty set returned when no type range exists makes getMixMembers return null, so the
        // caller reports that there are no shared codes.
        if (dimMapping.getSourceFieldTable().equalsIgnoreCase("gl_org")) {
            return DataGatherCommon.getGlOrgNameOrNums(glGather, true);
        } else {
            DataGatherGLTypeRange GLTypeRange = getGLTypeRange(dimMapping);
            if (GLTypeRange == null) {
                return GLTypeMembers;
            }
            GLTypeMembers = DataGatherGLTypeRangeUtils.getInstance().getGLMembersFromGLRangeObj(GLTypeRange.getSubMembers());
        }
        return GLTypeMembers;
    }

    /**
     * 获取GLTypeRange（值的集合）
     *
     * @param dimMapping
     * @return
     */
    private DataGatherGLTypeRange getGLTypeRange(DataGatherMappingDimEntry dimMapping) {
        String glTypeKey = DataGatherGLTypeRangeUtils.getInstance().getGLTypeKey(dimMapping);
        // The return value of this call is not used; the code that follows reads the range from
        // acctTypeValues_out by the same key.
        DataGatherGLTypeRangeUtils.getInstance().getGLTypeRange(glTypeKey, dimMapping.getSourceFieldTable(),dimMapping.getSourceFieldID(), acctTypeValues_out);
        return DataGatherGLTypeRangeUtils.getInstance().findGLTypeRange(glTypeKey, acctTypeValues_out);
    }

}
