package kd.epm.eb.common.shrek.controller;

import java.util.Collection;
import java.util.Collections;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.LogStats;

/**
 * Cube access for a model of the EB application, whose data is one cube standing for the model
 * (the model's own dataset).
 */
public class EbShrekOlapServiceHelper {

    private EbShrekOlapServiceHelper() {
    }

    /**
     * The dataset is built from the model's own id and number, so every call here addresses that
     * single dataset of the model.
     */
    private static Dataset modelDataset(Model model) {
        return new Dataset(model.getId(), model.getNumber());
    }

    /** Whether any of the members of the dimension holds data in the model's cube. */
    public static boolean existCubeData(Model model, String dimNumber, Collection<String> memberNumbers) {
        return ShrekOlapServiceHelper.existCubeData(model, Collections.singletonList(modelDataset(model)), dimNumber, memberNumbers);
    }

    /**
     * When queryInfo has no measures, the money measure is added to it in place.
     */
    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo queryInfo, LogStats stats) {
        return ShrekOlapServiceHelper.queryReader(model, modelDataset(model), queryInfo, stats);
    }
}
