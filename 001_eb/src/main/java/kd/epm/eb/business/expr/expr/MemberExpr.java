/*
 * Represents one member of one dimension inside a formula, identified by a dimension number and a
 * member number. toOlap joins the two as "dimension@member". doCalc resolves the member through
 * the evaluator, caches it, pushes it and reads the current value.
 */
package kd.epm.eb.business.expr.expr;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 成员
 **/
public class MemberExpr extends AbstractExpr {

    /**
     * 维度的编码，比如【公司】为Entity
     */
    private String dimNumber = null;
    /**
     * 数据编码
     */
    private String number = null;

    /**
     * Returned by getCacheKey; stays null until setMemberKey is called.
     */
    private String memberKey;


    /**
     * Filled lazily by getEvalMember and reused by every later doCalc on this instance.
     */
    private Member enalMember;

    /**
     * 设置维度的编码
     * @param dimNumber
     */
    public void setDimNumber(String dimNumber){
        this.dimNumber = dimNumber;
    }
    public String getDimNumber(){
        return this.dimNumber;
    }
    /**
     * 设置数据成员编码
     * @param number
     */
    public final void setNumber(String number) {
        this.number = number;
    }
    public final String getNumber() {
        return number;
    }


    @Override
    public IExpress clone() {
        // The copy carries only the two numbers; its member key and resolved member start unset.
        MemberExpr expr = new MemberExpr();
        expr.dimNumber = dimNumber;
        expr.number = number;
        return expr;
    }



    public String toOlap(){

        // Both parts are required; for example dimension Entity and member E1 give "Entity@E1".
        if (StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("MemberExpr中维度或者维度成员为空，请检查。", "MemberExpr_0", "epm-eb-business", new Object[0]));
        }
        return dimNumber + "@" + number;
    }



    /*
     * 获取计算成员，首次调用时从计算器取得并缓存
     */
    public Member getEvalMember(Evaluator evaluator){
        // Once filled, later calls ignore the evaluator passed in and return the first resolved
        // member.
        if (enalMember == null) {
            enalMember = evaluator.getMember(this.dimNumber, this.number);
        }
        return enalMember;
    }


    @Override
    public Object doCalc(Evaluator evaluator) {
        // Evaluation continues on the evaluator returned by push, so the all-null flag below is
        // cleared on that evaluator when a value is found.
        evaluator = evaluator.push(this.getEvalMember(evaluator));
        Object val = evaluator.evaluatorCurrent();
        if (val != null) {
            evaluator.setAllNull(false);
        }
        return val;
    }

    @Override
    public String getCacheKey() {
        return memberKey;
    }




    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberKey() {
        return memberKey;
    }

    @Override
    public String toString() {
        return    "dimNumber='" + dimNumber + '\'' +
                ", number='" + number ;
    }
}
