package kd.epm.eb.business.billimpexp;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A base-data cell read from an import file: the number given, the bill (by its sequence in the
 * file) it belongs to, and the row object whose reference is still to be resolved from the number.
 */
public class BaseDataCell {

    private final int billSeq;
    private final String number;
    private final DynamicObject rowObj;

    /**
     * The row object is held as given, not copied, so the reference resolved from the number can
     * later be set on that same row.
     */
    public BaseDataCell(int billSeq, String number, DynamicObject rowObj) {
        this.billSeq = billSeq;
        this.number = number;
        this.rowObj = rowObj;
    }

    public int getBillSeq() {
        return billSeq;
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getRowObj() {
        return rowObj;
    }
}
