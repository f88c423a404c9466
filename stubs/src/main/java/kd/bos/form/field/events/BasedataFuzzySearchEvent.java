// Stand-in for the host platform: a base data field's type-ahead search; listeners fill the rows shown ([id, number, name] lists).
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, String text, List<Object> queryData) {
        super(source);
        this.text = text;
        this.queryData = queryData;
    }

    public String getText() {
        return text;
    }

    public List<Object> getQueryData() {
        return queryData;
    }
}
