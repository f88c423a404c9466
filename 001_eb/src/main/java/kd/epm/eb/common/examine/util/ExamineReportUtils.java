package kd.epm.eb.common.examine.util;

import java.io.Serializable;

public class ExamineReportUtils implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: S method checkRelate(Map<String,String>,ExamineItem,Map<String,Set<String>>) | S method checkRelate(Map<String,String>,Map<String,String>,Map<String,Integer>,List<String>,Map<String,String>)
}
