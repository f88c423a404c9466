/*
 * Turns one account expression into OLAP computing commands. parse verifies the model, clears
 * earlier commands, then for each attached formula computes a dimension filter from the model and
 * the expression's members. Formulas without a filter are skipped and named in the closing log.
 * For formulas flagged for template execution, each v('...') reference that names a non-leaf
 * member first gets aggregation commands from ScriptAggParse, which land in the list ahead of that
 * formula's own command, so ScriptCommand runs them first.
 */
package kd.epm.eb.business.expr.command.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.epm.eb.business.expr.business.AccountExpr;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.entity.FormulaMemberInfo;
import kd.epm.eb.business.expr.command.entity.FormulaRightInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.formula.service.FelExpress;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ScriptAccParse extends AbstractParse
{

    private static final LogUtils log = LogUtils.getInstance(ScriptAccParse.class);

    /** AccountExpr **/
    private final AccountExpr expr;

    protected AccountExpr getExpr()
    {
        return expr;
    }

    public ScriptAccParse(AccountExpr express, IModelCacheHelper modelCacheHelper)
    {
        this.expr = express;
        setModel(modelCacheHelper);
    }

    /**
     * Rebuilt on every parse; getCommands returns this list itself, which ScriptCommand reads
     * after parse.
     */
    private LinkedList<CommandInfo> commands = new LinkedList<CommandInfo>();

    @Override
    public void parse()
    {
        super.parse();

        // Clearing first makes a repeated parse replace the earlier commands instead of appending
        // to them.
        getCommands().clear();
        //查找关联公式,并设置filter
        LinkedList<FelExpress> formulas = getExpr().getFormulas();
        if (formulas == null || formulas.isEmpty())
        {
            return;
        }
        else
        {
            log.begin("budget-script-log : ","start deal account formula . size = " + formulas.size());
        }
        Model model = getModel().getModelobj();
        StringBuilder sb = new StringBuilder();
        for (FelExpress express : formulas)
        {
            Map<String, Set<String>> dimensionFilter =
                    express.getDimensionFilter(model, expr.getMembers());
            // A null filter means the formula has no range; its name is collected so the end log
            // lists every skipped formula.
            if (dimensionFilter == null)
            {
                sb.append(express.getName()).append("  ");
                continue;
            }
            if (express.isTemplateExecute())
            {//模板执行的公式可以验证是否聚合成员问题
                getAggCommand(dimensionFilter, express);//兼容公式中聚合的情况（跟模板提交保持一致）
            }
            // Each formula with a filter adds one computing command, placed after any aggregation
            // commands built for it just above.
            addFelCommond(dimensionFilter, express.getExpression(), express.getExpressLeft());
        }
        if(sb.length() < 1){
            log.end("end deal account formula.");
        }else{
            sb.append(ResManager.loadKDString("范围为空，end deal account formula.",
                    "ScriptAccParse_0", "epm-eb-business", new Object[0]));
            log.end(sb.toString());
        }
    }
    //兼容公式中聚合的情况（跟模板提交保持一致）
    private void getAggCommand(Map<String, Set<String>> dimensionFilter, FelExpress express) {
        List<FormulaRightInfo> rightMemberList = getRightMemberInfo(express.getExpression());
        for ( FormulaRightInfo formulaMemberInfo:rightMemberList){
            //如果不是叶子节点
            List<FormulaMemberInfo> infos = formulaMemberInfo.getInfos();
            boolean isLeaf = true;
            for (FormulaMemberInfo info:infos){
                IModelCacheHelper modelCache = this.getModel();
                // A reference counts as non-leaf as soon as one named member is found and is not a
                // leaf; members missing from the model count as leaves.
                Member m = modelCache.getMember( info.getDimNumber(), info.getMemberNumber());
                if(m != null &&  !m.isLeaf()){
                    isLeaf = false;
                    break;
                }
            }
            if(!isLeaf){
                AggregateExpr aggregateExpr = new AggregateExpr();
                Map<String, Set<String>> members =
                        new HashMap<>(16);
                // The referenced members fix their own dimensions and every other dimension takes
                // the formula's filter, e.g. a reference to Account@A under a filter on Account
                // and Entity yields Account = {A} plus the Entity set from the filter.
                for (FormulaMemberInfo info:infos){
                    members.put(info.getDimNumber(), Sets.newHashSet(info.getMemberNumber()));
                }

                /*其余维度使用取数范围的成员*/
                for(Map.Entry<String, Set<String>> entry : dimensionFilter.entrySet()){
                    if(!members.containsKey(entry.getKey())){
                        members.put(entry.getKey(), entry.getValue());
                    }
                }
                aggregateExpr.addMembers(members);
                ScriptAggParse scriptAggParse = new ScriptAggParse(aggregateExpr,getModel());
                scriptAggParse.parse();
                List<CommandInfo> command = scriptAggParse.getCommands();
                //将聚合命令加入命令集合
                commands.addAll(command);
            }
        }
    }
    //获取公式中 v('...') 引用的成员
    private List<FormulaRightInfo> getRightMemberInfo(String formulaStr) {
        // Upper-case V(' is folded to v(' so both spellings split alike; in each piece the text
        // before the first ') is the reference, e.g. Account@A,Entity.E gives the pairs Account/A
        // and Entity/E, while pieces without ') are ignored.
        formulaStr = StringUtils.replace(formulaStr,"V('","v('");
        String[] arr = StringUtils.splitByWholeSeparator(formulaStr, "v('");
        List<FormulaRightInfo> list =
                new ArrayList<FormulaRightInfo>(10);
        for (String s : arr) {
            int index = s.indexOf("')");
            if(index >= 0){
                String memberStr = StringUtils.substring(s,0,index);
                String[] dimArr = StringUtils.splitByWholeSeparator(memberStr, ",");
                List<FormulaMemberInfo> formulaMemberInfos =
                        new ArrayList<FormulaMemberInfo>(10);
                for (String memStr : dimArr) {
                    String[] memberArr ;
                    if (StringUtils.contains(memStr, "@")){
                        //形如 维度@成员
                        memberArr = StringUtils.splitByWholeSeparator(memStr,"@");
                    }else{
                        //形如 维度.成员
                        memberArr = StringUtils.splitByWholeSeparator(memStr,".");
                    }
                    FormulaMemberInfo formulaMemberInfo = new FormulaMemberInfo( memberArr[0],memberArr[1]);
                    formulaMemberInfos.add(formulaMemberInfo);
                }
                FormulaRightInfo infos = new FormulaRightInfo(formulaMemberInfos);
                list.add(infos);
            }
        }
        return list;
    }

    private void addFelCommond(Map<String, Set<String>> dimensionFilter, String expression, String expressLeft)
    {
        ComputingCommandInfo command = new ComputingCommandInfo();
        AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
        item.setExpression(expression);
        item.setExpressLeft(expressLeft);

        List<DimensionFilterItem> filters = new ArrayList<DimensionFilterItem>(16);
        // Each dimension with a non-empty member set becomes one filter item; dimensions with
        // empty sets are left out of the filter list.
        for (Map.Entry<String, Set<String>> entry : dimensionFilter.entrySet())
        {
            if (CollectionUtils.isNotEmpty(entry.getValue()))
            {
                filters.add(new DimensionFilterItem(entry.getKey(), new ArrayList<>(entry.getValue())));
            }
        }

        command.setFilter(filters);
        command.addExpression(item);
        command.setMainMeaName(getMeasure());
        // Trace ids are attached when the command is built, before it joins the command list.
        ShrekIdCodeUtils.setTraceInfo(command, ShrekIdCodeUtils.getDefaultIdCodes(null));

        this.commands.add(command);
    }

    @Override
    protected void verify()
    {
        super.verify();
    }

    @Override
    public List<CommandInfo> getCommands()
    {
        return this.commands;
    }
}
