/*
 * Routes each Excel report request to either a fixed-report process or a dynamic-report process.
 * The choice is made on every call by comparing the report type in the request's base info with
 * the EBFIX template type number. Each public method builds a new process object from the same
 * parameters and then calls one of its methods, so no process instance is kept between calls.
 * Floating-row F7 filters, setting F7 values and inserting floating rows exist only for fixed
 * reports; for any other report type these methods return null.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.LinkedHashMap;

import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;

public class ExcelOpenReportHelper {
    public LinkedHashMap<String, Object> excelFirstRefreshData(ExcelOpenReportParams openReportParams){
        // The EBFIX number is the receiver of equals, so a null report type counts as dynamic,
        // while a null base info throws. For example, a report type equal to EBFIX's number goes
        // to ExcelFixReportProcess and any other value goes to ExcelDynamicReportProcess.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).pluginExcelFirstRefreshData(openReportParams);
        } else {
            return new ExcelDynamicReportProcess(openReportParams).pluginExcelFirstRefreshData(openReportParams);
        }
    }

    /**
     * Uses the same routing as the first-refresh path but calls each process's refresh entry point
     * instead.
     */
    public LinkedHashMap<String, Object> excelRefresh(ExcelOpenReportParams openReportParams){
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).pluginExcelRefresh(openReportParams);
        } else {
            return new ExcelDynamicReportProcess(openReportParams).pluginExcelRefresh(openReportParams);
        }
    }

    // 普通公式执行回调
    public LinkedHashMap<String, Object> excelVirtualModelCallBack(ExcelOpenReportParams openReportParams) {
        // Same fixed/dynamic switch; both process types provide a virtual-model callback.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).pluginExcelVirtualModelCallBack(openReportParams);
        } else {
            return new ExcelDynamicReportProcess(openReportParams).pluginExcelVirtualModelCallBack(openReportParams);
        }
    }

    // 获取cell维度信息
    public LinkedHashMap<String, Object> getCellDimInfo(ExcelOpenReportParams openReportParams) {
        // Same switch; both process types return the cell's dimension information as a map.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).pluginGetCellDimInfo(openReportParams);
        } else {
            return new ExcelDynamicReportProcess(openReportParams).pluginGetCellDimInfo(openReportParams);
        }
    }

    // 动态设置浮动行的维度成员信息
    public LinkedHashMap<String, Object> getFloadCellF7Filter(ExcelOpenReportParams openReportParams) {
        // Only fixed reports get floating-row F7 scopes, so callers must handle a null result for
        // dynamic reports.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).backFloatF7Scopes(openReportParams);
        } else {
            return null;
        }
    }

    public LinkedHashMap<String, Object> setF7Value(ExcelOpenReportParams openReportParams) {
        // Only fixed reports support this; other report types get null, as with the floating-row
        // filter above.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).setF7Value(openReportParams);
        } else {
            return null;
        }
    }

    // 判断表格是否已编辑
    public boolean isModified(ExcelOpenReportParams openReportParams) {
        // The process's isModified takes no arguments, so everything it needs must reach it
        // through the constructor. Unlike the other routes, it returns a plain boolean instead of
        // a map.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).isModified();
        } else {
            return new ExcelDynamicReportProcess(openReportParams).isModified();
        }
    }

    // 单元格发生变化
    public LinkedHashMap<String, Object> cellValueUpdate(ExcelOpenReportParams openReportParams) {
        // The two processes use differently named entry points: fixed reports go through
        // pluginCellValueUpdate and dynamic reports through cellValueUpdate.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).pluginCellValueUpdate(openReportParams);
        } else {
            return new ExcelDynamicReportProcess(openReportParams).cellValueUpdate(openReportParams);
        }
    }

    // 插入浮动行
    public LinkedHashMap<String, Object> insertFloatRows(ExcelOpenReportParams openReportParams) {
        // Floating rows can only be inserted into fixed reports; dynamic reports get null and
        // nothing is inserted.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).insertFloatRows(openReportParams);
        } else {
            return null;
        }
    }

    /**
     * 单元格右击菜单事件
     */
    public LinkedHashMap<String, Object> itemClick(ExcelOpenReportParams openReportParams) {
        // Both process types handle the right-click menu item through their pluginItemClick
        // method.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).pluginItemClick(openReportParams);
        } else {
            return new ExcelDynamicReportProcess(openReportParams).pluginItemClick(openReportParams);
        }
    }

    // 确认回调
    public LinkedHashMap<String, Object> confirmCallBack(ExcelOpenReportParams openReportParams) {
        // Both process types expose confirmCallBack with the same signature, so only the target
        // class differs.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).confirmCallBack(openReportParams);
        } else {
            return new ExcelDynamicReportProcess(openReportParams).confirmCallBack(openReportParams);
        }
    }

    // F7下拉列表
    public LinkedHashMap<String, Object> spreadF7LookUpData(ExcelOpenReportParams openReportParams) {
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        // The F7 lookup needs only a cell position here, so a LookUpDataArgs is filled from the
        // request's start column and start row; no other field of the args is set.
        LookUpDataArgs args = new LookUpDataArgs();
        args.setC(openReportParams.getStartcol());
        args.setR(openReportParams.getStartrow());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).spreadF7LookUpDataSub(args);
        } else {
            return new ExcelDynamicReportProcess(openReportParams).spreadF7LookUpDataSub(args);
        }
    }

    // 重算
    public LinkedHashMap<String, Object> pluginViewComputeProcess(ExcelOpenReportParams openReportParams) {
        // Recalculation is not a dedicated method on the processes; it is called through
        // invokePluginMethod by the name "viewComputeProcess". That string must match the plugin's
        // method name, because the compiler does not check it.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).invokePluginMethod(openReportParams,"viewComputeProcess");
        } else {
            return new ExcelDynamicReportProcess(openReportParams).invokePluginMethod(openReportParams,"viewComputeProcess");
        }
    }

    // 穿透
    public LinkedHashMap<String, Object> pluginDrillThrough(ExcelOpenReportParams openReportParams) {
        // Drill-through is also called by method name, "drillthrough", so the same name-matching
        // rule applies.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if (isFixReport) {
            return new ExcelFixReportProcess(openReportParams).invokePluginMethod(openReportParams,"drillthrough");
        } else {
            return new ExcelDynamicReportProcess(openReportParams).invokePluginMethod(openReportParams,"drillthrough");
        }
    }
}
