/*
 * Describes one model dimension as a plain bean: its identity and naming strings, the member
 * entity it uses, whether it is preset, its sequence and the id of its model. Each setter stores
 * its argument as given.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * One dimension of a model as the Excel client shows it.
 */
public class ExcelDimensionEntity {

    private Long id;

    private String number;

    private String name;

    private String shortNumber;

    /** 成员实体 */
    private String memberModel;

    /** 是否预置维度 */
    private boolean sysDimension;

    /**
     * seq is a primitive int, so a dimension built without setSeq reads 0, the same as one
     * explicitly given sequence 0.
     */
    private int seq;

    /**
     * modelId is a boxed Long and stays null until set, unlike seq and sysDimension, which default
     * to 0 and false.
     */
    private Long modelId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        this.sysDimension = sysDimension;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
