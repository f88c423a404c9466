/*
 * Lists the task-process rows of a budget task in an entry grid, and lets the user remind the
 * executors of selected rows, open one executor's details, export the grid to a spreadsheet, or
 * close the form. Filters come from the form's custom parameters through getqFilter, and the
 * search box can add a template-name filter. refreshEntity queries eb_taskprocess with those
 * filters and keeps only the rows whose id appears in the passed processStatusMap. It applies any
 * "state" filter against that map instead of the database. beforeClick runs ahead of click and
 * stops the notice action when no row is selected.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 任务报送详情
 */
public class BgTaskSubmitDetailPlugin extends AbstractFormPlugin {

    /**
     * Key shared by the grid control and the model's entry entity; refreshEntity and downFile both
     * read and write rows through it.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering these buttons routes their presses to beforeClick and then click below.
        Button noticeButton = this.getControl("notice");
        noticeButton.addClickListener(this);

        Button downButton = this.getControl("buttondown");
        downButton.addClickListener(this);

        Button closeButton = this.getControl("buttonap");
        closeButton.addClickListener(this);

        // Hyperlink clicks on grid cells are sent to hyperLinkClick, which opens the row
        // executor's page.
        EntryGrid entry = this.getView().getControl(ENTRYENTITY);
        entry.addHyperClickListener(this);

        Search searchControl = (Search) getControl("searchap");
        searchControl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Non-empty text adds a like filter, so "cost" becomes "%cost%" on template.name.
                // Empty or null text reloads with only the base filters. getqFilter builds a new
                // list on each call, so earlier searches do not pile up.
                if (null != event.getText() && !"".equals(event.getText())) {
                    QFilter filter = new QFilter("template.name", "like", "%" + event.getText() + "%");
                    List<QFilter> qFilters = getqFilter();
                    qFilters.add(filter);
                    refreshEntity(qFilters);
                } else {
                    refreshEntity(getqFilter());
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The first load of the grid, using the base filters only.
        refreshEntity(getqFilter());
    }

    /**
     * Parses the JSON custom parameter into a map from task-process id to status code. A missing
     * or empty parameter yields an empty map, and refreshEntity then shows no rows.
     */
    private Map<String, String> getProcessStatusMap() {
        Map<String, String> processStatusMap = new HashMap<>(16);
        String str = (String) this.getView().getFormShowParameter().getCustomParam("processStatusMap");
        if (StringUtils.isNotEmpty(str)) {
            processStatusMap = SerializationUtils.fromJsonString(str, Map.class);
        }
        return processStatusMap;
    }
    
    /**
     * Rebuilds the grid from a query. A "state" filter is not sent to the database; its operator
     * is kept and applied to the status codes in processStatusMap.
     */
    private void refreshEntity(List<QFilter> qFilters) {
        String compareType = null;
        List<QFilter> list= new ArrayList<>(16);
		// Only the operator of a "state" filter is kept and its value is ignored. Every other
		// filter is copied unchanged into the query list.
		for (QFilter q : qFilters) {
			if ("state".equals(q.getProperty())) {
				compareType = q.getCP();
			} else {
				list.add(new QFilter(q.getProperty(), q.getCP(), q.getValue()));
			}
		}
		// executor.id is selected so the row's executor field can be set from the id alone.
		String selects = "id,template.name as reportName,org.name as orgName,state,executor.id";
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_taskprocess", selects,
				list.toArray(new QFilter[] {}));
		Map<String, String> processStatusMap = getProcessStatusMap();
		// Existing rows are removed first, so each search replaces the grid contents instead of
		// appending to them.
		this.getModel().deleteEntryData(ENTRYENTITY);
		if (dynamicObjects.size() > 0) {
			// Rows are created inside beginInit/endInit. endInit is reached only when the query
			// returned rows.
			this.getModel().beginInit();
			for (DynamicObject dynamicObject : dynamicObjects) {
				boolean isFilterData = false;
				String reportProcessStatus = processStatusMap.get(dynamicObject.getString("id"));
				// A row whose id has no status in the map is always skipped, whatever the filters.
				if (StringUtils.isNotEmpty(reportProcessStatus)) {
					// 不进行筛选
					if (StringUtils.isEmpty(compareType)) {
						isFilterData = true;
					} else {
						// "=" keeps only completed rows and "!=" keeps only rows that are not
						// completed. Any other operator keeps nothing. For example, with "!=" a
						// row whose status equals the COMPLETED number is dropped.
						if (compareType.equals("=")
								&& BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus)) {
							isFilterData = true;
						}
						if (compareType.equals("!=")
								&& !BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus)) {
							isFilterData = true;
						}
					}
				}
				if (isFilterData) {
					// The status column holds the code from the map, not the state field returned
					// by the query.
					int row = this.getModel().createNewEntryRow(ENTRYENTITY);
					this.getModel().setValue("reportname", dynamicObject.getString("reportName"), row);
					this.getModel().setValue("orgname", dynamicObject.getString("orgName"), row);
					this.getModel().setValue("status", reportProcessStatus, row);
					this.getModel().setValue("executor", dynamicObject.getString("executor.id"), row);
				}
			}
			this.getModel().endInit();
		}
		// The grid is refreshed on the client even when the query returned nothing, so the cleared
		// rows disappear.
		this.getView().updateView(ENTRYENTITY);
	}


    /**
     * If a Base64 "Qfilters" parameter is present, its deserialized list is returned as-is and the
     * id parameters are ignored. Otherwise the filters are the task plus the current user as
     * supervisor, with template, org and task list added only when their ids are non-empty.
     */
    private List<QFilter> getqFilter() {
        Long taskId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("taskId"));
        Long templateId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
        Long orgId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("orgId"));
        Long tasklistId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tasklistId"));
        String qfString = (String) this.getView().getFormShowParameter().getCustomParam("Qfilters");
        List<QFilter> qFilters = new ArrayList<>(16);
        if (qfString != null) {
            qFilters = (ArrayList<QFilter>) SerializationUtils.deSerializeFromBase64(qfString);
            return qFilters;
        }
        qFilters.add(new QFilter("task", "=", taskId));
        qFilters.add(new QFilter("entryentity.supervisor", "=", getUserId()));
        if (IDUtils.isNotEmptyLong(templateId)) {
            qFilters.add(new QFilter("template", "=", templateId));
        }
        if (IDUtils.isNotEmptyLong(orgId)) {
            qFilters.add(new QFilter("org", "=", orgId));
        }
        if (IDUtils.isNotEmptyLong(tasklistId)) {
            qFilters.add(new QFilter("task.tasklist", "=", tasklistId));
        }
        return qFilters;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("notice".equals(key)) {
            EntryGrid entry = this.getView().getControl(ENTRYENTITY);
            // Executor ids are collected into a set, so two selected rows with the same executor
            // produce one reminder target.
            int[] rows = entry.getSelectRows();
            Set<String> set = new HashSet<>(16);
            for (int row : rows) {
                DynamicObject executor = (DynamicObject) this.getModel().getValue("executor", row);
                if (executor != null) {
                    set.add(executor.getString("id"));
                }
            }
            // Shows a tip instead when none of the selected rows has an executor.
            if (set.size() > 0) {
                openNoticePage(set);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("执行人不存在", "BgTaskSubmitDetailPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("buttonap".equals(key)) {
            this.getView().close();
        } else if ("buttondown".equals(key)) {
            downFile();
        }
    }

    /**
     * Exports the rows currently in the grid, not a new query, so the search and state filters
     * carry over into the file.
     */
    private void downFile() {
        DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(datas)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据", "BgTaskSubmitDetailPluginDown_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(getTemplateData());
        XSSFWorkbook xssfWorkbook = fileImportUtils.createImportTemplate();
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        // Data rows start at zero-based row index 3 and move down one row per grid row.
        int rowNum = 3;
        for (DynamicObject data : datas) {
            Row row = fileImportUtils.getRow(sheet, rowNum);
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 0), data.getString("reportname"));
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 1), data.getString("orgname"));
            String status = "";
            String statusNum = data.getString("status");
            // Four known status codes get localized labels. Any other code, including an empty
            // one, is written as the raw code.
            if (StringUtils.equals("0", statusNum)) {
                status = ResManager.loadKDString("未编制", "BgTaskSubmitDetailPluginDown_2", "epm-eb-formplugin", new Object[0]);
            } else if (StringUtils.equals("7", statusNum)) {
                status = ResManager.loadKDString("编制中", "BgTaskSubmitDetailPluginDown_3", "epm-eb-formplugin", new Object[0]);
            } else if (StringUtils.equals("3", statusNum)) {
                status = ResManager.loadKDString("已提交", "BgTaskSubmitDetailPluginDown_4", "epm-eb-formplugin", new Object[0]);
            } else if (StringUtils.equals("5", statusNum)) {
                status = ResManager.loadKDString("已审核", "BgTaskSubmitDetailPluginDown_5", "epm-eb-formplugin", new Object[0]);
            } else {
                status = statusNum;
            }
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 2), status);
            // The executor name is read through the row's executor reference; the grid itself
            // stores only the id.
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 3), data.getString("executor.name"));
            rowNum++;
        }
        // The success tip is shown before the file is saved and the download is triggered.
        this.getView().showSuccessNotification(ResManager.loadKDString("导出成功", "BgTaskSubmitDetailPluginDown_6", "epm-eb-formplugin", new Object[0]));
        String url = fileImportUtils.saveFileAsUrl(xssfWorkbook, ResManager.loadKDString("任务报送详情", "BgTaskSubmitDetailPluginDown_7", "epm-eb-formplugin", new Object[0]));
        // The saved file URL is registered through ImportAndExportUtil.addTempFileCheck before the
        // client receives the download action.
        ImportAndExportUtil.addTempFileCheck(url, "epm_model",
                ApplicationTypeEnum.BGMD.getAppnum(), 10000);
        this.getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    /**
     * Header keys "0" to "3" sit in a LinkedHashMap, so their insertion order matches cell columns
     * 0 to 3 written in downFile.
     */
    private ImportEntity getTemplateData() {
        ImportEntity importData = new ImportEntity();
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        headerMap.put("0", new Header(ResManager.loadKDString("报表", "BgTaskSubmitDetailPluginDown_8", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("报表名称", "BgTaskSubmitDetailPluginDown_9", "epm-eb-formplugin", new Object[0])));
        headerMap.put("1", new Header(ResManager.loadKDString("组织", "BgTaskSubmitDetailPluginDown_10", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("组织名称", "BgTaskSubmitDetailPluginDown_11", "epm-eb-formplugin", new Object[0])));
        headerMap.put("2", new Header(ResManager.loadKDString("状态", "BgTaskSubmitDetailPluginDown_12", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("任务状态", "BgTaskSubmitDetailPluginDown_13", "epm-eb-formplugin", new Object[0])));
        headerMap.put("3", new Header(ResManager.loadKDString("执行人", "BgTaskSubmitDetailPluginDown_14", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("执行人名称", "BgTaskSubmitDetailPluginDown_15", "epm-eb-formplugin", new Object[0])));
        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段描述。", "BgTaskSubmitDetailPluginDown_16", "epm-eb-formplugin", new Object[0]));
        importData.setSheetTitle(ResManager.loadKDString("任务报送详情", "BgTaskSubmitDetailPluginDown_7", "epm-eb-formplugin", new Object[0]));
        return importData;
    }

    /**
     * The executor id set is Base64-serialized into "executorid" and passed to the modal reminder
     * form.
     */
    private void openNoticePage(Set<String> userIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("executorid", SerializationUtils.serializeToBase64(userIds));
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_taskmessageremin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Cancelling here when no row is selected means click never runs the notice branch with an
     * empty selection.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("notice".equals(key)) {
            EntryGrid entry = this.getView().getControl(ENTRYENTITY);
            int[] rows = entry.getSelectRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据", "BgTaskSubmitDetailPlugin_1", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Uses the clicked row's executor. Nothing opens if the row has no executor.
        int row = hyperLinkClickEvent.getRowIndex();
        DynamicObject executor = (DynamicObject) this.getModel().getValue("executor", row);
        if (executor != null) {
            openUserPage(executor.getString("id"));
        }
    }

    /**
     * Passes a single plain id string as "executorid", unlike openNoticePage, which passes a
     * serialized set.
     */
    private void openUserPage(String id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        this.getView().showForm(formShowParameter);
    }
}
