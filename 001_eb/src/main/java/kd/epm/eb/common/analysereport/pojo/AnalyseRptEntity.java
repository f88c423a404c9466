/*
 * Serializable wrapper around one report template, which callers set through setRptTemp.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.io.Serializable;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;

public class AnalyseRptEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private AnalyseReportTemplate rptTemp;

    public void setRptTemp(AnalyseReportTemplate rptTemp) {
        this.rptTemp = rptTemp;
    }
}
