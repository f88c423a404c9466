/*
 * Reflection helpers that report whether a class has a public method matching an expression
 * function. One overload matches by name and the exact runtime classes of the parameters; the
 * other matches by name alone. Both compare names ignoring case, return true at the first match,
 * and log and swallow any exception, returning false.
 */
package kd.epm.eb.business.expr.expr;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractProxy {
    /**
     * Log pointer
     */
    public static final Log logger = LogFactory.getLog(AbstractProxy.class.getName());

    /**
     * Check whether the function defined in the checkClass is correct
     * 
     * @param checkClass
     * @param funExpr
     * @return result
     */
    protected static boolean checkFunction(Class<?> checkClass, FunctionExpr funExpr) {
        // Either argument being null gives false without any reflection.
        if (checkClass != null && funExpr != null) {
            Object param = null;
            Class<?> _class = null;
            Class<?> _classs[] = null;

            Method _method = null;
            Method _methods[] = null;

            boolean check = false;
            // This list holds the runtime class of each parameter, in order, for the comparison.
            List<Class<?>> classs = new ArrayList<Class<?>>();
            // Each entry is the concrete class of a parameter node (e.g. IntExpr), or null for a
            // null parameter, so later matching is by exact class.
            int in = funExpr.getParams().size();
            // The loop reads each parameter and records its class in classs.
            for (int i = 0; i < in; i++) {
                param = funExpr.getParams().get(i);
                classs.add(param == null ? null : param.getClass());
            }

            try {
                // The class is loaded again by its name before its public methods, inherited ones
                // included, are read; a failure here is caught below.
                _class = Class.forName(checkClass.getName());
                _methods = _class.getMethods();
                if (_methods != null) {
                    int in1 = _methods.length;
                    for (int i = 0; i < in1; i++) {
                        _method = _methods[i];
                        if (_method.getName().equalsIgnoreCase(funExpr.getFunctionName())) {
                            _classs = _method.getParameterTypes();
                            // Only methods with as many parameters as the function can match. For
                            // the others check keeps its value, which is false, because a true
                            // value has already returned.
                            if (_classs == null || _classs.length != classs.size()) {
                            } else {
                                check = true;
                                int jn = _classs.length;
                                for (int j = 0; j < jn; j++) {
                                    // Declared types must equal the runtime classes exactly. So
                                    // foo(IExpress, IExpress) does not match parameters [IntExpr,
                                    // BooleanExpr] while foo(IntExpr, BooleanExpr) does, and a
                                    // null parameter never matches.
                                    if (!_classs[j].equals(classs.get(j))) {
                                        check = false;
                                        break;
                                    }
                                }
                            }
                            if (check == true) {
                                return check;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("checkFunction Error:", ex);
            }
            return check;
        }
        return false;
    }

    /**
     * Check whether the method can be used in class
     * 
     * @param checkClass
     * @param functionName
     * @return
     */
    protected static boolean checkFunction(Class<?> checkClass, String functionName) {
        boolean check = false;
        if (checkClass == null || functionName == null) {
            return check;
        }

        Class<?> _class = null;
        Method _method = null;
        Method _methods[] = null;

        try {
            _class = Class.forName(checkClass.getName());
            _methods = _class.getMethods();
            if (_methods != null) {
                int in = _methods.length;
                for (int i = 0; i < in; i++) {
                    _method = _methods[i];
                    // Any public method counts, including those inherited from Object, so a name
                    // such as toString is found in every class.
                    if (_method.getName().equalsIgnoreCase(functionName)) {
                        check = true;
                        return check;
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("checkFunction Error:", ex);
        }
        return check;
    }
}
