// Stand-in for the host platform: a spread cell's F7 asking for its look-up data: the cell's row and column.
package kd.bos.form.spread;

public class LookUpDataArgs {
    private String value;
    private int countEnd;
    private int r;
    private int c;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    /** The text typed in the cell. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** How many items to look up (0: the default). */
    public int getCountEnd() {
        return countEnd;
    }

    public void setCountEnd(int countEnd) {
        this.countEnd = countEnd;
    }
}
