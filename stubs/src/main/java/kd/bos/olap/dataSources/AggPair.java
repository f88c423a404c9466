// Stand-in for the host platform: a leaf member and the sign it adds to its parent with (+, -, ...).
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class AggPair implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String left;
    private final String right;

    public AggPair(String left, String right) {
        this.left = left;
        this.right = right;
    }

    /** The member number. */
    public String getLeft() {
        return left;
    }

    /** The aggregation sign. */
    public String getRight() {
        return right;
    }
}
