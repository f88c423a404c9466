package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.expr.AbstractExpr;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.dao.FormulaPojo;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;

/**
 * A member item of a business rule formula, written MBR:[key]; the key names the item whose
 * dimension members the rule stores (e.g. MBR:[formult`123]).
 */
public class MdxMemberExpr extends AbstractExpr {

    private static final long serialVersionUID = 1L;

    /**
     * Case-insensitive, with spaces allowed around MBR, the colon and the brackets. The greedy
     * group runs to the last ']', e.g. " mbr : [ a`1 ] " gives key "a`1" once trimmed.
     */
    private static final Pattern MEMBER = Pattern.compile("^\\s*MBR\\s*:\\s*\\[(.+)]\\s*$", Pattern.CASE_INSENSITIVE);

    private final String key;

    /**
     * This field is transient, so after deserialization it is null and toOlap gives the MBR text
     * form.
     */
    private transient FormulaPojo pojo;

    public MdxMemberExpr(String key) {
        this.key = key;
    }

    /**
     * Whether the text is a member item MBR:[key].
     */
    public static boolean check(String text) {
        return text != null && MEMBER.matcher(text).matches();
    }

    /**
     * The member item of the text, or null when it is not one.
     */
    public static MdxMemberExpr of(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = MEMBER.matcher(text);
        // The key is trimmed, so "MBR:[x]" and "MBR:[ x ]" give the same key.
        return matcher.matches() ? new MdxMemberExpr(matcher.group(1).trim()) : null;
    }

    public String getKey() {
        return key;
    }

    public FormulaPojo getPojo() {
        return pojo;
    }

    @Override
    public void setPojo(FormulaPojo pojo) {
        this.pojo = pojo;
    }

    @Override
    public String toString() {
        return "MBR:[" + key + "]";
    }

    /**
     * The member tuple of this item, from the rule it is bound to.
     */
    @Override
    public String toOlap() {
        if (pojo == null) {
            // An item with no bound rule gives its text form instead of failing.
            return toString();
        }
        return pojo.memberToMdx(key);
    }

    @Override
    public Type getReturnType() {
        return Type.Number;
    }

    @Override
    public String getCacheKey() {
        // The cache key holds only the key, so equal keys share a cache entry whatever rule they
        // are bound to.
        return toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new LinkedList<>();
        // Without a rule member map, the panel shows the key and cannot be traced back.
        ReportShowBizRuleMemberBo member = env.getRuleMemberMap() == null ? null : env.getRuleMemberMap().get(key);
        ExprPanel panel = new ExprPanel(key, ExprPanelTypeEnum.Member, member != null && member.isCanTraceBack());
        panel.setMemberKey(key);
        if (member != null) {
            panel.setShowString(member.getName());
            // A null value stays null rather than becoming the text "null".
            panel.setValue(member.getValue() == null ? null : String.valueOf(member.getValue()));
        } else {
            panel.setShowString(key);
        }
        panels.add(panel);
        return panels;
    }

    /**
     * A right side item: it must be an item of the rule, and a member item is one the rule
     * depends on.
     */
    @Override
    public void doCheck(CheckEnvironment environment) {
        // The check runs first, so an unknown key throws before anything is recorded.
        checkItem(environment);
        // Function keys pass the check but are not added as dependencies.
        boolean function = environment.getFunctionMap() != null && environment.getFunctionMap().containsKey(key);
        if (!function && environment.getNeedDependCalcMember() != null) {
            environment.getNeedDependCalcMember().add(key);
        }
    }

    /**
     * Fails when the key is neither a member item nor a function of the rule.
     */
    public void checkItem(CheckEnvironment environment) {
        boolean member = environment.getFormulaPojoMap() != null && environment.getFormulaPojoMap().containsKey(key);
        boolean function = environment.getFunctionMap() != null && environment.getFunctionMap().containsKey(key);
        if (!member && !function) {
            throw new KDBizException("formula item not found: " + key);
        }
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return evaluator.getNotFixedDims(key);
    }
}
