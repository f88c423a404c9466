/*
 * Plain holder for two strings of referenced dimension numbers, one for parameter dimensions and
 * one for function dimensions. It does no parsing or joining itself.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.io.Serializable;

/**
 * 被引用的参数维度和函数维度的编码串（存于 refparamdimnums、reffunctiondimnums）。
 */
public class RefDimStrInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both strings stay null until they are set.
     */
    private String refParamDims;
    private String refFunctionDims;

    public String getRefParamDims() {
        return refParamDims;
    }

    public void setRefParamDims(String refParamDims) {
        this.refParamDims = refParamDims;
    }

    public String getRefFunctionDims() {
        return refFunctionDims;
    }

    public void setRefFunctionDims(String refFunctionDims) {
        this.refFunctionDims = refFunctionDims;
    }
}
