/*
 * Fills a read-only grid with the dimension members whose available budget balance would drop
 * below zero after an adjustment. afterCreateNewData reads a JSON array from the
 * adjustcheckbalance custom parameter, parses it into AdjustCheckBalancePojo objects, clears
 * entryentity, sorts the objects and writes one row per object. It then hides the metric column
 * when the first parsed object reports getEbByModel, and hides the group column when no object has
 * a group name. The other event handlers only pass through to the superclass, except handleData,
 * which hands fuzzy search to ControlModelFuzzySearchCommon.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.dao.adjust.AdjustCheckBalancePojo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AdjustCheckPlugin extends AbstractFormPlugin implements ClickListener,BeforeF7SelectListener, BasedataFuzzySearchListener {


	private static final String LABEL_AP = "labelap";
	private static final String ENTITY = "entity";
	private static final String ACCOUNT = "account";
	private static final String USER_DEFINED_DIM = "userdefineddim";
	private static final String METRIC = "metric";
	private static final String CONTROL_TYPE = "controltype";
	private static final String GROUP_NAME = "groupname";
	private static final String BEYOND_FLAG = "beyondflag";
	private static final String PERIOD = "period";
	private static final String ADJUST_CHECK_BUDGET = "adjustcheckbudget";
	private static final String ADJUST_CHECK_OCCUPATION = "adjustcheckoccupation";
	private static final String EXECUTE = "execute";
	private static final String ADJUST_CHECK_BALANCE = "adjustcheckbalance";
	private static final String SEQ_NUMBER = "seqnumber";


	@Override
	public void initialize() {
		super.initialize();
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel dataModel = getModel();
		// The label text is set in code so it comes from the localized resource rather than the
		// form design.
		Label label = this.getView().getControl(LABEL_AP);
		label.setText(ResManager.loadKDString("以下维度成员预算数调减后，可用预算余额小于0，请重新调整。","AdjustCheckPlugin_0", "epm-eb-formplugin",new Object[0]));

		String adjustCheckPojo = (String)this.getView().getFormShowParameter().getCustomParam("adjustcheckbalance");
		List<AdjustCheckBalancePojo> pojos = new ArrayList<>(16);

		// A blank or missing parameter leaves the empty list, so no rows are added and no columns
		// are hidden.
		if (StringUtils.isNotBlank(adjustCheckPojo)) {
			pojos = JSON.parseArray(adjustCheckPojo,AdjustCheckBalancePojo.class);
		}

		// Existing rows are removed first so reopening or recreating data never appends to old
		// rows.
		this.getModel().deleteEntryData("entryentity");

		// CollectionUtils.isNotEmpty treats both a null parse result and an empty list as nothing
		// to show.
		if (CollectionUtils.isNotEmpty(pojos)) {


			// Rows are ordered by entity sequence, then entity, account, custom dimensions long
			// number, metric and period, so rows of one entity stay together.
			Comparator<AdjustCheckBalancePojo> comparator = Comparator.comparing(AdjustCheckBalancePojo::getEntitySeq)
					.thenComparing(AdjustCheckBalancePojo::getEntityNumber)
					.thenComparing(AdjustCheckBalancePojo::getAccountNumber)
					.thenComparing(AdjustCheckBalancePojo::getCustomDimsLongNumber)
					.thenComparing(AdjustCheckBalancePojo::getMetricNumber)
					.thenComparing(AdjustCheckBalancePojo::getPeriodNumber);

			List<AdjustCheckBalancePojo> result = pojos.stream().sorted(comparator).collect(Collectors.toList());
			for(AdjustCheckBalancePojo pojo : result){

				// createNewEntryRow returns a zero-based index; the seq field shows it plus one,
				// so the first row (index 0) is numbered 1.
				int row=this.getModel().createNewEntryRow("entryentity");

				dataModel.setValue(SEQ_NUMBER,row+1,row);
				dataModel.setValue(ENTITY,pojo.getEntityName(),row);
				dataModel.setValue(ACCOUNT,pojo.getAccountName(),row);
				dataModel.setValue(USER_DEFINED_DIM,pojo.getCustomDimsName(),row);
				dataModel.setValue(METRIC,pojo.getMetricName(),row);
				dataModel.setValue(CONTROL_TYPE,pojo.getControlType(),row);
				dataModel.setValue(GROUP_NAME,pojo.getGroupName(),row);
				dataModel.setValue(BEYOND_FLAG,pojo.getBeyondFlag(),row);
				dataModel.setValue(PERIOD,pojo.getPeriod(),row);
				dataModel.setValue(ADJUST_CHECK_BUDGET,pojo.getAdjustCheckBudget(),row);
				dataModel.setValue(ADJUST_CHECK_OCCUPATION,pojo.getAdjustCheckOccupation(),row);
				dataModel.setValue(EXECUTE,pojo.getExecute(),row);
				dataModel.setValue(ADJUST_CHECK_BALANCE,pojo.getAdjustCheckBalance(),row);
				getView().updateView();
			}
			// The check uses the first object of the parsed list, not of the sorted result.
			if (pojos.get(0).getEbByModel()) {
				this.getView().setVisible(false, new String[]{METRIC});
			}
			// One object with a non-blank group name is enough to keep the group column visible;
			// the loop stops at the first one found.
			boolean groupExistFlag = false;
			for(AdjustCheckBalancePojo pojo : result){
				if (StringUtils.isNotBlank(pojo.getGroupName())) {
					groupExistFlag = true;
					break;
				}
			}
			if(!groupExistFlag){
				this.getView().setVisible(false, new String[]{GROUP_NAME});
			}
		}

	}

	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control)evt.getSource();
		c.getKey();

	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	public void beforeF7Select(BeforeF7SelectEvent e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
	}

	/**
	 * Fuzzy search results on base-data fields are rewritten by the shared control-model helper
	 * instead of being handled here.
	 */
	public void handleData(BasedataFuzzySearchEvent searchEvent) {
		ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
	}
}
