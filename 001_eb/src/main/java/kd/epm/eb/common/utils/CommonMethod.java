package kd.epm.eb.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Helpers a form plugin mixes in: empty checks, the current user, and the marks and defaults of the
 * forms of the new budgeting application (BG).
 */
public interface CommonMethod {

    /** Custom parameter that marks a form as a form of the new budgeting. */
    String NEW_EB_FORM_KEY = "newEbForm";

    /** The fields a form of the new budgeting fills with its model's default record and hides. */
    String[] BG_DEFAULT_FIELDS = {"dataset", "bizmodel", "bizctrlrange"};

    IFormView getView();

    /**
     * Whether the value is empty: null, an empty text, an empty collection, map or array, an id of 0,
     * or a multi-language text with no value.
     */
    default boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        // Only a Long or Integer zero counts as empty. Other numbers, such as a zero BigDecimal,
        // do not.
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue() == 0L;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Checked before Map, so a multi-language text counts as empty when the current language
        // has no value, even if other languages do.
        if (value instanceof LocaleString) {
            return StringUtils.isEmpty(((LocaleString) value).getLocaleValue());
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        // Any other object, such as a Boolean or a record, is never empty.
        return false;
    }

    default boolean notEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * Lets the listener hear the F7 openings of these base data fields; keys that are no base data
     * field are skipped.
     */
    default void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Object control = getView().getControl(key);
            // A key with no control, or with a control of another type, is skipped silently.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    default Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * Marks the view as a form of the new budgeting when it shows one of the new application's pages
     * or runs in the new application; called from setView.
     */
    default void setBgMarkOnSetView(IFormView view) {
        if (view != null && (NewEbAppUtil.isNewEbForm(view) || NewEbAppUtil.isNewEbApp(view))) {
            // The mark is kept as a custom parameter of the show parameter, so isNewEbForm can
            // read it later from the same view.
            view.getFormShowParameter().setCustomParam(NEW_EB_FORM_KEY, "true");
        }
    }

    /** Whether the form is marked as a form of the new budgeting. */
    default boolean isNewEbForm() {
        IFormView view = getView();
        // String.valueOf turns an unset parameter into "null". Only a parameter whose text is
        // exactly "true" marks the form.
        return view != null && "true".equals(String.valueOf((Object) view.getFormShowParameter().getCustomParam(NEW_EB_FORM_KEY)));
    }

    /**
     * On a form of the new budgeting, fills each of the dataset, business model and control range
     * fields that the form has and that is empty with the default record of the form's model, and
     * hides it: the new application works with the model's defaults.
     */
    default void setBgDefaultField() {
        if (!isNewEbForm()) {
            return;
        }
        IDataModel model = getView().getModel();
        Long modelId = getBgFormModelId(model);
        for (String key : BG_DEFAULT_FIELDS) {
            IDataEntityProperty property = model.getProperty(key);
            if (property == null) {
                continue;
            }
            // Only an empty base data field is filled; a field that already has a value keeps it.
            // A field of another kind is only hidden.
            if (model.getValue(key) == null && property instanceof BasedataProp) {
                DynamicObject def = NewEbAppUtil.getDefaultObj(((BasedataProp) property).getBaseEntityId(), modelId);
                if (def != null) {
                    model.setValue(key, def.getLong("id"));
                }
            }
            // The field is hidden even when no default record was found.
            getView().setVisible(false, key);
        }
    }

    /** The model of the form: its "model" field, else the KEY_MODEL_ID parameter it was opened with. */
    private Long getBgFormModelId(IDataModel model) {
        if (model.getProperty("model") != null) {
            Object value = model.getValue("model");
            if (value instanceof DynamicObject) {
                // The model field may hold either a loaded record or a bare id.
                return ((DynamicObject) value).getLong("id");
            }
            if (value != null) {
                return IDUtils.toLong(value);
            }
        }
        // Used when the form has no model field or that field is empty.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }
}
