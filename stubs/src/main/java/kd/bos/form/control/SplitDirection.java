// Stand-in for the host platform: the sides of a split container's panels.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
