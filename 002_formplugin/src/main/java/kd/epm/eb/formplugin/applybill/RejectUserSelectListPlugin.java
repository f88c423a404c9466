/*
 * Lets the user pick one reject-adjustment user from a list handed in by the opening form. The
 * list arrives as the Base64-serialized custom parameter "rejectUser"; afterCreateNewData fills
 * one entry row per item, and on "btnok" the first selected row's user and approval node are
 * matched back against the same deserialized list, the matching RejectUserDto is returned to the
 * parent and the form closes.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class RejectUserSelectListPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        List<RejectUserDto> rejectUsers = getRejectUser();
        if (CollectionUtils.isEmpty(rejectUsers)) {
            return;
        }
        // Rows are created in one batch and filled by index, so entryRows[i] is the row for list
        // item i.
        int[] entryRows = getModel().batchCreateNewEntryRow("entryentity", rejectUsers.size());
        for (int i = 0; i < rejectUsers.size(); i++) {
            // Each item goes through the object mapper's convertValue, so it becomes a
            // RejectUserDto even if the deserialized list holds another type.
            RejectUserDto rejectUser = SerializationUtils.getObjectMapper2().convertValue(rejectUsers.get(i), RejectUserDto.class);
            getModel().setValue("bosuser", rejectUser.getUserId(), entryRows[i]);
            getModel().setValue("auditorg", rejectUser.getApproveOrg(), entryRows[i]);
            getModel().setValue("auditnode", rejectUser.getApproveNodeName(), entryRows[i]);
            getModel().setValue("auditclassify", rejectUser.getApproveClassify(), entryRows[i]);
        }
    }

    @SuppressWarnings("unchecked")
    private List<RejectUserDto> getRejectUser() {
        List<RejectUserDto> result = new ArrayList<>(16);
        Object rejectuser = this.getView().getFormShowParameter().getCustomParam("rejectUser");
        // A missing parameter yields an empty list, which initData and the ok handler treat as
        // nothing to show or return.
        if (rejectuser == null) {
            return result;
        }
        return (List<RejectUserDto>) SerializationUtils.deSerializeFromBase64(rejectuser.toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        String operateKey = operate.getOperateKey();
        // Only the ok operation is checked; with no selected row it throws to stop the operation,
        // and with several selected only the first is used.
        if (StringUtils.equals(operateKey, "btnok")) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length < 1) {
                throw new KDBizException(ResManager.loadKDString("请选择一条驳回调整人记录。", "RejectUserSelectListPlugin_01", "epm-eb-formplugin", new Object[0]));
            }
            DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", selectRows[0]);
            DynamicObject bosuser = entryentity.getDynamicObject("bosuser");
            String auditnode = entryentity.getString("auditnode");
            long id = bosuser.getLong("id");

            List<RejectUserDto> rejectUsers = getRejectUser();
            if (CollectionUtils.isNotEmpty(rejectUsers)) {
                for (Object item : rejectUsers) {
                    RejectUserDto rejectUser = SerializationUtils.getObjectMapper2().convertValue(item, RejectUserDto.class);
                    // A missing node name is compared as an empty string.
                    if (rejectUser.getApproveNodeName() == null) {
                        rejectUser.setApproveNodeName("");
                    }
                    // A match needs both the user id and the node name, so rows for the same user
                    // at different nodes are told apart; the first match is returned and the loop
                    // ends, and if nothing matches no data is returned and the form stays open.
                    if (id == rejectUser.getUserId()
                            && StringUtils.equals(auditnode, rejectUser.getApproveNodeName())) {
                        this.getView().returnDataToParent(rejectUser);
                        this.getView().close();
                        break;
                    }
                }
            }

        }
    }
}
