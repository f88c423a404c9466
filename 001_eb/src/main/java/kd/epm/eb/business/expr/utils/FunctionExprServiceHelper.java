/*
 * Evaluates member functions such as Children, Ancestors or Leafs to the members they select. run
 * looks up a static method of this class by the expression's function name and calls it
 * reflectively, so each public (FunctionExpr, Model) method is the body of one function. Each body
 * walks the expression's parameters and sends MemberExpr and MemberSetExpr operands to
 * ModelCacheServiceHelper.getMember with a RangeEnum index. The results are merged into a
 * LinkedHashMap keyed by member number, which keeps first-seen order and collapses duplicates.
 */
package kd.epm.eb.business.expr.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.util.ReflectionUtils;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberSetExpr;
import kd.epm.eb.business.expr.exprproxy.FunctionExprProxy;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;

public class FunctionExprServiceHelper {

    /**
     * Fails fast with KDBizException on a null expression, function name or model. Otherwise it
     * returns whatever the matching method returns, which is a Map of member number to Member for
     * every function defined here.
     */
    public static Object run(FunctionExpr express,Model model ) {
        if(express==null || express.getFunctionName()==null || model == null ){
            throw new KDBizException("error function.");
        }
        Object result=null;
        try {
            // getDeclaredField only searches the runtime class itself, so the functionName field
            // must be declared there and not only on a superclass; otherwise the lookup fails and
            // the error is wrapped below.
            Field field=express.getClass().getDeclaredField("functionName");
            if(field!=null){
                Class<?> _class=Class.forName(FunctionExprServiceHelper.class.getName());
                ReflectionUtils.makeAccessible(field);
                // The name selects an overload with exactly (FunctionExpr, Model) parameters. For
                // example "Children" resolves to the public Children method, while the private
                // three-argument helpers can never be reached this way. An unknown name throws
                // NoSuchMethodException, which becomes a KDBizException.
                Method _method=_class.getDeclaredMethod((String)(field.get(express)), FunctionExpr.class , Model.class);
                if(_method!=null){
                    result=_method.invoke(null,express,model);
                }
            }
            return result;
        } catch(InvocationTargetException e){
            Throwable targetException = e.getTargetException();
            if(targetException instanceof VarException) {
                throw (VarException)targetException;
            }else {
                throw new KDBizException("function run error."+e);
            }
        }
        catch (Exception e) {
            throw new KDBizException("function run error."+e);
        }

    }

    /**
     * The check passes only when a non-empty name is listed in
     * FunctionExprProxy.getFunctionName(). It does not confirm that run can find a method for that
     * name.
     */
    public static boolean verify(FunctionExpr express){
        if(express==null || StringUtils.isEmpty(express.getFunctionName())){
            return false;
        }
        return FunctionExprProxy.getFunctionName().contains(express.getFunctionName());
    }

    public static boolean hasMemberExpr(FunctionExpr express){
        boolean verify=false;
        if(express==null || StringUtils.isEmpty(express.getFunctionName())){
            return false;
        }
        // The names are compared with equals, so matching is case-sensitive and "children" would
        // not count as a member function.
        if("Descendants".equals(express.getFunctionName())
                || "Idescendants".equals(express.getFunctionName())
                || "Children".equals(express.getFunctionName())
                || "IChildrens".equals(express.getFunctionName())
                || "Siblings".equals(express.getFunctionName())
                || "ISiblings".equals(express.getFunctionName())
                || "Ancestors".equals(express.getFunctionName())
                || "IAncestors".equals(express.getFunctionName())
                || "Remove".equals(express.getFunctionName())
                || "Self".equals(express.getFunctionName())
                || "Leafs".equals(express.getFunctionName())
                || "NotLeafs".equals(express.getFunctionName())
        ){
            verify=true;
        }
        return verify;
    }

    /**
     * Returns the members named directly by the parameters, without any hierarchy expansion.
     * Operands in unknown dimensions, member numbers the dimension does not contain, and
     * parameters that are not member expressions are all skipped silently.
     */
    public static Map<String, Member> Self(FunctionExpr express,Model model ) {
        Map<String, Member> result=new LinkedHashMap<>();
        if(express==null || express.getParams()==null
                || express.getParams().isEmpty()
                || model==null){
            return result;
        }
        Member member=null;
        for(IExpress expr:express.getParams()){
            if(expr instanceof MemberSetExpr){
                MemberSetExpr memberSetExpr=(MemberSetExpr)expr;
                Dimension dimension=model.getDimension(memberSetExpr.getDimNumber());
                if(dimension==null){
                    continue;
                }
                for(String memberNumber:memberSetExpr.getMembers()){
                    member=dimension.getMember(memberNumber);
                    if(member!=null){
                        result.put(member.getNumber(),member);
                    }
                }
            } else if(expr instanceof MemberExpr){
                MemberExpr memberExpr=(MemberExpr)expr;
                String memberNumber = "";
                //预算周期
                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(memberExpr.getDimNumber())){
                    memberNumber = ReportVarUtil.getRealDimByVar(model.getId(),memberExpr.getNumber(),memberExpr.getDimNumber(),ReportVarUtil.getVarValues(String.valueOf(ProcessTypeEnum.EXAMINE.getIndex()),model.getId(),null));
                }else{
                    memberNumber = memberExpr.getNumber();
                }
                Dimension dimension=model.getDimension(memberExpr.getDimNumber());
                if(dimension==null){
                    continue;
                }
                member=dimension.getMember(memberNumber);
                if(member!=null){
                    result.put(member.getNumber(),member);
                }
            }
        }
        return result;
    }

    public static Map<String, Member> Descendants(FunctionExpr express, Model model ) {
        return Descendants(express,model,false);
    }
    public static Map<String, Member> Idescendants(FunctionExpr express, Model model) {
        return Descendants(express,model,true);
    }
    /**
     * The result is the union of each parameter's descendants. putAll keeps a member's first
     * position when a later parameter returns it again. hasSelf chooses between the ALL and
     * ALL_EXCLUDE ranges in the overloads further down.
     */
    private static Map<String, Member> Descendants(FunctionExpr express, Model model,boolean hasSelf) {
        Map<String, Member> result=new LinkedHashMap<>();
        if(express==null || express.getParams()==null
                || express.getParams().isEmpty()
                || model==null){
            return result;
        }
        Map<String, Member> _result=null;
        for(IExpress expr:express.getParams()){
            if(expr instanceof MemberExpr){
                _result=Descendants((MemberExpr)expr,model,hasSelf);
            } else if(expr instanceof MemberSetExpr){
                _result=Descendants((MemberSetExpr)expr,model,hasSelf);
            }else{
                // The reset stops a non-member parameter from merging the previous parameter's
                // result a second time.
                _result=null;
            }
            if(_result!=null && !_result.isEmpty()){
                result.putAll(_result);
            }
        }
        return result;
    }

    public static Map<String, Member> Children(FunctionExpr express, Model model) {
        return Children(express,model,false);
    }
    public static Map<String, Member> IChildrens(FunctionExpr express, Model model) {
        return Children(express,model,true);
    }
    /**
     * Works the same way as the Descendants union, using the direct-child ranges DIRECTSUB and
     * DIRECTSUB_EXCLUDE.
     */
    private static Map<String, Member> Children(FunctionExpr express, Model model,boolean hasSelf) {
        Map<String, Member> result=new LinkedHashMap<>();
        if(express==null || express.getParams()==null
                || express.getParams().isEmpty()
                || model==null){
            return result;
        }
        Map<String, Member> _result=null;
        for(IExpress expr:express.getParams()){
            if(expr instanceof MemberExpr){
                _result=Children((MemberExpr)expr,model,hasSelf);
            } else if(expr instanceof MemberSetExpr){
                _result=Children((MemberSetExpr)expr,model,hasSelf);
            }else{
                _result=null;
            }
            if(_result!=null && !_result.isEmpty()){
                result.putAll(_result);
            }
        }
        return result;
    }

    public static Map<String, Member> Siblings(FunctionExpr express, Model model) {
        return Siblings(express,model,false);
    }
    public static Map<String, Member> ISiblings(FunctionExpr express, Model model) {
        return Siblings(express,model,true);
    }
    /**
     * The same union pattern, using the PEERS ranges.
     */
    private static Map<String, Member> Siblings(FunctionExpr express, Model model,boolean hasSelf) {
        Map<String, Member> result=new LinkedHashMap<>();
        if(express==null || express.getParams()==null
                || express.getParams().isEmpty()
                || model==null){
            return result;
        }
        Map<String, Member> _result=null;
        for(IExpress expr:express.getParams()){
            if(expr instanceof MemberExpr){
                _result=Siblings((MemberExpr)expr,model,hasSelf);
            } else if(expr instanceof MemberSetExpr){
                _result=Siblings((MemberSetExpr)expr,model,hasSelf);
            }else{
                _result=null;
            }
            if(_result!=null && !_result.isEmpty()){
                result.putAll(_result);
            }
        }
        return result;
    }

    public static Map<String, Member> Ancestors(FunctionExpr express, Model model) {
        return Ancestors(express,model,false);
    }
    public static Map<String, Member> IAncestors(FunctionExpr express, Model model) {
        return Ancestors(express,model,true);
    }
    /**
     * The same union pattern, using the ANCESTOR ranges.
     */
    private static Map<String, Member> Ancestors(FunctionExpr express, Model model,boolean hasSelf) {
        Map<String, Member> result=new LinkedHashMap<>();
        if(express==null || express.getParams()==null
                || express.getParams().isEmpty()
                || model==null){
            return result;
        }
        Map<String, Member> _result=null;
        for(IExpress expr:express.getParams()){
            if(expr instanceof MemberExpr){
                _result=Ancestors((MemberExpr)expr,model,hasSelf);
            } else if(expr instanceof MemberSetExpr){
                _result=Ancestors((MemberSetExpr)expr,model,hasSelf);
            }else{
                _result=null;
            }
            if(_result!=null && !_result.isEmpty()){
                result.putAll(_result);
            }
        }
        return result;
    }

    /**
     * Leafs keeps the members whose isLeaf() is true, and NotLeafs keeps those whose isLeaf() is
     * false, both taken from the full subtree of each operand.
     */
    public static Map<String, Member> Leafs(FunctionExpr express, Model model ) {
        return Leafs(express,model,true);
    }
    public static Map<String, Member> NotLeafs(FunctionExpr express, Model model ) {
        return Leafs(express,model,false);
    }

    /**
     * hasSelf true passes the ALL index and false passes ALL_EXCLUDE, so the Idescendants variant
     * differs from Descendants only in that range.
     */
    private static Map<String, Member> Descendants(MemberExpr express, Model model,boolean hasSelf) {
        return getMembers(express,model,hasSelf?RangeEnum.ALL.getIndex():RangeEnum.ALL_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Descendants(MemberSetExpr express, Model model, boolean hasSelf) {
        return getMembers(express,model,hasSelf?RangeEnum.ALL.getIndex():RangeEnum.ALL_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Children(MemberExpr express, Model model,boolean hasSelf) {
        return getMembers(express,model,hasSelf?RangeEnum.DIRECTSUB.getIndex():RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Children(MemberSetExpr express, Model model,boolean hasSelf) {
        return getMembers(express,model,hasSelf?RangeEnum.DIRECTSUB.getIndex():RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Siblings(MemberExpr express, Model model,boolean hasSelf) {
        // The range is chosen as written: hasSelf maps to PEERS and the other case to
        // PEERS_EXCLUDE.
        return getMembers(express,model,hasSelf?RangeEnum.PEERS.getIndex():RangeEnum.PEERS_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Siblings(MemberSetExpr express, Model model,boolean hasSelf) {
        return getMembers(express,model,hasSelf?RangeEnum.PEERS.getIndex():RangeEnum.PEERS_EXCLUDE.getIndex());
    }

    private static Map<String, Member> Ancestors(MemberExpr express, Model model,boolean hasSelf) {
        // The range is chosen as written: hasSelf maps to ANCESTOR and the other case to
        // ANCESTOR_EXCLUDE.
        return getMembers(express,model,hasSelf?RangeEnum.ANCESTOR.getIndex():RangeEnum.ANCESTOR_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Ancestors(MemberSetExpr express, Model model,boolean hasSelf) {
        return getMembers(express,model,hasSelf?RangeEnum.ANCESTOR.getIndex():RangeEnum.ANCESTOR_EXCLUDE.getIndex());
    }

    /**
     * The model is not checked here because every caller has already rejected a null model. A
     * missing dimension or member number gives an empty map rather than an error.
     */
    private static Map<String, Member> getMembers(MemberExpr express, Model model, int rangeValue){
        Map<String, Member> result=new LinkedHashMap<>();
        if(express==null || express.getDimNumber()==null
                || express.getNumber()==null){
            return result;
        }
        List<Member> members=ModelCacheServiceHelper.getMember(model
                ,express.getDimNumber(),express.getNumber()
                ,rangeValue);
        if(members!=null){
            for(Member member:members){
                result.put(member.getNumber(),member);
            }
        }
        return result;
    }

    /**
     * Each listed member is expanded on its own. The results are deduplicated by number before
     * they enter the map, so the first occurrence of a number decides both its Member object and
     * its position.
     */
    private static Map<String, Member> getMembers(MemberSetExpr express, Model model, int rangeValue){
        Map<String, Member> result=new LinkedHashMap<>(16);
        if(express==null || express.getDimNumber()==null
                || express.getMembers()==null
                || express.getMembers().isEmpty()){
            return result;
        }
        List<Member> members=new ArrayList<>(16);
        // 按编码去重
        Set<String> numbers=new HashSet<>();
        List<Member> tmpLists=null;
        for(String memberNumber:express.getMembers()){
            tmpLists=ModelCacheServiceHelper.getMember(model
                    ,express.getDimNumber(),memberNumber
                    ,rangeValue);
            if(tmpLists!=null){
                for(Member _member:tmpLists){
                    // Example: for members [A, B] where the range of A yields [A1, C] and the
                    // range of B yields [C, B1], the result is A1, C, B1, with C taken from the
                    // first expansion.
                    if(!numbers.contains(_member.getNumber())){
                        numbers.add(_member.getNumber());
                        members.add(_member);
                    }
                }
            }
        }
        for(Member member:members){
            result.put(member.getNumber(),member);
        }
        return result;
    }

    /**
     * Each operand is expanded with the ALL range, which includes the operand itself, and the
     * expansion is then filtered. For example, a parent P with leaf children Y and Z gives Y and Z
     * for Leafs and only P for NotLeafs. Parameters of any other type are ignored.
     */
    private static Map<String, Member> Leafs(FunctionExpr express, Model model ,boolean hasLeaf) {
        Map<String, Member> result=new LinkedHashMap<>();
        if(express==null || express.getParams()==null
                || express.getParams().isEmpty()
                || model==null){
            return result;
        }
        Map<String, Member> _result=null;
        for(IExpress expr:express.getParams()){
            if(expr instanceof MemberExpr){
                _result=Descendants((MemberExpr)expr,model,true);
                getLeafs(result,_result,hasLeaf);
            } else if(expr instanceof MemberSetExpr){
                _result=Descendants((MemberSetExpr)expr,model,true);
                getLeafs(result,_result,hasLeaf);
            }
        }
        return result;
    }

    /**
     * Adds to result in place. A null or empty member map leaves result unchanged.
     */
    private static void getLeafs(Map<String, Member> result,Map<String, Member> members,boolean hasLeaf){
        if(result==null || members==null || members.isEmpty()){
            return;
        }
        for(Member _member:members.values()){
            if(hasLeaf==_member.isLeaf()){
                result.put(_member.getNumber(),_member);
            }
        }
    }

}
