// Stand-in for the host platform: an error (or warning) message of an operation.
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

/**
 * An operation message with its code, level, record id, title and text. The level is Error unless
 * it is set, and toString gives the level, a colon, then the message.
 */
public class OperateErrorInfo implements IOperateInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String title;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
