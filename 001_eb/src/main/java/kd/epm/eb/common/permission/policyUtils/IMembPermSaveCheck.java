package kd.epm.eb.common.permission.policyUtils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * One check of the save of the member permission page. A check that fails returns false and
 * leaves in the args why (an error message or a confirm box) and what else to do.
 */
public interface IMembPermSaveCheck {

    /** The member rows of the page: membid, membnum, membname, id and a check box per permission. */
    String MEMBER_ENTRY = "memberentry";

    /**
     * True lets the save go on; false stops it, with the reason left in the args.
     */
    boolean check(PermSaveArgs args, IFormView view, IDataModel model);
}
