/*
 * Combines members from several dimensions into one cell reference, and addMember keeps one entry
 * per dimension. After setDims, init resolves each member through the evaluator and fills every
 * cube dimension not in dims with its None member, so doCalc can push a full coordinate and read
 * the cell's value. A metric member, when present, fixes the return type. toOlap renders the group
 * as a v('...') tuple, toPanel builds a display panel from the examine member data keyed by
 * memberKey, and getShowString builds and caches a brace-wrapped label.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.expr.Dimension;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.utils.ExprUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 成员组
 *
 */
public class MemberGroupExpr extends AbstractExpr {
    /**
     * Used both as the cache key and as the lookup key into the panel environment's examine member
     * map.
     */
    private String memberKey;
    /**
     * When set and mapped to a template number, that number prefixes the label built by
     * getShowString.
     */
    private Long templateId;

    /**
     * 数据成员表达式集合，每个成员表达式对应一个维度，在实际的运算中，需要将里部包含的这些成员，穿插到各个维度对应的数据源中，构成完整的数据集合。
     */
    private List<MemberExpr> members = new ArrayList<>(16);


    /**
     * 真实的成员集合（可运行，不带变量），对应公式分析
     */
    private List<MemberExpr> realMembers;
    /**
     * 成员组对应的维度
     */
    private Set<String> dims;
    /**
     * 返回类型
     */
    private Type returnType;


    /**
     * 支持使用的成员集合
     */
    private List<Member> evalMembers;
    /**
     * 显示字符串
     */
    private String showString;

    public List<MemberExpr> getMembers(){
        return members;
    }
    /**
     * Falls back to members until setRealMembers supplies a resolved list.
     */
    public List<MemberExpr> getRealMembers(){
        if(this.realMembers == null){
            return members;
        }
        return realMembers;
    }

    public void setRealMembers(List<MemberExpr> members){
        this.realMembers = members;
    }

    public void setTemplateId(Long templateId){
        this.templateId = templateId;
    }

    /**
     * Null is ignored. A member whose dimension already appears replaces the existing entry in
     * place, keeping its position; otherwise it is appended, so adding Entity@E1 then Entity@E2
     * leaves only Entity@E2.
     */
    public void addMember(MemberExpr member){
        if(member == null){
            return;
        }
        boolean hasAdd = true;

        MemberExpr current = null;
        int count = this.members.size();
        // The loop runs over the whole list without stopping, so every entry with the same
        // dimension is overwritten.
        for(int i = 0 ; i < count ; i++ ){
            current = this.members.get(i);
            if(current.getDimNumber().equals(member.getDimNumber())){
                this.members.set(i,member);
                hasAdd = false;
            }
        }
        if(hasAdd){
            this.members.add(member);
        }

    }


    /**
     * Returns false for null or incomplete input; otherwise delegates to the dimension-and-number
     * overload.
     */
    public boolean remove(MemberExpr member){
        if(member == null || member.getDimNumber() == null || member.getNumber() == null){
            return false;
        }
        return remove(member.getDimNumber(),member.getNumber());
    }

    /**
     * Removes only the first entry matching both dimension and member number and reports whether
     * one was found; the break keeps the index loop from running past the shortened list.
     */
    public boolean remove(String dimNumber,String number){
        boolean hasRemove = false;
        if(dimNumber == null || number == null){
            return hasRemove;
        }
        MemberExpr current = null;
        int count = this.members.size();
        for(int i = 0 ; i < count ; i++ ){
            current = this.members.get(i);
            if(current.getDimNumber().equals(dimNumber) && current.getNumber().equals(number)){
                this.members.remove(i);
                hasRemove =  true;
                break;
            }
        }
        return hasRemove;
    }


    @Override
    public String toString() {
        return "Member";
    }

    @Override
    public String toOlap() {

        // An empty group renders as an empty string rather than an empty tuple.
        if(this.members.size()==0){
            return "";
        }

        // Example: Entity@E1 and Account@A1 render as v('Entity@E1,Account@A1'), with a comma only
        // between entries; each member's toOlap throws when its parts are empty.
        StringBuilder str = new StringBuilder();
        str.append("v('");
        for(int i = 0 ; i < this.members.size() ; i++ ){
            MemberExpr memberExpr = this.members.get(i);
            str.append(memberExpr.toOlap());
            if( i != this.members.size() - 1){
                str.append(",");
            }
        }

        str.append("')");
        return str.toString();
    }

    /**
     * Precondition: setDims has been called, since dims is read for every cube dimension. Members
     * the evaluator cannot resolve are skipped rather than failing.
     */
    @Override
    public void init(Evaluator evaluator) {
        List<Dimension> dimensionList = evaluator.getCube().getDimensionList();
        evalMembers = Lists.newArrayListWithExpectedSize(dimensionList.size());

        for(int i = 0 ; i < members.size() ;i++) {
            MemberExpr memberExpr = members.get(i);
            // Only the member of the metric dimension decides the group's return type.
            if(SysDimensionEnum.Metric.getNumber().equals(memberExpr.getDimNumber())) {
                putInReturnType(evaluator.getModelCache(), memberExpr);
            }
            Member member = evaluator.getMember(memberExpr);
            if(member != null){
                evalMembers.add(member);
            }
        }

        // Padding checks dims, not the resolved members; with a cube of Entity, Account and Period
        // and dims {Entity, Account}, only Period gets its None member.
        for (Dimension dimension : dimensionList) {
            if (!dims.contains(dimension.getNumber())) {
                //用None补齐没有的维度
                Member member = dimension.getMember(dimension.getNoneNumber());
                evalMembers.add(member);
            }
        }
    }

    /**
     * Looks the member up in the model cache and lets ExprUtils derive the type from it.
     */
    private void putInReturnType(IModelCacheHelper modelCache, MemberExpr memberExpr) {
        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(memberExpr.getDimNumber(), memberExpr.getNumber());
        this.returnType = ExprUtils.analyzeReturnType(member);
    }


    @Override
    public Object doCalc(Evaluator evaluator) {
        // The pushed evaluator carries the full coordinate built in init; the all-null flag is
        // cleared on the caller's evaluator when a value comes back.
        Evaluator pushed = evaluator.push(evalMembers);

        Object val = pushed.evaluatorCurrent();
        if (val != null) {
            evaluator.setAllNull(false);
        }

        return val;
    }

    /**
     * Defaults to Number when init found no metric member and no type was set, and stores that
     * default.
     */
    @Override
    public Type getReturnType() {
        if(returnType == null){
            returnType = Type.Number;
        }
        return returnType;
    }

    /**
     * Builds a single Member panel whose text and value come from the examine member entry
     * registered under memberKey; that entry must exist in the environment's map.
     */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {

        List<ExprPanel> panels = Lists.newLinkedList();

        Map<String, ReportShowExamineMemberBo> examineMemberBoMap = env.getExamineMemberBoMap();
        ReportShowExamineMemberBo ruleMemberBo = examineMemberBoMap.get(getMemberKey());

        ExprPanel panel = new ExprPanel(env.createKey(),ExprPanelTypeEnum.Member,true);
        panel.setMemberKey(getMemberKey());
        panel.setShowString(ruleMemberBo.getName());
        panel.setValue(ruleMemberBo.getValue().toString());
        panels.add(panel);

        return  panels;
    }

    @Override
    public String getCacheKey() {
        return memberKey;
    }


    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public void setReturnType(Type returnType){
        this.returnType = returnType;
    }

    @Override
    public String getShowString(Evaluator evaluator) {

        // The label is built once and cached, so later calls return it whatever evaluator they
        // pass. With a template mapped to T1 and a main-dimension member named Revenue, the result
        // is {T1|Revenue}; members of other dimensions add nothing.
        if(StringUtils.isEmpty(showString)) {
            StringBuilder str = new StringBuilder();
            str.append('{');
            if (templateId != null) {
                Map<Long, String> templateIdToNumMap = evaluator.getTemplateIdToNumMap();
                String templateNumber = templateIdToNumMap.get(templateId);
                if (StringUtils.isNotEmpty(templateNumber)) {
                    str.append(templateNumber).append('|');
                }
            }

            for (MemberExpr member : this.members) {
                // 只显示主维度的成员
                if (evaluator.getMainDim().equals(member.getDimNumber())) {
                    IModelCacheHelper modelCache = evaluator.getModelCache();
                    // Falls back to the raw member number when the model cache has no such member.
                    kd.epm.eb.common.cache.impl.Member cacheMember = modelCache.getMember(member.getDimNumber(), member.getNumber());
                    if (cacheMember != null) {
                        str.append(cacheMember.getName());
                    } else {
                        str.append(member.getNumber());
                    }
                }
            }
            str.append('}');
            showString = str.toString();
        }
        return showString;
    }

    /**
     * Must be set before init; it decides which cube dimensions are padded with None members.
     */
    public void setDims(Set<String> dims) {
        this.dims = dims;

    }

    public Set<String> getDims() {
        return dims;
    }
}
