package kd.epm.eb.formplugin.excel.report;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * A report process serving the Excel client (fixed or dynamic): each request of the client makes one on the page
 * cache of the opened report ({@link ExcelOpenReportParams#getPageCacheId()}), replays the request as the report
 * view's event (open, refresh of a view area, cell edit, toolbar item, confirm answer, F7) and answers with what
 * the report sent to its spread and view (the {@link ExcelSpreadContainer}'s operate maps).
 */
public interface IExcelReportProcessService extends IExcelOpenReportBaseService {

    /**
     * The report process itself.
     */
    default AbstractReportPlugin reportPlugin() {
        // Every implementer must be a report plugin; any other fails here with ClassCastException.
        return (AbstractReportPlugin) this;
    }

    /**
     * Reads the cell data of the view area again (the report's own refresh).
     */
    void refreshViewArea(OlapQuerySync.ViewArea viewArea);

    void cacheTemplateModel();

    void spreadF7LookUpData(LookUpDataArgs args);

    /**
     * What the report sent to its spread and view since the request began: the answer to the client.
     */
    default LinkedHashMap<String, Object> operates() {
        // One map per request: each method below adds to it and returns it.
        return getSpreadContainer(reportPlugin()).getOperateMaps();
    }

    /**
     * Selects the request's cells in the report.
     */
    default void selectCell(ExcelOpenReportParams openReportParams) {
        reportPlugin().setSpreadSelector(new SpreadSelector(openReportParams.getStartrow(), openReportParams.getStartcol(),
                openReportParams.getEndrow(), openReportParams.getEndcol()));
    }

    /**
     * Opens the report: the template and the report's context go into the page cache, the org, data type and
     * version permissions are checked, then the report is laid out and its first rows are read.
     */
    default LinkedHashMap<String, Object> pluginExcelFirstRefreshData(ExcelOpenReportParams openReportParams) {
        ITemplateModel templateModel = initReportContext(reportPlugin(), openReportParams);
        if (templateModel == null) {
            operates().put(ExcelApiCommon.KEY_ERROR, ResManager.loadKDString("模板不存在。", "ExcelReportProcess_0", "epm-eb-formplugin", new Object[0]));
            return operates();
        }
        // The check is given the container, so whatever it adds reaches the client; on failure the
        // report is not laid out.
        if (!ExcelReportCheck.checkVailad(templateModel, openReportParams, getSpreadContainer(reportPlugin()))) {
            return operates();
        }
        // Replayed after the context is set; the template and spread manager are cached
        // afterwards, so later requests on this page cache find them.
        reportPlugin().initialize();
        reportPlugin().afterCreateNewData(null);
        cacheTemplateModel();
        reportPlugin().cacheSpreadManager();
        // Sent only when the open succeeds.
        operates().put("pageCacheId", openReportParams.getPageCacheId());
        return operates();
    }

    /**
     * Reads the data of the request's area again.
     */
    default LinkedHashMap<String, Object> pluginExcelRefresh(ExcelOpenReportParams openReportParams) {
        // No spread manager is cached on this page cache, so the request opens the report instead.
        if (reportPlugin().getSpreadManager() == null) {
            return pluginExcelFirstRefreshData(openReportParams);
        }
        reportPlugin().removeRefreshRows();
        refreshViewArea(viewArea(openReportParams));
        // Cached again so the next request sees the rows read here.
        reportPlugin().cacheSpreadManager();
        return operates();
    }

    /**
     * The client scrolled: the rows of the request's area not read yet are read.
     */
    default LinkedHashMap<String, Object> pluginExcelVirtualModelCallBack(ExcelOpenReportParams openReportParams) {
        // Shaped as the spread's scroll event: {data: {topRow, bottomRow, leftCol, rightCol}}.
        LinkedHashMap<String, Integer> area = new LinkedHashMap<>(4);
        area.put("topRow", openReportParams.getStartrow());
        area.put("bottomRow", openReportParams.getEndrow());
        area.put("leftCol", openReportParams.getStartcol());
        area.put("rightCol", openReportParams.getEndcol());
        LinkedHashMap<String, Object> dataInfo = new LinkedHashMap<>(1);
        dataInfo.put("data", area);
        reportPlugin().virtualModelCallBack(dataInfo);
        return operates();
    }

    /**
     * The dimension members (dimension number to member number) of the request's start cell.
     */
    default LinkedHashMap<String, Object> pluginGetCellDimInfo(ExcelOpenReportParams openReportParams) {
        Map<String, String> members = reportPlugin().getMemberMapByCell(openReportParams.getStartrow(), openReportParams.getStartcol());
        operates().put("cellDimInfo", members);
        return operates();
    }

    default LinkedHashMap<String, Object> pluginCellValueUpdate(ExcelOpenReportParams openReportParams) {
        return cellValueUpdate(openReportParams);
    }

    /**
     * The client changed cell values (the request's value: a list of {r, c, v}).
     */
    default LinkedHashMap<String, Object> cellValueUpdate(ExcelOpenReportParams openReportParams) {
        selectCell(openReportParams);
        new ExcelSpreadJsAction(reportPlugin(), reportPlugin().getSpreadKey()).cellValueUpdate(openReportParams);
        reportPlugin().cacheSpreadManager();
        // The page cache's update entry, as the edit left it, goes back with the answer.
        operates().put(ExcelApiCommon.KEY_UPDATE, reportPlugin().getPageCache().get(ExcelApiCommon.KEY_UPDATE));
        return operates();
    }

    /**
     * A toolbar or menu item of the client (the request's value is the item key).
     */
    default LinkedHashMap<String, Object> pluginItemClick(ExcelOpenReportParams openReportParams) {
        selectCell(openReportParams);
        String itemKey = String.valueOf(openReportParams.getValue());
        // Kept for a confirm answer that may follow; the key serves as both the item key and the
        // operation key of the event.
        reportPlugin().getPageCache().put(ExcelApiCommon.CACHE_CALLBACKBUTTON, itemKey);
        reportPlugin().itemClick(new ItemClickEvent(reportPlugin(), itemKey, itemKey));
        return operates();
    }

    /**
     * The answer to a confirm box the report showed (the request's value is the answer's value, e.g. OK or Cancel);
     * the box's callback id is the one kept in the page cache.
     */
    default LinkedHashMap<String, Object> confirmCallBack(ExcelOpenReportParams openReportParams) {
        String callBackId = reportPlugin().getPageCache().get(ExcelApiCommon.CACHE_CALLBACKMETHOD);
        // No box is waiting, so the answer is ignored.
        if (callBackId == null) {
            return operates();
        }
        // A numeric value is expected; e.g. "2" picks the result whose value is 2, and no match
        // leaves Cancel.
        int answer = IDUtils.toLong(openReportParams.getValue()).intValue();
        MessageBoxResult result = MessageBoxResult.Cancel;
        for (MessageBoxResult one : MessageBoxResult.values()) {
            if (one.getValue() == answer) {
                result = one;
            }
        }
        // Removed before the callback, so a box the callback shows keeps its own id and a repeated
        // answer is ignored.
        reportPlugin().getPageCache().remove(ExcelApiCommon.CACHE_CALLBACKMETHOD);
        reportPlugin().confirmCallBack(new MessageBoxClosedEvent(reportPlugin(), callBackId, result));
        return operates();
    }

    /**
     * The drop-down items of the F7 cell at the args' row and column.
     */
    default LinkedHashMap<String, Object> spreadF7LookUpDataSub(LookUpDataArgs args) {
        spreadF7LookUpData(args);
        return operates();
    }

    /**
     * Calls the report's public method of that name with the request's value (e.g. "drillthrough",
     * "viewComputeProcess"), at the request's cell.
     */
    default LinkedHashMap<String, Object> invokePluginMethod(ExcelOpenReportParams openReportParams, String methodName) {
        selectCell(openReportParams);
        try {
            // Public methods only, inherited ones too; the first with the name and one or no
            // parameter wins, and getMethods has no fixed order.
            for (Method method : getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
                    method.invoke(this, openReportParams.getValue());
                    return operates();
                }
                if (method.getName().equals(methodName) && method.getParameterCount() == 0) {
                    method.invoke(this);
                    return operates();
                }
            }
            // No such method: the error is just the method name.
            operates().put(ExcelApiCommon.KEY_ERROR, methodName);
        } catch (ReflectiveOperationException e) {
            // An InvocationTargetException wraps what the method threw; that message becomes the
            // error, and it may be null.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            operates().put(ExcelApiCommon.KEY_ERROR, cause.getMessage());
        }
        return operates();
    }

    private static OlapQuerySync.ViewArea viewArea(ExcelOpenReportParams openReportParams) {
        // ViewArea takes the rows first, then the columns.
        return new OlapQuerySync.ViewArea(openReportParams.getStartrow(), openReportParams.getEndrow(),
                openReportParams.getStartcol(), openReportParams.getEndcol());
    }
}
