/*
 * Base for canvas item services that sends query building and result handling to the IDataService
 * picked by item type, canvas box and form view. processQueryResult runs the data service, then
 * the afterProcessQueryResult hook, then saves into the box when the operation type needs it.
 * queryBaseValue chains the three steps for one item: build query dimensions, run QueryService
 * with the BASE calc type, then process the results. setOtherDim fills a query's
 * dimension-to-member map from the item's own fixed dimensions or from filter selections.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.IDataService;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;

/**
 * 抽象组件服务
 */
public abstract class AbstractItemService implements ItemService {

    @Override
    public void buildQueryDim(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList,
                              List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam,
                              IFormView formView) {
        // A null service means this item type has no data service, so the call does nothing and
        // dtoList stays as it was.
        IDataService dataService = IDataService.getInstance(itemType, canvasBox, formView);
        if (dataService == null) {
            return;
        }
        dataService.buildQueryDim(itemList, filterItemList, dtoList, optType, calcParam);
    }

    @Override
    public void processQueryResult(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList,
                                   List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam,
                                   IFormView formView) {

        IDataService dataService = IDataService.getInstance(itemType, canvasBox, formView);
        if (dataService == null) {
            return;
        }

        dataService.processQueryResult(itemList, filterItemList, dtoList, optType, calcParam);

        // The hook runs before saving, so subclasses can adjust items before they are written into
        // the box.
        afterProcessQueryResult(itemList);

        // saveDataIntoBox runs only for the operation types that ModelHelper.needSaveIntoBox
        // accepts.
        if (ModelHelper.needSaveIntoBox(optType)) {
            saveDataIntoBox(canvasBox, itemList, formView);
        }
    }

    /**
     * 处理查询结果后处理（默认啥都不要干）
     *
     * @param itemList 组件
     */
    protected void afterProcessQueryResult(List<CustomItem> itemList) {
    }

    /**
     * 查询默认/基准值
     *
     * @param item           组件（里面包含了的参数）
     * @param canvasBox      运行内存数据
     * @param filterItemList 当前组件筛选条件
     * @param formView       当前表单
     */
    void queryBaseValue(CustomItem item, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, IFormView formView) {
        // Base values always use CalcType.BASE with OptType.ALL and a null calc param. queryList
        // is filled by buildQueryDim and read back by processQueryResult, so the three calls below
        // must stay in this order.
        AnalysisCanvasConstants.CalcType calcType = AnalysisCanvasConstants.CalcType.BASE;
        AnalysisCanvasConstants.OptType optType = AnalysisCanvasConstants.OptType.ALL;
        List<QueryDto> queryList = new ArrayList<>(16);

        // 使用当前的筛选条件构建查询维度
        buildQueryDim(canvasBox, item.getType(), Collections.singletonList(item), filterItemList, queryList, optType, null, formView);

        // 执行查询
        QueryService.getInstance().calc(canvasBox, calcType, optType, queryList, null);

        // 处理查询结果
        processQueryResult(canvasBox, item.getType(), Collections.singletonList(item), filterItemList, queryList, optType, null, formView);
    }

    /**
     * 处理组件其他维度成员
     *
     * @param dims       自身维度信息
     * @param filterDim  过滤维度信息
     * @param queryDim   当前查询使用的维度
     */
    protected void setOtherDim(List<DimensionModel> dims, Map<String, String> filterDim, Map<String, String> queryDim) {
        dims.forEach(dimModel -> {
            String dimNumber = dimModel.getDim();
            String memNumber;
            // A fixed dimension (getS true) takes its first configured member, so its mems list
            // must not be empty. Any other dimension takes the filter's member, which is null when
            // the filter has no entry. Example: Entity not fixed and filterDim {Entity: E01} puts
            // Entity=E01.
            if (dimModel.getS()) {
                MemberModel member = dimModel.getMems().get(0);
                memNumber = member.getNum();
            } else {
                memNumber = filterDim.get(dimNumber);
            }
            // put replaces any member already in queryDim for this dimension, so these settings
            // override entries added before the call.
            queryDim.put(dimNumber, memNumber);
        });
    }
}
