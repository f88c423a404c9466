/*
 * Decides whether an approval bill has workflow history with a recorded decision.
 */
package kd.epm.eb.business.approveBill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApproveBillWF {

    public ApproveBillWF() {
    }

    /**
     * 该审批单是否已经有了审批记录
     */
    public boolean hasApproveRecord(Long billId){
        // Only the newest process instance for the bill, ordered by createdate, is checked, and
        // the bill id is matched as a string business key.
        String orderby = "createdate DESC";
        DynamicObjectCollection query = QueryServiceHelper.query("wf_hiprocinst",
                "processinstanceid", new QFilter[]{new QFilter("businesskey", "=",String.valueOf(billId))},orderby);
        if((query!=null) && (query.size()>0)){
            DynamicObject  object = query.get(0);
            Long procinstid = object.getLong("processinstanceid");
            // Returns true on the first comment of that instance with a non-empty decision type.
            // No instance, no comments, or only blank decision types give false.
            if(procinstid!=null){
                DynamicObjectCollection querys = QueryServiceHelper.query("wf_hicomment",
                        "decisiontype",
                        new QFilter[]{new QFilter("processinstanceid", "=",procinstid)});
                if(querys!=null && querys.size()>0){
                    for (DynamicObject dynamicObject : querys) {
                        String decisiontype = dynamicObject.getString("decisiontype");
                        if (decisiontype != null && decisiontype.length() > 0) return true;
                    }
                }
            }
        }
        return false;
    }
}
