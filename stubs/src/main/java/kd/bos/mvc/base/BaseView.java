// Stand-in for the host platform: a base data form's view.
package kd.bos.mvc.base;

import kd.bos.mvc.bill.BillView;

public class BaseView extends BillView {
}
