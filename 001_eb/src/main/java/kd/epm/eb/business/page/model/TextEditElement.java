/*
 * Describes a text field that a page can place either in an area or inside a dynamic entry, and
 * builds it at three levels. addToFront builds design metadata, a FieldAp or EntryFieldAp holding
 * a TextField, and appends it to the entry's EntryAp or to the area's container. For a live form,
 * bindCtrlMapping adds a text property under the element's sign to the main entity type when none
 * exists yet. getControl returns a TextEdit bound to that same sign and, inside an entry, to the
 * entry's sign.
 */
package kd.epm.eb.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class TextEditElement extends Element {

    private static final long serialVersionUID = 1L;
    private String number;
    private String entity;
    private int editStyle;
    private int fieldStyle;

    /**
     * 是否显示名称
     */
    private boolean showTitle;

    /**
     * New elements start with edit style 1, field style 0 and a visible title; number stays null
     * until setNumber is called.
     */
    public TextEditElement(String name, String sign, String entity) {
        this.setName(name);
        this.setSign(sign);
        this.entity = entity;
        this.setEditStyle(1);
        this.setFieldStyle(0);
        this.setShowTitle(true);
    }

    /**
     * Registers fieldKey as a text property on the entity type and, when the container is an entry
     * grid, also on that entry's row type. It then adds a matching TextField to entityMeta and
     * appends a runtime control, bound to model and view, to the container. For an EntryGrid,
     * targetEntity must already hold an EntryProp under the grid's key, or the lookup and cast
     * below fail.
     */
    public static void addTextFieldToMainEntity(Container targContainer,
                                                MainEntityType targetEntity,
                                                EntityMetadata entityMeta,
                                                String fieldKey,
                                                IDataModel model, IFormView view, boolean isDbIgnore) {
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        fieldprop.setDbIgnore(isDbIgnore);
        targetEntity.addProperty(fieldprop);
        if (targContainer instanceof EntryGrid) {
            EntryProp entryPropValue = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
            entryPropValue._collectionItemPropertyType.addProperty(fieldprop);
        }
        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);

        TextField textField = new TextField();
        textField.setKey(fieldKey);
        textField.setEntityMetadata(entityMeta);

        entityMeta.getItems().add(textField);
        field.setField(textField);
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);

        targContainer.getItems().add(control);
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public final void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public int getEditStyle() {
        return editStyle;
    }

    public final void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public int getFieldStyle() {
        return fieldStyle;
    }

    public final void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }


    @Override
    public void addToFront() {
        ControlAp ap = null;
        if (getEntry() != null) {
            ap = new EntryFieldAp();
        } else {
            ap = new FieldAp();
        }
        ((FieldAp) ap).setFireUpdEvt(true);
        ((FieldAp) ap).setName(new LocaleString(getName()));
        ((FieldAp) ap).setKey(getSign());
        TextField basedata = new TextField();
        basedata.setEditStyle(getEditStyle());
        ((FieldAp) ap).setId(getSign());
        basedata.setId(getSign());
        basedata.setKey(getSign());
        ((FieldAp) ap).setShowTitle(isShowTitle());
        ((FieldAp) ap).setField(basedata);
        // Default styling runs first, so the element's own field style, set next, is the one left
        // on the ap.
        setDefaultStyle(ap);
        ((FieldAp) ap).setFieldStyle(getFieldStyle());
        if (getEntry() != null) {
            getEntry().getEntryAp().getItems().add(ap);
        } else {
            getArea().getContainerap().getItems().add(ap);
        }


    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // The property is added only when the sign is not yet on the entity type, so binding the
        // same form again adds no second property or control.
        if (!props.containsKey(this.getSign())) {
            this.addTextFieldToMainEntity(getContainer(view), mainEntityType, this.entityMeta, this.getSign(), view.getModel(), view, this.isDbIgnore());
        }
    }

    @Override
    public Control getControl(IFormView view) {
        TextEdit edit = new TextEdit();
        edit.setKey(this.getSign());
        edit.setModel(view.getModel());
        edit.setView(view);
        // Inside an entry the edit is also keyed to the entry's sign, tying it to that entry.
        if (getEntry() != null) {
            edit.setEntryKey(getEntry().getSign());
        }
        return edit;
    }


}
