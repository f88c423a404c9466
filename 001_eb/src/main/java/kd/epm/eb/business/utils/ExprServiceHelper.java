/*
 * Builds expression objects for report calculation: an AggregateExpr from dimension members, or an
 * AccountExpr carrying the formulas of enabled business rules. The template overload finds rule
 * catalogs allocated to a template in execseq order, lists enabled rules per catalog in executeseq
 * order, splits each user-created rule's content into single formulas and keeps them in that
 * order. The id-list overload loads enabled rules directly and keeps query order. Both return null
 * when nothing qualifies.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.expr.business.AccountExpr;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.common.dao.formula.UserCreateFelExpress;
import kd.epm.eb.common.dao.formula.service.FelExpress;
import kd.epm.eb.common.enums.status.BizRuleStatusEnum;

/**
 * <p>
 * Title: ExprServiceHelper
 * </p>
 * 
 * @description 表达式构建助手类
 */
public final class ExprServiceHelper {

	/**
	 * 根据维度成员构建汇总表达式
	 * 
	 * @param alldimensionWithMembers
	 * @return
	 */
	 
	public static AggregateExpr loadFromReport(Map<String, Set<String>> alldimensionWithMembers) {
		// Stays null for a null or empty member map, so callers must handle a null result.
		AggregateExpr expr = null;
		if (alldimensionWithMembers == null || alldimensionWithMembers.size() == 0) {
			return expr;
		}
		expr = new AggregateExpr();
		expr.addMembers(alldimensionWithMembers);
		return expr;
	}
	
	/**
	 * Returns null for a null or zero template id, empty calc params, no allocation rows, or no
	 * usable formulas; otherQfilter is applied together with the template filter on the allocation
	 * query.
	 */
	public static AccountExpr loadFromReportAccExpr(Long templateId,Map<String, Set<String>> calcParams,QFilter otherQfilter) {
		AccountExpr expr =null;
		if(templateId==null || templateId==0L || calcParams ==null||calcParams.isEmpty()) {
			return expr;
		}
		QFilter templateQfilter=new QFilter("template","=",templateId); 
		DynamicObjectCollection catalog = QueryServiceHelper.query("eb_brallocateentity", "id,catalog.name,catalog.id catalogId",
				new QFilter[]{templateQfilter,otherQfilter}, "execseq");
		if(catalog ==null || catalog.size()<1){
			return expr;
		}else{
            List<Long> catalogIds=new ArrayList<>(16);
			for (DynamicObject doj:catalog){
                catalogIds.add(doj.getLong("catalogId"));
			}
            //获得状态为启用, 获得且符合行列种类查询
			QFilter statusQfilter1=new QFilter("status","=","1");
			QFilter catalogQfilter=new QFilter("catalog","in",catalogIds);
            DynamicObjectCollection result = QueryServiceHelper.query("eb_bizruleentity", "id,name,catalog.id catalogId ,generate,executeseq",
                    new QFilter[]{statusQfilter1, catalogQfilter},
                    "catalog.id,executeseq");

            LinkedList<String> ids=new LinkedList<>();
            List<Long> userCreateIds=new ArrayList<>(16);
			// Builds ids in catalog order first and executeseq second; rules whose generate value
			// is the account-rule-formula index stay in ids but are never loaded, so they drop out
			// when formulas are collected.
			for (Long catalogId:catalogIds){
				for (DynamicObject doj:result){
					if(catalogId.equals(doj.getLong("catalogId"))){
                        Long id=doj.getLong("id");
                        if(!BizRuleStatusEnum.ACCOUNT_RULE_FORMULA.index.equals(doj.getString("generate"))) {
                            userCreateIds.add(id);
                        }
                        ids.add(String.valueOf(id));
                    }
				}
			}
            DynamicObjectCollection bizRules=null;

			QFilter statusQfilter=new QFilter("status","=","1");
            if(userCreateIds.size()>0){
                QFilter userCreateIdQfilter=new QFilter("id","in",userCreateIds);
                bizRules = QueryServiceHelper.query("eb_bizruleentity", "id, name, number, model.id,model.number,content",
                    new QFilter[]{userCreateIdQfilter, statusQfilter});
            }

            //获得所有
            Map<String, FelExpress> expressMap =new HashMap<>(16);
            if(bizRules!=null){
                for(DynamicObject bizRule:bizRules) {
                    String script = bizRule.getString("content");
                    script = replaceBlank(script);
                    String formulas[] = script.split(";");
                    Long id = bizRule.getLong("id");
					String name = bizRule.getString("name");
                    // A rule with several formulas gets ids like 7_p1, 7_p2 inserted right after
                    // its own id, which is then removed, so for ids [7, 9] and content a=b;c=d the
                    // list ends as [7_p1, 7_p2, 9].
                    int index=ids.indexOf(id.toString());
                    int m=1;
                    for (int i = 0, len = formulas.length; i < len; i++) {
                        script = formulas[i];
                        script = script.trim();
                        // Empty parts and aggregate parts starting with agg( are skipped without
                        // using up a part number.
                        if(script.length()<1 || script.startsWith("agg(")){
                        	continue;
                        }
                        String idNew;
                        // Content with a single part keeps the plain rule id; splitting by
                        // semicolon drops trailing empty parts, so a=b; still counts as one.
                        if (formulas.length < 2) {
                            idNew = String.valueOf(id);
                        } else {
                            idNew = String.valueOf(id) + "_p" + m;
                            ids.add(index + m, idNew);
                            m++;
                        }
                        expressMap.put(idNew, new UserCreateFelExpress(idNew, name, true, bizRule.getLong("model.id"), bizRule.getString("model.number"), script, true));
                    }
                    //拆分后移除原规则id
                    if(formulas.length>1){
                        ids.remove(index);
                    }

                }
            }
            //按执行顺序收集公式
            LinkedList<FelExpress> felExpresses=new LinkedList<>();
            // Only ids with a built expression are collected, in the final order of ids.
            for(String s :ids){
                if(expressMap.get(s)!=null)
				felExpresses.add(expressMap.get(s));
            }
            if(felExpresses.size()<1){
                return expr;
            }
            expr=new AccountExpr();
            expr.addMembers(calcParams);
            expr.setFormulas(felExpresses);
			return expr;
		}
	}
	/**
	 * Removes every whitespace character anywhere in the text, so a = b becomes a=b; null gives an
	 * empty string.
	 */
	private static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * Loads enabled rules by id with no ordering, and every formula part keeps the plain rule id
	 * instead of a _p suffix; returns null for a null or empty id list or when no usable formula
	 * remains.
	 */
	public static AccountExpr loadFromReportAccExpr(List<Long> bizRuleId ,Map<String, Set<String>> calcParams) {
		AccountExpr expr =null;
		if(bizRuleId ==null || bizRuleId.isEmpty()) {
			return expr;
		}
		QFilter idQfilter=new QFilter("id","in",bizRuleId);
		QFilter statusQfilter=new QFilter("status","=","1");
		DynamicObjectCollection bizRules = QueryServiceHelper.query("eb_bizruleentity", "id, name, number, model.id,model.number,content",
				new QFilter[]{idQfilter, statusQfilter});
		LinkedList<FelExpress> felExpresses=new LinkedList<>();
		if(bizRules!=null){
			 for(DynamicObject bizRule:bizRules) {
                 String script = bizRule.getString("content");
                 script = replaceBlank(script);
                 String formulas[] = script.split(";");
				 String name = bizRule.getString("name");
				 String id = bizRule.getString("id");
				 for (int i = 0, len = formulas.length; i < len; i++) {
					 script = formulas[i];
					 script = script.trim();
					 if(script.length()<1 || script.startsWith("agg(")){
						 continue;
					 }
					 UserCreateFelExpress userCreateFelExpress = new UserCreateFelExpress(id, name, true, bizRule.getLong("model.id"), bizRule.getString("model.number"), script, false);
					 felExpresses.add(userCreateFelExpress);
				 }
			 }
		}
		if(felExpresses.size()<1){
			return expr;
		}
		expr=new AccountExpr();
		expr.addMembers(calcParams);
		expr.setFormulas(felExpresses);
		return expr;
	}



    static class ExprException extends KDBizException{
		public ExprException(String message){
			super(message);
		}
	}

}
