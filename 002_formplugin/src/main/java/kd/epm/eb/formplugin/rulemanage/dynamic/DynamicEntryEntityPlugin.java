/*
 * Shows a read-only grid whose text columns and rows are built at runtime from a
 * DynamicEntryEntityPojo passed as a JSON custom parameter, and returns the same pojo to the
 * parent page with the selected row indices added. getEntityType adds one text property per header
 * key to a copy of the entity type, loadCustomControlMetas sends the matching column metadata for
 * the "entryentity" grid, afterCreateNewData attaches the column controls, fills the rows and
 * picks the buttons, and afterBindData preselects the requested rows. Every handler parses the
 * JSON parameter again, so the pojo is not kept in page state between events.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.utils.base.DynamicUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 动态单据体插件
 */
public class DynamicEntryEntityPlugin extends AbstractListPlugin {
    private final static Log log = LogFactory.getLog(DynamicEntryEntityPlugin.class);

    public final static String eb_dynamic_entry_entity = "eb_dynamic_entry_entity";
    public final static String btnok = "btnok";
    public final static String btncancel = "btncancel";
    public final static String btnclose = "btnclose";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object contentString = e.getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        e.getFormShowParameter().setCustomParam(DynamicEntryEntityPojo.class.getName(), contentString);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a listener, so click below handles just that key.
        this.addClickListeners(btnok);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String keyString = control.getKey();
        switch (keyString) {
            case btnok: {
                //获取参数
                Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
                DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                // The current grid selection becomes the output; the input preselection is not
                // copied over.
                int[] outputSelectRowIndexIntArray = entryGrid.getSelectRows();
                // No selection is sent back as a null list rather than an empty one, so the parent
                // must read null as "nothing chosen"; selecting rows 0 and 2 gives [0, 2].
                if (ArrayUtils.isNotEmpty(outputSelectRowIndexIntArray)) {
                    List<Integer> outputSelectRowIndexIntegerList = new ArrayList<>(16);
                    for (int outputSelectRowIndexInt : outputSelectRowIndexIntArray) {
                        outputSelectRowIndexIntegerList.add(outputSelectRowIndexInt);
                    }
                    dynamicEntryEntityPojo.setOutputSelectRowIndexIntegerList(outputSelectRowIndexIntegerList);
                } else {
                    dynamicEntryEntityPojo.setOutputSelectRowIndexIntegerList(null);
                }
                //返回数据
                this.getView().returnDataToParent(JsonUtils.getJsonString(dynamicEntryEntityPojo));
                this.getView().close();
                break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);
        List<Integer> inputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getInputSelectRowIndexIntegerList();
        // A null or empty input list leaves the grid with no preselected rows.
        if (CollectionUtils.isEmpty(inputSelectRowIndexIntegerList)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // The boxed list is copied into an int array because selectRows takes primitive indices.
        int[] inputSelectRowIndexIntArray = new int[inputSelectRowIndexIntegerList.size()];
        for (int i = 0; i < inputSelectRowIndexIntegerList.size(); i = i + 1) {
            inputSelectRowIndexIntArray[i] = inputSelectRowIndexIntegerList.get(i);
        }
        entryGrid.selectRows(inputSelectRowIndexIntArray, 0);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);
        // Rows already in the entry are cleared first, so the rows created below start at index 0
        // and line up with positions in rowMapList.
        this.getModel().deleteEntryData("entryentity");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // Each column control built from the EntryAp is bound to this view and added to the grid,
        // so the runtime columns can render and hold values.
        EntryAp entryAp = DynamicUtils.getEntryAp(dynamicEntryEntityPojo, "entryentity");
        Container container = entryAp.buildRuntimeControl();
        List<Control> controlList = container.getItems();
        for (Control control : controlList) {
            control.setView(this.getView());
            entryGrid.getItems().add(control);
        }
        // The grid is disabled, which makes every cell read-only; rows can still be selected for
        // the OK button.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"entryentity"});
        // A null flag counts as false: then the close button is hidden and OK and cancel stay,
        // while TRUE leaves only the close button.
        if (Boolean.TRUE.equals(dynamicEntryEntityPojo.getOnlyCloseButtonBoolean())) {
            this.getView().setVisible(false, new String[]{btnok, btncancel});
        } else {
            this.getView().setVisible(false, new String[]{btnclose});
        }
        Map<String, String> headerMap = dynamicEntryEntityPojo.getHeaderMap();
        List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
        // Values are written between beginInit and endInit, so they are loaded as initial data
        // rather than as user edits.
        this.getModel().beginInit();
        int[] batchCreateNewEntryRowIntArray = this.getModel().batchCreateNewEntryRow("entryentity", rowMapList.size());
        for (int rowIndexInt : batchCreateNewEntryRowIntArray) {
            // The row index doubles as the list position: with three row maps the created indices
            // are 0, 1 and 2.
            Map<String, String> rowMap = rowMapList.get(rowIndexInt);
            rowMap.forEach((keyString, valueString) -> {
                // Keys missing from headerMap have no registered property and are skipped; for row
                // {a:1, x:2} with headers {a:"A"}, only a is written.
                if (!headerMap.containsKey(keyString)) {
                    return;
                }
                this.getModel().setValue(keyString, valueString, rowIndexInt);
            });
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        // A null multi-select flag is passed as false.
        DynamicUtils.setMultiBoolean(this.getView(), "entryentity", Boolean.TRUE.equals(dynamicEntryEntityPojo.getMultiBoolean()));
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Object contentString = formShowParameter.getCustomParam(DynamicEntryEntityPojo.class.getName());
        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);
        List<Map<String, Object>> mapList = e.getItems();
        EntryAp entryAp = DynamicUtils.getEntryAp(dynamicEntryEntityPojo, "entryentity");
        entryAp.setShowSeq(true);
        //为了让entry控件序号动态创建，也就是setShowSeq的设置生效
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapList.add(mapEntry);
        // The grid key and its generated columns are sent as a custom control meta, so the client
        // receives the dynamic columns along with the sequence column.
        mapEntry.put("id", entryAp.getKey());
        mapEntry.put("columns", entryAp.createControl().get("columns"));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // Properties are added to a clone, not to the type returned by getOriginalEntityType; the
        // clone is handed back through setNewEntityType.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A clone failure is rethrown as a KDException carrying the original message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        Object contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue((String) contentString, DynamicEntryEntityPojo.class);

        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");

        // Each header entry becomes a text property named by its key and labelled by its value,
        // marked DB-ignored so it is never stored; header {"col1":"Amount"} gives a column col1
        // captioned "Amount".
        dynamicEntryEntityPojo.getHeaderMap().forEach((keyString, valueString) -> entryType.registerSimpleProperty((DynamicSimpleProperty) LambdaUtils.get(() -> {
            TextProp textProp = new TextProp();
            textProp.setName(keyString);
            textProp.setDisplayName(new LocaleString(valueString));
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            return textProp;
        })));

        e.setNewEntityType(newMainType);
    }
}
