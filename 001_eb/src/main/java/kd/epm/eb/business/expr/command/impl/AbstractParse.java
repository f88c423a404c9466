/*
 * Base for expression parsers, holding the model cache and a verify step that parse runs first,
 * with defaults for the FMONEY measure and for not running its own work. Its main job is expanding
 * a member, and optional shared members, into a flat list of leaf members, each paired with the
 * add or subtract sign it carries relative to the starting member. The walk recurses through
 * children and, where a node is shared or childless, switches to the dimension's own member of the
 * same number when that member has children.
 */
package kd.epm.eb.business.expr.command.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggPair;
import kd.epm.eb.business.expr.command.face.ScriptParse;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;

public abstract class AbstractParse implements ScriptParse
{
    private IModelCacheHelper modelCacheHelper = null;

    protected IModelCacheHelper getModel()
    {
        return modelCacheHelper;
    }

    protected void setModel(IModelCacheHelper modelCacheHelper)
    {
        this.modelCacheHelper = modelCacheHelper;
    }

    public String getMeasure()
    {
        // Main measure name set on the computing commands that subclasses build; a subclass can
        // override it.
        return "FMONEY";
    }

    @Override
    public void parse()
    {
        // Subclasses call super.parse() first so a missing model fails before any command is
        // built.
        verify();
    }

    protected void verify()
    {
        if (getModel() == null)
        {
            throw new KDBizException(ResManager.loadKDString("公式中所使用的体系数据为空",
                    "AbstractParse_0", "epm-eb-business", new Object[0]));
        }
    }

    @Override
    public boolean hasExecute()
    {
        // With false, ScriptCommand reads getCommands and never calls the empty execute below.
        return false;
    }

    @Override
    public void execute()
    {

    }

    /*
     * description:根据表达式信息，解析为需要聚合的末级成员及其运算符
     */
    protected List<AggPair> parseExprMembers(Dimension dimension, Member member,
            List<Member> shareMembers, Map<Long, List<Member>> shareMemberMap)
    {
        List<AggPair> members = new LinkedList<>();
        List<String[]> leaf = new LinkedList<>();
        // A member without children adds nothing here; it contributes only if it also appears
        // among the shared members.
        if (member != null && member.getChildren() != null && !member.getChildren().isEmpty())
        {// 存在子节点
            parseMembers(dimension, member, member.getChildren(), null, leaf, shareMemberMap);
        }
        if (shareMembers != null)
        {
            Member tmpMember = null;
            for (Member share : shareMembers)
            {
                // Each shared member is looked up again by number in the dimension, and numbers
                // the dimension does not know are skipped.
                tmpMember = dimension.getMember(share.getNumber());
                if (tmpMember != null)
                {
                    if (tmpMember.getChildren() != null && !tmpMember.getChildren().isEmpty())
                    {
                        parseMembers(dimension, tmpMember, tmpMember.getChildren(), null, leaf, shareMemberMap);
                    }
                    else
                    {
                        // A shared leaf keeps its own aggregation sign, since no parent sign is
                        // combined with it here.
                        leaf.add(new String[]{tmpMember.getNumber(),
                                AggOprtEnum.getAggOprtEnumBySign(tmpMember.getAggType()).getName()});
                    }
                }
            }
        }
        for (String[] memberSign : leaf)
        {
            // Pairs with a missing number or sign are dropped rather than turned into AggPair
            // entries.
            if (memberSign[0] == null || memberSign[1] == null)
            {
                continue;
            }
            members.add(new AggPair(memberSign[0], memberSign[1]));
        }
        return members;
    }

    private void parseMembers(Dimension dimension, Member member, List<Member> children, String[] memberSign,
                              List<String[]> leaf, Map<Long, List<Member>> shareMemberMap)
    {
        if (dimension == null || member == null || children == null || children.isEmpty() || leaf == null)
        {
            return;
        }
        String[] _memberSign = null;
        // At the top call the parent sign is add, so each direct child keeps its own sign; deeper
        // calls pass down the child's combined sign.
        if (memberSign == null)
        {// 根节点
            memberSign = new String[]{member.getNumber(), AggOprtEnum.ADD.getName()};
        }
        Member tmpMember = null;
        List<Member> tmpChildren = null;
        for (Member _child : children)
        {
            // A child listed in shareMemberMap is swapped for the dimension member with the same
            // number, and the recursion then walks the list from the map rather than that member's
            // own children.
            tmpChildren = shareMemberMap != null ? shareMemberMap.get(_child.getId()) : null;
            if (tmpChildren != null && !tmpChildren.isEmpty())
            {// 共享节点
                tmpMember = dimension.getMember(_child.getNumber());
                _child = tmpMember;
            }
            else if (_child.getChildren() != null && !_child.getChildren().isEmpty())
            {
                tmpChildren = _child.getChildren();
            }
            else
            {
                // A child with no children of its own may share its number with a dimension member
                // that has children; if so, that member and its children are expanded instead.
                tmpMember = dimension.getMember(_child.getNumber());
                // The children list is null-checked before it is dereferenced here.
                if (tmpMember != null && tmpMember.getChildren() != null && !tmpMember.getChildren().isEmpty())
                {// 维度中的成员存在子节点
                    _child = tmpMember;
                    tmpChildren = _child.getChildren();
                }
            }
            // 仅处理加、减聚合的成员
            if (!AggOprtEnum.ADD.getSign().equals(_child.getAggType())
                    && !AggOprtEnum.SUBSTRACT.getSign().equals(_child.getAggType()))
            {
                // Skipping here also drops the whole subtree below this member.
                continue;
            }
            // 当前成员及其相对根节点的运算符
            _memberSign = new String[]{_child.getNumber(),
                    getOperSign(memberSign[1], AggOprtEnum.getAggOprtEnumBySign(_child.getAggType()).getName())};
            // Nodes with children recurse with their combined sign; only nodes without children
            // end up in the leaf list.
            if (tmpChildren != null && !tmpChildren.isEmpty())
            {
                parseMembers(dimension, _child, tmpChildren, _memberSign, leaf, shareMemberMap);
            }
            else
            {
                leaf.add(_memberSign);
            }
        }
    }

    /**
     * Combines signs like arithmetic: add with add and subtract with subtract give add, mixed
     * pairs give subtract, e.g. a subtract child under a subtract parent is added. A skip parent
     * passes the child's sign through, and any other pair, nulls included, falls back to add.
     */
    private String getOperSign(String parentSign, String currSign)
    {
        String sign = AggOprtEnum.ADD.getName();
        if (parentSign == null || currSign == null)
        {
            return sign;
        }
        if (AggOprtEnum.ADD.getName().equals(parentSign))
        {
            if (AggOprtEnum.ADD.getName().equals(currSign))
            {
                sign = AggOprtEnum.ADD.getName();
            }
            else if (AggOprtEnum.SUBSTRACT.getName().equals(currSign))
            {
                sign = AggOprtEnum.SUBSTRACT.getName();
            }
        }
        else if (AggOprtEnum.SUBSTRACT.getName().equals(parentSign))
        {
            if (AggOprtEnum.ADD.getName().equals(currSign))
            {
                sign = AggOprtEnum.SUBSTRACT.getName();
            }
            else if (AggOprtEnum.SUBSTRACT.getName().equals(currSign))
            {
                sign = AggOprtEnum.ADD.getName();
            }
        }
        else if (AggOprtEnum.SKIP.getName().equals(parentSign))
        {
            sign = currSign;
        }
        return sign;
    }
}
