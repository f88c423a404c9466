// Stand-in for the host platform: a compare type a filter row can use: its id, operator and value part
// (e.g. "=" + "ISNULL"), and the class that analyses it, if any.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QCP;

public class CompareType implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The host's compare types by id, with the query operator each one means. */
    private static final Map<String, Object[]> STANDARD = new LinkedHashMap<>();

    static {
        STANDARD.put("67", new Object[] {new CompareType("67", "=", ""), QCP.equals});
        STANDARD.put("83", new Object[] {new CompareType("83", "<>", ""), QCP.not_equals2});
        STANDARD.put("21", new Object[] {new CompareType("21", ">", ""), QCP.large_than});
        STANDARD.put("36", new Object[] {new CompareType("36", "<", ""), QCP.less_than});
        STANDARD.put("65", new Object[] {new CompareType("65", ">=", ""), QCP.large_equals});
        STANDARD.put("19", new Object[] {new CompareType("19", "<=", ""), QCP.less_equals});
        STANDARD.put("37", new Object[] {new CompareType("37", "=", "ISNULL"), QCP.is_null});
        STANDARD.put("9", new Object[] {new CompareType("9", "<>", "NOTISNULL"), QCP.is_notnull});
        STANDARD.put("59", new Object[] {new CompareType("59", "LIKE", ""), QCP.like});
        STANDARD.put("58", new Object[] {new CompareType("58", "NOT LIKE", ""), QCP.not_like});
        STANDARD.put("17", new Object[] {new CompareType("17", "IN", ""), QCP.in});
        STANDARD.put("34", new Object[] {new CompareType("34", "Not IN", ""), QCP.not_in});
    }

    private String id;
    private String operate;
    private String value;
    private String className;

    public CompareType() {
    }

    public CompareType(String id, String operate, String value) {
        this.id = id;
        this.operate = operate;
        this.value = value;
    }

    /** The query operator (QCP) of a compare type id or operator text, or null when unknown. */
    static String toQCP(String idOrOperate) {
        if (idOrOperate == null) {
            return null;
        }
        Object[] std = STANDARD.get(idOrOperate);
        if (std != null) {
            return (String) std[1];
        }
        for (Object[] s : STANDARD.values()) {
            CompareType t = (CompareType) s[0];
            if ((t.operate + t.value).equalsIgnoreCase(idOrOperate.trim())) {
                return (String) s[1];
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
