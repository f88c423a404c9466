// Stand-in for the host platform: a field property of a form's entity, holding a BigDecimal.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        super(null, java.math.BigDecimal.class);
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }

    private int precision = 23;
    private int scale = 10;
    private String dataScope;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The allowed range as {@code "[min,max]"} (either end may be empty), or null for any value. */
    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    /**
     * True when the value fits: no more integer digits than precision - scale allow, and inside the data scope.
     * An empty value fits.
     */
    public boolean checkScope(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return true;
        }
        java.math.BigDecimal v;
        try {
            v = new java.math.BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return false;
        }
        if (v.precision() - v.scale() > precision - scale) {
            return false;
        }
        if (dataScope != null && dataScope.matches("\\s*[\\[(].*,.*[\\])]\\s*")) {
            String d = dataScope.trim();
            String[] ends = d.substring(1, d.length() - 1).split(",", -1);
            if (!ends[0].trim().isEmpty()) {
                int c = v.compareTo(new java.math.BigDecimal(ends[0].trim()));
                if (c < 0 || c == 0 && d.startsWith("(")) {
                    return false;
                }
            }
            if (!ends[1].trim().isEmpty()) {
                int c = v.compareTo(new java.math.BigDecimal(ends[1].trim()));
                if (c > 0 || c == 0 && d.endsWith(")")) {
                    return false;
                }
            }
        }
        return true;
    }
}
