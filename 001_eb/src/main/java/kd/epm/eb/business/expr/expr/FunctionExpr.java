/*
 * Node for a named function call with a list of parameter expressions. init copies the list into
 * an array, initialises each parameter and builds the cache key from the raw name and the
 * parameters' keys. It then fetches the calculator for that name. doCalc and toPanel use that
 * array, so init must come first. toString prints the name in an @Name form, while the cache key,
 * show string and panels keep it as given.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.utils.ExprUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;

/**
 * Function expression
 */
public class FunctionExpr extends AbstractExpr {

    /**
     * Function name
     */
    private String functionName = null;

    /**
     * Calculator for the function name, set by init.
     */
    private FunCalc funCalc;
    /**
     * Function parameters
     */
    private List<IExpress> params = Lists.newLinkedList();

    /**
     * Snapshot of params taken at each init; edits to the list after init are not seen by doCalc
     * or toPanel.
     */
    private IExpress[] paramArray;

    private String cacheKey;
    
    private String showString;
    
    /**
     * Get function name
     * @return function name
     */
    public String getFunctionName() {
        return functionName;
    }

    /**
     * Set the function name
     * @param functionName
     */
    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /**
     * Get function parameters
     */
    public List<IExpress> getParams() {
        return params;
    }

    /**
     * Set function parameters
     * @param params parameter
     */
    public void setParams(List<IExpress> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        if (functionName == null || functionName.trim().length() == 0) {
            return "";
        }
        // The name is printed with its first letter upper case and the rest lower case, so SUM or
        // sum gives @Sum(a,b); an empty or blank name gives empty text.
        StringBuilder expr = new StringBuilder("@").append(Character.toUpperCase(functionName.charAt(0)))
                .append(functionName.substring(1).toLowerCase());
        expr.append("(");
        if (!this.params.isEmpty()) {
            int in = this.params.size();
            for (int i = 0; i < in; i++) {
                expr.append(this.params.get(i).toString() + ",");
            }
            if (expr.length() > 0) {
                // Drops the comma after the last parameter; the builder is never empty at this
                // point.
                expr.setLength(expr.length() - 1);
            }
        }
        expr.append(")");
        return expr.toString();
    }

    @Override
    public void init(Evaluator evaluator) {
        // Unlike BinaryExpr, the array is rebuilt on every init.
        paramArray = params.toArray(new IExpress[0]);
        for (IExpress param : params) {
            param.init(evaluator);
        }
        // The name is used as given, so sum with parameter keys 1 and true gives sum(1,true). A
        // null name makes this constructor throw.
        StringBuilder cacheKeySb = new StringBuilder(functionName);
        cacheKeySb.append("(");
        if (!this.params.isEmpty()) {
            int in = this.params.size();
            for (int i = 0; i < in; i++) {
                // The key uses the parameters' cache keys.
                cacheKeySb.append(this.params.get(i).getCacheKey()).append(",");
            }
            if (cacheKeySb.length() > 0) {
                cacheKeySb.setLength(cacheKeySb.length() - 1);
            }
        }
        cacheKeySb.append(")");
        cacheKey = cacheKeySb.toString();
        funCalc = evaluator.getFunCalc(functionName, paramArray);
    }

    @Override
    public Object doCalc(Evaluator evaluator) {
        // Passes the array snapshot, not the list.
        return funCalc.calc(evaluator, paramArray);
    }

    @Override
    public Type getReturnType() {
        // Reports Boolean for every function name.
        return Type.Boolean;
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
	    List<ExprPanel> panels = Lists.newLinkedList();
        ExprUtils.appendStringPanel(env,panels, functionName + "(");
        // Reads the array set by init, so calling this before init throws; a null parameter is
        // drawn as NULL.
        for (IExpress param : paramArray) {
            if(param != null) {
                panels.addAll(param.toPanel(env));
            }
            else {
                ExprUtils.appendStringPanel(env,panels, "NULL");
            }
            ExprUtils.appendStringPanel(env,panels, ",");
        }
        // Removes the trailing comma panel, if any parameters were added, then closes the bracket.
        if (paramArray.length > 0) {
            panels.remove(panels.size()-1);
        }
        ExprUtils.appendStringPanel(env,panels, ")");
        return panels;
	}
	
	@Override
    public String getShowString(Evaluator evaluator) {
        // Cached once computed. Unlike the cache key it is built here on demand, and later calls
        // ignore their evaluator.
        if (showString == null) {
            StringBuilder showStringSb = new StringBuilder(functionName);
            showStringSb.append("(");
            if (!this.params.isEmpty()) {
                int in = this.params.size();
                for (int i = 0; i < in; i++) {
                    showStringSb.append(this.params.get(i).getShowString(evaluator)).append(",");
                }
                if (showStringSb.length() > 0) {
                    showStringSb.setLength(showStringSb.length() - 1);
                }
            }
            showStringSb.append(")");
            showString = showStringSb.toString();
        }
        return showString;
    }

    @Override
    public void doCheck(CheckEnvironment environment) {
        // Walks the list, not the array, so it works before init; a null element would throw.
        params.forEach(expr -> expr.doCheck(environment));
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> dims = new HashSet<>(4);
        // Union of the parameters' dimensions.
        params.forEach(expr -> dims.addAll(expr.checkRuleEnlarge(evaluator)));
        return dims;
    }
}
