/*
 * Turns a saved offset entry into OLAP cell coordinates, combines its amounts with the values
 * already stored in the cube, and writes the results back with a restore on failure.
 * convertOlapData loads the entry and produces one map per account and metric; each map holds
 * dimension-to-member pairs plus two synthetic keys for the dataset id and the value.
 * handleOlapData runs next: it queries the current cell for each map, rewrites the value key in
 * place to the combined total, and returns the queried cells grouped by dataset. saveOlap then
 * writes the maps per dataset, and on failure passes those returned cells to rollBackOlapData to
 * put the old values back.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

public class OffsetEntryService {
    private static final Log log = LogFactory.getLog(OffsetEntryService.class);

    /**
     * Synthetic map keys carried alongside the dimension entries; handleOlapData takes them out
     * while querying and puts them back afterwards.
     */
    private static final  String K_DATASETID = "datasetid!";

    private static final  String K_VALUE = "value!";

    /**
     * Singleton created lazily with double-checked locking; volatile makes the fully constructed
     * instance visible to other threads.
     */
    private static volatile OffsetEntryService INSTANCE = null;

    public static OffsetEntryService getInstance(){
        if(INSTANCE==null){
            synchronized (OffsetEntryService.class){
                if(INSTANCE==null){
                    INSTANCE = new OffsetEntryService();
                }
            }
        }
        return INSTANCE;

    }

    private  OffsetEntryService(){
    }

    /**
     *   转换为olap 数据需要的格式 ， 一次转一个 offsetentry 乘以科目个数N，N=（金额（有/无）+数量（有/无））
     */
    public List<Map<String,String>> convertOlapData(Long id, IModelCacheHelper orCreate){

        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(id, "eb_offsetentry");

        // Shared base of dimension members that is copied into every map produced below.
        Map<String, String> map = new HashMap<>(16);
        // 其他字段，根据olap表达式与抵消分录字段的映射关系，把字段tag对应上

        // 版本
        map.put("Version", object.getString("version.number"));
        // 数据类型
        map.put("DataType", object.getString("datatype.number"));
        // 公司
        map.put("Entity", object.getString("offsetorg.number"));
        // 期间
        map.put("BudgetPeriod", object.getString("period.number"));
        // 审计追踪
        map.put("AuditTrail", object.getString("audittrail.number"));
        // 变更类型
        map.put("ChangeType", object.getString("changetype.number"));
        // 币种
        map.put("Currency", object.getString("currency.number"));

        // 内部公司 不需要指定，指定no
        map.put("InternalCompany", "ICNone");

        // 自定义维度赋值
        for (int i = 1; i < 7; i++) {
            // selfdim1 -> dimension
            DynamicObject selfdim = object.getDynamicObject("selfdim" + i);
            // Each of selfdim1 to selfdim6 that is set adds a pair keyed by its own dimension's
            // number, so the key depends on the member chosen.
            if (selfdim != null) {
                map.put(selfdim.getString("dimension.number"), selfdim.getString("number"));
            }
        }

        // A Money map and an Amount map are produced only for the metrics the entry sets; with
        // neither set, the result is empty.
        boolean isMoney = object.getDynamicObject("metric") != null;
        boolean isAmount = object.getDynamicObject("metricqty") != null;

        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");

        // 根据科目分录
        Map<String,List<DynamicObject>> collect = entryentity.stream().collect(Collectors.groupingBy(e -> e.getString("account.number")));
        List<Map<String,String>> list=new ArrayList<>(10);
        // Lines are summed per account number; two lines of account A with amounts 10 and 5 plus
        // one line of B with 7 give Money values 15 and 7, and with both metrics set the list
        // holds four maps.
        for(Map.Entry<String,List<DynamicObject>> entry : collect.entrySet()){
            BigDecimal money = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            Map<String,String> map1=new HashMap<>(map);
            map1.put("Account", entry.getKey());
            List<DynamicObject> values = entry.getValue();
            // The dataset is read from the first line of the group, so all lines of one account
            // are taken to share it.
            Long datasetid = values.get(0).getLong("account.dataset.id");
            map1.put(K_DATASETID,String.valueOf(datasetid));
            // 过滤预置的维度
            List<Dimension> dims = orCreate.getDimensionList(datasetid).stream().filter(d -> !d.isPreset()).collect(Collectors.toList());

            // Non-preset dimensions that the entry did not set get their none member;
            // computeIfAbsent keeps any value already set from the header or the self dimensions.
            dims.forEach(d->{
                map1.computeIfAbsent(d.getNumber(), v -> d.getNoneNumber());
            });

            for (DynamicObject  value : values) {
                money = money.add(value.getBigDecimal("amount"));
                amount = amount.add(value.getBigDecimal("amountqty"));
            }
            // 根据金额和数量，分别取了两笔数据
            if (isMoney) {
                map1.put("Metric", "Money");
                map1.put(K_VALUE, money.toString());
                list.add(map1);
            }
            if (isAmount) {
                // Copied from map1 after Money was set, so Metric and the value are overwritten
                // here; when only the quantity metric exists, map1 is never added and this is the
                // only map for the account.
                Map<String,String> map2 = new HashMap<>(map1);
                map2.put("Metric", "Amount");
                map2.put(K_VALUE, amount.toString());
                list.add(map2);
            }
        }

        return list;
    }


    /**
     *  查询原始值 并将抵消录计算后的数值与源数值进行计算
     * @param isadd  true是反冲 值相减，false 是值相加
     */
    public Map<Long,List<IKDCell>> handleOlapData(List<Map<String,String>> olapData,IModelCacheHelper orCreate, boolean isadd){
        Map<Long,List<IKDCell>> originalData = new HashMap<>(16);
        for(Map<String,String> olapDatum : olapData){
            // The synthetic keys are removed so the map holds only dimension pairs while filters
            // are built; they are put back at the end with the new value.
            String datasetid = olapDatum.remove(K_DATASETID);
            String value = olapDatum.remove(K_VALUE);
            SelectCommandInfo queryInfo = new SelectCommandInfo();
            queryInfo.addDims(orCreate.getDimensionNums(Long.parseLong(datasetid)));
            queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            for(Map.Entry<String,String> e : olapDatum.entrySet()) {
                // Only keys that are dimensions of the dataset become query filters.
                if (queryInfo.getDimensions().contains(e.getKey())) {
                    queryInfo.addFilter(e.getKey(), new String[]{e.getValue()});
                }
            }
            IKDOlapRequest olapRequest = KDOlapRequestUtils.of(orCreate.getModelobj().getId(),Long.parseLong(datasetid),queryInfo,true);
            List<IKDCell> cells = new OlapServiceCaller().get(olapRequest);

            if(cells!=null && cells.size()>0){
                // Only the first returned cell's value is combined, and a null cell value counts
                // as zero.
                BigDecimal getValue = cells.get(0).getValue().getDecimal();
                // All returned cells are kept per dataset as the snapshot that rollBackOlapData
                // writes back later.
                originalData.computeIfAbsent(Long.parseLong(datasetid),v->new ArrayList<>()).addAll(cells);
                if(getValue==null){
                    getValue=BigDecimal.ZERO;
                }
                BigDecimal inputValue = new BigDecimal(value);
                // For example, a stored 100 and an entry value of 15 give 85 when isadd is true
                // and 115 when it is false.
                if(isadd){
                    value = getValue.subtract(inputValue).toString();
                }else{
                    // 回退后原值加上 分录中的值
                    value = getValue.add(inputValue).toString();
                }
            }else{
                // 查不到此单元格的值，就新保存一条出来
                value = isadd ? BigDecimal.ZERO.subtract(new BigDecimal(value)).toString() : new BigDecimal(value).toString();
            }
            // The input map is changed in place, so after this call the caller's list holds totals
            // rather than entry amounts.
            olapDatum.put(K_VALUE, value);
            olapDatum.put(K_DATASETID, datasetid);
        }
        return originalData;
    }

    /**
     *   写入olap数，失败时回退原值
     * @param busmodelid  业务模型id
     */
    public void saveOlap(List<Map<String,String>> olapData,IModelCacheHelper orCreate,Long busmodelid,Map<Long,List<IKDCell>> originalData,String functionName){
        // 按datasetId 分组写入
        Map<String,List<Map<String,String>>> group = olapData.stream().collect(Collectors.groupingBy(d -> d.get(K_DATASETID)));
        Long modelid = orCreate.getModelobj().getId();
        try{
            for(Map.Entry<String,List<Map<String,String>>> entry : group.entrySet()){
                List<Map<String,String>> values = entry.getValue();
                List<IKDCell> cells = new ArrayList<>(values.size());
                long datasetId = Long.parseLong(entry.getKey());

                // Members in each cell follow the dataset's dimension order; a dimension missing
                // from the map gives a null member.
                String[] dimensionNums = orCreate.getDimensionNums(datasetId);

                for(Map<String,String> value : values) {
                    String[] mems = new String[dimensionNums.length];
                    for(int i=0;i<dimensionNums.length;i++){
                        mems[i]=value.get(dimensionNums[i]);
                    }
                    IKDCell cell = KDCell.of(mems);
                    BigDecimal val = new BigDecimal(value.get(K_VALUE));
                    // A zero total is saved as a null value rather than 0; for example 15 minus 15
                    // is saved as null.
                    if(BigDecimal.ZERO.compareTo(val)==0){
                        val=null;
                    }
                    cell.setValue(KDValue.valueOf(val));
                    cells.add(cell);
                }


                IKDOlapRequest olapRequest = KDOlapRequestUtils.of(modelid, busmodelid, datasetId,cells);
                new OlapServiceCaller().save(olapRequest);
            }
        }catch (Exception e){
            // The restore writes every snapshot cell from handleOlapData, including datasets not
            // yet saved, and the original failure is then rethrown wrapped.
            rollBackOlapData(orCreate, busmodelid, originalData, functionName);
            throw new RuntimeException(e);
        }
    }

    /**
     * 回退还原 olap 旧值
     */
    public void rollBackOlapData(IModelCacheHelper orCreate, Long busmodelid, Map<Long,List<IKDCell>> originalDatas,String functionName ){
        long modelid = orCreate.getModelobj().getId();
        try{
            for(Map.Entry<Long,List<IKDCell>> entry : originalDatas.entrySet()){
                Long dataSetId = entry.getKey();
                IKDOlapRequest olapRequest = KDOlapRequestUtils.of(modelid, busmodelid, dataSetId,entry.getValue());
                new OlapServiceCaller().save(olapRequest);
            }
        }catch (Exception e){
            // A failed restore logs the function name and throws, so the caller sees the restore
            // failure instead of the save failure.
            log.error("offset :"+functionName, originalDatas);
            throw new RuntimeException(e);
        }
    }
}
