// Stand-in for the host platform: three values held together.
package kd.bos.dataentity;

import java.io.Serializable;

public class ThreeTuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;
    public A item1;
    public B item2;
    public C item3;

    public ThreeTuple(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    public A getItem1() {
        return item1;
    }

    public B getItem2() {
        return item2;
    }

    public C getItem3() {
        return item3;
    }
}
