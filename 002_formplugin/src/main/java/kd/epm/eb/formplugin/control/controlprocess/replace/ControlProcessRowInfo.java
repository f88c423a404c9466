/*
 * Holds one control process row as set by its setters and writes it into form data: putInRow fills
 * an existing entry row, and createSaveEntry makes a new entry row under a fresh
 * eb_bgcontrolprocess object and fills it the same way. Bills, applications and the write-off
 * scheme are kept as ids and loaded only when the row is written. needSave lets the caller drop
 * rows that hold nothing.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * One row of a control process (eb_bgcontrolprocess, entry entryentity): a bill with its
 * application, the bill's write-off settings, and per column of {@link ControlProcessConstant#cols}
 * the registered operations or values chosen (held as comma-separated numbers in the entry).
 */
public class ControlProcessRowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String BILL_ENTITY = "eb_structofbill";
    private static final String WRITE_OFF_SCHEME_ENTITY = "eb_writeoffscheme_pro";

    private BillObject bill;
    private BillObject application;
    private boolean writeOffs;
    private String writeOffsField;
    private String writeOffsFieldName;
    private long writeoffscheme;
    private String writeoffschemecn;
    private String serqfilter;
    private String condition;
    private String priority;
    /**
     * Keyed by column; setCell replaces any earlier list for that column. putInRow reads only the
     * columns of ControlProcessConstant.cols, so a key outside that list is never written.
     */
    private final Map<String, List<SimpleObject>> cells = new LinkedHashMap<>(16);

    public BillObject getBill() {
        return bill;
    }

    public void setBill(BillObject bill) {
        this.bill = bill;
    }

    public BillObject getApplication() {
        return application;
    }

    public void setApplication(BillObject application) {
        this.application = application;
    }

    public void setWriteOffs(boolean writeOffs) {
        this.writeOffs = writeOffs;
    }

    public void setWriteOffsField(String writeOffsField) {
        this.writeOffsField = writeOffsField;
    }

    public void setWriteOffsFieldName(String writeOffsFieldName) {
        this.writeOffsFieldName = writeOffsFieldName;
    }

    public void setWriteoffscheme(long writeoffscheme) {
        this.writeoffscheme = writeoffscheme;
    }

    public void setWriteoffschemecn(String writeoffschemecn) {
        this.writeoffschemecn = writeoffschemecn;
    }

    public void setSerqfilter(String serqfilter) {
        this.serqfilter = serqfilter;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setCell(String col, List<SimpleObject> values) {
        cells.put(col, values);
    }

    /** The chosen operations or values per column. */
    public Map<String, List<SimpleObject>> getCells() {
        return cells;
    }

    /** Puts the row into an entry row of the control process form. */
    public void putInRow(DynamicObject row) {
        row.set("bill", loadBill(bill));
        row.set("application", loadBill(application));
        row.set("writeoffs", writeOffs);
        row.set("writeoffsfield", writeOffsField);
        row.set("writeoffsfieldcn", writeOffsFieldName);
        // An unset long field is 0, so 0 means no scheme and the field gets null instead of a
        // lookup.
        row.set("writeoffscheme", writeoffscheme == 0L ? null : BusinessDataServiceHelper.loadSingle(writeoffscheme, WRITE_OFF_SCHEME_ENTITY));
        row.set("writeoffschemecn", writeoffschemecn);
        row.set("serqfilter", serqfilter);
        row.set("condition", condition);
        row.set("priority", priority);
        // Every listed column is written. A column with no entry in cells gets null, which clears
        // whatever value the row held before.
        for (String col : ControlProcessConstant.cols) {
            row.set(col, joinNumbers(cells.get(col)));
        }
    }

    /** A row is kept when it has any operation or value chosen, or write-off on. */
    public boolean needSave() {
        if (writeOffs) {
            return true;
        }
        // A column whose list is empty does not count. For example, cells {a: []} with write-off
        // off gives false.
        return cells.values().stream().anyMatch(values -> values != null && !values.isEmpty());
    }

    /** The row as an entry row of eb_bgcontrolprocess at the given sequence; null without a bill. */
    public DynamicObject createSaveEntry(int seq) {
        // Returning null lets the caller skip rows that have no bill.
        if (bill == null || bill.getId() == null) {
            return null;
        }
        // The process object exists only so the entry has an owner collection to be added to; the
        // caller receives just the entry.
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolprocess");
        DynamicObject entry = process.getDynamicObjectCollection(ControlProcessConstant.ENTRYENTITY).addNew();
        putInRow(entry);
        entry.set("seq", seq);
        return entry;
    }

    private static DynamicObject loadBill(SimpleObject bill) {
        // An id of 0 is treated the same as a missing id, so no load is tried.
        if (bill == null || bill.getId() == null || bill.getId() == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(bill.getId(), BILL_ENTITY);
    }

    private static String joinNumbers(List<SimpleObject> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        // Blank numbers are dropped. For example, numbers "a", null and "b" give "a,b"; if every
        // number is blank the result is null, not "".
        String joined = values.stream().map(SimpleObject::getNumber).filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(","));
        return joined.isEmpty() ? null : joined;
    }
}
