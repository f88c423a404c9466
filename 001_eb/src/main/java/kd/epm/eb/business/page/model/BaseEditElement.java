package kd.epm.eb.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Page element that renders a base data picker (F7) of one entity, identified by its sign,
 * either at the top level of an area or as a column of a dynamic entry.
 */
public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    /** the base data entity the picker selects from */
    private String entity;

    public BaseEditElement(String name, String sign, String entity) {
        this.setName(name);
        this.setSign(sign);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** The design field of the picker. */
    protected BasedataField newField() {
        return new BasedataField();
    }

    /** The run time property of the picker. */
    protected BasedataProp newProp() {
        return new BasedataProp(getSign(), entity);
    }

    /** The run time control of the picker. */
    protected BasedataEdit newEdit() {
        return new BasedataEdit();
    }

    @Override
    public void addToFront() {
        // Inside an entry the field becomes a column of the entry. Without an entry it goes into
        // the area's container, so getArea must have been set through Area.addElement.
        FieldAp ap = getEntry() != null ? new EntryFieldAp() : new FieldAp();
        ap.setFireUpdEvt(true);
        ap.setName(new LocaleString(getName()));
        ap.setId(getSign());
        ap.setKey(getSign());
        BasedataField field = newField();
        field.setId(getSign());
        field.setKey(getSign());
        field.setBaseEntityId(entity);
        ap.setField(field);
        // This must come after setField, because setDefaultStyle writes must-input only onto a
        // field the FieldAp already holds.
        setDefaultStyle(ap);
        if (getEntry() != null) {
            getEntry().getEntryAp().getItems().add(ap);
        } else {
            getArea().getContainerap().getItems().add(ap);
        }
    }

    /**
     * Adds the base data property to the view's entity (and to the entry's rows when the element
     * is in an entry) and the control to its container, once.
     */
    @Override
    public void bindCtrlMapping(IFormView view) {
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // The sign is the property key. If any property already has it, from an earlier bind or
        // from another field, nothing is added, so calling this again adds nothing.
        if (props.containsKey(getSign())) {
            return;
        }
        BasedataProp prop = newProp();
        prop.setDbIgnore(isDbIgnore());
        mainEntityType.addProperty(prop);
        if (getEntry() != null) {
            // This needs a property under the entry's sign that is an EntryProp; otherwise the
            // cast or the null dereference throws. The property is added both to the main entity
            // and to the entry's row type.
            EntryProp entryProp = (EntryProp) mainEntityType.getProperties().get(getEntry().getSign());
            entryProp._collectionItemPropertyType.addProperty(prop);
        }
        Container container = getContainer(view);
        BasedataField field = newField();
        field.setKey(getSign());
        field.setBaseEntityId(entity);
        field.setMustInput(isMustInput());
        // entityMeta is transient but rebuilt in Element.readObject, so it is never null here even
        // after the page comes back from the cache.
        field.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(field);
        // If the view has no such container, the property and field are still registered but no
        // control is added.
        if (container != null) {
            container.getItems().add(getControl(view));
        }
    }

    @Override
    public Control getControl(IFormView view) {
        BasedataEdit edit = newEdit();
        edit.setKey(getSign());
        edit.setModel(view.getModel());
        edit.setView(view);
        // Must-input is set on the run-time control as well as on the field, so both reflect
        // isMustInput.
        edit.setMustInput(isMustInput());
        if (getEntry() != null) {
            edit.setEntryKey(getEntry().getSign());
        }
        return edit;
    }
}
