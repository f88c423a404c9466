/*
 * If/else node holding a condition plus a list of statements for each branch. The text renderers
 * walk every statement of both lists. Evaluation instead uses a fixed three-slot params array
 * built on the first init: the condition, the first then-statement and the first else-statement,
 * with null for an empty branch. getReturnType, getCacheKey, getShowString and toPanel read that
 * array, so they need init to have run; doCheck and checkRuleEnlarge walk the full lists instead.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.utils.ExprUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * if formulas
 */
public class ConditionExpr extends AbstractExpr {

    /**
     * Conditional expressions.
     */
    private IExpress condition = null;

    /**
     * left expression
     */
    private List<IExpress> lefts = null;

    /**
     * right expression
     */
    private List<IExpress> rights = null;

    /**
     * The calculator registered under IF, fetched by init.
     */
    private FunCalc funCalc;

    /**
     * Slots: 0 condition, 1 first then-statement, 2 first else-statement; any slot may be null.
     */
    private IExpress[] params;

    private String cacheKey;
    
    private String showString;

    /**
     * Get condition expression
     * @return conditional expression
     */
    public IExpress getCondition() {
        return condition;
    }

    /**
     * Set condition expression
     * @param condition
     */
    public void setCondition(IExpress condition) {
        this.condition = condition;
    }

    /**
     * The left expression
     * @return expression
     */
    public List<IExpress> getLefts() {
        return lefts;
    }

    /**
     * Set the left expression
     * @param lefts expression
     */
    public void setLefts(List<IExpress> lefts) {
        this.lefts = lefts;
    }

    /**
     * Get the right expression
     * @return expression
     */
    public List<IExpress> getRights() {
        return rights;
    }

    /**
     * Set the right expression
     * @param rights expression
     */
    public void setRights(List<IExpress> rights) {
        this.rights = rights;
    }

    @Override
    public String toString() {
        // Without a condition or at least one then-statement the text is empty. Otherwise it reads
        // IF [c] {, then one statement per line ending with ;, then }, then an optional ELSE { ...
        // } block, with lines ending in \r\n.
        if (this.condition == null || this.lefts == null || this.lefts.isEmpty())
            return "";
        StringBuilder str = new StringBuilder("IF").append(' ');
        str.append("[");
        str.append(this.condition.toString());
        str.append("]").append(' ');
        str.append("{").append("\r\n");
        if (this.lefts != null) {
            int in = this.lefts.size();
            for (int i = 0; i < in; i++) {
                str.append(this.lefts.get(i).toString()).append(";").append("\r\n");
            }
        }
        str.append("}");
        if (this.rights != null && !this.rights.isEmpty()) {
            str.append(' ');
            str.append("ELSE").append(' ').append("{").append("\r\n");
            int in = this.rights.size();
            for (int i = 0; i < in; i++) {
                str.append(this.rights.get(i).toString()).append(";").append("\r\n");
            }
            str.append("}");
        }
        return str.toString();
    }

    /**
     * Generate expression text related to Olap and output
     */
    @Override
    public String toOlap() {
        // The incomplete cases that give empty text in toString raise a localised error here
        // instead.
        if (this.condition == null || this.lefts == null || this.lefts.isEmpty())
            throw new KDBizException(ResManager.loadKDString("不合法的if语句", "ConditionExpr_0", "epm-eb-business", new Object[0]));
        StringBuilder str = new StringBuilder("IF").append(' ');
        // Unlike toString, the condition sits in round brackets.
        str.append('(');
        // The condition goes into OLAP text through toOlap; the else-branch
        // likewise.
        str.append(this.condition.toOlap());
        str.append(')').append(' ');
        str.append("{").append("\r\n");
        if (this.lefts != null && this.lefts.size() > 0) {
            this.lefts.forEach(left -> str.append(left.toOlap()).append(";").append("\r\n"));

        }
        str.append("}");
        if (this.rights != null && this.rights.size() > 0) {
            str.append(' ');
            str.append("ELSE").append(' ').append("{").append("\r\n");
            this.rights.forEach(right -> str.append(right.toOlap()).append(";").append("\r\n"));
            str.append("}");
        }
        return str.toString();
    }

    @Override
    public Object doCalc(Evaluator evaluator) {
        // funCalc and params come from init; calling this before init throws a
        // NullPointerException.
        return funCalc.calc(evaluator, params);
    }

    @Override
    public Type getReturnType() {
        // Takes the type of the then-statement, otherwise the else-statement, otherwise null.
        // params is null before init, so calling this earlier throws.
        IExpress param1 = params[1];
        IExpress param2 = params[2];
        if (param1 != null) {
            return param1.getReturnType();
        } else if (param2 != null) {
            return param2.getReturnType();
        } else {
            return null;
        }

    }

    @Override
    public void init(Evaluator evaluator) {
        // params is built on the first init only, so lists changed afterwards do not affect
        // evaluation. Statements after the first in each list never reach the calculator.
        if (params == null) {
            params = new IExpress[3];
            params[0] = condition;
            if (CollectionUtils.isNotEmpty(lefts)) {
                params[1] = lefts.get(0);
            }
            if (CollectionUtils.isNotEmpty(this.rights)) {
                params[2] = rights.get(0);
            }
        }

        // Empty slots are skipped, so a missing branch or condition reaches the calculator as
        // null.
        for (IExpress param : params) {
            if (param != null) {
                param.init(evaluator);
            }
        }
        // The calculator is chosen by the name IF and the three slots.
        funCalc = evaluator.getFunCalc("IF", params);
        // Building the key now means later getCacheKey calls return the stored value. It must
        // follow the param init because child keys may only exist after their own init.
        getCacheKey();
    }

    @Override
    public String getCacheKey() {
        // Built lazily from the condition and slots 1 and 2, e.g. IF(c,x,NULL) when there is no
        // else branch. It reads both condition and params, which must be non-null.
        if(StringUtils.isEmpty(cacheKey)) {
            StringBuilder cacheKeySb = new StringBuilder();
            cacheKeySb.append("IF(").append(condition.getCacheKey()).append(",");
            if (params[1] != null) {
                cacheKeySb.append(params[1].getCacheKey());
            } else {
                cacheKeySb.append("NULL");
            }
            cacheKeySb.append(",");
            if (params[2] != null) {
                cacheKeySb.append(params[2].getCacheKey());
            } else {
                cacheKeySb.append("NULL");
            }
            cacheKeySb.append(")");
            cacheKey = cacheKeySb.toString();
        }
        return cacheKey;
    }
    
    @Override
    public String getShowString(Evaluator evaluator) {
        // Built once like the cache key, with NULL for an empty slot; later calls return the
        // stored text whatever evaluator they pass.
        if(StringUtils.isEmpty(showString)) {
            StringBuilder showStringSb = new StringBuilder();
            showStringSb.append("IF(").append(condition.getShowString(evaluator)).append(",");
            if (params[1] != null) {
                showStringSb.append(params[1].getShowString(evaluator));
            } else {
                showStringSb.append("NULL");
            }
            showStringSb.append(",");
            if (params[2] != null) {
                showStringSb.append(params[2].getShowString(evaluator));
            } else {
                showStringSb.append("NULL");
            }
            showStringSb.append(")");
            showString = showStringSb.toString();
        }
        return showString;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {

        List<ExprPanel> panels = Lists.newLinkedList();
        ExprUtils.appendStringPanel(env,panels, "IF(");
        // Reads params, so init must have run, and slot 0 must hold a condition.
        panels.addAll(params[0].toPanel(env));
        ExprUtils.appendStringPanel(env,panels, ",");
        if (params[1] == null) {
            ExprUtils.appendStringPanel(env,panels, "NULL");
        } else {
            panels.addAll(params[1].toPanel(env));
        }
        ExprUtils.appendStringPanel(env,panels, ",");
        if (params[2] == null) {
            ExprUtils.appendStringPanel(env,panels, "NULL");
        } else {
            panels.addAll(params[2].toPanel(env));
        }
        ExprUtils.appendStringPanel(env,panels, ")");
        return panels;

    }

    @Override
    public void doCheck(CheckEnvironment environment) {
        if (condition != null) {
            condition.doCheck(environment);
        }
        // Every statement in both lists is checked, not only the first.
        if (lefts != null) {
            lefts.forEach(expr -> expr.doCheck(environment));
        }
        if (rights != null) {
            rights.forEach(expr -> expr.doCheck(environment));
        }
    }

    /**
     * The dimensions either branch's value leaves unfixed.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Only the branch statements contribute; the condition's dimensions are not collected.
        Set<String> dims = new HashSet<>(4);
        if (lefts != null) {
            lefts.forEach(expr -> dims.addAll(expr.checkRuleEnlarge(evaluator)));
        }
        if (rights != null) {
            rights.forEach(expr -> dims.addAll(expr.checkRuleEnlarge(evaluator)));
        }
        return dims;
    }
}
