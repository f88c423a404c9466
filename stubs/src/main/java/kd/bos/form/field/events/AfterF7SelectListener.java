// Stand-in for the host platform: hears an F7 pick after it set the field.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
