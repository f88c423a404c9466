/*
 * Static factories that build form-layout pieces at runtime: a wrapping row panel, field controls,
 * a checkbox field, an entry grid with its columns, and the entity properties that back them. Each
 * control and field gets the same string as both id and key, so callers can find it by key.
 * createField and createDynamicFieldProp switch over FieldTypeEnum in parallel, and both fall back
 * to text for a null type or a type without a case. Callers add children to the panel and columns
 * to the entry after creating them.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

/**
 * 申报模板配置界面的动态控件：面板、字段、分录及其实体属性（属性只存在于界面模型，不入库）。
 */
public class CustomControlHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private CustomControlHelper() {
    }

    /**
     * 动态面板，子控件由调用方加入。
     */
    public static FlexPanelAp createDynamicFlexPanelAp(String key) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setId(key);
        panelAp.setKey(key);
        // Children are laid out in a row and wrap onto a new line when the row is full.
        panelAp.setDirection("row");
        panelAp.setWrap(true);
        return panelAp;
    }

    /**
     * 动态字段控件。
     *
     * @param key 控件标识
     * @param name 标题
     * @param field 编辑的字段，可为空（由调用方随后设置）
     */
    public static FieldAp createDynamicFieldAp(String key, String name, Field<?> field) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        // A null field is left unset rather than cleared, so the caller can attach one afterwards.
        if (field != null) {
            fieldAp.setField(field);
        }
        return fieldAp;
    }

    /**
     * 动态复选框字段。
     */
    public static CheckBoxField createDynamicCheckBoxField(String key, String name) {
        CheckBoxField field = new CheckBoxField();
        field.setId(key);
        field.setKey(key);
        field.setName(new LocaleString(name));
        return field;
    }

    /**
     * 动态分录，列由调用方加入。
     */
    public static EntryAp createDynamicEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setId(key);
        entryAp.setKey(key);
        // Shows the row sequence-number column in the grid.
        entryAp.setShowSeq(true);
        return entryAp;
    }

    /**
     * 分录列：控件与按字段类型创建的字段同用一个标识。
     */
    public static EntryFieldAp createEntryFieldAp(String key, String name, FieldTypeEnum fieldType) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(key);
        entryFieldAp.setKey(key);
        entryFieldAp.setName(new LocaleString(name));
        // The field gets the same id, key and caption as its column control, so the grid column
        // and its bound field are addressed by one key.
        Field<?> field = createField(fieldType);
        field.setId(key);
        field.setKey(key);
        field.setName(new LocaleString(name));
        entryFieldAp.setField(field);
        return entryFieldAp;
    }

    /**
     * Date and DateTime share DateField, and any value without a case falls through to a plain
     * TextField, as null does.
     */
    private static Field<?> createField(FieldTypeEnum fieldType) {
        if (fieldType == null) {
            return new TextField();
        }
        switch (fieldType) {
            case Boolean:
                return new CheckBoxField();
            case BaseDataField:
                return new BasedataField();
            case MulBaseDataField:
                return new MulBasedataField();
            case Date:
            case DateTime:
                return new DateField();
            case IntField:
                return new IntegerField();
            case NumberField:
                return new DecimalField();
            default:
                return new TextField();
        }
    }

    /**
     * 与字段类型对应的动态实体属性：复选框为 BooleanProp，文本为 TextProp，日期为 DateProp，
     * 整数为 LongProp，数值为 DecimalProp；基础资料见 {@link #createDynamicBaseDataProp}。
     */
    public static FieldProp createDynamicFieldProp(String key, String name, FieldTypeEnum fieldType) {
        FieldProp prop;
        // A null type gives a text property, matching createField.
        if (fieldType == null) {
            prop = new TextProp();
        } else {
            switch (fieldType) {
                case Boolean:
                    prop = new BooleanProp();
                    break;
                case Date:
                case DateTime:
                    prop = new DateProp();
                    break;
                case IntField:
                    prop = new LongProp();
                    break;
                case NumberField:
                    prop = new DecimalProp();
                    break;
                // BaseDataField gets a BasedataProp with no base entity set;
                // createDynamicBaseDataProp is the variant that sets the referenced entity.
                case BaseDataField:
                    prop = new BasedataProp();
                    break;
                // Any type without a case here, text types included, gets a TextProp.
                default:
                    prop = new TextProp();
                    break;
            }
        }
        // The property name is the key, the same string the control factories use as the control
        // key.
        prop.setName(key);
        prop.setDisplayName(new LocaleString(name));
        // Marked db-ignored and given an empty alias, so no table column is mapped for the
        // property.
        prop.setDbIgnore(true);
        prop.setAlias("");
        return prop;
    }

    /**
     * 引用 baseEntityId 的动态基础资料属性；其 id 属性为 key_id。
     */
    public static BasedataProp createDynamicBaseDataProp(String key, String baseEntityId) {
        BasedataProp prop = new BasedataProp();
        prop.setName(key);
        // Stored as given, without checking; unlike createDynamicFieldProp, this method sets no
        // display name.
        prop.setBaseEntityId(baseEntityId);
        prop.setDbIgnore(true);
        prop.setAlias("");
        return prop;
    }
}
