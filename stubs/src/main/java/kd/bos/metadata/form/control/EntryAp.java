// Stand-in for the host platform: the design metadata of an entry grid: its columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Container> {
    private boolean showSeq;
    private int pageRow;

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** The grid's metadata: its columns (the items' metadata) as "columns". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("columns", m.remove("items"));
        m.put("showSeq", showSeq);
        if (pageRow > 0) {
            m.put("pageRow", pageRow);
        }
        return m;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        props.put("orderAndFilter", orderAndFilter);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        props.put("showSelCheckbox", showSelChexkbox);
    }
}
