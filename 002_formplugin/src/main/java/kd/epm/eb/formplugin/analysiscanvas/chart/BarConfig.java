/*
 * Reacts to field changes on the bar chart config form, using helpers inherited from
 * AbstractChartConfig. Switching the dataset resets the horizontal axis, all ranges and the
 * series. Changing the chart type re-derives the axis and series.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import org.apache.commons.lang3.StringUtils;

public class BarConfig extends AbstractChartConfig {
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
                // Setting the first dataset, or clearing it, leaves the axes alone; only replacing
                // one dataset with another resets them.
                return;
            }
            // 清空水平轴
            getModel().setValue(ChartConfigConstants.HORIZONTAL_DIM, null);
            clearHorizontalDim();
            // 清空所有范围
            clearAllDimRange();
            // 清空序列
            clearSerialDim();
            // 初始化水平轴
            initHorizontalDim();
            rebuildDimEntry(null, null);
        } else if (ChartConfigConstants.CHART_TYPE.equals(key)) {
            // 初始化水平垂直轴和序列
            initHorizontalDim();
            String horizontalDim = getHorizontalDim();
            String serialDim = getSerialDim();
            // For example, if the horizontal axis and the series resolve to the same dimension,
            // the series is cleared and the entry is rebuilt with the axis only.
            if (StringUtils.isNotBlank(horizontalDim) && horizontalDim.equals(serialDim)) {
                // 若水平轴和序列一致,清空序列
                clearSerialDim();
                rebuildDimEntry(horizontalDim, null);
            } else {
                rebuildDimEntry(horizontalDim, serialDim);
            }
            initSerialDim(horizontalDim);
        }
    }
}
