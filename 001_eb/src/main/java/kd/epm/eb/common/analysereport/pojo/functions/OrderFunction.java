/*
 * Function subclass whose type is fixed to ORDER; Function.getInstance returns it for that type.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import kd.epm.eb.common.analysereport.constants.FunctionEnum;

/**
 * 排序函数：按成员筛选、排序方式、展示设置三步得出排序后的成员及取值。
 */
public class OrderFunction extends Function {

    private static final long serialVersionUID = 1L;

    public OrderFunction() {
        super(FunctionEnum.ORDER);
    }
}
