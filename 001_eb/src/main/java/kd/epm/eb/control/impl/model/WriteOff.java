/*
 * Loads a write-off definition from a DynamicObject into an IWriteOff. of copies the id and
 * number, then walks the writeoffinfo entries, runs each through validate and passes it to
 * addWriteOffByBill. Each accepted entry becomes a six-slot string array indexed by the
 * WRITE_OFF_* integer constants. That array is stored in a map keyed by the write-off bill number,
 * which getWriteOffByBill later looks up.
 */
package kd.epm.eb.control.impl.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IWriteOff;

public class WriteOff implements IWriteOff {

    /** ID **/
    private Long id = null;

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    /** number **/
    private String number = null;

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    /** 单据列表 **/
    private Map<String, String[]> billsMap = new HashMap<String, String[]>();

    /**
     * These are slot positions inside each array in billsMap. addWriteOffByBill fills slots 0 to
     * 5, so the array length of 6 must grow if a slot is added.
     */
    public final static int WRITE_OFF_BILL = 0;
    public final static int WRITE_OFF_SOURCE_BILL = 1;
    public final static int WRITE_OFF_SOURCE_ENTRY = 2;
    public final static int WRITE_OFF_TYPE = 3;
    public final static String WRITE_OFF_TYPE_OCCUPATION = "occupationwriteoff";
    public final static String WRITE_OFF_TYPE_EXECUTE = "excutewriteoff";
    public final static int WRITE_OFF_SOURCE_VALUE = 4;
    public final static int WRITE_OFF_TARGET_BILL = 5;


    /**
     * Returns the internal map itself, so changes the caller makes show up in later lookups.
     */
    @Override
    public Map<String, String[]> getBills() {
        return this.billsMap;
    }

    @Override
    public void addWriteOffByBill(DynamicObject entry) {
        if (null == entry) {
            return;
        }
        // Slot 2 stays null when the entry has no writeoffentry. The other reference slots read
        // the number of their referenced object directly, and slot 3 holds the raw writeofftype
        // string.
        String[] writeInfo = new String[6];
        writeInfo[WRITE_OFF_BILL] = entry.getDynamicObject("writeoffbill")
                .getString("number");
        writeInfo[WRITE_OFF_SOURCE_BILL] = entry.getDynamicObject(
                "writeoffsourcebill").getString("number");
        if (entry.getDynamicObject("writeoffentry") != null)
            writeInfo[WRITE_OFF_SOURCE_ENTRY] = entry.getDynamicObject(
                    "writeoffentry").getString("number");
        writeInfo[WRITE_OFF_TYPE] = entry.getString("writeofftype");
        writeInfo[WRITE_OFF_SOURCE_VALUE] = entry.getDynamicObject(
                "writeoffvalue").getString("number");
        writeInfo[WRITE_OFF_TARGET_BILL] = entry.getDynamicObject(
                "writeoffsourcebillentry").getString("number");
        // The map is keyed by the write-off bill number, so a later entry for the same bill
        // replaces the earlier one.
        this.billsMap.put(writeInfo[WRITE_OFF_BILL], writeInfo);
    }

    @Override
    public String[] getWriteOffByBill(String entityNumber) {
        return this.billsMap.get(entityNumber);
    }

    /**
     * A null source yields null rather than an empty write-off. Entries that validate rejects are
     * skipped.
     */
    public static IWriteOff of(DynamicObject object) {
        if (null == object) {
            return null;
        }
        IWriteOff _writeOff = new WriteOff();
        _writeOff.setId(object.getLong("id"));
        _writeOff.setNumber(object.getString("number"));

        for (final DynamicObject entry : object
                .getDynamicObjectCollection("writeoffinfo")) {
            if (validate(_writeOff, entry)) {
                _writeOff.addWriteOffByBill(entry);
            }
        }

        return _writeOff;
    }

    /**
     * Returns false only for a null write-off or entry. A missing bill, an empty type or a missing
     * value is reported through ControlException. Each report passes the write-off number, and the
     * last two also pass the bill object.
     */
    private static boolean validate(IWriteOff writeOff, DynamicObject entry) {
        if (null == writeOff || null == entry) {
            return false;
        }

        final DynamicObject entityNumber = entry
                .getDynamicObject("writeoffbill");
        if (entityNumber == null) {
            ControlException.errorWriteOffEntity(writeOff.getNumber());
        }

        if (StringUtils.isEmpty(entry.getString("writeofftype"))) {
            ControlException.errorWriteOffType(writeOff.getNumber(), entityNumber);
        }

        if (entry.getDynamicObject("writeoffvalue") == null) {
            ControlException.errorWriteOffValue(writeOff.getNumber(), entityNumber);
        }

        return true;
    }
}
