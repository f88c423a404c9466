/*
 * Plain serializable holder with a getter and setter per field; values start as null and are
 * stored without checks.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A report template: id, number, name and data set.
 */
public class TemplatePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Longs, so an unset id is null rather than 0, and a caller comparing ids must allow for
     * both.
     */
    private Long templateIdLong;
    private String templateNumberString;
    private String templateNameString;
    /**
     * Set independently of the template id, so nothing here checks that the data set and template
     * belong together.
     */
    private Long datasetIdLong;

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public void setTemplateIdLong(Long templateIdLong) {
        this.templateIdLong = templateIdLong;
    }

    public String getTemplateNumberString() {
        return templateNumberString;
    }

    public void setTemplateNumberString(String templateNumberString) {
        this.templateNumberString = templateNumberString;
    }

    public String getTemplateNameString() {
        return templateNameString;
    }

    public void setTemplateNameString(String templateNameString) {
        this.templateNameString = templateNameString;
    }

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }

    public void setDatasetIdLong(Long datasetIdLong) {
        this.datasetIdLong = datasetIdLong;
    }
}
