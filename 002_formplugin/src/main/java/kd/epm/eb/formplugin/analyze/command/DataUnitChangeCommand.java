/*
 * Rescales currency figures in the difference-analysis grid when the user picks a new display
 * unit. doExecute compares the unit stored in the spread manager with the one taken from the
 * command key. It then stores the new unit in the page cache, restyles the unit button and calls
 * refreshDataWhenUnitChange. That method divides each currency cell below the scheme row by the
 * ratio of the two units, pushes all new values to the front-end in one batch and records the new
 * unit in the spread manager.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 单位换算刷新命令：根据用户选择的单位刷新指标中货币类型的数据
 */
public class DataUnitChangeCommand extends DiffAnalyzeCommand {
    /**
     * Command key whose last character is the chosen unit digit.
     */
    private String key;

    public DataUnitChangeCommand(String key) {
        this.key = key;
    }

    @Override
    public void doExecute(IDiffAnalyzePlugin formPlugin) {
        // 获取之前点击的单位
        String dataunit = formPlugin.getSpreadManager().getDataUnit();
        if (StringUtils.isEmpty(dataunit)) {
            // A missing stored unit is treated as unit 0, so the first change scales from 10^0.
            dataunit = "0";
        }
        // 获取实时点击的单位
        String changeunit = key.substring(key.length() - 1);

        // 当前单位不变则不处理
        if (dataunit.equals(changeunit)) {
            return;
        }

        // 更新缓存中单位
        formView.getPageCache().put("dataunit", changeunit);
        // 刷新界面中单位显示
        ReportHelper.refreshBtnUnitStyle(Integer.parseInt(changeunit), formView, "btn_dataunit");
        // 刷新单位变更后的数据
        refreshDataWhenUnitChange(dataunit, changeunit);
        formPlugin.cacheSpreadManager();
    }

    /**
     * 单位变更后刷新表格中数据
     */
    private void refreshDataWhenUnitChange(String oldunit, String newunit) {
        // The ratio is 10^new / 10^old. Old 0 and new 3 give 1000, so 12345 becomes 12.345;
        // changing back from 3 to 0 gives 0.001, and dividing by it restores 12345.
        BigDecimal dataunitBigDecimal = (BigDecimal.TEN.pow(Integer.parseInt(newunit))).divide((BigDecimal.TEN.pow(Integer.parseInt(oldunit))));
        IDiffAnalyzeSpreadManager spreadManager = formPlugin.getSpreadManager();
        int schemeRowIndex = spreadManager.getSchemeRowIndex();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // 记录指标显示格式化
        DiffAnalyzeScheme scheme = formPlugin.getSchemeConfig();
        // Maps each analysis column's display name to its display format, so that percentage
        // columns can be skipped.
        Map<String, String> colFm = new HashMap<>(16);
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = scheme.getAnalyzeColumns();
        for (DiffAnalyzeScheme.DiffAnalyzeColumn column : columns) {
            colFm.put(column.getDisplayName(), column.getDisplayFormat());
        }

        List<Map<String, Object>> parameters = new ArrayList<>(16);
        // 按新旧单位的比例换算数值
        for (int col = 0; col < sheet.getRealMaxCols(); col++) {
            ECell schemeCell = sheet.getECellNotAdd(schemeRowIndex, col);
            // 数据类型为货币且显示格式不带%的需要转换
            if (schemeCell == null
                    || !MetricDataTypeEnum.CURRENCY.getIndex().equals(schemeCell.getUserObject("metricDT"))
                    || (colFm.get(schemeCell.getValue()) != null && colFm.get(schemeCell.getValue()).endsWith("%"))) {
                continue;
            }
            // 将每行数据按新单位重新赋值
            for (int row = schemeRowIndex + 1; row < sheet.getRealMaxRows(); row++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                if (cell == null || !(cell.getValue() instanceof BigDecimal)) {
                    continue;
                }
                // 按照新的单位更新数值
                BigDecimal valueUpdated = ((BigDecimal) cell.getValue()).divide(dataunitBigDecimal);
                cell.setValue(valueUpdated);
                // Each entry carries row, column and new value for the single batch update sent to
                // the front-end.
                Map<String, Object> valMap = new HashMap<String, Object>(3);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
                valMap.put(SpreadProperties.UpdataValueMethod.V.k(), valueUpdated);
                parameters.add(valMap);
            }
        }
        formPlugin.getspreadContainer().updateCellValue(parameters);
        // Recording the new unit makes it the old unit for the next change.
        spreadManager.setDataUnit(newunit);
        formPlugin.cacheSpreadManager();
    }
}
