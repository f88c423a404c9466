package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * How a parameter field of the function editor holds its value: plain fields (TEXT, NUMBER,
 * DECIMAL, LIST) hold it in the data model, F7 holds the picked record (its number is kept),
 * F7TEXT shows a label while the value itself is kept in the page cache, ENTITY is an entry grid
 * kept as a JSON list of rows, CHECKBOX is a switch that is not kept.
 */
public enum FunctionItemTypeEnum {
    TEXT,
    NUMBER,
    DECIMAL,
    LIST,
    F7,
    /**
     * Used by dimmember, dimmemberrange, account and returnperiod.
     */
    F7TEXT,
    /**
     * Only returnentity uses ENTITY.
     */
    ENTITY,
    CHECKBOX
}
