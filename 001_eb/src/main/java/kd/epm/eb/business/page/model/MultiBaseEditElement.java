package kd.epm.eb.business.page.model;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;

/**
 * Page element that renders a picker of several base data rows of one entity.
 */
public class MultiBaseEditElement extends BaseEditElement {

    private static final long serialVersionUID = 1L;

    /** whether typing in the picker searches the entity (fuzzy query) */
    private boolean openFuzzyQuery = true;

    public MultiBaseEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }

    public boolean isOpenFuzzyQueryBoolean() {
        return openFuzzyQuery;
    }

    public void setOpenFuzzyQueryBoolean(boolean openFuzzyQuery) {
        this.openFuzzyQuery = openFuzzyQuery;
    }

    /**
     * The field, property and control factories are overridden together, so that addToFront,
     * bindCtrlMapping and getControl in BaseEditElement all build the multi-select kinds.
     */
    @Override
    protected BasedataField newField() {
        return new MulBasedataField();
    }

    @Override
    protected BasedataProp newProp() {
        return new MulBasedataProp(getSign(), getEntity());
    }

    @Override
    protected BasedataEdit newEdit() {
        return new MulBasedataEdit();
    }
}
