/*
 * Supplies rows to the template list, splitting the list's filters into user filters and base
 * filters. User filters are those whose property is in
 * MainSubListDataFilterUtil.templateProperties; base filters are all the others. getData queries
 * with base filters only, re-reads every row when any user filter exists, and, when a sub-model
 * number is set, renders sync info onto the rows using the user filters. It then restores row
 * selection through a lazily built cache helper and writes the row count to the page cache as
 * "realCount", which getRealCount prefers over the default count.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;
import kd.epm.eb.formplugin.template.TemplateListDataProvider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 主子模型报表结构对接列表数据源
 */
public class MainSubModelTemplateListDataProvider extends TemplateListDataProvider {

	/**
	 * 仅当不为空的时候同步信息逻辑才会生效
	 */
	private String subModelNumber;

	private IFormView formView;

	private BillList billList;

	private MainSubModelCacheHelper mainSubModelCacheHelper;

	/**
	 * Constructing with a sub-model number turns on sync rendering and drops user filters from the
	 * provider's own filter list.
	 */
	public MainSubModelTemplateListDataProvider(String subModelNumber, IFormView formView, BillList billList) {
		this.subModelNumber = subModelNumber;
		this.formView = formView;
		this.billList = billList;
	}
	/**
	 * subModelNumber stays null here, so every isNotBlank check in getData is false and the list
	 * behaves as plain template management.
	 */
	public MainSubModelTemplateListDataProvider(IFormView formView, BillList billList) {
		this.formView = formView;
		this.billList = billList;
	}



	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		// The requested limit is ignored; the first read always asks for up to 10000 rows from
		// start.
		DynamicObjectCollection data = super.getData(start, 10000);
		// 在这里区分模板管理与模板结构对接的区别
		// 增加状态与批注过滤
		List<QFilter> qFilters = this.getQFilters();
		List<QFilter> baseFilter = new ArrayList<>(qFilters.size());
		List<QFilter> userFilter = new ArrayList<>(10);
		for (QFilter qFilter : qFilters) {
			String property = qFilter.getProperty();
			// For example, a filter on a property in templateProperties goes to userFilter, and a
			// filter on any other property goes to baseFilter.
			if (MainSubListDataFilterUtil.templateProperties.contains(property)) {
				userFilter.add(qFilter);
			} else {
				baseFilter.add(qFilter);
			}
		}

		// 如果是 模板管理 就直接使用
		if (StringUtils.isNotBlank(subModelNumber)) {
			// In sync mode the user filters are passed to the sync renderer instead of being kept
			// as provider filters.
			this.setQFilters(baseFilter);
		} else {
			this.setQFilters(qFilters);
		}

		QueryBuilder queryBuilder = this.getQueryBuilder();
		// In both modes the query builder gets only the base filters, so user filters never reach
		// the database query here.
		queryBuilder.setFilters(baseFilter.toArray(new QFilter[0]));
		this.setQueryBuilder(queryBuilder);

		if (CollectionUtils.isNotEmpty(userFilter)) {
			// When user filters exist, everything is re-read from row 0. The count comes from
			// the default count logic, not from the value cached by the last call.
			data = super.getData(0, super.getRealCount());
		}

		if (StringUtils.isNotBlank(subModelNumber)) {
			// 将同步信息渲染到列表数据
			new BgmdMainSubModelSyncService().renderSyncInfoToBillList(data, subModelNumber, "eb_templateentity", userFilter);

		}

		// The start index is passed on so that selections can be matched against rows of the
		// current page.
		this.setUserSelect(data, start);
		// 设置总条数
		this.getQueryResult().setDataCount(data.size());
		// 将总条数设置到pageCache内
		formView.getPageCache().put("realCount",data.size() + "");

		return data;

	}


	/**
	 * @return int
	 * @Description 优先读取getData中存入PageCache的真实条数，没有时走默认逻辑
	 **/
	@Override
	public int getRealCount() {
		// Once getData has run, this returns its last row count; before that, the parent's count
		// logic is used.
		String realCount = formView.getPageCache().get("realCount");
		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(realCount)) {
			return Integer.parseInt(realCount);
		}
		return super.getRealCount();
	}


	/**
	 * 设置选中的值
	 */
	private void setUserSelect(DynamicObjectCollection data, int startIndex) {
		// Without a view there is no parent page cache for the helper, so selection is skipped.
		if (formView == null) {
			return;
		}
		getMainSubModelCacheHelper().setUserSelect(data, billList, getMainSubModelCacheHelper(), startIndex);
	}



	protected Set<Long> getDefaultSelectIdsFromParam() {
		if (formView == null) {
			// With no view or no "dataSet" custom parameter, the result is an empty set, never
			// null.
			return Sets.newHashSet();
		}
		Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
		Object dataSet = customParams.get("dataSet");
		if (dataSet != null) {
			// The "dataSet" parameter is taken as a JSON string and parsed as a raw Set.
			return SerializationUtils.fromJsonString(dataSet.toString(), Set.class);
		}
		return Sets.newHashSet();
	}

	protected TreeView getLeftTreeView() {
		return (TreeView) formView.getControl("templatecatalogtree");
	}

	protected MainSubModelCacheHelper getMainSubModelCacheHelper() {
		String formId = formView.getFormShowParameter().getFormId();
		// The helper is built once and bound to the parent view's page cache and this form's id,
		// so selections persist across calls.
		if (mainSubModelCacheHelper == null) {
			mainSubModelCacheHelper = new MainSubModelCacheHelper(formView.getParentView().getPageCache(), formId);
		}
		return mainSubModelCacheHelper;
	}

	protected String getLeftTreeFocusNodeId(TreeView treeView) {
		Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
		// Returns "" when there is no focused node or the node has no id, so callers never get
		// null.
		if (focusNode == null) {
			return "";
		}
		Object leftFocusTreeNodeId = focusNode.get("id");
		if (leftFocusTreeNodeId == null) {
			return "";
		}
		return leftFocusTreeNodeId + "";
	}

}
