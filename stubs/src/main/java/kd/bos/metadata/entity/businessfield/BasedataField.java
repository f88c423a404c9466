// Stand-in for the host platform: the design metadata of a base data field: the entity it refers to.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> m = super.createEditor();
        m.put("baseEntityId", baseEntityId);
        return m;
    }

    @Override
    public FieldEdit createEdit() {
        BasedataEdit edit = new BasedataEdit();
        edit.setMustInput(isMustInput());
        return edit;
    }
}
