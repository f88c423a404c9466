/*
 * Writes budget values from a JSON request into the OLAP store of one business model, one cell per
 * request row, and lists that business model's dimensions. Both sync methods resolve the model and
 * dataset ids through SyncCommonService and take the dataset's dimension list from the model
 * cache. They then turn each row into an ordered member array with getMemberMeta and send a
 * single-cell save request: syncData calls save, and syncActualData calls saveByAdd. A failing row
 * does not stop the loop; it is returned with its message, and later rows are still sent.
 */
package kd.epm.eb.business.apiservice;

import com.alibaba.fastjson.JSON;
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
import kd.epm.eb.business.apiservice.entity.SyncBgmDataRequest;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <li>Description: 预算列同步
 */
public class SyncBgmBudgetDataService {

    /**
     * Holder class: the single instance is built when getInstance first touches InnerClass,
     * through the JVM's class initialization.
     */
    private static class InnerClass {
        private static SyncBgmBudgetDataService instance = new SyncBgmBudgetDataService();
    }

    /**
     * 获取唯一实例
     *
     * @return
     */
    public static SyncBgmBudgetDataService getInstance() {
        return SyncBgmBudgetDataService.InnerClass.instance;
    }

    /**
     * 禁止多实例
     */
    private SyncBgmBudgetDataService() {

    }

    private static final Log log = LogFactory.getLog(SyncBgmBudgetDataService.class);

    /**
     * 数据同步
     *
     * @param json
     * @return 错误信息集合; 空集合表示数据同步成功; 当不为空的时候，表示数据同步失败，该集合数据就是错误数据里面
     */
    public List syncData(String json) {

        // Gets one map per failed row, keyed errData (the row as received) and errMsg; an empty
        // list means no row raised an exception.
        List errList = new ArrayList(10);
        log.info("param:" + json);
        SyncBgmDataRequest request = JSON.parseObject(json, SyncBgmDataRequest.class);
        // An empty data list returns before any lookup, so an unknown model or business model
        // number goes unreported in that case.
        if (request.getDatas().isEmpty()) {
            log.warn("同步数据为空");
            return errList;
        }
        log.info("data_size:" + request.getDatas().size());
        // 体系对象
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        // getModelObj throws KDBizException when no model matches, which ends the whole call
        // before any row is sent; the business model lookup below behaves the same way.
        long modelId = model.getLong("id");
        // 业务模型
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DynamicObject bizModelObj = SyncCommonService.getInstance().getBizModelObj(modelId, request.getBizModelNumber());
        // The row returned by getBizModelObj is an eb_dataset record, so this id is the dataset
        // id, and the business model id is derived from it through the cache.
        long dataSetId = bizModelObj.getLong("id");
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

        OlapServiceCaller olapServiceCaller = new OlapServiceCaller();

        // The order of this list fixes the order of member numbers in every cell.
        List<Dimension> dimensions = modelCache.getDimensionList(dataSetId);
        // 赋值成员，等待设值
        ArrayList<IKDCell> cells = new ArrayList<>(1);
        for (Map<String, String> data : request.getDatas()) {
            try {
                String[] memberMeta = getMemberMeta(modelCache, dimensions, data, dataSetId);
                // A missing value key gives a NullPointerException and non-numeric text a
                // NumberFormatException; the catch below records either as a row error.
                BigDecimal value = new BigDecimal(data.get("value"));
                IKDCell cell = KDCell.of(memberMeta, value);
                cells.clear();
                cells.add(cell);
                // 创建保存请求
                IKDOlapRequest req = KDOlapRequestUtils.of(UserUtils.getUserId(), modelId, bizModelId, dataSetId, cells);
                // Every request is sent with both IGNORE_PERM_SAVE and IGNORE_CALC set to true.
                req.getProperties().setPropertyValue("IGNORE_PERM_SAVE", new KDValue("true"));
                req.getProperties().setPropertyValue("IGNORE_CALC", new KDValue("true"));
                // 保存值
                olapServiceCaller.save(req);
            } catch (Exception e) {
                log.error(e);
                // ImmutableMap.of rejects null, so an exception with no message is reported by its
                // description instead.
                errList.add(ImmutableMap.of("errData", data, "errMsg", StringUtils.defaultString(e.getMessage(), e.toString())));
            }
        }
        return errList;
    }

    /**
     * 数据同步 累加
     *
     * @param json
     * @return 错误信息集合; 空集合表示数据同步成功; 当不为空的时候，表示数据同步失败，该集合数据就是错误数据里面
     */
    public List syncActualData(String json) {

        // Same flow as syncData step for step; the only difference is that each request goes to
        // saveByAdd instead of save.
        List errList = new ArrayList(10);
        log.info("param:" + json);
        SyncBgmDataRequest request = JSON.parseObject(json, SyncBgmDataRequest.class);
        if (request.getDatas().isEmpty()) {
            log.warn("同步数据为空");
            return errList;
        }
        log.info("data_size:" + request.getDatas().size());

        // 体系对象
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        // 业务模型
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DynamicObject bizModelObj = SyncCommonService.getInstance().getBizModelObj(modelId, request.getBizModelNumber());
        long dataSetId = bizModelObj.getLong("id");
        // 业务模型
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

        List<Dimension> dimensions = modelCache.getDimensionList(dataSetId);
        OlapServiceCaller olapServiceCaller = new OlapServiceCaller();
        // 赋值成员，等待设值
        ArrayList<IKDCell> cells = new ArrayList<>(1);
        for (Map<String, String> data : request.getDatas()) {
            try {
                String[] memberMeta = getMemberMeta(modelCache, dimensions, data, dataSetId);
                BigDecimal value = new BigDecimal(data.get("value"));
                IKDCell cell = KDCell.of(memberMeta, value);
                cells.clear();
                cells.add(cell);
                // 创建保存请求
                IKDOlapRequest req = KDOlapRequestUtils.of(UserUtils.getUserId(), modelId, bizModelId, dataSetId, cells);
                req.getProperties().setPropertyValue("IGNORE_PERM_SAVE", new KDValue("true"));
                req.getProperties().setPropertyValue("IGNORE_CALC", new KDValue("true"));

                // 保存值
                olapServiceCaller.saveByAdd(req);
            } catch (Exception e) {
                log.error(e);
                errList.add(ImmutableMap.of("errData", data, "errMsg", StringUtils.defaultString(e.getMessage(), e.toString())));
            }
        }
        return errList;
    }

    /**
     * Builds one row's cell coordinate: for each dimension, in list order, it takes the row value
     * keyed by the dimension number and appends it, so the array length equals the dimension
     * count. Keys that are not dimension numbers, such as value, are ignored. Example: dimensions
     * D1, D2 and row {D1: m1, D2: m2, value: 5} give [m1, m2]. The first failed check throws and
     * stops the walk.
     */
    private String[] getMemberMeta(IModelCacheHelper modelCache, List<Dimension> dimensions, Map<String, String> data, long dataSetId) {
        String[] memberMeta = new String[0];
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            // 成员编码取自接口数据参数
            String memberNubmer = data.get(dimNumber);
            // Blank covers a missing key, an empty string and whitespace only.
            if (StringUtils.isBlank(memberNubmer)) {
                log.error("缺失维度：" + dimNumber);
                throw new KDBizException(ResManager.loadResFormat("缺失维度(%1)", "SyncBudgetDataService_02", "epm-eb-business", dimNumber));
            }
            Member member = modelCache.getMember(dimNumber, memberNubmer);
            if (member == null) {
                log.error("成员不存在：" + memberNubmer);
                throw new KDBizException(ResManager.loadResFormat("成员不存在(%1)", "SyncBudgetDataService_02", "epm-eb-business", memberNubmer));
            }
            // Only the account dimension is checked against the dataset: an account member must
            // belong to the dataset being written.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && !member.getDatasetId().equals(dataSetId)) {
                log.error("科目不属于该数据集：" + memberNubmer);
                throw new KDBizException(ResManager.loadResFormat("科目(%1)不属于该数据集", "SyncBgmBudgetDataService_01", "epm-eb-business", memberNubmer));
            }
            memberMeta = ArrayUtils.add(memberMeta, memberNubmer);
        }
        return memberMeta;
    }

    /**
     * 查询体系维度信息
     */
    public List<DimensionResponse> getDimensionInfo(String json) {
        // Resolves the model and dataset as the sync methods do, then maps every dimension of the
        // dataset, in cache order, to a DimensionResponse with its number and name; none is
        // filtered out.
        log.info("param:" + json);
        SyncBgmDataRequest request = JSON.parseObject(json, SyncBgmDataRequest.class);
        // 体系对象
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        // 业务模型
        DynamicObject bizModelObj = SyncCommonService.getInstance().getBizModelObj(modelId, request.getBizModelNumber());
        long dataSetId = bizModelObj.getLong("id");
        // 取缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 数据集上的维度list
        List<Dimension> dimensions = modelCache.getDimensionList(dataSetId);
        // 转换类型
        return dimensions.stream()
                // 构建维度信息
                .map(e -> Builder.of(DimensionResponse::new)
                        // 维度编码
                        .with(DimensionResponse::setDimensionNumber, e.getNumber())
                        // 维度名称
                        .with(DimensionResponse::setGetDimensionName, e.getName())
                        .build())
                // 返回类型
                .collect(Collectors.toList());

    }

}
