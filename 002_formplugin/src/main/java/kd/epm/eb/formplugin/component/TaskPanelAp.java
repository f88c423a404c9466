/*
 * Builds one fixed-width card for a single task. The constructor stores the task, view and model,
 * then initStyle gives the panel a key and a bordered column layout. loadTaskInfo adds labels for
 * name, number and description, plus start-date, planned-time and end-date fields built through
 * ComponentUtils against the current form's metadata. The task's values for those three fields are
 * kept in valueMap rather than written at once, and updateModelValue later copies them into the
 * data model under the same keys used for the fields.
 */
package kd.epm.eb.formplugin.component;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.formplugin.utils.ComponentUtils;

public class TaskPanelAp extends FlexPanelAp {

    private static final long serialVersionUID = 2540115806945211181L;
    
    private IFormView view = null;

    public final void setView(IFormView view) {
        this.view = view;
    }
    
    public IFormView getView() {
        return view;
    }

    private IDataModel model = null;
    public final void setModel(IDataModel model) {
        this.model = model;
    }
    public IDataModel getModel() {
        return model;
    }
    
    private DynamicObject task = null;

    public final void setTask(DynamicObject task) {
        this.task = task;
    }
    
    public DynamicObject getTask() {
        return task;
    }

    // 子项字段集合(fieldKey, Map(key=A|F, value=Field|LabelAp|ControlAp))
    private Map<String, Map<String, Object>> fieldMap = new HashMap<>(16);

    /**
     * Returns the live map rather than a copy. loadTaskInfo puts an entry only when a field
     * builder returned a non-null map, so a field that was not built has no entry here.
     */
    public Map<String, Map<String, Object>> getFieldMap() {
        return fieldMap;
    }

    // 界面字段值集合
    private Map<String, Object> valueMap = new HashMap<>(16);
    
    /**
     * Also the live map, but unlike fieldMap it gets an entry for all three fields even when the
     * builder returned null or the task value is null. updateModelValue is its only reader in this
     * class.
     */
    public Map<String, Object> getValueMap(){
				return valueMap;
			}

    /**
     * The three setters must run before initStyle and loadTaskInfo, since both read the task and
     * loadTaskInfo also reads the model and view.
     */
    public TaskPanelAp(DynamicObject task, IFormView view, IDataModel model) {
        setTask(task);
        setView(view);
        setModel(model);
        this.initStyle();
        this.loadTaskInfo();
    }

    protected final void initStyle() {
        // The panel key comes from the task number, e.g. number T01 gives task_T01, so two cards
        // on one form get distinct keys only if their task numbers differ; TaskSetPanelAp maps
        // this key back to the number.
        this.setKey("task_" + this.getTask().getString("number"));
        this.setWidth(new LocaleString("250px"));
        this.setDirection("column");
        this.setAlignItems("stretch");
        this.setWrap(false);
        this.setGrow(0);
        this.setShrink(0);
        this.setOverflow("hide");

        Style style = new Style();
        this.setStyle(style);

        Border border = new Border();
        border.setTop("1px_solid_#cccccc");
        border.setLeft("1px_solid_#cccccc");
        border.setRight("1px_solid_#cccccc");
        border.setBottom("1px_solid_#cccccc");
        style.setBorder(border);

        Margin margin = new Margin();
        margin.setTop("10px");
        margin.setBottom("10px");
        margin.setLeft("10px");
        margin.setRight("10px");
        style.setMargin(margin);

        Padding padding = new Padding();
        padding.setTop("15px");
        padding.setLeft("15px");
        padding.setRight("15px");
        padding.setBottom("15px");
        style.setPadding(padding);
    }

    /**
     * 加载任务项上的信息
     */
    protected final void loadTaskInfo() {
        String fieldKey = null;

        // 任务项信息
        String number = this.getTask().getString("number");
        String name = this.getTask().getString("name");// 任务名称
        String description = this.getTask().getString("description");// 任务描述
        Date begin = this.getTask().getDate("begintime");// 开始日期
        BigDecimal time = this.getTask().getBigDecimal("time");// 计划耗时
        Date deadline = this.getTask().getDate("deadline");// 结束日期

        // 界面信息
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // Resolves the form's runtime metadata from the model's entity name, then the entity
        // metadata from the form's entity id; both are handed to the field builders below together
        // with the property collection.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);

        // Each child key ends with the task number, e.g. lab_name_key_T01, so the same six
        // children can exist once per task card on one form.
        fieldKey = "lab_name_key_" + number;
        LabelAp nameAp = ComponentUtils.addLabelEle(this, fieldKey, name);
        if (nameAp != null) {
            nameAp.setFontSize(14);
        }

        fieldKey = "lab_num_key_" + number;
        LabelAp numberAp = ComponentUtils.addLabelEle(this, fieldKey, number);
        if (numberAp != null) {
            numberAp.setFontSize(10);
        }

        fieldKey = "lab_des_key_" + number;
        LabelAp descriptionAp = ComponentUtils.addLabelEle(this, fieldKey, description);
        if (descriptionAp != null) {
            descriptionAp.setFontSize(10);
        }

        fieldKey = "begin_key_" + number;
        Map<String, Object> beginMap = ComponentUtils.addDateEle(this, fieldKey,
                ResManager.loadKDString("开始日期", "TaskPanelAp_0", "epm-eb-formplugin", new Object[0]), mainEntityType, entityMeta, this.getModel(), this.getView(), props);
        if (beginMap != null) {
            this.getFieldMap().put(fieldKey, beginMap);
            FieldAp fieldAp = (FieldAp) beginMap.get("A");
            if (fieldAp != null) {
                fieldAp.setFontSize(10);
            }
        }
        // The start date is queued for updateModelValue whether or not the field was built; a null
        // date is kept here and skipped there.
        this.getValueMap().put(fieldKey, begin);

        fieldKey = "time_key_" + number;
        Map<String, Object> timeMap = ComponentUtils.addNumriceEle(this, fieldKey,
                ResManager.loadKDString("计划耗时", "TaskPanelAp_1", "epm-eb-formplugin", new Object[0]), mainEntityType, entityMeta, this.getModel(), this.getView(), props);
        if (timeMap != null) {
            this.getFieldMap().put(fieldKey, timeMap);
            FieldAp fieldAp = (FieldAp) timeMap.get("A");
            if (fieldAp != null) {
                fieldAp.setFontSize(10);
                
                // A new Style replaces whatever style the builder gave the field, so the -30px top
                // margin set below is the only setting left in it.
                fieldAp.setStyle(new Style());
                fieldAp.getStyle().setMargin(new Margin());
                fieldAp.getStyle().getMargin().setTop("-30px");
            }
            IntegerField field = (IntegerField) timeMap.get("F");
            if (field != null) {
                // Limits the planned-time integer field to 0 through 1000, written as a bracketed
                // interval.
                field.setDataScope("[0,1000]");
            }
        }
        this.getValueMap().put(fieldKey, time);

        fieldKey = "dead_key_" + number;
        Map<String, Object> deadMap = ComponentUtils.addDateEle(this, fieldKey,
                ResManager.loadKDString("结束日期", "TaskPanelAp_2", "epm-eb-formplugin", new Object[0]), mainEntityType, entityMeta, this.getModel(), this.getView(), props);
        if (deadMap != null) {
            this.getFieldMap().put(fieldKey, deadMap);
            FieldAp fieldAp = (FieldAp) deadMap.get("A");
            if (fieldAp != null) {
                fieldAp.setFontSize(10);
                
                // Same style replacement as for planned time, here with both a top and a bottom
                // margin.
                fieldAp.setStyle(new Style());
                fieldAp.getStyle().setMargin(new Margin());
                fieldAp.getStyle().getMargin().setTop("-30px");
                fieldAp.getStyle().getMargin().setBottom("-5px");
            }
        }
        this.getValueMap().put(fieldKey, deadline);
    }
    
    
    /**
     * Copies the queued task values into the data model, using each field key as the property
     * name; an empty map returns at once. TaskSetPanelAp calls this for every card between the
     * model's beginInit and endInit.
     */
    public void updateModelValue() {
        if (this.getValueMap().isEmpty()) {
            return;
        }
        Map.Entry<String, Object> entry = null;
        for (Iterator<Map.Entry<String, Object>> iter = this.getValueMap().entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            // A null value, such as a task without a deadline, leaves the model's current value
            // for that field untouched.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            this.getModel().setValue(entry.getKey(), entry.getValue());
        }
    }

}
