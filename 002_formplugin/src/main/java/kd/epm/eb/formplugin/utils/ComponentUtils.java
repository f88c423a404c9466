/*
 * Builds form layout pieces at run time: a column flex panel, labels, icons, and input fields for
 * dates, integers, and single or multiple base data. Each field method creates a FieldAp with the
 * same horizontal label, font size 12 and full width, and attaches a new field to it. It appends
 * the field to the entity metadata items and the FieldAp to the panel. It registers a matching
 * property on the entity type only when props lacks the key. The returned map gives the caller the
 * created objects under the keys A, F and P.
 */
package kd.epm.eb.formplugin.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ComponentUtils {


    /**
     * Keys of the map returned by the field builders: AP holds the FieldAp, FIELD the metadata
     * field, and PROP the runtime property, which is present only when a new property was added.
     */
    public static final String AP = "A";
    public static final String FIELD = "F";
    public static final String PROP = "P";

    /**
     * Returns a panel with column direction and with grow and shrink of 0, so it keeps its own
     * size; it is not added to any container here.
     */
    public static FlexPanelAp addColumnPanel(String fieldKey) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(fieldKey);
        panel.setDirection("column");
        panel.setGrow(0);
        panel.setShrink(0);
        return panel;
    }

    /**
     * Returns null and adds nothing when panel or key is null; showText is not checked and goes
     * straight into the LocaleString.
     */
    public static LabelAp addLabelEle(FlexPanelAp panel, String fieldKey, String showText) {
        if (panel == null || fieldKey == null) {
            return null;
        }
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(fieldKey);
        labelAp.setName(new LocaleString(showText));
        labelAp.setFontSize(12);
        labelAp.setWidth(new LocaleString("100%"));
        panel.getItems().add(labelAp);
        return labelAp;
    }

    /**
     * Same null rule as addLabelEle; fontClass is passed to the vector as given.
     */
    public static VectorAp addVectorEle(FlexPanelAp panel, String fieldKey, String fontClass) {
        if (panel == null || fieldKey == null) {
            return null;
        }
        VectorAp vector = new VectorAp();
        vector.setKey(fieldKey);
        vector.setfontClass(fontClass);
        panel.getItems().add(vector);
        return vector;
    }

    /**
     * The guard returns null for a null panel, key, text, model or view; entityType, entityMeta
     * and props are dereferenced below and must be non-null.
     */
    public static Map<String, Object> addDateEle(FlexPanelAp panel, String fieldKey, String showText, MainEntityType entityType, EntityMetadata entityMeta, IDataModel model, IFormView view, DataEntityPropertyCollection props) {
        if (panel == null || fieldKey == null || showText == null || model == null || view == null) {
            return null;
        }
        Map<String, Object> eleMap = new HashMap<>(16);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(showText));
        fieldAp.setLabelDirection("h");
        fieldAp.setFontSize(12);
        fieldAp.setWidth(new LocaleString("100%"));
        fieldAp.setFireUpdEvt(true);
        eleMap.put(ComponentUtils.AP, fieldAp);

        DateField field = new DateField();
        field.setKey(fieldKey);
        field.setMustInput(true);
        field.setEntityMetadata(entityMeta);
        // The field joins the entity metadata items before the FieldAp is put on the panel, so the
        // metadata and the layout both reference the same field object.
        entityMeta.getItems().add(field);
        fieldAp.setField(field);
        panel.getItems().add(fieldAp);
        eleMap.put(ComponentUtils.FIELD, field);

        // Adds a DateProp only for a new key: if props already has fieldKey, the existing property
        // is kept, nothing is added and the map has no P entry, so callers must not assume one.
        if (!props.containsKey(fieldKey)) {
            DateProp dateProp = new DateProp();
            dateProp.setName(fieldKey);
            entityType.addProperty(dateProp);
            eleMap.put(ComponentUtils.PROP, dateProp);
        }
        return eleMap;
    }

    /**
     * Same layout and guard as addDateEle, but with an IntegerField whose value is mandatory,
     * defaults to zero and shows zero rather than a blank.
     */
    public static Map<String, Object> addNumriceEle(FlexPanelAp panel, String fieldKey, String showText, MainEntityType entityType, EntityMetadata entityMeta, IDataModel model, IFormView view, DataEntityPropertyCollection props) {
        if (panel == null || fieldKey == null || showText == null || model == null || view == null) {
            return null;
        }
        Map<String, Object> eleMap = new HashMap<>(16);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(showText));
        fieldAp.setLabelDirection("h");
        fieldAp.setFontSize(12);
        fieldAp.setWidth(new LocaleString("100%"));
        fieldAp.setFireUpdEvt(true);
        eleMap.put(ComponentUtils.AP, fieldAp);

        IntegerField field = new IntegerField();
        field.setKey(fieldKey);
        field.setDefValue(BigDecimal.ZERO);
        field.setMustInput(true);
        field.setZeroShow(true);
        field.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(field);
        fieldAp.setField(field);
        panel.getItems().add(fieldAp);
        eleMap.put(ComponentUtils.FIELD, field);

        if (!props.containsKey(fieldKey)) {
            DecimalProp timeProp = new DecimalProp();
            timeProp.setName(fieldKey);
            entityType.addProperty(timeProp);
            eleMap.put(ComponentUtils.PROP, timeProp);
        }
        return eleMap;

    }

    /**
     * Guards only on a null panel; fieldKey, entityMeta, props and entityType are used without
     * checks, so they must be non-null.
     */
    public static Map<String, Object> addBaseDataDim(FlexPanelAp panel, String fieldKey, String showText, String entityNumber, MainEntityType entityType, EntityMetadata entityMeta, IDataModel model, IFormView view, DataEntityPropertyCollection props) {
        if (panel == null) {
            return null;
        }
        Map<String, Object> eleMap = new HashMap<>(16);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(showText));
        fieldAp.setLabelDirection("h");
        fieldAp.setFontSize(12);
        fieldAp.setWidth(new LocaleString("100%"));
        fieldAp.setFireUpdEvt(true);
        eleMap.put(ComponentUtils.AP, fieldAp);

        BasedataField field = new BasedataField();
        field.setKey(fieldKey);
        field.setMustInput(true);
        fieldAp.setField(field);
        entityMeta.getItems().add(field);
        panel.getItems().add(fieldAp);
        eleMap.put(ComponentUtils.FIELD, field);

        // The new BasedataProp takes its complex type from the entity type looked up by
        // entityNumber and keeps the referenced id in a companion long property; for fieldKey org
        // the id property is named org_id.
        if (!props.containsKey(fieldKey)) {
            BasedataProp dateProp = new BasedataProp();
            dateProp.setName(fieldKey);
            dateProp.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
            LongProp idprop = new LongProp();
            idprop.setName(fieldKey + "_id");
            dateProp.setRefIdProp(idprop);
            dateProp.setRefIdPropName(idprop.getName());
            entityType.addProperty(dateProp);
            eleMap.put(ComponentUtils.PROP, dateProp);
        }
        return eleMap;
    }

    /**
     * Like addBaseDataDim but for a multiple-select field: the MulBasedataField records
     * entityNumber as its base entity and is tied to entityMeta.
     */
    public static Map<String, Object> addMultiDataDim(FlexPanelAp panel, String fieldKey, String showText, String entityNumber, MainEntityType entityType, EntityMetadata entityMeta, IDataModel model, IFormView view, DataEntityPropertyCollection props) {
        if (panel == null) {
            return null;
        }
        Map<String, Object> eleMap = new HashMap<>(16);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(showText));
        fieldAp.setLabelDirection("h");
        fieldAp.setFontSize(12);
        fieldAp.setWidth(new LocaleString("100%"));
        fieldAp.setFireUpdEvt(true);
        eleMap.put(ComponentUtils.AP, fieldAp);

        MulBasedataField field = new MulBasedataField();
        field.setKey(fieldKey);
        field.setMustInput(true);
        field.setBaseEntityId(entityNumber);
        field.setEntityMetadata(entityMeta);
        fieldAp.setField(field);
        entityMeta.getItems().add(field);
        panel.getItems().add(fieldAp);
        eleMap.put(ComponentUtils.FIELD, field);

        if (!props.containsKey(fieldKey)) {
            // Builds the element type of the multi-value property from the type the metadata
            // service returns for entityNumber, adding pkid, fbasedataid and the fbasedataid_id
            // long property to it, then wraps it in a MulBasedataProp named fieldKey.
            DynamicObjectType dt = MetadataServiceHelper.getDataEntityType(entityNumber);
            LongProp pkPorp = new LongProp();
            pkPorp.setName("pkid");
            dt.addProperty(pkPorp);
            BasedataProp bdProp = new BasedataProp();
            bdProp.setName("fbasedataid");
            dt.addProperty(bdProp);
            LongProp idPorp = new LongProp();
            idPorp.setName("fbasedataid_id");
            dt.addProperty(idPorp);
            MulBasedataProp dateProp = new MulBasedataProp(fieldKey,dt);
            dateProp.setBaseEntityId(entityNumber);
            entityType.addProperty(dateProp);
            eleMap.put(ComponentUtils.PROP, dateProp);
        }
        return eleMap;
    }
}
