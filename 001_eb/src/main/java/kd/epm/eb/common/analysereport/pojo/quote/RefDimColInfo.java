/*
 * Collects parameter dimension numbers in a final, insertion-ordered set. Duplicates are dropped,
 * and callers add numbers through the getter.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 收集被引用的维度组/条件所用到的参数维度编码。
 */
public class RefDimColInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> refParamDims = new LinkedHashSet<>(16);

    public Set<String> getRefParamDims() {
        return refParamDims;
    }
}
