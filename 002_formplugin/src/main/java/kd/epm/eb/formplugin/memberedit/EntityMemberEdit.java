/*
 * Edit form of the members of the entity dimension (epm_entitymembertree). On save, a new member
 * with a parent first gets its long number, and then the before-save checks run against the filled
 * model.
 */
package kd.epm.eb.formplugin.memberedit;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 组织维度成员编辑插件: a save runs the entity member's before-save checks (EntityMemberBeforeSaveValidate).
 */
public class EntityMemberEdit extends DimensionMemberBaseEdit {

    @Override
    protected String getTreeModelType() {
        return "epm_entitymembertree";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            DynamicObject parent = (DynamicObject) getModel().getValue(PARENT);
            if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus()) && parent != null) {
                // The long number is the parent's long number, "!", then the member's own number,
                // e.g. parent "A!B" and number "C" give "A!B!C"; it is set before the checks, so
                // they see it.
                getModel().setValue("longnumber", parent.getString("longnumber") + "!" + getModel().getValue("number"));
            }
            new EntityMemberBeforeSaveValidate(getModel(), getView(), getModelId()).validate(args);
        }
    }
}
