/*
 * List plugin for approval types that listens for hyperlink clicks and filter setup, and passes
 * filter setup unchanged to its base class.
 */
package kd.epm.eb.formplugin.centralapproval;

import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class ApproveTypeListPlugin extends AbstractListPlugin  implements HyperLinkClickListener, SetFilterListener {


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }
}
