package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * One cube cell: the member numbers that locate it (in the order of the request's dimensions)
 * and its value.
 */
public interface IKDCell {

    /**
     * The member numbers of a cell.
     */
    interface Meta {
        String[] getNumber();
    }

    Meta getMeta();

    IKDValue getValue();

    void setValue(IKDValue value);

    /**
     * The member numbers joined with '!', each followed by '!', e.g. "E1!2024!A1!".
     */
    String getKey();

    boolean isDetail();

    void setDetail(boolean detail);
}
