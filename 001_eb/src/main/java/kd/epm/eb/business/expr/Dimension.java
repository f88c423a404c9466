/*
 * Holds one dimension's members keyed by member number. Each new member gets a seq equal to the
 * count before it, so seqs run 0..n-1 in insertion order, which Coordy uses as digit values.
 */
package kd.epm.eb.business.expr;

import com.google.common.collect.Maps;

import java.util.Map;

public class Dimension {

    /**
     * Its size is the member count that feeds Coordy and Cube.calcSize.
     */
    private Map<String, Member> memberMap;

    /**
     * The dimension's own order, not a member seq.
     */
    private int seq;

    private String number;


    private String noneNumber;

    /**
     * size only presizes the map; the member count starts at zero.
     */
    public Dimension(String number, int seq, int size) {
        this.number = number;
        this.seq = seq;
        this.memberMap = Maps.newHashMapWithExpectedSize(size);
    }

    public int getMemberCount() {
        return memberMap.size();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Member getMember(String number) {
        return memberMap.get(number);
    }


    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * A duplicate number returns null and leaves the existing member and its seq unchanged, so
     * seqs have no gaps.
     */
    public Member addMember(String memNumber) {
        if (memberMap.containsKey(memNumber)) {
            return null;
        }
        Member member = new Member(this, memNumber, memberMap.size());
        memberMap.put(memNumber, member);
        return member;
    }

    /**
     * Also registers the number as a member; calling it again with another number adds a second
     * member and keeps the earlier one.
     */
    public void setNoneNumber(String noneNumber) {
        this.noneNumber = noneNumber;
        addMember(noneNumber);
    }

    public String getNoneNumber() {
        return noneNumber;
    }

    @Override
    public String toString() {
        return "Dimension{" +
                "number='" + number + '\'' +
                ",memberMapSize=" + memberMap.size() +
                '}';
    }
}
