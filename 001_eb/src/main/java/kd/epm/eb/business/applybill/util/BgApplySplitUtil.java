/*
 * Manages budget decomposition (split) bills and the split results stored for them. A bill is
 * built in memory from an approval bill, a scheme and a list of decomposers, and its path is its
 * parent's path followed by its own number. Split results are kept in two tables: one head row per
 * bill, template and row, and one detail row per split dimension under that head. Saving compares
 * the incoming rows with the stored ones and queues inserts, updates and deletes. Loading reverses
 * this by first reading the heads and then attaching each head's dimension rows.
 */
package kd.epm.eb.business.applybill.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

public class BgApplySplitUtil {

    /**
     * Single shared instance returned by getInstance. The class holds no fields of its own, so
     * callers share no state through it.
     */
    private static final BgApplySplitUtil instance = new BgApplySplitUtil();


    public static BgApplySplitUtil getInstance() {
        return instance;
    }

    public String serialDecpStepData(DecpStepManager data){

        return null;
    }

    public DecpStepManager deSerialDecpStepData(String dataStr){

        return null;
    }

    /***
     *根据分解方案多行文本属性，获取预算分解单分解流程模板
     * @param decpSchemeId
     * @return
     */
    public DecpStepManager getStepDatasBySchemeId(Long decpSchemeId) {

        // The scheme is read from the cache and its step template is parsed by
        // getStepDatasBySchemeObj.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(decpSchemeId, "eb_decomposescheme");
        return getStepDatasBySchemeObj(dynamicObject);
    }

    /***
     * 根据单据编号获取分解单
     * @param billNumber
     * @return
     */
    public DynamicObject getSplitBillObjByNumber(String billNumber) {
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(new QFilter("billnumber", "=", billNumber));
        // These are the only fields loaded. setSplitBillHead and getSourceBillNumber read from
        // this object, so any field they start to use must also be added to this list.
        String selFields = "year," +
                "moneyunit," +
                "org," +
                "splitorg," +
                "remark," +
                "decomposescheme," +
                "decpstep," +
                "decppath," +
                "decpdata," +
                "isfirststep," +
                "sourcebillid," +
                "bgapplyscheme," +
                "billnumber," +
                "splitstatus," +
                "creater," +
                "createdate," +
                "modifier," +
                "modifydate," +
                "prebillid";
        DynamicObject rowDy = BusinessDataServiceHelper.loadSingleFromCache("eb_bgdecompose",
                selFields, filterList.toArray(new QFilter[filterList.size()]));

        return rowDy;
    }

    /***
     * 创建分解单
     * @param decomposeUsersId
     * @param appBillDy
     * @param bgApplyScheme
     */
    public DynamicObject createBgDecomposeBillNew(String billNumber,String stepNumber, Long deSchemeId, Long bgOrgId, Long decomposeOrgId, List<Long> decomposeUsersId, ApproveBill appBillDy, DynamicObject bgApplyScheme, boolean isFisrtStep, String splitPath) {
        // Builds the bill in memory only and does not save it. The caller must persist the
        // returned object.
        DynamicObject bgDecomposeDy = null;

        bgDecomposeDy = BusinessDataServiceHelper.newDynamicObject("eb_bgdecompose");
        bgDecomposeDy.set("year_id", appBillDy.getYear());
        bgDecomposeDy.set("org_id", bgOrgId);
        bgDecomposeDy.set("splitorg_id", decomposeOrgId);
        // 设置多选执行分解人
        DynamicObjectCollection decomposepersons = bgDecomposeDy.getDynamicObjectCollection("mudecomposeperson");
        // Adds one row to the multi-select decomposer collection for each user id, storing the id
        // in fbasedataid.
        decomposeUsersId.forEach(userId -> {
            DynamicObject userObj = decomposepersons.addNew();
            userObj.set("fbasedataid", userId);
        });
        bgDecomposeDy.set("mudecomposeperson", decomposepersons);
        /**
         * 设置为一些附加信息
         */
        // 设置分解方案
        bgDecomposeDy.set("decomposescheme_id", deSchemeId);
        // 设置备注
        bgDecomposeDy.set("remark", "");
        bgDecomposeDy.set("decpstep", stepNumber);
        bgDecomposeDy.set("isfirststep", isFisrtStep);//是否第一个分解步骤
        bgDecomposeDy.set("model_id", appBillDy.getModel());
        bgDecomposeDy.set("sourcebillid", appBillDy.getId());
        bgDecomposeDy.set("billtype", ApplyBillType.SPLIT.getNumber());
        bgDecomposeDy.set("version_id", appBillDy.getVersion());
        bgDecomposeDy.set("datatype_id", appBillDy.getDatatype());

        // 带入申报方案
        if (bgApplyScheme != null) {
            // The apply scheme is set only when one is given, so a null leaves the field
            // untouched.
            bgDecomposeDy.set("bgapplyscheme", bgApplyScheme);
        }
        Date now = TimeServiceHelper.now();
        // A new bill always starts as not split. Creator and modifier are both the current user,
        // with the same timestamp.
        bgDecomposeDy.set("splitstatus", SplitStatus.NOTSPLIT.getValue());
        bgDecomposeDy.set("creater", UserUtils.getUserId());
        bgDecomposeDy.set("createdate", now);
        bgDecomposeDy.set("modifier", UserUtils.getUserId());
        bgDecomposeDy.set("modifydate", now);

        // The code rule is given the filled-in object, so a generated number is taken only after
        // the other fields are set. A number passed in by the caller is used as it is.
        if (billNumber == null) {
            billNumber = getCodeRuleNum("eb_bgdecompose", bgDecomposeDy);// 按编码规则生成分解单编码
        }
        //父分解单长编码+当前分解单编码
        bgDecomposeDy.set("decppath", splitPath + billNumber);
        bgDecomposeDy.set("billnumber", billNumber);
        return bgDecomposeDy;
    }

    public String getCodeRuleNum(String formId, DynamicObject dy){
        return CodeRuleServiceHelper.getNumber(formId, dy,null);
    }

    /***
     * 根据分解方案对象获取步骤对象
     * @param schemeObj
     * @return
     */
    public DecpStepManager getStepDatasBySchemeObj(DynamicObject schemeObj) {

        // The scheme's rowsdata text holds the step template as JSON and is turned directly into a
        // DecpStepManager.
        String rowdata = schemeObj.getString("rowsdata");
        return SerializationUtils.fromJsonString(rowdata, DecpStepManager.class);
    }

    public void saveBillEditInfo(Long billId,SplitStatus splitStatus){
        // Loads the whole bill, stamps the current user and time, sets the new status, then saves
        // it back.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billId, "eb_bgdecompose");
        dynamicObject.set("modifier",  UserUtils.getUserId());
        dynamicObject.set("modifydate",  new Timestamp(TimeServiceHelper.now().getTime()));
        dynamicObject.set("splitstatus",  splitStatus.getValue());
        SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
    }

    /**
     * Copies the listed head fields of a row into a new object that is serialised as the head
     * row's fsplitdimpart. The per-dimension split rows are not copied because they are stored
     * separately in t_eb_spliteddimrowdata.
     */
    private SplitRowData copySplitedRowData(SplitRowData rowData){
        SplitRowData newRowData = new SplitRowData();
        newRowData.setCurrentSplitDim(rowData.getCurrentSplitDim());
        newRowData.setCurrentFocusSplitDim(rowData.getCurrentSplitDim());
        newRowData.setSubData(rowData.getSubData());
        newRowData.setNotDetailDimColumn(rowData.getNotDetailDimColumn());
        newRowData.setFinishSplit(rowData.isFinishSplit());
        newRowData.setSplitedData(rowData.getSplitedData());
        return newRowData;
    }

    /***
     * 查询已经分解的数据
     * @param splitBillIds
     * @param tempIdMapEntryKey
     * @return
     */
    public Map<Long,Map<String, Map<Long, SplitRowData>>> querySplitedRowDatas(List<Long> splitBillIds,Map<Long,String> tempIdMapEntryKey){
        // Result is nested as bill id, then entry key, then split row id, then row data.
        Map<Long,Map<String, Map<Long, SplitRowData>>> result = new HashMap<>(16);
        // The IN list gets one placeholder per bill id, and the ids are passed as parameters.
        String querySql = "select fid,fsplitbillid,ftemplateid,fsplitdimpart,fsplitrowid from t_eb_splitedrowdata " +
                " where fsplitbillid in("+ SqlBatchUtils.getBatchParamsSql(splitBillIds.size()) + ")";
        // Remembers, for each head fid, where its row data sits in the result so that the second
        // query can attach dimension rows to it.
        Map<Long,SplitBillRowMap> fidMapRow = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("querySplitedRowDatas", new DBRoute("epm"), querySql,splitBillIds.toArray())){
            Row row;
            while(dataSet.hasNext()){
                row = dataSet.next();
                Long tempId = row.getLong("ftemplateid");
                String entryKey = tempIdMapEntryKey.get(tempId);
                Long splitBillId = row.getLong("fsplitbillid");
                // The bill's map is created before the entry key check. A bill whose templates are
                // all unmapped therefore still appears in the result, but with an empty map.
                Map<String, Map<Long, SplitRowData>> allSplitRecord = result.computeIfAbsent(splitBillId,(key)->new HashMap<>(16));
                // Rows whose template id has no entry key are skipped and never reach fidMapRow,
                // so their dimension rows are not loaded.
                if(entryKey!=null){
                    Map<Long, SplitRowData> splitRowDataMap = allSplitRecord.computeIfAbsent(entryKey,(key)->new HashMap<>(16));
                    Long rowId = row.getLong("fsplitrowid");
                    String splitDimPart = row.getString("fsplitdimpart");
                    SplitRowData splitRowData = SerializationUtils.fromJsonString(splitDimPart, SplitRowData.class);
                    splitRowDataMap.put(rowId,splitRowData);
                    fidMapRow.put(row.getLong("fid"),new SplitBillRowMap(rowId,splitBillId,entryKey));
                }
            }
        }
        // The second query runs only when at least one head row was kept, so it never receives an
        // empty IN list.
        if(fidMapRow.size()>0){
            querySql = "select fid,fsplitdimcol,fmodifiedrows from t_eb_spliteddimrowdata " +
                    " where fid in("+ SqlBatchUtils.getBatchParamsSql(fidMapRow.size()) + ")";
            try (DataSet dataSet = DB.queryDataSet("querySplitedDimRowDatas", new DBRoute("epm"), querySql,fidMapRow.keySet().toArray())){
                Row row;
                while(dataSet.hasNext()){
                    row = dataSet.next();
                    Long fid = row.getLong("fid");
                    SplitBillRowMap entryMapRowId = fidMapRow.get(fid);
                    Long rowId = entryMapRowId.getRowId();
                    String entryKey = entryMapRowId.getEntryKey();
                    Long splitBillId = entryMapRowId.getBillId();
                    // This chain of lookups always finds the row, because fidMapRow only holds
                    // heads that were put into result with a non-null entry key.
                    SplitRowData rowData = result.get(splitBillId).get(entryKey).get(rowId);

                    String spiltDimCol = row.getString("fsplitdimcol");
                    String modifiedRows = row.getString("fmodifiedrows");
                    ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
                    Map<Long, SplitedDataInfo> splitedDataInfoMap;
                    try {
                        // fmodifiedrows holds JSON that maps row ids to split data. Each dimension
                        // column adds one map to the row's split rows. Any parse error is rethrown
                        // as a KDBizException carrying the original message.
                        splitedDataInfoMap = objectMapper.readValue(modifiedRows, new TypeReference<Map<Long,SplitedDataInfo>>(){});
                        rowData.getSplitedRows().put(spiltDimCol,splitedDataInfoMap);
                    } catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        return result;
    }


    /***
     * 查询已经分解的数据
     * @param splitBillId
     * @param tempIdMapEntryKey
     * @return
     */
    public Map<String, Map<Long, SplitRowData>> querySplitedRowDatas(Long splitBillId,Map<Long,String> tempIdMapEntryKey){
        // Single-bill form of the batch query. It returns an empty map rather than null when the
        // bill has no stored rows.
        Map<Long,Map<String, Map<Long, SplitRowData>>> allSplitBillData = querySplitedRowDatas(Collections.singletonList(splitBillId), tempIdMapEntryKey);
        Map<String, Map<Long, SplitRowData>> result = allSplitBillData.get(splitBillId);
        if(result==null){
            result = new HashMap<>(1);
        }
        return result;
    }

    /**
     * Holds the location of one head row in the result map, namely bill id, entry key and split
     * row id, and is keyed by the head's fid.
     */
    private static class SplitBillRowMap{

        private Long rowId;
        private Long billId;
        private String entryKey;

        public SplitBillRowMap(Long rowId, Long billId, String entryKey) {
            this.rowId = rowId;
            this.billId = billId;
            this.entryKey = entryKey;
        }

        public Long getRowId() {
            return rowId;
        }

        public String getEntryKey() {
            return entryKey;
        }

        public Long getBillId() {
            return billId;
        }

    }

    /***
     * 保存分解结果
     * @param splitBillId
     * @param templateId
     * @param preSplitRowInfo
     * @param toSaveDataSign
     */
    public void saveSplitedRowDatas(Long splitBillId, Long templateId, Map<Long, SplitRowData> preSplitRowInfo,Map<Long,Set<String>> toSaveDataSign){
        // Right join so that a head row with no dimension rows still comes back, with a null split
        // dimension.
        String querySql = "select A.fentryid as entryid,B.fid as fid,A.fsplitdimcol as splitdim,B.fsplitrowid as fsplitrowid from t_eb_spliteddimrowdata A" +
                " right join t_eb_splitedrowdata B" +
                " on A.fid = B.fid where B.fsplitbillid = ? and B.ftemplateid = ?";
        // Key is "billId,templateId,rowId", for example bill 10, template 20, row 5 gives
        // "10,20,5". The value pairs the head fid with a map from each split dimension to its
        // detail entry id.
        Map<String,Pair<Long,Map<String,Long>>> existRowInfo = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("", new DBRoute("epm"), querySql, new Object[]{splitBillId, templateId})){
            // One builder is reused for every row and cleared at the end of each pass.
            StringBuilder sb = new StringBuilder();
            String preSign = splitBillId + "," + templateId +",";
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                sb.append(preSign).append(row.getString("fsplitrowid"));
                // Joined rows repeat the head, so only the first row for a key creates the pair,
                // and later rows just add their dimension to it.
                Pair<Long, Map<String, Long>> mapPair = existRowInfo.computeIfAbsent(sb.toString(), (key) -> new Pair<>(row.getLong("fid"), new HashMap<>(16)));
                String splitDim = row.getString("splitdim");
                // A null dimension comes from a head with no detail rows. Such a head is kept with
                // an empty dimension map.
                if(splitDim!=null){
                    Long fentryId = row.getLong("entryid");
                    mapPair.p2.put(splitDim,fentryId);
                }
                sb.setLength(0);
            }
        }
        String topSign = splitBillId + "," + templateId +",";
        List<Object[]> insertHeadDatas = new ArrayList<>(16);//fid,fsplitbillid,ftemplateid,fsplitrowid,fsplitdimpart
        List<Object[]> updateHeadDatas = new ArrayList<>(16);//fsplitdimpart = ?
        List<Object[]> insertEntryDatas = new ArrayList<>(16);///fid,fentryid,fsplitdimcol,fmodifiedrows
        List<Object[]> updateEntryDatas = new ArrayList<>(16);////fmodifiedrows
        List<Long> toDelEntryRow = new ArrayList<>(16);
        preSplitRowInfo.forEach((rowId,splitRowData)->{
            // Names of the changed dimensions for this row. When this is null, no dimension row is
            // inserted or updated for the row, though deletions still happen.
            Set<String> changedSplitDims = toSaveDataSign.get(rowId);
            String rowSign = topSign + rowId;
            Pair<Long, Map<String, Long>> mapPair = existRowInfo.get(rowSign);
            // No stored head for this row, so a new head is queued with a fresh id. Its empty
            // dimension map makes every changed dimension an insert.
            if(mapPair==null){
                Long id = GlobalIdUtil.genGlobalLongId();
                // fid,fsplitbillid,ftemplateid,fsplitrowid,fsplitdimpart
                insertHeadDatas.add(new Object[]{id,splitBillId,templateId,rowId, SerializationUtils.toJsonString(copySplitedRowData(splitRowData))});
                mapPair = new Pair<>(id,new HashMap<>(16));
            }
            // Starts as a copy of the stored dimensions. Each dimension present in the new data is
            // then removed, so whatever is left has been dropped from the row.
            Set<String> existDims = new HashSet<>(mapPair.p2.keySet());
            boolean hasNewOtherDimChange = false;
            for(Map.Entry<String,Map<Long, SplitedDataInfo>> entry : splitRowData.getSplitedRows().entrySet()){
                String splitDimCol = entry.getKey();
                Long fentryId = mapPair.p2.get(splitDimCol);
                // Only dimensions listed as changed are written. An existing entry is updated in
                // place, while a missing one is inserted under the head fid.
                if(changedSplitDims!=null && changedSplitDims.contains(splitDimCol)){
                    if(fentryId!=null){
                        updateEntryDatas.add(new Object[]{SerializationUtils.toJsonString(entry.getValue()),fentryId});
                    }else{
                        hasNewOtherDimChange = true;
                        //fid,fentryid,fsplitdimcol,fmodifiedrows
                        insertEntryDatas.add(new Object[]{mapPair.p1,GlobalIdUtil.genGlobalLongId(),splitDimCol, SerializationUtils.toJsonString(entry.getValue())});
                    }
                }
                existDims.remove(splitDimCol);
            }
            boolean hasRollback = false;
            //存在回退到未分解维度的场景
            if(existDims.size()>0){
                hasRollback = true;
                for(String dimKey : existDims){
                    Long fentryId = mapPair.p2.get(dimKey);
                    toDelEntryRow.add(fentryId);
                }
            }
            // An existing head is rewritten only when the row is marked with "preRowChangeSign", a
            // dimension was rolled back, or a new dimension row was added. A head inserted in this
            // call already holds the current JSON, so it is not rewritten.
            if(existRowInfo.containsKey(rowSign)&&(changedSplitDims!=null&&changedSplitDims.contains("preRowChangeSign")||hasRollback||hasNewOtherDimChange)){
                updateHeadDatas.add(new Object[]{SerializationUtils.toJsonString(copySplitedRowData(splitRowData)),mapPair.p1});
            }
        });
        // Heads are written before detail rows, because new detail rows carry the fid of a head
        // that may be inserted in this same call.
        if(insertHeadDatas.size()>0){
            String insertSql = "insert into t_eb_splitedrowdata(fid,fsplitbillid,ftemplateid,fsplitrowid,fsplitdimpart) values(?,?,?,?,?)";
            DB.executeBatch(new DBRoute("epm"),insertSql,insertHeadDatas);
        }
        if(updateHeadDatas.size()>0){
            String updateSql = "update t_eb_splitedrowdata set fsplitdimpart = ? where fid = ?";
            DB.executeBatch(new DBRoute("epm"),updateSql,updateHeadDatas);
        }
        // Rolled-back dimension rows are deleted in a single statement, with one placeholder per
        // entry id.
        if(toDelEntryRow.size()>0){
            String delSql = "delete from t_eb_spliteddimrowdata where fentryid in ("+SqlBatchUtils.getBatchParamsSql(toDelEntryRow.size())+")";
            DB.execute(new DBRoute("epm"),delSql,toDelEntryRow.toArray());
        }
        if(insertEntryDatas.size()>0){
            String insertSql = "insert into t_eb_spliteddimrowdata(fid,fentryid,fsplitdimcol,fmodifiedrows) values(?,?,?,?)";
            DB.executeBatch(new DBRoute("epm"),insertSql,insertEntryDatas);
        }
        if(updateEntryDatas.size()>0){
            String updateSql = "update t_eb_spliteddimrowdata set fmodifiedrows = ? where fentryid = ?";
            DB.executeBatch(new DBRoute("epm"),updateSql,updateEntryDatas);
        }
    }

    /***
     * 获取所有的下游分解单
     * @param modelId
     * @param longNumber
     * @return
     */
    public Set<String> getAllChildBillNumbers(Long modelId,String longNumber){
        Set<String> result = new HashSet<>(16);
        QFBuilder qb = new QFBuilder("model","=",modelId);
        // Matches paths that extend the given path after a "!" separator. For example, "D1!D2"
        // matches "D1!D2!D3" but not "D1!D20", and the bill itself is not matched.
        qb.add("decppath","like",longNumber+"!%");
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_bgdecompose", "billnumber", qb.toArrays());
        // Returns the bill numbers only, with duplicates removed, and limited to the given model.
        objects.forEach((obj)->result.add(obj.getString("billnumber")));
        return result;
    }

    /***
     * 设置表头
     * @param dataModel
     * @param splitBillObj
     */
    public void setSplitBillHead(IDataModel dataModel,DynamicObject splitBillObj){
        // Fills the form header from a bill that was loaded with getSplitBillObjByNumber's field
        // list.
        dataModel.setValue("billnumber", splitBillObj.getString("billnumber"));//单据编号
        dataModel.setValue("year", splitBillObj.get("year"));// 填报年度
        dataModel.setValue("budgetorg", splitBillObj.get("org"));//预算组织
        dataModel.setValue("splitorg", splitBillObj.get("splitorg"));//被分解组织
        dataModel.setValue("creater", splitBillObj.get("creater"));//制单人
        dataModel.setValue("createdate", splitBillObj.get("createdate"));//制单时间
        dataModel.setValue("modifier", splitBillObj.get("modifier"));//最后修改人
        dataModel.setValue("modifydate", splitBillObj.get("modifydate"));//最后修改时间
        dataModel.setValue("remark", splitBillObj.getString("remark"));//备注

        // The source number depends on whether the bill is the first step, as worked out below.
        dataModel.setValue("sourceBillNumber", getSourceBillNumber(splitBillObj));
    }

    /**
     * A first-step bill points to a central approval bill, whose billno is returned. A later step
     * points to the previous split bill, whose billnumber is returned. Either branch returns null
     * when the referenced bill is not found.
     */
    private String getSourceBillNumber(DynamicObject splitBillObj) {
        String sourceBillId = splitBillObj.getString("sourcebillid");
        String preBillId = splitBillObj.getString("prebillid");

        Boolean isFirstStep = splitBillObj.getBoolean("isfirststep");
        if (isFirstStep) {
            DynamicObject approveBillObject = QueryServiceHelper.queryOne("eb_centralappbill", "billno", new QFilter("id", "=", IDUtils.toLong(sourceBillId)).toArray());
            if (approveBillObject == null) {
                return null;
            }
            return approveBillObject.getString("billno");
        } else {
            //上一级分解单的编码
            DynamicObject splitBillObject= QueryServiceHelper.queryOne("eb_bgdecompose", "billnumber", new QFilter("id", "=", IDUtils.toLong(preBillId)).toArray());
            if(splitBillObject==null){
                return null;
            }
            return splitBillObject.getString("billnumber");
        }
    }

    /**
     * Gathers the numbers of the bills about to be created, with duplicates removed, and checks
     * whether any of them already exists in the same model.
     */
    public String checkCreateBillsRepeat(List<DynamicObject> decomposeBills,Long modelId){
        Set<String> numbers = new HashSet<>(16);
        decomposeBills.forEach((e)->numbers.add(e.getString("billnumber")));
        QFilter qFilter = new QFilter("billnumber", "in",numbers);
        qFilter.and("model","=", modelId);
        if(NumberCheckUtils.checkNumberExist("eb_bgdecompose",new QFilter[]{qFilter},null)){
            // The error message lists every generated number, not just the ones that clash.
            return ResManager.loadResFormat("自动生成分解单失败，生成的分解单%1中编码已存在，请重新生成。", "BgApplySplitUtil_0",
                    "epm-eb-business", new Object[]{numbers});
        }
        return null;//校验成功不需要返回错误消息
    }
}
