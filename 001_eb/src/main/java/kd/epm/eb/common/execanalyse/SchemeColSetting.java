/*
 * Describes one column of an analysis scheme: its display name and description, id and number, its
 * type (preset or formula), its place in the column order, the scheme that owns it, visibility,
 * analysis info, formula text and a flag marking new settings. The class has no logic, and without
 * an explicit constructor every field starts at its Java default (null, false or 0).
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

public class SchemeColSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private String showName;
    private String desc;
    /**
     * id is a nullable Long, whereas schemeId is a primitive long that reads 0 when never set.
     */
    private Long id;
    private String number;
    private boolean newCol;
    /**
     * When the type comes from a stored code through SchemeColType.getTypeByValue, any code other
     * than 1 or 2 leaves this null.
     */
    private SchemeColType colType;
    private int order;
    private long schemeId;
    private boolean show;
    private String analyseInfo;
    private String formula;
    private boolean newSetting;

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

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

    /**
     * getNew and isNew both return newSetting, and setNew is the only way to change it.
     */
    public boolean getNew() {
        return newSetting;
    }

    public SchemeColType getColType() {
        return colType;
    }

    public void setColType(SchemeColType colType) {
        this.colType = colType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getAnalyseInfo() {
        return analyseInfo;
    }

    public void setAnalyseInfo(String analyseInfo) {
        this.analyseInfo = analyseInfo;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean isNew() {
        return newSetting;
    }

    public void setNew(boolean newSetting) {
        this.newSetting = newSetting;
    }
}
