/*
 * Carries one report catalog as the Excel client lists it: its own id, number and name, the id of
 * its parent catalog and a sequence among siblings, in a Serializable bean.
 */
package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.io.Serializable;

/**
 * A report catalog (report type) as the Excel client lists it: its id, number, name, parent and sequence.
 */
public class ExcelReportTypeEntity implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized forms compatible across compatible edits.
     */
    private static final long serialVersionUID = 1L;

    private Long catalogId;
    private String catalogNumber;
    private String catalogName;
    /** 上级目录id，0为顶级 */
    private Long catalogParentId;
    /**
     * sequence is a primitive int and reads 0 when unset. catalogParentId is a boxed Long and
     * reads null when unset, which differs from the 0 that marks a top catalog.
     */
    private int sequence;

    public Long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(Long catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogNumber() {
        return catalogNumber;
    }

    public void setCatalogNumber(String catalogNumber) {
        this.catalogNumber = catalogNumber;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public Long getCatalogParentId() {
        return catalogParentId;
    }

    public void setCatalogParentId(Long catalogParentId) {
        this.catalogParentId = catalogParentId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
