/*
 * Runs data gathering for a model: it loads the execution schemes, resets the per-run caches, then
 * walks each execution scheme whose date window covers the current time and each of its collection
 * schemes. For each collection scheme that has mixed orgs, it sets up GL query parameters from the
 * leaf accounts of the scheme's account table (queried once per account table per run) and fetches
 * GL rows. It maps those rows to model dimensions, stores them in the middle table and reads back
 * the summed rows. The hand call parameter's application number then decides whether the sums go
 * to BGM, to the EB OLAP space, or nowhere. Thread-local lists in DataGatherCommon are cleared
 * once the gather loop ends, whether it succeeds or fails.
 */
package kd.epm.eb.business.dataGather.service;

import static kd.epm.eb.business.dataGather.service.DataGatherCommon.GL_SUB_MEMBERS;
import static kd.epm.eb.business.dataGather.service.DataGatherCommon.GL_TYPE_KEY;
import static kd.epm.eb.business.dataGather.service.DataGatherCommon.INDEX_LIST;
import static kd.epm.eb.business.dataGather.service.DataGatherCommon.MEMBER_ID_LIST;
import static kd.epm.eb.business.dataGather.service.DataGatherCommon.doLogWithTime;
import static kd.epm.eb.business.dataGather.service.DataGatherCommon.initSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.dataGather.db.DataGatherSum;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherDataSetEntity;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * Singleton whose run state (account cache, model cache, dimension list) lives in instance fields
 * and is replaced at the start of each doDataGatherRun, which runs one at a time in one JVM so
 * that state is not shared between runs.
 */
public class DataGatherRunService {
    private static final Log log = LogFactory.getLog(DataGatherRunService.class);
    
    /**
     * iniGlobleVar replaces this cache at the start of each run. setGlGatherParams fills it
     * lazily, so an account table shared by several collection schemes is queried only once per
     * run.
     */
    private Map<Long,Map<Long,String>>   acctTableAccounts_out ;//Upstream subject database ID and subject information, Map<Long(acctTableId),Map<Long(accountID),String(acctNumber!dc)>>
    
    /**
     * Ordered dimension numbers. cellsTotal uses them as the CellSet columns and
     * getSaveCommandInfo uses them as the save dimensions, so both must see the same list for a
     * save to line up. In BGM mode, doDataGather overwrites this list with each collection
     * scheme's dataset dimensions.
     */
    private List<String> allDimKey;
    private  IModelCacheHelper modelcache;
    
    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation happen once, even under concurrent callers.
     */
    private static class InnerClass{
        private static DataGatherRunService instance = new DataGatherRunService();
    }
    
    public static DataGatherRunService getInstance(){
        return InnerClass.instance;
    }
    
    private DataGatherRunService(){}
    
    /**
     * Only KDBizException reaches the caller unchanged. Any other failure inside doDataGather is
     * logged with its stack and replaced by a message that carries only the request trace id.
     */
    public synchronized void doDataGatherRun(Long  modelID,List<Long> excuteSchemeIds,DataGatherHandCallParam param){

        doLogWithTime(0L,"begin dataGatherRun_begin:"+excuteSchemeIds.toString(),log);
        
        //1.Get the collection scheme information
        List<DataGatherExecuteScheme> excuteSchemeInfos = getExecuteScheme(modelID, excuteSchemeIds, param);
        // An empty scheme list stops the run before any cache is reset or any data is touched.
        if(excuteSchemeInfos == null || excuteSchemeInfos.size() ==0){
            doLogWithTime(0L,"excuteSchemeInfos:null or 0",log);
            throw new KDBizException(ResManager.loadKDString("执行方案为空！"
                    , "DataGatherRunService_0", "epm-eb-business" ));
        }
        doLogWithTime(0L,"excuteSchemeInfos.size:"+excuteSchemeInfos.size(),log);
 
        //2.Initialize global variables
        iniGlobleVar(modelID);
        
        //3.Start data collection
        doLogWithTime(0L,"begin doDataGather: "+excuteSchemeIds.toString(),log);
        try{
            doDataGather(excuteSchemeInfos,param);
        }catch(KDBizException e1){
            throw e1;
        }catch(Exception e){
            // The stack trace goes only to the log, because the user-facing message below shows
            // just the trace id used to find it.
            doLogWithTime(0L,e.getMessage() +Arrays.toString(e.getStackTrace()),log);
            throw new KDBizException(ResManager.loadResFormat( "执行过程出错，请联系管理员查看日志[tranceId:%1]。" 
                    , "DataGatherRunService_0", "epm-eb-business",new Object[]{RequestContext.get().getTraceId()}));
        }finally {
            // These are thread-locals, so they are removed here. Without this, the next task run
            // on the same thread would see this run's values.
            INDEX_LIST.remove();
            MEMBER_ID_LIST.remove();
            GL_TYPE_KEY.remove();
            GL_SUB_MEMBERS.remove();
        }
        
        
        doLogWithTime(0L,"after dataGatherRun_End. "+excuteSchemeIds.toString(),log);
    }
    
    
    private List<DataGatherExecuteScheme> getExecuteScheme (Long modelID,List<Long> excuteSchemeIds,DataGatherHandCallParam param){
        //Without a fetch context, delete the remaining middle table records
        if(GlobalVar.fetch.get() == null){
            // When GlobalVar.fetch holds no value for this thread, any middle-table rows left over
            // for these execution schemes are deleted before the schemes are loaded.
            DataGatherGLMiddleTableService.getInstance().deleteDataFromMiddleTable(excuteSchemeIds);
        }
        doLogWithTime(0L,"begin getDataTransExcuteScheme:"+excuteSchemeIds.toString(),log);
        List<DataGatherExecuteScheme> excuteSchemeInfos = DataGatherExecuteSchemeService.getInstance()
                .getDataTransExcuteScheme(modelID, excuteSchemeIds,param);
 
        return excuteSchemeInfos;
    }
    
    
    /**
     * Must run before doDataGather, because setGlGatherParams, doDataGatherRunSingleCollectScheme
     * and cellsTotal all read these fields. Replacing them keeps accounts and dimensions of an
     * earlier model out of this run.
     */
    private void iniGlobleVar(Long modelID){
        //Reset the account cache, model cache and dimension list for this run
        acctTableAccounts_out = new ConcurrentHashMap<>(initSize);
        modelcache = ModelCacheContext.getOrCreate(modelID);
        allDimKey =  DimensionServiceHelper.getAllDim(modelID);
    }
    
    
    
    private void setGlGatherParams(DataGatherExecuteScheme excuteSchemeInfo,DataGatherCollectScheme collectSchemeInfo){
        //1.Set up subject information
        Map<Long, String> tableAccounts = acctTableAccounts_out.get(collectSchemeInfo.getGlGather().getAccountTableID());
        if(tableAccounts == null){
            tableAccounts = getAcctTableAccounts(collectSchemeInfo.getGlGather().getAccountTableID());
            // putIfAbsent keeps whichever map was stored first. The same key is then read again in
            // doDataGatherRunSingleCollectScheme.
            acctTableAccounts_out.putIfAbsent(collectSchemeInfo.getGlGather().getAccountTableID(), tableAccounts);
        }
        // Only the account ids, the key set, are passed as query parameters. The number!dc values
        // are used later when assembling the GL rows.
        DataGatherGLDATAQueryService.getInstance()
                .setGlGatherAccountParams(collectSchemeInfo.getGlGather(),tableAccounts.keySet());
    
    }
    
    /**
     * Only leaf accounts of the given table are read, sorted by number. Each value is number and
     * dc joined by "!"; for example, id 10 with number 1001 and dc 1 gives 10 -> "1001!1".
     */
    private Map<Long, String> getAcctTableAccounts (Long  acctTableID){
        DynamicObjectCollection dims = QueryServiceHelper.query("bd_accountview",
                "id, number,dc",
                new QFBuilder().add("accounttable","=", acctTableID)
                .and(new QFilter("isleaf", "=", "1")).toArray(),"number");
        
        Map<Long,String> allAccounts = new HashMap<>(initSize);
        
        dims.forEach(e -> allAccounts.put(e.getLong("id"), e.getString("number")+"!"+e.getString("dc")));
        return allAccounts;
    }
    
    /**
     * Returns false when the scheme has no mixed orgs, null or empty, and the caller then skips
     * the whole collection scheme.
     */
    private boolean checkValid(DataGatherCollectScheme collectSchemeInfo){
        //2.3.1 Determine mixture
        Set<String> mixOrgs = collectSchemeInfo.getMixOrgs();
        if(mixOrgs == null || mixOrgs.size() == 0){
            return false;
        }
        
        return true;
    }
    
    
    private void doDataGatherRunSingleCollectScheme(DataGatherExecuteScheme excuteSchemeInfo,DataGatherCollectScheme collectSchemeInfo,
            DataGatherHandCallParam param) {
        String logHead = getLogExcuteSchemeInfo(excuteSchemeInfo,collectSchemeInfo);
        if(!checkValid(collectSchemeInfo)){
            doLogWithTime(0L,"collectSchemeInfo mixOrg is null or 0:"+logHead,log);
            return;
        }
    
        //2.4 Get financial data
        //2.4.1 Query parameters
        doLogWithTime(0L,"begin setGlGatherParams:"+logHead,log);
        setGlGatherParams(excuteSchemeInfo, collectSchemeInfo);
        //2.4.3 Get financial fact table data
        doLogWithTime(0L,"begin getGLDatas:"+logHead,log);
        // Reads the map that setGlGatherParams has just ensured is cached for this account table.
        Map<Long, String> tableAccounts = acctTableAccounts_out.get(collectSchemeInfo.getGlGather().getAccountTableID());
        List<DataGatherMiddleTable> GlDataTableDatas = 
                DataGatherGLDATAQueryService.getInstance().getGLDatasAndAssembly(excuteSchemeInfo,collectSchemeInfo,tableAccounts,param );
        
        doLogWithTime(0L,"begin getOlapCellsByDatas: "+(GlDataTableDatas==null?0:GlDataTableDatas.size()),log);
        //2.5 Process data mapping
        boolean hasValiadData =  DataGatherDoMapping.getInstance().getMappingDims(modelcache,collectSchemeInfo, GlDataTableDatas, allDimKey,param);
        //2.6 Save intermediate data
        doLogWithTime(0L,"begin saveDataToMiddleTable: "+(GlDataTableDatas==null?0:GlDataTableDatas.size()),log);
        // The status written with the rows is "1" when mapping reported valid data, otherwise "2".
        DataGatherGLMiddleTableService.getInstance().saveDataToMiddleTable(excuteSchemeInfo, GlDataTableDatas, hasValiadData?"1":"2");
        
        doLogWithTime(0L, "begin doSaveData: "+ logHead, log);
        // Saving works on the sums loaded back from the middle table, not on GlDataTableDatas
        // directly, so the middle-table write above must finish first.
        doSaveData(logHead,excuteSchemeInfo, collectSchemeInfo);
        
    }
    
    private void doSaveData(String logHead,DataGatherExecuteScheme excuteSchemeInfo,DataGatherCollectScheme collectSchemeInfo){
        //2.7 Summary data
        doLogWithTime(0L, "begin queryTotals: "+ logHead, log);
        List<DataGatherDataSetEntity> entities = queryTotals(excuteSchemeInfo);
        doLogWithTime(0L,"begin cellsTotal: "+(entities==null ?0: entities.size()),log);
        String modelNumber = excuteSchemeInfo.getModelNumber();
        //3.Write to OLAP space
        
        saveToOlap(excuteSchemeInfo, collectSchemeInfo, logHead, entities, modelNumber);
    }
    
    /**
     * Both branches test the hand call parameter. When it is null, checkAppNum returns false for
     * both, and nothing is written to OLAP.
     */
    private void saveToOlap(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo,
            String logHead, List<DataGatherDataSetEntity> entities, String modelNumber) {
        //If BGM is turned on
        if(checkAppNum(excuteSchemeInfo.getHandCallParam(), ApplicationTypeEnum.BGM)){
            doLogWithTime(0L,"begin saveToOlap BGM: "+logHead,log);
            DataGatherPeriodsBGM.getInstance().saveOlapBgm(modelcache, collectSchemeInfo.getDatasetId(),entities);
        }
        //If EB is turned on
        if(checkAppNum(excuteSchemeInfo.getHandCallParam(), ApplicationTypeEnum.EB)){
            CellSet cellTotals = cellsTotal(modelNumber, entities);
            doLogWithTime(0L,"begin save2olap EB"+(cellTotals == null ? 0 : cellTotals.getCount()),log);
            save2olap(modelNumber, cellTotals);
        }
    }
    
    //Query summary data
    private List<DataGatherDataSetEntity> queryTotals(DataGatherExecuteScheme excuteSchemeInfo){
        List<DataGatherDataSetEntity>  list = new ArrayList<>(16);
        // loadSumData fills the passed list in place from the "epm" database route.
        DataGatherSum.getInstance().loadSumData(excuteSchemeInfo,list,DBRoute.of("epm"));
        return list;
        
    }
    
    //Generate the final result of data collection and write back to OLAP data space
    private CellSet cellsTotal(String modelNumber,List<DataGatherDataSetEntity> entities){
        // Returning null here makes save2olap log and skip the save.
        if(entities ==null || entities.size() ==0){
            doLogWithTime(0L,"cellsTotal.dts ==null",log);
            return null;
        }
        doLogWithTime(0L,"cellsTotal entities.count:"+( entities == null? 0: entities.size() ),log);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        
        CellSet cellTotals = new CellSet(allDimKey.toArray(new String[0]),new String[]{measure} );
        cellTotals.setFromQuery(false);
        LinkedHashMap<String,String> ebDimMapSort = null;
        for(DataGatherDataSetEntity row : entities){
            String ebDimStr = row.getEbdim();
            
            // Each row's ebdim is a serialized map of dimension to member. getDimValueByDimOrd
            // turns it into a member array ordered by allDimKey, so it matches the CellSet
            // columns.
            ebDimMapSort = ObjectSerialUtil.parseObject(ebDimStr, LinkedHashMap.class);
            
            cellTotals.set( DataGatherCommon.getDimValueByDimOrd(allDimKey, ebDimMapSort), measure, row.getValue());
        }
        
        // This empties the caller's list, so entities must not be read after cellsTotal returns.
        entities.clear();
        
        doLogWithTime(0L,"cellsTotal cells.count:"+cellTotals.getCount(),log);
        
        return cellTotals;
    }
    
    
    
    private void doDataGather( List<DataGatherExecuteScheme> excuteSchemeInfos,DataGatherHandCallParam param){
        if(excuteSchemeInfos == null || excuteSchemeInfos.size() == 0){
            return;
        }
        for(DataGatherExecuteScheme excuteSchemeInfo:excuteSchemeInfos){
            //1.Determine whether the validity period of the execution scheme meets the conditions
            if(!checkExcuteSchemeOk(excuteSchemeInfo)){
                doLogWithTime(0L,"excuteSchemeInfo is not in valiadData:"+excuteSchemeInfo.getNumber(),log);
                continue;
            }
        
            //Get collection scheme information
            List<DataGatherCollectScheme> collectSchemeInfos = excuteSchemeInfo.getCollectSchemeInfos();
            if(collectSchemeInfos ==null||collectSchemeInfos.size() ==0){
                continue;// execution scheme has no collection scheme
            }
            
            //2.Execute collection
            for(DataGatherCollectScheme collectSchemeInfo:collectSchemeInfos){
                if(checkAppNum(excuteSchemeInfo.getHandCallParam(), ApplicationTypeEnum.BGM)){
                    // The list stays replaced for the rest of the run, because iniGlobleVar runs
                    // only once per doDataGatherRun.
                    allDimKey =  Arrays.asList(modelcache.getDimensionNums(collectSchemeInfo.getDatasetId()));
                }
                doLogWithTime(0L,"begin doDataGatherRunSingleCollectScheme:"+collectSchemeInfo.getNumber(),log);
                doDataGatherRunSingleCollectScheme(excuteSchemeInfo,collectSchemeInfo,param);
            }
        }
        
    }
    
    
    private String getLogExcuteSchemeInfo(DataGatherExecuteScheme excuteScheme,DataGatherCollectScheme collectSchemeInfo){
        // Log prefix in the form id--executionSchemeName--collectionSchemeName.
        return excuteScheme.getID().toString()+"--"+excuteScheme.getName()+"--"+collectSchemeInfo.getName();
    }
    
    //Check the execution plan for validity
    //Execute the scheme valid only when the current time is between the start and end date of the scheme
    private boolean checkExcuteSchemeOk (DataGatherExecuteScheme excuteSchemeInfo){
        
        // Each bound is widened by one day and both comparisons are strict. A scheme starting at
        // midnight of day D and ending at midnight of day E is accepted only while now is after
        // midnight of day D-1 and before midnight of day E+1.
        Date now = TimeServiceHelper.now();
        //Current time is before the end time of the scheme
        if(getDate(excuteSchemeInfo.getEndDate(), 1).after(now) 
            //Current time is after the scheme start time
            && getDate(excuteSchemeInfo.getStartDate(), -1).before(now) ){
            return true;
        }else{
            return false;
        }
    }
    private Date getDate(Date dt,int diff){
        Calendar calendar = Calendar.getInstance();
        // Calendar.setTime reads the date, so start and end dates must not be null. Adding to
        // DAY_OF_MONTH rolls into the next or previous month and year as needed.
        calendar.setTime(dt);
        calendar.add(Calendar.DAY_OF_MONTH, diff);
        return calendar.getTime();
    }
    
    
    private SaveCommandInfo getSaveCommandInfo() 
    {
        SaveCommandInfo olapInfo = new SaveCommandInfo();
        // Fills the save command's trace info with the default id codes. The single money measure
        // below matches the measure that cellsTotal fills.
        ShrekIdCodeUtils.setTraceInfo(olapInfo, ShrekIdCodeUtils.getDefaultIdCodes(null));
        olapInfo.setMeasures(new String[]{ FacTabFieldDefEnum.FIELD_MONEY.getField()} );
        olapInfo.setDimensions(allDimKey.toArray(new String[0]));
        return olapInfo;
    }
    
    //Write to OLAP space
    private void save2olap(String modelNumber,CellSet cells) {
        // Covers both the null returned by cellsTotal for no entities and an empty cell set.
        if (cells == null || cells.getCount() == 0) {
            doLogWithTime(0L, "save2olap cells.count=0", log);
            return;
        }

        doLogWithTime(0L, "save2olap cells.count:" + cells.getCount(), log);
        
        SaveCommandInfo olapInfo = getSaveCommandInfo();

        try {
            doLogWithTime(0L, "begin saveOlapData",  log);
            OlapServiceHelper.saveData(olapInfo, cells,modelNumber,true,false);
        } catch (Exception e) {
            // The OLAP save context is cleared before the exception is rethrown, with the original
            // message wrapped in a KDBizException.
            OlapContext.clearSaveDataContext();
            doLogWithTime(0L, "save2olap err: ", log);
            throw new KDBizException(ResManager.loadResFormat("olap保存失败！%1",
                    "DataGatherRunService_0","epm-eb-business" , e.getMessage()));
        }

    }
    
    /**
     * The application number is compared case-insensitively. The result is false when either
     * argument is null, so a run without a hand call parameter matches no application.
     */
    public static boolean checkAppNum(DataGatherHandCallParam param,ApplicationTypeEnum applicationTypeEnum){
        return param != null && applicationTypeEnum!=null
                &&applicationTypeEnum.getAppnum().equalsIgnoreCase(param.getAppNum());
    }
    
    
}
