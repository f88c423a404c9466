/*
 * Carries a header cell's metric member together with the metric's data type, its number of
 * decimals and its sign, beside the leaf flag and member number kept by CellDimMember.
 */
package kd.epm.eb.spread.template.spreadmanager;

/**
 * A header cell's metric member, with the metric's data type and how its values are shown.
 */
public class MetricCellDimMember extends CellDimMember {

    private static final long serialVersionUID = 1L;

    private int datatype;
    private int decimalnum;
    private String sign;

    public MetricCellDimMember() {
    }

    /**
     * FixSpreadManager fills this with data type 0 when the model has no data type for the metric,
     * 2 decimals when the header cell names none, and a null sign when the cell has none.
     */
    public MetricCellDimMember(boolean isleaf, String dimMemberNumber, int datatype, int decimalnum, String sign) {
        super(isleaf, dimMemberNumber);
        this.datatype = datatype;
        this.decimalnum = decimalnum;
        this.sign = sign;
    }

    @Override
    public boolean isMetric() {
        // Fixed to true for every instance, unlike a plain CellDimMember.
        return true;
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public int getDecimalnum() {
        return decimalnum;
    }

    public void setDecimalnum(int decimalnum) {
        this.decimalnum = decimalnum;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
