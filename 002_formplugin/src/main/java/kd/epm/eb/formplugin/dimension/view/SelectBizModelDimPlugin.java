/*
 * Drives a pop-up list for picking records of one model. The model id and an optional
 * Base64-serialized list of extra QFilters arrive as show parameters and are kept in the page
 * cache. Every filter build, on open, on paging and from the list's own filter event, combines an
 * equality on the model with those saved filters. Confirm returns the selected primary keys to the
 * parent view and closes. When the parent is eb_bgmcontroldimension, the number already chosen
 * plus the new picks may not exceed 6.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 类型转换选择业务体系维度插件
 */
public class SelectBizModelDimPlugin extends AbstractFormPlugin {
	
	private final static String MODEL = "model";
	private final static String BILLLIST = "billlistap";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		BillList billList = this.getControl(BILLLIST);
        // Paging rebuilds the filter and clears the selection, so selected rows do not carry over
        // to another page.
        billList.addPagerClickListener(new PagerClickListener() {
            @Override
            public void pagerClick(PagerClickEvent pagerClickEvent) {
                refreshBillList();
            }
        });
        // The same model and saved-filter condition is appended whenever the list builds its own
        // query.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                QFilter qFilter = getqFilter();
                setFilterEvent.getQFilters().add(qFilter);
            }
        });
	}
	
	private QFilter getqFilter() {
		QFilter qFilter = null;
        if (getPageCache().get(MODEL) != null) {
            qFilter = new QFilter(MODEL, "=", Long.parseLong(getPageCache().get(MODEL)));
        }else {
        	// With no cached model the filter compares against -1, so there is still a model
        	// filter rather than none.
        	qFilter = new QFilter(MODEL, "=", -1);
        }
        if (getPageCache().get("Qflters") != null) {
			String str = getPageCache().get("Qflters");
			// The saved filters are deserialized again on every build and ANDed onto the model
			// filter.
			List<QFilter> savedFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(str);
			for (QFilter qf : savedFilters) {
				qFilter.and(qf);
			}
		}
        return qFilter;
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		String modelId = (String) view.getFormShowParameter().getCustomParam(MODEL);
		getPageCache().put(MODEL, modelId);
		String qfs = (String) view.getFormShowParameter().getCustomParam("Qflters");
        if (StringUtils.isNotEmpty(qfs)) {
        	getPageCache().put("Qflters", qfs);
        }
        refreshBillList();
	}
	/**
     * 刷新列表
     */
    private void refreshBillList() {
        BillList billList = this.getControl(BILLLIST);
        QFilter qFilter = getqFilter();
        billList.setFilter(qFilter);
        billList.setClearSelection(true);
        billList.refresh();
        billList.setOrderBy("dseq");
    }
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if("btn_confirm".equals(key)) {
			BillList billList = this.getControl(BILLLIST);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if ( selectedRows==null || selectedRows.size()==0 ) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据", "SelectBizModelDimPlugin_0", "epm-eb-formplugin"));
                return;
			}
			List<Long> ids = new ArrayList<>();
			for (ListSelectedRow row : selectedRows) {
				// Primary keys are cast to Long, and their order follows the selected rows.
				ids.add((Long)row.getPrimaryKeyValue());
			}
			if(isControlDimPage()) {
				// maxSize throws when the limit is passed, so nothing is returned and the window
				// stays open.
				maxSize(ids);
			}
			getView().returnDataToParent(ids);
			getView().close();
		}
	}


	// 校验已有的与本次所选的自定义维度总数不超过上限
	private void maxSize(List<Long> ids) {
		Object size = getView().getFormShowParameter().getCustomParam("size");
		int maxSize = ids.size();
		if(size != null) {
			// The "size" parameter is the number already chosen in the parent; for example, 4
			// already chosen plus 3 picked gives 7 and is rejected, while 4 plus 2 passes.
			maxSize += (int)size;
		}
		if(maxSize > 6) {
			throw new KDBizException(ResManager.loadKDString("最多选择6个自定义维度，请重新选择", "SelectBizModelDimPlugin_1", "epm-eb-formplugin"));
		}
	}

	// 当前窗口是否用户所选视图的自定义维度弹窗
	public boolean isControlDimPage() {
		if("eb_bgmcontroldimension".equals(getView().getParentView().getEntityId())) return true;
		return false;
	}
}
