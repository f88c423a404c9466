// Stand-in for the host platform: the row type of an entry (a collection property of a form's entity).
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
