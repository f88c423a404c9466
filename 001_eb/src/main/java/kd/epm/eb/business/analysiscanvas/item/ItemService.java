/*
 * Defines the operations every canvas component type implements, covering sandbox save and
 * restore, clearing values, quote building, change-member collection, cover data, dimension info
 * and query building and result handling. getInstance maps a type string to a fresh
 * implementation, or to null when the type has no service; ItemHelper relies on that null to skip
 * unsupported types.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.olapdao.BGCell;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 画布组件服务：每种组件类型一个实现
 */
public interface ItemService {

    /**
     * 组件类型对应的服务；没有服务的类型返回 null
     */
    static ItemService getInstance(String itemType) {
        // A null type yields null instead of throwing from the switch.
        if (itemType == null) {
            return null;
        }
        // Every call builds a new service object, so implementations must not expect state to
        // survive between calls.
        switch (itemType) {
            case AnalysisCanvasConstants.TYPE_CHART:
                return new ChartItemService();
            case AnalysisCanvasConstants.TYPE_BIZINDICATOR:
                return new BizItemService();
            case AnalysisCanvasConstants.TYPE_TABLE:
                return new TableItemService();
            case AnalysisCanvasConstants.TYPE_SELECT:
                return new SelectItemService();
            case AnalysisCanvasConstants.TYPE_REPORT:
                return new ReportItemService();
            // Sliders and dupont nodes share one change-member service, and the report service is
            // a subclass of it.
            case AnalysisCanvasConstants.TYPE_SLIDER:
            case AnalysisCanvasConstants.TYPE_DUPONT_NODE:
                return new ChangeMemberItemService();
            default:
                return null;
        }
    }

    void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView);

    /**
     * filterItemList carries the select items already restored, as ItemHelper passes it; the
     * select service itself receives null here.
     */
    void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView);

    void clearItemValue(List<CustomItem> itemList);

    void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes);

    void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers);

    /**
     * Implementations add entries to calcChangeMembers rather than returning a result; later items
     * can overwrite earlier keys.
     */
    void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers, IFormView formView);

    /**
     * Keyed by dataset id, each pair holds a model id and the cells for that dataset;
     * SelectItemService and TableItemService return null, so callers must allow for it.
     */
    Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView);

    /**
     * May return null, as the select and table services do.
     */
    DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView);

    /**
     * itemType is passed in because one service instance can back several types, for example
     * slider and dupont node.
     */
    void buildQueryDim(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList, List<CustomItem> filterItemList,
                       List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam, IFormView formView);

    void processQueryResult(AnalysisCanvasBox canvasBox, String itemType, List<CustomItem> itemList, List<CustomItem> filterItemList,
                            List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam, IFormView formView);
}
