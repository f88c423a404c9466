/*
 * Groups, for one examined row, the member objects keyed by member key together with the list of
 * formula tokens that make up the drill-through result expression.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Classname: ReportShowExamineRow
 */
public class ReportShowExamineRow implements Serializable {

    /**申请穿透类型成员BO*/
    Map<String,ReportShowExamineMemberBo> examineMemberBoMap=new HashMap<String,ReportShowExamineMemberBo>(16);

    /**穿透结果的算术式*/
    List<ExprPanel> exprPanelList;

    public Map<String,ReportShowExamineMemberBo> getExamineMemberBoMap() {
        return examineMemberBoMap;
    }

    /**
     * Keys by getMemberKey(), so adding a second object with the same key replaces the first one;
     * a null key is accepted, as HashMap allows.
     */
    public void addReportShowExamineMemberBo(ReportShowExamineMemberBo reportShowExamineMemberBo){
        this.examineMemberBoMap.put(reportShowExamineMemberBo.getMemberKey(),reportShowExamineMemberBo);
    }


    public List<ExprPanel> getExprPanelList() {
        return exprPanelList;
    }

    public void setExprPanelList(List<ExprPanel> exprPanelList) {
        this.exprPanelList = exprPanelList;
    }


}
