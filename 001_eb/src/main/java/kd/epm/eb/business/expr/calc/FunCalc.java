/*
 * Describes one callable formula function: its name, description, return type and ordered
 * parameter types, plus an optional per-parameter flag that lets an argument be null, while
 * subclasses supply the evaluation through calc. FunCalcFactory reads argsType and argsCanNull to
 * decide which overload of a name matches a call's arguments.
 */
package kd.epm.eb.business.expr.calc;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

public abstract class FunCalc
{
    /**函数名**/
    private final String name;
    /**描述**/
    private final String description;
    /**返回类型**/
    private final Type returnType;

    /**参数类型，null为无参数，顺序一定不能乱**/
    private final Type[] argsType;

    /**参数是否可为空，说明：如果此值为空，说明所有参数都要为非空**/
    private boolean[] argsCanNull;


    public FunCalc(String name, String description, Type returnType, Type[] argsType)
    {
        this.name = name;
        this.description = description;
        this.returnType = returnType;
        this.argsType = argsType;
    }

    public FunCalc(String name, String description, Type returnType, Type[] argsType, boolean[] argsCanNull)
    {
        this.name = name;
        this.description = description;
        this.returnType = returnType;
        this.argsType = argsType;
        this.argsCanNull = argsCanNull;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public Type getReturnType()
    {
        return returnType;
    }

    public Type[] getArgsType()
    {
        return argsType;
    }

    public boolean[] getArgsCanNull()
    {
        return argsCanNull;
    }

    /**
     * Implemented by each concrete function to compute its value from the argument expressions
     * with the given evaluator.
     */
    public abstract Object calc(Evaluator evaluator, IExpress[] args);
}
