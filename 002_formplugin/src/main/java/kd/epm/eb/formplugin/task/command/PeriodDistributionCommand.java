/*
 * Opens a period-distribution page for the cells selected in a report's spreadsheet. The `execute`
 * method runs `beforeExecute`, `doExecute` and `afterExecute` in that order. `beforeExecute`
 * stores the plugin, its view and its page cache, and `doExecute` depends on them. `doExecute`
 * gathers the dimension-member map of every selected cell and lets `PeriodDistributionUtils`
 * filter them into a page domain. It then adds model, template, dataset, per-metric decimal places
 * and the command's split type, and shows the result as a JSON custom parameter of a new tab.
 */
package kd.epm.eb.formplugin.task.command;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.PeriodDistribution.PeriodDistributionUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

/**
 * 期间拆分命令
 *
 */
public class PeriodDistributionCommand {

    /**
     * Fixed at construction; its description string is what `doExecute` passes to the page domain
     * as the split type.
     */
    private TypeEnum type;

    public enum TypeEnum {

        /**
         * 平均数
         */
        average("average"),
        /**
         * 比率
         */
        rate("rate");

        private String description;

        public String getDescription() {
            return description;
        }

        TypeEnum(String description) {
            this.description = description;
        }
    }


    public PeriodDistributionCommand(TypeEnum type) {
        this.type = type;
    }

    protected AbstractReportPlugin formPlugin = null;
    protected IFormView formView = null;
    protected IPageCache pageCache = null;

    /**
     * Must run before `doExecute`, because `doExecute` shows notifications and forms through
     * `formView`, and `formView` is only assigned here.
     */
    public void beforeExecute(AbstractReportPlugin formPlugin) {
        this.formPlugin = formPlugin;
        formView = formPlugin.getView();
        pageCache = formView.getService(IPageCache.class);
    }

    /**
     * Builds a `PeriodDisPageDomain` from the selected cells and opens the `eb_perioddistribution`
     * form with it; if no domain can be built it returns without opening anything.
     */
    public void doExecute(AbstractReportPlugin formPlugin) {

        //获取选择的维度成员
        SpreadSelector spreadSelector = formPlugin.getSpreadSelector();
        List<Map<String, String>> cells = new ArrayList<>(16);
        // Walks the selection row by row and, inside each row, column by column. A 2x3 selection
        // therefore yields six member maps in row-major order.
        for (int j = spreadSelector.getStartRow(); j <= spreadSelector.getEndRow(); j++) {
            for (int i = spreadSelector.getStartCol(); i <= spreadSelector.getEndCol(); i++) {
                cells.add(formPlugin.getMemberMapByCell(j, i));
            }
        }
        if(cells.isEmpty()){
            formView.showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "PeriodDistributionCommand_0", "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper modelCache = formPlugin.getModelCacheHelper();
        ITemplateModel templateModel = formPlugin.getTemplateModel();
        List<MetricCellStyleInfo> metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        try {
            // A null domain ends the command quietly. A `KDBizException` raised here or below is
            // shown to the user as a tip instead.
            PeriodDisPageDomain pageDomain = PeriodDistributionUtils.filterDetailMember(cells, datasetID, modelCache);
            if(pageDomain == null){
                return;
            }
            pageDomain.setModelId(templateModel.getModelId());//模型id
            pageDomain.setTemplateId(templateModel.getTemplateBaseInfo().getId());//模板id
            pageDomain.setDataSetId(datasetID);//数据集
            // Maps each metric number to the decimal places taken from its cell format, so the
            // opened page can round per metric.
            pageDomain.setMetricScale(style2Scale(metricCellStyleInfos));
            pageDomain.setType(type.getDescription());//类型，平均数或者比率
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("pageDomain", JSON.toJSONString(pageDomain));
            formShowParameter.setFormId("eb_perioddistribution");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The operation is logged before the form is shown, so it is recorded even if showing
            // the tab fails.
            writeLog("perioddistribution", ResManager.loadKDString("期间变动", "PeriodDistributionCommand_1", "epm-eb-formplugin", new Object[0]), formView);
            // When the opened page closes, a new `BgTaskExecutePlugin` receives the callback under
            // the action id `perioddistribution`.
            formShowParameter.setCloseCallBack(new CloseCallBack(new BgTaskExecutePlugin(), "perioddistribution"));
            formView.showForm(formShowParameter);
        } catch (KDBizException e) {
            formView.showTipNotification(e.getMessage());
        }
    }


    /**
     * A null list gives an empty map. If two styles share a metric number, the later one in the
     * list overwrites the earlier one.
     */
    private Map<String, Integer> style2Scale(List<MetricCellStyleInfo> metricCellStyleInfos){
        if(metricCellStyleInfos == null){
            return new HashMap<>();
        }
        Map<String, Integer> stringIntegerHashMap = new HashMap<>(metricCellStyleInfos.size());
        for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
            stringIntegerHashMap.put(metricCellStyleInfo.getMetricNumber(), fmToDecimalnum(metricCellStyleInfo.getFm()));
        }
        return stringIntegerHashMap;
    }

    // 模板读取出来的fm（#,##_0.00），转化为 decimalnum（2）
    private int fmToDecimalnum(String fm){
        int decimalnum = 2;
        if(fm != null){
            // `split` drops trailing empty parts. So `#,##0.00` gives two parts and 2 places, `0`
            // or `0.` give one part and 0 places, and a null format keeps the default of 2.
            String[] fmSplit = fm.split("\\.");
            if(fmSplit.length == 2){
                decimalnum =fmSplit[1].length();
            }else{
                decimalnum = 0;
            }
        }
        return decimalnum;
    }

    /**
     * Empty hook, kept so subclasses can add post-processing to the fixed sequence in `execute`.
     */
    public void afterExecute(AbstractReportPlugin formPlugin) {

    }

    /**
     * 模板标准流程
     * @param formPlugin
     */
    public final void execute(AbstractReportPlugin formPlugin) {
        // Marked final so the before/do/after order cannot be changed by subclasses.
        this.beforeExecute(formPlugin);
        this.doExecute(formPlugin);
        this.afterExecute(formPlugin);
    }

    /**
     * 写日志
     * @param opName
     * @param opDescription
     * @param formView
     */
    public void writeLog(String opName, String opDescription, IFormView formView) {
        OperationLogUtil.log(formView.getFormShowParameter().getAppId(), formView.getModel().getDataEntityType().getName(), opName, opDescription);
    }
}
