/*
 * Subclass of ApproveBillWF that adds no behaviour of its own.
 */
package kd.epm.eb.business.approveBill;

public class ApproveBillWFEB extends ApproveBillWF {

    public ApproveBillWFEB() {
    }
}
