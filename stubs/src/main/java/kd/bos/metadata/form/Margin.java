// Stand-in for the host platform: the margins of a control (top, right, bottom, left; css lengths).
package kd.bos.metadata.form;

public class Margin extends Box {
}
