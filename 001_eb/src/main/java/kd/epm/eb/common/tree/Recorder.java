package kd.epm.eb.common.tree;

/**
 * Holds one value (e.g. the list a recursive walk fills) so lambdas and recursive calls can share it.
 */
public class Recorder<T> {

    /**
     * Plain field, no synchronization; share a Recorder within one thread.
     */
    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
