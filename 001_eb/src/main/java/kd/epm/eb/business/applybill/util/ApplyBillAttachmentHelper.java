/*
 * Deletes the files in the "attachmentpanelap" attachment panel of bills of two forms,
 * eb_centralappbill and eb_bgapplybill. Each attachment is removed one by one by its "uid" value,
 * and empty input returns at once.
 */
package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyBillAttachmentHelper {
    // 删除审批单附件
    public static void removeApproveBillAttachments(Set<String> billNos, Long modelId) {
        if (CollectionUtils.isEmpty(billNos)) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("billno", "in", billNos);
        DynamicObject[] approveBills = BusinessDataServiceHelper.load("eb_centralappbill",
                "id", filter.toArray());
        if (approveBills == null || approveBills.length == 0) {
            return;
        }
        for (DynamicObject bill : approveBills) {
            long id = bill.getLong("id");

            List<Map<String, Object>> attachmentpanelap = AttachmentServiceHelper.getAttachments(
                    "eb_centralappbill", id, "attachmentpanelap");
            if (!CollectionUtils.isEmpty(attachmentpanelap)) {
                for(Map<String, Object> map : attachmentpanelap) {
                    Object uid = map.get("uid");
                    // Each entry returned by getAttachments is removed with its own uid under the
                    // same form and bill id.
                    AttachmentServiceHelper.remove("eb_centralappbill", id, uid);
                }
            }
        }
    }
    /*
        删除申请单附件
     */
    public static void removeApplyBillAttachments(Set<Long> applyBillIds) {
        if (CollectionUtils.isEmpty(applyBillIds)) {
            return;
        }
        // Unlike the approval bills, ids are used directly without loading the bills first, and
        // bills without attachments are skipped.
        for(Long billId : applyBillIds) {
            List<Map<String, Object>> attachmentpanelap = AttachmentServiceHelper.getAttachments(
                    "eb_bgapplybill", billId, "attachmentpanelap");
            if (CollectionUtils.isEmpty(attachmentpanelap)) {
                continue;
            }
            for(Map<String, Object> map : attachmentpanelap) {
                Object uid = map.get("uid");
                AttachmentServiceHelper.remove("eb_bgapplybill", billId, uid);
            }
        }
    }
}
