/*
 * Holds a member's dimension, number and sequence in final fields set once by the constructor,
 * with read-only getters.
 */
package kd.epm.eb.business.expr;

/**
 * 计算立方体中一个维度的成员：所属维度、编码和在维度中的序号（即坐标分量）。
 */
public class Member {

    private final Dimension dimension;

    private final String number;

    private final int seq;

    public Member(Dimension dimension, String number, int seq) {
        this.dimension = dimension;
        this.number = number;
        this.seq = seq;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public String getNumber() {
        return number;
    }

    public int getSeq() {
        return seq;
    }

    @Override
    public String toString() {
        // A null dimension prints as "null"; for example, dimension D, number m1 and seq 3 give
        // Member{D:m1#3}.
        return "Member{" + (dimension == null ? null : dimension.getNumber()) + ':' + number + '#' + seq + '}';
    }
}
