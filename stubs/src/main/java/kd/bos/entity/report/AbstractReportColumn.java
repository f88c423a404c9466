// Stand-in for the host platform: a column of a report's grid: its field key and caption.
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractReportColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private LocaleString caption;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
