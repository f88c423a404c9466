/*
 * Exports a data model's records as JSON, or, in re-dimension mode (isRedim), collects the IDs of
 * records that must travel with it. For each main-table form of the export type, dimDataToJson
 * loads the form's rows through doCache and getJsonByTable. LoopFormFields then pulls in the
 * language, multi-basedata and entry tables keyed by those row IDs, and putSecondTableRecord
 * follows second-level tables. In re-dimension mode the rows are not written out: their IDs are
 * merged into baseDataMap, and basedata fields are followed recursively through doRedimFilter into
 * the forms they reference. Every entry point first stores its DataModelExportParam in dmParam,
 * which all later steps read, and the multi-threaded paths share baseDataMap and the query cache
 * across tasks.
 */
package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Part.DataModelThread;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFieldExport;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubExportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds state between calls: the current parameter, the collected IDs and the query cache live on
 * the instance. Results of an earlier call on the same instance stay visible to the next one
 * unless a path replaces the map.
 */
public class DataModelExportJsonService{

    /**
     * Parameter of the current export. It is set by getJsonObject and the reDimFilter paths before
     * any query, and read for the export type, the filters, the model ID and the threading choice.
     */
    protected DataModelExportParam dmParam;
    /**
     * Maps a form ID to the row IDs collected in re-dimension mode. putBaseDataMap fills it,
     * doRedimFilter reads it to skip rows already walked, and reDimFilter returns it as its
     * result.
     */
    protected Map<String, Set<Long>> baseDataMap;

    private static Log log = LogFactory.getLog(DataModelExportJsonService.class);

    /**
     * Maps a table name to a cache key to a query result, and is used by doCache only when
     * multi-threading is on. It is created lazily by iniGlobalParams and never cleared here, so a
     * query with the same table, field and filter IDs hits the database once per instance.
     */
    private ConcurrentHashMap<String, Map<String, JSONArray>> cacheAlreadyQueryDatas;

    //导出业务模型
    public JSONObject getModelJson( DataModelExportParam dmParam ){
        // Plain export with isRedim false: row data, language tables and entries are all written
        // into the returned JSON, keyed by form ID.
        return getJsonObject( dmParam, false );
    }

    /**
     * Creates each shared map only while it is still null. A map built by an earlier call,
     * including a HashMap set by a sequential path, is kept as it is.
     */
    private void iniGlobalParams(){
        if( baseDataMap == null ){
            baseDataMap = new ConcurrentHashMap<>(16);
        }
        if( cacheAlreadyQueryDatas == null ){
            cacheAlreadyQueryDatas = new ConcurrentHashMap<>(16);
        }
    }

    /**
     * Stores the parameter first, because doExportJson and everything below it read dmParam
     * instead of taking it as an argument.
     */
    public JSONObject getJsonObject( DataModelExportParam dmParam, Boolean isRedim ){
        this.dmParam = dmParam;
        return doExportJson( isRedim );
    }

    /**
     * Re-dimension walk on the calling thread. baseDataMap is replaced with a fresh map each time,
     * so IDs from an earlier call are dropped. The JSON built by dimDataToJson is discarded, and
     * only the collected IDs are returned.
     */
    private Map<String, Set<Long>> reDimFilterNoThread( DataModelExportParam dmParam ){

        this.dmParam = dmParam;

        List<String> dimFormIds = DataModelTransEnum.getAllMainTableFormID(
                dmParam.getExportType().getCode() );

        // Filter map keyed by form ID. A form with no entry gets a null filter, and dimDataToJson
        // then returns at once, because re-dimension needs a filter.
        Map<String, Set<Long>> filterMap = dmParam.getFilterMaps();

        baseDataMap = new HashMap<>(16);

        for( String formid : dimFormIds ){

            // With no filter map at all, every form is skipped and the returned map is empty.
            if( filterMap == null || filterMap.size() == 0 ){
                continue;
            }

            String fieldName = DataModelTransEnum.getModelFilterNameByFormId( formid );

            //返回下一级的主子表信息
            dimDataToJson( formid,
                    fieldName,
                    filterMap.get( formid ),
                    true );
        }

        return baseDataMap;
    }

    /**
     * Chooses the threaded or the sequential walk from the parameter. Both return baseDataMap,
     * filled with form ID to collected row IDs.
     */
    public Map<String, Set<Long>> reDimFilter( DataModelExportParam dmParam ){

        if( dmParam.isUseMultiThread() ){
            return this.reDimFilterThread( dmParam );
        }

        return reDimFilterNoThread( dmParam );
    }

    /**
     * Runs one task per main-table form and waits for all of them. A form whose task fails is
     * logged, and the first failure is thrown once all tasks are done.
     */
    private Map<String, Set<Long>> reDimFilterThread( DataModelExportParam dmParam ){
        this.dmParam = dmParam;

        // Unlike the sequential path, existing maps are reused here, so IDs and cached rows from
        // earlier calls on this instance remain.
        this.iniGlobalParams();

        Map<String, Set<Long>> filterMap = dmParam.getFilterMaps();

        List<String> dimFormIds = DataModelTransEnum.getAllMainTableFormID(
                dmParam.getExportType().getCode() );

        ThreadPoolExecutor poolExecutor = DataModelThread.getInstance().createThread();
        poolExecutor.allowCoreThreadTimeOut( true );//核心线程也可以销毁
        ExecutorService es = ThreadLifeCycleManager.wrapExecutorService( poolExecutor );
        // One count per form. Each task counts down in finally, so await returns even when a task
        // fails or skips its form.
        CountDownLatch latch = new CountDownLatch( dimFormIds.size() );
        // Collects task failures across threads; Vector's methods are synchronized, so several
        // tasks can add to it at once.
        Vector<Exception> errors = new Vector<>( 1 );

        for( String formid : dimFormIds ){
            // Each task first sleeps in one-second steps while the pool reports more than eight
            // active threads; the waiting task itself is counted as active.
            es.execute( () -> {
                try{
                    //控制线程池的并发数
                    while( poolExecutor.getActiveCount() > 8 ){
                        TimeUnit.SECONDS.sleep( 1L );
                    }

                    // Checked inside the task, so with no filters each task returns immediately
                    // and only counts down.
                    if( filterMap == null || filterMap.size() == 0 ){
                        return;
                    }

                    String fieldName = DataModelTransEnum.getModelFilterNameByFormId( formid );

                    //返回下一级的主子表信息
                    dimDataToJson( formid,
                            fieldName,
                            filterMap.get( formid ),
                            true );

                }catch( Exception e1 ){
                    log.error( String.format( "export_Form_reDimFilter[%s]_error!", formid ), e1 );
                    // The failure is recorded and the other forms keep running; it surfaces only
                    // after the latch opens.
                    errors.add( e1 );
                }finally{
                    latch.countDown();
                }
            } );
        }
        try{
            // Blocks until every form's task has counted down.
            latch.await();
        }catch( InterruptedException e ){
            log.error( "export_Form_reDimFilter_interrupted!", e );
            // An interrupt ends the wait with a business exception; tasks still running are not
            // cancelled here.
            throw new KDBizException( e, new ErrorCode( "", e.getMessage() ) );
        }
        if( !errors.isEmpty() ){
            // Only the first recorded failure is rethrown, in the order the tasks failed; any
            // others appear only in the log.
            throw new KDBizException( errors.get( 0 ), new ErrorCode( "", errors.get( 0 ).getMessage() ) );
        }
        // Returns the shared map, which the tasks filled through putBaseDataMap.
        return baseDataMap;
    }

    /**
     * Dispatches on the threading flag. dmParam must already be set, as getJsonObject does.
     */
    protected JSONObject doExportJson( Boolean isRedim ){

        if( dmParam.isUseMultiThread() ){
            return doExportJsonThread( isRedim );
        }

        return doExportJsonNoThread( isRedim );
    }

    /**
     * Sequential export. Forms are visited in the order getAllMainTableFormID returns them, and
     * the LinkedHashMap keeps that order in the output.
     */
    private JSONObject doExportJsonNoThread( Boolean isRedim ){

        List<String> dimFormIds = DataModelTransEnum.getAllMainTableFormID(
                dmParam.getExportType().getCode() );

        // Needed only when isRedim is true, where LoopFormFields and doRedimFilter read and write
        // it.
        if( baseDataMap == null ){
            baseDataMap = new HashMap<>(16);
        }

        JSONObject out_jsonData = new JSONObject( new LinkedHashMap<>(3 * DataModelConstant.ARRAYDEFAULTSIZE) );

        for( String formid : dimFormIds ){

            boolean partialFilter = dmParam.getExportType().isPartial();

            // A form is exported when the export is not partial, when a non-empty filter map
            // exists, or when isNeedAllTransForm marks it. A partial export without filters
            // therefore skips every form unless that hook says otherwise.
            if( !(!partialFilter
                    || (dmParam.getFilterMaps() != null && dmParam.getFilterMaps().size() != 0)
                    || isNeedAllTransForm( formid )) ){
                continue;
            }

            // Only partial exports pass the form's filter IDs. A full export passes null, so
            // checkIsEmpty treats the filter as empty and the main-table query falls back to the
            // model condition.
            String fieldName = DataModelTransEnum.getModelFilterNameByFormId(
                    formid );

            //返回下一级的主子表信息
            JSONObject strJson = dimDataToJson( formid,
                    fieldName,
                    partialFilter
                            ? dmParam.getFilterMaps().get( formid ) : null,
                    isRedim );

            // A null result is stored as a null value under the form ID, unlike in the threaded
            // path.
            out_jsonData.put( formid, strJson );
        }

        return out_jsonData;
    }

    /**
     * Threaded variant of doExportJsonNoThread. Forms that yield null are left out rather than
     * stored as null; the first form that fails is thrown once all forms are done.
     */
    private JSONObject doExportJsonThread( Boolean isRedim ){

        // The shared maps must exist before the tasks start, since doCache and putBaseDataMap use
        // them from several threads.
        this.iniGlobalParams();

        JSONObject returns = new JSONObject( new LinkedHashMap<>(3 * DataModelConstant.ARRAYDEFAULTSIZE) );

        List<String> dimFormIds = DataModelTransEnum.getAllMainTableFormID(
                dmParam.getExportType().getCode() );

        // Gathers per-form results from the tasks. ConcurrentHashMap rejects null values, so the
        // null check before put is required.
        ConcurrentHashMap<String, JSONObject> tempJson = new ConcurrentHashMap<>(3 * dimFormIds.size());

        ThreadPoolExecutor poolExecutor = DataModelThread.getInstance().createThread();
        poolExecutor.allowCoreThreadTimeOut( true );//核心线程也可以销毁
        ExecutorService es = ThreadLifeCycleManager.wrapExecutorService( poolExecutor );
        CountDownLatch latch = new CountDownLatch( dimFormIds.size() );
        Vector<Exception> errors = new Vector<>( 1 );

        for( String formid : dimFormIds ){
            es.execute( () -> {
                try{
                    //控制线程池的并发数
                    while( poolExecutor.getActiveCount() > 8 ){
                        TimeUnit.SECONDS.sleep( 1L );
                    }
                    // The skip rules and the filter choice live in doExportJsonSingleForm, so each
                    // task applies them on its own.
                    JSONObject jsonSingleForm = doExportJsonSingleForm( isRedim,
                            formid );

                    if( jsonSingleForm != null ){
                        tempJson.put( formid, jsonSingleForm );
                    }

                }catch( Exception e1 ){
                    log.error( String.format( "export_Form_doExportJson[%s]_error!", formid ), e1 );
                    errors.add( e1 );
                }finally{
                    // Counting down in finally releases the waiting thread even when the form
                    // failed.
                    latch.countDown();
                }
            } );
        }

        try{
            latch.await();
        }catch( InterruptedException e ){
            log.error( "export_Form_doExportJson_interrupted!", e );
            throw new KDBizException( e, new ErrorCode( "", e.getMessage() ) );
        }
        if( !errors.isEmpty() ){
            throw new KDBizException( errors.get( 0 ), new ErrorCode( "", errors.get( 0 ).getMessage() ) );
        }

        // Entries come back in ConcurrentHashMap iteration order, not in the order of dimFormIds.
        // Each entry is removed as it is copied.
        for( Map.Entry<String, JSONObject> entry : tempJson.entrySet() ){
            // Copies each result into the returned object.
            returns.put( entry.getKey(), entry.getValue() );
            tempJson.remove( entry.getKey() );
        }

        return returns;
    }

    /**
     * Per-form step of the threaded export. It returns null for a skipped form and otherwise the
     * form's JSON, using the same filter choice as doExportJsonNoThread.
     */
    protected JSONObject doExportJsonSingleForm( Boolean isRedim,
                                                 String formid ){
        JSONObject strJson;

        boolean partialFilter = dmParam.getExportType().isPartial();

        // A form is skipped only when the export is partial, there is no filter map, and
        // isNeedAllTransForm does not force it.
        if( !(!partialFilter
                || (dmParam.getFilterMaps() != null
                && dmParam.getFilterMaps().size() != 0
        ) || isNeedAllTransForm( formid )) ){
            return null;
        }

        String fieldName = DataModelTransEnum.getModelFilterNameByFormId(
                formid );

        //返回下一级的主子表信息
        strJson = dimDataToJson( formid,
                fieldName,
                partialFilter
                        ? dmParam.getFilterMaps().get( formid ) : null,
                isRedim );
        return strJson;
    }

    /**
     * Hook that returns false here. Because it is protected, a subclass can force a form to be
     * exported, or walked in re-dimension mode, without a filter.
     */
    protected boolean isNeedAllTransForm( String formid ){
        return false;
    }


    //得到过滤数据Set
    protected Set<Long> getFilterSetByJson( String fieldName, JSONArray jsonArr ){
        // Collects one column's values from query rows. The header object that resultSetToJsonArry
        // puts first has a fathertable key and is skipped. For example, rows [header, {FID:"11"},
        // {FID:"12"}] read with "FID" give {11, 12}.
        Set<Long> ids = new HashSet<>(16);
        jsonArr.stream().forEach( obj -> {
            JSONObject js = (JSONObject) obj;
            if( !js.containsKey( "fathertable" ) ){
                Long value = js.getLong( fieldName );
                ids.add( value );
            }
        } );

        return ids;
    }

    /**
     * Returns a form's main-table rows, cached per table and key. The key is the field name alone
     * when there is no filter; otherwise it is the field name, an underscore, and the filter IDs
     * joined by hyphens in the set's iteration order, so "fmodelid" with {5, 7} gives
     * "fmodelid_5-7". The table and field also serve as the header's father table and relation
     * field.
     */
    private JSONArray doCache( String formid,
                               String fieldName,
                               String tableName,
                               Set<Long> filterSet,
                               boolean isRedim ){

        String fieldCacheKey = filterSet != null
                ? String.join( "_", fieldName, String.join( "-", IDUtils.toStringCollection( filterSet ) ) ) : fieldName;

        JSONArray jsonArr = null;
        if( dmParam.isUseMultiThread() ){

            // computeIfAbsent on the concurrent outer map makes all tasks share one inner map per
            // table; the inner map itself is a plain HashMap.
            Map<String, JSONArray> cacheKeyJson = cacheAlreadyQueryDatas.computeIfAbsent( tableName, k -> new HashMap<>(16) );

            jsonArr = cacheKeyJson.get( fieldCacheKey );

            // On a miss the rows are queried and stored, so later forms or recursion steps with
            // the same table and filter reuse them.
            if( jsonArr == null ){
                jsonArr = getJsonByTable( formid,
                        tableName,
                        fieldName,
                        tableName,
                        fieldName,
                        Collections.singleton( dmParam.getModelid() ),
                        filterSet,
                        isRedim );
                cacheKeyJson.put( fieldCacheKey, jsonArr );
            }
        }else{

            // Sequential mode uses DataModelGlobalVar's store, keyed by table and cache key,
            // instead of the instance map.
            jsonArr = DataModelGlobalVar.getJsonArray( tableName, fieldCacheKey );

            if( jsonArr == null ){
                jsonArr = getJsonByTable( formid,
                        tableName,
                        fieldName,
                        tableName,
                        fieldName,
                        Collections.singleton( dmParam.getModelid() ),
                        filterSet,
                        isRedim );
                DataModelGlobalVar.setJsonArray( tableName, fieldCacheKey, jsonArr );
            }
        }
        return jsonArr;
    }

    //单个单据转成json
    protected JSONObject dimDataToJson( String formid,
                                        String fieldName,
                                        Set<Long> filterSet,
                                        boolean isRedim ){

        // Loads one form's rows and its dependent tables. It returns null when the form is skipped
        // or has no rows; otherwise it returns an object keyed by lower-case table or alias name.
        // In re-dimension mode the main rows are not put into that object, and the real result is
        // the IDs added to baseDataMap. A null form ID becomes an empty string so the lookups
        // below receive a string.
        formid = formid == null ? "" : formid;

        //过滤为空
        boolean filterIsEmpty = filterSet == null || filterSet.size() == 0;

        //富维度第一层不能为空
        boolean isReturn = isRedim
                && filterIsEmpty
                && !isNeedAllTransForm( formid );

        // This check also ends a recursive call from doRedimFilter or putSecondTableRecord whose
        // ID set is empty.
        if( isReturn ){//不是特殊导出的固定单据，那么必须有过滤才能导出
            return null;
        }

        //比如，导出五个公式，只选择其中的两个
        if( dmParam.getExportType().isPartial()
                && filterIsEmpty
                && !isNeedAllTransForm( formid ) ){
            // A partial export without IDs for this form leaves the form out.
            return null;
        }

        log.info( "export_Form:" + formid );

        DynamicObject dynamicObject = null;
        try{
            // A new, empty DynamicObject is built only to read the form's metadata (table alias
            // and properties); no data is loaded through it.
            dynamicObject = BusinessDataServiceHelper.newDynamicObject( formid );
        }catch( Exception e ){
            // Any failure to build it is reported as a missing form, and the original exception is
            // not attached.
            throw new KDBizException( formid + " does not exist." );
        }
        String tableName = dynamicObject.getDataEntityType().getAlias();

        // A form without a table alias has no table to query.
        if( null == tableName ){
            return null;
        }

        //富维度不是主数据就不要了
        if( isRedim && !DataModelUtil.isMainTable( tableName ) ){
            return null;
        }

        log.info( StringUtils.join( new String[]{ "export_Form_beginQeryData:",
                formid,
                "_",
                tableName } ) );

        JSONArray jsonArr = doCache( formid,
                fieldName,
                tableName,
                filterSet,
                isRedim );

        // An empty array means the query found no rows. When rows exist, the array holds at least
        // the header, so a form whose rows were all skipped still continues, with an empty ID set.
        if( jsonArr.size() <= 0 ){
            return null;
        }

        JSONObject jsonObject = new JSONObject( new LinkedHashMap<>(DataModelConstant.ARRAYDEFAULTSIZE) );

        // Name of the table's key column; LoopFormFields reads the row IDs from it.
        String FID = DataModelTransEnum.getFIDName( tableName );

        /*
         * 遍历单据字段：多语言、多基础资料、分录、基础资料
         */
        Set<Long> valueSet = LoopFormFields( jsonObject,
                dynamicObject,
                jsonArr,
                FID,
                formid,
                tableName,
                isRedim );

        /*
         * 下挂二级主表的导出
         */
        if( valueSet != null
                && !valueSet.isEmpty() ){
            // Second-level tables are looked up by the IDs just collected, so they are skipped
            // when the form produced none.
            putSecondTableRecord( tableName,
                    valueSet,
                    jsonObject,
                    isRedim );
        }

        log.info( "export_Form:end" + formid );
        return jsonObject;
    }

    //循环FORM单据字段
    protected Set<Long> LoopFormFields( JSONObject jsonObject_out,
                                        DynamicObject dynamicObject,
                                        JSONArray jsonArr,
                                        String fieldName,
                                        String formid,
                                        String tableName,
                                        Boolean isRedim ){

        // The row IDs of this table, read from the key column, feed every dependent query below.
        Set<Long> valueSet = getFilterSetByJson( fieldName, jsonArr );

        if( isRedim ){
            // In re-dimension mode the IDs are recorded before any field is followed, so a
            // reference that cycles back to this form finds them in baseDataMap and stops there.
            putBaseDataMap( formid, valueSet );
        }else{
            jsonObject_out.put( tableName.toLowerCase(), jsonArr );
        }

        DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType().getProperties();
        for( IDataEntityProperty iDataEntityProperty : dataEntityPropertyCollection ){

            // Hook that lets a subclass drop a property before any query is made for it.
            if( isNoNeedQuery( tableName, iDataEntityProperty.getName() ) ){
                continue;
            }

            /* 1.多语言：(只有富维度不用导出多语言，其他的需要)
             */
            if( !isRedim && iDataEntityProperty instanceof DynamicLocaleProperty ){
                // Language tables are written only in plain export.
                putMultiLangeField( formid, tableName, iDataEntityProperty, valueSet, jsonObject_out, isRedim );
            }

            /* 2.多基础资料：
             * 需要存储多基础资料的分录表信息
             */
            if( iDataEntityProperty instanceof MulBasedataProp ){

                if( !isRedim ){
                    putMultiBaseField( formid, tableName, iDataEntityProperty, valueSet, jsonObject_out, isRedim );
                }

                if( isRedim ){
                    // For a multi-basedata field, doRedimFilter finds the referenced IDs by
                    // querying the field's link table.
                    doRedimFilter( iDataEntityProperty, jsonArr, Boolean.TRUE );
                }
            }

            /* 3.子ENTRY:一对多的关系
             */
            if( iDataEntityProperty instanceof EntryProp ){
                // Entry tables are handled in both modes. In re-dimension mode putSubEntryField
                // writes no entry or language rows and follows the basedata fields of entries and
                // sub-entries.
                putSubEntryField( formid, tableName, iDataEntityProperty, valueSet, jsonObject_out, isRedim );
            }

            if( isRedim
                    && iDataEntityProperty instanceof BasedataProp ){
                // For a single basedata field, the referenced IDs are read straight from the
                // field's column in these rows.
                doRedimFilter( iDataEntityProperty, jsonArr, Boolean.FALSE );
            }

        }//end for field loop
        // Returned so dimDataToJson can look up second-level tables by these IDs.
        return valueSet;
    }

    /**
     * Follows one basedata or multi-basedata field to the form it references. It gathers the
     * referenced IDs from the rows, drops those already collected, and recurses into dimDataToJson
     * in re-dimension mode. The field info map supplies tablename, fielddbname and fieldtype.
     */
    private void doRedimFilter( IDataEntityProperty iDataEntityProperty,
                                JSONArray jsonArr,
                                Boolean isMultBaseField ){

        Map<String, String> fieldInfoMap = DataModelMetaDataFields.getInstance()
                .getFieldInfoMap( iDataEntityProperty, isMultBaseField );

        //不是富维度主数据，跳过
        if( fieldInfoMap == null
                || fieldInfoMap.size() == 0 ){
            return;
        }

        // Key column name of the referenced table; it becomes the filter field of the recursive
        // call.
        String filterFieldName = DataModelTransEnum.getFIDName( fieldInfoMap.get( "tablename" ) );

        // For a single basedata field, the referenced ID sits in the field's own column
        // (fielddbname). For a multi-basedata field, the rows are read by the key column name
        // instead, fielddbname names the link table, and the referenced IDs come from the query
        // below.
        String contactFieldName = isMultBaseField
                ? filterFieldName
                : fieldInfoMap.get( "fielddbname" );

        Set<Long> valueSet = getFilterSetByJson( contactFieldName, jsonArr );

        //过滤为空，跳过
        if( CollectionUtils.isEmpty( valueSet ) ){
            return;
        }

        //过滤为空，跳过
        if( valueSet.size() == 1 ){
            // A lone null or 0 ID counts as no reference, so nothing is followed; for example, {0}
            // returns here.
            Long next = valueSet.iterator().next();

            if( next == null || "0".equals( next.toString() ) ){
                return;
            }
        }

        //多基础资料要特殊通过过滤出来
        if( isMultBaseField ){

            // Reads FBASEDATAID from the link table for the rows whose key column is in the
            // collected IDs.
            SqlBuilder sqlWhere = new SqlBuilder();
            sqlWhere.append( " select FBASEDATAID from ", new Object[0] )//
                    .append( fieldInfoMap.get( "fielddbname" ), new Object[0] )//
                    .append( " where ", new Object[0] )//
                    .appendIn( filterFieldName, IDUtils.toLongs( valueSet ).toArray() );

            // The set is reused: it is cleared and refilled with FBASEDATAID values, so from here
            // on it holds referenced IDs rather than the owning rows' IDs. If the link table has
            // no rows, the set stays empty, and the recursive call stops at its empty-filter check
            // unless isNeedAllTransForm forces it.
            valueSet.clear();

            DataSet result = DB.queryDataSet( DMMainSubExportJsonService.class.getName(),
                    BgFormConstant.DBROUTE, sqlWhere );

            try{
                while( result.hasNext() ){
                    Row rowData = result.next();
                    valueSet.add( rowData.getLong( "FBASEDATAID" ) );
                }
            }finally{
                // Closed in finally so the data set is released even when reading fails.
                result.close();
            }
        }

        // Rows of the referenced form that were already collected have been walked, so they are
        // not followed again.
        String refFormId = fieldInfoMap.get( "fieldtype" );
        Set<Long> collected = refFormId == null ? null : this.baseDataMap.get( refFormId );
        if( collected != null ){
            // Example: referenced IDs {3, 4, 5}, with {4} already collected for that form, leave
            // {3, 5}, and only those are walked next.
            valueSet.removeIf( collected::contains );
            if( valueSet.isEmpty() ){
                return;
            }
        }

        // Recurses with the referenced form ID; fieldtype in the field info map holds it. Cyclic
        // references between main tables end because already collected rows are skipped above.
        this.dimDataToJson( fieldInfoMap.get( "fieldtype" ), filterFieldName, valueSet, true );
    }

    /**
     * Merges IDs per form into a set owned by the map, so the caller's set is never stored.
     */
    private void putBaseDataMap( String formId, Set<Long> value ){
        this.baseDataMap.compute( formId, ( key, entrySet ) -> {
            // compute runs the merge per key, and on the ConcurrentHashMap used by the threaded
            // paths it is atomic per key. The synchronized set allows concurrent adds from other
            // tasks.
            Set<Long> merged = entrySet != null ? entrySet : Collections.synchronizedSet( new HashSet<>(16) );
            merged.addAll( value );
            return merged;
        } );
    }

    /**
     * Exports the tables that hang below a main table, each linked to the main row IDs in ids by
     * its relation field. In re-dimension mode each second table is walked as a form of its own.
     * Otherwise its rows, with their language, multi-basedata and entry tables, go into the same
     * JSON object as the main table.
     */
    protected void putSecondTableRecord( String tableName,
                                         Set<Long> ids,
                                         JSONObject out_jsonObject,
                                         boolean isRedim ){
        //下挂子单据表名
        Set<String> secondTableSet = DataModelTransEnum.getSecendTableByMainTable( tableName );

        // A main table with no second-level tables ends here.
        if( secondTableSet == null
                || secondTableSet.size() == 0 ){
            return;
        }

        for( String secondTable : secondTableSet ){

            String ralationField = DataModelTransEnum.getRelationFieldByTableName(
                    secondTable );

            String formid = DataModelTransEnum.getFormIDByTableName( secondTable );

            log.info( StringUtils.join( new String[]{ "export_Form_SecondTable:",
                    formid,
                    "_",
                    secondTable } ) );

            if( isRedim ){
                // Re-dimension walk of the second table, with the main row IDs as its filter set
                // and the relation field as its field name. dimDataToJson returns null here unless
                // the second table is itself a main table.
                this.dimDataToJson( formid, ralationField, ids, true );
            }else{
                // The header records the main table and FID as the father link. For a second table
                // that getWhereCondition treats as non-main, this selects the rows whose relation
                // field is in ids.
                JSONArray jsonArrmulti = getJsonByTable( formid,
                        tableName,
                        "FID",
                        secondTable,
                        ralationField,
                        ids,
                        null,
                        isRedim );
                // Only non-empty results are walked. Their IDs come from the FID column, and
                // LoopFormFields writes them under the second table's lower-case name into the
                // same object.
                if( jsonArrmulti.size() > 0 ){
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(
                            formid );
                    LoopFormFields( out_jsonObject,
                            dynamicObject,
                            jsonArrmulti,
                            "FID",
                            formid,
                            secondTable,
                            isRedim );
                }
            }

            log.info( StringUtils.join( new String[]{ "export_Form_SecondTable_end:",
                    formid,
                    "_",
                    secondTable } ) );
        }

        return;
    }

    /**
     * Loads a table linked by FID, such as a language or multi-basedata table, for the given
     * parent IDs, and stores the result under the table's lower-case alias. The result is stored
     * even when empty, as an empty array without a header. With an empty ids set, the non-main
     * branch of getWhereCondition adds no FID condition.
     */
    private void putJsonObject( String formid,
                                String fatherTableName,
                                String tableLias,
                                Set<Long> ids,
                                JSONObject jsonObject,
                                boolean isRedim ){

        JSONArray jsonArrmulti = getJsonByTable( formid,
                fatherTableName,
                "FID",
                tableLias,
                "FID",
                ids,
                null,
                isRedim );

        jsonObject.put( tableLias.toLowerCase(), jsonArrmulti );
    }

    /**
     * Reads the table named by the language property's item type alias.
     */
    private void putMultiLangeField( String formid,
                                     String fatherTableName,
                                     IDataEntityProperty iDataEntityProperty,
                                     Set<Long> ids,
                                     JSONObject jsonObject,
                                     boolean isRedim ){
        String multialias = ((DynamicLocaleProperty) iDataEntityProperty).getItemType().getAlias();
        putJsonObject( formid, fatherTableName, multialias, ids, jsonObject, isRedim );
    }

    private void putMultiBaseField( String formid,
                                    String fatherTableName,
                                    IDataEntityProperty iDataEntityProperty,
                                    Set<Long> ids,
                                    JSONObject jsonObject,
                                    boolean isRedim ){
        // The link table of a multi-basedata field; a field without an alias is skipped.
        String multialias = ((MulBasedataProp) iDataEntityProperty).getItemType().getAlias();
        if( multialias != null ){
            putJsonObject( formid, fatherTableName, multialias, ids, jsonObject, isRedim );
        }
    }

    /**
     * Exports an entry table linked by FID to the parent IDs, then its language tables and
     * sub-entries, which are linked through the entry key column. In re-dimension mode only
     * basedata references are followed, but sub-entry rows are still put into the object.
     */
    private void putSubEntryField( String formid,
                                   String fatherTableName,
                                   IDataEntityProperty iDataEntityProperty,
                                   Set<Long> ids,
                                   JSONObject jsonObject,
                                   Boolean isRedim ){
        //分录对应的分录表
        String alias = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getAlias();

        // 没有分录表的分录，跳过
        if( StringUtils.isEmpty( alias ) ){
            return;
        }
        // Stays empty when the entry table has neither key column checked below.
        Set<Long> fentryids = new HashSet<>( ids.size() );
        JSONArray jsonArrentry = getJsonByTable( formid,
                fatherTableName,
                "FID",
                alias,
                "FID",
                ids,
                null,
                isRedim );

        if( jsonArrentry.size() <= 0 ){
            return;
        }

        //获取到对应的FentryID
        String fentryIdName = null;
        // The entry key column is FENTRYID, or FENTITYID when present; each is checked in upper
        // and lower case. When both exist, FENTITYID wins because it is checked second.
        List<String> columnNames = DB.getColumnNames( BgFormConstant.DBROUTE, alias );
        if( columnNames.contains( "FENTRYID" ) || columnNames.contains( "fentryid" ) ){
            fentryIdName = "FENTRYID";
            fentryids = getFilterSetByJson( "FENTRYID", jsonArrentry );

        }

        if( columnNames.contains( "FENTITYID" ) || columnNames.contains( "fentityid" ) ){
            fentryIdName = "FENTITYID";
            fentryids = getFilterSetByJson( "FENTITYID", jsonArrentry );
        }

        if( !isRedim ){
            // Entry rows are written only in plain export, under the lower-case alias.
            jsonObject.put( alias.toLowerCase(), jsonArrentry );
        }

        //循环子集分录下的所有分录,可能包含更深层的子分录
        DataEntityPropertyCollection entryCollection = ((EntryProp) iDataEntityProperty).getItemType().getProperties();
        for( IDataEntityProperty entry : entryCollection ){
            //分录的多语言
            if( !isRedim
                    && entry instanceof DynamicLocaleProperty ){

                String entitymultialias = ((DynamicLocaleProperty) entry).getItemType().getAlias();
                if( StringUtils.isNotEmpty( entitymultialias ) ){
                    // Language rows of the entry, matched on the entry key column against the
                    // entry IDs; the header points back at the entry table.
                    JSONArray jsonArrentrymulti = getJsonByTable( formid,
                            alias.toLowerCase(),
                            fentryIdName,
                            entitymultialias,
                            fentryIdName,
                            fentryids,
                            null,
                            isRedim );
                    jsonObject.put( entitymultialias.toLowerCase(), jsonArrentrymulti );
                }

            }

            /**
             * 子分录的子分录
             */
            if( entry instanceof SubEntryProp ){
                Set<Long> fdetailids = new HashSet<>( fentryids.size() );
                String subentryAlias = ((SubEntryProp) entry).getItemType().getAlias();
                // Sub-entry rows are matched on FENTRYID against the entry IDs, whatever the
                // entry's own key column is called.
                JSONArray jsonArrentrySub = getJsonByTable( formid,
                        alias.toLowerCase(),
                        fentryIdName,
                        subentryAlias,
                        "FENTRYID",
                        fentryids,
                        null,
                        isRedim );
                //获取到对应的fdetailid
                jsonArrentrySub.stream().forEach( obj -> {
                    JSONObject js = (JSONObject) obj;
                    Long value = js.getLong( "FDETAILID" );
                    fdetailids.add( value );
                } );

                // Stored under the alias exactly as given, without lower-casing, in both modes.
                jsonObject.put( subentryAlias, jsonArrentrySub );

                DataEntityPropertyCollection subCols = ((SubEntryProp) entry).getItemType().getProperties();
                for( IDataEntityProperty col : subCols ){
                    if( !isRedim
                            && col instanceof DynamicLocaleProperty ){
                        //子分录的多语言
                        String submultialias = ((DynamicLocaleProperty) col).getItemType().getAlias();
                        // Language rows of the sub-entry, matched on FDETAILID against the detail
                        // IDs collected above.
                        JSONArray jsonArrentrySubmulti = getJsonByTable( formid,
                                alias.toLowerCase(),
                                fentryIdName,
                                submultialias,
                                "FDETAILID",
                                fdetailids,
                                null,
                                isRedim );
                        jsonObject.put( submultialias.toLowerCase(), jsonArrentrySubmulti );
                    }
                    //富维度时，子分录的基础资料字段继续导出引用的主数据
                    if( isRedim
                            && col instanceof BasedataProp ){
                        doRedimFilter( col, jsonArrentrySub, Boolean.FALSE );
                    }
                }
            }

            //富维度时，分录的基础资料字段继续导出引用的主数据
            if( isRedim
                    && entry instanceof BasedataProp ){
                doRedimFilter( entry, jsonArrentry, Boolean.FALSE );
            }
        }

    }

    /**
     * First element of every non-empty result array: a header naming the parent table in lower
     * case and the column the rows link to in upper case. Readers tell it apart from data rows by
     * its fathertable key, as getFilterSetByJson does.
     */
    private void putJsonHead( JSONArray array, String fatherTableName, String fatherRelationField ){
        /**
         * 变更原生主子表数据到json数据格式
         * 添加json头，里面添加了，属于哪个主表的字表的哪个字段
         */
        JSONObject jsonObjHead = new JSONObject( new LinkedHashMap<>(3) );
        jsonObjHead.put( "fathertable", fatherTableName.toLowerCase() );
        jsonObjHead.put( "fatherrelationfield", fatherRelationField.toUpperCase() );
        array.add( jsonObjHead );
    }

    /**
     * After the header, turns each remaining row into an object mapping upper-case column names to
     * string values. Because values are strings, IDs are read back through JSONObject.getLong.
     */
    private JSONArray resultSetToJsonArry( String fatherTableName, String fatherRelationField, String table, DataSet result ){
        JSONArray array = new JSONArray();

        putJsonHead( array, fatherTableName, fatherRelationField );

        while( result.hasNext() ){
            /**
             * 输出结果放于json数组中
             */
            JSONObject jsonObj = new JSONObject( new LinkedHashMap<>(16) );
            Row rowData = result.next();
            RowMeta row = result.getRowMeta();

            // 检查数据的合法性
            String checkInfo = DMSpecialFieldExport.getInstance().checkDataIsValid( table, rowData );
            // A non-empty message from the validity check aborts the whole export with that
            // message.
            if( !StringUtils.isEmpty( checkInfo ) ){
                throw new KDBizException( checkInfo );
            }

            // 剔除特殊处理中需要跳过的数据
            if( DMSpecialFieldExport.getInstance().isSkipLine( table, rowData, dmParam ) ){
                // Rows that DMSpecialFieldExport marks for this table and parameter are dropped.
                continue;
            }

            int columnCount = row.getFieldCount();
            int rowDataCount = rowData.size();

            //字段数量与行数据不一致时跳过该行
            if( columnCount != rowDataCount ){
                // A row whose value count differs from the column count is dropped without notice.
                continue;
            }
            for( int i = 0; i < columnCount; i++ ){
                String field = row.getFieldName( i ).toUpperCase();
                String value = rowData.getString( i );
                // Nulls become empty strings, so the output holds no JSON nulls and every column
                // appears in every row.
                value = value == null ? "" : value;
                jsonObj.put( field, value );
            }
            array.add( jsonObj );
        }
        return array;
    }

    /**
     * 执行Sql语句并对查询结果集进行转换返回
     */
    protected JSONArray getJsonByTable( String formId,
                                        String fatherTableName,
                                        String fatherRelationField,
                                        String table,
                                        String whereField,
                                        Set<Long> filterParams,
                                        Set<Long> filterSet,
                                        boolean isRedim ){
        // Selects every column of the table under the given where rules and converts the rows.
        // fatherTableName and fatherRelationField only fill the header, while table, whereField,
        // filterParams and filterSet shape the query through getWhereCondition. When there are no
        // rows, the result is an empty array without a header.
        JSONArray jsonArr = new JSONArray();

        /**
         * 组织Sql
         */
        log.info( StringUtils.join( new String[]{ "export_Form_beginQeryData_sql:",
                formId,
                "_",
                table } ) );

        // Column list read from the database; it serves both as the select list and as the test
        // for which columns exist.
        List<String> columnNames = DB.getColumnNames( BgFormConstant.DBROUTE, table );

        // Upper-cased, comma-joined list; getWhereCondition tests field names against it with a
        // substring check.
        String selectFields = String.join( ",", columnNames ).toUpperCase();

        SqlBuilder sqlWhere = getWhereCondition( formId,
                selectFields,
                table,
                whereField,
                filterParams,
                filterSet,
                isRedim );
        //特殊表追加自己的过滤条件
        String whereStringSpecial = getSpecialFilter( table );
        // The special condition is appended with "and"; this works because the built where clause
        // always starts with "where 1 = 1".
        if( !whereStringSpecial.isEmpty() ){
            sqlWhere.append( " and " + whereStringSpecial, new Object[]{ } );
        }

        SqlBuilder sqlB = new SqlBuilder();

        sqlB.append( "select ", new Object[0] ).append( selectFields, new Object[]{ } )
                .append( " from ", new Object[0] ).append( table, new Object[]{ } ).appendSqlBuilder( sqlWhere );
        // Only an upper-case FLEVEL in the column list triggers ordering by level.
        if( columnNames.contains( "FLEVEL" ) ){
            sqlB.append( " order by flevel ", new Object[]{ } );
        }

        log.info( StringUtils.join( new String[]{ "export_Form_beginQeryData_sql_query:",
                formId,
                "_",
                table } ) );
        DataSet result = DB.queryDataSet( DataModelExportJsonService.class.getName(), BgFormConstant.DBROUTE, sqlB );
        log.info( StringUtils.join( new String[]{ "export_Form_beginQeryData_sql_query_end:",
                formId,
                "_",
                table } ) );

        try{
            // Conversion runs only when at least one row exists; otherwise the empty array created
            // above is returned.
            if( result.hasNext() ){
                log.info( StringUtils.join( new String[]{ "export_Form_beginQeryData_sql_ToJson:",
                        formId,
                        "_",
                        table } ) );

                jsonArr = resultSetToJsonArry( fatherTableName, fatherRelationField, table, result );

                log.info( StringUtils.join( new String[]{ "export_Form_beginQeryData_sql_ToJson_end:",
                        formId,
                        "_",
                        table } ) );
            }
        }finally{
            // Closed in finally so the data set is released even when conversion throws.
            result.close();
        }

        return jsonArr;
    }

    /**
     * Adds the filter IDs as a condition on filterField. An absent or empty set adds nothing, so
     * the query is not narrowed; isRedim is not used here.
     */
    private void doRedimFilter( String formId,
                                String filterField,
                                Set<Long> filterSet,
                                SqlBuilder sqlWhere,
                                boolean isRedim ){

        //用于限定查询到的数据，过滤为空时不加条件
        if( filterSet == null
                || filterSet.size() == 0 ){
            return;
        }

        addWhere2SqlWhere( formId, filterField, filterSet, sqlWhere );

    }

    private SqlBuilder getWhereCondition( String formId,
                                          String selectFields,
                                          String tableName,
                                          String fieldName,
                                          Set<Long> filterParams,
                                          Set<Long> filterSet,
                                          boolean isRedim ){
        //提供Sql的where部分
        SqlBuilder sqlWhere = new SqlBuilder();
        // Every later condition is added as "and ..." after this always-true start.
        sqlWhere.append( " where 1 = 1 ", new Object[0] );


        /**
         * where
         * 情况1. 没有 fieldname && 是主表，则不加过滤条件
         * 情况2. 是主表，按主表的id及模型过滤
         * 情况3. 不是主表，按 fieldname 过滤，表中没有该字段时按 fentityid 过滤
         */

        String fidName = fieldName;

        if( StringUtils.isEmpty( fieldName )
                && DataModelUtil.isMainTable( tableName ) ){
            //情况1
            return sqlWhere;
        }

        // 情况2，主表上下的表使用模型id过滤(fid)
        if( DataModelUtil.isMainTable( tableName ) ){

            fidName = DataModelTransEnum.getFIDName( tableName );

            // A null filter, or one like {0}, counts as empty, so no key condition is added and
            // the model condition below applies.
            boolean empty = checkIsEmpty( formId, filterSet );

            if( !empty ){
                doRedimFilter( formId, fidName, filterSet, sqlWhere, isRedim );
            }

            // 主表的自定义过滤条件
            this.getTableFilter( tableName, sqlWhere );

            //主表特殊性
            String modelFilterName = DataModelTransEnum.getModelFilterNameByTableName( tableName );
            if( empty
                    || modelFilterName.equalsIgnoreCase( fieldName ) ){
                // The model condition compares fieldName with the first value of filterParams; for
                // example, {42} gives "and fmodelid = 42". It is added when the filter was empty
                // or when fieldName is the table's model filter column. With a non-empty filter on
                // another field, only the key IDs and the table filter narrow the query.
                sqlWhere.append(
                        " and " + fieldName + " = " + filterParams.iterator()
                                .next(), new Object[0] );
            }
            return sqlWhere;
        }//end 情况2，主表上下的表使用模型id过滤(fid)

        /**
         *  情况3，处理多条件过滤
         */
        if( filterParams != null
                && filterParams.size() > 1 ){

            // Sets of one value and of several values take the same route, and addWhere2SqlWhere
            // then picks equality or IN. The field is used when its upper-case name occurs in the
            // select list; otherwise rows are matched on fentityid. When filterParams is null or
            // empty, no key condition is added at all.
            if( selectFields.contains( fieldName.toUpperCase() ) ){
                this.addWhere2SqlWhere( formId, fieldName, filterParams, sqlWhere );
                doRedimFilter( formId, fieldName, filterSet, sqlWhere, isRedim );
            }else{
                this.addWhere2SqlWhere( formId, "fentityid", filterParams, sqlWhere );
                doRedimFilter( formId, "fentityid", filterSet, sqlWhere, isRedim );
            }
        }else if( filterParams != null
                && filterParams.size() == 1 ){

            if( selectFields.contains( fieldName.toUpperCase() ) ){
                this.addWhere2SqlWhere( formId, fieldName, filterParams, sqlWhere );
                doRedimFilter( formId, fieldName, filterSet, sqlWhere, isRedim );
            }else{
                this.addWhere2SqlWhere( formId, "fentityid", filterParams, sqlWhere );
                doRedimFilter( formId, "fentityid", filterSet, sqlWhere, isRedim );
            }
        }

        // 表的自定义过滤条件
        this.getTableFilter( tableName, sqlWhere );

        // In re-dimension mode the table's own key column is also limited to the filter IDs.
        if( isRedim ){
            this.getSelectedScopeFilter( formId, tableName, sqlWhere, filterSet );
        }

        return sqlWhere;
    }

    /**
     * True for null, empty, or a single null or 0 ID; for example, {0} is empty and {0, 9} is not.
     */
    private boolean checkIsEmpty( String formId,
                                  Set<Long> filterSet ){

        boolean empty = CollectionUtils.isEmpty( filterSet );

        if( empty ){
            return empty;
        }

        if( filterSet.size() == 1 ){
            Long next = filterSet.iterator().next();

            if( next == null || "0".equals( next.toString() ) ){
                return true;
            }
        }

        return false;
    }

    /**
     * Adds one condition on fieldName: IN for several values, or a quoted equality for one, so {7}
     * gives "and fid = '7'". Nothing is added when the set is null or empty, or when its first
     * element is null.
     */
    private void addWhere2SqlWhere( String formId,
                                    String fieldName,
                                    Set<Long> filterValue,
                                    SqlBuilder sqlWhere ){

        if( filterValue == null
                || filterValue.size() == 0
                || filterValue.iterator().next() == null ){
            return;
        }

        if( filterValue.size() > 1 ){
            sqlWhere.append( " and ", new Object[0] ).appendIn( fieldName, filterValue.toArray() );
        }else{
            sqlWhere.append( " and ", new Object[0] ).append(
                    fieldName + " = '" + filterValue.iterator()
                            .next() + "'", new Object[0] );
        }
    }

    //根据选择范围筛选过滤条件
    private void getSelectedScopeFilter( String formId,
                                         String tableName,
                                         SqlBuilder sqlWhere,
                                         Set<Long> filterSet ){
        // Restricts the table's key column, whose name comes from the lower-cased table name, to
        // the filter IDs.
        if( filterSet == null
                || filterSet.size() == 0 ){
            return;
        }

        if( filterSet == null
                || filterSet.size() == 0 ){
            return;
        }

        String fid = DataModelTransEnum.getFIDName( tableName.toLowerCase() );

        sqlWhere.append( " and ", new Object[0] ).appendIn( fid, filterSet.toArray() );
    }

    //根据表名，得到额外的过滤条件
    protected void getTableFilter( String tableName, SqlBuilder sqlWhere ){
        // Extra condition configured per table in DataModelTransEnum; nothing is added when it is
        // null or empty.
        String filterCondition = DataModelTransEnum.getFilterConditionByTableName( tableName );
        if( filterCondition == null
                || filterCondition.length() == 0 ){
            return;
        }
        sqlWhere.append( " and " + filterCondition, new Object[0] );
    }

    // 特殊表的额外过滤条件
    protected String getSpecialFilter( String table ){
        // Per-table condition from DMSpecialFieldExport, which also receives the export parameter.
        // getJsonByTable calls isEmpty on it, so it must not be null.
        return DMSpecialFieldExport.getInstance().getSpeicalFilterStr( table, dmParam );
    }

    // 判断字段是否不需要查询
    protected boolean isNoNeedQuery( String table, String ormFieldName ){
        // Hook that excludes no field here. Because it is protected, a subclass can drop
        // properties by table and field name before any dependent query runs.
        return false;
    }
}
