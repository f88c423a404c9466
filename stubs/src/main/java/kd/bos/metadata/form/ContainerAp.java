// Stand-in for the host platform: the design metadata of a container: its child controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ContainerAp<T extends Container> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        m.put("items", children);
        return m;
    }

    /** The container with the run time controls of its items. */
    @Override
    public T buildRuntimeControl() {
        T c = super.buildRuntimeControl();
        for (ControlAp<?> item : items) {
            c.getItems().add(item.buildRuntimeControl());
        }
        return c;
    }

    @Override
    protected Control newControl() {
        return new Container();
    }
}
