package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * An expression the analysis parser does not take; the caller works it out another way.
 */
public class EmptyExpr implements IAnalyseExpr {

    @Override
    public Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap) {
        // Always null. A bare member reference to a missing cell also gives null, so the value
        // alone does not show which case it is.
        return null;
    }
}
