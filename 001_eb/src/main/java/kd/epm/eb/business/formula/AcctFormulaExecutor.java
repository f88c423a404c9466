/*
 * Evaluates a batch of VBud account formulas by reading their values from OLAP datasets.
 * executeBud parses each formula through AcctFormulaParser, fills in members the formula leaves
 * out, and groups formulas by dataset under a key made of their member numbers. queryData then
 * runs one query per dataset and gives each returned value to every formula whose key matches the
 * row. Model cache helpers and the org and period existence checks are shared across the batch, so
 * each model is loaded and checked once per call.
 */
package kd.epm.eb.business.formula;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.formula.FormulaParam;
import kd.epm.eb.common.formula.FormulaResult;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

public class AcctFormulaExecutor {

    private static final Log log = LogFactory.getLog( AcctFormulaExecutor.class );


    /**
     * Only the VBud type, compared case-insensitively, is evaluated; any other type yields an
     * empty map without touching the formulas.
     */
    public static Map<String, FormulaResult> executeBatch(Map<String, List<String>> formulaConfigs, FormulaParam formulaParam) {

        if ("VBud".equalsIgnoreCase( formulaParam.getType() )) {
            return executeBud( formulaConfigs, formulaParam );
        }
        return new HashMap<>( 16 );
    }


    /**
     * Keys of formulaConfigs are formula ids and values are their raw parameters; the returned map
     * uses the same ids. A formula that parses but matches no data row gets no entry, so callers
     * must treat a missing key as no value.
     */
    public static Map<String, FormulaResult> executeBud(Map<String, List<String>> formulaConfigs, FormulaParam formulaParam) {


        Map<String, FormulaResult> result = new HashMap<>( formulaConfigs.size() );

        Map<Long, Map<String, Set<String>>> dimMembersOnDataSet = new HashMap<>( 16 );

        Map<Long, IModelCacheHelper> modelCacheHelperMap = new HashMap<>( 16 );

        Map<Long, Long> datasetMapModelId = new HashMap<>( 16 );

        Map<Long, List<Dimension>> dimLists = new HashMap<>( 16 );

        Map<Long, Boolean> orgCheckStatus = new HashMap<>( 16 );
        Map<Long, Boolean> periodCheckStatus = new HashMap<>( 16 );


        // Per dataset, maps the comma-joined member key of a formula to every formula id sharing
        // it, so identical formulas are answered by one row.
        Map<Long, Map<String, List<String>>> formulaInfoOnDataset = new HashMap<>( 16 );

        LogHelper logHelper = new LogHelper( "execAcctFormula", log );

        logHelper.addInfoLog( String.format( "formulaSize:%s,commonParam:%s", formulaConfigs.size(), SerializationUtils.toJsonString( formulaParam ) ) );
        formulaLoop:
        for (Map.Entry<String, List<String>> entry : formulaConfigs.entrySet()) {

            String formulaId = entry.getKey();

            // A null config means parsing failed and parse2Config has already stored the error
            // result.
            BudFormulaConfig formulaConfig = parse2Config( formulaId, entry.getValue(), formulaParam.getType(), result );
            if (null == formulaConfig) {
                continue;
            }

            Long datasetId = formulaConfig.getDataset().getId();
            Long modelId = formulaConfig.getModel().getId();
            datasetMapModelId.put( datasetId, modelId );

            // The dimension list is cached per dataset and the model helper per model, so formulas
            // on the same dataset don't reload them.
            List<Dimension> dimList = dimLists.computeIfAbsent( datasetId, id -> modelCacheHelperMap.computeIfAbsent( modelId, ModelCacheContext::getOrCreate ).getDimensionList( id ) );

            Map<String, BasedataPojo> dimMembers = formulaConfig.getDimMembers();
            Map<String, String> dimMemberNums = new HashMap<>( dimList.size() );

            StringBuilder membNumsB = new StringBuilder(); // 保存公式对应的维度成员，作为key设置

            // Members are appended in dimList order, and the key matches in queryData only if the
            // query row lists its members in this same order.
            for (Dimension dim : dimList) {

                BasedataPojo membInfo = dimMembers.get( dim.getNumber() );

                String dimNum = dim.getNumber();
                // A dimension the formula leaves out gets the request's org for Entity or period
                // for BudgetPeriod when that member exists in the model, otherwise the dimension's
                // none member unless the dimension is preset; the fill is written back into the
                // config.
                if (membInfo == null) {
                    if (SysDimensionEnum.Entity.getNumber().equals( dimNum )
                            && checkMemberExist( orgCheckStatus, modelCacheHelperMap,
                            modelId, dimNum, formulaParam.getOrgNum() )) {
                        membInfo = new BasedataPojo( 0L, null, formulaParam.getOrgNum() );
                    } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals( dimNum )
                            && checkMemberExist( periodCheckStatus, modelCacheHelperMap,
                            modelId, dimNum, formulaParam.getPeriodNum() )) {
                        membInfo = new BasedataPojo( 0L, null, formulaParam.getPeriodNum() );
                    } else if (!dim.isPreset()) {
                        membInfo = new BasedataPojo( 0L, null, dim.getNoneNumber() );
                    }
                    if (membInfo != null) {
                        dimMembers.put( dimNum, membInfo );
                    }
                }

                // A still-missing member, or the "@" placeholder the parser accepts without an id,
                // turns the whole formula into an error and no key is registered for it.
                if (membInfo == null || "@".equals( membInfo.getNumber() )) {
                    result.put( formulaId, FormulaResult.newErrorResult(
                            ResManager.loadResFormat("维度%1的成员不存在", "AcctFormulaExecutor_1", "epm-eb-business", dimNum) ) );
                    continue formulaLoop;
                }

                // For example members O1, P1 and A1 give the key "O1,P1,A1," with a trailing
                // comma, the same shape queryData builds from a row.
                membNumsB.append( membInfo.getNumber() ).append( ',' );
                dimMemberNums.put( dimNum, membInfo.getNumber() );

            }

            Map<String, Set<String>> allDimMembNums = dimMembersOnDataSet.computeIfAbsent( datasetId, key -> new HashMap<>( 16 ) );

            // The query filter is the union of members per dimension, so it can return
            // combinations no formula asked for; such rows are simply not matched.
            dimMemberNums.forEach( (dimNum, memb) -> allDimMembNums.computeIfAbsent( dimNum, key -> new HashSet<>( 16 ) ).add( memb ) );

            Map<String, List<String>> memberNumStrs = formulaInfoOnDataset.computeIfAbsent( datasetId, key -> new HashMap<>( 16 ) );

            List<String> keys = memberNumStrs.computeIfAbsent( membNumsB.toString(), key -> new LinkedList<>() );

            keys.add( formulaId );

        }
        // The caller's map is emptied here and can't be reused after this call.
        formulaConfigs.clear();


        if (LogSignHelper.needLog( "AcctFormulaExecutor", "dimMembersOnDataSet" )) {
            CommonServiceHelper.handleLog( log, "AcctFormulaExecutor-dimMembers", SerializationUtils.toJsonString( dimMembersOnDataSet ) );
        }

        if (LogSignHelper.needLog( "AcctFormulaExecutor", "formulaInfoOnDataset" )) {
            CommonServiceHelper.handleLog( log, "AcctFormulaExecutor-formulaInfo", SerializationUtils.toJsonString( formulaInfoOnDataset ) );
        }

        logHelper.addInfoLog( "parseConfigEnd" );

        queryData( result, dimMembersOnDataSet, formulaInfoOnDataset, datasetMapModelId );

        logHelper.addInfoLog( "queryDataEnd,resultSize:" + result.size() );

        return result;
    }

    /**
     * Returns null on failure after storing an error under formulaId; a KDBizException keeps its
     * own message, while any other exception is logged with the parameters and replaced by a
     * generic parse-error message.
     */
    private static BudFormulaConfig parse2Config(String formulaId, List<String> formulaParams, String type, Map<String, FormulaResult> resultMap) {
        BudFormulaConfig formulaConfig = null;
        try {
            formulaConfig = AcctFormulaParser.parser( type, formulaParams );
        } catch (Exception e) {
            FormulaResult errorResult;
            if (e instanceof KDBizException) {
                errorResult = FormulaResult.newErrorResult( e.getMessage() );
            } else {
                log.error( String.format( "AcctFormulaParserError:%s", SerializationUtils.toJsonString( formulaParams ) ), e );
                errorResult = FormulaResult.newErrorResult( ResManager.loadKDString("公式解析出错", "AcctFormulaExecutor_2", "epm-eb-business") );
            }
            resultMap.put( formulaId, errorResult );
        }
        return formulaConfig;
    }

    /**
     * Runs one OLAP query per dataset with the collected member sets and the dataset's model id.
     * Each row holds the value at index 0 followed by one member number per dimension.
     */
    private static void queryData(Map<String, FormulaResult> formulaResultMap, Map<Long, Map<String, Set<String>>> allDimMembNums, Map<Long, Map<String, List<String>>> formulaInfoOnDataset, Map<Long, Long> datasetModelMap) {

        allDimMembNums.forEach( (datasetId, dimMembNums) -> {

            // 根据数据集，进行查询

            Map<String, List<String>> formulaInfo = formulaInfoOnDataset.get( datasetId );
            if (null == formulaInfo) {
                return;
            }

            try ( BgmdOlapReader olapReader = OlapManager.getInstance().queryReader( new QueryRequest( datasetModelMap.get( datasetId ), datasetId, dimMembNums ) ) ) {

                StringBuilder membNums = new StringBuilder();
                while (olapReader.hasNext()) {
                    // The builder is reused across rows, so it is cleared before each key is
                    // built.
                    membNums.setLength( 0 );

                    Object[] next = olapReader.next();

                    Object val = next[0];

                    for (int i = 1; i < next.length; i++) {
                        membNums.append( next[i] ).append( ',' );
                    }

                    // Removing the entry means a key is answered by its first matching row only;
                    // later rows with the same members are ignored.
                    List<String> formulaIds = formulaInfo.remove( membNums.toString() );

                    if (formulaIds != null) {
                        formulaIds.forEach( key -> formulaResultMap.put( key, new FormulaResult( val ) ) );
                    }

                }
            }

        } );
    }

    /**
     * 检查成员是否存在
     *
     * @param checkStatus
     * @param modelCacheHelperMap
     * @param modelId
     * @param dimNum
     * @param memberNum
     * @return true 成员存在
     */
    private static boolean checkMemberExist(Map<Long, Boolean> checkStatus, Map<Long, IModelCacheHelper> modelCacheHelperMap, Long modelId, String dimNum, String memberNum) {

        // The result is cached per model, not per member: each call site always passes the same
        // request org or period, so one lookup per model and status map is enough.
        return checkStatus.computeIfAbsent( modelId, mId -> {
            IModelCacheHelper modelCacheHelper = modelCacheHelperMap.computeIfAbsent( mId, ModelCacheContext::getOrCreate );
            Member member = modelCacheHelper.getMember( dimNum, memberNum );
            return member != null;
        } );
    }
}
