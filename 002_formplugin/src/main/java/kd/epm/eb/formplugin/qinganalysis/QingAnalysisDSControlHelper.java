/*
 * Builds the dynamic parts of the light-analysis data-source page in three layers that have to
 * agree on one key: layout metadata for panel fields and entry columns, properties registered on
 * the entity type so the data model can hold values, and runtime edit controls bound to the model
 * and view. Every builder sets the same string as id, key and field key, so a control, its
 * metadata and its property find each other only through that key. The register methods return
 * early on keys already present, so calling them again for the same key adds nothing.
 */
package kd.epm.eb.formplugin.qinganalysis;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.applyTemplate.helper.CustomControlHelper;

/**
 * 轻分析数据源配置页的动态控件：维度池（隐藏、文本、数值、数值配置）面板里的字段、配置分录的列，
 * 它们在实体上的动态属性（不入库），以及运行时的编辑控件。
 */
public class QingAnalysisDSControlHelper {

    /**
     * All members are static, so the class is never instantiated.
     */
    private QingAnalysisDSControlHelper() {
    }

    /** 把控件的元数据发给客户端，替换标识为 key 的控件。 */
    public static void updateControlMetadata(IFormView view, String key, Map<String, Object> metadata) {
        view.updateControlMetadata(key, metadata);
    }

    /** 维度池面板：字段横排、可换行。 */
    public static FlexPanelAp createFlexPanel(String key) {
        return CustomControlHelper.createDynamicFlexPanelAp(key);
    }

    /**
     * 面板里的文本字段。
     *
     * @param lock       只读（数值字段和配置字段只显示）
     * @param fireUpdEvt 值改变时即时通知后台（文本维度字段点选时用）
     */
    public static FieldAp createTextFieldAp(FlexPanelAp panel, String key, String name, boolean lock, boolean fireUpdEvt) {
        TextField field = new TextField();
        field.setId(key);
        field.setKey(key);
        field.setName(new LocaleString(name));
        // The TextField carries the data type and the FieldAp wraps it as layout; both use key, so
        // the field binds to the entity property registered under that same name.
        FieldAp fieldAp = CustomControlHelper.createDynamicFieldAp(key, name, field);
        fieldAp.setLock(lock);
        fieldAp.setFireUpdEvt(fireUpdEvt);
        // The field shows only once the panel's metadata is sent to the client; the FieldAp is
        // returned so the caller can set more on it first.
        panel.getItems().add(fieldAp);
        return fieldAp;
    }

    /** 面板里引用 baseEntity 的基础资料字段（隐藏维度选成员用）。 */
    public static FieldAp createBaseDataFieldAp(FlexPanelAp panel, String key, String name, String baseEntity) {
        BasedataField field = new BasedataField();
        field.setId(key);
        field.setKey(key);
        field.setName(new LocaleString(name));
        // baseEntity names the entity whose records the field's F7 lists; nothing here checks that
        // it exists.
        field.setBaseEntityId(baseEntity);
        FieldAp fieldAp = CustomControlHelper.createDynamicFieldAp(key, name, field);
        panel.getItems().add(fieldAp);
        return fieldAp;
    }

    /** 配置分录 */
    public static EntryAp createEntry(String key) {
        return CustomControlHelper.createDynamicEntryAp(key);
    }

    public static EntryFieldAp createEntryTextFieldAp(EntryAp entryAp, String key, String name) {
        TextField field = new TextField();
        return addEntryField(entryAp, key, name, field);
    }

    public static EntryFieldAp createEntryBaseDataFieldAp(EntryAp entryAp, String key, String name) {
        BasedataField field = new BasedataField();
        return addEntryField(entryAp, key, name, field);
    }

    /**
     * Shared by the text and base-data entry columns: the field and its EntryFieldAp get the same
     * id, key and name, so the column binds to the entry property named key; no base entity is set
     * here, unlike createBaseDataFieldAp.
     */
    private static EntryFieldAp addEntryField(EntryAp entryAp, String key, String name, kd.bos.metadata.entity.commonfield.Field<?> field) {
        field.setId(key);
        field.setKey(key);
        field.setName(new LocaleString(name));
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setField(field);
        entryAp.getItems().add(fieldAp);
        return fieldAp;
    }

    /** 文本动态属性（不入库） */
    public static void registerSimpleProp(EntityType entityType, String key) {
        // A key already on the entity type is left untouched, whatever kind of property it is.
        if (entityType.getProperties().containsKey(key)) {
            return;
        }
        TextProp prop = new TextProp();
        prop.setName(key);
        // The property is skipped on save and given an empty alias, so its value lives only in the
        // page's data model.
        prop.setDbIgnore(true);
        prop.setAlias("");
        entityType.addProperty(prop);
    }

    /** 文本动态属性，另带记成员 id 的 key_id 属性 */
    public static void registerSimplePropWithId(EntityType entityType, String key) {
        registerSimpleProp(entityType, key);
        // For key "cus_item_5" this is "cus_item_5_id"; its check is separate from the text one,
        // so the id property is still added when the text property already existed.
        String idKey = key + "_id";
        if (entityType.getProperties().containsKey(idKey)) {
            return;
        }
        LongProp idProp = new LongProp();
        idProp.setName(idKey);
        idProp.setDbIgnore(true);
        idProp.setAlias("");
        entityType.addProperty(idProp);
    }

    /** 引用 baseEntity 的基础资料动态属性及其 id 属性 */
    public static void registerComplexProp(EntityType entityType, String key, String baseEntity) {
        if (entityType.getProperties().containsKey(key)) {
            return;
        }
        // Only key is checked, so when key is already present its reference id property is not
        // added either.
        BasedataProp prop = CustomControlHelper.createDynamicBaseDataProp(key, baseEntity);
        entityType.addProperty(prop);
        entityType.addProperty(prop.getRefIdProp());
    }

    public static TextEdit createTextCtl(String key, IDataModel model, IFormView view) {
        return init(new TextEdit(), key, null, model, view);
    }

    public static BasedataEdit createBaseDataCtl(String key, IDataModel model, IFormView view) {
        return init(new BasedataEdit(), key, null, model, view);
    }

    public static TextEdit createEntryTextCtl(String key, String entryKey, IDataModel model, IFormView view) {
        return init(new TextEdit(), key, entryKey, model, view);
    }

    public static BasedataEdit createEntryBaseDataCtl(String key, String entryKey, IDataModel model, IFormView view) {
        return init(new BasedataEdit(), key, entryKey, model, view);
    }

    /**
     * key serves as both control key and field key, so the edit reads and writes the model
     * property of that name; a null entryKey leaves it a header field, otherwise it is a column of
     * that entry.
     */
    private static <T extends FieldEdit> T init(T edit, String key, String entryKey, IDataModel model, IFormView view) {
        edit.setKey(key);
        edit.setFieldKey(key);
        if (entryKey != null) {
            edit.setEntryKey(entryKey);
        }
        edit.setModel(model);
        edit.setView(view);
        return edit;
    }
}
