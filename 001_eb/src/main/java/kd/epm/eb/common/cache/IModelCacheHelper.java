package kd.epm.eb.common.cache;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;

/**
 * Read access to the cached structure of one model: its record, its dimensions and their members.
 */
public interface IModelCacheHelper {

    /**
     * The model's record, or null when the model is not in the store.
     */
    Model getModelobj();

    /**
     * The model's dimensions in their display order.
     */
    List<Dimension> getDimensionList();

    /**
     * The model's dimension with the given number, or null.
     */
    Dimension getDimension(String number);

    /**
     * The model's dimension with the given id, or null.
     */
    Dimension getDimension(Long dimensionId);
}
