/*
 * Loads budget figures from a JSON request into the model's cube through the Shrek save API, and
 * lists the model's dimensions. Both sync methods resolve the model through SyncCommonService,
 * take the model-wide dimension list from the cache, and open one IShrekSave for the whole
 * request. They add one member array and value per row: syncData opens the saver with saveData and
 * a Dataset, and syncActualData opens it with saveDataByIncrement. Row errors are collected and
 * returned, while an exception that escapes the row loop, or one from opening or closing the
 * saver, aborts the call with KDBizException. Scenario and process are never read from the input:
 * getMemberMeta fills them with fixed members and getDimensionInfo hides them.
 */
package kd.epm.eb.business.apiservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.apiservice.entity.DimensionResponse;
import kd.epm.eb.business.apiservice.entity.SyncDataRequest;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.LogStats;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <li>Description: 预算数同步服务
 */
public class SyncBudgetDataService {

    private static class InnerClass {
        private static SyncBudgetDataService instance = new SyncBudgetDataService();
    }

    /**
     * 获取唯一实例
     *
     * @return
     */
    public static SyncBudgetDataService getInstance() {
        return SyncBudgetDataService.InnerClass.instance;
    }

    /**
     * 禁止多实例
     */
    private SyncBudgetDataService() {

    }

    private static final Log log = LogFactory.getLog(SyncBudgetDataService.class);
    /**
     * Dimensions hidden from getDimensionInfo; getMemberMeta supplies their members itself, so
     * callers need not send them.
     */
    private static String[] ignoreDim = {SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Process.getNumber()};

    /**
     * 数据同步
     *
     * @param json
     * @return 错误信息集合; 空集合表示数据同步成功; 当不为空的时候，表示数据同步失败，该集合数据就是错误数据里面
     */
    public List syncData(String json) {

        List errList = new ArrayList(10);
        log.info("param:" + json);
        SyncDataRequest request = JSON.parseObject(json, SyncDataRequest.class);
        if (request.getDatas().isEmpty()) {
            log.warn("同步数据为空");
            return errList;
        }
        log.info("data_size:" + request.getDatas().size());
        // Timing log for the whole call, written in the finally block whether the call returns or
        // throws.
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-syncData");
        stats.addInfo("data_size:" + request.getDatas().size());
        //体系对象
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // This is the model's full dimension list, not one dataset's; its order fixes the member
        // order of every added row.
        List<Dimension> dimensions = modelCache.getDimensionList();

        Dataset dataset = new Dataset(modelId,request.getModelNumber());
        // The saver stays open across all rows and is closed when the block ends. An exception
        // from opening or closing it lands in the outer catch.
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(modelCache.getModelobj(), dataset, modelCache.getDimensionNums(), ShrekIdCodeUtils.getDefaultIdCodes(stats));) {
            for (Map<String, String> data : request.getDatas()) {
                try {
                    String[] memberMeta = getMemberMeta(modelCache, dimensions, data);
                    BigDecimal value = new BigDecimal(data.get("value"));
                    // A row that fails before this add is recorded and skipped; the loop goes on
                    // with the next row.
                    shrekOlapSave.add(memberMeta, value);
                } catch (Exception e) {
                    log.error(e);
                    // ImmutableMap.of rejects null, so an exception with no message is reported
                    // by its description instead.
                    errList.add(ImmutableMap.of("errData", data, "errMsg", e.getMessage() != null ? e.getMessage() : e.toString()));
                }
            }
        }catch (Exception e){
            // Rethrowing drops errList, so the caller gets only this exception and not the row
            // errors collected so far.
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("数据保存异常。%1", "SyncBudgetDataService_03", "epm-eb-business", e.getMessage()));
        }finally {
            stats.addInfo("end-syncData");
            log.info(stats.toString());
        }
        return errList;
    }

    /**
     * 数据同步(实际值)
     *
     * @param json
     * @return 错误信息集合; 空集合表示数据同步成功; 当不为空的时候，表示数据同步失败，该集合数据就是错误数据里面
     */
    public List syncActualData(String json) {

        // Same flow as syncData, except that the saver comes from saveDataByIncrement, which takes
        // no Dataset argument.
        List errList = new ArrayList(10);
        log.info("param:" + json);
        SyncDataRequest request = JSON.parseObject(json, SyncDataRequest.class);
        if (request.getDatas().isEmpty()) {
            log.warn("同步数据为空");
            return errList;
        }
        log.info("data_size:" + request.getDatas().size());
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-syncActualData");
        stats.addInfo("data_size:" + request.getDatas().size());
        //体系对象
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = modelCache.getDimensionList();

        try(IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveDataByIncrement(modelCache.getModelobj(), modelCache.getDimensionNums(), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {

            for (Map<String, String> data : request.getDatas()) {
                try {
                    String[] memberMeta = getMemberMeta(modelCache, dimensions, data);
                    BigDecimal value = new BigDecimal(data.get("value"));
                    shrekOlapSave.add(memberMeta, value);
                } catch (Exception e) {
                    log.error(e);
                    errList.add(ImmutableMap.of("errData", data, "errMsg", e.getMessage() != null ? e.getMessage() : e.toString()));
                }
            }
        }catch (Exception e){
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("数据保存异常。%1", "SyncBudgetDataService_03", "epm-eb-business", e.getMessage()));
        }finally {
            stats.addInfo("end-syncActualData");
            log.info(stats.toString());
        }
        return errList;
    }

    /**
     * Builds one row's member array in dimension order. Scenario and process are checked first and
     * always get NoScenario and IRpt, whatever the row holds. Every other dimension needs a
     * non-blank member number that exists in the cache. Example: dimensions D1, Scenario, D2 and
     * row {D1: m1, D2: m2} give [m1, NoScenario, m2].
     */
    private String[] getMemberMeta(IModelCacheHelper modelCache, List<Dimension> dimensions, Map<String, String> data) {
        String[] memberMeta = new String[0];
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            // 成员编码取自接口数据参数
            String memberNubmer = data.get(dimNumber);
            if(SysDimensionEnum.Scenario.getNumber().equals(dimNumber)){
                memberMeta = ArrayUtils.add(memberMeta, "NoScenario");
                continue;
            }
            if(SysDimensionEnum.Process.getNumber().equals(dimNumber)){
                memberMeta = ArrayUtils.add(memberMeta, "IRpt");
                continue;
            }
            if (StringUtils.isBlank(memberNubmer)) {
                log.error("缺失维度："+dimNumber);
                throw new KDBizException(ResManager.loadResFormat("缺失维度(%1)", "SyncBudgetDataService_02", "epm-eb-business", dimNumber));
            }
            // Account members are not checked against any dataset here; existence in the model
            // cache is enough.
            if ( modelCache.getMember(dimNumber, memberNubmer) == null) {
                log.error("成员不存在：" + memberNubmer);
                throw new KDBizException(ResManager.loadResFormat("成员不存在(%1)", "SyncBudgetDataService_02", "epm-eb-business", memberNubmer));
            }
            memberMeta = ArrayUtils.add(memberMeta, memberNubmer);
        }
        return memberMeta;
    }

    /**
     * 查询体系维度信息
     */
    public List <DimensionResponse> getDimensionInfo(String json) {
        // Only modelNumber is read from the JSON, so the result covers the whole model rather than
        // a business model; an unknown number makes getModelObj throw.
        log.info("param:" + json);
        JSONObject jo = JSON.parseObject(json);
        // 体系编码
        String modelNumber = jo.getString("modelNumber");
        // 体系对象
        DynamicObject model = SyncCommonService.getInstance().getModelObj(modelNumber);
        // 取缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getLong("id"));
        // 模型上的维度list
        List <Dimension> dimensions = modelCache.getDimensionList();
        // 转换类型
        return dimensions.stream()
                // 除去 ： 场景、所属过程
                .filter(e -> !ArrayUtils.contains(ignoreDim, e.getNumber()))
                // 构建维度信息
                .map(e -> Builder.of(DimensionResponse::new)
                                // 维度编码
                                .with(DimensionResponse::setDimensionNumber, e.getNumber())
                                // 维度名称
                                .with(DimensionResponse::setGetDimensionName, e.getName())
                                .build()
                )
                // 返回类型
                .collect(Collectors.toList());

    }

}
