package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.Set;

/**
 * The scope of a partial main/sub model export: the model, business model and data set ids (as
 * strings, since the export's special filter joins them into its SQL).
 */
public class ModelParam {

    /**
     * Each set is null until its setter runs. Ids are held as text so the export's filter can join
     * them into its SQL without converting them.
     */
    private Set<String> models;
    private Set<String> bizmodels;
    private Set<String> datasets;

    public Set<String> getModels() {
        return models;
    }

    public void setModels(Set<String> models) {
        this.models = models;
    }

    public Set<String> getBizmodels() {
        return bizmodels;
    }

    public void setBizmodels(Set<String> bizmodels) {
        this.bizmodels = bizmodels;
    }

    public Set<String> getDatasets() {
        return datasets;
    }

    public void setDatasets(Set<String> datasets) {
        this.datasets = datasets;
    }
}
