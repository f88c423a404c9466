/*
 * Handles table components, whose data is fetched elsewhere and never stored in the sandbox.
 * Saving and restoring therefore do nothing, and the only state this class touches is clearing the
 * fetched raw data and display data on the model so the next fetch refills them. Quotes, change
 * members, cover data and dimension info are not provided: the void methods do nothing and the
 * others return null.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.olapdao.BGCell;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 表格组件：取数见 TableDataService（表头和每行数据），沙盘里不存数据
 */
public class TableItemService extends AbstractItemService {

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // 没有数据！！！
    }

    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {
        // 没有数据可以处理！！！
    }

    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        // 清掉取数结果，下次取数重新填
        itemList.forEach(item -> {
            // Both the raw data and the display data are set to null together, so neither holds
            // stale rows from the previous fetch.
            TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
            tabModel.setRawDatas(null);
            tabModel.setDatas(null);
            // The cleared model has to be written back, since clearing only the model object does
            // not change the item.
            ModelHelper.updateModel(item, tabModel);
        });
    }

    /**
     * Tables add no member quotes.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
    }

    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
    }

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers, IFormView formView) {
    }

    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        // Null rather than an empty map; callers must handle it.
        return null;
    }

    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        // Tables give no dimension info; callers receive null.
        return null;
    }
}
