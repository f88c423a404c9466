/*
 * Edit form for a single period member backed by epm_periodmembertree. After loading, it locks the
 * start and end month and day fields of system members, limits each day dropdown to the days of
 * the chosen month, hides the parent field and clears the changed flag.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.epm.eb.common.utils.FormUtils;

/**
 * 期间成员单一编辑
 *
 */
public class PeriodMemberEdit extends DimensionMemberBaseEdit {

	/**
	 * Days per month indexed by month number 1 to 12; index 0 is unused and February allows 29.
	 */
	private static int []dayofMonth={0,31,29,31,30,31,30,31,31,30,31,30,31};

	@Override
	protected String getTreeModelType() {
		return "epm_periodmembertree";
	}

	@Override
	public void afterLoadData(EventObject e) {
		//系统成员不能编辑起止月日
		super.afterLoadData(e);
		String issysmember = (String) getView().getFormShowParameter().getCustomParam("issysmember");
		if("1".equals(issysmember)){
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "effmonth" });
		    this.getView().setEnable(Boolean.valueOf(false), new String[] { "effday" });
		    this.getView().setEnable(Boolean.valueOf(false), new String[] { "expmonth" });
		    this.getView().setEnable(Boolean.valueOf(false), new String[] { "expday" });
		}
		//根据起止月份来更改天的取值范围

		String monthStart=(String)getModel().getValue("effmonth");

		// effmonth and expmonth must hold month numbers as strings; e.g. effmonth 4 gives 30 day
		// options.
		this.addEnum("effday",dayofMonth[Integer.parseInt(monthStart)]);

		String monthEnd=(String)getModel().getValue("expmonth");

		this.addEnum("expday",dayofMonth[Integer.parseInt(monthEnd)]);

		// 期间维度不显示上级成员字段
		hidden();

		IDataModel iDataModel = getModel();
		// Resetting the changed flag keeps these load-time adjustments from counting as user
		// edits.
		iDataModel.setDataChanged(false);

	}

	/**
	 * 设置天的取值范围
	 * @param fieldKey
	 * @param dayCount
	 */
	public void addEnum(String fieldKey,int dayCount){
		ComboEdit edit = (ComboEdit) this.getView().getControl(fieldKey);
		// Each option has key and value both equal to the day number, running from 1 up to
		// dayCount.
		List<String[]> keysAndValues = new ArrayList<>(dayCount);
		int startDay=1;
		int startValue=1;
		for(int i=0;i<dayCount;i++){
			String[] keysAndValue = new String[2];
			keysAndValue[0] = String.valueOf(startDay);
			keysAndValue[1] = String.valueOf(startValue);
			keysAndValues.add(keysAndValue);
			startDay++;
			startValue++;
		}


		FormUtils.customDynamicEnum(keysAndValues,edit);
	}

	// 动态隐藏字段
	private void hidden() {
		this.getView().setVisible(Boolean.FALSE, "parent");
    }
}
