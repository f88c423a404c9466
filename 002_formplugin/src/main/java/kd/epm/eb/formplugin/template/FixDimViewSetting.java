/*
 * Runs a dialog where the user picks a dimension view for each dimension and sends the choices
 * back to the form that opened it. When the data is created, the custom params dimMaps, dimViews
 * and DimsWithMembers fill an entry grid with one row per dimension. Each row gets a preselected
 * view, and its view cell is locked when its dimension number is in DimsWithMembers. Clicking a
 * row narrows the view F7 to views that fit that row's dimension. Clicking btnok builds a map from
 * dimension number to view id, returns it as JSON and closes the dialog.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ViewUsageEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class FixDimViewSetting extends AbstractFormPlugin implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        // The grid and the view field may be absent from the layout, so listeners are attached
        // only to controls that exist.
        EntryGrid entry = (EntryGrid) this.getControl(ENTRYENTITY);
        if (entry != null) {
            entry.addRowClickListener(this);
        }
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("view");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // dimMaps is a JSON list of maps read through the keys "id" and "number"; when the param
        // is missing or empty, the grid is left as created.
        String dimsStr = (String) this.getView().getFormShowParameter().getCustomParam("dimMaps");
        if (StringUtils.isNotEmpty(dimsStr)) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> dimMaps = SerializationUtils.fromJsonString(dimsStr, List.class);
            this.loadEntryEntity(dimMaps);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadEntryEntity(List<Map<String, String>> dimMaps) {
        Map<String, Long> dimViews = null;
        // dimViews maps a dimension number to a view id; when it is absent, rows get a dimension
        // but no preselected view.
        String dimViews_str = (String) this.getView().getFormShowParameter().getCustomParams().get("dimViews");
        String areaIndex = (String) this.getView().getFormShowParameter().getCustomParams().get("area");
        String dimsWithMembers_str = (String) this.getView().getFormShowParameter().getCustomParams().get("DimsWithMembers");
        // Starts as an empty set so the contains check in the loop still works when
        // DimsWithMembers is not passed.
        Set<String> dimsWithMembers = new HashSet<>(16);
        if (dimsWithMembers_str != null) {
            dimsWithMembers = SerializationUtils.fromJsonString(dimsWithMembers_str, Set.class);
        }
        if (areaIndex != null) {
            areaIndex = areaIndex.split(":")[0];
        }
        if (StringUtils.isNotEmpty(dimViews_str)) {
            dimViews = SerializationUtils.fromJsonString(dimViews_str, Map.class);
        }
        // Existing rows are removed first so a reload rebuilds the grid instead of appending
        // duplicate rows.
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (dimMaps != null && dimMaps.size() > 0) {
            // All rows are created at once, and row i is then filled from dimMaps entry i.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dimMaps.size());
            // Values set between beginInit and endInit are loaded as initial data rather than as
            // user edits.
            this.getModel().beginInit();
            for (int i = 0; i < dimMaps.size(); i++) {
                Map<String, String> map = dimMaps.get(i);
                this.getModel().setValue("dimension", IDUtils.toLong(map.get("id")), i);
                if (dimViews != null) {
                    this.getModel().setValue("view", IDUtils.toLong(dimViews.get(map.get("number"))), i);
                    // A dimension listed in DimsWithMembers keeps its preset view: the view cell
                    // on that row is disabled.
                    if (dimsWithMembers.contains(map.get("number"))) {
                        this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"view"});
                    }
                }
            }
            this.getModel().endInit();
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only btnok has a case; any other clicked key is ignored.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.saveSetting();
                break;
        }
    }

    // 确定按钮点击事件
    private void saveSetting() {
        // Converts the grid into the result map: a row without a view maps to 0, so rows A with
        // view 123 and B with no view give {"A":123,"B":0}; if two rows share a dimension number,
        // the later row wins.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        if (dynamicObjects != null) {
            Map<String, Long> dimViews = new HashMap<>(16);
            dynamicObjects.forEach(dynamicObject -> {
                if (dynamicObject.getDynamicObject("view") != null) {
                    dimViews.put(dynamicObject.getString("dimension.number"), dynamicObject.getLong("view.id"));
                } else {
                    dimViews.put(dynamicObject.getString("dimension.number"), 0L);
                }
            });
            // Data is returned only when at least one row exists, but the dialog closes whenever
            // the entry collection is not null.
            if (dimViews.size() > 0) {
                this.getView().returnDataToParent(SerializationUtils.toJsonString(dimViews));
            }
            this.getView().close();
        }
    }

    @Override
    public Long getModelId() {
        String str = (String) this.getView().getFormShowParameter().getCustomParam("model");
        // A missing "model" param gives 0; a non-numeric value makes parseLong throw.
        return str == null ? 0L : Long.parseLong(str);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The filter is set on the shared view column control, so it reflects the row clicked most
        // recently until another row is clicked.
        int row = evt.getRow();
        DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
        if (entity != null) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("view");
            DynamicObject dynamicObject = null;
            if (basedataEdit != null) {
                if ((dynamicObject = entity.getDynamicObject("dimension")) != null) {
                    // For the ChangeType dimension, only views that belong to that dimension can
                    // be chosen.
                    if (SysDimensionEnum.ChangeType.getNumber().equals(dynamicObject.getString("number"))) {
                        basedataEdit.setQFilter(new QFilter("dimension", "=", dynamicObject.getLong("id")));
                    } else {
                        // DATASETID must be present as a numeric string, or Long.valueOf throws.
                        String datasetId = (String) this.getView().getFormShowParameter().getCustomParam("DATASETID");
                        Long viewId = DimensionViewServiceHelper.getViewId(Long.valueOf(datasetId), dynamicObject.getString("number"));
                        if (viewId != null) {
                            // When the dataset has a view for this dimension, that view and its
                            // direct children are offered.
                            basedataEdit.setQFilter(new QFilter("id", "=", viewId).or(new QFilter("parent", "=", viewId)));
                        } else {
                            // Without a dataset view, the offered views are those of the dimension
                            // with ANALYSIS usage.
                            basedataEdit.setQFilter(new QFilter("dimension", "=", dynamicObject.getLong("id"))
                                    .and(new QFilter("usage", "=", ViewUsageEnum.ANALYSIS.getIndex())));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
    }
}
