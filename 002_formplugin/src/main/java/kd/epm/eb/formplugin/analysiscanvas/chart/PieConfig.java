/*
 * Pie chart variant of the chart config plugin, with no horizontal grouping. It hides the
 * horizontal axis and its range field and builds no horizontal members. When the dataset or chart
 * type changes, it resets and rebuilds only the series side.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;

public class PieConfig extends AbstractChartConfig {

    @Override
    protected void setVisible() {
        // 饼图无分组,隐藏
        getView().setVisible(false, ChartConfigConstants.HORIZONTAL_DIM, ChartConfigConstants.HORIZONTAL_DIM_RANGE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            // 数据集
            DynamicObject newVal = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // 原数据集
            DynamicObject oldVal = (DynamicObject)e.getChangeSet()[0].getOldValue();
            // 切换数据集,才会进行以下操作
            if (newVal == null || oldVal == null) {
                // As with the bar chart, only switching between two non-null datasets clears the
                // ranges and the series.
                return;
            }
            // 清空所有范围
            clearAllDimRange();
            // 清空序列
            clearSerialDim();
            // 初始化序列
            initSerialDim(null);
            rebuildDimEntry(null, null);
        } else if (ChartConfigConstants.CHART_TYPE.equals(key)) {
            // 饼图无分组,隐藏
            getView().setVisible(false, ChartConfigConstants.HORIZONTAL_DIM, ChartConfigConstants.HORIZONTAL_DIM_RANGE);
            // Null is passed because there is no horizontal dimension, and the entry is then
            // rebuilt with the series alone.
            initSerialDim(null);
            String serialDim = getSerialDim();
            rebuildDimEntry(null, serialDim);
        }
    }

    @Override
    protected List<MemberModel> buildHorMember(String horDim, String datasetId, JSONObject dimensionViews) {
        // Returns an empty list, so no horizontal members are built for a pie chart.
        return Collections.emptyList();
    }
}
