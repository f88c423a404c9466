/*
 * One slider variable with a name, a number, a long range, a current value of any type and a
 * change flag.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 滑块的一个变量：取值范围 s..e，当前值 v，c 表示是否已变动
 */
public class VarRange {

    private String name;
    private String num;
    /**
     * Primitive longs, so an unset range reads as 0 to 0.
     */
    private long s;
    private long e;
    private Object v;
    private String dt;
    /**
     * Nullable Boolean, so an unset flag reads as null, not false.
     */
    private Boolean c;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public long getS() {
        return s;
    }

    public void setS(long s) {
        this.s = s;
    }

    public long getE() {
        return e;
    }

    public void setE(long e) {
        this.e = e;
    }

    public Object getV() {
        return v;
    }

    public void setV(Object v) {
        this.v = v;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public Boolean getC() {
        return c;
    }

    public void setC(Boolean c) {
        this.c = c;
    }
}
