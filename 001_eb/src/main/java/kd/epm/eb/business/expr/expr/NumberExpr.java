/*
 * Wraps a numeric literal, normally a BigDecimal, and presents it without trailing zeros in its
 * text, OLAP and panel forms. Evaluation yields a BigDecimal, and the cache key is the text form.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.utils.ExprUtils;

/**
 * 数字表达式
 **/
public class NumberExpr extends AbstractExpr {
    private Number number = null;

    public Number getNumber(){
        return number;
    }
    public void setNumber(Number number) {
        this.number = number;
    }


    public NumberExpr(){

    }
    /**
     * Throws NumberFormatException when the text is not a valid decimal.
     */
    public NumberExpr(String numeric){
        this.number = new BigDecimal(numeric);
    }
    public NumberExpr(BigDecimal numeric){

        this.number = numeric;
    }
    @Override
    public String toString() {
        // stripTrailingZeros with toPlainString turns 1.500 into 1.5 and 1E+2 into 100.
        if(this.number instanceof BigDecimal){
            return ((BigDecimal)this.number).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(this.number.toString());
    }


    @Override
    public IExpress clone() {
        NumberExpr expr = new NumberExpr();
        // A BigDecimal is rebuilt from its stripped text, so 2.50 becomes 2.5 in the copy.
        if(this.number instanceof BigDecimal){
            expr.number = new BigDecimal(((BigDecimal)this.number).stripTrailingZeros().toPlainString());
        }
        return expr;
    }

    @Override
    public String toOlap() {
        if(this.number instanceof BigDecimal){
            return ((BigDecimal)this.number).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(this.number.toString());
    }


    @Override
    public Object doCalc(Evaluator evaluator) {

        if(this.number instanceof BigDecimal){
            return this.number;
        }else{
           // Other Number types are converted through their text, so an Integer 3 becomes
           // BigDecimal 3.
           return new BigDecimal(this.number.toString());
        }

    }

    @Override
    public Type getReturnType() {
        return Type.Number;
    }

    @Override
    public String getCacheKey() {
        // Equal values with different scales, such as 1.50 and 1.5, share one key.
        return toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        ExprUtils.appendStringPanel(env, panels, toString());

        return panels;
    }
}
