/*
 * Function result shown as a single text string, set by whoever produces the result and read for
 * display.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

/**
 * 以文本展示的函数结果。
 */
public class FunctionStrResult extends FunctionResult {

    private static final long serialVersionUID = 1L;

    private String showStr;

    public String getShowStr() {
        return showStr;
    }

    public void setShowStr(String showStr) {
        this.showStr = showStr;
    }
}
