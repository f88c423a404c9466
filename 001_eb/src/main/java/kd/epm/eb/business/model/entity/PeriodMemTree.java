/*
 * Builds the Period dimension's preset members beneath this root node, with a shape chosen by the
 * model's detail flags. initSpecialTrees picks month, quarter or half-year detail and calls
 * initPeriodTree, which adds a year total, then optional half-years, quarters and months, each
 * hung under the last level built. setPeriodValue creates every node through getTreeModel, links
 * it to its parent, and stamps a validity range from a fiscal start month that wraps past
 * December. Names and date texts are localized by lookup keys built from the Period dimension
 * number.
 */
package kd.epm.eb.business.model.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.epm.eb.business.utils.LanguageUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.apache.commons.lang3.StringUtils;

public class PeriodMemTree extends AbstractDimensionMemTree {
    /**
     * Month and day numbers of the node's validity range, filled by setPeriodValue.
     */
    private int effmonth;
    private int effday;
    private int expmonth;
    private int expday;
    /**
     * Localized display texts of the start and end dates, produced by transData.
     */
    private String effdate;
    private String expdate;

    private static final long serialVersionUID = 1L;

    public PeriodMemTree() {

    }

    public PeriodMemTree (DynamicObject model, Object dimension) {
        super(model,dimension);
    }

    public int getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(int effmonth) {
        this.effmonth = effmonth;
    }

    public int getEffday() {
        return effday;
    }

    public void setEffday(int effday) {
        this.effday = effday;
    }

    public int getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(int expmonth) {
        this.expmonth = expmonth;
    }

    public int getExpday() {
        return expday;
    }

    public void setExpday(int expday) {
        this.expday = expday;
    }

    public String getEffdate() {
        return effdate;
    }

    public void setEffdate(String effdate) {
        this.effdate = effdate;
    }

    public String getExpdate() {
        return expdate;
    }

    public void setExpdate(String expdate) {
        this.expdate = expdate;
    }

    @Override
    public void initSpecialTrees() {


        // The flags are tested in this order, so month detail wins over quarter and quarter over
        // half-year; if none is set, no period members are added.
        if (model.getBoolean("isdetailtomonth"))
            initPeriodTree(this, model.getBoolean("mincludeyear"), model.getBoolean("mincludeqrt"),
                    true, model.getBoolean("monthinclude13"), "M");

        else if (model.getBoolean("isdetailtoqrt"))
            initPeriodTree(this, model.getBoolean("qrtincludeyear"), true, false, false, "Q");

        else if (model.getBoolean("isdetailtohalfyear"))
            initPeriodTree(this, true, false, false, false, "HF");

    }

    /**
     * Parents are resolved from locals filled earlier in this method, so levels must be built
     * top-down; when a level is skipped, children attach to the next level up, and the year total
     * always hangs from roottreemodel.
     */
    private void initPeriodTree(AbstractDimensionMemTree roottreemodel, boolean cludeHalfYear, boolean cludeQrt,
                                boolean cludeMonth, boolean cludeMonth13, String prefix){
        AbstractDimensionMemTree yeartotal = null;
        AbstractDimensionMemTree hfyear1 = null;
        AbstractDimensionMemTree hfyear2 = null;
        AbstractDimensionMemTree qrtyear1= null;
        AbstractDimensionMemTree qrtyear2 = null;
        AbstractDimensionMemTree qrtyear3 = null;
        AbstractDimensionMemTree qrtyear4 = null;

        // Indexed by calendar month, so index 0 is unused; February always gets 29 days.
        int[] dayofMonth = {0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        //1.年度起始月份M字段，第二位D代表月第几天
        int beginPeriod, M_Year_startD = 1, M_Year_EndM, M_Year_EndD;
        beginPeriod = model.getInt("beginperiod");
        // The year ends eleven months after the start month, for example beginperiod 4 gives month
        // 3, day 31.
        M_Year_EndM = getMonth(beginPeriod, 11);
        M_Year_EndD = dayofMonth[M_Year_EndM];
        //1.生成年度合计节点
        String ptname = ResManager.loadKDString("年度合计", "PeriodMemTree_0", "epm-eb-cube");
        String ptnumber = prefix + "_YearTotal";
        yeartotal = setPeriodValue(ptname, ptnumber, roottreemodel, beginPeriod, M_Year_startD, M_Year_EndM, M_Year_EndD, "5");
        //生成上半年，下半年
        if (cludeHalfYear) {
            // Half-years span six months each: with start month 4, HF1 runs 4 to 9 and HF2 runs 10
            // to 3, because getMonth(10, 5) wraps 15 to 3.
            for(int i = 1; i <= 2; i++){
                int hf_startM = getMonth(beginPeriod, (i - 1) * 6);
                int hf_startD = 1;
                int hf_endM = getMonth(hf_startM, 5);
                int hf_endD = dayofMonth[hf_endM];
                String name = ResManager.loadKDString("上半年", "PeriodMemTree_1", "epm-eb-cube");
                if(2 == i) {
                    name = ResManager.loadKDString("下半年", "PeriodMemTree_2", "epm-eb-cube");
                }
                String number = prefix + "_HF" + i;
                AbstractDimensionMemTree p = setPeriodValue(name, number, yeartotal, hf_startM, hf_startD, hf_endM, hf_endD, "1");
                if(1 == i) {
                    hfyear1 = p;
                }else {
                    hfyear2 = p;
                }
            }
        }
        //生成四个季度节点
        if (cludeQrt) {
            for (int i = 1; i < 5; i++) {
                AbstractDimensionMemTree parent;
                // Quarters 1 and 2 go under the first half-year and 3 and 4 under the second, or
                // straight under the year total when half-years are off.
                if(cludeHalfYear) {
                    if(1 == i || 2 == i) {
                        parent = hfyear1;
                    } else {
                        parent = hfyear2;
                    }
                } else {
                    parent = yeartotal;
                }
                // With start month 4, quarter 3 starts at getMonth(4, 6) = 10 and ends at
                // getMonth(10, 2) = 12.
                int Q_startM = getMonth(beginPeriod, (i - 1) * 3);
                int Q_startD = 1;
                int Q_endM = getMonth(Q_startM, 2);
                int Q_endD = dayofMonth[Q_endM];
                String number = prefix + "_Q" + i;
                // This raw name is only a fallback, since transName looks up a translation keyed
                // by the node number.
                String name = i + "季度";
                AbstractDimensionMemTree qrt = setPeriodValue(name, number, parent, Q_startM, Q_startD, Q_endM, Q_endD, "1");
                switch (i) {
                    case 1:
                        qrtyear1 = qrt;
                        break;
                    case 2:
                        qrtyear2 = qrt;
                        break;
                    case 3:
                        qrtyear3 = qrt;
                        break;
                    case 4:
                        qrtyear4 = qrt;
                        break;
                    default:
                        break;
                }
            }
        }
        //生成月份节点（可含第13期）
        if (cludeMonth) {
            int count = 12;
            if(cludeMonth13)
                count = 13;
            // Month parents follow the same fallback: quarter, then half-year, then year total;
            // the 13th period lands under the fourth quarter or second half-year.
            for (int i = 1; i <= count; i++) {
                AbstractDimensionMemTree parent;
                if(cludeQrt) {
                    if(i <= 3) {
                        parent = qrtyear1;
                    } else if(i <= 6) {
                        parent = qrtyear2;
                    } else if(i <= 9) {
                        parent = qrtyear3;
                    } else {
                        parent = qrtyear4;
                    }
                } else if(cludeHalfYear) {
                    if(i <= 6) {
                        parent = hfyear1;
                    } else {
                        parent = hfyear2;
                    }
                } else {
                    parent = yeartotal;
                }
                // The name uses the calendar month while the number uses the period index, so
                // start month 4 gives "4月" numbered M_M01; numbers are zero-padded to two digits
                // up to 9.
                int M_startM = getMonth(beginPeriod, i - 1);
                int M_startD = 1;
                int M_endD = dayofMonth[M_startM];
                String name = M_startM + "月";
                String number = "M_M0" + i;
                String aggoprt ="1";
                if (i >= 10) {
                    number = "M_M" + i;
                }
                if (parent != null) {
                    //如果是13期
                    if(i == 13){
                        name = ResManager.loadResFormat("%s期","PeriodMemTree_5","epm-eb-cube",13);
                        aggoprt = "5";
                        setPeriodValue(name, number, parent, M_Year_EndM, M_Year_EndD, M_Year_EndM, M_Year_EndD, aggoprt);
                    }else{
                        setPeriodValue(name, number, parent, M_startM, M_startD, M_startM, M_endD, aggoprt);
                    }
                }
            }
        }
    }

    /**
     * Month and differ are expected so that one wrap is enough: 10 + 5 = 15 becomes 3, while 12 +
     * 0 stays 12.
     */
    private int getMonth(int month, int differ) {
        return month + differ >= 13? month + differ - 12 : month + differ;
    }

    private AbstractDimensionMemTree setPeriodValue(String name, String number, AbstractDimensionMemTree fyparent,
    int hf_startM, int hf_startD, int hf_endM, int hf_endD, String aggoprt) {
        // A missing parent yields null, which the callers store and later test before attaching
        // children.
        if(fyparent == null) {
            return null;
        }
        PeriodMemTree pt_f1 = getTreeModel();
        pt_f1.setName(transName(name, number));
        pt_f1.setNumber(number);
        pt_f1.setAggoprt(aggoprt);
        // The long number chains parent numbers with "!", and the level is one below the parent.
        pt_f1.setLongnumber(fyparent.getLongnumber() + "!" + pt_f1.getNumber());
        pt_f1.setLevel(fyparent.getLevel() + 1);
        pt_f1.setParent(fyparent.getId());
        pt_f1.setIsleaf(true);
        // The sequence is the child count before adding, so siblings are numbered in creation
        // order starting at 1.
        pt_f1.setDseq(fyparent.getChildren().size() + 1);
        pt_f1.setEffmonth(hf_startM);
        pt_f1.setEffday(hf_startD);
        pt_f1.setExpmonth(hf_endM);
        pt_f1.setExpday(hf_endD);
        // The date text has the form month, "月", day, "日", for example "3月31日", which transData
        // then localizes.
        String effdate = hf_startM + "月" + hf_startD + "日";
        pt_f1.setEffdate(transData(effdate));
        String expdate = hf_endM + "月" + hf_endD + "日";
        pt_f1.setExpdate(transData(expdate));
        pt_f1.setStoragetype("2");
        // Adding a child turns the parent into a non-leaf node.
        fyparent.setIsleaf(false);
        fyparent.getChildren().add(pt_f1);
        return pt_f1;
    }

    private String transData(String dataName){
        String day="日";
        String month="月";
        // Text lacking either marker character is returned unchanged.
        if(StringUtils.isNotEmpty(dataName)&&dataName.contains(day)&&dataName.contains(month)) {
            int dayIndex = dataName.indexOf(day);
            int monthIndex = dataName.indexOf(month);

            // The lookup key joins the Period dimension number, the month digits before "月" and
            // the day digits between "月" and "日", so "3月31日" keys on month 3 and day 31.
            Map<Lang, String> dataMap = LanguageUtil.getTranslate(dataName, SysDimensionEnum.Period.getNumber() + "_" + dataName.substring(0, monthIndex) + "_" + dataName.substring(monthIndex + 1, dayIndex), "epm-eb-business");
            LocaleString localeString = (LocaleString) LanguageUtil.getName(dataMap);
            return localeString.toString();
        }else{
            return dataName;
        }
    }

    private String transName(String name,String number){

        if (StringUtils.isEmpty(name)) {
            return name;
        }
        // The month-detail year total keeps its resource-loaded name without a translation lookup.
        if("M_YearTotal".equals(number)){
            return name;
        }
        // The key is the Period dimension number joined to the member number.
        Map<Lang,String> languageMap= LanguageUtil.getTranslate(name,SysDimensionEnum.Period.getNumber()+"_"+number, "epm-eb-business");
        LocaleString localeString= (LocaleString) LanguageUtil.getName(languageMap);
        return localeString.toString();
    }

    /**
     * New nodes share this node's model and dimension, which initPeriodTree and setPeriodValue
     * read.
     */
    private PeriodMemTree getTreeModel() {
        PeriodMemTree per = new PeriodMemTree();
        per.setModel(getModel());
        per.setDimension(getDimension());
        return per;
    }

    @Override
    public String getDimensionNumber() {
        return SysDimensionEnum.Period.getNumber();
    }
}
