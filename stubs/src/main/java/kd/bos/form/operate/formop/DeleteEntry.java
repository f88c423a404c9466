// Stand-in for the host platform: the operation that deletes the selected rows of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;
import kd.bos.form.operate.EntryOperate;

public class DeleteEntry extends EntryOperate {
    public DeleteEntry(String entryKey, IFormView view) {
        super("deleteentry", entryKey, view);
    }
}
