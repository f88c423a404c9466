/*
 * Parses a function call written as @Name(arg1,arg2,...) into a FunctionExpr. parse takes the name
 * between @ and the first ( and checks it against the names collected by getFunctionName. It then
 * splits the text inside the outer parentheses at commas outside (), [] and {}, and parses each
 * argument through ScriptParseUtils. get wraps parse and turns any exception into a logged null.
 * check calls parse directly and only tests for null.
 */
package kd.epm.eb.business.expr.exprproxy;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.business.expr.ParseException;
import kd.epm.eb.business.expr.expr.AbstractProxy;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.common.utils.StringUtils;

public class FunctionExprProxy extends AbstractProxy {
    /**
     * 验证函数
     *
     * @param functionStr
     * @return
     */
    public static boolean check(String functionStr) {
        FunctionExpr expr = parse(functionStr);
        return expr != null;
    }

    /**
     * 获取并解析函数
     *
     * @param functionStr
     * @return
     */
    public static FunctionExpr get(String functionStr) {
        FunctionExpr expr = null;
        try {
            expr = parse(functionStr);
        } catch (Exception ex) {
            logger.error("parse function error:" + functionStr, ex);
        }
        return expr;
    }

    private static FunctionExpr parse(String functionStr) throws ParseException {
        // This throw sits outside the try below. check therefore lets it reach its caller, while
        // get logs it and returns null.
        if (StringUtils.isEmpty(functionStr)) {
            throw new ParseException("error function or function is null.");
        }
        String functionName = null;
        String function = null;//括号内的部分
        String paramStr = null;
        int pSize = 0;
        int bkSize = 0;
        int brSize = 0;
        int index = 0;//起始位置
        List<IExpress> params = null;
        FunctionExpr expr = null;
        functionStr = functionStr.trim();
        try {
            // Text without a leading @, or without any (, is not a function call and gives null
            // without an error.
            if (!functionStr.startsWith("@")) {
                return null;
            }
            int begin = functionStr.indexOf("(");
            if (begin == -1) {
                return null;
            }
            functionName = functionStr.substring(1, begin);//解析函数名
            // The name is matched case-sensitively against the declared constant names, so
            // @Children(...) passes but @children(...) does not. A ParseException thrown here is
            // caught below, logged and turned into null.
            if (StringUtils.isEmpty(functionName) || !getFunctionName().contains(functionName) || !functionStr.endsWith(")")) {
                throw new ParseException("Unsupported functions." + functionName);
            }
            expr = new FunctionExpr();
            expr.setFunctionName(functionName);
            ScriptParseUtils utils = new ScriptParseUtils();
            // Takes the inner text between the first ( and the final ), so @Children(Entity,[a,b])
            // gives Entity,[a,b].
            function = functionStr.substring(begin + 1, functionStr.length() - 1);
            int in = function.length();
            // The three depth counters are kept apart, and a comma splits only when all three are
            // 0. In Entity,[a,b] the comma inside [] is kept, so the arguments are Entity and
            // [a,b]. index marks where the current argument starts.
            for (int i = 0; i < in; i++) {
                char _char = function.charAt(i);
                if ('(' == _char) {
                    pSize++;
                } else if ('[' == _char) {
                    bkSize++;
                } else if ('{' == _char) {
                    brSize++;
                } else if (')' == _char) {
                    pSize--;
                } else if (']' == _char) {
                    bkSize--;
                } else if ('}' == _char) {
                    brSize--;
                }
                if (pSize == 0 && bkSize == 0 && brSize == 0) {
                    if (',' == _char) {
                        paramStr = function.substring(index, i);
                        index = i + 1;
                        params = utils.prase(paramStr);
                        // Every expression parsed from an argument is added, not just the first.
                        if (params != null)
                            expr.getParams().addAll(params);
                    }
                }
                // The last character closes the final argument, taken from index to the end. For
                // @Self() the inner text is empty, so the loop does not run and the function has
                // no parameters.
                if (i == function.length() - 1) {//最后一个参数
                    paramStr = function.substring(index, i + 1);
                    params = utils.prase(paramStr);
                    if (params != null)
                        expr.getParams().addAll(params);
                }
            }
        } catch (ParseException ex) {
            logger.error("function parse error:", ex);
            expr = null;
        }
        return expr;
    }

    /**
     * Holds the names of the supported functions, filled by getFunctionName from the String
     * constants below.
     */
    private static final Set<String> functionName = new HashSet<>(16);
    /*
     * 主体函数
     */
    public static final String Self = "Self";

    /*
     * 层级函数
     */
    public static final String Descendants = "Descendants";//下级
    public final static String Idescendants = "Idescendants";//下级（含本身）
    public final static String Children = "Children";//子级
    public final static String IChildrens = "IChildrens";//子级（含本身）
    public static final String Siblings = "Siblings";//兄弟节点
    public static final String ISiblings = "ISiblings";//兄弟节点（含本身）
    public static final String Leafs = "Leafs";//所有的最底层的叶子节点
    public static final String NotLeafs = "NotLeafs";//所有的非叶子节点
    public static final String Ancestors = "Ancestors";//上级节点
    public static final String IAncestors = "IAncestors";//上级节点（含本身）
    public static final String Remove = "Remove";//成员删除

    public static final String IF = "IF";//条件函数
    public static final String AND = "AND";
    public static final String OR = "OR";
    public static final String NOTNULL = "NOTNULL";

    //缓存函数名称，便于判断函数是否已被支持
    public static Set<String> getFunctionName() {
        // The set is filled only while it is empty, so reflection runs on first use and the same
        // set is returned afterwards.
        if (functionName.isEmpty()) {
            try {
                Field[] fields = FunctionExprProxy.class.getDeclaredFields();
                if (fields != null) {
                    for (Field field : fields) {
                        // Every declared String field counts, and its field name is stored, not
                        // its value. The Set field itself fails this type test and is skipped.
                        // Adding a String constant therefore adds a supported function name.
                        if (field.getType() == String.class) {
                            functionName.add(field.getName());
                        }
                    }
                }
            } catch (Exception e) {
                // 反射失败时函数名集合保持为空
            }
        }
        return functionName;
    }
}
