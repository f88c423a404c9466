package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;

public class ExamineReportOtherInfo implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: CTOR found:    ExamineDto,Map<String,String>,List<String>,Map<String,Set<String>>,List<ExamineCheckResultItem>
}
