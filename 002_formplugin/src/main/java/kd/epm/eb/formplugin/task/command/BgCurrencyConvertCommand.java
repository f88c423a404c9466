/*
 * Runs currency conversion for the budget report open in the task form. It reads every dimension's
 * members from the spread manager and requires exactly one Version member. It then converts either
 * the whole report range or only the report's entities, depending on the key given at
 * construction.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.currencyConvert.CurrencyConvertServiceImpl;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * @description: 币种折算
 **/
public class BgCurrencyConvertCommand extends BgTaskExecuteCommand {

    /**
     * Selects the conversion mode: "report" converts over all dimension members, "entity" over the
     * Version and Entity members only. Any other value makes doExecute return without converting.
     */
    private String paramKey;

    public BgCurrencyConvertCommand(String paramKey) {
        this.paramKey = paramKey;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        long modelId = formPlugin.getModelId();
        IEbSpreadManager spreadManager = formPlugin.getReportProcessPlugin().getSpreadManager();
        Map<String, Set<String>> alldimensionWithMembers = spreadManager.getAlldimensionWithMembers();
        Set<String> versionSet = alldimensionWithMembers.get(SysDimensionEnum.Version.getNumber());
        // Conversion runs for a single version only. A report with no Version entry, or with two
        // Version members, stops here with a CurrencyConvertException.
        if (versionSet == null || versionSet.size() != 1) {
            throw new CurrencyConvertException(ResManager.loadKDString("报表存在多个版本，不允许折算。", "BgCurrencyConvertCommand_0", "epm-eb-formplugin", new Object[0]));
        }
        BgTemplate templateBaseInfo = formPlugin.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
        Long datasetid = templateBaseInfo.getDatasetID();
        // Both modes pass the template number and the dataset id taken from the template base
        // info.
        if ("report".equals(paramKey)) {
            CurrencyConvertServiceImpl.getInstance().executeConvertByRange(modelId, datasetid, templateBaseInfo.getNumber(), alldimensionWithMembers);
        } else if ("entity".equals(paramKey)) {
            // The entity set is passed as read from the map, without a null check.
            Set<String> entitySet = alldimensionWithMembers.get(SysDimensionEnum.Entity.getNumber());
            CurrencyConvertServiceImpl.getInstance().executeConvertByEntity(modelId, datasetid, templateBaseInfo.getNumber(), versionSet, entitySet);
        }
    }
}
