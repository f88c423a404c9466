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
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * The dynamic report process serving the Excel client: each request of the client makes one of these on the page
 * cache of the opened report ({@link ExcelOpenReportParams#getPageCacheId()}), replays the request as the report
 * view's event (open, refresh of a view area, cell edit, toolbar item, confirm answer, F7) and answers with what
 * the report sent to its spread and view (the {@link ExcelSpreadContainer}'s operate maps).
 */
public class ExcelDynamicReportProcess extends DynamicReportProcess implements IExcelOpenReportBaseService {

    private static final String FORM_ID = "eb_reportprocess";

    private ExcelSpreadContainer excelSpreadContainer;

    public ExcelDynamicReportProcess(ExcelOpenReportParams openReportParams) {
        setView(iniFormView(openReportParams, FORM_ID));
        this.spreadContainer = getSpreadContainer(this);
    }

    @Override
    public ExcelSpreadContainer getSpreadContainer(AbstractReportPlugin plugin) {
        if (excelSpreadContainer == null) {
            excelSpreadContainer = new ExcelSpreadContainer();
        }
        return excelSpreadContainer;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        return getSpreadContainer(this);
    }

    private LinkedHashMap<String, Object> operates() {
        return getSpreadContainer(this).getOperateMaps();
    }

    private void selectCell(ExcelOpenReportParams openReportParams) {
        setSpreadSelector(new SpreadSelector(openReportParams.getStartrow(), openReportParams.getStartcol(),
                openReportParams.getEndrow(), openReportParams.getEndcol()));
    }

    /**
     * Opens the report: the template and the report's context go into the page cache, the org, data type and
     * version permissions are checked, then the report is laid out and its first rows are read.
     */
    public LinkedHashMap<String, Object> pluginExcelFirstRefreshData(ExcelOpenReportParams openReportParams) {
        ITemplateModel templateModel = initReportContext(this, openReportParams);
        if (templateModel == null) {
            operates().put(ExcelApiCommon.KEY_ERROR, ResManager.loadKDString("模板不存在。", "ExcelReportProcess_0", "epm-eb-formplugin", new Object[0]));
            return operates();
        }
        if (!ExcelReportCheck.checkVailad(templateModel, openReportParams, getSpreadContainer(this))) {
            return operates();
        }
        initialize();
        afterCreateNewData(null);
        cacheTemplateModel();
        cacheSpreadManager();
        operates().put("pageCacheId", openReportParams.getPageCacheId());
        return operates();
    }

    /**
     * Reads the data of the request's area again.
     */
    public LinkedHashMap<String, Object> pluginExcelRefresh(ExcelOpenReportParams openReportParams) {
        if (getSpreadManager() == null) {
            return pluginExcelFirstRefreshData(openReportParams);
        }
        removeRefreshRows();
        refreshCellData(false, viewArea(openReportParams), false);
        cacheSpreadManager();
        return operates();
    }

    /**
     * The client scrolled: the rows of the request's area not read yet are read.
     */
    public LinkedHashMap<String, Object> pluginExcelVirtualModelCallBack(ExcelOpenReportParams openReportParams) {
        LinkedHashMap<String, Integer> area = new LinkedHashMap<>(4);
        area.put("topRow", openReportParams.getStartrow());
        area.put("bottomRow", openReportParams.getEndrow());
        area.put("leftCol", openReportParams.getStartcol());
        area.put("rightCol", openReportParams.getEndcol());
        LinkedHashMap<String, Object> dataInfo = new LinkedHashMap<>(1);
        dataInfo.put("data", area);
        virtualModelCallBack(dataInfo);
        return operates();
    }

    /**
     * The dimension members (dimension number to member number) of the request's start cell.
     */
    public LinkedHashMap<String, Object> pluginGetCellDimInfo(ExcelOpenReportParams openReportParams) {
        Map<String, String> members = getMemberMapByCell(openReportParams.getStartrow(), openReportParams.getStartcol());
        operates().put("cellDimInfo", members);
        return operates();
    }

    public LinkedHashMap<String, Object> pluginCellValueUpdate(ExcelOpenReportParams openReportParams) {
        return cellValueUpdate(openReportParams);
    }

    /**
     * The client changed cell values (the request's value: a list of {r, c, v}).
     */
    public LinkedHashMap<String, Object> cellValueUpdate(ExcelOpenReportParams openReportParams) {
        selectCell(openReportParams);
        new ExcelSpreadJsAction(this, getSpreadKey()).cellValueUpdate(openReportParams);
        cacheSpreadManager();
        operates().put(ExcelApiCommon.KEY_UPDATE, getPageCache().get(ExcelApiCommon.KEY_UPDATE));
        return operates();
    }

    /**
     * A toolbar or menu item of the client (the request's value is the item key).
     */
    public LinkedHashMap<String, Object> pluginItemClick(ExcelOpenReportParams openReportParams) {
        selectCell(openReportParams);
        String itemKey = String.valueOf(openReportParams.getValue());
        getPageCache().put(ExcelApiCommon.CACHE_CALLBACKBUTTON, itemKey);
        itemClick(new ItemClickEvent(this, itemKey, itemKey));
        return operates();
    }

    /**
     * The answer to a confirm box the report showed (the request's value is the answer's value, e.g. OK or Cancel);
     * the box's callback id is the one kept in the page cache.
     */
    public LinkedHashMap<String, Object> confirmCallBack(ExcelOpenReportParams openReportParams) {
        String callBackId = getPageCache().get(ExcelApiCommon.CACHE_CALLBACKMETHOD);
        if (callBackId == null) {
            return operates();
        }
        int answer = IDUtils.toLong(openReportParams.getValue()).intValue();
        MessageBoxResult result = MessageBoxResult.Cancel;
        for (MessageBoxResult one : MessageBoxResult.values()) {
            if (one.getValue() == answer) {
                result = one;
            }
        }
        getPageCache().remove(ExcelApiCommon.CACHE_CALLBACKMETHOD);
        confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result));
        return operates();
    }

    /**
     * The drop-down items of the F7 cell at the args' row and column.
     */
    public LinkedHashMap<String, Object> spreadF7LookUpDataSub(LookUpDataArgs args) {
        spreadF7LookUpData(args);
        return operates();
    }

    /**
     * Calls the report's public method of that name with the request's value (e.g. "drillthrough",
     * "viewComputeProcess"), at the request's cell.
     */
    public LinkedHashMap<String, Object> invokePluginMethod(ExcelOpenReportParams openReportParams, String methodName) {
        selectCell(openReportParams);
        try {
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
            operates().put(ExcelApiCommon.KEY_ERROR, methodName);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            operates().put(ExcelApiCommon.KEY_ERROR, cause.getMessage());
        }
        return operates();
    }

    private static OlapQuerySync.ViewArea viewArea(ExcelOpenReportParams openReportParams) {
        return new OlapQuerySync.ViewArea(openReportParams.getStartrow(), openReportParams.getEndrow(),
                openReportParams.getStartcol(), openReportParams.getEndcol());
    }
}
