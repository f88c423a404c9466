package kd.epm.eb.olap.impl.ext.expr.face;

import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * A calculated column's expression, worked out for one cell of an analysis grid.
 */
public interface IAnalyseExpr {

    /**
     * The value for the cell of the given members.
     *
     * @param key         the cell's member numbers
     * @param dataMap     the cells read, by their member numbers
     * @param dimIndexMap dimension number to its position in the keys (counted from 1)
     */
    Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap);
}
