// Stand-in for the host platform: a field property of a form's entity, holding a Date.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateProp() {
        super(null, java.util.Date.class);
    }

    public DateProp(String name) {
        super(name, java.util.Date.class);
    }

    /** Reads a date written as yyyy-MM-dd (optionally with HH:mm[:ss]) or yyyy/MM/dd; blank gives null, an unreadable text throws. */
    public java.util.Date parse(kd.bos.dataentity.entity.DynamicObject dataEntity, String text) throws java.text.ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim().replace('/', '-');
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
            f.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                java.util.Date d = f.parse(t, pos);
                if (d != null && pos.getIndex() == t.length()) {
                    return d;
                }
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        throw new java.text.ParseException("not a date: " + text, 0);
    }
}
