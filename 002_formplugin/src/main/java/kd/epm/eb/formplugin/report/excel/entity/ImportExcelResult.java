package kd.epm.eb.formplugin.report.excel.entity;

import java.io.Serializable;

/**
 * What an import of report data gives back: a code ("success", "exception", ...) and its data (the map of
 * returned values, or the exception that stopped the import).
 */
public class ImportExcelResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * Typed Object because it holds a map or an exception depending on the code, so check the code
     * before casting.
     */
    private Object data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
