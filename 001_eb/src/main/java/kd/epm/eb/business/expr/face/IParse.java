package kd.epm.eb.business.expr.face;

import java.util.List;

import kd.epm.eb.business.expr.ParseException;

/**
 * 逻辑解析接口<br>
 * 可以将前端的表达式逻辑解析为逻辑块
 */
public interface IParse {

	/**
     * 解析表达式字符串
     * @throws ParseException 解析错误
     */
    void parse(String string) throws ParseException;
   
    /**
     * 逻辑块集合<br>
     * 返回解析前端的表达式逻辑之后生成的逻辑块集合。<br>
     */
    List getTokens();
    
    /**
     * 逻辑块表达式<br>
     * 将解析后的逻辑块拼装成具体逻辑表达式，如：ROUND(TRIM(ROUND(200.000+300.70))/5)
     * @throws ParseException 
     */
    IExpress getExpr() throws ParseException;
}
