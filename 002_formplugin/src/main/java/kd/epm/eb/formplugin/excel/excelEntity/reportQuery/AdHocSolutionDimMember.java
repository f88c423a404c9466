/*
 * Holds one dimension-member row of an ad hoc solution: its own id, the solution id, an int type,
 * a dimension id, a member kept as a string, and a dimension order. Getters return boxed Longs
 * that start null.
 */
package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

public class AdHocSolutionDimMember {

    private Long id;
    private Long solutionId;
    /***
     *类型
     */
    private int type;

    /**维度id*/
    private Long dimensionId;

    /**成员id*/
    private String member;

    /**
     * 维度顺序
     * */
    private Long dimensionIndex;

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive long, so passing a null Long throws NullPointerException on unboxing; once
     * set, the id stays non-null.
     */
    public void setId(long id) {
        this.id = id;
    }


    public Long getSolutionId() {
        return solutionId;
    }

    public void setSolutionId(long solutionId) {
        this.solutionId = solutionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    /**
     * Like the id and solutionId setters, this boxes a primitive long, so getDimensionId returns
     * null only while it was never called.
     */
    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public Long getDimensionIndex() {
        return dimensionIndex;
    }

    /**
     * Unlike the other id setters this takes a Long, so dimensionIndex can be set back to null.
     */
    public void setDimensionIndex(Long dimensionIndex) {
        this.dimensionIndex = dimensionIndex;
    }
}
