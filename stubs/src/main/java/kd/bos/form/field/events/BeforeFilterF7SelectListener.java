// Stand-in for the host platform: hears the F7 of a filter container's field before it opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
