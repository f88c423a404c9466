/*
 * Locks the number field once a loaded role already has a number, so existing codes stay fixed.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class EbPermRole  extends AbstractBasePlugin {
    @Override
    public void afterLoadData(EventObject e) {
        String number = (String)this.getModel().getValue("number");
        // A new role with an empty number keeps the field editable.
        if(StringUtils.isNotEmpty(number)){
            this.getView().setEnable(false,new String[]{"number"});
        }
    }
}
