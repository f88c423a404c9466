/*
 * Turns stored condition rows into a tree of condition executors, and adds every dimension-group
 * id the rows reference to the caller's VarParams. parserAndSelParam groups rows into result
 * conditions that are split at end rows, then hands the result to getExecutor. getExecutor
 * dispatches on the condition type. getJudgeExecutor folds each group's flat row list into a
 * binary tree: rows become leaves, and they are joined by and/or nodes, with brackets nesting
 * sub-trees. All methods are static and keep no state between calls.
 */
package kd.epm.eb.business.analyzeReport.factory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.analyzeReport.execute.ConditionAndExecutor;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.ConditionOrExecutor;
import kd.epm.eb.business.analyzeReport.execute.ConditionRowExecutor;
import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.MultiResConditionExecutor;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.IConditionData;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.condition.MultiResultCondition;
import kd.epm.eb.common.analysereport.pojo.condition.ResultJdCondition;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class ConditionExecutorFactory {


    /**
     * 构建条件树
     */
    public static IConditionExecutor parserAndSelParam(DynamicObject obj, VarParams varParams) {

        // Returns null when there are no condition rows. Otherwise each row's ids go into
        // varParams, even if the row is later dropped for lacking an end row.
        DynamicObjectCollection conditionRows = obj.getDynamicObjectCollection("entryentity");
        if (conditionRows == null || conditionRows.isEmpty()) {
            return null;
        }
        MultiResultCondition multiResultCondition = new MultiResultCondition();
        multiResultCondition.setNumber(obj.getString("number"));

        ResultJdCondition condition = new ResultJdCondition();
        // Holds the previous row of the current group, because a row's connector field is stored
        // on the condition before it. It is null at the start of each group, so a group's first
        // row sets no connector.
        Condition preCondition = null;
        //构建DTO
        for (DynamicObject row : conditionRows) {
            Condition conditionRow = new Condition();
            conditionRow.setCompareSign(row.getString("comparesymbol"));
            // Example: for rows A then B where B.connector is "and", A's connect sign becomes
            // "and". The last row of a group keeps no connector.
            if (preCondition != null) {
                String connect = row.getString("connector");
                if (StringUtils.isEmpty(connect)) {
                    //升级的逻辑加上默认值
                    connect = "or";
                }
                preCondition.setConnectSign(connect);
            }
            conditionRow.setRightValueType(row.getString("offsettype"));
            conditionRow.setRightNumVal(row.getBigDecimal("compareresult"));
            conditionRow.setLeftVal(row.getLong("source.id"));
            conditionRow.setRightVal(row.getLong("compare.id"));

            // Both ids are added with no emptiness check; the set collapses duplicates.
            varParams.getDimMemberGroupIds().add(conditionRow.getLeftVal());
            varParams.getDimMemberGroupIds().add(conditionRow.getRightVal());

            condition.addCondition(conditionRow);
            // An end row closes the group. Its graph, word and number-display flag (true only for
            // "1") are set on the whole group, which is stored and replaced by a fresh one.
            if (row.getBoolean("isend")) {
                //以是否结束为判断建立RuleGroup
                condition.setGraph(row.getString("warngraph"));
                condition.setWord(row.getString("worddisplay"));
                condition.setNumberDisplay("1".equals(row.getString("numberdisplay")));
                multiResultCondition.getConditions().add(condition);
                condition = new ResultJdCondition();
                preCondition = null;
            } else {
                preCondition = conditionRow;
            }
        }
        //没有结束行的话, 则该逻辑全舍弃
        return getExecutor(multiResultCondition);
    }

    /**
     * Any IConditionData that is not a MultiResultCondition is cast to JudgeCondition, so only
     * these two kinds may be passed.
     */
    public static IConditionExecutor getExecutor(@NotNull IConditionData conditionData) {
        if (conditionData instanceof MultiResultCondition) {
            return getMultiResultExecutor((MultiResultCondition) conditionData);
        } else {
            return getJudgeExecutor((JudgeCondition) conditionData);
        }
    }

    private static IConditionExecutor getMultiResultExecutor(@NotNull MultiResultCondition conditionData) {
        // Builds one judge tree per result condition, in list order, so executorList[i] evaluates
        // conditions[i].
        MultiResConditionExecutor executor = new MultiResConditionExecutor();

        List<ResultJdCondition> conditions = conditionData.getConditions();
        List<IConditionExecutor> executorList = new ArrayList<>(conditions.size());
        for (ResultJdCondition condition : conditions) {
            IConditionExecutor conditionExecutor = getJudgeExecutor(condition);
            executorList.add(conditionExecutor);
        }
        executor.setExecutorList(executorList);
        executor.setCondition(conditionData);

        return executor;
    }

    private static IConditionExecutor getJudgeExecutor(@NotNull JudgeCondition judgeCondition) {

        List<Condition> conditionList = judgeCondition.getConditionList();


        // The root of the tree built so far. Each row either opens a bracketed sub-tree, becomes
        // the right child of the pending connector node, or starts the tree.
        ConditionExecutor head = null;
        // A LIFO queue of the heads that were open when a left bracket began a sub-tree; a right
        // bracket reattaches the latest one.
        Queue<ConditionExecutor> conditionQueue = Collections.asLifoQueue(new ArrayDeque<>());

        // count is 1-based, so count == last marks the final row, whose connector is not read.
        int last = conditionList.size();
        int count = 1;

        //健全的数据是 1 in (2,3) And 4  others 1 in (2, 3, 4)   两个条件之间的链接方式必是具有
        for (Condition condition : conditionList) {
            ConditionRowExecutor conditionRow = new ConditionRowExecutor();
            conditionRow.setConditionRow(condition);

            if (condition.isHasLeftBracket()) {
                //左括号 with execute node
                if (head != null) {
                    conditionQueue.add(head);
                }
                head = conditionRow;
            } else if (head != null) {
                //no 左括号
                //增加右叶子结点
                head.setRight(conditionRow);
            } else {
                //头条件
                head = conditionRow;
            }

            // A right bracket closes the latest sub-tree: the saved outer head takes the sub-tree
            // as its right child and becomes head again. When nothing is saved, poll returns null
            // and head is kept.
            if (condition.isHasRightBracket()) {
                //右括号调整父子结构 右括号既可以连都条件同级的右括号, 也可以是连接同级的左括号
                ConditionExecutor preHead = conditionQueue.poll();
                if (preHead != null) {
                    preHead.setRight(head);
                    head = preHead;
                }
            }

            // Example: A(and), B(left bracket, or), C(right bracket). A becomes head, then And(A).
            // B is pushed over it, giving Or(B). C becomes Or's right child. The bracket pops And,
            // which takes Or as its right child, giving And(A, Or(B, C)).
            ConditionExecutor now = null;
            // A connect sign other than "or" or "and" creates no node, so head stays unchanged.
            if (count != last) {
                //最后一行没有 connect
                if ("or".equals(condition.getConnectSign())) {
                    now = new ConditionOrExecutor();
                } else if ("and".equals(condition.getConnectSign())) {
                    now = new ConditionAndExecutor();
                }
            }
            if (now != null) {
                //增加非末端结点，非末端结点不存在括号的情况，直接替换Head即可
                now.setLeft(head);
                head = now;
            }
            count++;
        }
        // Only an empty condition list leaves head null here, since the first row always sets it.
        if (head == null) {
            //如果数据没有设置 new RootNode
            head = new ConditionExecutor();
        }
        return head;
    }
}
