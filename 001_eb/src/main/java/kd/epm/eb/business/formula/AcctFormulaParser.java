/*
 * Turns a VBud formula into a BudFormulaConfig with resolved ids. Each parameter is split at its
 * first dot into a prefix and a member number; Model and Cube set the model and dataset, and any
 * other prefix names a dimension. Model and dataset numbers become ids through a per-thread cache
 * over database lookups, and each member is checked against the model cache. Anything that can't
 * be resolved throws KDBizException.
 */
package kd.epm.eb.business.formula;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.formula.AcctFormulaConfig;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class AcctFormulaParser {

    /**
     * Uses the first "(" and first ")" only; e.g. "VBud(Model.M1,Cube.C1)" gives type "VBud" and
     * params ["Model.M1", "Cube.C1"], and text after ")" is ignored.
     */
    public static <T extends AcctFormulaConfig> T parser(String formulaStr) {

        if (StringUtils.isEmpty( formulaStr )) {
            throw new KDBizException(ResManager.loadKDString("公式字符串为空", "AcctFormulaParser_1", "epm-eb-business"));
        }

        int leftBracketIndex = formulaStr.indexOf( "(" );
        int rightBracketIndex = formulaStr.indexOf( ")" );

        if (-1 != leftBracketIndex && -1 != rightBracketIndex) {

            String type = formulaStr.substring( 0, leftBracketIndex );
            String paramStr = formulaStr.substring( leftBracketIndex + 1, rightBracketIndex );
            List<String> params = Arrays.asList( paramStr.split(",") );

            return parser( type, params );
        }

        throw new KDBizException( ResManager.loadResFormat("公式字符串格式错误：%1", "AcctFormulaParser_2", "epm-eb-business",formulaStr) );
    }

    /**
     * Params are processed in order, so a repeated prefix overwrites the earlier value. Model and
     * dataset ids are resolved before members because member lookup uses the model's cache.
     */
    public static <T extends AcctFormulaConfig> T parser(String type, List<String> params) {

        if (!"VBud".equalsIgnoreCase( type )) {
            throw new KDBizException( ResManager.loadResFormat("公式类型错误：%1", "AcctFormulaParser_3", "epm-eb-business",type) );
        }

        BudFormulaConfig formulaConfig = new BudFormulaConfig();
        StringBuilder dimBuilder = new StringBuilder();
        StringBuilder memberBuilder = new StringBuilder();

        for (String param : params) {
            selectNumber( dimBuilder, memberBuilder, param );

            String preSign = dimBuilder.toString();
            String num = memberBuilder.toString();
            // A parameter with no member part, such as "Entity", stores null, which is later
            // accepted only for Entity and BudgetPeriod.
            BasedataPojo pojo = StringUtils.isEmpty( num ) ? null : new BasedataPojo( 0L, null, num );

            if ("Model".equals( preSign )) {
                formulaConfig.setModel( pojo );
            } else if ("Cube".equals( preSign )) {
                formulaConfig.setDataset( pojo );
            } else {
                formulaConfig.getDimMembers().put( preSign, pojo );
            }
        }


        // 获取体系和数据集id, 并判断是否存在

        Long modelId = getIdFromCache( formulaConfig.getModelNum(), null );

        if (IDUtils.isEmptyLong( modelId )) {
            throw new KDBizException( ResManager.loadResFormat("获取体系失败：%1", "AcctFormulaParser_4", "epm-eb-business",formulaConfig.getModelNum()) );
        }

        formulaConfig.getModel().setId( modelId );

        // The dataset number is looked up within the resolved model, so the same number under
        // another model gives a different id.
        Long datasetId = getIdFromCache( formulaConfig.getDatasetNum(), modelId );

        if (IDUtils.isEmptyLong( datasetId )) {
            throw new KDBizException( ResManager.loadResFormat("获取数据集失败：%1", "AcctFormulaParser_5", "epm-eb-business",formulaConfig.getDatasetNum()) );
        }

        formulaConfig.getDataset().setId( datasetId );


        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( modelId );

        // 获取成员ID，判断成员是否存在
        Map<String, BasedataPojo> dimMembers = formulaConfig.getDimMembers();

        for (Map.Entry<String, BasedataPojo> member : dimMembers.entrySet()) {

            String dimNum = member.getKey();

            BasedataPojo membInfo = member.getValue();

            // Entity and BudgetPeriod may be left empty because AcctFormulaExecutor fills them
            // from the request's org and period.
            if (membInfo == null) {
                if (!(SysDimensionEnum.Entity.getNumber().equals( dimNum ) || SysDimensionEnum.BudgetPeriod.getNumber().equals( dimNum ))) {
                    throw new KDBizException( ResManager.loadResFormat("获取维度%1的成员失败：%2", "AcctFormulaParser_6", "epm-eb-business",dimNum, null) );
                }
                continue;
            }

            String membNum = membInfo.getNumber();

            // "@" is kept with id 0 and no existence check; the executor later rejects it.
            if (!"@".equals( membNum )) {
                Member memb = modelCacheHelper.getMember( dimNum, membNum );
                if (memb == null) {
                    throw new KDBizException( ResManager.loadResFormat("获取维度%1的成员失败：%2", "AcctFormulaParser_6", "epm-eb-business",dimNum, membNum) );
                }
                membInfo.setId( memb.getId() );
            }
        }

        return (T) formulaConfig;
    }

    /**
     * Every double quote is dropped and only the first dot splits, so later dots belong to the
     * member: "Account"."A.1" gives dimension Account and member A.1. Both builders are cleared
     * first because the caller reuses them.
     */
    private static void selectNumber(StringBuilder dim, StringBuilder member, String paramStr) {
        dim.setLength( 0 );
        member.setLength( 0 );
        if (!StringUtils.isEmpty( paramStr )) {
            boolean next = false;
            for (int i = 0; i < paramStr.length(); i++) {
                char c = paramStr.charAt( i );
                if (c == '"') {
                    continue;
                }
                if ('.' == c && !next) {
                    next = true;
                    continue;
                }
                if (next) {
                    member.append( c );
                } else {
                    dim.append( c );
                }
            }
        }
        // An empty parameter, or one starting with a dot, leaves the dimension empty and is
        // rejected.
        if (dim.length() == 0) {
            throw new KDBizException( ResManager.loadResFormat("参数格式错误：%1", "AcctFormulaParser_7", "epm-eb-business",paramStr) );
        }
    }

    /**
     * A null modelId means a model lookup by shown number; otherwise the dataset is looked up by
     * number within that model.
     */
    private static Long getIdFromCache(String number, Long modelId) {
        boolean isModel = modelId == null;

        // 在线程缓存中保存编码与ID的映射
        String cacheKey = isModel ? "modelNumMapModelId" : "datasetNumMapDatasetId";
        // Dataset keys carry the model id, e.g. model 5 and dataset C1 give "5_C1", so equal
        // numbers under different models don't collide.
        String numberKey = isModel ? number : (modelId + "_" + number);

        Map<String, Long> cacheId = (Map<String, Long>) ThreadCache.get( cacheKey, () -> new HashMap<>( 16 ) );

        return cacheId.computeIfAbsent( numberKey, key -> {

            Long id;
            if (isModel) {
                id = (Long) CommonServiceHelper.getValueFromDB( "epm_model", "id", "shownumber", new Object[]{number} );
            } else {
                id = (Long) CommonServiceHelper.getValueFromDB( "eb_dataset", "id", "number,model", new Object[]{number, modelId} );
            }

            // A number not found is stored as 0L, so the miss is cached too and not queried again
            // on this thread.
            if (id == null) {
                id = 0L;
            }

            return id;
        } );
    }
}
