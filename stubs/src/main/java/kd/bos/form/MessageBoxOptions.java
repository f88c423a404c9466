// Stand-in for the host platform: the buttons of a message/confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel
}
