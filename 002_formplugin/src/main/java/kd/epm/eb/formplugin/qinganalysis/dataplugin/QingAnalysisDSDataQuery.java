/*
 * Ties the report filter panel to the embedded Qing analysis iframe. Before each query,
 * beforeQuery flattens the filter items into a name-to-value map and stores it as JSON under
 * "qFilter" in the page cache. After the query, afterQuery posts a "reExtractData" message to the
 * "qinganalysisap" iframe so it fetches its data again.
 */
package kd.epm.eb.formplugin.qinganalysis.dataplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.IFrame;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class QingAnalysisDSDataQuery extends AbstractReportFormPlugin {

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        super.beforeQuery(param);

        Map<String, Object> map = transQueryParam(param);

        getPageCache().put("qFilter", SerializationUtils.toJsonString(map));
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        IFrameMessage message = new IFrameMessage();
        message.setType("reExtractData");
        IFrame iFrame = this.getView().getControl("qinganalysisap");
        iFrame.postMessage(message);
    }


    /**
     * Keys are property names, so a repeated name keeps the last item's value, and a filter with
     * no items gives an empty map.
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        Map<String, Object> resultMap = new HashMap<>(filterItems.size());
        for (FilterItemInfo filterItem : filterItems) {
            resultMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return resultMap;
    }
}
