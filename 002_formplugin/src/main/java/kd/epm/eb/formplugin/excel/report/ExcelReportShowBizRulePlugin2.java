/*
 * Runs the show-business-rule plugin for the Excel client without a normal form. The constructor
 * attaches a view built for the "bizruleset" page, and the data set, template, data unit and model
 * ids are read from that page's cache instead of from form controls. The parent's rule object is
 * converted to the Excel-side type by serialising it to JSON and reading it back.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitCommon;
import kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ReportShowBizRulePlugin2;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

public class ExcelReportShowBizRulePlugin2 extends ReportShowBizRulePlugin2 {
    public ExcelReportShowBizRulePlugin2() {
        // The view must be in place before any getter runs, because every getter below reads from
        // its page cache.
        setView(ExcelReportSubMitCommon.iniFormView(ExcelApiCommon.getPageCacheId("bizruleset"), "bizruleset", null));
    }

    @Override
    public Long getDataSetId() {
        // The id must already be in the page cache under "dataSetId"; the cached string is
        // converted to a Long by IDUtils.
        return IDUtils.toLong(getPageCache().get("dataSetId"));
    }

    @Override
    public Long getTemplateId() {
        // The template id is read from the page cache under "templateId".
        return IDUtils.toLong(getPageCache().get("templateId"));
    }

    @Override
    public String getDataUnit() {
        return getPageCache().get("dataUnit");
    }

    @Override
    public Long getModelId() {
        // The model id is read from the page cache under "modelId".
        return IDUtils.toLong(getPageCache().get("modelId"));
    }

    public void setMetricCellStyleInfoList(List<MetricCellStyleInfo> metricCellStyleInfoList) {
        // The caller supplies the metric cell style list here, and the getter below returns
        // whatever was last set.
        this.metricCellStyleInfoList = metricCellStyleInfoList;
    }

    @Override
    public List<MetricCellStyleInfo> getMetricCellStyleInfoList() {
        return metricCellStyleInfoList;
    }

    @Override
    public ReportShowBizRuleBo getBizRuleObjByDimMembs(long modelIdLong, Map<String, String> cellDimNumberToMemberNumberPair, RuleDto ruleDto,AnalysisContext analyContext) {
        ReportShowBizRuleBo reportShowBizRuleBo = super.getBizRuleObjByDimMembs(modelIdLong, cellDimNumberToMemberNumberPair, ruleDto, analyContext);
        // The value format is applied to the parent's object before serialisation, so the
        // formatted values are carried into the copy.
        handleValueFormat(reportShowBizRuleBo);
        ExcelReportShowBizRuleBo excelReportShowBizRule = JsonUtils.readValue(JsonUtils.getJsonString(reportShowBizRuleBo), ExcelReportShowBizRuleBo.class);
        // Expression panels are computed from the original object and then set on the copy after
        // the JSON round trip.
        excelReportShowBizRule.setExprPanels(getExprPanels(reportShowBizRuleBo));
        return excelReportShowBizRule;
    }
}
