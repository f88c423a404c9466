/*
 * Empty serializable base that lets callers hold either a table result or a text result under one
 * type.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.io.Serializable;

/**
 * 函数执行的结果；按展示方式为表格（FunctionTableResult）或文本（FunctionStrResult）。
 */
public class FunctionResult implements Serializable {

    private static final long serialVersionUID = 1L;

}
