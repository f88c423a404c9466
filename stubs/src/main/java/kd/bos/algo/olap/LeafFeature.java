// Stand-in for the host platform: which members of a dimension a calculation covers (its number is its name).
package kd.bos.algo.olap;

public enum LeafFeature {
    /** every member */
    ALL,
    /** leaf (detail) members */
    LEAF,
    /** non-leaf members */
    NOTLEAF;

    public String getNumber() {
        return name();
    }

    /** The feature of a number (its name, any case); ALL when blank or unknown. */
    public static LeafFeature of(String number) {
        if (number != null) {
            for (LeafFeature f : values()) {
                if (f.name().equalsIgnoreCase(number.trim())) {
                    return f;
                }
            }
        }
        return ALL;
    }
}
