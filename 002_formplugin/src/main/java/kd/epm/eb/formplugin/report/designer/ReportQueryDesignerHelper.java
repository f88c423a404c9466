/*
 * A stateless singleton that turns a template model into a map from F7 control key to dimension
 * details (id, number, name, sign, seq, entity, panel) for the row, column and page areas, plus
 * the Metric dimension when the metric area is set. Control keys come from getAllF7Map, which
 * names the model's dimensions as "ebf7_<number>", or "ebf7_customize<n>" for user-defined ones,
 * keeping only the business model's dimensions. getControlKeyByDimNum then appends the area
 * suffix. getDimInfoMap calls getControlKeyByDimNum for each dimension, so the model cache and the
 * dataset query are read once per dimension.
 */
package kd.epm.eb.formplugin.report.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

public class ReportQueryDesignerHelper implements ReportQueryDesignerConstant {



    /**
     * Holds no fields, so the single shared instance can be used from any caller.
     */
    private static final ReportQueryDesignerHelper instance = new ReportQueryDesignerHelper();

    public static ReportQueryDesignerHelper getInstance() {
        return instance;
    }


    /**
     *   获取报表维度点信息方法
     */
    public Map<String, Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel, Long bizModelId) {
        // Insertion order is row, column, Metric, then page. A key seen again replaces the earlier
        // value but keeps its first position.
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if(templateModel == null){
            return result;
        }
        List<IPageDimensionEntry> pageEntry = templateModel.getPagemembentry();

        IAreaRangeEntry areaRangeEntry = templateModel.getAreaRangeEntry();

        List<IDimension> rowDims = areaRangeEntry.getRowdimensions();
        List<IDimension> colDims = areaRangeEntry.getColdimensions();

        if(rowDims.size() > 0) {
            for (IDimension dimension: rowDims) {
                getDimInfoMap(templateModel.getModelId(), bizModelId, dimension, "rowdimpanel1", "row", result);
            }
        }

        if(colDims.size() > 0){
            for (IDimension dimension: colDims) {
                getDimInfoMap(templateModel.getModelId(), bizModelId, dimension, "coldimpanel1", "col", result);
            }
        }

        // A null flag means no metric area, so Metric is added only when the flag is true or
        // false.
        if(templateModel.getAreaRangeEntry().isMetricInRow() != null){
            addMetricDim(templateModel, result);
        }

        if(pageEntry.size() > 0){
            for (IPageDimensionEntry pdim: pageEntry) {
                IDimension dimension = pdim.getDimension();
                getDimInfoMap(templateModel.getModelId(), bizModelId, dimension, "pagedimpanel1", "page", result);
            }
        }

        return result;
    }

    /**
     * Reads the model's Metric dimension row with status "C" and enable "1". Its control key
     * follows the same "ebf7_<number>_<area>" shape as getControlKeyByDimNum. For example, with
     * the metric in the row area the key is "ebf7_metric_row", the panel is rowdimpanel1 and pos
     * is "1", replacing any row entry already stored for Metric.
     */
    private void addMetricDim(ITemplateModel template, Map<String, Map<String, String>> allDimMap){

        if(template.getAreaRangeEntry() == null){
            return;
        }

        List<QFilter> filters = new ArrayList<>(16);
        List<String> dimList = new ArrayList<>(16);
        dimList.add("Metric");
        filters.add(new QFilter("number", "in", dimList));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        Long modelId = template.getModelId();
        filters.add(new QFilter("model", "=", modelId));

        String dimField = "id as dimid,number as dimnum,name as dimname,dseq,membermodel as membermodel";

        DynamicObject metricDy = QueryServiceHelper.queryOne("epm_dimension", dimField, filters.toArray(new QFilter[0]));

        String dimNum = metricDy.getString("dimnum");
        Boolean isMetricInRow = template.getAreaRangeEntry().isMetricInRow();
        String rowCol = isMetricInRow ? "row" : "col";
        String ctrKey = "ebf7_" + dimNum.toLowerCase() + "_" + rowCol;

        String panel = isMetricInRow ? "rowdimpanel1" : "coldimpanel1";

        String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNum);

        Map<String, String> map = ReportQueryHelper.getDimMap(metricDy.getLong("dimid"), dimNum,
                metricDy.getString("dimname"), metricDy.getInt("dseq"), memberTreeModel, ctrKey, panel);

        map.put("pos", isMetricInRow ? "1" : "2");

        allDimMap.put(ctrKey, map);
    }
    /**
     * 单条维度信息组装逻辑
     */
    private void getDimInfoMap(Long modelId, Long bizModelId, IDimension dimension, String panelId, String posId, Map<String, Map<String, String>> result) {
        Map<String, String> map = new HashMap<>();
        String number = dimension.getNumber();
        map.put("id", dimension.getId().toString());
        map.put("number", number);
        map.put("name", dimension.getName());

        String dimNum = getControlKeyByDimNum(modelId, bizModelId, number, posId);
        map.put("sign", dimNum);
        map.put("seq", dimension.getDSeq().toString());
        map.put("entity", dimension.getMemberModel());

        map.put("panel", panelId);
        result.put(dimNum, map);
    }

    /**
     * Matches dimension numbers without regard to case and keeps the last match, then appends the
     * area: "Entity" with posId "page" gives "ebf7_entity_page". If no F7 key matches, the result
     * is "" with no suffix.
     */
    public String getControlKeyByDimNum(Long modelId, Long bizModelId, String dimNum, String posId) {
        String controlKey = "";
        Map<String, String> f7KeyMap = getAllF7Map(modelId, bizModelId, true);
        if (f7KeyMap.size() > 0) {
            for (Map.Entry<String, String> f7Key : f7KeyMap.entrySet()) {
                if (dimNum.equalsIgnoreCase(f7Key.getValue())) {
                    controlKey = f7Key.getKey() + "_" + posId;
                }
            }
        }
        return controlKey;
    }


    /**
     * 获取全部f7控件标识及维度编码的map
     */
    public Map<String, String> getAllF7Map(Long modelId, Long bizModelId, Boolean checkBizModel) {
        // If the business-model list is empty, because checking is off or the dataset has no
        // dimension rows, no dimension is filtered out.
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        List<String> bizModelDims = new ArrayList<>(16);
        if(checkBizModel) {
            //1.获取业务模型中已选择的维度
            bizModelDims = getBizModelDims(bizModelId);
        }

        // User-defined dimensions are numbered from 1 in the iteration order of the model cache's
        // dimension map, so the third user-defined dimension met becomes "ebf7_customize3".
        AtomicInteger userdefined_index = new AtomicInteger(1);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Map<Long, Dimension> dimensionMap = orCreate.getDimensions();

        for (Dimension dimension : dimensionMap.values()) {
            String dimnumber = dimension.getNumber();
            //过滤非业务模型的维度
            if(bizModelDims.size() > 0 && !bizModelDims.contains(dimnumber)){
                continue;
            }
            //区分自定义维度
            String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
            boolean isuserdefined = false;
            if ("epm_userdefinedmembertree".equals(memberTreemodel)) {
                isuserdefined = true;
            }

            String f7key = "ebf7_" + dimnumber.toLowerCase();
            if (isuserdefined) {
                f7key = "ebf7_customize" + userdefined_index.get();
                userdefined_index.incrementAndGet();
            }
            f7KeyMap.put(f7key, dimnumber);
        }

        return f7KeyMap;
    }

    /**
     * bizModelId is matched against eb_dataset ids, and one dimension number is collected per
     * entry row. Account is added when missing, but only if at least one row came back, so an
     * empty result stays empty and means no filtering.
     */
    private List<String> getBizModelDims(Long bizModelId) {

        List<String> dimsList = new ArrayList<>(16);
        QFilter dimFilter = new QFilter("id", "=", bizModelId);
        String dimFields = "entryentity.datasetdim.id as dimid,entryentity.datasetdim.number as dimnum,entryentity.datasetdim.name as dimname,entryentity.datasetdim.dseq as dseq";
        DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query("eb_dataset", dimFields, new QFilter[]{dimFilter});
        if(dataSetDimDys != null && dataSetDimDys.size() > 0){
            for (DynamicObject dataSetDimDy : dataSetDimDys) {
                dimsList.add(dataSetDimDy.getString("dimnum"));
            }

            if (!dimsList.contains(SysDimensionEnum.Account.getNumber())) {
                dimsList.add(SysDimensionEnum.Account.getNumber());
            }
        }

        return dimsList;
    }
}
