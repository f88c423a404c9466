/*
 * Serializable bean for one display field of the show-settings step. It is stored in ShowLayout's
 * field list and restored from JSON with it. It holds only values, and ShowLayout reads fieldType
 * and showField to collect references.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

public class FieldLayout implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldSource;
    /**
     * Compared with FieldTypeEnum values in ShowLayout.selectQuote to decide whether showField is
     * read as a condition id or a dimension group id.
     */
    private String fieldType;
    private String preText;
    /**
     * For the condition and dimension-group types, ShowLayout.selectQuote parses this with
     * Long.parseLong, so it must hold a decimal long or a NumberFormatException is thrown.
     */
    private String showField;
    private String backText;
    /**
     * Primitive, so it reads 0 when never set or absent from the JSON.
     */
    private int location;
    private String title;

    public String getFieldSource() {
        return fieldSource;
    }

    public void setFieldSource(String fieldSource) {
        this.fieldSource = fieldSource;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getPreText() {
        return preText;
    }

    public void setPreText(String preText) {
        this.preText = preText;
    }

    public String getShowField() {
        return showField;
    }

    public void setShowField(String showField) {
        this.showField = showField;
    }

    public String getBackText() {
        return backText;
    }

    public void setBackText(String backText) {
        this.backText = backText;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
