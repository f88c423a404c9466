// Stand-in for the host platform: the base of the operations on an entry's rows.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public abstract class EntryOperate extends FormOperate {
    protected EntryOperate(String type) {
        setOperateKey(type);
        setType(type);
    }

    protected EntryOperate(String type, String entryKey, IFormView view) {
        super(type, type, view);
        getParameter().put("entryId", entryKey);
    }

    /** The entry the operation works on. */
    public String getEntryKey() {
        Object e = getParameter().get("entryId");
        return e == null ? null : e.toString();
    }
}
