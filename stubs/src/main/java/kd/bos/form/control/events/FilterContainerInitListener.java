// Stand-in for the host platform: hears a filter container being set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    default void filterContainerInit(FilterContainerInitEvent evt) {
    }
}
