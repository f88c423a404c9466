// Stand-in for the host platform: an object (not a plugin) that hears a shown form's close.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent event);
}
