/*
 * Wraps a mutable int. The no-argument constructor starts it at 0, addOne increments it, and
 * setCount overwrites it, with ordinary int wraparound.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 可在 lambda 和方法之间传递的计数器。
 */
public class Count implements Serializable {

    private static final long serialVersionUID = 1L;

    private int count;

    public Count() {
    }

    public Count(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addOne() {
        count++;
    }
}
