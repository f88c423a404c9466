package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * Script lines the front end evaluates in order; consoleBoolean also logs them in the browser console.
 */
public class EvalPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Lines run in list order, so a line may use what an earlier one set up.
     */
    private List<String> evalStringList;
    /**
     * Boxed; unboxing a null throws.
     */
    private Boolean consoleBoolean;

    public List<String> getEvalStringList() {
        return evalStringList;
    }

    public void setEvalStringList(List<String> evalStringList) {
        this.evalStringList = evalStringList;
    }

    public Boolean getConsoleBoolean() {
        return consoleBoolean;
    }

    public void setConsoleBoolean(Boolean consoleBoolean) {
        this.consoleBoolean = consoleBoolean;
    }
}
