/*
 * Validates budget adjustment rows before submission by splitting them into groups by their
 * trimmed group number and checking each group. The single-bill paths (bgmIsAdjust, IsAdjust) read
 * rows from the form's data model and throw KDBizException on the first failing group, then hand
 * over to CheckAdjustment for further checks. The batch paths run CheckAdjustment first, then
 * append localized messages to each bill's "errorInfo" in the shared DynamicInfoCollection instead
 * of throwing. A group passes the balance check only when its adjustment amounts, summed over its
 * rows (and periods, where used), compare equal to zero.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;

public class CheckAdjust {
    /**
     * Key of the form's entry grid; both bgmgetGroup and getGroup read their rows from it.
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * The group checks run first and throw on failure, so CheckAdjustment.bgmIsAdjustment is
     * reached only when every group has one metric and sums to zero; its result is returned
     * unchanged.
     */
    public static boolean bgmIsAdjust(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType) {
        bgmCheckDatas(dataModel, itemClickBar);
        return CheckAdjustment.bgmIsAdjustment(dataModel,customDimsInfoCache,view,itemClickBar,formType);
    }

    /**
     * Uses the size of the "budgetperiods" collection as the number of per-period amount columns
     * to add, unlike IsAdjust, which reads "multperiod".
     */
    private static void bgmCheckDatas(IDataModel dataModel, String itemClickBar) {
        Map<String,List<DynamicObject>> group = bgmgetGroup(dataModel);
        DynamicObjectCollection multperiod = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        for(Map.Entry<String,List<DynamicObject>> entry: group.entrySet()){
            String key = entry.getKey();
            List<DynamicObject> list = entry.getValue();
            // A single-row group cannot hold two metrics, so the metric check only runs when a
            // group has at least two rows.
            if(list.size() > 1){
                bgmCheckMetric(list, key, itemClickBar);
            }
            // The balance check runs for every group, including single-row ones, so a lone row
            // must itself sum to zero across its periods.
            bgmCheckSumEqualZero(multperiod, key, list, itemClickBar);
        }

    }

    /**
     * Batch variant of the metric check: it reads "metric" rather than "adjmetric" and returns a
     * message line instead of throwing; an empty string means the group passed.
     */
    private static String bgmBatchCheckMetric(List<DynamicObject> list, String key, String billno) {
        StringBuilder errorMessageSb = new StringBuilder();
        // Collecting into a set collapses equal numbers, so a size above one means at least two
        // rows carry different metrics.
        Set<String> metricNumbers = list.stream().map(p->p.getDynamicObject("metric").getString("number")).collect(Collectors.toSet());
        if(metricNumbers.size()>1){
            errorMessageSb.append(ResManager.loadResFormat("第%1组度量不同，不允许提交","CheckAdjust_9", "epm-eb-formplugin",
                    new Object[]{ key })).append("\r\n");
        }

        return errorMessageSb.toString();
    }

    /**
     * Throws on a group whose rows name more than one "adjmetric" number, with the action name
     * derived from itemClickBar as the message's first argument.
     */
    private static void bgmCheckMetric(List<DynamicObject> list, String key, String itemClickBar) {
        Set<String> metricNumbers = list.stream().map(p->p.getDynamicObject("adjmetric").getString("number")).collect(Collectors.toSet());
        if(metricNumbers.size()>1){
            String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
            //%1失败，第%2组度量不同
            String Message = ResManager.loadResFormat("%1失败，第%2组度量不同", "CheckAdjust_18", "epm-eb-formplugin",
                    new Object[]{itemClickType,key});
            throw new KDBizException(Message);
        }
    }

    /**
     * Adds the single "adjustdata" value of each row, not the per-period columns, and returns an
     * empty string when the total is zero.
     */
    private static String bgmBatchCheckSumEqualZero(List<DynamicObject> list, String key, String billno) {
        StringBuilder errorMessageSb = new StringBuilder();
        BigDecimal finalData = BigDecimal.ZERO;
        for (DynamicObject doc : list) {
            finalData = finalData.add(doc.getBigDecimal("adjustdata"));
        }
        // compareTo ignores scale, so a total such as 0.00 counts as balanced; e.g. rows 100 and
        // -100 give 0 and pass, while 100 and -90 give 10 and yield a message.
        if (finalData.compareTo(BigDecimal.ZERO) != 0) {
            errorMessageSb.append(ResManager.loadResFormat("第%1组调整金额合计不等于0，不允许提交","CheckAdjust_8", "epm-eb-formplugin", new Object[]{ key })).append("\r\n");
        }
        return errorMessageSb.toString();
    }

    /**
     * Throwing variant used by bgmCheckDatas; the total comes from bgmcomparaData over the group's
     * rows and all period columns.
     */
    private static void bgmCheckSumEqualZero(DynamicObjectCollection multperiod, String key, List<DynamicObject> list, String itemClickBar) {
        BigDecimal finalData = bgmcomparaData(list, multperiod);
        if (finalData.compareTo(BigDecimal.ZERO) != 0) {
            String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
            //%1失败，第%2组调整的数据不平衡
            String Message = ResManager.loadResFormat("%1失败，第%2组调整的数据不平衡", "CheckAdjust_17", "epm-eb-formplugin",
                    new Object[]{itemClickType,key});
            throw new KDBizException(Message);
        }

    }

    /**
     * 判断提交前的调整数据是否平衡
     */
    public static boolean IsAdjust(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view, String itemClickBar, String formType) {
        // A HashMap gives no fixed group order, so when several groups are unbalanced, which one
        // is named in the exception is not fixed.
        Map<String,List<DynamicObject>> group = getGroup(dataModel);
        // The period count for this path comes from "multperiod"; its size decides how many
        // adjadjustdataN columns are added per row.
        DynamicObjectCollection multperiod = (DynamicObjectCollection) dataModel.getValue("multperiod");
        for(Map.Entry<String,List<DynamicObject>> entry: group.entrySet()){
            String key = entry.getKey();
            List<DynamicObject> list = entry.getValue();
            BigDecimal finalData = comparaData(list, multperiod);
            if (finalData.compareTo(BigDecimal.ZERO) != 0) {
                String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
                //%1失败，第%2组调整的数据不平衡
                String Message = ResManager.loadResFormat("%1失败，第%2组调整的数据不平衡", "CheckAdjust_17", "epm-eb-formplugin",
                        new Object[]{itemClickType,key});
                throw new KDBizException(Message);
            }
        }
        // Reached only when every group balances; the final answer comes from
        // CheckAdjustment.IsAdjustment.
        return CheckAdjustment.IsAdjustment(dataModel,customDimsInfoCache,view,itemClickBar,formType);
    }

    /**
     * Adds columns adjadjustdata1 through adjadjustdataN for every row, where N is the period
     * collection's size; e.g. with two periods, rows (50, -20) and (-30, 0) total 0. With no
     * periods the loop adds nothing and the result is zero.
     */
    private static BigDecimal bgmcomparaData(List<DynamicObject> list, DynamicObjectCollection multperiod) {
        BigDecimal finalData = BigDecimal.ZERO;
        for (DynamicObject doc : list) {
            for (int i = 1; i <= multperiod.size(); i++) {
                finalData = finalData.add(doc.getBigDecimal("adjadjustdata"+i));
            }
        }
        return finalData;
    }

    /**
     * Gives the same total as bgmcomparaData, but builds a per-row subtotal over the period
     * columns before adding it to the running sum.
     */
    private static BigDecimal comparaData(List<DynamicObject> list, DynamicObjectCollection multperiod) {
        BigDecimal finalData = BigDecimal.ZERO;
        for (DynamicObject doc : list) {
            BigDecimal adjadjustdata = BigDecimal.ZERO;
            for (int i = 1; i <= multperiod.size(); i++) {
                adjadjustdata= adjadjustdata.add(doc.getBigDecimal("adjadjustdata"+i));
            }
            finalData = adjadjustdata.add(finalData);
        }
        return finalData;
    }

    /**
     * Returns one message line per duplicate dimension key and one per row whose metric differs
     * from the first row's, all concatenated; a null or empty list yields an empty string.
     */
    private static String bgmBatchCheckDims(List<DynamicObject> list, String key, String billno) {
        StringBuilder errorMessageSb = new StringBuilder();
        if(list==null || list.isEmpty()) {
            return errorMessageSb.toString();
        }
        Map<String, Integer> indexMap = Maps.newHashMapWithExpectedSize(list.size());
        Map<String, DynamicObject> entryMap = Maps.newHashMapWithExpectedSize(list.size());
        Set<String> metrics = Sets.newHashSetWithExpectedSize(list.size());
        for(int i=0;i<list.size();i++) {
            DynamicObject entry = list.get(i);
            if(entry == null) {
                continue;
            }
            String memberKey = getAdjustEntryKey(entry);
            // putIfAbsent keeps the index of the first row with a key, so a later duplicate is
            // reported against that first row; e.g. rows 0 and 2 sharing a key produce "row 3 and
            // row 1".
            indexMap.putIfAbsent(memberKey, i);
            DynamicObject old = entryMap.get(memberKey);
            // Only the first row per key is stored; a later row with the same key adds a message
            // and is not stored.
            if(old == null) {
                entryMap.put(memberKey, entry);
            } else {
                //第%1组内第%2行和第%3行的组织和科目和自定义维度相同，不允许提交
                errorMessageSb.append(ResManager.loadResFormat("第%1组内第%2行和第%3行的组织和科目和自定义维度相同，不允许提交", "CheckAdjust_1", "epm-eb-formplugin",
                        new Object[]{key,i + 1,indexMap.get(memberKey)+1})).append("\r\n");
            }
            // The first row checked fixes the reference metric; since the set never grows past it,
            // every later row with a different metric adds its own message.
            if(metrics.isEmpty()) {
                metrics.add(entry.getString("metric.number"));
            } else {
                if(!metrics.contains(entry.getString("metric.number"))) {
                    //第%1组内维度成员不相同，不允许提交
                    errorMessageSb.append(ResManager.loadResFormat("第%1组内维度成员不相同，不允许提交", "CheckAdjust_16", "epm-eb-formplugin",
                            new Object[]{key})).append("\r\n");
                }
            }
        }
        return errorMessageSb.toString();
    }

    /**
     * 拼接维度字符串
     */
    private static String getAdjustEntryKey(DynamicObject entry) {
        // Builds an '@'-joined key of entity, account, period and any set custom dimensions;
        // absent parts are left out rather than written as blanks.
        StringBuilder memberKey = new StringBuilder();
        memberKey.append(entry.getString("entity.number")).append('@');
        memberKey.append(entry.getString("account.number")).append('@');
        // A budget period takes precedence; year and period are added only when both are set, so a
        // year without a period adds nothing.
        if(entry.get("budgetperiod") != null) {
            memberKey.append(entry.getString("budgetperiod.number")).append('@');
        } else if(entry.get("year") != null) {
            if(entry.get("period") != null) {
                memberKey.append(entry.getString("year.number")).append('@');
                memberKey.append(entry.getString("period.number")).append('@');
            }
        }
        // Each of custom dimensions 1 to 6 is appended only when set, always in the same order.
        if(entry.get("customdim1") != null) {
            memberKey.append(entry.getString("customdim1.number")).append('@');
        }
        if(entry.get("customdim2") != null) {
            memberKey.append(entry.getString("customdim2.number")).append('@');
        }
        if(entry.get("customdim3") != null) {
            memberKey.append(entry.getString("customdim3.number")).append('@');
        }
        if(entry.get("customdim4") != null) {
            memberKey.append(entry.getString("customdim4.number")).append('@');
        }
        if(entry.get("customdim5") != null) {
            memberKey.append(entry.getString("customdim5.number")).append('@');
        }
        if(entry.get("customdim6") != null) {
            memberKey.append(entry.getString("customdim6.number")).append('@');
        }
        return memberKey.toString();
    }


    /**
     * Groups the grid rows by trimmed "adjgroupnum", keeping grid order within each group, so "1"
     * and " 1 " fall in the same group.
     */
    private static Map<String, List<DynamicObject>> bgmgetGroup(IDataModel dataModel) {
        Map<String, List<DynamicObject>> sameGroupMap = new HashMap<>(16);
        DynamicObjectCollection entryEntitys = dataModel.getEntryEntity(ENTRYENTITY);
        for (DynamicObject entryEntity : entryEntitys) {
            List<DynamicObject> currentGroupList = sameGroupMap.computeIfAbsent(entryEntity.getString("adjgroupnum").trim(),
                    v -> new ArrayList<>(10));
            currentGroupList.add(entryEntity);

        }
        return sameGroupMap;
    }

    /**
     * Produces the same grouping as bgmgetGroup through explicit containsKey checks instead of
     * computeIfAbsent.
     */
    private static Map<String, List<DynamicObject>> getGroup(IDataModel dataModel) {
        Map<String, List<DynamicObject>> sameGroupMap=new HashMap<String, List<DynamicObject>>(16);
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRYENTITY);
        for (DynamicObject doc:entryEntity){
            String groupnum=doc.getString("adjgroupnum").trim();
            if(!sameGroupMap.containsKey(groupnum)){
                List<DynamicObject> groupList = new ArrayList<>(16);
                groupList.add(doc);
                sameGroupMap.put(groupnum, groupList);
            }else{
                List<DynamicObject> list=sameGroupMap.get(groupnum);
                list.add(doc);
            }
        }
        return sameGroupMap;
    }

    /**
     * Checks each bill's "adjdetailentity" rows group by group and appends the resulting messages
     * to the "errorInfo" of every info object whose "billno" matches that bill.
     */
    public static void bgmbatchIsSubmitAdjust(DynamicObject[] bills,
                                              Map<Long, List<DynamicObject>> definedDimMap,
                                              DynamicInfoCollection billInfos) {
        // Runs before the local checks, so the "errorInfo" read below already holds whatever this
        // call left there, and local messages are appended after it.
        CheckAdjustment.bgmbatchIsSubmitAdjustment(bills,definedDimMap,billInfos);
        Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
        List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();
        for (DynamicInfoCollection.InfoObject info : values) {
            String billNum = (String) info.getValueByPropName("billno");
            String errorInfo = (String) info.getValueByPropName("errorInfo");
            // Only the first info object seen for a bill number seeds its builder; that builder is
            // then shared by every info object with the same number.
            if (!billErrMessageMap.containsKey(billNum)) {
                StringBuilder sb = new StringBuilder();
                billErrMessageMap.put(billNum, sb.append(errorInfo));
            }
        }
        for (DynamicObject tempBill: bills) {
            List<String> errorMessageList = new ArrayList<>(16);
            DynamicObjectCollection entryRows = tempBill.getDynamicObjectCollection("adjdetailentity");
            Map<String, List<DynamicObject>> groupMap = new HashMap<>(16);
            for(DynamicObject entryRow : entryRows) {
                // Batch rows use "groupnum" rather than the form's "adjgroupnum", trimmed the same
                // way.
                String groupNum = entryRow.getString("groupnum").trim();
                groupMap.computeIfAbsent(groupNum,v->new ArrayList<>(16)).add(entryRow);
            }
            String billno = tempBill.getString("billno");
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                String key = entry.getKey();
                List<DynamicObject> list = entry.getValue();
                // As in the single-bill path, the dimension and metric checks need two or more
                // rows, while the sum check runs for every group.
                if(list.size()>1){
                errorMessageList.add(bgmBatchCheckDims(list, key, billno));
                errorMessageList.add(bgmBatchCheckMetric(list, key, billno));
                }
                errorMessageList.add(bgmBatchCheckSumEqualZero(list, key, billno));
            }
            // Messages from passing checks are empty strings, so the join adds only the failures.
            for (DynamicInfoCollection.InfoObject in : values) {
                if(in.getValueByPropName("billno").equals(billno)){
                    StringBuilder  errorMessageSb= billErrMessageMap.get(billno);;
                    String join = StringUtils.join(errorMessageList, "");
                    errorMessageSb.append(join);
                    in.setValueByPropName("errorInfo", errorMessageSb.toString());
                }
            }
        }

    }

    /**
     * 批量提交前校验数据平衡
     */
    public static void batchIsSubmitAdjust(DynamicInfoCollection billInfos,
                                           List<String> headDimKeys,
                                           Map<String, DynamicInfoCollection> customDimInfo) {
        // Delegates first, then reads each bill's "errorInfo" into a builder so that balance
        // messages are added after the delegate's output.
        CheckAdjustment.batchIsSubmitAdjustment(billInfos,headDimKeys,customDimInfo);
        Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
        List<DynamicInfoCollection.InfoObject> values = billInfos.getValues();
        for (DynamicInfoCollection.InfoObject info : values) {
            String billNum = (String) info.getValueByPropName("billno");
            String errorInfo = (String) info.getValueByPropName("errorInfo");
            if (!billErrMessageMap.containsKey(billNum)) {
                StringBuilder sb = new StringBuilder();
                billErrMessageMap.put(billNum, sb.append(errorInfo));
            }
        }

        for (DynamicInfoCollection.InfoObject in : values) {
            String billNum = (String) in.getValueByPropName("billno");
            // Each string in "entityDimStrs" encodes one row; its amounts are summed per group
            // number within this info object only.
            List<String> entityDimStrs = (List<String>) in.getValueByPropName("entityDimStrs");
            Map<String, BigDecimal> groupMap = new HashMap<>(16);
            for (int k = 0; k < entityDimStrs.size(); k++) {
                String entityDimStr = entityDimStrs.get(k);
                // 括号内第一个@前为组号，第二个与第三个@之间为金额
                String money = entityDimStr.substring(entityDimStr.indexOf("(") + 1, entityDimStr.indexOf(")"));
                Map<Integer, Integer> moneyMap = new HashMap<>(16);
                int p = 1;
                // moneyMap maps the 1-based count of each '@' to its position; e.g. "3@x@-100@y"
                // gives 1→1, 2→3, 3→8, so the group is "3" and the amount is "-100".
                for (int i = 0; i < money.length(); i++) {
                    if (money.charAt(i) == '@') {
                        moneyMap.put(p, i);
                        p++;
                    }
                }
                // The first amount for a group starts its total and later ones are added with
                // BigDecimal, so amounts such as "10.5" and "-10.50" balance.
                if (!groupMap.containsKey(money.substring(0, moneyMap.get(1)))) {
                    groupMap.put(money.substring(0, moneyMap.get(1)), new BigDecimal(money.substring(moneyMap.get(2) + 1, moneyMap.get(3))));
                } else {
                    BigDecimal s = groupMap.get(money.substring(0, moneyMap.get(1)));
                    groupMap.put(money.substring(0, moneyMap.get(1)), s.add(new BigDecimal(money.substring(moneyMap.get(2) + 1, moneyMap.get(3)))));
                }
            }
            for (Map.Entry<String, BigDecimal> entry : groupMap.entrySet()) {
                String key = entry.getKey();
                // Every unbalanced group appends one line to the bill's shared builder, and the
                // whole builder text replaces "errorInfo", so earlier messages are kept.
                if (entry.getValue().compareTo(BigDecimal.ZERO) != 0) {
                    StringBuilder stringBuilder = billErrMessageMap.get(billNum);
                    String message = ResManager.loadResFormat("第%1组调整金额合计不等于0，不允许提交", "CheckAdjust_8", "epm-eb-formplugin",
                            new Object[]{key});
                    in.setValueByPropName("errorInfo", stringBuilder.append(message).append("\r\n").toString());
                }
            }

        }
    }
}
