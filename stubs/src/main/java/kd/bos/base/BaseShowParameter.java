// Stand-in for the host platform: the open parameter of a base data form (a bill form of base data).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
