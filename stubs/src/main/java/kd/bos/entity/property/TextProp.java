// Stand-in for the host platform: a field property of a form's entity, holding a String.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp() {
        super(null, String.class);
    }

    public TextProp(String name) {
        super(name, String.class);
    }

    private int minLenth;
    private int maxLenth = 255;

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    /** True when the text's length lies between the minimum and maximum (an empty value fits). */
    public boolean checkScope(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return true;
        }
        int n = value.toString().length();
        return n >= minLenth && (maxLenth <= 0 || n <= maxLenth);
    }
}
