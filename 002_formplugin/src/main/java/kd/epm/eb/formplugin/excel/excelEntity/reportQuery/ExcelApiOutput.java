package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.io.Serializable;

/**
 * The answer of an Excel API write (save or delete a solution): whether it succeeded, the message when it did not,
 * and the id of what was written.
 */
public class ExcelApiOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private Long id;

    /**
     * This form leaves success false. An object filled only through setters reports failure until
     * setSuccess(true) is called.
     */
    public ExcelApiOutput() {
    }

    /**
     * message and id stay null here.
     */
    public ExcelApiOutput(boolean success) {
        this.success = success;
    }

    public ExcelApiOutput(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * A successful write of the record with this id.
     */
    public ExcelApiOutput(Long id) {
        // success is true even when the given id is null.
        this.success = true;
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
