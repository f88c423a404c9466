/*
 * Builds the budget-period member tree: fiscal-year nodes under this root, each holding half-year,
 * quarter and month members, depending on the model's period setting. initSpecialTrees reads the
 * model, calls initYearTree to create the year children, then calls initPeriodTree. initPeriodTree
 * builds one detached template hierarchy and deep-copies it under every year through copyTree.
 * copyTree assigns each copy its concrete dates, leap-year end days, numbers such as FY2021.Q1,
 * sequence numbers and long numbers. transName and transData turn the Chinese period and date
 * labels into localized text. Year nodes must exist before initPeriodTree runs, because the copy
 * loop walks this node's existing children.
 */
package kd.epm.eb.business.model.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.epm.eb.business.utils.LanguageUtil;
import kd.epm.eb.common.enums.PresetPeriodEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.model.interfaces.IInitSpecialTree;

import org.apache.commons.lang3.StringUtils;

public class BudgetPeriodMemTree extends AbstractDimensionMemTree implements IInitSpecialTree{

	/**
	 * Month (1 to 12) and day on which the period starts; expmonth and expday hold its last day.
	 */
	private int effmonth;
	private int effday;
	private int expmonth;
	private int expday;
	/**
	 * Concrete instants are set only on year nodes and on copyTree copies; template nodes built by
	 * initPeriodTree leave them null.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Labels of the form month + 月 + day + 日, built by setPeriodValue and later localized by
	 * transData.
	 */
	private String effdate;
	private String expdate;

	private final static long serialVersionUID = 1L;

	/**
	 * Index 0 is padding, so a 1-based month indexes the table directly. February is always 28
	 * here, and callers switch to 29 themselves for leap years.
	 */
	private int[] getDayOfMonth() {
		return new int[]{0,31,28,31,30,31,30,31,31,30,31,30,31};
	}

	public BudgetPeriodMemTree(){

	}

	public BudgetPeriodMemTree(DynamicObject model,Object dimension){
		super(model, dimension);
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

	public Date getStartDate(){
		return startDate;
	}
	
	public void setStartDate(Date startDate){
		this.startDate = startDate;
	}
	
	public Date getEndDate(){
		return endDate;
	}
	
	public void setEndDate(Date endDate){
		this.endDate = endDate;
	}

	@Override
	public void initSpecialTrees() {
		String sysperiod = model.getString("sysperiod");
		String startYearSeq = model.getString("startfy");
		int firstYear = 1997;
		// startfy is a 1-based sequence added to 1997, so "1" gives 1997 and "25" gives 2021; a
		// non-numeric value throws NumberFormatException.
		int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;
		int presetyear =  model.getInt("presetyear");
		int M_Year_StartM = model.getInt("beginperiod");
		// endyear is exclusive: startYear 2021 with presetyear 3 yields FY2021, FY2022 and FY2023.
		int  endyear = startYear + presetyear;
		this.initYearTree(startYear, endyear, M_Year_StartM);
		int beginPeriod = model.getInt("beginperiod");
		// A monthly setting builds half-years, quarters and months; a quarterly one drops months;
		// a half-yearly one keeps only half-years. Any other value leaves bare year nodes.
		if(String.valueOf(PresetPeriodEnum.MONTH.getIndex()).equals(sysperiod)){
			this.initPeriodTree(beginPeriod,true , true,true);
		}else if(String.valueOf(PresetPeriodEnum.QUARTER.getIndex()).equals(sysperiod)){
			this.initPeriodTree(beginPeriod,true , true,false);
		}else if(String.valueOf(PresetPeriodEnum.HALFYEAR.getIndex()).equals(sysperiod)){
			this.initPeriodTree(beginPeriod,true , false,false);
		}
	}

	/**
	 * The flags pick which levels exist. Each lower level hangs under the nearest included level
	 * above it, and members with no included level above become roots that are copied into every
	 * year.
	 */
	public void initPeriodTree(int beginPeriod,boolean cludeHalfYear,boolean cludeQrt,boolean cludeMonth){
		AbstractDimensionMemTree hfyear[] = new AbstractDimensionMemTree[2];
		AbstractDimensionMemTree qrtyear[] = new AbstractDimensionMemTree[4];
		AbstractDimensionMemTree parent = null;
		List<BudgetPeriodMemTree> roots = new ArrayList<BudgetPeriodMemTree>();
		//先确定年季月关系，生成后 再循环copy到每一年
		//年--半年
		if(cludeHalfYear){
			// Half-years start six months apart from beginPeriod. With beginPeriod 4, HF1 runs
			// from month 4 to 9, and HF2 runs from 10 to 3 (getMonth(10,5) is 3, end day 31).
			for (int i = 1; i <= 2; i++) {
				//半年开始
				int hf_startM = getMonth(beginPeriod,(i - 1) * 6 );
				int hf_startD = 1;
				//半年结束
				int hf_endM = getMonth(hf_startM,5);
				int hf_endD = getDayOfMonth()[hf_endM];
				String name = "上半年";
				if (i == 2) {
					name = "下半年";
				}
				String number = "HF" + i;
				BudgetPeriodMemTree p = setPeriodValue(name, number, parent, hf_startM, hf_startD, hf_endM, hf_endD, i);
				hfyear[i - 1] = p;
				// parent is still null in this loop, so every half-year becomes a root.
				if(parent==null){
					roots.add(p);
				}
			}
		}

		//半年--季度
		//季度
		if(cludeQrt){
			for (int i = 1; i < 5; i++) {
				// When half-years exist, Q1 and Q2 hang under HF1 and Q3 and Q4 under HF2.
				// setPeriodValue also adds them to that half-year's children, so only parentless
				// quarters go into roots.
				if(cludeHalfYear){
					//半年
					if (i == 1 || i == 2) {
						parent = hfyear[0];
					} else {
						parent= hfyear[1];
					}
				}else{
					parent=null;
				}
				//季度开始
				int Q_startM = getMonth(beginPeriod, (i - 1) * 3);
				int Q_startD = 1;
				//季度结束
				int Q_endM = getMonth(Q_startM,2);
				// The fixed table gives day 28 for a February end; copyTree raises it to 29 in
				// leap years.
				int Q_endD = getDayOfMonth()[Q_endM];
				String number = "Q" + i;
				String name = i + "季度";
	
				BudgetPeriodMemTree qrt = setPeriodValue(name, number, parent, Q_startM, Q_startD, Q_endM, Q_endD, i);
				qrtyear[i - 1] = qrt;
				if(parent==null){
					roots.add(qrt);
				}
			}
		}
		//季度--月
		//月
		if(cludeMonth){
			int count=12;
			for (int i = 1; i <= count; i++) {
				// Each month attaches to the lowest included level: the quarter, otherwise the
				// half-year, otherwise none.
				if(cludeQrt){
					if (i <= 3) {
						parent = qrtyear[0];
					} else if (i <= 6) {
						parent= qrtyear[1];
					} else if (i <= 9) {
						parent = qrtyear[2];
					} else {
						parent = qrtyear[3];
					}
				}else if(cludeHalfYear){
					if(i<=6){
						parent=hfyear[0];
					}else{
						parent=hfyear[1];
					}
				}else{
					parent=null;
				}
				
				// Names use the calendar month while numbers use the position in the fiscal year.
				// With beginPeriod 4, M01 is named 4月 and M10 is named 1月 (getMonth(4,9) is 1).
				int M_startM = getMonth(beginPeriod,(i - 1) * 1);
				int M_startD = 1;
				int M_endM = M_startM;
				int M_endD = getDayOfMonth()[M_endM];
				String name = M_startM + "月";
				String number = "M0" + i;
				if (i >= 10) {
					number = "M" + i;
				}

				BudgetPeriodMemTree mq = setPeriodValue(name, number, parent, M_startM, M_startD, M_endM, M_endD,i);
				if(parent==null){
					roots.add(mq);
				}
			}	
		}
		
		//生成所有树完毕，开始循环copy到年上
		for(AbstractDimensionMemTree yearTree:this.getChildren()){
			for(BudgetPeriodMemTree root:roots){
				// Every child of this node needs a number of the form FY plus digits, as
				// initYearTree creates; any other number makes parseInt throw.
				int year=Integer.parseInt(yearTree.getNumber().replaceAll("FY", ""));
				// Each root is copied with the year's raw name, such as 2021年, which transName
				// later splits at the year marker.
				yearTree.getChildren().add(copyTree(root, (BudgetPeriodMemTree)yearTree, yearTree.getName(), year));
			}

			// The year is renamed only after all copies are made. In a non-Chinese locale the new
			// name is plain 2021, which has no marker left to split.
			yearTree.setName(transName(yearTree.getName(),yearTree.getNumber()));

			((BudgetPeriodMemTree)yearTree).setEffdate(transData(((BudgetPeriodMemTree)yearTree).getEffdate()));
			((BudgetPeriodMemTree)yearTree).setExpdate(transData(((BudgetPeriodMemTree)yearTree).getExpdate()));

		}
		
	}

	/**
	 * Recursively clones a template period under parentTree for the given fiscal year; returns
	 * null if either argument is null.
	 */
	private BudgetPeriodMemTree copyTree(BudgetPeriodMemTree periodTree,BudgetPeriodMemTree parentTree,String YearName,int year){
		if(periodTree==null||parentTree==null){
			return null;
		}
		BudgetPeriodMemTree returnTree=this.getTreeModel();
		returnTree.setName(transName(YearName+periodTree.getName(),periodTree.getNumber()));
		returnTree.setNumber("FY"+year+"."+periodTree.getNumber());
		returnTree.setAggoprt(periodTree.getAggoprt());
		returnTree.setIsleaf(periodTree.getIsleaf());

		returnTree.setEffmonth(periodTree.getEffmonth());
		returnTree.setEffday(periodTree.getEffday());
		returnTree.setExpmonth(periodTree.getExpmonth());

		// A period whose month comes before its parent's start month falls in the next calendar
		// year.
		int startYear = year;
		if(parentTree.getStartDate()!=null){
			Calendar parentStart = Calendar.getInstance();
			parentStart.setTime(parentTree.getStartDate());
			// Under a fiscal year starting April 2021, Q4 (effmonth 1 < 4) starts in 2022. Under
			// HF2 starting October 2021, Q3 (effmonth 10) stays in 2021.
			startYear = parentStart.get(Calendar.YEAR) + (periodTree.getEffmonth() < parentStart.get(Calendar.MONTH) + 1 ? 1 : 0);
		}
		// A period whose end month precedes its start month wraps into the next year: HF2 from
		// month 10 to 3 starting 2021 ends in 2022.
		int endYear = periodTree.getExpmonth() < periodTree.getEffmonth() ? startYear + 1 : startYear;

		// The leap check uses the end year. The label is patched by replacing 28 with 29 in the
		// template's untranslated text.
		if(periodTree.getExpmonth()==2 && isleapyear(endYear)){
			returnTree.setExpday(29);
			returnTree.setExpdate(periodTree.getExpdate().replaceAll("28", "29"));
		}else{
			returnTree.setExpdate(periodTree.getExpdate());
			returnTree.setExpday(periodTree.getExpday());
		}

		// Localization runs after the leap patch, because the patch edits the month/day text.
		returnTree.setExpdate(transData(returnTree.getExpdate()));
		returnTree.setEffdate(transData(periodTree.getEffdate()));

		// The start date is set before recursing, because each child derives its start year from
		// this copy's start date.
		returnTree.setStartDate(createDate(startYear, returnTree.getEffmonth(), returnTree.getEffday(),true));
		returnTree.setEndDate(createDate(endYear, returnTree.getExpmonth(), returnTree.getExpday(),false));
		returnTree.setParent(parentTree.getId());
		returnTree.setLevel(parentTree.getLevel()+1);
		StringBuilder _seq=new StringBuilder(7);
		// dseq joins year, level and the template's two-digit sequence: year 2021, level 3 and Q2
		// give 2021302.
		_seq.append(year).append(returnTree.getLevel());
		if(periodTree.getDseq()<10){
			_seq.append(0).append(periodTree.getDseq());
		}else{
			_seq.append(periodTree.getDseq());
		}
		returnTree.setDseq(Integer.parseInt(_seq.toString()));
		returnTree.setLongnumber(parentTree.getLongnumber()+"!"+returnTree.getNumber());
		
		// Children get the same year and year name; their start dates follow from this copy's.
		for(AbstractDimensionMemTree child:periodTree.getChildren()){
			returnTree.getChildren().add(copyTree((BudgetPeriodMemTree)child, returnTree, YearName, year));
		}
		
		return returnTree;
	}


	/**
	 * Splits a label such as 3月31日 at 月 and 日 into month 3 and day 31. It then looks up
	 * translations under the budget-period dimension number + "_3_31". Text lacking either
	 * character, including null, comes back unchanged.
	 */
	private String transData(String dataName) {
		String day = "日";
		String month = "月";
		if (StringUtils.isNotEmpty(dataName) && dataName.contains(day) && dataName.contains(month)) {
			int dayIndex = dataName.indexOf(day);
			int monthIndex = dataName.indexOf(month);
			Map<Lang, String> dataMap = LanguageUtil.getTranslate(dataName, SysDimensionEnum.BudgetPeriod.getNumber() + "_"
					+ dataName.substring(0, monthIndex) + "_" + dataName.substring(monthIndex + 1, dayIndex), "epm-eb-business");
			LocaleString localeString = (LocaleString)LanguageUtil.getName(dataMap);
			return localeString.toString();
		}
		return dataName;
	}

	/**
	 * Splits the name at the first 年. A bare year such as 2021年 becomes the formatted year in
	 * Chinese locales and plain 2021 elsewhere. The remainder is translated under the dimension
	 * number + "_" + number and combined as year then period in Chinese, or as period, space, year
	 * otherwise. Names without 年 come back unchanged.
	 */
	private String transName(String name,String number){
		String year="年";
		if(StringUtils.isEmpty(name)) {
			return name;
		}
		if(name.contains(year)){
			int i=name.indexOf(year);
			String yearName=name.substring(0, i);
			if(name.length()==i+1){
				if (Lang.get().equals(Lang.zh_CN)
						|| Lang.get().equals(Lang.zh_TW))
					return ResManager.loadResFormat( "%1年", "BudgetPeriodMemTree_1", "epm-eb-business",yearName);
				return yearName;
			}
			name=name.substring(i+1);

			Map<Lang, String> languageMap = LanguageUtil.getTranslate(name, SysDimensionEnum.BudgetPeriod.getNumber() + "_"+number, "epm-eb-business");
			LocaleString localeString = (LocaleString)LanguageUtil.getName(languageMap);

			if (Lang.get().equals(Lang.zh_CN)
					|| Lang.get().equals(Lang.zh_TW))
				return ResManager.loadResFormat( "%1年%2", "BudgetPeriodMemTree_0", "epm-eb-business",yearName,localeString);

			return localeString+" "+yearName;
		}
		return name;
	}

	private boolean isleapyear(int year){
		// Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
		return (year%4==0&&year%100!=0) || year%400==0;
	}

	/**
	 * Adds differ months to a 1-based month and wraps once past 12, so getMonth(10,5) is 3. Every
	 * caller here passes a differ of at most 11.
	 */
	private int getMonth(int month,int differ){
		return month + differ >= 13 ? month + differ - 12 : month + differ;
	}

	/**
	 * 初始化年配置树
	 */
	public void initYearTree(int startYear,int endyear,int startMonth) {

		// The year runs twelve months from startMonth. Starting in month 1 it ends December 31 of
		// the same year; starting in month 3 it ends in February of the next year, on day 29 when
		// that year is leap.
		int M_Year_EndM = this.getMonth(startMonth,11);
		int M_Year_EndD = this.getDayOfMonth()[M_Year_EndM];
		int M_Year_StartD = 1;
		for (int actualYear = startYear; actualYear < endyear; actualYear++) {
			String name = actualYear + "年";
			String number = "FY" + actualYear;
			int endYear = M_Year_EndM < startMonth ? actualYear + 1 : actualYear;
			int endD = (M_Year_EndM == 2 && isleapyear(endYear)) ? 29 : M_Year_EndD;
			// setPeriodValue attaches the year to this node with the year itself as dseq. Level,
			// parent id, dates and long number are filled in afterwards.
			BudgetPeriodMemTree fy = setPeriodValue(name, number, this, startMonth, M_Year_StartD, M_Year_EndM, endD,actualYear);
			fy.setIsleaf(false);
			fy.setLevel(this.getLevel()+1);
			fy.setParent(this.getId());
			fy.setStartDate(createDate(actualYear,startMonth,M_Year_StartD,true));
			fy.setEndDate(createDate(endYear,M_Year_EndM,endD,false));
			fy.setLongnumber(this.getLongnumber()+"!"+number);
		}
	}
	/**
	 * Adds one fiscal-year node for actualYear, with the same end-month and leap-year rules as the
	 * range version.
	 */
	public void initYearTree(int actualYear,int startMonth) {

		int M_Year_EndM =  this.getMonth(startMonth, 11);
		int endYear = M_Year_EndM < startMonth ? actualYear + 1 : actualYear;
		int M_Year_EndD = (M_Year_EndM == 2 && isleapyear(endYear)) ? 29 : this.getDayOfMonth()[M_Year_EndM];
		int M_Year_StartD = 1;
		String name = actualYear + "年";
		String number = "FY" + actualYear;
		BudgetPeriodMemTree fy = setPeriodValue(name, number, this, startMonth, M_Year_StartD, M_Year_EndM, M_Year_EndD,actualYear);
		fy.setIsleaf(false);
		fy.setLevel(this.getLevel()+1);
		fy.setParent(this.getId());
		fy.setStartDate(createDate(actualYear,startMonth,M_Year_StartD,true));
		fy.setEndDate(createDate(endYear,M_Year_EndM,M_Year_EndD,false));
		fy.setLongnumber(this.getLongnumber()+"!"+number);
	}

	/**
	 * Calendar months are 0-based, hence month - 1. Starts fall at 00:00:00 and ends at 23:59:59,
	 * so a period covers its whole last day.
	 */
	private Date createDate(int actualYear,int month,int day,boolean isStart){
		if(isStart){
			Calendar calendar = new GregorianCalendar(actualYear,month-1,day,0,0,0);
			return calendar.getTime();
		}else{
			Calendar calendar = new GregorianCalendar(actualYear,month-1,day,23,59,59);
			return calendar.getTime();
		}
	}


	/**
	 * Creates a leaf member with aggoprt 1 and labels such as 4月1日. A given fyparent receives it
	 * as a child and becomes non-leaf; level, parent id, dates and long number are left to
	 * callers.
	 */
	private BudgetPeriodMemTree setPeriodValue(String name, String number, AbstractDimensionMemTree fyparent, int hf_startM,
			int hf_startD, int hf_endM, int hf_endD, int dseq) {
		BudgetPeriodMemTree pt_f1  = this.getTreeModel();
		pt_f1.setName(name);
		pt_f1.setNumber(number);
		pt_f1.setAggoprt("1");
		pt_f1.setDseq(dseq);
		pt_f1.setIsleaf(true);
		pt_f1.setEffmonth(hf_startM);
		pt_f1.setEffday(hf_startD);
		pt_f1.setExpmonth(hf_endM);
		pt_f1.setExpday(hf_endD);
		pt_f1.setEffdate(hf_startM + "月" + hf_startD + "日");
		pt_f1.setExpdate(hf_endM + "月" + hf_endD + "日");
		if (fyparent != null) {
			fyparent.setIsleaf(false);
			fyparent.getChildren().add(pt_f1);
		}
		return pt_f1;
	}

	/**
	 * Only the dimension and the model are carried over from this node.
	 */
	private BudgetPeriodMemTree getTreeModel() {
		BudgetPeriodMemTree ye = new BudgetPeriodMemTree();

		ye.setDimension(this.getDimension());
		ye.setModel(this.getModel());
		return ye;
	}
	
	@Override
	public String getDimensionNumber() {
		return SysDimensionEnum.BudgetPeriod.getNumber();
	}
}
