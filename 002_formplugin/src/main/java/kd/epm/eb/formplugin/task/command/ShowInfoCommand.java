/*
 * Runs the "show info" action chosen by the key given at construction. `doExecute` inspects the
 * report-processing plugin. A dynamic report delegates to its own `drillthrough`. A fixed report
 * goes to `openDrillThrough`, which builds a template model for the selection with
 * `FixDrillThroughHelper` and opens the `eb_reportanalysis` query-analysis form in a new tab. The
 * template, its default members and the cached process ids travel as custom parameters.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.template.templateview.FixDrillThroughHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

public class ShowInfoCommand extends BgTaskExecuteCommand {

    private String key;

    public ShowInfoCommand(String key){
        this.key=key;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin){
        // Only `drillthrough` is handled. Any other key, or a processing plugin that is neither
        // dynamic nor fixed, makes the command do nothing.
        switch (key) {
            case "drillthrough":
                if(formPlugin.getReportProcessPlugin() instanceof DynamicReportProcess) {
                    ((DynamicReportProcess) formPlugin.getReportProcessPlugin()).drillthrough(null);
                }else if(formPlugin.getReportProcessPlugin() instanceof FixReportProcess) {
                    openDrillThrough();
                }

                break;
        }
    }

    public void openDrillThrough() {
        // Reads the processing plugin through the inherited `formPlugin` field rather than the
        // `doExecute` argument. If that plugin is null, no form is opened.
        AbstractReportPlugin abstractReportPlugin = this.formPlugin.getReportProcessPlugin();
        if (abstractReportPlugin != null) {
            FixDrillThroughHelper fixhelper = new FixDrillThroughHelper(abstractReportPlugin.getSpreadSelector(), abstractReportPlugin.getTemplateModel(), abstractReportPlugin.getSpreadManager());
            ITemplateModel templateModel_temp=null;
            // When the entity dimension sits on rows or columns, only default page-dimension
            // members are set. Otherwise the current entity filter is applied first, so the
            // analysis view keeps the same entity scope.
            if(abstractReportPlugin.getTemplateModel().getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())) {
                templateModel_temp = fixhelper.getTemplateModel().initDefaultPageDimMember(this.formPlugin.getView()).collect();
            }else {
                templateModel_temp =fixhelper.getTemplateModel().initEntityFilter(this.formPlugin.setEntityFilter())
                        .initDefaultPageDimMember(this.formPlugin.getView()).collect();
            }

            Map<String, String> defaultmember = fixhelper.getDefaultMember();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1", "ShowInfoCommand_0","epm-eb-formplugin", new Object[]{templateModel_temp.getTemplateBaseInfo().getName()}));
            formShowParameter.setFormId("eb_reportanalysis");
            formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel_temp.getTemplateBaseInfo()));
            formShowParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel_temp));
            formShowParameter.setCustomParam("defaultmember", defaultmember);

            // The process ids are copied from this page's cache so the analysis form stays tied to
            // the same approval process.
            formShowParameter.setCustomParam("current_processid", this.pageCache.get("current_processid"));
            formShowParameter.setCustomParam("processId", this.pageCache.get("processId"));
            formShowParameter.setCustomParam("processType", this.pageCache.get("processType"));

            formView.showForm(formShowParameter);
        }

    }
}
