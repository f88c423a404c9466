// Stand-in for the host platform: the operation that adds a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;
import kd.bos.form.operate.EntryOperate;

public class NewEntry extends EntryOperate {
    public NewEntry(String entryKey, IFormView view) {
        super("newentry", entryKey, view);
    }
}
