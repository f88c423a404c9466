package kd.epm.eb.olap.service;

/**
 * Which members of the left side a rule runs on. The number stored in a rule's executerange is the
 * constant's name.
 */
public enum LeafFeature {
    /** 所有成员 */
    ALL,
    /** 明细成员 */
    LEAF,
    /** 非明细成员 */
    NOTLEAF;

    public String getNumber() {
        return name();
    }

    /**
     * The feature of a stored number; ALL when it is blank or unknown.
     */
    public static LeafFeature of(String number) {
        // The match ignores case and surrounding spaces, so " leaf " gives LEAF.
        if (number != null) {
            for (LeafFeature feature : values()) {
                if (feature.getNumber().equalsIgnoreCase(number.trim())) {
                    return feature;
                }
            }
        }
        return ALL;
    }
}
