package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;

/**
 * The cached structure of one model, read from the entity store when made: the model record
 * (epm_model) and its dimensions (epm_dimension); members are read per dimension on first use.
 */
public class ModelCacheHelper implements IModelCacheHelper {

    private final Model model;
    private final List<Dimension> dimensions;

    public ModelCacheHelper(Long modelId) {
        DynamicObject row = modelId == null ? null
                : QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype", new QFilter("id", "=", modelId).toArray());
        if (row == null) {
            this.model = null;
            this.dimensions = Collections.emptyList();
            return;
        }
        this.model = new Model(row.getLong("id"), row.getString("number"), row.getString("name"), row.getString("reporttype"));
        List<Dimension> loaded = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel,issysdimension",
                new QFilter("model", "=", modelId).toArray(), "dseq")) {
            loaded.add(new Dimension(modelId, dim.getLong("id"), dim.getString("number"), dim.getString("name"),
                    dim.getString("membermodel"), dim.getBoolean("issysdimension")));
        }
        this.dimensions = Collections.unmodifiableList(loaded);
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public List<Dimension> getDimensionList() {
        return dimensions;
    }

    @Override
    public Dimension getDimension(String number) {
        if (number == null) {
            return null;
        }
        for (Dimension dimension : dimensions) {
            if (number.equals(dimension.getNumber())) {
                return dimension;
            }
        }
        return null;
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        if (dimensionId == null) {
            return null;
        }
        for (Dimension dimension : dimensions) {
            if (dimensionId.equals(dimension.getId())) {
                return dimension;
            }
        }
        return null;
    }
}
