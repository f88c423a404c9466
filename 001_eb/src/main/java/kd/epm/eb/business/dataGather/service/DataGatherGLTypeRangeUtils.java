/*
 * Provides the lookup key and member handling shared by the data-gather services. getGLTypeRange
 * checks a caller-owned map by key and fills it from DataGatherGLTypeRangeService on a miss.
 * getGLTypeKey builds that key from a form id and type id, normalizing the account table form so
 * range objects and mapping rows agree. getAssValuesFromMap converts a query DataSet into
 * DataGatherGLMember objects. It relies on thread-locals in DataGatherCommon: it reads
 * MEMBER_ID_LIST and GL_TYPE_KEY, which the caller sets on the current thread beforehand. It
 * records, in INDEX_LIST, the list positions of members lying under the listed members.
 * setParentMembers resolves parent references by scanning a full member collection.
 */
package kd.epm.eb.business.dataGather.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;
import kd.epm.eb.common.utils.IDUtils;

public class DataGatherGLTypeRangeUtils {
    /**
     * Used only to report a missing thread-local type key.
     */
    private final static Log LOG = LogFactory.getLog(DataGatherGLTypeRangeUtils.class);
    private static final Integer initSize = 16;

    /**
     * Holder class gives a lazily created singleton without locking.
     */
    private static class InnerClass {
        private static DataGatherGLTypeRangeUtils instance = new DataGatherGLTypeRangeUtils();
    }

    public static DataGatherGLTypeRangeUtils getInstance() {
        return InnerClass.instance;
    }

    private DataGatherGLTypeRangeUtils() {
    }

    /**
     * 获取科目返回值
     * @param glTypeKey 主键
     * @param formId 模型
     * @param fid 类型id
     * @param acctTypeValues_out 返回对象集合
     */
    public void getGLTypeRange(String glTypeKey, String formId, Long fid, Map<String,DataGatherGLTypeRange> acctTypeValues_out){
        // The caller's map acts as a cache: the service is queried only when glTypeKey has no
        // entry yet.
        DataGatherGLTypeRange GLRange = findGLTypeRange(glTypeKey, acctTypeValues_out);

        if(GLRange == null){
            Map<String,DataGatherGLTypeRange> dataGatherGLTypeRange = DataGatherGLTypeRangeService.getInstance().getDataGatherGLTypeRange(formId, fid);
            if(dataGatherGLTypeRange != null && dataGatherGLTypeRange.size() > 0){
                // Only the first entry the service map yields is kept, and it is stored under the
                // caller's glTypeKey rather than under the service's own key.
                GLRange = dataGatherGLTypeRange.entrySet().iterator().next().getValue();
                acctTypeValues_out.put(glTypeKey,GLRange);
            }
        }
    }

    /**
     * 判断科目表
     *
     * @param accountFormId 科目表formId
     * @return formId
     */
    public String getAccountFormId(String accountFormId) {
        // The comparison ignores case, so any spelling of bd_accounttable maps to bd_accountview;
        // every other id passes through unchanged.
        return accountFormId.equalsIgnoreCase("bd_accounttable") ? "bd_accountview" : accountFormId;
    }

    /**
     * 根据科目辅助核算的id，去查找范围性对象
     *
     * @param glTypeKey          科目对象
     * @param acctTypeValues_out 范围性对象
     * @return DataGatherGLTypeRange
     */
    public DataGatherGLTypeRange findGLTypeRange(String glTypeKey
            , Map<String, DataGatherGLTypeRange> acctTypeValues_out) {
        if (acctTypeValues_out == null) {
            return null;
        }

        return acctTypeValues_out.get(glTypeKey);
    }

    /**
     * 获取glkey
     *
     * @param glTypeRange 科目范围对象
     * @return String
     */
    public String getGLTypeKey(DataGatherGLTypeRange glTypeRange) {
        // Range objects and mapping rows (next overload) both pass through the same two-argument
        // method, so their keys match when form id and type id agree.
        return getGLTypeKey(glTypeRange.getTypeFormId(), glTypeRange.getTypeId());
    }

    /**
     * 获取glkey
     *
     * @param dimMapping 科目映射的行
     * @return String
     */
    public String getGLTypeKey(DataGatherMappingDimEntry dimMapping) {
        return getGLTypeKey(dimMapping.getSourceFieldTable(), dimMapping.getSourceFieldID());
    }

    /**
     * 获取glkey
     *
     * @param formId 科目formid
     * @param typeId 科目id
     * @return String
     */
    public String getGLTypeKey(String formId, Long typeId) {
        // Normalizing the form id makes bd_accounttable and bd_accountview with the same id
        // produce the same key; a null id leaves the id part empty.
        return StringUtils.join(new Serializable[]{getInstance().getAccountFormId(formId), "_", typeId == null ? "" : typeId});
    }

    /**
     * 根据实体返回科目范围的number集合
     *
     * @param glMembers 科目的辅助核算成员
     * @return Set<String>
     */
    public Set<String> getGLMembersFromGLRangeObj(Collection<DataGatherGLMember> glMembers) {
        // Collects numbers into a set, so duplicate numbers collapse to one; empty or null input
        // gives an empty set, never null.
        Set<String> returns = new HashSet<>(initSize);
        if (glMembers == null || glMembers.size() == 0) {
            return returns;
        }

        glMembers.forEach(e -> {
            returns.add(e.getNumber());
        });
        return returns;
    }

    /**
     * 根据成员，设置父集
     *
     * @param glMembers  成员
     * @param allMembers 全部的成员
     */
    public void setParentMembers(Collection<DataGatherGLMember> glMembers, Collection<DataGatherGLMember> allMembers) {
        if (glMembers == null || glMembers.size() == 0) {
            return;
        }
        if (allMembers == null || allMembers.size() == 0) {
            return;
        }
        for (DataGatherGLMember glMember : glMembers) {
            // A member that already has parents ends the whole method at that point, so any
            // members after it are not processed.
            if (glMember.getParentMembers() != null && glMember.getParentMembers().size() > 0) {
                return;
            }
            // Two passes over allMembers: first the parent ids recorded for this member's id, then
            // the member objects carrying those ids.
            glMember.setParentMembers(getParentMembers(getParentIds(glMember.getId(), allMembers), allMembers));
        }
    }

    /**
     * 根据成员id，查询其父集id
     *
     * @param glMemberId 成员id
     * @param allMembers 全部成员
     * @return Collection<Long>
     */
    private Collection<Long> getParentIds(Long glMemberId, Collection<DataGatherGLMember> allMembers) {
        if (allMembers == null || allMembers.size() == 0) {
            return null;
        }
        Collection<Long> returns = new ArrayList<>(initSize);
        for (DataGatherGLMember allMember : allMembers) {
            // Matches by id value, so every entry with the same id contributes its parent id;
            // glMemberId must be non-null for compareTo.
            if (glMemberId.compareTo(allMember.getId()) != 0) {
                continue;
            }
            Long parentId = allMember.getParentId();
            // Parent ids that IDUtils.isNull reports are skipped, so root members produce an empty
            // list.
            if (IDUtils.isNull(parentId)) {
                continue;
            }
            returns.add(parentId);
        }
        return returns;
    }


    /**
     * 根据父集id，查询父集数据
     *
     * @param glMemberIds 父集id
     * @param allMembers  全部成员
     * @return Collection<DataGatherGLMember>
     */
    private Collection<DataGatherGLMember> getParentMembers(Collection<Long> glMemberIds, Collection<DataGatherGLMember> allMembers) {
        if (allMembers == null || allMembers.size() == 0) {
            return null;
        }
        if (glMemberIds == null || glMemberIds.size() == 0) {
            return null;
        }
        Collection<DataGatherGLMember> returns = new ArrayList<>(initSize);
        // Each parent id may match several entries in allMembers, and all of them are added in
        // scan order.
        for (Long glMemberId : glMemberIds) {
            if (IDUtils.isNull(glMemberId)) {
                continue;
            }

            for (DataGatherGLMember allMember : allMembers) {
                if (allMember == null) {
                    continue;
                }
                if (glMemberId.compareTo(allMember.getId()) != 0) {
                    continue;
                }
                returns.add(allMember);
            }
        }
        return returns;
    }

    /**
     * Reads every row of the DataSet into a member and closes the DataSet, so it cannot be read
     * again. Returns null only when the DataSet itself is null.
     */
    public List<DataGatherGLMember> getAssValuesFromMap(DataSet assValues) {
        if (assValues == null) {
            return null;
        }
        List<Long> memberIdList = DataGatherCommon.MEMBER_ID_LIST.get();
        Map<Long, String> longNumbers = new HashMap<>(initSize);
        String glTypeKey = DataGatherCommon.GL_TYPE_KEY.get();
        // A missing key is logged but processing continues, so index keys built later start with
        // "null".
        if (glTypeKey == null) {
            LOG.error(new KDBizException("Thread variable read failed."));
        }
        List<DataGatherGLMember> members = new ArrayList<>(initSize);

        //TODO 这里不要获取当前实体的所有字段，要区分基础资料还是辅助核算
        String[] fieldNames = assValues.getRowMeta().getFieldNames();

        while (assValues.hasNext()) {
            Row assValueRow = assValues.next();

            DataGatherGLMember member = new DataGatherGLMember();
            member.setId(assValueRow.getLong("id"));
            member.setName(assValueRow.getString("name"));
            member.setNumber(assValueRow.getString("number"));

            // Absent columns fall back to false, 0 and null respectively.
            member.setLeaf(isValiadField(fieldNames, "isleaf") ? assValueRow.getBoolean("isleaf") : false);
            member.setLevel(isValiadField(fieldNames, "level") ? assValueRow.getInteger("level") : 0);
            member.setParentId(isValiadField(fieldNames, "parent") ? assValueRow.getLong("parent") : null);

            member.setLongNumber(isValiadField(fieldNames, "longnumber") ? assValueRow.getString("longnumber") : null);

            // Only members whose id appears in the thread's MEMBER_ID_LIST and that have a
            // non-blank long number become roots for the sub-member index.
            if (memberIdList != null && memberIdList.contains(member.getId())
                    && IDUtils.isNotNull(member.getId()) && StringUtils.isNotBlank(member.getLongNumber())) {
                longNumbers.put(member.getId(), member.getLongNumber());
            }

            members.add(member);
        }
        // The DataSet is closed before the index is built; the index uses only the in-memory
        // member list.
        assValues.close();
        loadAllSubMemberIndex(longNumbers, glTypeKey, members);
        return members;
    }

    /**
     * For each root, every member whose long number starts with the root's long number has its
     * list position recorded, and this includes the root itself. For example, root id 7 with "01"
     * and members at positions 0 "01" and 2 "01.02" records 0 and 2 under that root.
     */
    private void loadAllSubMemberIndex(Map<Long, String> longNumbers, String glTypeKey, List<DataGatherGLMember> members) {
        if (longNumbers.size() > 0) {
            Iterator<Map.Entry<Long, String>> iterator = longNumbers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, String> next = iterator.next();
                Long id = next.getKey();
                String longNumber = next.getValue();
                for (int i = 0; i < members.size(); i++) {
                    DataGatherGLMember glMember = members.get(i);
                    if (glMember != null) {
                        String glMemberLongNumber = glMember.getLongNumber();

                        if (glMemberLongNumber != null && glMemberLongNumber.startsWith(longNumber)) {
                            loadIndex(glTypeKey, id, i);
                        }
                    }
                }
            }

        }
    }

    /**
     * Appends a position under the key glTypeKey + "_" + parentId in the thread's INDEX_LIST. The
     * map is created on first use, and positions refer to the same list that getAssValuesFromMap
     * returns.
     */
    private void loadIndex(String glTypeKey, Long parentId, int index) {
        String join = String.join("_", glTypeKey, String.valueOf(parentId));
        Map<String, List<Integer>> listMap = DataGatherCommon.INDEX_LIST.get();
        if (listMap == null) {
            DataGatherCommon.INDEX_LIST.set(new HashMap<>(16));
            listMap = DataGatherCommon.INDEX_LIST.get();
        }
        List<Integer> indexList = listMap.get(join);
        if (indexList == null) {
            indexList = new ArrayList<>(initSize);
        }
        indexList.add(index);
        listMap.put(join, indexList);

    }

    /**
     * 判断字段是否存在字段名集合里
     *
     * @param fieldNames 字段名集合
     * @param fieldName  字段名
     * @return boolean true存在 false不存在
     */
    private boolean isValiadField(String[] fieldNames, String fieldName) {
        // Case-insensitive match; a null or empty name array means no optional field is read.
        if (fieldNames == null || fieldNames.length == 0) {
            return false;
        }
        for (String field : fieldNames) {
            if (field.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

}
