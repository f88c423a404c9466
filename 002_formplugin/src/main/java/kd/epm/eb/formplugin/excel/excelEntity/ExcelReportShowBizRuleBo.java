/*
 * Extends the base show-business-rule object with two more values: a list of ExprPanel objects and
 * a style string for metric cells. Both start null, and the list is stored and returned by
 * reference.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.List;

import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.business.examinev2.vo.ExprPanel;

public class ExcelReportShowBizRuleBo extends ReportShowBizRuleBo {

    private List<ExprPanel> exprPanels;

    // 指标单元格样式信息
    private String metricCellStyleInfo;


    public List<ExprPanel> getExprPanels() {
        return exprPanels;
    }

    public void setExprPanels(List<ExprPanel> exprPanels) {
        this.exprPanels = exprPanels;
    }

    public String getMetricCellStyleInfo() {
        return metricCellStyleInfo;
    }

    public void setMetricCellStyleInfo(String metricCellStyleInfo) {
        this.metricCellStyleInfo = metricCellStyleInfo;
    }

}
