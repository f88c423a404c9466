/*
 * parse rebuilds the command list in two passes over the expression's members map. The first pass
 * builds a region for each dimension: the named numbers plus the leaves under any named parent.
 * The second pass makes one command for each named non-leaf member: buildExpression supplies its
 * sum, and addCommand gives it filters on the region of every other dimension. getCommands returns
 * what the last parse built, so parse must run first. The model helper set in the constructor
 * resolves dimensions and members in both passes.
 */
package kd.epm.eb.business.expr.command.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;

/**
 * Turns an AggregateExpr into computing commands that add the leaf members up into each non-leaf member it names.
 * The dimensions are aggregated one after another: each command runs over the members of the other dimensions and
 * the leaves under them, so a parent of several dimensions adds up the totals already written for the dimensions
 * before it.
 */
public class ScriptAggParse extends AbstractParse
{
    private final AggregateExpr expr;

    /**
     * Filled only by parse through addCommand and handed out as is by getCommands.
     */
    private final LinkedList<CommandInfo> commands = new LinkedList<>();

    public ScriptAggParse(AggregateExpr express, IModelCacheHelper modelCacheHelper)
    {
        this.expr = express;
        setModel(modelCacheHelper);
    }

    protected AggregateExpr getExpr()
    {
        return expr;
    }

    @Override
    public void parse()
    {
        super.parse();
        // Emptied first so a second parse replaces the commands instead of appending duplicates.
        commands.clear();
        Map<String, Set<String>> members = getExpr() == null ? null : getExpr().getMembers();
        // A null expression or an empty members map leaves no commands at all.
        if (members == null || members.isEmpty())
        {
            return;
        }
        // every dimension's members with the leaves under them: the region each command runs over
        Map<String, Set<String>> region = new LinkedHashMap<>(members.size());
        for (Map.Entry<String, Set<String>> entry : members.entrySet())
        {
            Dimension dimension = getModel().getDimension(entry.getKey());
            // A copy, so adding leaves never touches the expression's own set. The linked set
            // keeps order and drops a leaf that is also named or is shared by two named parents.
            Set<String> numbers = new LinkedHashSet<>(entry.getValue());
            // A dimension the model does not know keeps only its named numbers in the region, and
            // the second pass makes no command for it.
            if (dimension != null)
            {
                for (String number : entry.getValue())
                {
                    Member member = dimension.getMember(number);
                    if (member != null && !member.isLeaf())
                    {
                        for (Member leaf : member.getLeaf())
                        {
                            numbers.add(leaf.getNumber());
                        }
                    }
                }
            }
            // For example, Entity naming {E}, whose leaves are E1 and E2, gives the region [E, E1,
            // E2].
            region.put(entry.getKey(), numbers);
        }
        // Commands are added in the iteration order of the members map.
        for (Map.Entry<String, Set<String>> entry : members.entrySet())
        {
            Dimension dimension = getModel().getDimension(entry.getKey());
            if (dimension == null)
            {
                continue;
            }
            for (String number : entry.getValue())
            {
                Member member = dimension.getMember(number);
                // Unknown numbers and leaves get no command, since nothing adds up into them.
                if (member == null || member.isLeaf())
                {
                    continue;
                }
                String expression = buildExpression(entry.getKey(), parseExprMembers(dimension, member, null, null));
                // Null when none of the member's pairs carries an ADD or SUBSTRACT sign.
                if (expression == null)
                {
                    continue;
                }
                addCommand(region, entry.getKey(), "v('" + entry.getKey() + "." + number + "')", expression);
            }
        }
    }

    /** v('Dim.leaf1') + v('Dim.leaf2') - ... ; null when no leaf adds up into the member. */
    private String buildExpression(String dimNumber, List<AggPair> leaves)
    {
        StringBuilder sb = new StringBuilder();
        for (AggPair pair : leaves)
        {
            String sign = pair.getRight();
            if (!AggOprtEnum.ADD.getName().equals(sign) && !AggOprtEnum.SUBSTRACT.getName().equals(sign))
            {
                continue;
            }
            if (sb.length() > 0)
            {
                sb.append(' ').append(sign).append(' ');
            }
            else if (AggOprtEnum.SUBSTRACT.getName().equals(sign))
            {
                sb.append("0 - ");
            }
            sb.append("v('").append(dimNumber).append('.').append(pair.getLeft()).append("')");
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private void addCommand(Map<String, Set<String>> region, String dimNumber, String expressLeft, String expression)
    {
        ComputingCommandInfo command = new ComputingCommandInfo();
        AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
        item.setExpression(expression);
        item.setExpressLeft(expressLeft);
        // The aggregated dimension gets no filter because the left side names its member. For
        // example, when aggregating Account with regions Entity [E, E1, E2] and Period [P], the
        // filters are Entity [E, E1, E2] and Period [P]. Each command gets new lists, and empty
        // regions are left out.
        List<DimensionFilterItem> filters = new ArrayList<>(region.size());
        for (Map.Entry<String, Set<String>> entry : region.entrySet())
        {
            if (!entry.getKey().equals(dimNumber) && !entry.getValue().isEmpty())
            {
                filters.add(new DimensionFilterItem(entry.getKey(), new ArrayList<>(entry.getValue())));
            }
        }
        command.setFilter(filters);
        command.addExpression(item);
        command.setMainMeaName(getMeasure());
        ShrekIdCodeUtils.setTraceInfo(command, ShrekIdCodeUtils.getDefaultIdCodes(null));
        commands.add(command);
    }

    @Override
    public List<CommandInfo> getCommands()
    {
        // The same list parse fills, so the next parse empties it.
        return commands;
    }
}
