// Stand-in for the host platform: fills a base data field's type-ahead search rows.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent evt);
}
