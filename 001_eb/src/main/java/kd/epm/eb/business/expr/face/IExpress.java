package kd.epm.eb.business.expr.face;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;

public interface IExpress {
    String toString();

    /**
     * 序列化为json
     */
    default String toJson() {
        // WriteClassName writes the concrete class into the JSON, so it can be read back as the
        // right implementation.
        return JSON.toJSONString(this, SerializerFeature.WriteClassName);
    }

    /**
     * 转为olap 的表达式
     */
    String toOlap();

    /**
     * @param top 是否为顶层
     */
    void setTop(boolean top);

    void fromJson(String json);

    /**
     * 解析
     *
     * @param script 脚本
     */
    IExpress parse(String script);
    /**
     * 初始化
     */
    default void init(Evaluator evaluator) {
    }

    /**
     * 是否需要中间结果缓存
     */
    default boolean needCache() {
        return true;
    }

    default String getCacheKey() {
        return null;
    }

    default Type getReturnType() {
        return null;
    }

    /**
     * A result is cached under getCacheKey only when needCache is true and the key is non-null. A
     * null key means the value is recomputed every time.
     */
    default Object calc(Evaluator evaluator) {
        String cacheKey = null;
        if (this.needCache() && (cacheKey = getCacheKey()) != null
                && evaluator.getMedianCache().containsKey(cacheKey)) {
            // containsKey is checked, so a cached null is also returned without recalculating.
            return evaluator.getMedianCache().get(cacheKey);
        }

        Object o = doCalc(evaluator);
        if (this.needCache() && cacheKey != null) {
            evaluator.getMedianCache().put(cacheKey, o);
        }
        return o;
    }

    /**
     * 执行计算
     */
    default Object doCalc(Evaluator evaluator) {
        // By default no value is calculated; implementations override this.
        return null;
    }

    /**
     * 带参数显示
     */
    default String getShowString(Evaluator evaluator) {
        return this.toString();
    }

    default List<ExprPanel> toPanel(PanelEnvironment env) {
        return null;
    }

    /**
     * Binds the business rule the expression belongs to; member items take their members from it.
     */
    default void setPojo(FormulaPojo pojo) {
    }

    /**
     * Checks a rule formula against the model when it is saved; member items record the items the
     * rule depends on in the environment. Nodes without members have nothing to check.
     */
    default void doCheck(CheckEnvironment environment) {
    }

    /**
     * The dimensions of the rule's left side that this part of the right side does not fix, so
     * that its value is spread over all their members. Nodes without members fix nothing away.
     */
    default Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return new HashSet<>(0);
    }
}
