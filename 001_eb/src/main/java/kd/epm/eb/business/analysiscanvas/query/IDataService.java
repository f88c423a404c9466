/*
 * Each component type has its own implementation. buildQueryDim runs for a group of items, the
 * shared dto list is queried, and then processQueryResult runs with the same list and parameters.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;

/**
 * 组件取数服务：把组件配置转成要查的单元格（buildQueryDim），查询后把结果写回组件（processQueryResult）。
 */
public interface IDataService {

    /**
     * 组件类型对应的取数服务；不需要取数的组件类型返回 null
     */
    static IDataService getInstance(String itemType, AnalysisCanvasBox canvasBox, IFormView formView) {
        // Each call returns a new service object.
        if (AnalysisCanvasConstants.TYPE_BIZINDICATOR.equals(itemType)) {
            return new BizDataService();
        }
        if (AnalysisCanvasConstants.TYPE_CHART.equals(itemType)) {
            return new ChartDataService();
        }
        if (AnalysisCanvasConstants.TYPE_TABLE.equals(itemType)) {
            return new TableDataService();
        }
        // A type matching none of the three constants gets null, so callers must check before use.
        return null;
    }

    /**
     * Appends to dtoList without clearing it, so dtos from several services can share one list.
     */
    void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                       AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    /**
     * Reads each dto's result map by cell key and writes the values into the item models.
     */
    void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                            AnalysisCanvasConstants.OptType optType, JSONObject calcParam);
}
