// Stand-in for the host platform: the design metadata of a field of an entity: key, name, must-input, default.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;

public class Field<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String fieldName;
    private boolean mustInput;
    private Object defValue;
    private Object entityMetadata;
    /** Further properties set by the setters below; createEditor writes them out. */
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public Object getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(Object entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The field's kind in its editor metadata ("type"). */
    protected String getType() {
        return getClass().getSimpleName().replaceAll("Field$", "").toLowerCase();
    }

    /** The editor part of a field control's metadata. */
    public Map<String, Object> createEditor() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", getId());
        m.put("key", key);
        m.put("type", getType());
        m.put("mi", mustInput);
        if (defValue != null) {
            m.put("dv", defValue);
        }
        m.putAll(props);
        return m;
    }

    /** The edit control of this field. */
    public FieldEdit createEdit() {
        FieldEdit edit = new FieldEdit();
        edit.setMustInput(mustInput);
        return edit;
    }

    public void setViewDetail(boolean viewDetail) {
        props.put("viewDetail", viewDetail);
    }

    public void setEnableNull(boolean enableNull) {
        props.put("enableNull", enableNull);
    }

    public void setZeroShow(boolean zeroShow) {
        props.put("zeroShow", zeroShow);
    }

    public void setDataScope(String dataScope) {
        props.put("dataScope", dataScope);
    }
}
