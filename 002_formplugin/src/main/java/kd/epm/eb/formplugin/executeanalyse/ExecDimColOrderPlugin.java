/*
 * Lets the user reorder a list of dimension keys in a grid and hands the new order back to the
 * calling form. afterCreateNewData loads the key list and the model id, failing if either is
 * missing, then fills "entryentity" with each key and its dimension name from the model cache. The
 * move operations (up, down, top, bottom) act on the focused grid row, reorder the list, rebuild
 * the grid and write the list to the page cache. The btn_ok click returns that cached JSON to the
 * parent and closes the dialog, and beforeClosed drops the loaded state.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ExecDimColOrderPlugin extends AbstractFormPlugin {
    private Long model = 0L;
    /**
     * Both fields belong to this plugin instance and are reset by beforeClosed; 0 and null mean
     * "not loaded yet".
     */
    private List<String> dimColOrders = null;

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        // The click handler below depends on btn_ok being registered here.
        super.registerListener(e);
        // 注册监控的按钮
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // An empty list means neither the page cache nor the show parameter held any keys.
        List<String> dimColOrders = getDimColOrders();
        if (dimColOrders.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("维度顺序获取失败，请检查", "ExecDimColOrderPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        // 获取体系ID
        Long modelId = getModelId();
        // Zero means the show parameter carried no "model" value.
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("体系获取失败，请检查", "ExecDimColOrderPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        initEntryData(dimColOrders, modelCacheHelper);
    }

    /**
     * Clears the grid and adds one row per key in list order, so grid row i always shows list
     * element i; movePosition relies on this when it uses the focus row as a list index.
     */
    private void initEntryData(List<String> dimColOrders, IModelCacheHelper modelCacheHelper) {
        this.getModel().deleteEntryData("entryentity");
        for (String dimColOrder : dimColOrders) {
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("dimkey", dimColOrder, newEntryRow);
            Dimension dimension = modelCacheHelper.getDimension(dimColOrder);
            this.getModel().setValue("dimension", dimension.getName(), newEntryRow);
        }
    }

    private List<String> getDimColOrders() {
        // Lookup order is the field, then the page cache, then the show parameter; only a
        // list read from the show parameter is written back.
        if (this.dimColOrders == null) {
            String dimColOrderCache = this.getPageCache().get("dimColOrders");
            if (StringUtils.isNotEmpty(dimColOrderCache)) {
                // The page cache holds the latest order written by cacheDimOrders, so it wins over
                // the original show parameter.
                dimColOrders = SerializationUtils.fromJsonString(dimColOrderCache, ArrayList.class);
            } else {
                String dimColOrderJson = (String) this.getView().getFormShowParameter().getCustomParam("dimColOrders");
                if (StringUtils.isNotEmpty(dimColOrderJson)) {
                    dimColOrders = SerializationUtils.fromJsonString(dimColOrderJson, ArrayList.class);
                    this.cacheDimOrders(dimColOrders);
                } else {
                    // The empty list is stored in the field, so later calls return it without
                    // checking the sources again until beforeClosed resets the field.
                    dimColOrders = new ArrayList<>(16);
                }
            }
        }
        return dimColOrders;
    }

    /**
     * Keeps the field and the page cache in step; click returns the page cache copy, so every
     * change to the order must pass through here.
     */
    private void cacheDimOrders(List<String> dimColOrders) {
        this.dimColOrders = dimColOrders;
        this.getPageCache().put("dimColOrders", SerializationUtils.toJsonString(dimColOrders));
    }

    @Override
    public Long getModelId() {
        // While no "model" parameter exists the value stays 0 and the parameter is read again on
        // each call.
        if (this.model == 0) {
            Object modelObj = this.getView().getFormShowParameter().getCustomParam("model");
            if (modelObj != null) {
                this.model = ConvertUtils.toLong(modelObj);
            }
        }
        return this.model;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        // Only these four operations are reordered here; any other key passes through unchanged.
        switch (operateKey) {
            case "moveentryup":
            case "moveentrydown":
            case "settop":
            case "setbottom":
                movePosition(operateKey);
                break;
            default:
                break;
        }
    }

    /**
     * Example with list [A, B, C] and focus on row 1: moveentryup gives [B, A, C], moveentrydown
     * gives [A, C, B], settop gives [B, A, C], setbottom gives [A, C, B]; the grid is then rebuilt
     * and the new list cached.
     */
    private void movePosition(String operateKey) {
        int selectRow = getSelectRow();
        // A negative focus row is treated as no selection, and nothing is moved.
        if (selectRow < 0) {
            return;
        }
        List<String> dimColOrders = getDimColOrders();
        if ("moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            int exchangeRow;
            if ("moveentryup".equals(operateKey)) {
                exchangeRow = selectRow - 1;
            } else {
                exchangeRow = selectRow + 1;
            }
            // For example, moving row 0 up gives -1, and moving the last row down gives the list
            // size; both show a tip and leave the order unchanged.
            if (exchangeRow < 0 || exchangeRow >= dimColOrders.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为第一行或最后一行，无法移动", "ExecDimColOrderPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Swaps in place, so the loaded list is changed directly; the other two
            // branches build a new list instead.
            this.exchangePosition(dimColOrders, selectRow, exchangeRow);
        } else if ("settop".equals(operateKey)) {
            if (selectRow == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为第一行，无法移动", "ExecDimColOrderPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            dimColOrders = this.changeToTop(dimColOrders, selectRow);
        } else {
            // Only setbottom reaches this branch, since beforeDoOperation calls this method with
            // just four keys.
            if (selectRow == dimColOrders.size() - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前为最后一行，无法移动", "ExecDimColOrderPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            dimColOrders = this.changeToBottom(dimColOrders, selectRow);
        }
        // Rebuilding rows from the reordered list keeps row index and list index aligned for the
        // next move.
        this.initEntryData(dimColOrders, ModelCacheContext.getOrCreate(this.getModelId()));
        this.cacheDimOrders(dimColOrders);
    }

    private void exchangePosition(List<String> dimColOrders, int selectRow, int exchangeRow) {
        String selectOrder = dimColOrders.get(selectRow);
        String exchangeOrder = dimColOrders.get(exchangeRow);
        dimColOrders.set(selectRow, exchangeOrder);
        dimColOrders.set(exchangeRow, selectOrder);
    }

    /**
     * Puts the selected key first and keeps the others in their order, e.g. [A, B, C] with row 2
     * gives [C, A, B].
     */
    private List<String> changeToTop(List<String> dimColOrders, int selectRow) {
        final List<String> retOrder = new ArrayList<>(16);
        retOrder.add(dimColOrders.get(selectRow));
        for (int i = 0; i < dimColOrders.size(); ++i) {
            if (i != selectRow) {
                retOrder.add(dimColOrders.get(i));
            }
        }
        return retOrder;
    }

    /**
     * Keeps the other keys in their order and appends the selected key, e.g. [A, B, C] with row 0
     * gives [B, C, A].
     */
    private List<String> changeToBottom(List<String> dimColOrders, int selectRow) {
        final List<String> retOrder = new ArrayList<>(16);
        for (int i = 0; i < dimColOrders.size(); ++i) {
            if (i != selectRow) {
                retOrder.add(dimColOrders.get(i));
            }
        }
        retOrder.add(dimColOrders.get(selectRow));
        return retOrder;
    }

    private int getSelectRow() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // The focused row, not a checkbox selection, decides which key moves.
        return entryGrid.getEntryState().getFocusRow();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Returns the JSON string last written by cacheDimOrders, which afterCreateNewData already
        // wrote when the list came from the show parameter.
        String dimColOrdersCache = this.getPageCache().get("dimColOrders");
        this.getView().returnDataToParent(dimColOrdersCache);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the loaded state so nothing is reused after the dialog closes.
        this.dimColOrders = null;
        // Resetting to 0 makes getModelId read the show parameter again if the plugin is used
        // after closing.
        this.model = 0L;
    }
}
