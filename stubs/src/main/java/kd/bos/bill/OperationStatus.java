// Stand-in for the host platform: the status a form is opened in (new, edit, view).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
