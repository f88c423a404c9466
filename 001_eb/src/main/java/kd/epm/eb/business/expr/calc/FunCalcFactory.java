/*
 * Resolves a function name and its argument expressions to one FunCalc overload. A static table
 * keyed by name is filled once during class initialisation from DefaultFunCalcFactory and holds a
 * list of overloads for each name. getFunCalc walks that list and returns the first overload whose
 * parameter count and types equal the arguments' return types. If none matches, it raises a
 * business exception that names the function and lists the argument types and argument text.
 */
package kd.epm.eb.business.expr.calc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

import org.apache.commons.collections4.CollectionUtils;

public class FunCalcFactory
{

    /**说明：通过函数名获取函数，函数名唯一，使用集合是其内部会存在不同的参数情况**/
    private static Map<String, List<FunCalc>> funTable;


    public static final FunCalcFactory instance = new FunCalcFactory();

    //初始化默认函数
    static
    {
        //加载默认的函数
        funTable = DefaultFunCalcFactory.getDefaultFunTable();

        //此处为扩展的函数
        defineOtherFun();
    }


    public static FunCalcFactory getInstance()
    {
        return instance;
    }

    /**
     * Runs after the default table is loaded, so anything registered here goes into the same
     * shared static table.
     */
    private static void defineOtherFun()
    {
    }


    public FunCalc getFunCalc(String funName, IExpress[] args)
    {
        List<FunCalc> funCalcList = funTable.get(funName);
        if (CollectionUtils.isEmpty(funCalcList))
        {
            // throwException always throws, so the loop below never sees a null or empty list.
            throwException(funName, args);
        }

        for (FunCalc funCalc : funCalcList)
        {

            Type[] argsType = funCalc.getArgsType();
            boolean[] argsCanNull = funCalc.getArgsCanNull();
            //无参数调用时，只匹配无参数的函数
            if (args == null)
            {
                if (argsType == null)
                {
                    return funCalc;
                }
                continue;
            }
            else if (argsType == null || args.length != argsType.length)
            {
                continue;
            }
            //判断参数类型和个数是否一致
            boolean isThisFun = true;
            for (int i = 0; i < args.length; i++)
            {
                IExpress arg = args[i];
                // A null argument passes only if argsCanNull exists and is true at that index;
                // otherwise this overload is rejected and the next one is tried.
                if (arg == null)
                {
                    if (argsCanNull != null)
                    {
                        boolean canNull = argsCanNull[i];
                        if (canNull)
                        {
                            continue;
                        }
                    }
                    isThisFun = false;
                    break;
                }

                Type argReturnType = arg.getReturnType();
                // Types are compared by identity and position, so the first argument must have
                // exactly the first declared type, and so on.
                if (argsType[i] != argReturnType)
                {
                    isThisFun = false;
                    break;
                }
            }
            if (isThisFun)
            {
                return funCalc;
            }
        }

        throwException(funName, args);
        // Reached only in theory, because throwException always throws; Java still needs a return
        // statement here.
        return null;
    }

    private void throwException(String funName, IExpress[] args)
    {
        // Builds comma-separated lists of the argument types and argument text for the message,
        // writing null for a missing argument; with no arguments both lists stay empty.
        StringBuilder argType = new StringBuilder();
        StringBuilder argString = new StringBuilder();
        //为异常准备变量
        if (args != null)
        {
            for (IExpress arg : args)
            {
                if (argType.length() > 0)
                {
                    argType.append(",");
                    argString.append(",");
                }

                if (arg == null)
                {
                    argType.append("null");
                    argString.append("null");
                }
                else
                {
                    argType.append(arg.getReturnType().name());
                    argString.append(arg.toString());
                }
            }
        }
        String message = ResManager.loadResFormat("无法找到函数:函数名[%1],参数类型[%2],参数值[%3]",
                "FunCalcFactory_1", "epm-eb-business",
                new Object[]{funName, argType.toString(), argString.toString()});
        throw new KDBizException(message);
    }

}
