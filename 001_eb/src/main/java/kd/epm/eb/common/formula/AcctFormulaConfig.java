package kd.epm.eb.common.formula;

import java.io.Serializable;

import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * A parsed account formula: the model and the dataset (cube) it reads. The pojos carry the numbers
 * written in the formula; their ids are filled in once resolved.
 */
public abstract class AcctFormulaConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Subclasses add the per-dimension parts. model and dataset start null.
     */
    private BasedataPojo model;
    private BasedataPojo dataset;

    public BasedataPojo getModel() {
        return model;
    }

    public void setModel(BasedataPojo model) {
        this.model = model;
    }

    public BasedataPojo getDataset() {
        return dataset;
    }

    public void setDataset(BasedataPojo dataset) {
        this.dataset = dataset;
    }

    /**
     * Both number getters return null when their pojo is unset instead of throwing.
     */
    public String getModelNum() {
        return model == null ? null : model.getNumber();
    }

    public String getDatasetNum() {
        return dataset == null ? null : dataset.getNumber();
    }
}
