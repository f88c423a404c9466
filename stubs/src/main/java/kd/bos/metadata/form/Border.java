// Stand-in for the host platform: the borders of a control (top, right, bottom, left; css border values).
package kd.bos.metadata.form;

public class Border extends Box {
}
