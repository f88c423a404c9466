// Stand-in for the host platform: the paddings of a control (top, right, bottom, left; css lengths).
package kd.bos.metadata.form;

public class Padding extends Box {
}
