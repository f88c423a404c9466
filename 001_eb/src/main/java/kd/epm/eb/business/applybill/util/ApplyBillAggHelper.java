/*
 * Sums amount columns over the rows of a bill whose dimension members fall under given members,
 * and builds the lookup data that this summing needs. initDetailDataGroup must run first: it
 * stores the rows in DetailMembBillData, scales currency columns by the unit, maps each row's
 * comma-joined member-id key to its row position, and stores each dimension's member long numbers.
 * getDetailChildMemb then picks member ids by long number, matchChildRow keeps rows whose members
 * are all in those sets, and getData, getDetailRowDataIndex and getRejectRowModifyRowDataIndex
 * scan the stored rows with it. Row arrays hold the row id at index 0, bill number at 2, data type
 * at 3, create time at 5 and modify time at 7.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.DimMemberInfo;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 申报单合计辅助类
 */
public class ApplyBillAggHelper {
    /**
     * Created eagerly; the class has no fields, so the shared instance holds no state between
     * calls.
     */
    private static final ApplyBillAggHelper instance = new ApplyBillAggHelper();


    public static ApplyBillAggHelper getInstance() {
        return instance;
    }

    /**
     * The key is built from the member map values in dimColumnKeyList order, so those values must
     * be member ids and every dimension column must be present to match the keys written by
     * initDetailDataGroup; returns null when no row has that key.
     */
    public Object[] getRowData(Map<String, String> members, DetailMembBillData billData, List<String> dimColumnKeyList) {
        String rowDimMembIdStr = getRowDimMembIdStr(members, dimColumnKeyList);
        RowDataStatus rowDataStatus = billData.getDetailRowStatus().get(rowDimMembIdStr);
        if (rowDataStatus != null) {
            return billData.getAllRowData().get(rowDataStatus.getRowIndex());
        }
        return null;
    }

    /**
     * Dimension fields holding no member are skipped, so the key then has fewer segments; with no
     * members at all the result is an empty string.
     */
    public String getRowDimMembIdStr(DynamicObject rowObj, List<String> dimColumnKeyList) {


        StringBuilder sb = new StringBuilder();

        for (String key : dimColumnKeyList) {
            DynamicObject membObj = rowObj.getDynamicObject(key);
            if (membObj != null) {
                sb.append(membObj.getString("id")).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Each key must exist in columnIndexs and its cell must hold a Long; null cells are skipped
     * like the empty members in the variant above.
     */
    public String getRowDimMembIdStr(Object[] rowData, List<String> dimColumnKeyList, Map<String, Integer> columnIndexs) {


        StringBuilder sb = new StringBuilder();

        for (String key : dimColumnKeyList) {
            Integer index = columnIndexs.get(key);
            Long membId = (Long) rowData[index];
            if (membId != null) {
                sb.append(membId).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Returns member numbers, not ids, per dimension column, for callers that need codes rather
     * than the id key.
     */
    public Map<String, String> selectRowDimMembNums(ApplyBillEntityData entityData, int rowIndex, List<String> dimColumnKeyList) {
        Map<String, String> reuslt = new HashMap<>(dimColumnKeyList.size());

        for (String key : dimColumnKeyList) {
            EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndex, key);
            reuslt.put(key, cellBaseData.getNumber());
        }
        return reuslt;
    }

    /**
     * Unlike the variants above, null ids are not skipped, and dimColumnKeyList must not be empty,
     * because deleteCharAt on an empty builder throws StringIndexOutOfBoundsException.
     */
    public String getRowDimMembIdStr(ApplyBillEntityData entityData, int rowIndex, List<String> dimColumnKeyList) {
        StringBuilder sb = new StringBuilder();

        for (String key : dimColumnKeyList) {
            EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndex, key);
            sb.append(cellBaseData.getId()).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * A dimension missing from members is appended as the text "null"; the same non-empty list
     * rule as above applies.
     */
    public String getRowDimMembIdStr(Map<String, String> members, List<String> dimColumnKeyList) {
        StringBuilder sb = new StringBuilder();

        for (String key : dimColumnKeyList) {
            sb.append(members.get(key)).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 计算合计, 查询范围是根据members生成的子节点集合
     *
     * @param members     维度-本维度点 的集合
     * @param billData    单据数据
     * @param aggColumnKey 合计列数组集合 , 单据模板的合计列
     * @return 合计结果集
     */
    public Map<String, BigDecimal> getData(Map<String, String> members, DetailMembBillData billData, Collection<String> aggColumnKey,
                                           EntryTemplateConfig templateConfig, boolean needDefaultZero, Set<Long> matchChildRowIds) {

        // Child member ids come from the long numbers that initDetailDataGroup stored in billData.
        Map<String, Set<Long>> detailChildMemb = getDetailChildMemb(members, billData);

        List<String> dimColumnKeyList = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();

        Map<String, BigDecimal> data = new HashMap<>();

        // 默认为0
        if (needDefaultZero) {
            // Defaults have scale 2; adding keeps the larger scale, so 0.00 plus a cell of 12.5
            // gives 12.50.
            for (String key : aggColumnKey) {
                data.put(key, BigDecimal.ZERO.setScale(2));
            }
        }

        for (Object[] rowData : billData.getAllRowData()) {
            // 此行数据是否属于子行 集合
            boolean matchChildRow = matchChildRow(dimColumnKeyList, columnIndex, detailChildMemb, rowData);
            if (matchChildRow) {
                if (matchChildRowIds != null) {
                    // Rows with no id are recorded as 0 by getRowId.
                    matchChildRowIds.add(getRowId(rowData));
                }

                for (String key : aggColumnKey) {

                    BigDecimal bigDecimal = data.get(key);
                    if (bigDecimal == null) {
                        // Without default zeros the sum starts at scale 0, and a column whose
                        // matched cells never hold a BigDecimal is absent from the result.
                        bigDecimal = new BigDecimal(0);
                    }
                    if (!columnIndex.containsKey(key)) {
                        // Every aggregated key must have a column index; the message lists the
                        // key, the whole index map and all aggregated keys.
                        throw new KDBizException("key:" + key + "index:" + columnIndex.toString() + "aggKeys:" + aggColumnKey.toString());
                    }
                    int valIndex = columnIndex.get(key);

                    // Cells that are null or not BigDecimal, such as text, are left out of the
                    // sum.
                    if (rowData[valIndex] instanceof BigDecimal) {
                        BigDecimal cellValue = (BigDecimal) rowData[valIndex];
                        if (cellValue != null) {
                            bigDecimal = bigDecimal.add(cellValue);
                        }

                        data.put(key, bigDecimal);
                    }
                }
            }
        }

        return data;
    }

    /**
     * 计算合计, 查询范围是根据members生成的子节点集合
     *
     * @param members     维度-本维度点 的集合
     * @param billData    单据数据
     * @param aggColumnKey 合计列数组集合 , 单据模板的合计列
     * @return 合计结果集
     */
    public Map<String, BigDecimal> getData(Map<String, String> members, DetailMembBillData billData, Collection<String> aggColumnKey,
       EntryTemplateConfig templateConfig, boolean needDefaultZero) {

        // Same as the full overload without collecting the ids of matched rows.
        return getData(members, billData, aggColumnKey, templateConfig, needDefaultZero, null);
    }


    /**
     * 计算合计, 查询范围是根据members生成的子节点集合
     *
     * @param members     维度-本维度点 的集合
     * @param billData    单据数据
     * @param aggColumnKey 合计列数组集合
     * @return 合计结果集
     */
    public Map<String, BigDecimal> getData(Map<String, String> members, DetailMembBillData billData, Collection<String> aggColumnKey,
       EntryTemplateConfig templateConfig) {

        // Default columns are filled with zero so every aggregated key is present in the result.
        return getData(members, billData, aggColumnKey, templateConfig, true);
    }

    /**
     * 获取members点的明细数据集合对应的rowData索引集合
     *
     * @param members       维度-本维度点的集合
     * @param dimColumnKeyList 模板的维度列列表
     * @param columnIndex   列和索引的对应关系
     * @param billData      单据数据
     * @return rowData索引集合
     */
    public List<Integer> getDetailRowDataIndex(Map<String, String> members, List<String> dimColumnKeyList, Map<String, Integer> columnIndex, DetailMembBillData billData) {

        // Returns positions in allRowData; rows with a null data type are excluded here, while
        // getRowDataType would treat them as new detail rows.
        Map<String, Set<Long>> detailChildMemb = getDetailChildMemb(members, billData);

        List<Integer> result = new ArrayList<>();
        int index = 0;
        for (Object[] rowData : billData.getAllRowData()) {
            boolean match = matchChildRow(dimColumnKeyList, columnIndex, detailChildMemb, rowData);
            String dataType = (String) rowData[3];
            if (match && dataType != null && EntityRowDataType.isDetailData(dataType)) {
                result.add(index);
            }
            index++;
        }
        return result;
    }


    /**
     * 获取members点的数据集合对应的rowData索引集合
     *
     * @param members       维度-本维度点的集合
     * @param dimColumnKeyList 模板的维度列列表
     * @param columnIndex   列和索引的对应关系
     * @param billData      单据数据
     * @return rowData索引集合
     */
    public List<Integer> getRejectRowModifyRowDataIndex(Map<String, String> members, List<String> dimColumnKeyList, Map<String, Integer> columnIndex, DetailMembBillData billData) {

        // Same matching as getDetailRowDataIndex, but any non-null data type is kept, not only
        // detail types.
        Map<String, Set<Long>> detailChildMemb = getDetailChildMemb(members, billData);

        List<Integer> result = new ArrayList<>();
        int index = 0;
        for (Object[] rowData : billData.getAllRowData()) {
            boolean match = matchChildRow(dimColumnKeyList, columnIndex, detailChildMemb, rowData);
            String dataType = (String) rowData[3];
            if (match && dataType != null) {
                result.add(index);
            }
            index++;
        }
        return result;
    }

    /**
     * 判断此行数据是否为此节点的子节点对应的rowData
     *
     * @param dimColumnKeyList 维度列
     * @param columnIndex   列对应索引
     * @param detailChildMemb  members 的点对应的子节点集合
     * @param rowData       rowData数据
     * @return 是否为子行数据
     */
    public boolean matchChildRow(List<String> dimColumnKeyList, Map<String, Integer> columnIndex, Map<String, Set<Long>> detailChildMemb, Object[] rowData) {
        // A dimension with no entry in detailChildMemb does not filter, but an empty set rejects
        // every row; the set holds Long ids, so a row cell matches only when it is a Long.
        boolean match = true;
        for (String dimColumnKey : dimColumnKeyList) {
            Integer index = columnIndex.get(dimColumnKey);

            Set<Long> detailChild = detailChildMemb.get(dimColumnKey);
            // 未指定该维度的子节点集合(detailChild==null)时不参与过滤
            if (detailChild != null && !detailChild.contains(rowData[index])) {
                match = false;
                break;
            }
        }
        return match;
    }

    /**
     * For each dimension a member id is kept when its stored long number, wrapped in "!" by
     * initMembLongNumber, contains the value wrapped in "!"; the value thus must appear bounded by
     * "!" characters, and a value equal to the whole long number also matches.
     */
    public Map<String, Set<Long>> getDetailChildMemb(Map<String, String> member, DetailMembBillData billData) {
        Map<String, Set<Long>> result = new HashMap<>(16);

        Map<String, Map<String, DimMemberInfo>> longNumOfDimMemb = billData.getLongNumOfDimMemb();

        for (Map.Entry<String, String> membInfo : member.entrySet()) {
            String number = "!" + membInfo.getValue() + "!";
            Set<Long> membNums = new HashSet<>();
            Map<String, DimMemberInfo> stringPairMap = longNumOfDimMemb.get(membInfo.getKey());
            // A dimension without stored long numbers still gets an empty set, which makes
            // matchChildRow reject every row.
            if (stringPairMap != null) {
                for (Map.Entry<String, DimMemberInfo> pairEntry : stringPairMap.entrySet()) {
                    if (pairEntry.getValue().getLongNumber().contains(number)) {
                        membNums.add(Long.valueOf(pairEntry.getKey()));
                    }
                }
            }
            result.put(membInfo.getKey(), membNums);
        }
        return result;
    }

    /**
     * Resolves each column key to its dimension number and view id, then collects the ids of every
     * member passed by the cached member's iterate; a member not found gives an empty set.
     */
    public Map<String, Set<Long>> getDetailChildMemb(Map<String, String> member, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIdMap, EntryTemplateConfig templateConfig) {
        Map<String, Set<Long>> result = new HashMap<>(16);
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        for (Map.Entry<String, String> membInfo : member.entrySet()) {
            String dimNum = columnMapDimNum.get(membInfo.getKey());
            Long viewId = viewIdMap.get(dimNum);
            Member memb = modelCacheHelper.getMember(dimNum, viewId, membInfo.getValue());
            // 可能会有找不到成员的情况
            Set<Long> childMembIds = new HashSet<>();
            if (memb != null) {
                memb.iterate(child -> childMembIds.add(child.getId()));
            }
            result.put(membInfo.getKey(), childMembIds);
        }
        return result;
    }

    /**
     * Loads all members of each dimension's view and keeps only the ids seen in the rows, storing
     * the leaf flag and the long number wrapped in "!"; an existing entry for the same column key
     * is replaced.
     */
    private void initMembLongNumber(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimMemberIds,
                            Map<String, Long> viewIds, DetailMembBillData billData, Map<String, String> keyMapDimNum) {
        Map<String, Map<String, DimMemberInfo>> longNumOfMemb = billData.getLongNumOfDimMemb();
        for (Map.Entry<String, Set<Long>> memberIds : dimMemberIds.entrySet()) {
            Map<String, DimMemberInfo> longNumInfo = new HashMap<>();
            Set<Long> ids = memberIds.getValue();
            String dimNum = keyMapDimNum.get(memberIds.getKey());
            List<Member> members = modelCacheHelper.getMembers(viewIds.get(dimNum), dimNum);
            for (Member member : members) {
                if (ids.contains(member.getId())) {
                    DimMemberInfo memberInfo = new DimMemberInfo(member.isLeaf(), "!" + member.getLongNumber() + "!");
                    longNumInfo.put(member.getId().toString(), memberInfo);
                }
            }
            longNumOfMemb.put(memberIds.getKey(), longNumInfo);
        }
    }

    public void initDetailData(DetailMembBillData billData) {
    }


    public Map<String, Map<String, Set<String>>> initDetailDataGroup(DetailMembBillData billData, List<Object[]> rowDatas, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIds,
                                 BigDecimal unitData, EntryTemplateConfig templateConfig) {
        Map<String, String> keyMapDimNum = templateConfig.selectColumnMapDimNum();
        List<String> dimColumnKeys = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Set<String> notTreeDimColumnKeys = new HashSet<>(templateConfig.getNotTreeDimKeys());
        // 子行数据维度的点都是明细点 //先过滤无效记录
        ApplyTemplateUtils.qFlterNoDetailRecord(rowDatas, keyMapDimNum, modelCacheHelper, viewIds, dimColumnKeys, columnIndex);

        // 基础数据生成时,需要根据单据上单位进行单位转换.
        changeValByUnit(rowDatas, templateConfig.getEntryColumns(), columnIndex, templateConfig.getCurrencyColumnKeys(), unitData);

        // 数据录入
        billData.getAllRowData().addAll(rowDatas);
        // 此集合为明细数据的唯一标识与rowindex的映射集合
        Map<String, RowDataStatus> detailRowStatus = billData.getDetailRowStatus();
        // map第一个String是维度,Long列表是对应维度的memId
        Map<String, Set<Long>> dimMemberIds = new HashMap<>();
        // 分组,后面需要查询的时候直接使用
        Map<String, Map<String, Set<String>>> detailRowMembIds = new HashMap<>();
        // Per-row key of all dimension ids, e.g. ids 11 and 22 give "11,22", the same form
        // getRowDimMembIdStr builds from a member map.
        StringBuilder dimMembIdStr = new StringBuilder();
        int rowCount = 0;
        StringBuilder sb = new StringBuilder();
        Map<String, String> dimsMembIdOnRow = new HashMap<>(16);
        for (Object[] row : rowDatas) {
            // The data type must not be null here; only new and edited detail rows are grouped,
            // while every row gets a status entry.
            Object dataType = row[3];
            // 处理明细数据
            boolean isDetail = dataType.equals(EntityRowDataType.NEW_DETAIL.getNumber())
                    || dataType.equals(EntityRowDataType.EDIT_DETAIL.getNumber());
            for (String key : dimColumnKeys) {
                Long membId = (Long) row[columnIndex.get(key)];
                // 维度对应成员集合---写长编码使用
                dimMembIdStr.append(membId).append(',');
                // Ids of every row type are gathered so long numbers cover all members on the
                // bill.
                Set<Long> ids = dimMemberIds.computeIfAbsent(key, k -> new HashSet<>(16));
                ids.add(membId);

                // Non-tree dimension ids form the group key and tree dimension ids are collected
                // under it; e.g. non-tree ids 5 and 7 with entity 11 give group "5,7" holding
                // {entity: {"11"}}, and rows sharing 5 and 7 add to the same sets.
                if (isDetail) {
                    // 非树字段
                    if (notTreeDimColumnKeys.contains(key)) {
                        sb.append(membId).append(',');
                    } else {
                        // 放到后面加入
                        dimsMembIdOnRow.put(key, membId.toString());
                    }
                }
            }

            if (isDetail) {
                // With no non-tree dimensions the key is empty and all detail rows share one
                // group.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                Map<String, Set<String>> dimsMembIds = detailRowMembIds.computeIfAbsent(sb.toString(), k -> new HashMap<>(16));
                for (Map.Entry<String, String> entry : dimsMembIdOnRow.entrySet()) {
                    Set<String> membIds = dimsMembIds.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
                    membIds.add(entry.getValue());
                }
                // Both buffers are per row and must be reset so the next row's group is not mixed
                // with this one.
                dimsMembIdOnRow.clear();
                // 清空非树维度成员字符串
                sb.setLength(0);
            }

            // dimColumnKeys must not be empty, since charAt on an empty builder throws.
            if (dimMembIdStr.charAt(dimMembIdStr.length() - 1) == ',') {
                dimMembIdStr.deleteCharAt(dimMembIdStr.length() - 1);
            }

            // 放入map 字符串->RowDataStatus映射
            detailRowStatus.put(dimMembIdStr.toString(), new RowDataStatus(isDetail, rowCount++, false));
            dimMembIdStr.setLength(0);
        }
        // 写入各维度成员的长编码信息
        initMembLongNumber(modelCacheHelper, dimMemberIds, viewIds, billData, keyMapDimNum);

        return detailRowMembIds;
    }

    /**
     * Only columns listed as currency are scaled, and each such column needs an index; a row
     * shorter than the index is left unchanged.
     */
    private void changeValByUnit(List<Object[]> rowVals, List<BaseColumn> columns, Map<String, Integer> columnIndex, Set<String> currencyKeys, BigDecimal unitData) {
        if (currencyKeys == null || currencyKeys.isEmpty()) {
            return;
        }
        for (BaseColumn baseColumn : columns) {
            if (currencyKeys.contains(baseColumn.getKey())) {
                int index = columnIndex.get(baseColumn.getKey());

                for (Object[] rowVal : rowVals) {

                    if (index > rowVal.length - 1) {
                        continue;
                    }

                    Object val = rowVal[index];
                    val = changeValByUnit(val, unitData);
                    rowVal[index] = val;
                }
            }
        }
    }

    private Object changeValByUnit(Object oldVal, BigDecimal unit) {

        // 防止字符串乘以系数, 这样不会变为数值
        if (oldVal instanceof BigDecimal) {
            // E.g. a value of 12.5 with a unit of 100 becomes 1250.0.
            oldVal = ((BigDecimal) oldVal).multiply(unit);
        }

        return oldVal;
    }

    /**
     * 判断rowData是否为明细行数据
     *
     * @param rowData rowData
     * @return 是否为明细行数据
     */
    public boolean isDetailRow(Object[] rowData) {
        // Goes through getRowDataType, so a row with no data type counts as a new detail row.
        String dataType = getInstance().getRowDataType(rowData);
        return EntityRowDataType.isDetailData(dataType);
    }


    public String getRowDataType(Object[] rowVal) {
        String dataType = (String) rowVal[3];
        if (dataType == null) {
            dataType = EntityRowDataType.NEW_DETAIL.getNumber();
        }
        return dataType;
    }


    /**
     * A null modify time yields Timestamp(1000), one second after the epoch, so comparisons never
     * see null.
     */
    public Timestamp getModifTime(Object[] rowVal) {
        Timestamp modifTime = (Timestamp) rowVal[7];
        if (modifTime == null) {
            modifTime = new Timestamp(1000);
        }
        return modifTime;
    }

    /**
     * The create time is parsed from its string form, which must follow Timestamp.valueOf's
     * yyyy-mm-dd hh:mm:ss[.f] format or an IllegalArgumentException is thrown; null yields
     * Timestamp(1000).
     */
    public Timestamp getCreateTime(Object[] rowVal) {
        Object time = rowVal[5];
        Timestamp createTime;
        if (time == null) {
            createTime = new Timestamp(1000);
        } else {
            createTime = Timestamp.valueOf(time.toString());
        }
        return createTime;
    }

    /**
     * A row not yet saved has no id and is reported as 0.
     */
    public Long getRowId(Object[] rowVal) {
        Long rowId = (Long) rowVal[0];
        if (rowId == null) {
            rowId = 0L;
        }
        return rowId;
    }

    /**
     * Missing bill numbers become an empty string so callers can compare without null checks.
     */
    public String getBillNumberOnRow(Object[] rowVal) {
        String billNumber = (String) rowVal[2];
        if (billNumber == null) {
            billNumber = "";
        }
        return billNumber;
    }



}
