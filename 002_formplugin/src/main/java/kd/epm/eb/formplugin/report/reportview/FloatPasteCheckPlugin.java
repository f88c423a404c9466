/*
 * Keeps the paste-check list serialized in the page cache under floatPasteInfos and reads it back
 * from there at every step, seeding it from the show parameter when the form's data is created.
 * The entry grid mirrors that list, so grid row n is element n of the list. The initial load or a
 * row click stores the focused row index and its pasted text. When the member picker closes, the
 * chosen member is written into that row's info, the cache is re-serialized and the grid row is
 * refilled. The OK button returns the whole list, serialized, to the parent form and closes.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.fix.FloatPasteInfo;

/**
 * Plugin of the paste check form (eb_fixreportpaste): lists the values pasted into float cells of a fixed report
 * with whether a member of that text exists, lets the user pick the member a value stands for (the member picker's
 * result comes back as "cellF7") and returns the checked values to the report ("floatpasteupdate").
 */
public class FloatPasteCheckPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String ENTRY = "entryentity";
    /**
     * One key serves both the show parameter and the page cache; the row index is kept as text
     * under the second key.
     */
    private static final String KEY_INFOS = "floatPasteInfos";
    private static final String KEY_ROW = "pasteRow";

    /**
     * Both are filled lazily by their getters unless set from outside first.
     */
    private Long modelId;
    private IModelCacheHelper modelCacheHelper;

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * The model set on the plugin, else the one the report passed as "modelid".
     */
    public Long getModelId() {
        // With no view yet, an unset id is returned as it is.
        if (IDUtils.isNull(modelId) && this.getView() != null) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelid"));
        }
        return modelId;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            // Built once from the model id, so the model id must resolve before the first member
            // lookup.
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button feeds click, and the grid's row clicks feed entryRowClick.
        this.addClickListeners("btnok");
        EntryGrid grid = this.getControl(ENTRY);
        if (grid != null) {
            grid.addRowClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String infos = (String) this.getView().getFormShowParameter().getCustomParam(KEY_INFOS);
        // Without the serialized list the grid stays empty and no row is remembered.
        if (infos == null) {
            return;
        }
        // Stored before it is read, so getInfos and every later event work from the cache.
        this.getPageCache().put(KEY_INFOS, infos);
        List<FloatPasteInfo> floatPasteInfos = getInfos();
        IDataModel model = this.getModel();
        for (FloatPasteInfo info : floatPasteInfos) {
            // Rows are created in list order, so a grid index is also a list index; entryRowClick
            // and closedCallBack rely on that.
            int row = model.createNewEntryRow(ENTRY);
            fillRow(row, info);
        }
        if (!floatPasteInfos.isEmpty()) {
            // The first row counts as focused until another is clicked, so a picker opened at once
            // targets row 0.
            rememberRow(0, floatPasteInfos.get(0));
        }
    }

    /**
     * The focused row's pasted text goes to the page cache, where the member picker reads it to narrow its choices.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        List<FloatPasteInfo> infos = getInfos();
        int row = evt.getRow();
        // A click outside the list, such as a negative row, changes nothing.
        if (row >= 0 && row < infos.size()) {
            rememberRow(row, infos.get(row));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        kd.bos.form.control.Control source = (kd.bos.form.control.Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            // Returns the list, including any members picked, serialized the same way the cache
            // holds it.
            this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(new ArrayList<>(getInfos())));
            this.getView().close();
        }
    }

    /**
     * The member picked for the focused row: the row's value now stands for that member.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (!"cellF7".equals(closedCallBackEvent.getActionId()) || closedCallBackEvent.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        String cachedRow = this.getPageCache().get(KEY_ROW);
        List<FloatPasteInfo> infos = getInfos();
        // With no remembered row, row 0 is used; an empty selection or a row past the list (row 3
        // with two infos) leaves everything unchanged.
        int row = cachedRow == null ? 0 : Integer.parseInt(cachedRow);
        if (rows.isEmpty() || row >= infos.size()) {
            return;
        }
        FloatPasteInfo info = infos.get(row);
        // Only the first selected row counts, and the member is looked up in the info's own
        // dimension and view.
        Long memberId = IDUtils.toLong(rows.get(0).getPrimaryKeyValue());
        Member member = getModelCacheHelper().getMember(info.getDimNumber(), info.getViewId(), memberId);
        // A member id the cache does not know leaves the row unchanged.
        if (member == null) {
            return;
        }
        info.setNumber(member.getNumber());
        // These changes go to a deserialized copy, so the cache must be rewritten or later reads
        // and the OK return would still see the old values.
        info.setCheckResult(1);
        this.getPageCache().put(KEY_INFOS, ObjectSerialUtil.toByteSerialized(new ArrayList<>(infos)));
        fillRow(row, info);
    }

    private void fillRow(int row, FloatPasteInfo info) {
        IDataModel model = this.getModel();
        // Each grid field mirrors one property of the info.
        model.setValue("pastevalue", info.getPasteValue(), row);
        model.setValue("dimnumber", info.getDimNumber(), row);
        model.setValue("parentnumber", info.getParentNumber(), row);
        model.setValue("checkresult", info.getCheckResult(), row);
        model.setValue("number", info.getNumber(), row);
    }

    private void rememberRow(int row, FloatPasteInfo info) {
        this.getPageCache().put(KEY_ROW, String.valueOf(row));
        // The pasted text goes under pasteValue, next to the row index.
        this.getPageCache().put("pasteValue", info.getPasteValue());
    }

    @SuppressWarnings("unchecked")
    private List<FloatPasteInfo> getInfos() {
        String infos = this.getPageCache().get(KEY_INFOS);
        // An empty list instead of null, so callers can iterate without a check.
        if (infos == null) {
            return new ArrayList<>();
        }
        return (List<FloatPasteInfo>) ObjectSerialUtil.deSerializedBytes(infos);
    }
}
