// Stand-in for the host platform: writes a list's state (its selected rows) to its page cache.
package kd.bos.list;

import kd.bos.form.IPageCache;
import kd.bos.list.BillList;

public class ListCache {
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** Writes the list's selected rows (their primary keys) to the page cache, under "listSelectedPkIds". */
    public void savePageCache() {
        kd.bos.stub.FormView view = kd.bos.stub.FormRuntime.session().getView(pageCache.getPageId());
        if (view == null || !view.isList()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (kd.bos.entity.datamodel.ListSelectedRow r : ((BillList) view.getControl(kd.bos.stub.FormView.LIST_KEY)).getSelectedRows()) {
            sb.append(sb.length() == 0 ? "" : ",").append(r.getPrimaryKeyValue());
        }
        pageCache.put("listSelectedPkIds", sb.toString());
    }
}
